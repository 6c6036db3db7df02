// Replacement for the iFlytek synthesis service's WebSocket end (see XfyunServices): takes a request frame as
// TtsPlugin sends it, has Debian's espeak-ng speak the Base64 text (sox brings it to the asked sample rate as
// raw 16-bit mono PCM) and answers with audio frames as TtsPlugin reads them, status 0 first and 2 last.
package xfyun;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

final class Synthesis extends WebSocketListener {
    private static final int CHUNK = 8192;

    @Override
    public void onMessage(WebSocket socket, String text) {
        String sid = "tts" + UUID.randomUUID();
        try {
            JSONObject request = new JSONObject(text);
            JSONObject tts = request.getJSONObject("parameter").getJSONObject("tts");
            String words = new String(Base64.getDecoder().decode(
                    request.getJSONObject("payload").getJSONObject("text").getString("text")), StandardCharsets.UTF_8);
            // speed, volume and pitch run from 0 to 100 around 50; espeak-ng's defaults are 175 words a
            // minute, amplitude 100 and pitch 50.
            int sampleRate = tts.getJSONObject("audio").optInt("sample_rate", 24000);
            // Chinese text in espeak-ng's Mandarin voice, the rest in its American English one.
            boolean chinese = words.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN);
            byte[] pcm = speak(words, chinese ? "cmn" : "en-us",
                    100 + tts.optInt("speed", 50) * 3 / 2, tts.optInt("volume", 50) * 2,
                    Math.min(99, tts.optInt("pitch", 50)), sampleRate);
            for (int at = 0, seq = 0; at < pcm.length || seq == 0; at += CHUNK, seq++) {
                int status = at + CHUNK >= pcm.length ? 2 : seq == 0 ? 0 : 1;
                byte[] chunk = Arrays.copyOfRange(pcm, at, Math.min(pcm.length, at + CHUNK));
                JSONObject audio = new JSONObject().put("encoding", "raw").put("sample_rate", sampleRate).put("channels", 1)
                        .put("bit_depth", 16).put("status", status).put("seq", seq).put("audio", XfyunServices.base64(chunk));
                socket.send(new JSONObject()
                        .put("header", new JSONObject().put("code", 0).put("message", "success").put("sid", sid).put("status", status == 2 ? 2 : 1))
                        .put("payload", new JSONObject().put("audio", audio)).toString());
            }
        } catch (Exception e) {
            socket.send(new JSONObject(Map.of("header", Map.of("code", 10106, "message", String.valueOf(e.getMessage()),
                    "sid", sid, "status", 2))).toString());
        }
    }

    @Override
    public void onClosing(WebSocket socket, int code, String reason) {
        socket.close(1000, null);
    }

    /** Raw 16-bit mono PCM of the text as espeak-ng speaks it with this voice, at this sample rate. */
    static byte[] speak(String text, String voice, int wordsPerMinute, int amplitude, int pitch, int sampleRate)
            throws IOException, InterruptedException {
        File wav = File.createTempFile("speech", ".wav");
        try {
            run(new ProcessBuilder("espeak-ng", "-v", voice, "-s", String.valueOf(wordsPerMinute), "-a",
                    String.valueOf(amplitude), "-p", String.valueOf(pitch), "-w", wav.getPath(), "--", text));
            return run(new ProcessBuilder("sox", wav.getPath(), "-r", String.valueOf(sampleRate), "-c", "1", "-b", "16",
                    "-e", "signed-integer", "-t", "raw", "-"));
        } finally {
            wav.delete();
        }
    }

    private static byte[] run(ProcessBuilder command) throws IOException, InterruptedException {
        Process process = command.redirectError(ProcessBuilder.Redirect.DISCARD).start();
        process.getOutputStream().close();
        byte[] out = process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) throw new IOException(command.command().get(0) + " exited with " + process.exitValue());
        return out;
    }
}
