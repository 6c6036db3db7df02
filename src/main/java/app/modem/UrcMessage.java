package app.modem;

/**
 * A parsed urc message result with type and associate data.
 */
public final class UrcMessage {

    public final int type;
    public final String data;

    public UrcMessage(int type, String data) {
        this.type = type;
        this.data = data;
        long timestamp = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        // Unmapped types print as the literal text null, the fallback of UrcTypeNames.nameOf.
        return "UrcResult{type=" + UrcTypeNames.nameOf(type) + ", data='" + data + "'}";
    }
}
