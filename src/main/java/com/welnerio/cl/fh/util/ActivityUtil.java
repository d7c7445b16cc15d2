/*
 * Starts an activity with string extras, and finishes one with a slide animation.
 */
package com.welnerio.cl.fh.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.welnerio.cl.fh.R;
import com.welnerio.cl.fh.model.KeyValuePair;

/**
 * 打开与关闭界面
 */
public class ActivityUtil {

    public static void start(Context context, Class<?> cls, KeyValuePair... extras) {
        Intent intent = new Intent(context, cls);
        for (KeyValuePair extra : extras) {
            intent.putExtra(extra.getKey(), extra.getValue());
        }
        // A non-Activity context has no task to start into, so NEW_TASK is added; without it,
        // startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void finish(Activity activity) {
        activity.finish();
        // Must come after finish() to override the exit transition.
        activity.overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
    }
}
