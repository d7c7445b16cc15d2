/*
 * Runs the main screen: a tab bar built from the tab list in Global.objectParent, where each tab
 * is a WebFragment for its URL, kept in step with a ViewPager that shows the same fragments in the
 * same order. Tab taps and page swipes both end in updateTab, which recolours the labels, swaps
 * icon files from the html cache dir and records previousTab. The last tab needs a stored cookie;
 * without one a login WebViewActivity opens and the selection goes back to previousTab. After
 * creation it fetches version info, compares the splash and config strings with the version stored
 * in Global, and downloads and extracts the changed zips when storage permission is held; the new
 * version is committed to Global only after extraction finishes. A grant of request code 99 resets
 * the paths and reruns both downloads, and the app exits only when back is pressed twice within
 * three seconds.
 */
package com.welnerio.cl.fh;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.welnerio.cl.fh.adapter.MenuAdapter;
import com.welnerio.cl.fh.comm.network.NetworkUtil;
import com.welnerio.cl.fh.comm.network.http.HttpClientFactory;
import com.welnerio.cl.fh.comm.network.http.MessageJsonHttpResponseHandler;
import com.welnerio.cl.fh.log.AppLogger;
import com.welnerio.cl.fh.model.AppVersion;
import com.welnerio.cl.fh.model.Tab;
import com.welnerio.cl.fh.task.DownloadersTask;
import com.welnerio.cl.fh.task.ZipExtractorTask;
import com.welnerio.cl.fh.util.SettingHelper;
import com.welnerio.cl.fh.util.StatusBarUtil;
import com.welnerio.cl.fh.util.StringUtil;
import com.welnerio.cl.fh.view.activity.WebViewActivity;
import com.welnerio.cl.fh.view.fragment.WebFragment;
import com.welnerio.cl.fh.view.widget.FragmentTabHost;
import com.welnerio.cl.fh.view.widget.MyViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity
        implements ViewPager.OnPageChangeListener {

    private FragmentTabHost mTabHost;

    /**
     * Filled from Global.objectParent in findView; index i lines up with the tab index and with
     * list, and the last entry is the login-gated tab.
     */
    private List<Tab> tabs = new ArrayList<Tab>();// 标签序列
    /**
     * Fragments given to the ViewPager adapter, one per tab in tab order;
     * onRequestPermissionsResult indexes it with the pager's current item.
     */
    private List<Fragment> list = new ArrayList<Fragment>();

    private MyViewPager vp_content;

    private LayoutInflater mLayoutInflater;

    private MenuAdapter adapter;

    /**
     * Back presses inside the three-second window: 0 shows a hint, 1 exits, and the timer puts it
     * back to 0.
     */
    private int keyBackClickCount = 0;

    /**
     * Set by every updateTab call, so it holds the last tab that was shown; used to undo a refused
     * switch to the gated tab.
     */
    private int previousTab = 0;

    /**
     * Holds the version from the latest server reply; the extraction callbacks store it into
     * Global, so it must be set before they complete.
     */
    private AppVersion appVersion = null;


    private ImageView imageView;
    private TextView textView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        StatusBarUtil.setRootViewFitsSystemWindows(this, false);//设置根布局参数
        StatusBarUtil.setTranslucentStatus(this);//设置状态栏透明
        if (!StatusBarUtil.setStatusBarDarkTheme(this, true)) {  /*设置状态栏深色浅色模式 true:白底黑字 false:黑底白字 */
            //如果不支持设置深色浅色图标则修改状态栏颜色
            StatusBarUtil.setStatusBarColor(this, 0x55000000);
        }
        // Registered with App so that App.exit can close it together with the other activities.
        App.getInstance().addActivity(this);
        // Order matters: findView creates the tab host and loads tabs, initViews needs both, and
        // setOnListener attaches listeners only after the first tab is selected and styled.
        findView();
        initViews();
        setOnListener();
        // The caller can choose the starting tab with the int extra "tab"; 0 when it is absent.
        int defaultTab = getIntent().getIntExtra("tab", 0);
        mTabHost.setCurrentTab(defaultTab);
    }

    /**
     * 初始化控件
     */
    public void findView() {
        mLayoutInflater = LayoutInflater.from(this);
        // TabHost
        mTabHost = findViewById(R.id.tab_host);
        // ViewPager
        vp_content = findViewById(R.id.vp_content);
        // Fragment切换
        mTabHost.setup(this, getSupportFragmentManager(), R.id.vp_content);
        // Without Global.objectParent, tabs stays the empty list created with the field.
        if (Global.objectParent != null) {
            tabs = Global.objectParent.getTabs();
        }
    }

    /**
     * 初始化数据
     */
    public void initViews() {

        // 添加标签页
        int length = tabs.size();
        // Each tab is registered twice: with the tab host as a class plus a url argument, and as
        // its own WebFragment instance in list for the pager.
        for (int i = 0; i < length; i++) {

            /**
             * 添加带图片的标签页选项
             */
            TabHost.TabSpec spec = mTabHost.newTabSpec(tabs.get(i).getName())
                    .setIndicator(getTabItemView(i));

            Bundle bundle = new Bundle();
            bundle.putString("url", tabs.get(i).getUrl());

            mTabHost.addTab(spec, WebFragment.class, bundle);

            list.add(WebFragment.newInstance(tabs.get(i).getUrl()));

        }

        // 默认显示第一页
        mTabHost.setCurrentTabByTag(tabs.get(0).getName());
        // Styled by hand here because the change listener is not attached yet.
        updateTab(mTabHost, 0);
        mTabHost.getTabWidget().setDividerDrawable(R.color.white);

        // 设置ViewPager适配器
        adapter = new MenuAdapter(getSupportFragmentManager(), list);
        vp_content.setAdapter(adapter);

    }


    // 构建标签页
    private View getTabItemView(int i) {
        // Inflated without a parent; the tab host attaches it as the indicator.
        View view = mLayoutInflater.inflate(R.layout.tab_item_view, null);

        imageView = view.findViewById(R.id.tab_image_view);
        // Icons are files under the html cache dir; when the file is missing, the layout's default
        // image stays.
        String normal = App.getAppHtmlCacheDir() + "/static/images/android/" + tabs.get(i).getNormal();
        File file = new File(normal);
        if (file.exists()) {
            //判断应用的私有目录是否存在该文件
            Bitmap drawable = BitmapFactory.decodeFile(normal);
            imageView.setImageBitmap(drawable);
        }

        textView = view.findViewById(R.id.tab_text_view);
        textView.setText(tabs.get(i).getName());

        return view;
    }

    /**
     * 设置监听
     */
    public void setOnListener() {
        mTabHost.setOnTabChangedListener(new OnTabChangedListener());
        // Together with the tab listener this links both ways: swiping selects the tab and tapping
        // moves the pager.
        vp_content.addOnPageChangeListener(this);
    }

    @Override
    public void onPageScrollStateChanged(int position) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the tab bar on the page the user swiped to and restyles the indicators.
        mTabHost.setCurrentTab(position);
        updateTab(mTabHost, position);
    }

    private class OnTabChangedListener implements TabHost.OnTabChangeListener {

        @Override
        public void onTabChanged(String tabId) {
            int position = mTabHost.getCurrentTab();
            // Only the last tab is gated; for example with four tabs, position 3 takes this
            // branch.
            if (position == tabs.size() - 1) {  // 触发了跳转
                // A non-empty stored cookie counts as logged in.
                String mCookie = SettingHelper.get(MainActivity.this, "cookie", "");
                if (StringUtil.isNotNullOrEmpty(mCookie)) {
                    vp_content.setCurrentItem(position);
                    mTabHost.setCurrentTabByTag(tabId);
                    updateTab(mTabHost, position);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, WebViewActivity.class);
                    intent.putExtra("Title", getString(R.string.load));
                    // The login page opens in WebViewActivity with the extra "tab" set to "my";
                    // afterwards the tab selection falls back to previousTab.
                    String url = "https://store.example//login";
                    intent.putExtra("URL", url);
                    intent.putExtra("tab", "my");
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
                    // 未登录时回到之前的标签页
                    mTabHost.setCurrentTab(previousTab);
                }
            } else {
                // Any other tab just moves the pager and restyles the indicators.
                vp_content.setCurrentItem(position);
                mTabHost.setCurrentTabByTag(tabId);
                updateTab(mTabHost, position);
            }


        }

    }

    /**
     * Restyles every indicator: the current tab gets the active colour and the active icon file,
     * the others get the normal ones, and a missing icon file leaves the image that was already
     * there.
     */
    private void updateTab(TabHost tabHost, int position) {
        String normal;
        String active;
        Bitmap drawable;
        File file;
        // Recorded first so that a refused switch to the gated tab can fall back to this position.
        previousTab = position;
        // Indicator children line up with tabs by index, so tabs.get(i) gives the icon names for
        // child i.
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            View view = tabHost.getTabWidget().getChildAt(i);
            TextView tv = view.findViewById(R.id.tab_text_view);

            if (tabHost.getCurrentTab() == i) {
                // 改变当前Tab字体颜色
                tv.setTextColor(this.getResources().getColor(R.color.tab_textcolor));
            } else {
                // 改变其他Tab字体颜色
                tv.setTextColor(this.getResources().getColor(R.color.black1));
            }

            ImageView iv = view.findViewById(R.id.tab_image_view);
            if (tabHost.getCurrentTab() == i) {
                // 改变当前Tab为选中状态
                active = App.getAppHtmlCacheDir() + "/static/images/android/" + tabs.get(i).getActive();
                file = new File(active);
                if (file.exists()) {
                    //判断应用的私有目录是否存在该文件
                    drawable = BitmapFactory.decodeFile(active);
                    iv.setImageBitmap(drawable);
                }
            } else {
                // 其他Tab为未选择状态
                normal = App.getAppHtmlCacheDir() + "/static/images/android/" + tabs.get(i).getNormal();
                file = new File(normal);
                if (file.exists()) {
                    drawable = BitmapFactory.decodeFile(normal);
                    iv.setImageBitmap(drawable);
                }
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 点击返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Post-increment: the first press reads 0 and shows the hint, the second reads 1 and
            // exits, and further presses before the reset fall to default.
            switch (keyBackClickCount++) {
                case 0:
                    Toast.makeText(MainActivity.this, getString(R.string.again), Toast.LENGTH_SHORT).show();
                    // The timer resets the count after 3000 ms, so presses further apart than
                    // three seconds start over; it cancels itself after that one run.
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            keyBackClickCount = 0;
                            timer.cancel();
                        }
                    }, 3000);
                    break;
                case 1:
                    // App.exit is called before finish so that the other registered activities
                    // close as well.
                    App.getInstance().exit();
                    finish();
                    overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
                    break;
                default:
                    break;
            }
            // Back is always consumed here, so the default behaviour of finishing on back never
            // runs.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Version info is fetched on every creation, after the layout and tabs are set up.
        String updaterUrl = "https://store.example/static/version/app.json";
        HttpClientFactory.create().get(updaterUrl, new MessageJsonHttpResponseHandler() {
            @Override
            public void succeed(JSONObject jsonObject) {
                try {
                    // The version sits under "data"; if the key is missing, a JSONException is
                    // logged and nothing is downloaded.
                    JSONObject data = jsonObject.getJSONObject("data");
                    appVersion = new AppVersion();
                    appVersion.parse(data);
                    AppVersion currentAppVersion = Global.getAppVersion();
                    // With a stored version, only the parts whose strings differ are downloaded,
                    // e.g. the same config with a new splash fetches the splash only; with no
                    // stored version, both are fetched.
                    if (currentAppVersion != null) {
                        if (!appVersion.getSplash().equals(currentAppVersion.getSplash())) {
                            //判断是否读取SD卡的权限
                            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                // 未被授权读取SD卡请求读取SD卡
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 99);
                            } else {
                                // 已经被同意读取SD卡
                                downloadSplash();/* 加载Splash更新 */
                            }
                        }
                        if (!appVersion.getConfig().equals(currentAppVersion.getConfig())) {
                            //判断是否读取SD卡的权限
                            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                // 未被授权读取SD卡请求读取SD卡
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 99);
                            } else {
                                // 已经被同意读取SD卡
                                downloadConfig();/* 加载Config更新 */
                            }
                        }
                    } else {
                        //判断是否读取SD卡的权限
                        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            // 未被授权读取SD卡请求读取SD卡
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 99);
                        } else {
                            // 已经被同意读取SD卡
                            downloadConfig();/* 加载Config更新 */
                            downloadSplash();/* 加载Splash更新 */
                        }
                    }
                } catch (JSONException e) {
                    // A parse failure only logs; no download starts and no version is saved.
                    AppLogger.e(e.getMessage());
                }
            }

            // When the version request fails, both zips are fetched anyway, the same as on a first
            // run.
            @Override
            public void fail(String errorMessage) {
                //判断是否读取SD卡的权限
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // 未被授权读取SD卡请求读取SD卡
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 99);
                } else {
                    // 已经被同意读取SD卡
                    downloadConfig();/* 加载Config更新 */
                    downloadSplash();/* 加载Splash更新 */
                }
            }

        });
    }

    public void downloadConfig() {
        try {
            // Offline, the download is skipped with no message; the next creation or a granted
            // permission tries again.
            if (NetworkUtil.isConnected(this)) {
                // 检测网络可用就下载更新
                DownloadersTask downloadersTask = new DownloadersTask(new DownloadersTask.OnDownloadListener() {
                    @Override
                    public void OnCompleted(String path) {
                        // Extraction starts only when the download reports completion, using the
                        // saved zip's path.
                        extractConfig(path);
                    }

                    @Override
                    public void OnFailed(Throwable e) {

                    }

                    @Override
                    public void OnProgress(long current, long total) {

                    }
                });

                // The first argument is the source, the second is the destination file config.zip
                // under Global.getConfigPath().
                downloadersTask.execute("https://store.example/download/app/config"/*zip下载的连接*/, Global.getConfigPath() + "/" + "config.zip");
            }
        } catch (Exception e) {
            AppLogger.d(e.toString());
        }
    }

    public void downloadSplash() {
        try {
            if (NetworkUtil.isConnected(this)) {
                // 检测网络可用就下载更新
                DownloadersTask downloadersTask = new DownloadersTask(new DownloadersTask.OnDownloadListener() {
                    @Override
                    public void OnCompleted(String path) {
                        extractSplash(path);
                    }

                    @Override
                    public void OnFailed(Throwable e) {

                    }

                    @Override
                    public void OnProgress(long current, long total) {

                    }
                });
                // Same flow as downloadConfig, but the zip is saved as splash.zip under
                // Global.getSplashPath().
                downloadersTask.execute("https://store.example/download/app/splash"/*zip下载的连接*/, Global.getSplashPath() + "/" + "splash.zip");
            }
        } catch (Exception e) {
            AppLogger.d(e.toString());
        }
    }

    public void extractConfig(String zipFilePath) {
        // The config zip is unpacked into Global.getItripPath().
        ZipExtractorTask task = new ZipExtractorTask(zipFilePath, Global.getItripPath()/*需要解压的文件目录*/, this, true, new ZipExtractorTask.OnZipExtractorListener() {
            @Override
            public void OnProgress(long current, long total) {

            }

            @Override
            public void OnFailed(Throwable e) {

            }

            @Override
            public void OnCompleted() {
                // The version is committed only after the config is unpacked, so a failed download
                // or extraction leaves the old config string and a later start fetches it again.
                Global.setAppVersion(appVersion);
                AppLogger.e("更新完成");
            }
        });
        task.execute();
    }

    public void extractSplash(String zipFilePath) {
        // The splash zip is unpacked into the same directory as the config.
        ZipExtractorTask task = new ZipExtractorTask(zipFilePath, Global.getItripPath()/*需要解压的文件目录*/, this, true, new ZipExtractorTask.OnZipExtractorListener() {
            @Override
            public void OnProgress(long current, long total) {

            }

            @Override
            public void OnFailed(Throwable e) {

            }

            @Override
            public void OnCompleted() {
                // The "switch" setting is set to true once a new splash has been unpacked.
                SettingHelper.set(App.getContext(), "switch", true);
                // 只有启动图更新时，配置的解压不会保存新版本
                AppVersion current = Global.getAppVersion();
                // The version is stored only when the config did not change; storing it otherwise
                // would mark a config that has not been extracted as current, and it would not be
                // fetched again.
                if (appVersion != null && current != null && appVersion.getConfig().equals(current.getConfig())) {
                    Global.setAppVersion(appVersion);
                }
            }
        });
        task.execute();
    }

    @Override
    public boolean deleteFile(String filePath) {
        File zipFile = new File(filePath);
        if (zipFile.isFile() && zipFile.exists()) {
            return zipFile.delete();
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty result is dropped completely and is not forwarded to the fragment either.
        if (grantResults.length <= 0) {
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The visible WebFragment also gets the result, so its own permission requests work.
        list.get(vp_content.getCurrentItem()).onRequestPermissionsResult(requestCode, permissions, grantResults);

        //判断是否是读取SD卡的权限，是否是用户授予了该项权限
        if (requestCode == 99 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Once code 99 is granted, the config, splash and extract paths are reset to the app
            // dirs before the downloads, because downloading and extracting both read them.
            Global.setItripPath(App.getAppHtmlDir());
            Global.setConfigPath(App.getAppHtmlCacheDir());
            Global.setSplashPath(App.getAppSplashCacheDir());
            downloadConfig();/* 加载Config更新 */
            downloadSplash();/* 加载Splash更新 */
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


}
