/*
 * Scans codes with the back camera and decodes the luminance of each preview frame with a ZXing
 * MultiFormatReader. The camera opens only while the activity is resumed and camera permission is
 * held. The preview starts once both the camera and the SurfaceView surface exist. camera and
 * hasSurface let open and surfaceCreated start the preview in either order. The first decoded text
 * releases the camera and is returned as result. onPause and onDestroy release the camera.
 */
package com.welnerio.cl.fh.zbar;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.welnerio.cl.fh.R;
import com.welnerio.cl.fh.log.AppLogger;
import com.welnerio.cl.fh.util.ActivityUtil;
import com.welnerio.cl.fh.util.ToastUtil;
import com.welnerio.cl.fh.view.activity.BaseBackActivity;

import java.io.IOException;

/**
 * 扫一扫：相机预览的每一帧交给 ZXing 解码，第一次解出的文字作为 result 返回
 */
public class CaptureActivity extends BaseBackActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final int PERMISSIONS_REQUEST_CAMERA = 100;

    private ImageView img_back;
    private SurfaceView sv_preview;
    private Camera camera;
    /**
     * Preview size read when the camera opens; decode needs it to know how the frame bytes are
     * laid out.
     */
    private int previewWidth, previewHeight;
    /**
     * Set by the surface callbacks so open knows whether to start the preview now or leave it to
     * surfaceCreated.
     */
    private boolean hasSurface;
    /**
     * One reader is reused for every frame and reset after each attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_capture);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void findviews() {
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.scan_title);
        img_back = findViewById(R.id.iv_titlebar_left);
        img_back.setVisibility(View.VISIBLE);
        sv_preview = findViewById(R.id.sv_preview);
    }

    @Override
    protected void binddata() {
        // The callback is added before the camera opens, so a surface created early is still
        // recorded in hasSurface.
        sv_preview.getHolder().addCallback(this);
        // While permission is missing, onResume skips open, and the permission result opens the
        // camera instead.
        if (!granted()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA);
        }
    }

    @Override
    protected void setlisteners() {
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityUtil.finish(CaptureActivity.this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (granted()) open();
    }

    @Override
    protected void onPause() {
        // The camera is released whenever the screen is paused, and onResume opens it again.
        release();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // release returns early when camera is already null, so calling it again here does nothing
        // after onPause.
        release();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSIONS_REQUEST_CAMERA) return;
        // An empty result array, as when the request is interrupted, counts as a refusal and
        // closes the screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            open();
        } else {
            ToastUtil.showLongToast(getString(R.string.take_photo_need_camera_permissions));
            finish();
        }
    }

    private boolean granted() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 打开后置相机，预览帧回调到 onPreviewFrame
     */
    private void open() {
        // Skips when the camera is already open, for example when onResume and the permission
        // result both call this, and when the screen is closing.
        if (camera != null || isFinishing()) return;
        try {
            // Camera.open returns the first back camera, or null when there is none. A busy or
            // refused camera throws; the exception is logged here and handled the same way as
            // null.
            camera = Camera.open();
        } catch (RuntimeException e) {
            AppLogger.e(e);
        }
        if (camera == null) {
            ToastUtil.showShortToast(R.string.scan_camera_error);
            finish();
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
        //后置相机横向安装，按屏幕方向转正预览
        int rotation = getWindowManager().getDefaultDisplay().getRotation() * 90;
        // Example: rotation 0 gives 90 degrees, ROTATION_90 (1, so 90) gives 0, and ROTATION_270
        // gives (90-270+360)%360 = 180.
        camera.setDisplayOrientation((90 - rotation + 360) % 360);
        camera.setPreviewCallback(this);
        // Without a surface yet, surfaceCreated starts the preview later.
        if (hasSurface) startPreview();
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(sv_preview.getHolder());
            camera.startPreview();
        } catch (IOException e) {
            AppLogger.e(e);
        }
    }

    private void release() {
        if (camera == null) return;
        // The callback is cleared first so no frame reaches onPreviewFrame after the camera is
        // gone.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        // Covers a surface that appears after the camera has opened.
        if (camera != null) startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        String text = decode(data);
        if (text == null) return;
        // Releasing before finishing stops later frames from setting a second result.
        release();
        setResult(RESULT_OK, new Intent().putExtra("result", text));
        finish();
    }

    /**
     * 解码一帧 NV21 数据（只用亮度部分），没有码时返回 null
     */
    private String decode(byte[] data) {
        // NV21 stores a width*height luminance plane first. For example, 640x480 needs at least
        // 307200 bytes, and shorter buffers are skipped.
        if (data == null || data.length < previewWidth * previewHeight) return null;
        // The crop covers the whole frame, and false means no horizontal flip; the frame keeps the
        // sensor's orientation.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewWidth, previewHeight,
                0, 0, previewWidth, previewHeight, false);
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            // The finally block resets the reader whether decoding succeeded or threw.
            reader.reset();
        }
    }
}
