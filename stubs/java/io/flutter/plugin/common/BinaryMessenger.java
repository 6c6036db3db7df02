// Stand-in for Flutter's BinaryMessenger: sends encoded messages to the other end of a named channel
// and takes the messages that arrive on it. InProcessMessenger joins the two ends in this process.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger {

    /** Sends a message on a channel; the callback (if any) gets the reply, null when nobody handles it. */
    void send(String channel, ByteBuffer message, BinaryReply callback);

    /** Takes the messages arriving on a channel; null stops taking them. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryReply {
        void reply(ByteBuffer reply);
    }

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }
}
