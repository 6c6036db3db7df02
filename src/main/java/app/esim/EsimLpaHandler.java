/*
 * Carries out eSIM profile operations over a modem's AT command channel: it queues LPA commands,
 * reads the modem's unsolicited result lines (URCs), forwards the modem's HTTP requests to servers
 * and returns the replies to the modem. A download or profile toggle registers URC handlers and
 * sets processing and callback. Each LPAPOSTDATA URC then starts a background HTTP POST, and the
 * reply goes back through LPAPOSTRSP commands, split into segments if long. An LPADOWNLOADDONE or
 * LPANOTIFICATION URC ends the run: it reports to the listener and calls resetState, which clears
 * the shared fields and unregisters the handlers.
 */
package app.esim;

import app.telephony.HexUtils;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.modem.AtModemController;
import app.modem.UrcListener;
import app.modem.UrcMessage;

import app.log.DebugLog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class EsimLpaHandler {
   public static final String LOG_TAG = "CMCC_ESIM" + EsimLpaHandler.class.getSimpleName();
   public static EsimLpaHandler instance;
   public final AtModemController atService;
   public final Handler mainHandler;
   /**
    * Listener of the operation in progress. The start methods set it and resetState nulls it; URC
    * handling reads it, so starting a second operation before the first ends replaces the first
    * one's listener.
    */
   public OperationListener callback;
   /**
    * Last failure reason taken from a server reply. It becomes the error text when LPADOWNLOADDONE
    * reports a state other than 1. resetState does not clear it; only the LPADOWNLOADDONE path
    * does.
    */
   public String lastFailureMessage;
   /**
    * Gates URC handling: while false, onUrcReceived ignores every URC, and the LPAPOSTDATA and
    * LPADOWNLOAD handlers return empty messages.
    */
   public boolean processing = false;
   /**
    * Number of LPAPOSTDATA URCs in the current run; onUrcReceived derives progress from it.
    */
   public int postDataCount = 0;
   public int progress = 0;
   /**
    * Code passed to the listener when LPANOTIFICATION ends the run; resetState puts it back to
    * 1001.
    */
   public int opType = 1001;

   public EsimLpaHandler(Context context) {
      context.getApplicationContext();
      // Bound to the main looper, so every listener call made through the notify methods runs on
      // the main thread, whether it comes from the modem thread or an HTTP worker thread.
      this.mainHandler = new Handler(Looper.getMainLooper());
      this.atService = AtModemController.getInstance(context);
      // Routes raw URC lines from the controller to onUrcReceived; the contains check skips adding
      // when the list already holds this listener object.
      UrcListener listener = this::onUrcReceived;
      AtModemController controller = this.atService;
      if (!controller.listeners.contains(listener)) {
         controller.listeners.add(listener);
      }

   }

   // Builds a client that checks server certificates and host names against the platform defaults.
   public static OkHttpClient createTrustingClient() {
      try {
         // Initialising with a null KeyStore makes the factory use the platform's default trust
         // anchors.
         TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         trustManagerFactory.init((KeyStore) null);
         TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
         SSLContext sslContext = SSLContext.getInstance("SSL");
         sslContext.init(null, trustManagers, new SecureRandom());
         SSLSocketFactory socketFactory = sslContext.getSocketFactory();
         OkHttpClient.Builder builder = new OkHttpClient.Builder();
         // OkHttp needs the X509TrustManager paired with the socket factory; the first manager
         // from the default factory is used.
         builder.sslSocketFactory(socketFactory, (X509TrustManager) trustManagers[0]);
         builder.hostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
         return builder.build();
      } catch (Exception e) {
         // Setup failures become unchecked, so sendHttpPost's generic catch turns them into a 500
         // reply to the modem.
         throw new RuntimeException(e);
      }
   }

   // Returns the hex form of the GBK bytes when the text holds CJK characters, else the text itself.
   public static String encodeGbkHex(String text) {
      // Null or empty input is returned as is.
      if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(text)) {
         int index = 0;

         while(true) {
            if (index >= text.length()) {
               return text;
            }

            Character.UnicodeBlock block = Character.UnicodeBlock.of(text.charAt(index));
            // The first character found in any of these blocks decides the result, and then the
            // whole string is GBK-encoded, not only that character. For example, "abc" comes back
            // as "abc", while "a中" comes back as the hex of all its GBK bytes.
            if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B || block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION || block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS || block == Character.UnicodeBlock.GENERAL_PUNCTUATION) {
               try {
                  return HexUtils.toHex(text.getBytes(Charset.forName("GBK")));
               } catch (Exception e) {
                  Log.e(LOG_TAG, "CP936编码失败: " + e.getMessage(), e);
               }
               // If encoding fails, the loop exits and the plain text is returned.
               break;
            }

            ++index;
         }
      }

      return text;
   }

   /**
    * Returns a reason only when header.functionExecutionStatus.status is "Failed". It prefers
    * statusCodeData.message and falls back to functionExecutionStatus.message. It returns null for
    * empty input, non-JSON input, missing objects or any other status.
    */
   public static String extractFailureMessage(String response) {
      if (TextUtils.isEmpty(response)) {
         return null;
      } else {
         try {
            JSONObject header = new JSONObject(response).optJSONObject("header");
            if (header == null) {
               return null;
            } else {
               JSONObject executionStatus = header.optJSONObject("functionExecutionStatus");
               if (executionStatus == null) {
                  return null;
               } else if (!"Failed".equals(executionStatus.optString("status"))) {
                  return null;
               } else {
                  JSONObject statusCodeData = executionStatus.optJSONObject("statusCodeData");
                  if (statusCodeData != null) {
                     String message = statusCodeData.optString("message");
                     if (!TextUtils.isEmpty(message)) {
                        return message;
                     }
                  }

                  String statusMessage = executionStatus.optString("message");
                  return TextUtils.isEmpty(statusMessage) ? null : statusMessage;
               }
            }
         } catch (JSONException e) {
            // Reached when the reply is not a JSON object, such as a plain-text error body; this
            // is treated as "no reason".
            Log.w(LOG_TAG, "extractFailureMessageFromResponse: invalid JSON", e);
            return null;
         }
      }
   }

   // Sends the HTTP result to the modem, split into segments when one command would exceed 1500 characters.
   public void sendPostResponse(int status, String content) {
      int single = 1;
      // Each double quote becomes \22 so the payload cannot end the quoted AT argument early.
      String escaped = content.replace("\"", "\\22");
      // The length check uses the escaped text with segment 1 of 1; if it fits, one command
      // carries the whole reply.
      if (String.format("LPA=\"LPAPOSTRSP\",%d,%d,%d,\"%s\"", 1, single, status, escaped).length() <= 1500) {
         String command = String.format("LPA=\"LPAPOSTRSP\",%d,%d,%d,\"%s\"", single, single, status, escaped);
         this.atService.commandManager.enqueueCommand(command, true, 5000L, new ModemSendCallback(this), null);
      } else {
         // Budget left in 1499 characters after the longest first-segment prefix, which is
         // measured with "AT+" and a segment count of 999. For status 200 the prefix is 31
         // characters, so maxChunk starts at 1468.
         int maxChunk = 1499 - String.format("AT+LPA=\"LPAPOSTRSP\",%d,%d,%d,\"", 1, 999, status).length();
         // For example, 3000 escaped characters with maxChunk 1468 give ceil(3000/1468) = 3
         // segments.
         int segmentCount = (int)Math.ceil((double)escaped.length() / (double)maxChunk);
         Log.d(LOG_TAG, String.format("Content too long (%d chars, escaped: %d), splitting into %d segments", content.length(), escaped.length(), segmentCount));
         // Applies the same escaping, so the segments are cut from exactly the text measured
         // above.
         content = content.replace("\"", "\\22");

         // Builds every segment as a trial. If any command exceeds 1500 characters, maxChunk
         // shrinks by 50 (never below 100), the segment count is recomputed and the whole pass
         // repeats.
         while(true) {
            boolean fits = true;
            int offset = 0;

            for(int segment = 1; segment <= segmentCount; ++segment) {
               int length = Math.min(maxChunk, content.length() - offset);
               String chunk = content.substring(offset, offset + length);
               String command;
               if (segment == 1) {
                  // Only the first segment carries the HTTP status; later segments hold just their
                  // position and chunk.
                  command = String.format("LPA=\"LPAPOSTRSP\",%d,%d,%d,\"%s\"", segment, segmentCount, status, chunk);
               } else {
                  command = String.format("LPA=\"LPAPOSTRSP\",%d,%d,\"%s\"", segment, segmentCount, chunk);
               }

               if (command.length() > 1500) {
                  maxChunk -= 50;
                  maxChunk = Math.max(100, maxChunk);
                  fits = false;
                  break;
               }

               offset += length;
            }

            if (fits) {
               break;
            }

            segmentCount = (int)Math.ceil((double)content.length() / (double)maxChunk);
         }

         Log.d(LOG_TAG, String.format("Final segmentation: %d segments, max content length per segment: %d", segmentCount, maxChunk));
         // Sending starts at offset 0 as segment 1. SegmentSendCallback is given this segment's
         // offset, length and the sizes, so the send can continue from there.
         this.sendNextSegment(status, content, 0, 1, segmentCount, maxChunk);
      }

   }

   /**
    * Sends the one segment that begins at offset. Once offset reaches the end of content there is
    * nothing left to send, so the method only logs.
    */
   public void sendNextSegment(int status, String content, int offset, int segment, int segmentCount, int maxChunk) {
      if (offset >= content.length()) {
         Log.d(LOG_TAG, "All segments sent successfully");
      } else {
         int length = Math.min(maxChunk, content.length() - offset);
         String chunk = content.substring(offset, offset + length);
         String command;
         if (segment == 1) {
            command = String.format("LPA=\"LPAPOSTRSP\",%d,%d,%d,\"%s\"", segment, segmentCount, status, chunk);
         } else {
            command = String.format("LPA=\"LPAPOSTRSP\",%d,%d,\"%s\"", segment, segmentCount, chunk);
         }

         // A command over 1500 characters aborts the run: the listener gets code 999 and all state
         // is reset.
         if (command.length() > 1500) {
            Log.e(LOG_TAG, String.format("Segment %d/%d command too long: %d chars", segment, segmentCount, command.length()));
            notifyError(this.callback, 999, "分段命令过长");
            this.resetState();
         } else {
            Log.d(LOG_TAG, String.format("Sending segment %d/%d, content length: %d, command length: %d", segment, segmentCount, length, command.length()));
            this.atService.commandManager.enqueueCommand(command, true, 5000L, new SegmentSendCallback(this, segment, segmentCount, offset, length, status, content, maxChunk), null);
         }
      }

   }

   /**
    * Blocks the calling thread for the whole request, so the URC path calls it through
    * startHttpPostInBackground.
    */
   public void sendHttpPost(String url, String body) {
      try {
         StringBuilder message = new StringBuilder("发送HTTP POST请求 - URL: ").append(url).append(", 请求体: ").append(body).append(" ,isJson:");
         boolean isJson = false;
         try {
            // Parsed only so the log can say whether the body is JSON; the body is sent as
            // application/json either way.
            new Gson().fromJson(body, Object.class);
            isJson = true;
         } catch (JsonSyntaxException ignored) {
            // Body is not JSON.
         }
         Log.d(LOG_TAG, message.append(isJson).toString());
         // A new client is built for every request.
         OkHttpClient client = createTrustingClient();
         Request.Builder requestBuilder = new Request.Builder();
         // The header marks the request as GSMA RSP v2.2.0 traffic for the server.
         requestBuilder.url(url).addHeader("X-Admin-Protocol", "gsma/rsp/v2.2.0").post(RequestBody.create(MediaType.parse("application/json"), body));
         Response response = client.newCall(requestBuilder.build()).execute();
         int statusCode = response.code();
         String responseBody;
         if (response.body() != null) {
            responseBody = response.body().string();
         } else {
            responseBody = "";
         }

         Log.d(LOG_TAG, "HTTP响应 - statuscode: " + statusCode + ",contentBody: " + responseBody);
         // A failure reason is only remembered; the reply still goes to the modem whatever the
         // HTTP status.
         String failureMessage = extractFailureMessage(responseBody);
         if (!TextUtils.isEmpty(failureMessage)) {
            this.lastFailureMessage = failureMessage;
            Log.w(LOG_TAG, "服务器返回失败原因: " + this.lastFailureMessage);
         }

         this.sendPostResponse(statusCode, responseBody);
      } catch (Exception e) {
         Log.e(LOG_TAG, "HTTP请求失败", e);
         this.sendPostResponse(500, "请求失败: " + e.getMessage());
         this.notifyError(this.callback, 1000, "HTTP请求失败: " + e.getMessage());
      }

   }

   /**
    * Empty ICCID or AID is reported with code 1003 and leaves the state untouched. Unlike the
    * other start methods, this one does not call registerUrcHandlers.
    */
   public void deleteProfile(String iccid, String aid, OperationListener listener) {
      if (TextUtils.isEmpty(iccid)) {
         this.notifyError(listener, 1003, "ICCID不能为空");
      } else if (TextUtils.isEmpty(aid)) {
         this.notifyError(listener, 1003, "AID不能为空");
      } else {
         this.processing = true;
         this.callback = listener;

         try {
            // Quotes in the ICCID and AID are escaped as \" here, unlike the \22 used in POST
            // replies.
            String command = "LPA=\"deleteprofile\",\"" + iccid.replace("\"", "\\\"") + "\",\"" + aid.replace("\"", "\\\"") + "\"";
            Log.d(LOG_TAG, "发送删除Profile命令: " + command);
            this.atService.commandManager.enqueueCommand(command, true, 5000L, new DeleteProfileCallback(listener, this, iccid, aid), null);
         } catch (Exception e) {
            Log.e(LOG_TAG, "删除Profile异常", e);
            this.resetState();
            this.notifyError(listener, 1003, "删除异常: " + e.getMessage());
         }

      }
   }

   /**
    * Failure codes depend on the direction: 1001 when enabling and 1002 when disabling, for both
    * validation and enqueue errors.
    */
   public void startExternalPost(String iccid, boolean enable, String aid, OperationListener listener) {
      if (TextUtils.isEmpty(iccid)) {
         int code;
         if (enable) {
            code = 1001;
         } else {
            code = 1002;
         }

         this.notifyError(listener, code, "ICCID不能为空");
      } else if (TextUtils.isEmpty(aid)) {
         int code;
         if (enable) {
            code = 1001;
         } else {
            code = 1002;
         }

         this.notifyError(listener, code, "AID不能为空");
      } else {
         // Handlers are registered before the command is queued, so URCs caused by the command are
         // parsed.
         this.registerUrcHandlers();
         this.processing = true;
         this.callback = listener;

         try {
            Log.d(LOG_TAG, "发送externalpost命令: LPA=\"externalpost\",1");
            this.atService.commandManager.enqueueCommand("LPA=\"externalpost\",1", true, 5000L, new ToggleProfileExternalCallback(this, enable, iccid, aid, listener), null);
         } catch (Exception e) {
            Log.e(LOG_TAG, "Profile操作异常", e);
            this.resetState();
            int code;
            if (enable) {
               code = 1001;
            } else {
               code = 1002;
            }

            this.notifyError(listener, code, "操作异常: " + e.getMessage());
         }

      }
   }

   public void registerUrcHandlers() {
      // Each handler turns the first raw line into a UrcMessage of type 11, 12 or 13. Parse errors
      // are returned as message text, not thrown.
      this.atService.commandManager.registerUrcHandler("LPAPOSTDATA", (key, lines) -> {
         if (!lines.isEmpty() && this.processing) {
            try {
               // Splitting on the first colon only keeps colons in the payload, such as in a URL,
               // intact.
               String[] parts = lines.get(0).split(":", 2);
               if (parts.length < 2) {
                  return new UrcMessage(11, "LPAPOSTDATA data format error.");
               } else {
                  String[] fields = parts[1].trim().split(",", 2);
                  if (fields.length < 2) {
                     return new UrcMessage(11, "LPAPOSTDATA data content error.");
                  } else {
                     String joined = fields[0].trim() + "|" + fields[1].trim();
                     return new UrcMessage(11, joined);
                  }
               }
            } catch (Exception e) {
               Log.e(LOG_TAG, "LPAPOSTDATA parse error.", e);
               return new UrcMessage(11, "LPAPOSTDATA parse error.");
            }
         } else {
            return new UrcMessage(11, "");
         }
      });
      this.atService.commandManager.registerUrcHandler("LPADOWNLOAD", (key, lines) -> {
         if (!lines.isEmpty() && this.processing) {
            try {
               String[] parts = lines.get(0).split(":", 2);
               if (parts.length < 2) {
                  return new UrcMessage(12, "LPADDOWNLOAD data format error.");
               } else {
                  String value = parts[1].trim();
                  return new UrcMessage(12, value);
               }
            } catch (Exception e) {
               Log.e(LOG_TAG, "解析LPADOWNLOADDONE失败", e);
               return new UrcMessage(12, "LPADDOWNLOAD data parse error.");
            }
         } else {
            return new UrcMessage(12, "");
         }
      });
      // Unlike the other two handlers, this one parses even when processing is false.
      this.atService.commandManager.registerUrcHandler("LPANOTIFICATION", (key, lines) -> {
         if (lines.isEmpty()) {
            return new UrcMessage(13, "");
         } else {
            try {
               String[] parts = lines.get(0).split(":", 2);
               if (parts.length < 2) {
                  return new UrcMessage(13, "LPANOTIFICATION data format error.");
               } else {
                  String value = parts[1].trim();
                  return new UrcMessage(13, value);
               }
            } catch (Exception e) {
               Log.e(LOG_TAG, "LPANOTIFICATION parse failed.", e);
               return new UrcMessage(13, "LPANOTIFICATION parse error.");
            }
         }
      });
   }

   /**
    * The new thread keeps the blocking network call off the thread that delivered the URC; Android
    * does not allow network access on the main thread.
    */
   public void startHttpPostInBackground(String url, String body) {
      (new Thread(() -> {
         this.sendHttpPost(url, body);
      })).start();
   }

   /**
    * Progress 5 is reported before the command is queued, so the listener sees activity at once.
    */
   public void startExternalInteraction(String smdpAddress, String matchingId, OperationListener listener) {
      this.registerUrcHandlers();
      this.callback = listener;
      this.processing = true;
      this.notifyProgress(listener, 5);

      try {
         Log.d(LOG_TAG, "发送外部交互模式命令: LPA=\"ExternalPost\",1");
         this.atService.commandManager.enqueueCommand("LPA=\"ExternalPost\",1", true, 5000L, new ExternalPostCallback(listener, this, smdpAddress, matchingId), null);
      } catch (Exception e) {
         Log.e(LOG_TAG, "初始化处理流程失败", e);
         // On an enqueue failure the error is posted first, and then all state is cleared.
         this.notifyError(listener, 1000, "处理失败: " + e.getMessage());
         this.resetState();
      }

   }

   /**
    * The listener is captured when this is called, so a resetState that runs before the posted
    * task still leaves the error delivered. The third argument repeats the message behind a fixed
    * prefix.
    */
   public void notifyError(OperationListener listener, int code, String message) {
      this.mainHandler.post(() -> {
         if (listener != null) {
            listener.onFailure(message, code, "ERROR CMD NOTIFICATION." + message);
         }

      });
   }

   /**
    * Returns the handler to idle and removes the three URC handlers under their upper-case keys.
    * It leaves lastFailureMessage as it is.
    */
   public void resetState() {
      this.processing = false;
      this.callback = null;
      this.opType = 1001;
      this.postDataCount = 0;
      this.progress = 0;
      this.atService.commandManager.urcHandlers.remove("LPAPOSTDATA".toUpperCase());
      this.atService.commandManager.urcHandlers.remove("LPADOWNLOAD".toUpperCase());
      this.atService.commandManager.urcHandlers.remove("LPANOTIFICATION".toUpperCase());
   }

   public void onUrcReceived(String urc) {
      String tag = LOG_TAG;
      DebugLog.log("ATCmdInterface, URC Response: ", urc, tag);
      // Null or blank lines are dropped, and everything is dropped while no operation is running.
      if (urc != null && !urc.trim().isEmpty()) {
         if (this.processing) {
            String[] parts = urc.split(":", 2);
            if (parts.length < 2) {
               Log.w(tag, "URC format error : " + urc);
            } else {
               String type = parts[0].trim();
               String payload = parts[1].trim();
               if ("LPAPOSTDATA".equals(type)) {
                  try {
                     // The payload is expected as url|body, the form the LPAPOSTDATA handler
                     // produces.
                     String[] fields = payload.split("\\|", 2);
                     if (fields.length < 2) {
                        this.notifyError(this.callback, 1000, "LPAPOSTDATA data format error: " + payload);
                     } else {
                        String url = fields[0].trim();
                        String body = fields[1].trim();
                        ++this.postDataCount;
                        // Progress is 20 + 15 per request, capped at 80: the first request gives
                        // 35, the second 50, the third 65, and the fourth onward 80.
                        int currentProgress = Math.min(20 + this.postDataCount * 15, 80);
                        this.progress = currentProgress;
                        Log.d(tag, String.format("GET LPAPOSTDATA (%d times.) - URL: %s, CURRENT: %d%%", this.postDataCount, url, currentProgress));
                        this.notifyProgress(this.callback, this.progress);
                        this.startHttpPostInBackground(url, body);
                     }
                  } catch (Exception e) {
                     Log.e(LOG_TAG, "HANDLE LPA POST DATA FAILED.", e);
                     this.notifyError(this.callback, 1000, "HANDLE LPA POST DATA FAILED: " + e.getMessage());
                  }
               } else if ("LPADOWNLOADDONE".equals(type)) {
                  try {
                     int state = Integer.parseInt(payload.trim());
                     Log.d(tag, "收到下载结束通知 - 状态码: " + state);
                     // State 1 means the download finished; any other number is a failure,
                     // reported with the saved server reason if there is one.
                     if (state == 1) {
                        Log.d(tag, "下载profile完成");
                        this.notifyProgress(this.callback, 100);
                        this.notifySuccess(this.callback, 1000);
                     } else {
                        Log.d(tag, "下载profile失败，状态：" + state);
                        String reason;
                        if (TextUtils.isEmpty(this.lastFailureMessage)) {
                           reason = "下载流程失败，状态码: " + state;
                        } else {
                           reason = this.lastFailureMessage;
                        }

                        this.notifyError(this.callback, 1000, reason);
                     }
                  } catch (NumberFormatException e) {
                     Log.e(LOG_TAG, "解析LPADOWNLOADDONE状态失败", e);
                     this.notifyError(this.callback, 1000, "结束状态解析错误: " + e.getMessage());
                  } catch (Exception e) {
                     Log.e(LOG_TAG, "处理LPADOWNLOADDONE失败", e);
                     this.notifyError(this.callback, 1000, "处理结束通知失败: " + e.getMessage());
                  } finally {
                     // Runs on every outcome, parse errors included. It clears the failure reason
                     // so a later run cannot report a stale one.
                     this.resetState();
                     this.lastFailureMessage = null;
                  }
               } else if ("LPANOTIFICATION".equals(type)) {
                  // Read before resetState sets opType back to 1001, so the listener sees this
                  // run's code.
                  int currentOpType = this.opType;

                  try {
                     int state = Integer.parseInt(payload.trim());
                     Log.d(tag, "收到Notification结束通知 - 状态码: " + state + ", opType=" + currentOpType);
                     if (state == 1) {
                        Log.d(tag, "Notification流程完成，整次操作成功");
                        // The listener is read before resetState nulls callback; otherwise nothing
                        // would be notified.
                        OperationListener listener = this.callback;
                        this.resetState();
                        this.notifySuccess(listener, currentOpType);
                     } else {
                        Log.d(tag, "Notification流程失败，状态：" + state);
                        OperationListener listener = this.callback;
                        this.resetState();
                        if (listener != null) {
                           this.notifyError(listener, currentOpType, "操作失败");
                        }
                     }
                  } catch (NumberFormatException e) {
                     Log.e(LOG_TAG, "解析LPANOTIFICATION状态失败", e);
                     OperationListener listener = this.callback;
                     this.resetState();
                     if (listener != null) {
                        this.notifyError(listener, currentOpType, "操作失败");
                     }
                  } catch (Exception e) {
                     Log.e(LOG_TAG, "处理LPANOTIFICATION失败", e);
                     OperationListener listener = this.callback;
                     this.resetState();
                     if (listener != null) {
                        this.notifyError(listener, currentOpType, "操作失败");
                     }
                  }
               } else {
                  // Other URC types are only logged; the run stays active.
                  DebugLog.log("UNKNOWN URC TYPE : ", type, tag);
               }

            }
         }
      }
   }

   /**
    * Progress values are passed through unchanged; a null listener is skipped on the main thread.
    */
   public void notifyProgress(OperationListener listener, int value) {
      this.mainHandler.post(() -> {
         if (listener != null) {
            listener.onProgress(value);
         }

      });
   }

   /**
    * Only onSuccess is called on the listener; the code argument is not passed to it.
    */
   public void notifySuccess(OperationListener listener, int code) {
      this.mainHandler.post(() -> {
         if (listener != null) {
            listener.onSuccess();
         }

      });
   }
}
