/*
 * Calls the com.cmcc.pandawander/map method channel through FlutterHost and checks its replies.
 * The host's granted permissions, location fix and installed packages decide the outcome of
 * permission checks, location lookups, geocoding, keyword search and app launching. Each test
 * starts from a new host with no grants and no fix.
 */
package amap.card;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import host.FlutterHost;

@RunWith(RobolectricTestRunner.class)
public class MapFlutterPluginTest {
    private static final String MAP = "com.cmcc.pandawander/map";
    private FlutterHost host;

    @Before
    public void start() {
        host = new FlutterHost();
    }

    @Test
    public void hasLocationPermissionFollowsTheGrants() {
        // With no grants the answer is false; the coarse grant alone is enough to make it true.
        assertEquals(false, host.call(MAP, "hasLocationPermission", null).value);
        host.grant(ACCESS_COARSE_LOCATION);
        assertEquals(true, host.call(MAP, "hasLocationPermission", null).value);
    }

    @Test
    public void getCurrentLocationGivesTheFixWithItsPlace() {
        host.grant(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        host.fix(39.9087, 116.3975);
        // With both grants the reply carries coordType gcj02 and a place title; the latitude must
        // equal the fix exactly, since assertEquals compares the Double objects.
        Map<?, ?> location = (Map<?, ?>) host.call(MAP, "getCurrentLocation", null).value;
        assertEquals(39.9087, location.get("latitude"));
        assertEquals("天安门", location.get("title"));
        assertEquals("北京市", location.get("city"));
        assertEquals("gcj02", location.get("coordType"));
    }

    @Test
    public void getCurrentLocationWithCoarsePermissionOnlyGeocodesTheSystemFix() {
        host.grant(ACCESS_COARSE_LOCATION);
        host.fix(31.2397, 121.4998);
        // With only coarse location the reply is wgs84 and has a city but a null title.
        Map<?, ?> location = (Map<?, ?>) host.call(MAP, "getCurrentLocation", null).value;
        assertEquals("wgs84", location.get("coordType"));
        assertEquals("上海市", location.get("city"));
        assertNull(location.get("title"));
    }

    /**
     * A grant without a fix gives the LOCATION_FAILED error code.
     */
    @Test
    public void getCurrentLocationFailsWithoutAFix() {
        host.grant(ACCESS_COARSE_LOCATION);
        assertEquals("LOCATION_FAILED", host.call(MAP, "getCurrentLocation", null).errorCode);
    }

    @Test
    public void reverseGeocodeDescribesThePlace() {
        Map<?, ?> place = (Map<?, ?>) host.call(MAP, "reverseGeocode", Map.of("latitude", 31.2397, "longitude", 121.4998)).value;
        assertEquals("上海市浦东新区世纪大道1号东方明珠广播电视塔", place.get("address"));
        assertEquals("310115", place.get("adcode"));
        // A call without longitude gives a null value, not an error code.
        assertNull(host.call(MAP, "reverseGeocode", Map.of("latitude", 31.2397)).value);
    }

    @Test
    public void searchAddressByKeywordInACityPagesThroughItsPlacesFirst() {
        Map<?, ?> page = (Map<?, ?>) host.call(MAP, "searchAddressByKeyword",
                Map.of("keywords", "饭店", "city", "上海", "pageNum", 1, "pageSize", 1)).value;
        List<?> items = (List<?>) page.get("items");
        assertEquals(1, items.size());
        assertEquals("和平饭店", ((Map<?, ?>) items.get(0)).get("title"));
        assertEquals(true, page.get("hasMore"));
    }

    @Test
    public void searchAddressByKeywordWithoutACityGivesInputTips() {
        // Without a city the search gives three input tips, each with its own city, and hasMore is
        // false.
        Map<?, ?> page = (Map<?, ?>) host.call(MAP, "searchAddressByKeyword", Map.of("keywords", "站")).value;
        List<?> items = (List<?>) page.get("items");
        assertEquals(3, items.size());
        assertEquals("北京市丰台区", ((Map<?, ?>) items.get(0)).get("city"));
        assertEquals(false, page.get("hasMore"));
    }

    @Test
    public void searchAddressByKeywordRefusesAnEmptyKeyword() {
        // Null arguments and arguments without keywords both fail with POI_SEARCH_FAILED.
        assertEquals("POI_SEARCH_FAILED", host.call(MAP, "searchAddressByKeyword", null).errorCode);
        assertEquals("POI_SEARCH_FAILED", host.call(MAP, "searchAddressByKeyword", Map.of("city", "北京")).errorCode);
    }

    @Test
    public void geocodeAddressFindsTheAddressOrSaysItIsUnknown() {
        List<?> found = (List<?>) host.call(MAP, "geocodeAddress", Map.of("address", "北京市东城区景山前街4号")).value;
        assertEquals(1, found.size());
        assertEquals(39.916345, ((Map<?, ?>) found.get(0)).get("latitude"));
        // An address that is not found gives the GEOCODE_EMPTY error code, not an empty list.
        assertEquals("GEOCODE_EMPTY", host.call(MAP, "geocodeAddress", Map.of("address", "无名路1号")).errorCode);
    }

    @Test
    public void launchTaxiAppStartsAnInstalledAppWithTheDestinationCopied() {
        // Installing the package is what makes the launch reply appear instead of the store reply.
        host.install("com.example.taxi");
        Object reply = host.call(MAP, "launchTaxiApp", Map.of("packageName", "com.example.taxi", "destinationName", "故宫博物院")).value;
        assertEquals(Map.of("type", "launch", "success", true), reply);
        Application app = (Application) host.activity.getApplicationContext();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.taxi", started.getComponent().getPackageName());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The destination name is expected on the clipboard after the launch.
        assertEquals("故宫博物院", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void launchTaxiAppWithoutTheAppTurnsToTheStore() {
        Object reply = host.call(MAP, "launchTaxiApp", Map.of("packageName", "com.example.absent", "destinationName", "故宫博物院")).value;
        // When the package is absent, the reply is of type store with success false, and the
        // clipboard is left empty.
        assertEquals(Map.of("type", "store", "success", false), reply);
        assertTrue(!((ClipboardManager) host.activity.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());
    }
}
