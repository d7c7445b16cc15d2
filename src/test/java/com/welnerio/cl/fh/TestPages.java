/*
 * Finds the WebView inside a screen or a tab fragment, polls the main looper until a condition
 * holds, and wraps a screen's WeChat API so tests can see the requests sent to it.
 */
package com.welnerio.cl.fh;

import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.welnerio.cl.fh.adapter.MenuAdapter;

import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.List;

import java.util.function.BooleanSupplier;

/**
 * Test helpers: the web views that the screens hold, and waiting for asynchronous answers.
 */
public class TestPages {

    /** The web view of tab i of the main screen. */
    public static WebView tabWebView(FragmentActivity activity, int i) {
        ViewPager pager = activity.findViewById(R.id.vp_content);
        // getView is null until the fragment's view has been created, and webView(null) returns
        // null because null fails both instanceof checks.
        View page = ((MenuAdapter) pager.getAdapter()).getItem(i).getView();
        return webView(page);
    }

    /**
     * The last URL loaded into the tab's web view, or null if it loaded none.
     */
    public static String url(FragmentActivity activity, int tab) {
        return shadowOf(tabWebView(activity, tab)).getLastLoadedUrl();
    }

    /** The first web view under a view. */
    public static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            // The search is depth-first in child order, so if there are several the first WebView
            // in layout order wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idling runs tasks posted to the main thread, and the 10 ms sleep lets background
            // threads move on. With the 10 s deadline that is roughly 1000 checks before it times
            // out.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Replaces the WeChat API (field api) of a screen by one that also records the requests sent to it. */
    public static void recordWeChat(Object screen, List<BaseReq> sent) {
        IWXAPI api = ReflectionHelpers.getField(screen, "api");
        // Every call is forwarded to the original api, so behaviour stays the same. The only
        // change is that sendReq's request is recorded before the call goes on.
        ReflectionHelpers.setField(screen, "api", Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class}, (p, m, args) -> {
            if (m.getName().equals("sendReq")) {
                sent.add((BaseReq) args[0]);
            }
            return m.invoke(api, args);
        }));
    }
}
