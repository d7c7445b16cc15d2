/*
 * Checks the main screen built from the tab configuration: four tabs backed by a ViewPager, tab
 * URLs with App.sbHeight appended, an account tab that needs a stored cookie, and leaving by
 * pressing back twice. The second test writes a config with an empty tab list and reruns the
 * application's onCreate, and the default four tabs must still appear.
 */
package com.welnerio.cl.fh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.TabHost;

import com.welnerio.cl.fh.util.SettingHelper;
import com.welnerio.cl.fh.view.activity.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherShowsConfigTabsAndGuardsAccountTab() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TabHost tabHost = activity.findViewById(R.id.tab_host);
        ViewPager pager = activity.findViewById(R.id.vp_content);
        assertEquals(4, pager.getAdapter().getCount());
        for (String name : new String[]{"首页", "分类", "购物车", "我的"}) {
            assertNotNull(shadowOf(tabHost).getSpecByTag(name));
        }
        assertEquals("https://shop.example/index?sbHeight=" + App.sbHeight, TestPages.url(activity, 0));

        tabHost.setCurrentTab(1);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("https://shop.example/category?sbHeight=" + App.sbHeight, TestPages.url(activity, 1));

        // Without a cookie, choosing tab 3 opens the login page in WebViewActivity and leaves both
        // the tab host and the pager on tab 1.
        tabHost.setCurrentTab(3);
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("https://store.example//login", login.getStringExtra("URL"));
        assertEquals(1, tabHost.getCurrentTab());
        assertEquals(1, pager.getCurrentItem());

        // Once a cookie is stored under the setting cookie, the same choice is allowed and the
        // pager follows.
        SettingHelper.set(activity, "cookie", "token=1");
        tabHost.setCurrentTab(3);
        assertEquals(3, pager.getCurrentItem());

        // The first back press only warns with a toast; a second press right after it finishes the
        // screen.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void extractedConfigWithoutTabsFallsBackToDefaultTabs() throws Exception {
        Files.write(new File(App.getAppHtmlDir(), "config.json").toPath(), "{\"tabs\":[]}".getBytes());
        // onCreate runs again so the application reads the config.json just written.
        RuntimeEnvironment.getApplication().onCreate();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(4, ((ViewPager) activity.findViewById(R.id.vp_content)).getAdapter().getCount());
    }
}
