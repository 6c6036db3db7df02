package tts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import host.FlutterHost;

/** The events that the speech plug-ins send, each a map of "type" and "data". */
final class PluginEvents {

    private PluginEvents() {
    }

    /** The data of the events of this type that came on the channel so far, in order. */
    static List<Object> of(FlutterHost host, String channel, String type) {
        List<Object> data = new ArrayList<>();
        for (FlutterHost.Received r : host.received) {
            if (r.channel.equals(channel) && r.method.equals("event") && type.equals(((Map<?, ?>) r.arguments).get("type"))) {
                data.add(((Map<?, ?>) r.arguments).get("data"));
            }
        }
        return data;
    }

    /** Runs the main thread until the condition holds; fails after 30 s. */
    static void await(FlutterHost host, BooleanSupplier condition) {
        for (int waited = 0; !condition.getAsBoolean(); waited += 20) {
            if (waited > 30_000) throw new AssertionError("still waiting after 30 s: " + host.received);
            host.run(20);
        }
    }
}
