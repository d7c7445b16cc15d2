/*
 * Runs every method of the hybrid javascript bridge twice through a parameterized runner, once in
 * WebViewActivity and once in the first tab of MainActivity. Both places must give the same
 * toasts, callbacks and launched screens. Each test calls a bridge method by name through call,
 * which also idles the main looper. It then reads the answer from the last URL loaded into the
 * page, the latest toast, the latest popup window or the next screen started on the application.
 * Callback answers have the shape built by cb.
 */
package com.welnerio.cl.fh;

import static android.Manifest.permission.CALL_PHONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.welnerio.cl.fh.comm.network.http.HttpClientFactory;
import com.welnerio.cl.fh.util.SettingHelper;
import com.welnerio.cl.fh.view.activity.SignInActivity;
import com.welnerio.cl.fh.view.activity.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;

/**
 * The page bridge "hybrid": each case runs in the web page screen and in a tab (the same names and results).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PageBridgeTest {
    /**
     * True for the tab run; it picks the host in setUp and, in one test, the expected restart
     * target.
     */
    private final boolean tab;
    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<? extends Activity> controller;
    private Activity host;
    private WebView page;

    @Parameters(name = "{0}")
    public static List<Object[]> places() {
        // Each row is the place name passed to the constructor and shown in the test's name.
        return Arrays.asList(new Object[]{"screen"}, new Object[]{"tab"});
    }

    public PageBridgeTest(String place) {
        tab = place.equals("tab");
    }

    @Before
    public void setUp() {
        // FileProvider's static path cache is emptied so a strategy built on an earlier test's
        // directories is not reused by preview.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<String, Object>());
        controller = tab ? Robolectric.buildActivity(MainActivity.class).setup()
                : Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("URL", "https://shop.example/goods")).setup();
        host = controller.get();
        page = tab ? TestPages.tabWebView((MainActivity) host, 0) : TestPages.webView(host.findViewById(R.id.web_layout));
    }

    /** Calls a bridge method by name as the web view does (only @JavascriptInterface methods), then runs the main looper. */
    private void call(String name, Object... args) throws Exception {
        // Only public methods carrying the JavascriptInterface annotation are looked up, since
        // only those reach the page. A method without the annotation fails with AssertionError as
        // if it were absent.
        Object js = shadowOf(page).getJavascriptInterface("hybrid");
        for (Method m : js.getClass().getMethods()) {
            if (m.getName().equals(name) && m.isAnnotationPresent(JavascriptInterface.class)) {
                // The arguments must match the parameter types exactly, for example a String[] for
                // upload.
                m.invoke(js, args);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no bridge method " + name);
    }

    private static String cb(String name, String value) {
        return "javascript:webx." + name + "_callback('" + value + "')";
    }

    private String last() {
        return shadowOf(page).getLastLoadedUrl();
    }

    /** The next started screen, leaving out the system's permission requests. */
    private Intent next() {
        Intent i;
        do {
            // Launches are read from the application rather than the host, so starts from the
            // tab's fragment and from other screens are all seen; returns null once nothing more
            // was started.
            i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (i != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction()));
        return i;
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static View popup(int id) {
        // Pickers, phone lists and dropdowns are shown as popup windows, so their views are found
        // through the latest one.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    @Test
    public void msgboxCopyAndPaste() throws Exception {
        // Paste with an empty clipboard only toasts and loads no callback.
        call("paste");
        assertEquals("剪贴板没有内容", toast());
        call("msgbox", "你好");
        assertEquals("你好", toast());
        call("copy", "it's");
        assertEquals("复制成功", toast());
        assertEquals("it's", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        call("paste");
        // The pasted quote comes back escaped as backslash-quote inside the single-quoted callback
        // argument.
        assertEquals(cb("paste", "it\\'s"), last());
    }

    @Test
    public void storageSavesOpensAndRemovesNamedValue() throws Exception {
        // A value saved under a name is kept as name.txt in the storage folder.
        File file = new File(App.getAppStorageDir(), "note.txt");
        // The Java literal puts Lin's a\b on disk. lopen answers it with the quote escaped and the
        // backslash doubled, so the page's javascript string reads back the same text.
        call("lsave", "note", "Lin's a\\b");
        assertEquals(cb("lsave", "保存成功"), last());
        assertEquals("Lin's a\\b", new String(Files.readAllBytes(file.toPath())));
        call("lopen", "note");
        assertEquals(cb("lopen", "Lin\\'s a\\\\b"), last());
        call("lrm", "note");
        assertEquals(cb("lrm", "删除成功"), last());
        assertFalse(file.exists());
    }

    @Test
    public void storageNamesOutsideTheFolderOrMissingFail() throws Exception {
        // A file is placed one level above the storage folder, where the ../ names point.
        File outside = new File(new File(App.getAppStorageDir()).getParentFile(), "secret.txt");
        Files.write(outside.toPath(), "s".getBytes());
        // Names that climb out of the storage folder are refused. Saving answers failure and
        // writes nothing beside the folder, opening answers empty, and removing answers failure
        // and leaves the file in place.
        call("lsave", "../out", "v");
        assertEquals(cb("lsave", "保存失败"), last());
        assertFalse(new File(outside.getParentFile(), "out.txt").exists());
        call("lopen", "../secret");
        assertEquals(cb("lopen", ""), last());
        call("lrm", "../secret");
        assertEquals(cb("lrm", "删除失败，可能内容已不存在！"), last());
        assertTrue(outside.exists());
        // A name with no saved value gives the same answers as a refused one.
        call("lopen", "missing");
        assertEquals(cb("lopen", ""), last());
        call("lrm", "missing");
        assertEquals(cb("lrm", "删除失败，可能内容已不存在！"), last());
    }

    @Test
    public void clearCacheClearsWebCacheAndVersion() throws Exception {
        // A stored version record lets the test see clearCache empty it as well as the WebView
        // cache.
        SettingHelper.set(app, "app_version", "{\"splash\":\"1\",\"config\":\"1\"}");
        call("clearCache");
        assertTrue(shadowOf(page).wasClearCacheCalled());
        assertEquals("", SettingHelper.get(app, "app_version", ""));
        assertEquals(cb("clearCache", "清除成功"), last());
    }

    @Test
    public void gobackGoesBackInHistoryElseCloses() throws Exception {
        // Two history entries allow exactly one goBack. The second goback finds no history, so it
        // closes the host and goBack is not called again.
        shadowOf(page).pushEntryToHistory("https://shop.example/goods");
        shadowOf(page).pushEntryToHistory("https://shop.example/second");
        call("goback");
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertFalse(host.isFinishing());
        call("goback");
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertTrue(host.isFinishing());
    }

    @Test
    public void exitConfirmsThenClosesAllScreens() throws Exception {
        // A second open screen must be closed by exit as well.
        Activity other = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("URL", "/a")).setup().get();
        // 网页在自己的线程调用桥
        Object js = shadowOf(page).getJavascriptInterface("hybrid");
        FutureTask<Object> bridge = new FutureTask<>(() -> js.getClass().getMethod("exit").invoke(js));
        new Thread(bridge).start();
        // get waits for exit to return on its thread. The dialog appears only after the main
        // looper runs, so exit hands the dialog to the main thread.
        bridge.get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("确定退出吗？", shadowOf(dialog).getMessage());
        assertFalse(host.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.isFinishing());
        assertTrue(other.isFinishing());
    }

    @Test
    public void resumeTellsPageOnNextResume() throws Exception {
        // resume only arms the page; the javascript onResume call is loaded on the host's next
        // pause and resume.
        call("resume");
        controller.pause().resume();
        assertEquals("javascript:onResume()", last());
    }

    @Test
    public void openAndFinishAndOpenShowFullUrl() throws Exception {
        // A relative path is completed against the site; open keeps the host open, while
        // finishandopen closes it.
        call("open", "goods/1");
        Intent intent = next();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://shop.example/goods/1", intent.getStringExtra("URL"));
        assertFalse(host.isFinishing());
        call("finishandopen", "goods/2");
        assertEquals("https://shop.example/goods/2", next().getStringExtra("URL"));
        assertTrue(host.isFinishing());
    }

    @Test
    public void openSendsTabUrlsToMainAndCompletesRelativeUrls() throws Exception {
        // Paths starting with a slash and URLs on another host also open in WebViewActivity. The
        // cart path, even with a query, opens MainActivity on tab 2 instead and closes the host.
        call("open", "/goods/3");
        assertEquals("https://shop.example/goods/3", next().getStringExtra("URL"));
        call("open", "https://mall.shop.example/x");
        assertEquals("https://mall.shop.example/x", next().getStringExtra("URL"));
        assertFalse(host.isFinishing());
        call("open", "/cart?from=1");
        Intent intent = next();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("tab", -1));
        assertTrue(host.isFinishing());
    }

    @Test
    public void cookiesTypeZeroStoresAndAnswers() throws Exception {
        // Type 0 stores the cookie in the settings and in HttpClientFactory.Cookie and answers,
        // without starting any screen.
        call("cookies", "token=abc", "/my", "0");
        assertEquals(cb("cookies", "成功"), last());
        assertEquals("token=abc", SettingHelper.get(app, "cookie", ""));
        assertEquals("token=abc", HttpClientFactory.Cookie);
        assertNull(next());
    }

    @Test
    public void cookiesOtherTypeStoresThemAndRestartsOnUrl() throws Exception {
        // Any other type also gives the cookie to CookieManager for the site, closes the host and
        // restarts on the completed URL.
        call("cookies", "token=abc", "goods/1", "1");
        assertEquals("token=abc", SettingHelper.get(app, "cookie", ""));
        assertTrue(CookieManager.getInstance().getCookie("https://shop.example/").contains("token=abc"));
        assertTrue(host.isFinishing());
        Intent intent = next();
        // the screen restarts on the main screen, a tab on a web page screen
        assertEquals((tab ? WebViewActivity.class : MainActivity.class).getName(), intent.getComponent().getClassName());
        assertEquals("https://shop.example/goods/1", intent.getStringExtra("URL"));
    }

    @Test
    public void signinOpensSignInScreenAndSignoutClearsCookies() throws Exception {
        call("signin");
        assertTrue(host.isFinishing());
        Intent signIn = next();
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(SignInActivity.class, signIn).setup().get();
        assertEquals("https://shop.example//login?sbHeight=" + App.sbHeight,
                shadowOf(TestPages.webView(screen.findViewById(R.id.web_layout))).getLastLoadedUrl());

        // The cookie is placed in all three stores signout must clear: the settings,
        // HttpClientFactory.Cookie and CookieManager.
        SettingHelper.set(app, "cookie", "token=abc");
        HttpClientFactory.Cookie = "token=abc";
        CookieManager.getInstance().setCookie("https://shop.example/", "token=abc");
        call("signout");
        assertEquals("", HttpClientFactory.Cookie);
        assertEquals("", SettingHelper.get(app, "cookie", ""));
        assertFalse(CookieManager.getInstance().hasCookies());
        assertTrue(screen.isFinishing());
        Intent login = next();
        assertEquals(WebViewActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("https://shop.example//login", login.getStringExtra("URL"));
        Activity loginScreen = Robolectric.buildActivity(WebViewActivity.class, login).setup().get();
        assertEquals("https://shop.example//login?sbHeight=" + App.sbHeight,
                shadowOf(TestPages.webView(loginScreen.findViewById(R.id.web_layout))).getLastLoadedUrl());
    }

    @Test
    public void callListsNumbersAsksPermissionThenDials() throws Exception {
        // Numbers are split on the semicolon, so 110;120 gives two rows. Choosing row 1 asks for
        // CALL_PHONE and dials nothing until the reply with request code 104 grants it, and then
        // it dials tel:120.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(CALL_PHONE);
        call("call", "110;120");
        ListView list = (ListView) popup(R.id.lv_popup);
        assertEquals(2, list.getCount());
        list.performItemClick(null, 1, 1);
        assertEquals(CALL_PHONE, shadowOf(host).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(next());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CALL_PHONE);
        host.onRequestPermissionsResult(104, new String[]{CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent dial = next();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:120", dial.getDataString());

        // With the permission now granted, choosing a row dials at once.
        call("call", "110;120");
        ((ListView) popup(R.id.lv_popup)).performItemClick(null, 0, 0);
        assertEquals("tel:110", next().getDataString());
    }

    @Test
    public void callWithoutNumbersOrPermissionToasts() throws Exception {
        // A string of separators alone has no number and only toasts.
        call("call", ";");
        assertEquals("没有可拨打的电话!", toast());
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(CALL_PHONE);
        call("call", "110");
        ((ListView) popup(R.id.lv_popup)).performItemClick(null, 0, 0);
        // A denied reply shows the call permission message and starts nothing.
        host.onRequestPermissionsResult(104, new String[]{CALL_PHONE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.call_permissions_1), toast());
        assertNull(next());
    }

    @Test
    public void shareNavigateAndPreviewOpenOtherApps() throws Exception {
        // share wraps a text/plain send intent in a chooser; the first argument goes into
        // EXTRA_TEXT and the second into EXTRA_SUBJECT.
        call("share", "好货", "https://shop.example/g/1", "icon.png");
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("好货", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("https://shop.example/g/1", send.getStringExtra(Intent.EXTRA_SUBJECT));

        // With no app resolving a geo view intent, navigate toasts. Once an activity with a geo
        // filter in the default category is registered, it opens geo:lat,lng?q=lat,lng(label) with
        // the label Uri-encoded.
        call("navigate", "39.9,116.4", "天安门");
        assertEquals("没有可用的地图应用", toast());
        ComponentName map = new ComponentName("com.example.map", "com.example.map.Map");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(map);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(map, geo);
        call("navigate", "39.9,116.4", "天安门");
        assertEquals("geo:39.9,116.4?q=39.9,116.4(" + Uri.encode("天安门") + ")", next().getDataString());

        // A remote image is viewed by its URL. A file in the storage folder is served through the
        // FileProvider as a content URI, with read permission granted to the viewer.
        call("preview", "https://shop.example/a.png");
        Intent view = next();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertEquals("https://shop.example/a.png", view.getDataString());
        call("preview", new File(App.getAppStorageDir(), "p.png").getPath());
        view = next();
        assertEquals("content://com.welnerio.cl.fh.fileprovider/files/storage/p.png", view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void datePickersOpenOnValueAndAnswerChosenOne() throws Exception {
        call("datepicker", "2024-05-06");
        DatePicker date = (DatePicker) popup(R.id.dp_popup);
        // DatePicker months start at 0, so 2024-05-06 shows month 4, and updateDate(2024, 11, 31)
        // answers 2024-12-31.
        assertEquals("2024 4 6", date.getYear() + " " + date.getMonth() + " " + date.getDayOfMonth());
        date.updateDate(2024, 11, 31);
        popup(R.id.tv_popup_ok).performClick();
        assertEquals(cb("datepicker", "2024-12-31"), last());
        // Confirming without a change answers the value that was passed in.
        call("datetimepicker", "2024-05-06 07:08");
        popup(R.id.tv_popup_ok).performClick();
        assertEquals(cb("datetimepicker", "2024-05-06 07:08"), last());
        // An empty value opens on today, so the answer is today's date in yyyy-MM-dd.
        call("datepicker", "");
        popup(R.id.tv_popup_ok).performClick();
        assertEquals(cb("datepicker", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date())), last());
    }

    @Test
    public void dropdownShowsOptionsInOrderAndAnswersChosenOne() throws Exception {
        // Rows keep the JSON's own order, b before a. The current index 1 checks the second row,
        // and clicking answers the row's text rather than its key.
        call("dropdown", "{\"b\":\"乙\",\"a\":\"甲\"}", "1", "类别");
        assertEquals("类别", ((TextView) popup(R.id.tv_popup_title)).getText().toString());
        ListView list = (ListView) popup(R.id.lv_popup);
        assertEquals("乙", list.getItemAtPosition(0));
        assertEquals("甲", list.getItemAtPosition(1));
        assertEquals(1, list.getCheckedItemPosition());
        list.performItemClick(null, 0, 0);
        assertEquals(cb("dropdown", "乙"), last());
    }

    @Test
    public void dropdownNullOrNonNumberCurrentSelectsFirstAndEmptyItemsToast() throws Exception {
        // A current value of null or undefined is not a number, so row 0 is checked; an empty
        // object only toasts the data error.
        call("dropdown", "{\"a\":\"甲\",\"b\":\"乙\"}", "null", "类别");
        assertEquals(0, ((ListView) popup(R.id.lv_popup)).getCheckedItemPosition());
        call("dropdown", "{\"a\":\"甲\",\"b\":\"乙\"}", "undefined", "类别");
        assertEquals(0, ((ListView) popup(R.id.lv_popup)).getCheckedItemPosition());
        call("dropdown", "{}", "", "类别");
        assertEquals("数据错误", toast());
    }

    @Test
    public void uploadPostsFilesToServerAndAnswers() throws Exception {
        // File names carry the run's place so the two runs never share upload files. Each file
        // must be stored once in StubServers.uploadDir(), under a name ending in _name, with the
        // same content.
        StubServers.start();
        File a = new File(App.getAppStorageDir(), "a-" + tab + ".txt");
        File b = new File(App.getAppStorageDir(), "b-" + tab + ".txt");
        Files.write(a.toPath(), "A".getBytes());
        Files.write(b.toPath(), "B".getBytes());
        call("upload", "https://shop.example/upload/files", new String[]{a.getPath(), b.getPath()});
        TestPages.waitFor(() -> last().contains("upload_callback"));
        assertEquals(cb("upload", "上传成功"), last());
        for (File f : new File[]{a, b}) {
            File[] stored = StubServers.uploadDir().listFiles((d, n) -> n.endsWith("_" + f.getName()));
            assertEquals(1, stored.length);
            assertEquals(new String(Files.readAllBytes(f.toPath())), new String(Files.readAllBytes(stored[0].toPath())));
        }
        // Posting to an address the server does not know answers its error text instead of
        // success; the wait lasts until the answer differs from the earlier success.
        call("upload", "https://shop.example/nothing", new String[]{a.getPath()});
        TestPages.waitFor(() -> !last().equals(cb("upload", "上传成功")));
        assertEquals(cb("upload", "not found"), last());
    }

    @Test
    public void downloadLinkOpensInViewerApp() {
        // The download listener passes the file's URL to an ACTION_VIEW intent so another app can
        // show it.
        shadowOf(page).getDownloadListener().onDownloadStart("https://shop.example/files/a.pdf", "ua", "attachment", "application/pdf", 10);
        Intent view = next();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://shop.example/files/a.pdf", view.getDataString());
    }
}
