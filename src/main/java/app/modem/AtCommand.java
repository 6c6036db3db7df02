/*
 * Holds one queued AT command: its text, callback and timeout, plus a mutable progress state and
 * timestamp; toString renders the state through AtCommandState.stateName for logs.
 */
package app.modem;

import java.util.ArrayList;
import java.util.UUID;

public final class AtCommand {
    public final ArrayList responseLines = new ArrayList<>();
    public final String command;
    public final boolean extended;
    public final AtCallback callback;
    public final String commandId;
    public final long timeout;
    public final String extra;
    public long timestamp;
    public int state;

    public AtCommand(String command, boolean isExtended, long timeout, AtCallback callback, String extra) {
        // Every command begins in WAITING_ECHO, the lowest state value.
        this.state = AtCommandState.WAITING_ECHO;
        this.command = command;
        this.extended = isExtended;
        this.timeout = timeout;
        this.callback = callback;
        // A random UUID tells apart commands that share the same text.
        this.commandId = UUID.randomUUID().toString();
        // Construction time in milliseconds; the field is not final, so it can be set again later.
        this.timestamp = System.currentTimeMillis();
        this.extra = extra;
    }
    @Override
    public final String toString() {
        return "AtCommand{id='" + this.commandId + "', command='" + this.command + "', isExtended=" + this.extended + ", timeout=" + this.timeout + ", callback=" + this.callback + ", state=" + AtCommandState.stateName(this.state) + ", timestamp=" + this.timestamp + "}";
    }

}
