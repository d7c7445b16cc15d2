/*
 * Shares plain text through the system chooser with the given title, passing subject and body as
 * the standard extras.
 */
package com.welnerio.cl.fh.util;

import android.content.Context;
import android.content.Intent;

/**
 * 分享文字
 */
public class ShareUtil {

    public static void share(Context context, String title, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser asks for a target every time instead of using a remembered default.
        context.startActivity(Intent.createChooser(intent, title));
    }
}
