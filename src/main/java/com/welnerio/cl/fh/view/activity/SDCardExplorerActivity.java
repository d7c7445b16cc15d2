/*
 * Browses the external storage directory one directory at a time. Each listing goes into an items
 * list that the adapter reads. Tapping a file toggles its absolute path in checked; tapping a
 * directory opens it. Back moves to the parent until the start directory is reached, then leaves.
 * Confirm returns the checked paths as files, or shows a toast when none are checked. Checks are
 * kept by path, not by row, so they survive moving between directories.
 */
package com.welnerio.cl.fh.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnerio.cl.fh.R;
import com.welnerio.cl.fh.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 选择文件：从外部存储根目录浏览，点文件夹进入，返回键回上一级，文件可多选，确定返回 files（路径列表）
 */
public class SDCardExplorerActivity extends BaseBackActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ImageView iv_back;
    private TextView tv_ok;
    private TextView tv_path;
    private ListView lv_files;
    private File root;
    private File current;
    /**
     * The adapter's backing list; open refills it in place, and notifyDataSetChanged makes the
     * adapter show the change.
     */
    private final ArrayList<File> items = new ArrayList<File>();
    /**
     * Absolute paths of the checked files in the order they were checked, shared by the row
     * binding, the tap handler and the confirm button.
     */
    private final ArrayList<String> checked = new ArrayList<String>();
    private ArrayAdapter<File> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_sdcard_explorer);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void findviews() {
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.sdcard_explorer);
        iv_back = findViewById(R.id.iv_titlebar_left);
        iv_back.setVisibility(View.VISIBLE);
        tv_ok = findViewById(R.id.tv_titlebar_right);
        tv_ok.setText(R.string.ok);
        tv_path = findViewById(R.id.tv_path);
        lv_files = findViewById(R.id.lv_files);
    }

    @Override
    protected void binddata() {
        // super.getView fills tv_name with the File's toString, the full path, which is then
        // replaced by the bare name plus a slash for directories.
        adapter = new ArrayAdapter<File>(this, R.layout.item_file, R.id.tv_name, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                File file = items.get(position);
                CheckBox cb = view.findViewById(R.id.cb_check);
                ((TextView) view.findViewById(R.id.tv_name)).setText(file.isDirectory() ? file.getName() + "/" : file.getName());
                // Directories get no checkbox. The box state is recomputed from checked on every
                // bind because rows are recycled.
                cb.setVisibility(file.isDirectory() ? View.GONE : View.VISIBLE);
                cb.setChecked(checked.contains(file.getAbsolutePath()));
                return view;
            }
        };
        lv_files.setEmptyView(findViewById(R.id.tv_empty));
        lv_files.setAdapter(adapter);
        // root is where back stops going up.
        root = Environment.getExternalStorageDirectory();
        open(root);
    }

    @Override
    protected void setlisteners() {
        iv_back.setOnClickListener(this);
        tv_ok.setOnClickListener(this);
        lv_files.setOnItemClickListener(this);
    }

    /**
     * 列出目录，按路径排序
     */
    private void open(File dir) {
        current = dir;
        tv_path.setText(dir.getAbsolutePath());
        items.clear();
        // listFiles returns null for an unreadable directory, which then shows the empty view.
        // File ordering compares path strings, so B.txt sorts before a.txt.
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            items.addAll(Arrays.asList(files));
        }
        adapter.notifyDataSetChanged();
        // Scrolls back to the first row of the new listing.
        lv_files.setSelection(0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = items.get(position);
        if (file.isDirectory()) {
            open(file);
            return;
        }
        String path = file.getAbsolutePath();
        // remove returns false when the path was absent, so one tap adds the path and the next
        // removes it.
        if (!checked.remove(path)) checked.add(path);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // equals compares paths; at root the normal back behaviour closes the screen.
        if (current.equals(root)) {
            super.onBackPressed();
        } else {
            open(current.getParentFile());
        }
    }

    @Override
    public void onClick(View view) {
        // Any other click comes from tv_ok, the only other view given this listener.
        if (view.getId() == R.id.iv_titlebar_left) {
            onBackPressed();
        } else if (checked.isEmpty()) {
            ToastUtil.showShortToast(R.string.pick_none);
        } else {
            setResult(RESULT_OK, new Intent().putStringArrayListExtra("files", checked));
            finish();
        }
    }
}
