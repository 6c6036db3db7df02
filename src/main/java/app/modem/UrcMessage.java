package app.modem;

/**
 * A parsed urc message result with type and associate data.
 */
public final class UrcMessage {
    // Type codes as UrcTypeNames numbers them. ^CSIN types follow the STK command types:
    // 0x23 get input, 0x22 get inkey, 0x21 display text, "0,0" session end, 0x25 menu,
    // 0x20 play tone, 0x13 send short message. +CSSI has no type of its own.
    public static final int TYPE_RING = 1;
    public static final int TYPE_NO_CARRIER = 2;
    public static final int TYPE_CLCC = 3;
    public static final int TYPE_CIREG = 5;
    public static final int TYPE_CEREG = 7;
    public static final int TYPE_CIEV = 9;
    public static final int TYPE_CGEV = 10;
    public static final int TYPE_CSIN_EAB = 15;
    public static final int TYPE_CSIN_STK = 16;
    public static final int TYPE_CSIN_STK_SETUP = 17;
    public static final int TYPE_CSIN = 18;
    public static final int TYPE_CSIN_SMSPP = 19;
    public static final int TYPE_CSIN_END_SESSION = 20;
    public static final int TYPE_CSIN_CAT_MENU = 21;
    public static final int TYPE_DIAL_ERROR = 22;
    public static final int TYPE_UNKNOWN = 23;
    public static final int TYPE_CSSI = TYPE_UNKNOWN;


    public final int type;
    public final String data;

    public UrcMessage(int type, String data) {
        this.type = type;
        this.data = data;
    }

    @Override
    public String toString() {
        // Unmapped types print as the literal text null, the fallback of UrcTypeNames.nameOf.
        return "UrcResult{type=" + UrcTypeNames.nameOf(type) + ", data='" + data + "'}";
    }
}
