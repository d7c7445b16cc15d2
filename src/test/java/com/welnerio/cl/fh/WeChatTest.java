package com.welnerio.cl.fh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.welnerio.cl.fh.adapter.MenuAdapter;
import com.welnerio.cl.fh.view.activity.WebViewActivity;
import com.welnerio.cl.fh.view.fragment.WebFragment;
import com.welnerio.cl.fh.wxapi.WXEntryActivity;
import com.welnerio.cl.fh.wxapi.WXPayEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * WeChat's answers (wxapi.WXPayEntryActivity / WXEntryActivity → the pages' EventBus subscribers)
 * and hybrid.wxlogin with WeChat not installed.
 */
@RunWith(RobolectricTestRunner.class)
public class WeChatTest {
    private ActivityController<WebViewActivity> screen;
    private ActivityController<MainActivity> main;
    private WebView page, tab;
    private String pageUrl, tabUrl;

    @Before
    public void setUp() {
        screen = Robolectric.buildActivity(WebViewActivity.class).setup();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        page = TestPages.webView(screen.get().findViewById(R.id.web_layout));
        tab = TestPages.tabWebView(main.get(), 0);
        pageUrl = shadowOf(page).getLastLoadedUrl();
        tabUrl = shadowOf(tab).getLastLoadedUrl();
        shadowOf(screen.get()).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        screen.destroy();
        main.destroy();
    }

    @Test
    public void payAnswerReachesPageAndTab() {
        answer(WXPayEntryActivity.class, 0, null);
        assertLoaded("javascript:webx.pay_callback('wxpay','支付成功')");
        answer(WXPayEntryActivity.class, -1, null);
        assertLoaded("javascript:webx.pay_callback('wxpay','支付失败')");
    }

    @Test
    public void loginAnswerReachesPageAndTab() {
        answer(WXEntryActivity.class, 0, "C1");
        assertLoaded("javascript:webx.wxlogin_callback('C1')");
    }

    @Test
    public void loginAnswerFailedOrCancelledToasts() {
        answer(WXEntryActivity.class, -2, "C2");
        assertEquals("登录取消", ShadowToast.getTextOfLatestToast());
        answer(WXEntryActivity.class, -1, null);
        assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
        assertLoaded(pageUrl, tabUrl);
    }

    @Test
    public void wxloginSendsAuthRequestThatIsRefused() {
        List<BaseReq> sent = new ArrayList<>();
        WebFragment fragment = (WebFragment) ((MenuAdapter) ((ViewPager) main.get().findViewById(R.id.vp_content)).getAdapter()).getItem(0);
        TestPages.recordWeChat(screen.get(), sent);
        TestPages.recordWeChat(fragment, sent);
        ((WebViewActivity.JsInterface) shadowOf(page).getJavascriptInterface("hybrid")).wxlogin();
        ((WebFragment.JsInterface) shadowOf(tab).getJavascriptInterface("hybrid")).wxlogin();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, sent.size());
        for (BaseReq req : sent) {
            assertEquals("snsapi_userinfo", ((SendAuth.Req) req).scope);
        }
        assertLoaded(pageUrl, tabUrl);
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
    }

    /** Starts WeChat's answer screen with an answer as WeChat hands it over. */
    private void answer(Class<? extends Activity> entry, int errCode, String code) {
        Intent intent = new Intent().putExtra("errCode", errCode);
        if (code != null) {
            intent.putExtra("code", code);
        }
        Activity activity = Robolectric.buildActivity(entry, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    private void assertLoaded(String url) {
        assertLoaded(url, url);
    }

    private void assertLoaded(String inPage, String inTab) {
        assertEquals(inPage, shadowOf(page).getLastLoadedUrl());
        assertEquals(inTab, shadowOf(tab).getLastLoadedUrl());
    }
}
