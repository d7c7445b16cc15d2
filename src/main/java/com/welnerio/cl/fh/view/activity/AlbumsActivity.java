/*
 * Lets the user pick images: binddata scans the public DCIM and Pictures folders recursively for
 * JPEG and PNG files, sorts their paths and shows them in a multi-choice grid with thumbnails
 * cached by path. The GridView keeps track of which positions are checked; item clicks only redraw
 * the checkboxes. The right title button collects the checked paths and passes them to done, which
 * subclasses may override; the left button just closes the screen.
 */
package com.welnerio.cl.fh.view.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnerio.cl.fh.R;
import com.welnerio.cl.fh.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * 选择图片：DCIM 和 Pictures 下的 JPEG/PNG，可多选，确定返回 images（路径列表）
 */
public class AlbumsActivity extends BaseBackActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    protected TextView tv_title;
    protected GridView gv_albums;
    private ImageView iv_back;
    private TextView tv_ok;
    /**
     * Absolute paths of the images; an index in this list is the grid position that GridView
     * checks against.
     */
    private final ArrayList<String> images = new ArrayList<String>();
    /**
     * Holds up to 60 thumbnails, counted as entries because sizeOf is not overridden.
     */
    private final LruCache<String, Bitmap> thumbs = new LruCache<String, Bitmap>(60);
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_albums);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void findviews() {
        tv_title = findViewById(R.id.tv_title);
        tv_title.setText(R.string.albums);
        iv_back = findViewById(R.id.iv_titlebar_left);
        iv_back.setVisibility(View.VISIBLE);
        tv_ok = findViewById(R.id.tv_titlebar_right);
        tv_ok.setText(R.string.ok);
        gv_albums = findViewById(R.id.gv_albums);
    }

    @Override
    protected void binddata() {
        scan(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
        scan(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        // Sorts by the full path string, so files are grouped by folder, and grid positions follow
        // this order.
        Collections.sort(images);
        gv_albums.setEmptyView(findViewById(R.id.tv_empty));
        // In multiple-choice mode GridView records the checked positions itself; onClick reads
        // them back with isItemChecked.
        gv_albums.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        // Target thumbnail size is 100dp in pixels, for example 300 at density 3.
        final int size = (int) (100 * getResources().getDisplayMetrics().density);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public Object getItem(int position) {
                return images.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.item_album, parent, false);
                }
                String path = images.get(position);
                Bitmap bitmap = thumbs.get(path);
                // Decodes on a cache miss and caches only successful decodes; a null bitmap clears
                // a recycled ImageView.
                if (bitmap == null && (bitmap = decode(path, size)) != null) {
                    thumbs.put(path, bitmap);
                }
                ((ImageView) convertView.findViewById(R.id.iv_image)).setImageBitmap(bitmap);
                ((CheckBox) convertView.findViewById(R.id.cb_check)).setChecked(gv_albums.isItemChecked(position));
                // The checkbox was just set from GridView's checked state, so a recycled view
                // never shows an earlier item's tick.
                return convertView;
            }
        };
        gv_albums.setAdapter(adapter);
    }

    @Override
    protected void setlisteners() {
        iv_back.setOnClickListener(this);
        tv_ok.setOnClickListener(this);
        gv_albums.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 选中状态由 GridView 记录，这里只刷新勾选框
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        // Any other clicked view is treated as the OK button.
        if (view.getId() == R.id.iv_titlebar_left) {
            finish();
            return;
        }
        ArrayList<String> checked = new ArrayList<String>();
        // Walks every position in order, so the returned paths keep the sorted list order.
        for (int i = 0; i < images.size(); i++) {
            if (gv_albums.isItemChecked(i)) checked.add(images.get(i));
        }
        if (checked.isEmpty()) {
            ToastUtil.showShortToast(R.string.pick_none);
        } else {
            done(checked);
        }
    }

    /**
     * 确定：返回选中的图片路径
     */
    protected void done(ArrayList<String> paths) {
        setResult(RESULT_OK, new Intent().putStringArrayListExtra("images", paths));
        finish();
    }

    /**
     * 按较短边不小于 size 缩小解码
     */
    protected static Bitmap decode(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Doubles the sample while the shorter side, halved once more, is still at least size; for
        // example, 4000x3000 with size 300 passes 1500, 750 and 375, stops at 187, and gives
        // sample 8 and a 500x375 bitmap. An unreadable file reports -1 dimensions, so the sample
        // stays 1.
        int sample = 1;
        while (Math.min(options.outWidth, options.outHeight) / (sample * 2) >= size) sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    private void scan(File dir) {
        // listFiles returns null for a missing or unreadable directory, which ends that branch.
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                // Recurses into every subfolder with no depth limit.
                scan(file);
            } else if (file.getName().toLowerCase(Locale.US).matches(".*\\.(jpe?g|png)")) {
                images.add(file.getAbsolutePath());
            }
        }
    }
}
