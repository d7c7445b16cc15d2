/*
 * Key/value pair for dropdown options; list turns each key of a JSON object into an option whose
 * value is optString of that key.
 */
package com.welnerio.cl.fh.model;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 下拉列表的选项：键为选项值，值为显示的文字
 */
public class DropItem extends KeyValuePair {

    public DropItem() {
    }

    public DropItem(String key, String value) {
        super(key, value);
    }

    /**
     * Follows the order of the JSONObject key iterator, which need not match the source text; an
     * empty object gives an empty list.
     */
    public List<DropItem> list(JSONObject json) {
        List<DropItem> items = new ArrayList<DropItem>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            items.add(new DropItem(key, json.optString(key)));
        }
        return items;
    }
}
