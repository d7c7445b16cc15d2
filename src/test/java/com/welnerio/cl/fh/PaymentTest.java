/*
 * Drives the pay bridge that WebViewActivity and a MainActivity tab fragment expose to their web
 * views under the name "hybrid", and also the PayselectActivity screen. It checks what each one
 * reports back: the javascript callback URL loaded into the page, toasts, started activities and
 * the WeChat requests sent. A page test calls pay, idles the main looper so the pay popup exists,
 * clicks a choice in that popup and then waits for the callback URL. checkBranches runs one
 * sequence (paid, empty order, WeChat, cancel) against either bridge through a BiConsumer.
 * tearDown resets the shared PayTask status and the HTTP proxy so tests don't leak settings into
 * one another.
 */
package com.welnerio.cl.fh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.welnerio.cl.fh.adapter.MenuAdapter;
import com.welnerio.cl.fh.comm.network.http.HttpClientFactory;
import com.welnerio.cl.fh.view.activity.PayselectActivity;
import com.welnerio.cl.fh.view.activity.WebViewActivity;
import com.welnerio.cl.fh.view.fragment.WebFragment;

import cz.msebera.android.httpclient.conn.params.ConnRoutePNames;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * hybrid.pay in a page and in a tab, and the PayselectActivity screen, against the replacement server
 * and the PayTask stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * waitForUrl compares these with equals, so they must match the loaded URL character for
     * character, quotes and all.
     */
    private static final String FAILED = "javascript:webx.pay_callback('alipay','支付失败')";
    private static final String PAID = "javascript:webx.pay_callback('alipay','支付成功')";
    /**
     * Filled by the proxy that TestPages.recordWeChat installs. It is an instance field, so JUnit
     * gives every test method a fresh, empty list, and the size checks of 1 rely on that.
     */
    private final List<BaseReq> sent = new ArrayList<>();

    @Before
    public void setUp() {
        StubServers.start();
    }

    @After
    public void tearDown() {
        // PayTask's status is static and outlives the test. Resetting it to 6001 restores the
        // status under which the other tests expect the failure callback and toast.
        PayTask.setResultStatus("6001");
        // Removes the default proxy that payselect puts on the factory's client, so later tests
        // don't run through it.
        HttpClientFactory.create().getHttpClient().getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
    }

    @Test
    public void payInPageWithAlipayAnswersUnpaid() {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        // webView takes the first WebView found depth-first under web_layout.
        WebView page = TestPages.webView(activity.findViewById(R.id.web_layout));
        ((WebViewActivity.JsInterface) shadowOf(page).getJavascriptInterface("hybrid")).pay("A1", "1");
        // pay posts its UI work to the main looper, and idling runs it so popup() returns the
        // window this call opened.
        shadowOf(Looper.getMainLooper()).idle();
        View popup = popup().getContentView();
        assertTrue(popup().isShowing());
        assertTrue(((CheckBox) popup.findViewById(R.id.ckb_alipay)).isChecked());
        assertEquals(View.GONE, popup.findViewById(R.id.ll_wxpay).getVisibility());
        // With the status left at 6001, confirming Alipay must load FAILED into the page.
        popup.findViewById(R.id.tv_ok).performClick();
        waitForUrl(page, FAILED);
    }

    @Test
    public void payInPageBranches() {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        WebView page = TestPages.webView(activity.findViewById(R.id.web_layout));
        WebViewActivity.JsInterface hybrid = (WebViewActivity.JsInterface) shadowOf(page).getJavascriptInterface("hybrid");
        // The activity is passed as the screen because the api field that recordWeChat swaps lives
        // on WebViewActivity here.
        checkBranches(activity, page, hybrid::pay);
    }

    @Test
    public void payInTabWithAlipayAnswersUnpaid() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tab 0's web view comes from the fragment that the MenuAdapter holds at index 0.
        WebView page = TestPages.tabWebView(main, 0);
        ((WebFragment.JsInterface) shadowOf(page).getJavascriptInterface("hybrid")).pay("T1", "1");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(popup().isShowing());
        popup().getContentView().findViewById(R.id.tv_ok).performClick();
        waitForUrl(page, FAILED);
    }

    @Test
    public void payInTabBranches() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView page = TestPages.tabWebView(main, 0);
        WebFragment.JsInterface hybrid = (WebFragment.JsInterface) shadowOf(page).getJavascriptInterface("hybrid");
        // In a tab the api field belongs to the fragment, so the fragment from the adapter is
        // passed as the screen, not the activity.
        checkBranches(((MenuAdapter) ((ViewPager) main.findViewById(R.id.vp_content)).getAdapter()).getItem(0), page, hybrid::pay);
    }

    @Test
    public void payselectWithAlipayUnpaidOpensOrderPage() {
        PayselectActivity activity = payselect(new Intent().putExtra("oid", "S1"));
        assertEquals("支付", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_wx).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.view_1).getVisibility());
        activity.findViewById(R.id.tv_alipay).performClick();
        // Without a flag, an unpaid Alipay answer finishes the screen, shows the failure toast and
        // opens the orders page in WebViewActivity.
        TestPages.waitFor(activity::isFinishing);
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        Intent order = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("https://mall.shop.example/properties.wxml", order.getStringExtra("URL"));
    }

    @Test
    public void payselectBranches() {
        // With flag "1" the same failure finishes the screen but starts no activity.
        PayselectActivity activity = payselect(new Intent().putExtra("oid", "S2").putExtra("flag", "1"));
        activity.findViewById(R.id.tv_alipay).performClick();
        TestPages.waitFor(activity::isFinishing);
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Under status 9000 a success toast appears and the screen stays open.
        PayTask.setResultStatus("9000");
        activity = payselect(new Intent().putExtra("oid", "S3"));
        activity.findViewById(R.id.tv_alipay).performClick();
        TestPages.waitFor(() -> "支付成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // An empty order id gives the error toast instead of a payment.
        activity = payselect(new Intent().putExtra("oid", ""));
        activity.findViewById(R.id.tv_alipay).performClick();
        TestPages.waitFor(() -> "支付异常，请重试".equals(ShadowToast.getTextOfLatestToast()));

        activity = payselect(new Intent().putExtra("oid", "S4"));
        // The api is swapped before the click so the PayReq sent for order S4 is captured.
        TestPages.recordWeChat(activity, sent);
        activity.findViewById(R.id.tv_wx).performClick();
        TestPages.waitFor(activity::isFinishing);
        assertEquals(1, sent.size());
        assertTrue(((PayReq) sent.get(0)).prepayId.startsWith("wx"));

        // No extras at all, and the left title bar button still finishes the screen.
        activity = payselect(new Intent());
        activity.findViewById(R.id.iv_titlebar_left).performClick();
        assertTrue(activity.isFinishing());
    }

    /** Paid, a failed order request, WeChat Pay (PayReq) and cancelling, for a page's bridge. */
    private void checkBranches(Object screen, WebView page, BiConsumer<String, String> pay) {
        PayTask.setResultStatus("9000");
        // Status 9000 makes confirming Alipay load PAID into the page.
        choose(pay, "B1", R.id.tv_ok);
        waitForUrl(page, PAID);

        // An empty order id ends in the error toast, not a page callback.
        choose(pay, "", R.id.tv_ok);
        TestPages.waitFor(() -> "支付异常，请重试".equals(ShadowToast.getTextOfLatestToast()));

        TestPages.recordWeChat(screen, sent);
        // Clicking the ll_wxpay row selects WeChat, and tv_ok then confirms it.
        choose(pay, "B2", R.id.ll_wxpay);
        popup().getContentView().findViewById(R.id.tv_ok).performClick();
        // The request is sent asynchronously, so the test waits for it. Because sent starts empty,
        // size 1 means exactly this order's PayReq.
        TestPages.waitFor(() -> sent.size() == 1);
        PayReq req = (PayReq) sent.get(0);
        assertEquals("wxstubapp", req.appId);
        assertEquals("Sign=WXPay", req.packageValue);

        // View 0 clicks nothing, which leaves the popup open for the outside touch.
        choose(pay, "B3", 0);
        // A touch outside the popup brings up a confirm dialog. Its positive button makes the
        // bridge load the nopay callback and close the popup.
        popup().getContentView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:webx.pay_callback('nopay','取消支付')", shadowOf(page).getLastLoadedUrl());
        assertFalse(popup().isShowing());
    }

    /**
     * Calls the bridge with a fixed "1" as the second argument, idles the looper, then clicks one
     * view in the new popup.
     */
    private void choose(BiConsumer<String, String> pay, String oid, int view) {
        pay.accept(oid, "1");
        shadowOf(Looper.getMainLooper()).idle();
        // 0 is never a valid resource id, so it stands for clicking nothing.
        if (view != 0) {
            popup().getContentView().findViewById(view).performClick();
        }
    }

    private PayselectActivity payselect(Intent intent) {
        // Every PayselectActivity built here goes through this proxy, and tearDown removes it.
        HttpClientFactory.create().setProxy("127.0.0.1", 6003);
        // Clearing earlier toasts means getTextOfLatestToast can only return a toast from this
        // screen.
        ShadowToast.reset();
        return Robolectric.buildActivity(PayselectActivity.class, intent).setup().get();
    }

    private static PopupWindow popup() {
        // The popup most recently shown in the application, which is the one opened by the last
        // pay call.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static void waitForUrl(WebView page, String url) {
        TestPages.waitFor(() -> url.equals(shadowOf(page).getLastLoadedUrl()));
    }
}
