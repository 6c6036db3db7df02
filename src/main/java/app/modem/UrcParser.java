package app.modem;

import java.util.List;

public interface UrcParser {
    /**
     * Builds a UrcMessage from a command and its response lines.
     */
    UrcMessage parse(String command, List<String> lines);
}
