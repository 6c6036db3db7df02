// Stand-in for Flutter's StandardMethodCodec: method calls and their replies ("envelopes") on top of
// StandardMessageCodec. A call is [method, arguments]; a reply is [0, result] or [1, code, message, details].
package io.flutter.plugin.common;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public final class StandardMethodCodec {

    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();

    private final StandardMessageCodec messageCodec = StandardMessageCodec.INSTANCE;

    public ByteBuffer encodeMethodCall(MethodCall call) {
        return messageCodec.encodeMessage(Arrays.asList(call.method, call.arguments));
    }

    public MethodCall decodeMethodCall(ByteBuffer message) {
        Object decoded = messageCodec.decodeMessage(message);
        if (decoded instanceof List && ((List<?>) decoded).size() == 2 && ((List<?>) decoded).get(0) instanceof String) {
            List<?> call = (List<?>) decoded;
            return new MethodCall((String) call.get(0), call.get(1));
        }
        throw new IllegalArgumentException("Method call corrupted");
    }

    public ByteBuffer encodeSuccessEnvelope(Object result) {
        return messageCodec.encodeMessage(Arrays.asList(0, result));
    }

    public ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails) {
        return messageCodec.encodeMessage(Arrays.asList(1, errorCode, errorMessage, errorDetails));
    }

    /** Hands a reply to the result: a missing reply means nobody on the other end implements the method. */
    public void decodeEnvelope(ByteBuffer reply, MethodChannel.Result result) {
        if (reply == null) {
            result.notImplemented();
            return;
        }
        List<?> envelope = (List<?>) messageCodec.decodeMessage(reply);
        if (Integer.valueOf(0).equals(envelope.get(0)) && envelope.size() == 2) {
            result.success(envelope.get(1));
        } else if (Integer.valueOf(1).equals(envelope.get(0)) && envelope.size() == 4) {
            result.error((String) envelope.get(1), (String) envelope.get(2), envelope.get(3));
        } else {
            throw new IllegalArgumentException("Envelope corrupted");
        }
    }
}
