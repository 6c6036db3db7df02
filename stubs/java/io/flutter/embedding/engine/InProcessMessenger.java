// Stand-in for the Flutter engine's channel transport between Dart and the platform. Its two ends,
// platform() for the plug-ins and dart() for the host that plays the Flutter app, are BinaryMessengers;
// a message sent on one end goes to the handler that the other end set for the channel. As in the engine,
// messages and replies are delivered on the main thread, after the sender returns.
package io.flutter.embedding.engine;

import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.flutter.plugin.common.BinaryMessenger;

public final class InProcessMessenger {

    /** Takes the messages that reach the Dart end on a channel nobody set a handler for there. */
    public interface ChannelHandler {
        void onMessage(String channel, ByteBuffer message, BinaryMessenger.BinaryReply reply);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final End platform = new End();
    private final End dart = new End();
    private volatile ChannelHandler dartFallback;

    public BinaryMessenger platform() {
        return platform;
    }

    public BinaryMessenger dart() {
        return dart;
    }

    public void setDartFallback(ChannelHandler fallback) {
        dartFallback = fallback;
    }

    private final class End implements BinaryMessenger {
        private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();

        @Override
        public void send(String channel, ByteBuffer message, BinaryReply callback) {
            End receiver = this == platform ? dart : platform;
            BinaryReply reply = r -> {
                if (callback != null) main.post(() -> callback.reply(r));
            };
            main.post(() -> {
                BinaryMessageHandler handler = receiver.handlers.get(channel);
                ChannelHandler fallback = dartFallback;
                if (handler != null) {
                    handler.onMessage(message, reply);
                } else if (receiver == dart && fallback != null) {
                    fallback.onMessage(channel, message, reply);
                } else {
                    reply.reply(null);
                }
            });
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            if (handler == null) handlers.remove(channel);
            else handlers.put(channel, handler);
        }
    }
}
