/*
 * Holds two version strings read from JSON; both are null before parse, and parse turns a missing
 * key into an empty string, never null.
 */
package com.welnerio.cl.fh.model;

import org.json.JSONObject;

/**
 * 启动页和配置的版本
 */
public class AppVersion {
    private String splash;
    private String config;

    public void parse(JSONObject json) {
        splash = json.optString("splash", "");
        config = json.optString("config", "");
    }

    public String getSplash() {
        return splash;
    }

    public String getConfig() {
        return config;
    }
}
