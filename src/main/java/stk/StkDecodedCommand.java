package stk;

import java.util.ArrayList;
import java.util.List;

/**
 * A proactive command (ETSI TS 102 223) split into its TLV items, with the items the STK screens
 * read: command details (number, type, qualifier), device identities and the text string, whose
 * first byte is the DCS.
 */
public final class StkDecodedCommand {
    public List<TlvItem> tlvs = new ArrayList<>();
    public int commandDetailsTag;
    public byte[] commandDetails;
    public int deviceIdentitiesTag;
    public byte[] deviceIdentities;
    public int textDcs;
    public byte[] textBytes;
    public String promptText;

    /** The first item whose tag, without the 0x80 comprehension flag, is baseTag; null if none. */
    public TlvItem find(int baseTag) {
        for (TlvItem t : tlvs) {
            if ((t.tag & 0x7F) == baseTag) {
                return t;
            }
        }
        return null;
    }

    /** Command details byte 2: the qualifier (0 when absent). */
    public int qualifier() {
        return commandDetails != null && commandDetails.length >= 3 ? commandDetails[2] & 0xFF : 0;
    }
}
