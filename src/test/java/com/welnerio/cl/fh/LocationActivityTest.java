/*
 * Checks the location screen that the bridge's geolocate opens. The screen loads a map page whose
 * URL carries the device position converted into the map's coordinates. When no fix is cached it
 * waits for the first one, and it turns the map page's callback URL into a JSON result that
 * geolocate hands to the page. The Geocoder shadow and the cached fixes set in setUp give every
 * test the same position and district. Tests that need no cache clear it with noCachedLocation
 * before building the screen.
 */
package com.welnerio.cl.fh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.welnerio.cl.fh.view.activity.LocationActivity;
import com.welnerio.cl.fh.view.activity.WebViewActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationActivityTest.HereGeocoder.class)
public class LocationActivityTest {

    /**
     * The device position used for cached and simulated fixes; the map URL must stay near it
     * without equalling it.
     */
    private static final double LAT = 31.2397, LNG = 121.4906;

    /** 设备的地理编码服务：所在的区 */
    @Implements(Geocoder.class)
    public static class HereGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.CHINA);
            address.setSubLocality("黄浦区");
            return Collections.singletonList(address);
        }
    }

    @Before
    public void setUp() {
        StubServers.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both providers get the same cached fix, so the screen finds a position whichever
        // provider it asks.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf(manager).setLastKnownLocation(provider, fix(provider, LAT, LNG));
        }
    }

    @Test
    public void geolocateReturnsPointChosenOnConvertedMap() throws Exception {
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        WebView web = TestPages.webView(page.findViewById(R.id.web_layout));
        ((WebViewActivity.JsInterface) shadowOf(web).getJavascriptInterface("hybrid")).geolocate();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(page).getNextStartedActivityForResult().intent;
        LocationActivity location = Robolectric.buildActivity(LocationActivity.class, started).setup().get();
        WebView map = location.findViewById(R.id.location_webview);
        TestPages.waitFor(() -> shadowOf(map).getLastLoadedUrl() != null);
        Uri url = Uri.parse(shadowOf(map).getLastLoadedUrl());
        assertEquals("maps.example", url.getHost());
        // 换算成百度坐标：偏移几百米
        double lat = Double.parseDouble(url.getQueryParameter("lat")), lng = Double.parseDouble(url.getQueryParameter("lng"));
        // A tolerance of 0.02 degrees allows roughly 2 km. Not being within 0.001 degrees (about
        // 110 m of latitude) shows the coordinates were converted rather than passed through.
        assertEquals(LAT, lat, 0.02);
        assertEquals(LNG, lng, 0.02);
        assertNotEquals(LAT, lat, 0.001);

        // choose reports latlng 31.24,121.49; the page gets both numbers as strings and the
        // address with the geocoded district put in front, since the chosen address names none.
        Intent result = choose(location, "中山东一路1号");
        shadowOf(page).receiveResult(started, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:webx.geolocate_callback('{\"latitude\":\"31.24\",\"longitude\":\"121.49\",\"address\":\"黄浦区中山东一路1号\"}')",
                shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void withoutCachedLocationFirstFixLoadsConvertedMapOnce() {
        LocationManager manager = noCachedLocation();
        LocationActivity location = Robolectric.buildActivity(LocationActivity.class).setup().get();
        WebView map = location.findViewById(R.id.location_webview);
        // Uses whichever provider the screen listens on, preferring GPS, so the simulated fix
        // reaches its listener.
        String provider = shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty() ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        shadowOf(manager).simulateLocation(fix(provider, LAT, LNG));
        TestPages.waitFor(() -> shadowOf(map).getLastLoadedUrl() != null);
        String loaded = shadowOf(map).getLastLoadedUrl();
        assertEquals(LAT, Double.parseDouble(Uri.parse(loaded).getQueryParameter("lat")), 0.02);
        // A second, distant fix comes after the listeners were removed. The looper is idled so any
        // reload it posted would show, and the map URL must stay the same.
        shadowOf(manager).simulateLocation(fix(provider, 39.9, 116.4));
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(loaded, shadowOf(map).getLastLoadedUrl());
    }

    @Test
    public void grantWhenAskedLocatesAndClosingStopsUpdates() {
        LocationManager manager = noCachedLocation();
        // Denying before setup makes the screen ask with request code 100; granting and replying
        // with 100 must start updates, and destroy must remove the listener again.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<LocationActivity> controller = Robolectric.buildActivity(LocationActivity.class).setup();
        assertEquals(100, shadowOf(controller.get()).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller.get().onRequestPermissionsResult(100, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(shadowOf(manager).getLocationUpdateListeners().isEmpty());
        controller.destroy();
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }

    private static LocationManager noCachedLocation() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Null last-known fixes for both providers force the screen to wait for location updates.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        return manager;
    }

    private static Location fix(String provider, double lat, double lng) {
        Location here = new Location(provider);
        here.setLatitude(lat);
        here.setLongitude(lng);
        return here;
    }

    @Test
    public void addressWithDistrictOrCityKeepsItsOwn() throws Exception {
        LocationActivity location = Robolectric.buildActivity(LocationActivity.class).setup().get();
        // A bare place name gets the district put in front; addresses that already name a
        // district, a city or a county come back unchanged.
        assertEquals("黄浦区外滩", new JSONObject(choose(location, "外滩").getStringExtra("location")).getString("address"));
        for (String addr : new String[]{"浦东新区世纪大道1号", "上海市中山东一路1号", "崇明县陈家镇"}) {
            assertEquals(addr, new JSONObject(choose(location, addr).getStringExtra("location")).getString("address"));
        }
    }

    /** 地图页选点后跳到回调地址 */
    private static Intent choose(LocationActivity location, String addr) throws Exception {
        WebView map = location.findViewById(R.id.location_webview);
        // Builds the URL the map page goes to after a pick, with name and addr URL-encoded as
        // UTF-8. The WebViewClient must intercept it by returning true and finish with RESULT_OK,
        // and the result intent's location extra holds the JSON.
        String callback = "http://maps.example/back?latlng=31.24,121.49&name=" + URLEncoder.encode("外滩", "UTF-8") + "&addr=" + URLEncoder.encode(addr, "UTF-8");
        assertTrue(shadowOf(map).getWebViewClient().shouldOverrideUrlLoading(map, callback));
        assertEquals(Activity.RESULT_OK, shadowOf(location).getResultCode());
        return shadowOf(location).getResultIntent();
    }
}
