// Stand-in for Flutter's EventChannel: a stream of events from the platform to Dart on a named channel.
// Dart starts it with a "listen" method call and stops it with "cancel"; each event goes out as a success
// or error envelope, and the end of the stream as an empty message.
package io.flutter.plugin.common;

import android.util.Log;

import java.util.concurrent.atomic.AtomicReference;

public class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;
    private final StandardMethodCodec codec = StandardMethodCodec.INSTANCE;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        AtomicReference<Sink> active = new AtomicReference<>();
        messenger.setMessageHandler(name, (message, reply) -> {
            MethodCall call = codec.decodeMethodCall(message);
            try {
                if ("listen".equals(call.method)) {
                    // A second listen replaces the first stream, which is cancelled.
                    Sink previous = active.getAndSet(new Sink());
                    if (previous != null) {
                        previous.closed = true;
                        handler.onCancel(null);
                    }
                    handler.onListen(call.arguments, active.get());
                    reply.reply(codec.encodeSuccessEnvelope(null));
                } else if ("cancel".equals(call.method)) {
                    Sink previous = active.getAndSet(null);
                    if (previous == null) {
                        reply.reply(codec.encodeErrorEnvelope("error", "No active stream to cancel", null));
                        return;
                    }
                    previous.closed = true;
                    handler.onCancel(call.arguments);
                    reply.reply(codec.encodeSuccessEnvelope(null));
                } else {
                    reply.reply(null);
                }
            } catch (RuntimeException e) {
                Log.e("EventChannel#" + name, "Failed to " + call.method + " event stream", e);
                reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
            }
        });
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }

    /** Sends events until the stream is cancelled or ended. */
    private final class Sink implements EventSink {
        volatile boolean closed;

        @Override
        public void success(Object event) {
            if (!closed) messenger.send(name, codec.encodeSuccessEnvelope(event), null);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            if (!closed) messenger.send(name, codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails), null);
        }

        @Override
        public void endOfStream() {
            if (closed) return;
            closed = true;
            messenger.send(name, null, null);
        }
    }
}
