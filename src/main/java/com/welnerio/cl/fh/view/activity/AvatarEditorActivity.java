/*
 * Lets the user pick one image from the inherited album grid, then crops it to the largest centred
 * square. The square is written as a JPEG into the app storage directory, and its absolute path is
 * returned as crop_image. The superclass runs its own view lookup and data binding first and later
 * calls done with the chosen paths. If cropping fails, a toast is shown and the screen stays open.
 */
package com.welnerio.cl.fh.view.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.AbsListView;

import com.welnerio.cl.fh.App;
import com.welnerio.cl.fh.R;
import com.welnerio.cl.fh.log.AppLogger;
import com.welnerio.cl.fh.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * 设置头像：单选一张图片，裁成居中的正方形存为 JPEG，返回 crop_image（路径）
 */
public class AvatarEditorActivity extends AlbumsActivity {

    @Override
    protected void findviews() {
        super.findviews();
        tv_title.setText(R.string.avatar_editor);
    }

    @Override
    protected void binddata() {
        super.binddata();
        // Single choice keeps the grid to one checked image.
        gv_albums.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
    }

    @Override
    protected void done(ArrayList<String> paths) {
        // Only the first path is read; a null from crop means decoding, writing or compressing
        // failed.
        String path = crop(paths.get(0));
        if (path == null) {
            ToastUtil.showShortToast(R.string.crop_error);
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("crop_image", path));
        finish();
    }

    private String crop(String src) {
        Bitmap bitmap = decode(src, 640);
        if (bitmap == null) return null;
        // Example: a 640x480 bitmap gives side 480, so x offset (640-480)/2 = 80 and y offset 0
        // cut 80 pixels from each side.
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
        // A millisecond timestamp keeps the file names of separate calls distinct.
        File out = new File(App.getAppStorageDir(), "avatar_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // A false return from compress is treated like an exception, so done shows the crop
            // error.
            if (!square.compress(Bitmap.CompressFormat.JPEG, 90, fos)) return null;
        } catch (Exception e) {
            AppLogger.e(e);
            return null;
        }
        return out.getAbsolutePath();
    }
}
