// Replacement for the iFlytek translation service's work (see XfyunServices): reads the request body as
// TranslatePlugin posts it and has Debian's apertium translate the Base64 text, for the language pairs it
// has installed (apertium-en-es: en to es and back). Any other pair gets the service's error answer, a
// non-zero code with a message.
package xfyun;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;

final class Translation {

    private Translation() {
    }

    static String answer(byte[] body) {
        String sid = "ots" + UUID.randomUUID();
        try {
            JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
            String from = request.getJSONObject("business").optString("from");
            String to = request.getJSONObject("business").optString("to");
            String text = new String(Base64.getDecoder().decode(request.getJSONObject("data").getString("text")),
                    StandardCharsets.UTF_8);
            String translated = apertium(iso3(from) + "-" + iso3(to), text);
            JSONObject result = new JSONObject().put("from", from).put("to", to)
                    .put("trans_result", new JSONObject().put("src", text).put("dst", translated));
            return new JSONObject().put("code", 0).put("message", "success").put("sid", sid)
                    .put("data", new JSONObject().put("result", result)).toString();
        } catch (Exception e) {
            return "{\"code\":10106,\"message\":" + JSONObject.quote(String.valueOf(e.getMessage()))
                    + ",\"sid\":\"" + sid + "\"}";
        }
    }

    /** apertium names its languages by three letters: en is eng, es is spa. */
    private static String iso3(String language) {
        return new Locale(language).getISO3Language();
    }

    private static String apertium(String mode, String text) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("apertium", "-u", mode).redirectErrorStream(true).start();
        try (OutputStream in = process.getOutputStream()) {
            in.write(text.getBytes(StandardCharsets.UTF_8));
        }
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (process.waitFor() != 0) throw new IOException("language pair not supported: " + mode);
        return out;
    }
}
