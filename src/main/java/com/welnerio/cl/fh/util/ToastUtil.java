/*
 * Shows toasts through the application context, so they can be shown from any screen once
 * App.onCreate has run.
 */
package com.welnerio.cl.fh.util;

import android.widget.Toast;

import com.welnerio.cl.fh.App;

public class ToastUtil {

    public static void showShortToast(String msg) {
        Toast.makeText(App.getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public static void showShortToast(int resId) {
        // Resolves the resource id to text through App.string before showing it.
        showShortToast(App.string(resId));
    }

    public static void showLongToast(String msg) {
        Toast.makeText(App.getContext(), msg, Toast.LENGTH_LONG).show();
    }
}
