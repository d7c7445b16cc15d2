/*
 * Checks the update that runs when MainActivity starts, against the local server. It covers a new
 * version being downloaded and extracted and then used on the next start, the same version
 * downloading nothing, a failed version request still downloading both files, and a missing
 * permission being requested first. setUp clears the static paths held in Global so each test
 * starts from none. Progress is seen through Global.getAppVersion, the "switch" setting, the files
 * under the app HTML directory and the server's log.
 */
package com.welnerio.cl.fh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TabHost;

import com.welnerio.cl.fh.comm.network.http.HttpClientFactory;
import com.welnerio.cl.fh.model.AppVersion;
import com.welnerio.cl.fh.util.SettingHelper;

import cz.msebera.android.httpclient.conn.params.ConnRoutePNames;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Scanner;

/**
 * The update on start (MainActivity.onPostCreate, downloadConfig, downloadSplash) against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private Application app;
    private File config;

    @Before
    public void setUp() {
        StubServers.start();
        app = RuntimeEnvironment.getApplication();
        config = new File(App.getAppHtmlDir(), "config.json");
        // Global's paths are static, so values left by an earlier test would otherwise carry over.
        Global.setItripPath(null);
        Global.setConfigPath(null);
        Global.setSplashPath(null);
    }

    @Test
    public void updateDownloadsExtractsAndNextStartShowsNewTabs() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(MainActivity.class).setup();
        TestPages.waitFor(() -> Global.getAppVersion() != null && "true".equals(SettingHelper.get(app, "switch", "")));
        // The same version JSON is fetched directly so the test compares against what the server
        // actually serves.
        JSONObject served = new JSONObject(get("https://store.example/static/version/app.json")).getJSONObject("data");
        assertEquals(served.getString("config"), Global.getAppVersion().getConfig());
        assertEquals(served.getString("splash"), Global.getAppVersion().getSplash());
        assertTrue(new File(App.getAppHtmlDir(), "static/images/splash.png").exists());
        // Once extracted, config.zip is removed and only its contents remain.
        assertFalse(new File(App.getAppHtmlDir(), "config.zip").exists());

        // Re-running onCreate before building a second MainActivity makes that next start read the
        // downloaded config: it shows 3 tabs, an icon on the 商城 tab, and tab 0's URL with sbHeight
        // appended.
        app.onCreate();
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabHost tabHost = restarted.findViewById(R.id.tab_host);
        assertEquals(3, ((ViewPager) restarted.findViewById(R.id.vp_content)).getAdapter().getCount());
        ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(tabHost).getSpecByTag("商城"));
        ImageView icon = spec.getIndicatorAsView().findViewById(R.id.tab_image_view);
        assertNotNull(icon.getDrawable());
        assertEquals("https://shop.example/mall?sbHeight=" + App.sbHeight, TestPages.url(restarted, 0));
    }

    @Test
    public void sameVersionDownloadsNothing() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppVersion current = new AppVersion();
        current.parse(new JSONObject(get("https://store.example/static/version/app.json")).getJSONObject("data"));
        // Giving the app the served version in advance makes the version check find nothing new.
        Global.setAppVersion(current);
        int before = log().size();
        Robolectric.buildActivity(MainActivity.class).setup();
        // New log lines mean the version request reached the server. The extra 500 ms gives any
        // downloads time to appear before the log is checked for /download/.
        TestPages.waitFor(() -> log().size() > before);
        long end = System.currentTimeMillis() + 500;
        TestPages.waitFor(() -> System.currentTimeMillis() > end);
        assertTrue(log().subList(before, log().size()).stream().noneMatch(line -> line.contains("/download/")));
        assertFalse(config.exists());
    }

    @Test
    public void failedVersionRequestDownloadsBoth() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The version request goes through a proxy on port 9, where this test expects it to fail.
        // Even so, config.json must arrive and the app version must stay null.
        HttpClientFactory.create().setProxy("127.0.0.1", 9);
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            TestPages.waitFor(() -> config.exists() && "true".equals(SettingHelper.get(app, "switch", "")));
            assertNull(Global.getAppVersion());
        } finally {
            HttpClientFactory.create().getHttpClient().getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
        }
    }

    @Test
    public void withoutPermissionAsksAndGrantingRunsBoth() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without the storage permission, the activity asks with request code 99 and downloads
        // nothing yet.
        TestPages.waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals(99, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(config.exists());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Sends the result a user grant would produce, after the grant itself, which starts the
        // version check and the download.
        activity.onRequestPermissionsResult(99, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        TestPages.waitFor(() -> Global.getAppVersion() != null && config.exists());
    }

    private static String get(String url) throws Exception {
        try (Scanner in = new Scanner(new URL(url).openStream(), "UTF-8")) {
            // The \A delimiter makes the whole stream a single token. next throws if the body is
            // empty.
            return in.useDelimiter("\\A").next();
        }
    }

    private static List<String> log() {
        try {
            // This is the server process's own output, as redirected by StubServers.start.
            return Files.readAllLines(Paths.get("target/stub.log"), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
