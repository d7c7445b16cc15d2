/*
 * Holds process-wide state: onCreate stores the single instance, reads the status-bar height,
 * restores the saved cookie into HttpClientFactory and loads the tab configuration through Global.
 * The static helpers reach resources and directories through that instance, so they work only
 * after onCreate has run. Screens register with addActivity, and finish closes all of them.
 */
package com.welnerio.cl.fh;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.welnerio.cl.fh.comm.network.http.HttpClientFactory;
import com.welnerio.cl.fh.util.SettingHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 应用入口：保存打开的界面、状态栏高度和各个目录
 */
public class App extends Application {
    /**
     * Set once in onCreate; every static helper below dereferences it.
     */
    private static App instance;
    public static int sbHeight = 0;
    private final List<Activity> activities = new ArrayList<Activity>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before Global.load, which builds its paths through dir() and so through
        // instance.
        instance = this;
        // Looks up the platform status-bar dimension by name; getIdentifier returns 0 when it is
        // absent, which leaves sbHeight at 0.
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            sbHeight = getResources().getDimensionPixelSize(id);
        }
        HttpClientFactory.Cookie = SettingHelper.get(this, "cookie", "");
        Global.load(this);
    }

    public static App getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static String string(int resId) {
        return instance.getString(resId);
    }

    public void addActivity(Activity activity) {
        // Removing first keeps one entry per activity and moves a re-added activity to the end.
        activities.remove(activity);
        activities.add(activity);
    }

    /**
     * 关闭所有打开的界面
     */
    public void finish() {
        // Iterates over a snapshot of the list, then empties the list.
        for (Activity activity : new ArrayList<Activity>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }

    /**
     * 退出应用
     */
    public void exit() {
        finish();
    }

    public static String getAppHtmlDir() {
        return dir("html");
    }

    /**
     * 配置解压在html目录，标签图标也从这里读取
     */
    public static String getAppHtmlCacheDir() {
        return getAppHtmlDir();
    }

    public static String getAppSplashCacheDir() {
        return dir("splash");
    }

    public static String getAppStorageDir() {
        return dir("storage");
    }

    private static String dir(String name) {
        File dir = new File(instance.getFilesDir(), name);
        // Creates the directory and any parents when missing; an existing directory is left as it
        // is.
        dir.mkdirs();
        return dir.getPath();
    }
}
