/*
 * Holds one tab read from a config JSON object: name, url and two icon file names.
 */
package com.welnerio.cl.fh.model;

import org.json.JSONObject;

/**
 * 底部标签：名称、页面地址和两种状态的图标文件名
 */
public class Tab {
    private String name;
    private String url;
    private String normal;
    private String active;

    /**
     * optString without a default turns missing keys into empty strings, so the getters never
     * return null after parse.
     */
    public void parse(JSONObject json) {
        name = json.optString("name");
        url = json.optString("url");
        normal = json.optString("normal");
        active = json.optString("active");
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getNormal() {
        return normal;
    }

    public String getActive() {
        return active;
    }
}
