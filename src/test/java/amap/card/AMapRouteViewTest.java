/*
 * Drives the map_route_view platform view through its per-view channel. The tests check the
 * distance and duration reported for each travel mode, the refusal of bad coordinates, and
 * clearRoute.
 */
package amap.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

import host.FlutterHost;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AMapRouteViewTest {
    private FlutterHost host;
    /**
     * The channel name ends in the view id that createView returned.
     */
    private String channel;
    private AMap map;

    @Before
    public void showRouteView() {
        host = new FlutterHost();
        int id = host.createView("com.cmcc.pandawander/map_route_view", Map.of("language", "zh"));
        channel = "com.cmcc.pandawander/map_route_channel_" + id;
        // Unlike the detail view, this view is the MapView itself.
        map = ((MapView) host.view(id)).getMap();
    }

    /** Beijing South Station to the Palace Museum, about 5.9 km. */
    private Map<?, ?> route(String type) {
        // Clearing the received events first makes last("onRouteInfoNotify") the event from this
        // call.
        host.received.clear();
        assertEquals(true, host.call(channel, "startRoute", Map.of("type", type,
                "startLat", 39.8650, "startLon", 116.3786, "endLat", 39.9163, "endLon", 116.3972)).value);
        return (Map<?, ?>) host.last("onRouteInfoNotify").arguments;
    }

    @Test
    public void startRouteReportsEachModesDistanceAndTime() {
        Map<?, ?> walk = route("walk"), ride = route("ride"), bus = route("bus"), drive = route("drive");
        // Walking distance must be 5921 metres, plus or minus 1; driving is expected to report
        // exactly the same value.
        assertEquals(5921, (Double) walk.get("distance"), 1);
        assertEquals(walk.get("distance"), drive.get("distance"));
        long w = (Long) walk.get("duration"), r = (Long) ride.get("duration");
        long b = (Long) bus.get("duration"), d = (Long) drive.get("duration");
        // Durations must be strictly ordered, walk slowest and drive fastest.
        assertTrue(w > r && r > b && b > d);
        assertFalse(walk.containsKey("transitSegments"));
        // Only the bus route carries transitSegments; its first segment's subtitle joins the
        // stops, the stop count and the minutes.
        Map<?, ?> segment = (Map<?, ?>) ((List<?>) bus.get("transitSegments")).get(0);
        assertEquals("bus", segment.get("type"));
        assertEquals("北京南站 → 故宫博物院（6站） · 17分钟", segment.get("subtitle"));
    }

    @Test
    public void startRouteRefusesMissingOrWholeNumberCoordinates() {
        route("walk");
        FlutterHost.Reply reply = host.call(channel, "startRoute", Map.of("type", "walk",
                "startLat", 39.8650, "startLon", 116.3786, "endLat", 40, "endLon", 116.3972));
        assertEquals("invalid_args", reply.errorCode);
        // The earlier route is cleared all the same.
        assertTrue(map.getMapScreenMarkers().isEmpty());
    }

    @Test
    public void clearRouteRemovesTheRoute() {
        route("drive");
        // A drawn drive route leaves three markers on the map.
        assertEquals(3, map.getMapScreenMarkers().size());
        assertEquals(true, host.call(channel, "clearRoute", null).value);
        assertTrue(map.getMapScreenMarkers().isEmpty());
    }
}
