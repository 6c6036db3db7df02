package app.modem;

import java.util.List;

public interface UrcParser {
    /**
     * Builds a UrcResult from a command and its response lines.
     */
    UrcResult parse(String command, List<String> lines);
}
