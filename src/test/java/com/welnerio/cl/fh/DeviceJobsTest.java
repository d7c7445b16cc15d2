/*
 * Drives the device features that the hybrid bridge starts from a web page, and in some tests from
 * the first tab of MainActivity: QR scanning, the system camera, picture and file picking, avatar
 * cropping and upload, shake detection and city choice. Each test calls a bridge method and then
 * uses screen to build the activity the caller started for a result. It acts on that activity,
 * uses answer to hand its result back, and reads the javascript callback URL the page was given.
 * The order matters. screen only finds a launch once the main looper has run the bridge call, and
 * answer needs a screen that has already finished.
 */
package com.welnerio.cl.fh;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.welnerio.cl.fh.view.activity.AlbumsActivity;
import com.welnerio.cl.fh.view.activity.AvatarEditorActivity;
import com.welnerio.cl.fh.view.activity.CameraActivity;
import com.welnerio.cl.fh.view.activity.CitysActivity;
import com.welnerio.cl.fh.view.activity.SDCardExplorerActivity;
import com.welnerio.cl.fh.view.activity.WebViewActivity;
import com.welnerio.cl.fh.view.fragment.WebFragment;
import com.welnerio.cl.fh.zbar.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    /**
     * The web page screen, its WebView and the object registered under the name hybrid are rebuilt
     * before every test; most tests drive js and read the answer from web.
     */
    private WebViewActivity page;
    private WebView web;
    private WebViewActivity.JsInterface js;

    @Before
    public void setUp() {
        // FileProvider keeps a static cache of path strategies; emptying it before each test stops
        // one built on an earlier test's directories from being reused.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<String, Object>());
        page = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        web = TestPages.webView(page.findViewById(R.id.web_layout));
        js = (WebViewActivity.JsInterface) shadowOf(web).getJavascriptInterface("hybrid");
    }

    @Test
    public void scanDecodesQrCodeFromPreviewFrame() throws Exception {
        grant(CAMERA);
        js.scan();
        CaptureActivity capture = screen(page, CaptureActivity.class);
        // The camera is read from the capture screen's private field so its shadow can push a
        // preview frame to the callback, as the hardware would.
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        // The encoded text holds an apostrophe, so the expected callback shows it escaped as
        // backslash-quote inside the single-quoted javascript argument.
        shadowOf(camera).invokePreviewCallback(frame("it's ok"));
        answer(page, capture);
        assertEquals("javascript:webx.scan_callback('it\\'s ok')", lastUrl());
        // 标签页里同样转义
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView tab = TestPages.tabWebView(main, 0);
        ((WebFragment.JsInterface) shadowOf(tab).getJavascriptInterface("hybrid")).scan();
        capture = screen(main, CaptureActivity.class);
        shadowOf((Camera) ReflectionHelpers.getField(capture, "camera")).invokePreviewCallback(frame("it's ok"));
        answer(main, capture);
        assertEquals("javascript:webx.scan_callback('it\\'s ok')", shadowOf(tab).getLastLoadedUrl());
    }

    @Test
    public void cameraAnswersPathOfSystemCameraPhoto() throws Exception {
        grant(CAMERA);
        js.camera();
        CameraActivity camera = screen(page, CameraActivity.class);
        // photo plays the system camera, so the path in the callback must be the file named by the
        // capture request's output URI.
        File photo = photo(camera, Activity.RESULT_OK);
        answer(page, camera);
        assertEquals("javascript:webx.camera_callback('" + photo + "')", lastUrl());
    }

    @Test
    public void cameraInTabRefusedAsksAgainThenTakesPhoto() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView tab = TestPages.tabWebView(main, 0);
        ((WebFragment.JsInterface) shadowOf(tab).getJavascriptInterface("hybrid")).camera();
        // No permission is granted in this test, so the tab's camera call first asks for CAMERA
        // alone.
        PermissionsRequest first = shadowOf(main).getLastRequestedPermission();
        assertEquals(Arrays.asList(CAMERA), Arrays.asList(first.requestedPermissions));
        // 拒绝：标签页说明原因，确定后由 fragment 自己再请求一次（请求码带上 fragment 的序号）
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        main.onRequestPermissionsResult(first.requestCode, first.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        ReflectionHelpers.setField(main, "mHasCurrentPermissionsRequest", false);// 系统结束第一次请求
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertNotEquals(first.requestCode, asked.requestCode);
        grant(CAMERA);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        CameraActivity camera = screen(main, CameraActivity.class);
        File photo = photo(camera, Activity.RESULT_OK);
        answer(main, camera);
        assertEquals("javascript:webx.camera_callback('" + photo + "')", shadowOf(tab).getLastLoadedUrl());
    }

    @Test
    public void imgupReturnsTickedPictures() throws Exception {
        // Two pictures sit in different public folders with a text file beside one of them; the
        // grid shows only the two images, so its count is 2.
        File a = picture(Environment.DIRECTORY_DCIM, "a.jpg", 40, 30);
        File b = picture(Environment.DIRECTORY_PICTURES, "b.png", 30, 30);
        touch(new File(b.getParentFile(), "c.txt"));
        grant(WRITE_EXTERNAL_STORAGE);
        js.imgup();
        AlbumsActivity albums = screen(page, AlbumsActivity.class);
        AbsListView grid = albums.findViewById(R.id.gv_albums);
        assertEquals(2, grid.getCount());
        // Ticking rows 0 and 1 and pressing the title bar's right button finishes the screen; the
        // callback lists both paths in the form [a, b].
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        albums.findViewById(R.id.tv_titlebar_right).performClick();
        answer(page, albums);
        assertEquals("javascript:webx.imgup_callback('[" + a + ", " + b + "]')", lastUrl());
    }

    @Test
    public void fileupBrowsesFoldersAndReturnsTickedFiles() throws Exception {
        // The root holds the folder docs and the file y.txt; the list shows the folder at row 0
        // and, after coming back from it, the file at row 1.
        File root = Environment.getExternalStorageDirectory();
        File doc = touch(new File(root, "docs/x.pdf"));
        File txt = touch(new File(root, "y.txt"));
        grant(WRITE_EXTERNAL_STORAGE);
        js.fileup();
        SDCardExplorerActivity explorer = screen(page, SDCardExplorerActivity.class);
        ListView list = explorer.findViewById(R.id.lv_files);
        assertEquals(new File(root, "docs"), list.getItemAtPosition(0));
        // Clicking a folder opens it, so row 0 then holds x.pdf; clicking a file ticks it.
        list.performItemClick(null, 0, 0);
        assertEquals(doc, list.getItemAtPosition(0));
        list.performItemClick(null, 0, 0);
        // Going back leaves the folder but keeps the tick, so the answer holds files from both
        // folders.
        explorer.onBackPressed();
        assertEquals(txt, list.getItemAtPosition(1));
        list.performItemClick(null, 1, 1);
        explorer.findViewById(R.id.tv_titlebar_right).performClick();
        answer(page, explorer);
        assertEquals("javascript:webx.fileup_callback('[" + doc + ", " + txt + "]')", lastUrl());
    }

    @Test
    public void avatarCropsPictureAndUploadsIt() throws Exception {
        // picture writes a 60x40 image, the only one in the album, so the editor's first grid cell
        // is this picture.
        StubServers.start();
        picture(Environment.DIRECTORY_DCIM, "me.jpg", 60, 40);
        grant(WRITE_EXTERNAL_STORAGE);
        js.avatar("https://shop.example/upload/avatar", "42");
        // cropped picks that picture and confirms; the editor's result names the cropped file in
        // crop_image. The crop is a square on the shorter side: min(60, 40) = 40, so 40x40.
        File crop = new File(cropped(page).getStringExtra("crop_image"));
        Bitmap square = BitmapFactory.decodeFile(crop.getPath());
        assertEquals(40, square.getWidth());
        assertEquals(40, square.getHeight());
        // The upload does not finish within the call, so the test waits until the avatar callback
        // has been loaded.
        TestPages.waitFor(() -> lastUrl().startsWith("javascript:webx.avatar_callback"));
        // Deleting every non-digit from the callback URL leaves the id the page is told; the
        // uploaded file must be stored as id_name in StubServers.uploadDir().
        String id = lastUrl().replaceAll("\\D", "");
        assertTrue(new File(StubServers.uploadDir(), id + "_" + crop.getName()).exists());
    }

    @Test
    public void shakeAnswersOnceOnStrongChange() {
        // A shadow accelerometer is added before shake() so the bridge finds a sensor to listen
        // to.
        SensorManager sensors = (SensorManager) page.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        js.shake();
        // The steps from (0, 0) to (4, 3) and from (4, 3) to (4, 3) must not answer, while the
        // jump of x from 4 to 20 must.
        float[][] readings = {{0, 0, 9.8f}, {4, 3, 9.8f}, {4, 3, 9.8f}, {20, 3, 9.8f}};
        for (float[] values : readings) {
            // Checked before each reading is sent, so none of the first three may have answered;
            // String.valueOf covers the null URL before anything is loaded.
            assertFalse(String.valueOf(lastUrl()).contains("shake"));
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, values).build());
        }
        assertEquals("javascript:webx.shake_callback()", lastUrl());
        // An empty listener list shows the bridge unregisters after answering, so further shakes
        // give no second callback.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void locateReturnsChosenCity() {
        grant(ACCESS_FINE_LOCATION);
        // The code passed to locate preselects row 2; clicking row 3 answers that row's code and
        // name as JSON inside the callback.
        js.locate("440100");
        CitysActivity citys = screen(page, CitysActivity.class);
        ListView list = citys.findViewById(R.id.lv_citys);
        assertEquals(2, list.getCheckedItemPosition());
        list.performItemClick(null, 3, 3);
        answer(page, citys);
        assertEquals("javascript:webx.locate_callback('{\"code\":\"440300\",\"name\":\"深圳市\"}')", lastUrl());
    }

    @Test
    public void devicePartsWithoutInputGiveNothing() throws Exception {
        // Both permissions are granted up front so each part reaches its screen without a
        // permission request.
        grant(CAMERA, ACCESS_FINE_LOCATION);
        // 没有二维码的帧：不返回，继续扫
        js.scan();
        CaptureActivity capture = screen(page, CaptureActivity.class);
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        // frame(null) is a plain white frame, so the capture screen must keep running.
        shadowOf(camera).invokePreviewCallback(frame(null));
        assertFalse(capture.isFinishing());
        // 取消拍照：没有回调，也不留下空文件
        js.camera();
        CameraActivity cancelled = screen(page, CameraActivity.class);
        // photo creates the output file before answering RESULT_CANCELED, so the check that it no
        // longer exists shows the camera screen removes it on cancel.
        File file = photo(cancelled, Activity.RESULT_CANCELED);
        answer(page, cancelled);
        assertFalse(file.exists());
        assertFalse(String.valueOf(lastUrl()).contains("callback"));
        // 位置服务关闭：确认后打开位置设置
        LocationManager lm = (LocationManager) page.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, locate shows a dialog instead of the city list; clearing
        // started activities first makes getNextStartedActivity return the settings launch rather
        // than earlier screens.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(page).clearNextStartedActivities();
        js.locate("440100");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(page).getNextStartedActivity().getAction());
    }

    @Test
    public void avatarAsksPermissionAndFailedUploadToasts() throws Exception {
        StubServers.start();
        picture(Environment.DIRECTORY_PICTURES, "me.png", 30, 30);
        // Storage permission is not granted here, so the call asks with request code 107; granting
        // and replying with that code carries the job on into the editor.
        js.avatar("https://shop.example/none", "42");
        assertEquals(107, shadowOf(page).getLastRequestedPermission().requestCode);
        grant(WRITE_EXTERNAL_STORAGE);
        page.onRequestPermissionsResult(107, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        cropped(page);
        // The stub server does not serve this upload address, so the job ends in the failure toast
        // and the page gets no avatar callback.
        TestPages.waitFor(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(String.valueOf(lastUrl()).contains("avatar_callback"));
    }

    @Test
    public void avatarInTabAsksPermissionThenCropsAndUploads() throws Exception {
        StubServers.start();
        picture(Environment.DIRECTORY_DCIM, "me.jpg", 60, 40);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView tab = TestPages.tabWebView(main, 0);
        ((WebFragment.JsInterface) shadowOf(tab).getJavascriptInterface("hybrid")).avatar("https://shop.example/upload/avatar", "42");
        // The tab asks through the main screen with the same request code 107, and the reply sent
        // to MainActivity must reach the tab's job.
        assertEquals(107, shadowOf(main).getLastRequestedPermission().requestCode);
        grant(WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(107, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        cropped(main);
        TestPages.waitFor(() -> String.valueOf(shadowOf(tab).getLastLoadedUrl()).startsWith("javascript:webx.avatar_callback"));
    }

    /**
     * Ticks the first picture in the editor grid, confirms, hands the result back to the caller
     * and returns the editor's result intent so callers can read crop_image.
     */
    private Intent cropped(Activity caller) {
        AvatarEditorActivity editor = screen(caller, AvatarEditorActivity.class);
        ((AbsListView) editor.findViewById(R.id.gv_albums)).performItemClick(null, 0, 0);
        editor.findViewById(R.id.tv_titlebar_right).performClick();
        answer(caller, editor);
        return shadowOf(editor).getResultIntent();
    }

    /**
     * Runs the main looper first, because answers show only after the bridge's posted work has
     * run; returns null when nothing has been loaded.
     */
    private String lastUrl() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * Granted on the application shadow, so the grant holds for every activity in the test,
     * including a MainActivity built later.
     */
    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** 调用方为结果启动的界面 */
    private static <T extends Activity> T screen(Activity caller, Class<T> type) {
        // Runs pending work first so the launch the bridge posted is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        do started = shadowOf(caller).getNextStartedActivityForResult().intent; while (started.getComponent() == null);// 跳过权限请求
        assertEquals(type.getName(), started.getComponent().getClassName());
        // The screen is built from the very intent the caller sent, so answer hands the result
        // back under that same intent, which is how receiveResult matches the request.
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** 界面结束，把它的结果交回调用方 */
    private static void answer(Activity caller, Activity screen) {
        // A screen that has not finished has no result to give, so this catches a flow that
        // stopped early.
        assertTrue(screen.isFinishing());
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** 系统相机：把照片写到请求给的文件（EXTRA_OUTPUT），回答 resultCode */
    private static File photo(CameraActivity camera, int resultCode) throws Exception {
        // The capture request must be the system camera action, and its EXTRA_OUTPUT URI names the
        // target file.
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file is created empty under App.getAppStorageDir() with the URI's last path segment,
        // which is what the camera callback must report.
        File file = touch(new File(App.getAppStorageDir(), output.getLastPathSegment()));
        shadowOf(camera).receiveResult(capture, resultCode, null);
        return file;
    }

    private static File picture(String type, String name, int w, int h) throws Exception {
        // Writes a blank w x h bitmap as PNG when the name ends in .png, else as JPEG, into the
        // public folder of the given type so album screens find a decodable image.
        File file = new File(Environment.getExternalStoragePublicDirectory(type), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static File touch(File file) throws Exception {
        file.getParentFile().mkdirs();
        // Creates the file, or empties it if it already exists; parents are made first because
        // paths can be nested, as in docs/x.pdf.
        new FileOutputStream(file).close();
        return file;
    }

    /** 640x480 的 NV21 预览帧（白底），text 不为空时中间画上它的二维码 */
    private static byte[] frame(String text) throws Exception {
        // NV21 is a full-size Y plane followed by a half-size interleaved VU plane: 640*480 =
        // 307200 luma bytes plus 153600 chroma bytes, 460800 in all. Filling with 255 makes the
        // frame white, and only luma bytes are darkened.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, (byte) 255);
        if (text != null) {
            BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            // The offsets center the 300x300 code: (640-300)/2 = 170 and (480-300)/2 = 90. The
            // highest row written is 389, below 480, so every write stays in the Y plane.
            for (int y = 0; y < 300; y++)
                for (int x = 0; x < 300; x++)
                    if (qr.get(x, y)) nv21[(y + 90) * 640 + x + 170] = 0;
        }
        return nv21;
    }
}
