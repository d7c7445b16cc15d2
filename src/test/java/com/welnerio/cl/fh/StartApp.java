/*
 * Starts the app the way a launcher would. It starts the local servers, grants the storage
 * permission, resolves the MAIN/LAUNCHER activity and builds it. It then selects each tab in turn
 * and prints either that tab's loaded URL or the login page it opens. Finally it waits for the
 * update on start and prints the version fields and the files extracted into the HTML directory.
 */
package com.welnerio.cl.fh;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.TabHost;

import com.welnerio.cl.fh.util.SettingHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The start command (README): the host starts the app as a phone would, with the replacement server
 * running — App from the manifest, the launcher activity from its MAIN/LAUNCHER intent, the user
 * granting the storage permission it asks for — and prints what the screen holds and what the
 * update on start downloaded and extracted. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServers.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // This takes the first activity that answers the launcher intent, and it throws if the
        // manifest declares none.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(app, launcher.activityInfo.name);
        // asSubclass throws ClassCastException if the launcher activity does not extend
        // FragmentActivity.
        FragmentActivity activity = (FragmentActivity) Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(FragmentActivity.class), launch).setup().get();
        System.out.println("started " + app.getClass().getName() + " / " + launcher.activityInfo.name);

        TabHost tabHost = activity.findViewById(R.id.tab_host);
        ViewPager pager = activity.findViewById(R.id.vp_content);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // A tab that needs login starts an activity instead of loading a page.
            // getNextStartedActivity also removes that intent, so the next tab's check starts
            // clean.
            tabHost.setCurrentTab(i);
            // The name is read by the same index as the pager, so this assumes
            // Global.objectParent's tabs are in pager order.
            String tab = Global.objectParent.getTabs().get(i).getName();
            Intent login = shadowOf(activity).getNextStartedActivity();
            System.out.println("tab " + i + " " + tab + ": " + (login == null ? TestPages.url(activity, i) : "login first, opens " + login.getStringExtra("URL")));
        }

        // Waits up to 10 s for the app version to be loaded and for the switch setting to hold any
        // non-empty value.
        TestPages.waitFor(() -> Global.getAppVersion() != null && !"".equals(SettingHelper.get(app, "switch", "")));
        System.out.println("update: config " + Global.getAppVersion().getConfig() + ", splash " + Global.getAppVersion().getSplash());
        File html = new File(App.getAppHtmlDir());
        // Lists every file under the directory recursively, relative to it, sorted so the printout
        // is stable between runs.
        System.out.println("extracted into " + html + ": " + Arrays.toString(Files.walk(html.toPath())
                .filter(Files::isRegularFile).map(p -> html.toPath().relativize(p).toString()).sorted().toArray()));
    }
}
