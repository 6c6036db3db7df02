// Replacement for the iFlytek dictation service's WebSocket end (see XfyunServices): gathers the audio of
// the frames SparkMulAsrPlugin sends (16 kHz mono 16-bit PCM, Base64) and, at the frame with status 2,
// recognises it through the same path as the SDK's stand-in (com.iflytek.cloud.Pocketsphinx). It answers a
// result frame for each utterance heard, the last with status 2.
package xfyun;

import com.iflytek.cloud.Pocketsphinx;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

final class Recognition extends WebSocketListener {
    private final ByteArrayOutputStream audio = new ByteArrayOutputStream();
    private final String sid = "iat" + UUID.randomUUID();

    @Override
    public void onMessage(WebSocket socket, String text) {
        try {
            JSONObject frame = new JSONObject(text);
            audio.writeBytes(Base64.getDecoder().decode(frame.getJSONObject("payload").getJSONObject("audio").optString("audio")));
            if (frame.getJSONObject("header").optInt("status") != 2) return;
            List<String> utterances = Pocketsphinx.recognize(audio.toByteArray());
            if (utterances.isEmpty()) utterances = List.of("");
            for (int i = 0; i < utterances.size(); i++) {
                int status = i == utterances.size() - 1 ? 2 : 1;
                String json = Pocketsphinx.resultJson(i + 1, status == 2, utterances.get(i));
                JSONObject result = new JSONObject().put("encoding", "utf8").put("compress", "raw").put("format", "json")
                        .put("seq", i).put("status", status)
                        .put("text", XfyunServices.base64(json.getBytes(StandardCharsets.UTF_8)));
                socket.send(new JSONObject()
                        .put("header", new JSONObject().put("code", 0).put("message", "success").put("sid", sid).put("status", status))
                        .put("payload", new JSONObject().put("result", result)).toString());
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
}
