/*
 * Holds app-wide state: the parsed tab configuration, a device token, saved version info and
 * download/extract paths that can be overridden. load reads config.json from the html directory
 * and falls back to the copy in assets when the file is missing, is not valid JSON or has no tabs.
 * Version info is stored as a small JSON string in settings. Each path getter returns what its
 * setter stored, or the matching App directory when nothing was set.
 */
package com.welnerio.cl.fh;

import android.content.Context;

import com.welnerio.cl.fh.log.AppLogger;
import com.welnerio.cl.fh.model.AppVersion;
import com.welnerio.cl.fh.model.ObjectParent;
import com.welnerio.cl.fh.util.SettingHelper;
import com.welnerio.cl.fh.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 全局数据：标签配置、版本和下载解压的目录
 */
public class Global {
    public static final String CONFIG_FILE = "config.json";
    /**
     * Replaced only by a successful load with at least one tab; otherwise it keeps its previous
     * value, which starts as null.
     */
    public static ObjectParent objectParent;
    public static String deviceToken;
    private static String configPath;
    private static String splashPath;
    private static String itripPath;

    /**
     * 读取解压后的配置；没有、不能解析或没有标签时读取assets中的默认配置（主界面至少要有一个标签）
     */
    public static void load(Context context) {
        File file = new File(App.getAppHtmlDir(), CONFIG_FILE);
        try {
            // Short-circuit: the downloaded file is parsed only if it exists, and assets are read
            // when it is absent or load returns false.
            if (!file.exists() || !load(new FileInputStream(file))) {
                load(context.getAssets().open(CONFIG_FILE));
            }
        } catch (IOException e) {
            AppLogger.e(e);
        }
    }

    /**
     * Reads the whole stream as UTF-8 and returns false on malformed JSON, a missing tabs array or
     * zero tabs, leaving objectParent unchanged.
     */
    private static boolean load(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        in.close();
        try {
            ObjectParent parent = new ObjectParent();
            parent.parse(new JSONObject(out.toString("UTF-8")));
            if (parent.getTabs().isEmpty()) {
                return false;
            }
            objectParent = parent;
            return true;
        } catch (JSONException e) {
            AppLogger.e(e);
            return false;
        }
    }

    public static AppVersion getAppVersion() {
        // A missing or empty setting and unparsable JSON both yield null.
        String json = SettingHelper.get(App.getContext(), "app_version", "");
        if (StringUtil.isNullOrEmpty(json)) {
            return null;
        }
        try {
            AppVersion version = new AppVersion();
            version.parse(new JSONObject(json));
            return version;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * 版本未知（null）时删除已存的版本，下次启动重新检查
     */
    public static void setAppVersion(AppVersion version) {
        if (version == null) {
            SettingHelper.remove(App.getContext(), "app_version");
            return;
        }
        try {
            // Saves only splash and config, the two fields that AppVersion.parse reads back.
            JSONObject json = new JSONObject().put("splash", version.getSplash()).put("config", version.getConfig());
            SettingHelper.set(App.getContext(), "app_version", json.toString());
        } catch (JSONException e) {
            AppLogger.e(e);
        }
    }

    public static String getConfigPath() {
        return configPath != null ? configPath : App.getAppHtmlCacheDir();
    }

    public static void setConfigPath(String path) {
        configPath = path;
    }

    public static String getSplashPath() {
        return splashPath != null ? splashPath : App.getAppSplashCacheDir();
    }

    public static void setSplashPath(String path) {
        splashPath = path;
    }

    public static String getItripPath() {
        return itripPath != null ? itripPath : App.getAppHtmlDir();
    }

    public static void setItripPath(String path) {
        itripPath = path;
    }
}
