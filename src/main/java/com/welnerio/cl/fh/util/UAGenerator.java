/*
 * Builds a User-Agent from a name given by the caller, the Android release and the device model.
 */
package com.welnerio.cl.fh.util;

import android.os.Build;

/**
 * 生成请求的 User-Agent
 */
public class UAGenerator {

    public static String generate(String name) {
        return "Welnerio/Android/" + name + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }
}
