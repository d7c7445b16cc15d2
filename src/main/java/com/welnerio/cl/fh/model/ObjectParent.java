/*
 * Parses the tabs array of the config object into Tab objects, kept in array order.
 */
package com.welnerio.cl.fh.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用配置（config.json），其中的标签序列
 */
public class ObjectParent {
    private final List<Tab> tabs = new ArrayList<Tab>();

    /**
     * Throws JSONException when tabs is missing or an element is not an object; tabs added before
     * the error stay, and calling parse twice appends.
     */
    public void parse(JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray("tabs");
        for (int i = 0; i < array.length(); i++) {
            Tab tab = new Tab();
            tab.parse(array.getJSONObject(i));
            tabs.add(tab);
        }
    }

    public List<Tab> getTabs() {
        return tabs;
    }
}
