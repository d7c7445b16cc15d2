/*
 * WebView with JavaScript and DOM storage turned on. Every link opens inside the view, and page
 * start and finish are reported to an OnWebListener. Each scroll change is reported to an
 * OnScrollChangeListener, followed by onPageTop at offset zero or onPageEnd once the visible
 * bottom is within one pixel of the content bottom. Both listeners are read when events fire, so
 * they can be set after loading starts.
 */
package com.welnerio.cl.fh.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 页面容器：开启 JavaScript，页面在本视图内打开，通知页面开始/结束与滚动、到顶、到底
 */
public class WebViewEx extends WebView {
    private OnWebListener wlistener;
    private OnScrollChangeListener scrollListener;

    public interface OnWebListener {
        void webstart();

        void webfinish();
    }

    public interface OnScrollChangeListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);

        void onPageTop(int l, int t, int oldl, int oldt);

        void onPageEnd(int l, int t, int oldl, int oldt);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public WebViewEx(Context context) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets this view load the URL itself instead of handing it to
                // another app.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (wlistener != null) {
                    wlistener.webstart();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (wlistener != null) {
                    wlistener.webfinish();
                }
            }
        });
    }

    public void setWlistener(OnWebListener listener) {
        wlistener = listener;
    }

    public void setOnScrollChangeListener(OnScrollChangeListener listener) {
        scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener == null) {
            return;
        }
        scrollListener.onScrollChanged(l, t, oldl, oldt);
        if (t == 0) {
            scrollListener.onPageTop(l, t, oldl, oldt);
        } else if (getContentHeight() * getScale() - (getHeight() + t) <= 1) {
            scrollListener.onPageEnd(l, t, oldl, oldt);
        }
    }
}
