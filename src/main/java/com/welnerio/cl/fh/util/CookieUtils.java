/*
 * Copies the saved cookie string into the WebView cookie store for the shop URL, with one
 * setCookie call for each semicolon-separated part, then flushes it to storage.
 */
package com.welnerio.cl.fh.util;

import android.content.Context;
import android.webkit.CookieManager;

/**
 * 把保存的 cookie 同步到网页
 */
public class CookieUtils {
    public static final String URL = "https://shop.example/";

    public static void UpdateCookie(Context context) {
        String cookie = SettingHelper.get(context, "cookie", "");
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Blank parts, such as the one after a trailing semicolon, are skipped.
        for (String c : cookie.split(";")) {
            if (StringUtil.isNotNullOrEmpty(c.trim())) {
                cookieManager.setCookie(URL, c.trim());
            }
        }
        cookieManager.flush();
    }
}
