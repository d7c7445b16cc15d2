/*
 * Menu entry whose title is fixed at construction, with a mutable tag object for attaching caller
 * data.
 */
package com.welnerio.cl.fh.model;

import android.content.Context;

/**
 * 弹出菜单的一项
 */
public class ActionItem {
    private final String title;
    private Object tag;

    public ActionItem(Context context, String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
