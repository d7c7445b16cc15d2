/*
 * Opens a map app at a coordinate with a labelled pin through a geo URI, or shows a toast when no
 * app can handle it.
 */
package com.welnerio.cl.fh.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * 用地图应用显示地点
 */
public class NavigateUtil {

    /**
     * @param latlng "纬度,经度"
     */
    public static void navigate(Context context, View anchor, String latlng, String name) {
        // For 31.2,121.5 and the name A, the URI is geo:31.2,121.5?q=31.2,121.5(A); only the name
        // is encoded.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + latlng + "?q=" + latlng + "(" + Uri.encode(name) + ")"));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            ToastUtil.showShortToast("没有可用的地图应用");
        }
    }
}
