/*
 * Plain pair of strings set only through the constructor; the no-argument form leaves both null.
 */
package com.welnerio.cl.fh.model;

/**
 * 键值对：界面跳转的参数、下拉列表的选项
 */
public class KeyValuePair {
    private String key;
    private String value;

    public KeyValuePair() {
    }

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
