package app.modem;

/**
 * One eSIM profile as the modem lists it in its PROFILE INFO lines: ICCID, AID, state ("0"
 * disabled, "1" enabled) and nickname, in the order ProfileParser reads them.
 */
public final class ProfileInfo {
    public final String iccid;
    public final String aid;
    public final String state;
    public final String nickname;

    public ProfileInfo(String iccid, String aid, String state, String nickname) {
        this.iccid = iccid;
        this.aid = aid;
        this.state = state;
        this.nickname = nickname;
    }

    @Override
    public String toString() {
        return "ProfileInfo{iccid=" + iccid + ", aid=" + aid + ", state=" + state + ", nickname=" + nickname + "}";
    }
}
