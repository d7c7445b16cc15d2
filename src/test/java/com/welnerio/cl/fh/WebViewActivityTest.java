package com.welnerio.cl.fh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.welnerio.cl.fh.comm.network.http.HttpClientFactory;
import com.welnerio.cl.fh.view.activity.WebViewActivity;
import com.welnerio.cl.fh.view.widget.WebViewEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private static Activity open(Intent intent) {
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    private static WebView page(Activity screen) {
        return TestPages.webView(screen.findViewById(R.id.web_layout));
    }

    @Test
    public void opensUrlWithStatusBarHeightCookieAndTitle() {
        HttpClientFactory.Cookie = "token=abc";
        Activity screen = open(new Intent().putExtra("URL", "https://shop.example/goods?id=1").putExtra("Title", "商品"));
        assertEquals("https://shop.example/goods?id=1&sbHeight=" + App.sbHeight, shadowOf(page(screen)).getLastLoadedUrl());
        assertEquals("商品", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(CookieManager.getInstance().getCookie("https://shop.example/").contains("token=abc"));

        Activity home = open(new Intent().putExtra("Title", "首页"));
        assertEquals("https://shop.example/?sbHeight=" + App.sbHeight, shadowOf(page(home)).getLastLoadedUrl());
    }

    @Test
    public void webViewRunsScriptsKeepsPagesAndReportsLoadAndScroll() {
        WebViewEx view = (WebViewEx) page(open(new Intent().putExtra("URL", "https://shop.example/a")));
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://shop.example/b"));
        List<String> events = new ArrayList<String>();
        view.setWlistener(new WebViewEx.OnWebListener() {
            @Override
            public void webstart() {
                events.add("start");
            }

            @Override
            public void webfinish() {
                events.add("finish");
            }
        });
        view.setOnScrollChangeListener(new WebViewEx.OnScrollChangeListener() {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                events.add("scroll " + t);
            }

            @Override
            public void onPageTop(int l, int t, int oldl, int oldt) {
                events.add("top");
            }

            @Override
            public void onPageEnd(int l, int t, int oldl, int oldt) {
                events.add("end");
            }
        });
        shadowOf(view).getWebViewClient().onPageStarted(view, "https://shop.example/b", null);
        shadowOf(view).getWebViewClient().onPageFinished(view, "https://shop.example/b");
        view.scrollTo(0, 50);
        view.scrollTo(0, 0);
        assertEquals("[start, finish, scroll 50, end, scroll 0, top]", events.toString());
    }
}
