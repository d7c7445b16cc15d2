/*
 * Asks a camera app to save a photo into a new timestamped file under the app storage directory,
 * shared through a FileProvider URI. On success it returns the file's absolute path as path. The
 * file location is also saved in the instance state, because this activity may be destroyed and
 * recreated while the camera app runs. On cancel the file is deleted and RESULT_CANCELED is
 * returned.
 */
package com.welnerio.cl.fh.view.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.welnerio.cl.fh.App;
import com.welnerio.cl.fh.R;
import com.welnerio.cl.fh.util.ToastUtil;

import java.io.File;

/**
 * 拍照：请系统相机把照片存到应用存储目录，成功后返回照片路径 path
 */
public class CameraActivity extends Activity {

    private static final int REQUEST_CAPTURE = 1;
    private File file;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance restores only the path and must not launch a second capture; the
        // pending result still arrives in onActivityResult.
        if (savedInstanceState != null) {
            //相机返回前本界面被回收过
            file = new File(savedInstanceState.getString("path"));
            return;
        }
        file = new File(App.getAppStorageDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
        Uri uri = FileProvider.getUriForFile(this, "com.welnerio.cl.fh.fileprovider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Lets the camera app write through the content URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            startActivityForResult(intent, REQUEST_CAPTURE);
        } catch (ActivityNotFoundException e) {
            // With no camera app, the screen closes without setting a result, so the caller sees
            // RESULT_CANCELED.
            ToastUtil.showShortToast(R.string.camera_not_found);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("path", file.getAbsolutePath());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE) return;
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, new Intent().putExtra("path", file.getAbsolutePath()));
        } else {
            // Removes any empty or partial file left at the path.
            file.delete();
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
