// Part of the iFlytek speech SDK's stand-in, and used by the replacement of the recognition service too
// (stubs/test/xfyun): the recognition both hand on to where the real ones ask the iFlytek cloud. Debian's
// pocketsphinx_continuous, with the English model of pocketsphinx-en-us, reads 16 kHz mono 16-bit PCM and
// prints a line for each utterance it hears.
package com.iflytek.cloud;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Pocketsphinx {

    private Pocketsphinx() {
    }

    /** The utterances heard in the audio, in order; none for silence. */
    public static List<String> recognize(byte[] pcm16k) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("pocketsphinx_continuous", "-infile", "/dev/stdin", "-logfn", "/dev/null")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        try (OutputStream in = process.getOutputStream()) {
            in.write(pcm16k);
        }
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException("pocketsphinx_continuous exited with " + process.exitValue());
        List<String> utterances = new ArrayList<>();
        for (String line : out.split("\n")) {
            if (!line.isBlank()) utterances.add(line.trim());
        }
        return utterances;
    }

    /**
     * One utterance as the service's dictation result: sn counts the results of a session from 1, ls marks
     * the last, and ws holds a word each (w), with the space before it that joins the words into text.
     */
    public static String resultJson(int sn, boolean last, String utterance) {
        try {
            JSONArray ws = new JSONArray();
            String[] words = utterance.isBlank() ? new String[0] : utterance.trim().split("\\s+");
            for (int i = 0; i < words.length; i++) {
                JSONObject cw = new JSONObject().put("sc", 0).put("w", (sn > 1 || i > 0 ? " " : "") + words[i]);
                ws.put(new JSONObject().put("bg", 0).put("cw", new JSONArray().put(cw)));
            }
            return new JSONObject().put("sn", sn).put("ls", last).put("bg", 0).put("ed", 0).put("ws", ws).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
