/*
 * Creates a map_card_view at a target position and checks the map that results: one marker with an
 * icon on the target, zoom 15, and, after the host runs, an onMapSnapshotCreated event. That event
 * must give the view id and the path of a non-empty PNG saved in the cache directory passed at
 * creation.
 */
package amap.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;
import java.util.Map;

import host.FlutterHost;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MapCardViewTest {

    @Test
    public void marksTheTargetAndReportsTheSnapshotFile() {
        FlutterHost host = new FlutterHost();
        File cache = host.activity.getCacheDir();
        int id = host.createView("com.cmcc.pandawander/map_card_view",
                Map.of("initialLatitude", 39.9163, "initialLongitude", 116.3972, "cacheDirectory", cache.getPath()));
        AMap map = ((MapView) host.view(id)).getMap();
        List<Marker> markers = map.getMapScreenMarkers();
        assertEquals(1, markers.size());
        assertEquals(39.9163, markers.get(0).getPosition().latitude, 0);
        assertNotNull(markers.get(0).getIcon());
        assertEquals(15f, map.getCameraPosition().zoom, 0);

        // The snapshot event is read only after host.run(2000).
        host.run(2000);
        Map<?, ?> snapshot = (Map<?, ?>) host.last("onMapSnapshotCreated").arguments;
        // The file name is built from the initial latitude and longitude exactly as passed:
        // map_cache_39.9163_116.3972.png.
        File file = new File(cache, "map_cache_39.9163_116.3972.png");
        assertEquals(Map.of("viewId", id, "filePath", file.getAbsolutePath(), "success", true), snapshot);
        assertTrue(file.length() > 0);
    }
}
