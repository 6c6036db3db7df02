/*
 * Runs the map_detail_view platform view inside FlutterHost and checks its behaviour through the
 * map: a marker is drawn for each place that has coordinates, the camera is centred on the chosen
 * place, a marker tap is reported on the view's own channel, and centerOnMyLocation moves the
 * camera to the host's fix.
 */
package amap.card;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.ViewGroup;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import host.FlutterHost;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AMapDetailViewTest {
    /**
     * The second place has no coordinates and the third has no title; with index 1 the camera is
     * expected to end on the third place.
     */
    private static final Map<String, Object> PLACES = Map.of("type", "food", "index", 1, "locations", List.of(
            Map.of("latitude", 39.8968, "longitude", 116.3982, "title", "全聚德烤鸭店"),
            Map.of("title", "没有坐标"),
            Map.of("latitude", 39.9119, "longitude", 116.4107)));
    private FlutterHost host;
    private int id;
    private AMap map;

    @Before
    public void showPlaces() {
        host = new FlutterHost();
        // The fine-location grant and the fix give the device-position marker and
        // centerOnMyLocation a position to use.
        host.grant(ACCESS_FINE_LOCATION);
        host.fix(39.9087, 116.3975);
        id = host.createView("com.cmcc.pandawander/map_detail_view", PLACES);
        // The detail view wraps its MapView in a container, so the map is its first child.
        map = ((MapView) ((ViewGroup) host.view(id)).getChildAt(0)).getMap();
    }

    @Test
    public void marksEachPlaceWithCoordinatesAndCentresTheChosenOne() {
        // The device's own position has an untitled marker of MyLocationController's.
        List<String> titles = new ArrayList<>();
        for (Marker m : map.getMapScreenMarkers()) titles.add(m.getTitle());
        // The untitled third place is expected as 位置3, one more than its position 2 in the list;
        // the second place gets no marker.
        assertEquals(Arrays.asList("全聚德烤鸭店", "位置3", null), titles);
        LatLng centre = map.getCameraPosition().target;
        assertEquals(39.9119, centre.latitude, 1e-6);
        assertEquals(116.4107, centre.longitude, 1e-6);
    }

    @Test
    public void centresTheChosenPlaceWhenAnEarlierOneHasNoCoordinates() {
        // The only place without coordinates is first, so index 2 still selects the third entry,
        // 39.9119.
        int other = host.createView("com.cmcc.pandawander/map_detail_view", Map.of("index", 2, "locations", List.of(
                Map.of("title", "没有坐标"),
                Map.of("latitude", 39.8968, "longitude", 116.3982),
                Map.of("latitude", 39.9119, "longitude", 116.4107),
                Map.of("latitude", 39.9163, "longitude", 116.3972))));
        LatLng centre = ((MapView) ((ViewGroup) host.view(other)).getChildAt(0)).getMap().getCameraPosition().target;
        assertEquals(39.9119, centre.latitude, 1e-6);
        assertEquals(116.4107, centre.longitude, 1e-6);
    }

    @Test
    public void aTapOnAMarkerReportsItsPlace() {
        assertNull(host.last("onMarkerClick"));
        // The chosen marker stands on the centre of the map, its icon above that point.
        host.tap(id, host.view(id).getWidth() / 2f, host.view(id).getHeight() / 2f - 10);
        Map<?, ?> clicked = (Map<?, ?>) host.last("onMarkerClick").arguments;
        // The reported index is the place's position in the locations list, 2, and the reported
        // title is the generated one.
        assertEquals(2, clicked.get("index"));
        assertEquals("位置3", clicked.get("title"));
        assertEquals("com.cmcc.pandawander/map_detail_channel_" + id, host.last("onMarkerClick").channel);
    }

    @Test
    public void centerOnMyLocationMovesTheCameraToTheDevice() {
        // The call goes to the per-view channel whose suffix is the view id.
        host.call("com.cmcc.pandawander/map_detail_channel_" + id, "centerOnMyLocation", null);
        LatLng centre = map.getCameraPosition().target;
        assertEquals(39.9087, centre.latitude, 1e-6);
        assertEquals(116.3975, centre.longitude, 1e-6);
    }
}
