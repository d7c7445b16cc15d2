/*
 * Hosts one page of the shop site in a WebView and exposes a JavaScript bridge named "hybrid"
 * through which the page asks for native features such as scanning, camera, albums and files,
 * location, phone calls, the clipboard, pickers, local text storage, uploads, sign-in and
 * sign-out, and payment. Bridge methods run on a WebView background thread, so most of them pack
 * their arguments into a Message for mHandler, which does the work on the thread that owns it.
 * Results go back to the page by loading "javascript:webx.<name>_callback(...)" URLs. Features
 * that need a runtime permission or another activity finish later in onRequestPermissionsResult or
 * onResult, using fields such as phone, cityCode, attachmentUrl and userId that were set before
 * the request was made. The layout and WebView are built once and reused each time the fragment's
 * view is recreated.
 */
package com.welnerio.cl.fh.view.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.welnerio.cl.fh.App;
import com.welnerio.cl.fh.Constants;
import com.welnerio.cl.fh.Global;
import com.welnerio.cl.fh.MainActivity;
import com.welnerio.cl.fh.R;
import com.welnerio.cl.fh.alipay.PayResult;
import com.welnerio.cl.fh.comm.network.http.HttpClientFactory;
import com.welnerio.cl.fh.comm.network.http.MessageJsonHttpResponseHandler;
import com.welnerio.cl.fh.evenbus.EventCenter;
import com.welnerio.cl.fh.evenbus.LogEventCenter;
import com.welnerio.cl.fh.evenbus.WXEntity;
import com.welnerio.cl.fh.listener.ShakeListener;
import com.welnerio.cl.fh.log.AppLogger;
import com.welnerio.cl.fh.model.ActionItem;
import com.welnerio.cl.fh.model.DropItem;
import com.welnerio.cl.fh.model.KeyValuePair;
import com.welnerio.cl.fh.model.PagerDesc;
import com.welnerio.cl.fh.model.Tab;
import com.welnerio.cl.fh.util.ActivityUtil;
import com.welnerio.cl.fh.util.CookieUtils;
import com.welnerio.cl.fh.util.NavigateUtil;
import com.welnerio.cl.fh.util.SettingHelper;
import com.welnerio.cl.fh.util.ShareUtil;
import com.welnerio.cl.fh.util.StringUtil;
import com.welnerio.cl.fh.util.ToastUtil;
import com.welnerio.cl.fh.view.activity.AlbumsActivity;
import com.welnerio.cl.fh.view.activity.AvatarEditorActivity;
import com.welnerio.cl.fh.view.activity.CameraActivity;
import com.welnerio.cl.fh.view.activity.CitysActivity;
import com.welnerio.cl.fh.view.activity.LocationActivity;
import com.welnerio.cl.fh.view.activity.SDCardExplorerActivity;
import com.welnerio.cl.fh.view.activity.SignInActivity;
import com.welnerio.cl.fh.view.activity.WebViewActivity;
import com.welnerio.cl.fh.view.dialog.ConfirmDialog;
import com.welnerio.cl.fh.view.dialog.ContextMenuPopupWindow;
import com.welnerio.cl.fh.view.dialog.DatePickerPopupWindow;
import com.welnerio.cl.fh.view.dialog.DateTimePickerPopupWindow;
import com.welnerio.cl.fh.view.dialog.DlistPickerPopupWindow;
import com.welnerio.cl.fh.view.dialog.PaySelectPopupWindow;
import com.welnerio.cl.fh.view.widget.WebViewEx;
import com.welnerio.cl.fh.zbar.CaptureActivity;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses can override the protected hooks findviews, binddata, setlisteners and loadurl, which
 * onCreateView runs once in that order, and onResult, which receives every activity result before
 * the superclass does.
 */
public class WebFragment extends Fragment  {

    protected static final String ARG_PARAM1 = "param1";

    /**
     * Created in code rather than inflated, added to mLayout, and detached and destroyed in
     * onDestroy; every callback to the page goes through it.
     */
    protected WebViewEx mWebView;
    /**
     * Set by onPause or by the page's resume() bridge call; the next onResume then calls the
     * page's global onResume() once and clears the flag again.
     */
    protected boolean resume = false;
    /**
     * Holds the relative path from the "url" argument until loadurl turns it into the full address
     * that is actually loaded.
     */
    protected String strurl = "";
    protected WebViewClient webViewClient = null;
    protected WebChromeClient webChromeClient = null;
    protected ShakeListener mShakeListener;
    protected int layout_resource_id;
    /**
     * Stays set across onCreateView calls; once it is non-null, setup is skipped and the same
     * view, WebView and page are handed back.
     */
    protected View layout;
    /**
     * Both fields hold the same host activity, captured on the first onCreateView and used later
     * for dialogs, intents and permission requests.
     */
    protected Activity activity;
    protected Activity context;
    /**
     * Number picked from the call menu; it is kept so that the CALL_PHONE permission result can
     * still place the call, and it is cleared after dialing on that path.
     */
    protected String phone = "";
    protected String url = null;
    protected String Cookie = null;
    /**
     * Code passed by the page's locate(), remembered so that location() can be called with it
     * again once the location permission has been granted.
     */
    private String cityCode = "";
    /**
     * True after onPause has switched the WebView to a software layer; the first scroll after that
     * switches back to hardware and clears the flag.
     */
    private boolean softwareLayer = false;
    /**
     * Created in loadurl, so wxsign_in and the WeChat branch of PAY rely on loadurl having run
     * first.
     */
    private IWXAPI api;
    private TextView txt_title;
    private ImageView img_back;
    private FrameLayout mLayout;
    /**
     * attachmentUrl and userId are set by the avatar() bridge call and read when the cropped image
     * returns in onResult, to choose the upload endpoint and the ownerId sent with it.
     */
    private String attachmentUrl = "";
    private String userId = "";
    protected boolean loaded =false;
    private boolean click = false;
    private PagerDesc mPagerDesc;
    /**
     * Read from Global.objectParent in findviews; setopen and setfinishandopen compare URLs
     * against each tab's URL so that a tab page switches MainActivity to that tab instead of
     * opening a new WebView.
     */
    List<Tab> tabs;

    /**
     * Message.what codes for mHandler. Its if/else chain tests them in order and acts on the first
     * match, so the codes it handles must stay distinct from one another.
     */
    protected static final int JUMP_TO_MAIN = 1000;
    protected static final int IMAGE = 1001;
    protected static final int GOBACK = 1005;
    protected static final int NAVIGATE = 1006;
    protected static final int LSAVE = 1007;
    protected static final int LRM = 1008;
    protected static final int LOPEN = 1009;
    protected static final int CALL = 1010;
    protected static final int GEOLOCATE = 1011;
    protected static final int SLIDEOVER = 1012;
    protected static final int COOKIES = 1024;
    protected static final int SIGNOUT = 1025;
    protected static final int UPLOAD = 1022;
    /**
     * Permission request codes; onRequestPermissionsResult branches on them to resume the action
     * that was waiting for the permission.
     */
    protected static final int PERMISSIONS_REQUEST_CAMERA = 100;
    protected static final int PERMISSIONS_REQUEST_LOCATION = 101;
    protected static final int PERMISSIONS_REQUEST_WRITE = 102;
    protected static final int PERMISSIONS_REQUEST_FILE = 103;
    protected static final int PERMISSIONS_REQUEST_CALL = 104;
    protected static final int PERMISSIONS_REQUEST_ADDRESS = 105;
    protected static final int PERMISSIONS_REQUEST_AVATAR = 107;

    /**
     * Handler codes for bridge calls that only this class handles.
     */
    private static final int CLEAR = 1023;
    private static final int DATE = 1017;
    private static final int DATETIME = 1018;
    private static final int DROPDOWN = 1019;
    private static final int COPY = 1020;
    private static final int PASTE = 1021;
    private static final int WXPAY = 1010;
    /**
     * PAY is the handler code for pay(); SDK_PAY_FLAG is the what set on messages to payHandler,
     * which handles every message it receives without checking what.
     */
    private static final int PAY = 1031;
    private static final int SDK_PAY_FLAG = 1;

    private RelativeLayout load;

    protected static final String APP_CACAHE_DIRNAME = "/webcache";

    /**
     * Activity request codes; onResult maps each one to the webx callback that receives that
     * activity's result.
     */
    protected static final int REQUEST_CHANAGE_IMAGE = 11;
    protected static final int REQUEST_CHANAGE_FILE = 12;
    protected static final int REQUEST_CHANAGE_CAMERA = 13;
    protected static final int REQUEST_CHANAGE_SCAN = 14;
    protected static final int REQUEST_CHANAGE_ADDRESS = 15;
    protected static final int REQUEST_CHANAGE_LOCATION = 16;
    protected static final int REQUEST_CHANAGE_AVATAR = 17;


    /**
     * The framework uses this constructor to recreate the fragment from saved state; the URL then
     * comes back through getArguments().
     */
    public WebFragment() {
        // Required empty public constructor
    }

    /**
     * The parameter is not read; layout_resource_id is always set to R.layout.fragment_web.
     */
    @SuppressLint("ValidFragment")
    public WebFragment(int layoutResourceId) {
        layout_resource_id = R.layout.fragment_web;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment WebFragment.
     */
    public static WebFragment newInstance(String url) {
        // The url is expected to be a path relative to the site, because loadurl puts the site
        // origin in front of it; for example "/cart" is loaded as origin + "/cart?sbHeight=N".
        WebFragment fragment = new WebFragment(R.layout.fragment_web);
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Builds everything on the first call only; on later calls it removes the cached layout from
     * its old parent so that it can be returned again, because a View can have only one parent.
     */
    @SuppressLint("AddJavascriptInterface")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (layout == null) {
            context = getActivity();
            activity = this.getActivity();
            // Inflated with no root, so no container layout params are applied here; the framework
            // attaches the returned view itself.
            layout = activity.getLayoutInflater().inflate(
                    R.layout.fragment_web, null);
            mLayout = layout.findViewById(R.id.web_layout);
            load = layout.findViewById(R.id.loadv);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);

            // The WebView is created in code and fills web_layout through MATCH_PARENT params,
            // instead of being declared in the layout file.
            mWebView = new WebViewEx(getContext());
            mWebView.setLayoutParams(params);

            mWebView.setHorizontalScrollBarEnabled(false);//水平不显示拖动条
            mWebView.setVerticalScrollBarEnabled(false);//垂直不显示拖动条
            mLayout.addView(mWebView);
            // Page script reaches JsInterface as window.hybrid. Its methods run on a WebView
            // thread, which is why most of them post to mHandler instead of touching views.
            mWebView.addJavascriptInterface(new JsInterface(), "hybrid");
            // Downloads are not saved here; MyWebViewDownLoadListener hands the URL to another app
            // through ACTION_VIEW.
            mWebView.setDownloadListener(new MyWebViewDownLoadListener());
            mWebView.setWlistener(new WebViewEx.OnWebListener() {
                @Override
                public void webstart() {
                }

                @Override
                public void webfinish() {
                }
            });
            // The order matters: findviews sets img_back and tabs, which setlisteners and the URL
            // helpers use; binddata reads strurl; loadurl completes strurl, loads it and creates
            // api.
            findviews();
            binddata();
            setlisteners();
            loadurl();
            mWebView.setOnScrollChangeListener(new WebViewEx.OnScrollChangeListener() {
                @Override
                public void onScrollChanged(int x, int y, int oldx, int oldy) {
                    // The layer type is switched back only once per pause, because softwareLayer
                    // stops setLayerType from being called on every scroll event.
                    if (softwareLayer && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                        softwareLayer = false;
                    }
                }

                @Override
                public void onPageTop(int x, int y, int oldx, int oldy) {
                }

                @Override
                public void onPageEnd(int x, int y, int oldx, int oldy) {
                }
            });
        } else {
            // Detach from the previous container before returning; otherwise adding the cached
            // layout to the new one would fail because the view still has a parent.
            ViewGroup parent = (ViewGroup) layout.getParent();
            if (parent != null) {
                parent.removeView(layout);
            }
        }
        return layout;
    }

    /**
     * Reads a whole file from app-private storage through openFileInput and hands its text to
     * webx.template_callback. An empty name, a missing file or a read error calls the callback
     * with no argument instead.
     */
    private void read(String name) {
        if (StringUtil.isNotNullOrEmpty(name)) {
            try {
                FileInputStream inputStream = getActivity().openFileInput(
                        name);
                // The file is copied in 1 KB chunks into memory and then decoded with the platform
                // default charset.
                byte[] bytes = new byte[1024];
                ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
                int len;
                while ((len = inputStream.read(bytes)) != -1) {
                    arrayOutputStream.write(bytes, 0, len);
                }
                inputStream.close();
                arrayOutputStream.close();
                String json = new String(arrayOutputStream.toByteArray());
                mWebView.loadUrl("javascript:webx.template_callback('" + json + "')");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                mWebView.loadUrl("javascript:webx.template_callback()");
            } catch (IOException e) {
                e.printStackTrace();
                mWebView.loadUrl("javascript:webx.template_callback()");
            }
        } else {
            mWebView.loadUrl("javascript:webx.template_callback()");
        }
    }

    /**
     * Registers with EventBus here, which pairs with the unregister in onDestroy. The title bar is
     * hidden, but its view is still used as the anchor for popups and navigation.
     */
    protected void findviews() {
        // Global.objectParent must already be set when the view is first created, since getTabs is
        // called on it here.
        tabs=Global.objectParent.getTabs();
        //注册事件
        EventBus.getDefault().register(this);
        layout.findViewById(R.id.layout_title).setVisibility(View.GONE);
        txt_title = layout.findViewById(R.id.tv_title);
        img_back = layout.findViewById(R.id.iv_titlebar_left);
        img_back.setVisibility(View.VISIBLE);
    }

    protected void binddata() {
        // strurl is null when the fragment was created without arguments.
        strurl = getArguments() != null ? getArguments().getString("url") : null;
    }

    protected void setlisteners() {
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow steps back through the WebView history first and finishes the
                // activity only when there is no earlier page.
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    ActivityUtil.finish(context);
                }
            }
        });

        // Returning true consumes long presses, so the WebView shows no text-selection or context
        // menu.
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                return true; //禁止长按
            }
        });

    }


    /**
     * Copies the cookie string shared with native HTTP calls into the WebView cookie store before
     * loading, so the page request carries the same session.
     */
    protected void loadurl() {
        // Each "name=value" segment is stored separately; for example "a=1; b=2" sets "a=1" and "
        // b=2".
        String[] cookies = HttpClientFactory.Cookie.split(";");

        for (String cookie :
                cookies) {
            CookieManager.getInstance().setCookie("https://shop.example/", cookie);
        }
        // For example a path "/cart" becomes origin + "/cart", and injectIsParams then adds the
        // sbHeight query parameter.
        strurl = "https://shop.example" + strurl;
        strurl=injectIsParams(strurl);
        mWebView.loadUrl(strurl);
        // The WeChat handle is created after the page starts loading; until this line runs, api is
        // null.
        api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID");
        api.registerApp("YOUR_WX_APP_ID");
    }

    /**
     * Opens CitysActivity only when the network or GPS provider is enabled, passing a non-empty
     * code as the preselection; its result returns as REQUEST_CHANAGE_LOCATION and goes to
     * webx.locate_callback. If neither provider is on, the user is asked to open location
     * settings.
     */
    public void location(String code) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Intent intent = new Intent(context, CitysActivity.class);
            if (StringUtil.isNotNullOrEmpty(code))
                intent.putExtra("code", code);
            startActivityForResult(intent, REQUEST_CHANAGE_LOCATION);
        } else {
            final ConfirmDialog confirmDialog = new ConfirmDialog(context, getString(R.string.location_service));
            confirmDialog.setBtnOkLinstener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // The catch shows a toast when no activity can open the location settings
                        // screen.
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    } catch (Exception ex) {
                        ToastUtil.showShortToast(getString(R.string.location_error1));
                    }
                    confirmDialog.dismiss();
                }
            });
            confirmDialog.show();
        }

    }


    /**
     * Removes the session in four places, the WebView cache, the WebView cookies, the saved
     * "cookie" setting and HttpClientFactory.Cookie, so neither the page nor native requests keep
     * it. It then calls App.getInstance().finish() and opens the login page in a new
     * WebViewActivity.
     */
    protected void sign_out() {
        mWebView.clearCache(true);
        CookieManager.getInstance().removeAllCookie();
        SettingHelper.remove(context,"cookie");
        String url = "https://shop.example//login";
        HttpClientFactory.Cookie ="";
        App.getInstance().finish();

        ActivityUtil.start(context, WebViewActivity.class, new KeyValuePair("Title", getString(R.string.load)), new KeyValuePair("URL", url));

    }


    /**
     * Called directly from the bridge thread; it calls App.getInstance().finish() and then starts
     * SignInActivity.
     */
    protected void sign_in() {
        App.getInstance().finish();
        ActivityUtil.start(context,SignInActivity.class);
    }

    /**
     * Asks for confirmation first; App.exit runs only when the user presses OK.
     */
    protected void exit_to() {
        String msg = App.string(R.string.sure_exit);
        final ConfirmDialog confirmDialog = new ConfirmDialog(context, msg);
        confirmDialog.setBtnOkLinstener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                App.getInstance().exit();
                confirmDialog.dismiss();
            }
        });
        confirmDialog.show();
    }

    /**
     * Only RESULT_OK results are handled; cancelled pickers send nothing back to the page. List
     * extras are passed as ArrayList.toString text, for example "[/a.jpg, /b.jpg]".
     */
    protected void onResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CHANAGE_IMAGE: {
                    ArrayList<String> paths = data
                            .getStringArrayListExtra("images");
                    mWebView.loadUrl("javascript:webx.imgup_callback('" + paths + "')");
                    break;
                }
                case REQUEST_CHANAGE_FILE: {
                    ArrayList<String> paths = data
                            .getStringArrayListExtra("files");
                    mWebView.loadUrl("javascript:webx.fileup_callback('" + paths + "')");
                    break;
                }
                case REQUEST_CHANAGE_CAMERA: {
                    String path = data
                            .getStringExtra("path");
                    mWebView.loadUrl("javascript:webx.camera_callback('" + path + "')");

                    break;
                }
                case REQUEST_CHANAGE_SCAN: {
                    String result = data.getStringExtra("result");
                    // The scanned text goes through escapeJs before it is placed inside the quoted
                    // JavaScript argument.
                    mWebView.loadUrl("javascript:webx.scan_callback('" + WebViewActivity.escapeJs(result) + "')");

                    break;
                }
                case REQUEST_CHANAGE_ADDRESS: {
                    String result = data.getStringExtra("location");
                    mWebView.loadUrl("javascript:webx.geolocate_callback('" + result + "')");

                    break;
                }
                case REQUEST_CHANAGE_LOCATION: {
                    String result = data.getStringExtra("location");
                    mWebView.loadUrl("javascript:webx.locate_callback('" + result + "')");
                    break;
                }
                // Uploads the cropped image as "upfile" with ownerId to the attachmentUrl saved by
                // avatar(). On success it passes the id of the first element of the response's
                // "data" array to webx.avatar_callback.
                case REQUEST_CHANAGE_AVATAR: {
                    String file = data.getStringExtra("crop_image");
                    try {
                        RequestParams params = new RequestParams();
                        params.put("upfile", new File(file));
                        params.put("ownerId", userId);

                        HttpClientFactory.uploader().post(attachmentUrl,params, new MessageJsonHttpResponseHandler() {
                            @Override
                            public void succeed(JSONObject response) {
                                ToastUtil.showShortToast("上传成功");

                                try {
                                    JSONArray attachments = response.getJSONArray("data");
                                    // An empty or missing "data" array throws JSONException, which
                                    // is only printed, so in that case the page gets no avatar
                                    // callback.
                                    JSONObject attachment = attachments.getJSONObject(0);
                                    mWebView.loadUrl("javascript:webx.avatar_callback('"+attachment.getString("id")+"')");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void fail(String message) {
                                ToastUtil.showShortToast("上传失败");
                            }
                        });
                    } catch (Exception ex) {
                        AppLogger.e(ex);
                    }
                }
                // This break ends the avatar case after the upload request has been queued; the
                // upload result arrives later in the handler.
                break;
            }
        }

    }


    /**
     * Tab URLs win: the URL matches tab i if it equals, ends with, or contains that tab's URL
     * followed by "?". For example, with a tab "/home", the URL "/home?x=1" restarts MainActivity
     * on tab i and finishes this activity. Any other URL opens in a new WebViewActivity.
     */
    protected void setopen(String url) {
        for (int i = 0; i < tabs.size(); i++) {
            if (url.equals(tabs.get(i).getUrl()) || url.endsWith(tabs.get(i).getUrl()) || url.contains(tabs.get(i).getUrl()+"?")) {
                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("tab", i);
                startActivity(intent);
                context.finish();
                return;
            }
        }
        // Relative URLs get the site origin; both "cart" and "/cart" become origin + "/cart".
        if (!(url.startsWith("http://") || url.startsWith("https://"))) {
            if (url.startsWith("/")) url = "https://shop.example" + url;
            else url = "https://shop.example" + "/" + url;
        }
        ActivityUtil.start(context, WebViewActivity.class, new KeyValuePair("Title", getString(R.string.load)), new KeyValuePair("URL", url));
    }


    /**
     * Does the same as setopen, but after opening a non-tab page it also finishes the current
     * activity, so going back skips this page.
     */
    protected void setfinishandopen(String url) {
        for (int i = 0; i < tabs.size(); i++) {
            if (url.equals(tabs.get(i).getUrl()) || url.endsWith(tabs.get(i).getUrl()) || url.contains(tabs.get(i).getUrl()+"?")) {
                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("tab", i);
                startActivity(intent);
                context.finish();
                return;
            }
        }
        if (!(url.startsWith("http://") || url.startsWith("https://"))) {
            if (url.startsWith("/")) url = "https://shop.example" + url;
            else url = "https://shop.example" + "/" + url;
        }
        ActivityUtil.start(context, WebViewActivity.class, new KeyValuePair("Title", getString(R.string.load)), new KeyValuePair("URL", url));

        ActivityUtil.finish(context);
    }

    /**
     * A Handler built with Handler.Callback uses the Looper of the thread that creates the
     * fragment, so the bridge work below runs there and not on the WebView's bridge thread. It
     * always returns false, so Handler.handleMessage, which does nothing by default, also runs.
     */
    public Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == GOBACK) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    ActivityUtil.finish(context);
                }
            } else if (msg.what == COOKIES) {
                // Cookie, target url and type come from the page's cookies() call; setcookies
                // decides whether to reload or only answer the page.
                String cookie = msg.getData().getString("cookie");
                String url = msg.getData().getString("url");
                String type = msg.getData().getString("type");
                setcookies(cookie, url,type);
            } else if (msg.what == SIGNOUT) {
                sign_out();
            } else if (msg.what == CLEAR) {
                // Clears the WebView cache and removes the saved "app_version" setting; a failure
                // there is only logged, and the page is told the clear succeeded either way.
                mWebView.clearCache(true);
                try {
                    SettingHelper.remove(context,"app_version");
                } catch (Exception ex) {
                    AppLogger.e(ex.getMessage());
                }
                mWebView.loadUrl("javascript:webx.clearCache_callback('清除成功')");
            } else if (msg.what == NAVIGATE) {
                // Starts map navigation to latlng, labelled with name, anchored on the hidden
                // title bar.
                String latlng = msg.getData().getString("latlng");
                String address = msg.getData().getString("name");
                NavigateUtil.navigate(context,
                        layout.findViewById(R.id.layout_title), latlng,
                        address);
            } else if (msg.what == LSAVE) {
                // Saves value as name + ".txt" in the app storage directory, creating that
                // directory first. Any failure, including a name that storageFile rejects, is
                // reported to the page as a failure message.
                String name = msg.getData().getString("name");
                String value = msg.getData().getString("value");
                try {
                    String path = App.getAppStorageDir();

                    File storageDir = new File(path);
                    if (!storageDir.exists()) {
                        // 文件夹不存在则创建文件夹
                        storageDir.mkdirs();
                    }

                    // storageFile returns null for names that would leave the storage directory,
                    // such as "../x"; that null is turned into an IOException so the shared catch
                    // reports it.
                    File file = storageFile(name);
                    if (file == null) {
                        throw new IOException("invalid name");
                    }
                    // The try-with-resources closes the stream even when write throws; value is
                    // encoded with the platform default charset.
                    try (FileOutputStream os = new FileOutputStream(file)) {
                        os.write(value.getBytes());
                    }
                    mWebView.loadUrl("javascript:webx.lsave_callback('保存成功')");
                } catch (Exception ex) {
                    mWebView.loadUrl("javascript:webx.lsave_callback('保存失败')");
                }

            } else if (msg.what == LRM) {
                // Deletes only a regular file inside the storage directory; an invalid name or a
                // missing file gives the failure message.
                String name = msg.getData().getString("name");
                File target = storageFile(name);
                if (target != null && deleteFile(target.getPath())) {
                    mWebView.loadUrl("javascript:webx.lrm_callback('删除成功')");
                } else {
                    mWebView.loadUrl("javascript:webx.lrm_callback('删除失败，可能内容已不存在！')");
                }
            } else if (msg.what == LOPEN) {
                // An invalid name yields an empty string. The file's lines are joined without line
                // breaks and then escaped, since they go into a quoted JavaScript string.
                String name = msg.getData().getString("name");
                File target = storageFile(name);
                String json = target != null ? getFileFromSD(target.getPath()) : "";
                mWebView.loadUrl("javascript:webx.lopen_callback('" + WebViewActivity.escapeJs(json) + "')");
            } else if (msg.what == CALL) {
                String phoneno = msg.getData().getString("phoneno");
                calls(phoneno);
            } else if (msg.what == GEOLOCATE) {
                // Without fine location permission it requests it under
                // PERMISSIONS_REQUEST_ADDRESS, and onRequestPermissionsResult calls geolocation()
                // on grant.
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(context, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ADDRESS);
                } else {
                    geolocation();
                }
            } else if (msg.what == DATE) {
                // The picker starts from the given date string; the chosen value goes to
                // webx.datepicker_callback.
                String date = msg.getData().getString("date");
                DatePickerPopupWindow.build(context, date, value -> mWebView.loadUrl("javascript:webx.datepicker_callback('" + value + "')"))
                        .show(layout.findViewById(R.id.layout_title));
            } else if (msg.what == DATETIME) {
                String datetime = msg.getData().getString("datetime");
                DateTimePickerPopupWindow.build(context, datetime, value -> mWebView.loadUrl("javascript:webx.datetimepicker_callback('" + value + "')"))
                        .show(layout.findViewById(R.id.layout_title));
            } else if (msg.what == DROPDOWN) {
                // items must be a JSON object that DropItem.list turns into the choices; the
                // chosen item's value goes to webx.dropdown_callback. Malformed JSON is only
                // printed and shows no popup.
                String items = msg.getData().getString("items");
                String current = msg.getData().getString("current");
                String name = msg.getData().getString("name");
                try {
                    List<DropItem> list = new DropItem().list(new JSONObject(items));
                    if (list != null && list.size() > 0) {
                        int index = 0;
                        // current is used as the start index only if it has 1 to 9 digits, with an
                        // optional minus, so it always fits an int: "3" gives 3, while "abc", an
                        // empty string or "1234567890" give 0.
                        if (StringUtil.isNotNullOrEmpty(current) && current.matches("-?\\d{1,9}")) {
                            index = Integer.parseInt(current);
                        }
                        DlistPickerPopupWindow.getListWindow(context, list, index, name, item -> mWebView.loadUrl("javascript:webx.dropdown_callback('" + item.getValue() + "')"))
                                .show(layout.findViewById(R.id.layout_title));
                    } else {
                        // An empty list shows an error toast instead of an empty picker.
                        ToastUtil.showLongToast(getString(R.string.error));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (msg.what == COPY) {
                // Puts the text on the clipboard as plain text labelled "text" and confirms with a
                // toast; the page gets no callback.
                String text = msg.getData().getString("text");
                ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("text", text));
                ToastUtil.showShortToast("复制成功");
            } else if (msg.what == PASTE) {
                // Only the first clip item is used, coerced to text and escaped for the JavaScript
                // string; an empty clipboard shows a toast instead.
                ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData data = cm.getPrimaryClip();
                if (data != null && data.getItemCount() > 0) {
                    ClipData.Item item = data.getItemAt(0);
                    mWebView.loadUrl("javascript:webx.paste_callback('" + WebViewActivity.escapeJs(item.coerceToText(context).toString()) + "')");
                } else {
                    ToastUtil.showShortToast(getString(R.string.parse_not));
                }
            } else if (msg.what == UPLOAD) {
                // All local paths are sent together under "upfile" to the page's URL. A null files
                // array does nothing and sends no callback; the fail message is passed to the page
                // as it is.
                String url = msg.getData().getString("url");
                String[] files = msg.getData().getStringArray("files");
                if (files != null) {
                    try {
                        RequestParams params = new RequestParams();
                        File[] upfiles = new File[files.length];
                        for (int i = 0; i < files.length; i++) upfiles[i] = new File(files[i]);
                        params.put("upfile", upfiles);
                        HttpClientFactory.uploader().post(url, params, new MessageJsonHttpResponseHandler() {
                            @Override
                            public void succeed(JSONObject response) {
                                mWebView.loadUrl("javascript:webx.upload_callback('上传成功')");
                            }

                            @Override
                            public void fail(String message) {
                                mWebView.loadUrl("javascript:webx.upload_callback('" + message + "')");
                            }
                        });
                    } catch (Exception ex) {
                        AppLogger.e(ex);
                    }
                }
            } else if (msg.what == PAY) {
                // The popup offers the payment choices, given whether WeChat is installed and
                // supported. Choosing "alipay" fetches order data from
                // Constants.getAlipayURL(type), and any other choice from
                // Constants.getWxpayURL(type), both with the order id as "oid".
                String oid = msg.getData().getString("id");
                String type = msg.getData().getString("type");
                PaySelectPopupWindow.build(context, new PaySelectPopupWindow.OnClickListener() {
                    @Override
                    public void payselect(String payment) {
                        boolean alipay = "alipay".equals(payment);
                        RequestParams params = new RequestParams();
                        params.put("oid", oid);
                        HttpClientFactory.create().get(alipay ? Constants.getAlipayURL(type) : Constants.getWxpayURL(type), params, new MessageJsonHttpResponseHandler() {
                            @Override
                            public void succeed(JSONObject response) {
                                try {
                                    if (alipay) {
                                        // The order string is URL-decoded and then followed by the
                                        // response's "data" if present, otherwise by "&sign=" and
                                        // the URL-encoded sign. For example, order "a%3D1" with
                                        // sign "x/y" and no data gives "a=1&sign=x%2Fy".
                                        String order = response.optString("orderInfo");
                                        String sign = "&sign=" + URLEncoder.encode(response.optString("sign"), "UTF-8");
                                        String orderInfo = URLDecoder.decode(order, "UTF-8") + response.optString("data", sign);
                                        // payV2 is run on a new thread, away from the handler's
                                        // thread, because it waits for the payment screen; its
                                        // result map is posted to payHandler.
                                        new Thread(() -> {
                                            Message result = new Message();
                                            result.what = SDK_PAY_FLAG;
                                            result.obj = new PayTask(context).payV2(orderInfo, true);
                                            payHandler.sendMessage(result);
                                        }).start();
                                    } else {
                                        // Every PayReq field comes from the response's "data"
                                        // object; a missing field throws JSONException, which
                                        // shows the retry toast. The WeChat result returns through
                                        // EventBus in onMessageEvent.
                                        JSONObject data = response.getJSONObject("data");
                                        PayReq req = new PayReq();
                                        req.appId = data.getString("appid");
                                        req.partnerId = data.getString("partnerid");
                                        req.prepayId = data.getString("prepayid");
                                        req.nonceStr = data.getString("noncestr");
                                        req.timeStamp = data.getString("timestamp");
                                        req.packageValue = data.getString("package");
                                        req.sign = data.getString("sign");
                                        api.sendReq(req);
                                    }
                                } catch (Exception ex) {
                                    AppLogger.d(ex.toString());
                                    ToastUtil.showShortToast("支付异常，请重试");
                                }
                            }

                            @Override
                            public void fail(String message) {
                                ToastUtil.showShortToast("支付异常，请重试");
                            }
                        });
                    }

                    @Override
                    public void notpay() {
                        // Closing the popup without paying reports "nopay" to the page right away.
                        mWebView.loadUrl("javascript:webx.pay_callback('nopay','取消支付')");
                    }
                }, isWXAppInstalledAndSupported()).show(layout.findViewById(R.id.layout_title));
            }
            return false;
        }
    });


    /**
     * Receives the result map of payV2 from the payment thread and reports it to the page; a
     * result status of "9000" counts as paid, and any other status as failed.
     */
    private Handler payHandler = new Handler(msg -> {
        PayResult payResult = new PayResult((Map<String, String>) msg.obj);
        boolean paid = TextUtils.equals(payResult.getResultStatus(), "9000");
        mWebView.loadUrl("javascript:webx.pay_callback('alipay','" + (paid ? "支付成功" : "支付失败") + "')");
        return true;
    });

    /**
     * 微信支付回调
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventCenter event) {
        // Delivered on the main thread through EventBus; event code 1 counts as paid, and every
        // other code as failed.
        mWebView.loadUrl("javascript:webx.pay_callback('wxpay','" + (event.getEventCode() == 1 ? "支付成功" : "支付失败") + "')");
    }

    //调用android系统的api打电话，真机操作
    public void calls(String phones) {
        String[] items = phones.split(";");
        if (items.length > 0) {
            ContextMenuPopupWindow mPopupWindow = new ContextMenuPopupWindow(context);
            for (String item : items) {
                if (StringUtil.isNotNullOrEmpty(item)) {
                    ActionItem actionItem = new ActionItem(context, item);
                    actionItem.setTag(item);
                    mPopupWindow.addAction(actionItem);
                }
            }
            mPopupWindow.show(layout.findViewById(R.id.layout_title));
            mPopupWindow.setItemOnClickListener(new ContextMenuPopupWindow.OnItemOnClickListener() {
                @Override
                public void onItemClick(final ActionItem item, final int position, final String result) {
                    // The number is stored in phone first, so the CALL_PHONE permission result can
                    // still dial it after the asynchronous request.
                    phone = (String) item.getTag();
                    if (StringUtil.isNotNullOrEmpty(phone)) {
                        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.CALL_PHONE) !=
                                PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(context, new String[]{android.Manifest.permission.CALL_PHONE}, PERMISSIONS_REQUEST_CALL);
                        } else {
                            Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
                            startActivity(phoneIntent);
                        }
                    }
                }
            });
        } else {
            ToastUtil.showShortToast("没有可拨打的电话!");
            return;
        }
    }


    // 删除指定文件
    public boolean deleteFile(String filePath) {
        File file = new File(filePath);
        if (file.isFile() && file.exists()) {
            return file.delete();
        } else {
            return false;
        }
    }


    @Override
    public void onStop(){
        super.onStop();
        mWebView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();
        if (resume) {
            mWebView.loadUrl("javascript:onResume()");
            resume=false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebView.onPause();
        resume = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);//关闭硬件加速
            softwareLayer = true;
        }
    }


    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (mShakeListener != null) {
            mShakeListener.stop();
        }
        super.onDestroy();
        if (mWebView != null) {
            mWebView.clearHistory();

            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            mWebView.destroy();
        }
    }


    /**
     * Both setters only store the client in the field.
     */
    public void setWebViewClient(WebViewClient wvClient) {
        webViewClient = wvClient;
    }

    public void setWebChromeClient(WebChromeClient wvClient) {
        this.webChromeClient = wvClient;
    }

    /**
     * The fragment's own handling runs before the superclass call, so subclasses that override
     * onResult see the result first.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        onResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 选择图片
     */
    public void initimage() {
        startActivityForResult(new Intent(context, AlbumsActivity.class),
                REQUEST_CHANAGE_IMAGE);
    }

    /**
     * 选择文件
     */
    public void initfile() {
        // Starts the file browser; the selected paths return under "files" as
        // REQUEST_CHANAGE_FILE.
        startActivityForResult(new Intent(context, SDCardExplorerActivity.class),
                REQUEST_CHANAGE_FILE);
    }


    /**
     * 设置头像
     */
    public void initavater() {
        // Starts the avatar editor; the cropped file path returns as "crop_image" and is uploaded
        // in onResult.
        Intent intent = new Intent(context, AvatarEditorActivity.class);
        startActivityForResult(intent,
                REQUEST_CHANAGE_AVATAR);
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLogMessageEvent(LogEventCenter<WXEntity> event) {
        if (event != null) {
            switch (event.getEventCode()) {
                case 0: {//授权成功
                    mWebView.loadUrl("javascript:webx.wxlogin_callback('"+event.getData().getCode()+"')");
                    break;
                }
                case 1: {//授权失败
                    ToastUtil.showShortToast("登录失败");
                    break;
                }
                case 2: {//授权取消
                    ToastUtil.showShortToast("登录取消");
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_CAMERA) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(getContext(), CameraActivity.class);
                startActivityForResult(intent, REQUEST_CHANAGE_CAMERA);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    final ConfirmDialog confirmDialog = new ConfirmDialog(getContext(), getString(R.string.take_photo_need_camera_permissions));
                    confirmDialog.setBtnOkLinstener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA);
                            }
                            confirmDialog.dismiss();
                        }
                    });
                    confirmDialog.show();
                } else {
                    ToastUtil.showLongToast(getString(R.string.take_photo_need_camera_permissions));
                }

            }
        } else if (requestCode == PERMISSIONS_REQUEST_LOCATION) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                location(cityCode);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    final ConfirmDialog confirmDialog = new ConfirmDialog(context, getString(R.string.location_permissions));
                    confirmDialog.setBtnOkLinstener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(context, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                    PERMISSIONS_REQUEST_LOCATION);
                            confirmDialog.dismiss();
                        }
                    });
                    confirmDialog.show();
                } else {
                    ToastUtil.showLongToast(getString(R.string.location_permissions_1));
                }

            }
        } else if (requestCode == PERMISSIONS_REQUEST_WRITE) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initimage();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    final ConfirmDialog confirmDialog = new ConfirmDialog(context, getString(R.string.store_permissions));
                    confirmDialog.setBtnOkLinstener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(context, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    PERMISSIONS_REQUEST_WRITE);
                            confirmDialog.dismiss();
                        }
                    });
                    confirmDialog.show();
                } else {
                    ToastUtil.showLongToast(getString(R.string.store_permissions_1));
                }

            }

        } else if (requestCode == PERMISSIONS_REQUEST_FILE) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initfile();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    final ConfirmDialog confirmDialog = new ConfirmDialog(context, getString(R.string.store_permissions));
                    confirmDialog.setBtnOkLinstener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(context, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    PERMISSIONS_REQUEST_FILE);
                            confirmDialog.dismiss();
                        }
                    });
                    confirmDialog.show();
                } else {
                    ToastUtil.showLongToast(getString(R.string.store_permissions_1));
                }
            }

        } else if (requestCode == PERMISSIONS_REQUEST_CALL) {
            // Dials the number saved by calls() and clears it so it is not dialed twice; if none
            // is saved, a retry toast is shown.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (StringUtil.isNotNullOrEmpty(phone)) {
                    Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
                    startActivity(phoneIntent);
                    phone = "";
                } else {
                    ToastUtil.showShortToast("拨打电话无效，请重试");
                }


            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.CALL_PHONE)) {
                    final ConfirmDialog confirmDialog = new ConfirmDialog(context, getString(R.string.call_permissions));
                    confirmDialog.setBtnOkLinstener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(context, new String[]{android.Manifest.permission.CALL_PHONE},
                                    PERMISSIONS_REQUEST_CALL);
                            confirmDialog.dismiss();
                        }
                    });
                    confirmDialog.show();
                } else {
                    ToastUtil.showLongToast(getString(R.string.call_permissions_1));
                }

            }
        } else if (requestCode == PERMISSIONS_REQUEST_ADDRESS) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                geolocation();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    final ConfirmDialog confirmDialog = new ConfirmDialog(context, getString(R.string.location_permissions));
                    confirmDialog.setBtnOkLinstener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(context, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                    PERMISSIONS_REQUEST_ADDRESS);
                            confirmDialog.dismiss();
                        }
                    });
                    confirmDialog.show();
                } else {
                    ToastUtil.showLongToast(getString(R.string.location_permissions_1));
                }

            }
        } else if (requestCode == PERMISSIONS_REQUEST_AVATAR && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initavater();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Resolves name + ".txt" against the canonical storage directory and returns null unless the
     * result lies inside it. "notes" gives base/notes.txt, while "../x" resolves to the parent
     * directory and is rejected; an IOException also returns null.
     */
    private File storageFile(String name) {
        try {
            File base = new File(App.getAppStorageDir()).getCanonicalFile();
            File file = new File(base, name + ".txt").getCanonicalFile();
            // The separator is appended so that a sibling with the same prefix fails the test:
            // with base "/data/s", "/data/s2/x.txt" starts with "/data/s" but not with "/data/s/".
            if (!file.getPath().startsWith(base.getPath() + File.separator)) {
                return null;
            }
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Joins the file's lines without line breaks, so "a\nb" becomes "ab"; on any error it returns
     * whatever was read before the failure, possibly an empty string.
     */
    private String getFileFromSD(String path) {
        String result = "";
        try (FileInputStream f = new FileInputStream(path);
             BufferedReader bis = new BufferedReader(new InputStreamReader(f))) {
            String line = "";
            while ((line = bis.readLine()) != null) {
                result += line;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Creates and registers a separate API instance on each call; the result is true only when
     * WeChat is installed and supports the SDK API.
     */
    private boolean isWXAppInstalledAndSupported() {
        IWXAPI msgApi = WXAPIFactory.createWXAPI(this.context, "YOUR_WX_APP_ID");
        // 将该app注册到微信
        msgApi.registerApp("YOUR_WX_APP_ID");
        return msgApi.isWXAppInstalled() && msgApi.isWXAppSupportAPI();
    }

    /**
     * 微信登陆
     */
    private void wxsign_in() {
        // Sends an authorisation request with the "snsapi_userinfo" scope through api, which
        // loadurl must have created; onLogMessageEvent forwards the resulting code to the page
        // when such an event arrives.
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_微信登录";
        api.sendReq(req);
    }


    /**
     * 获取当前定位
     */
    protected void geolocation() {
        // Works like location(), but opens LocationActivity with REQUEST_CHANAGE_ADDRESS, and its
        // "location" extra goes to webx.geolocate_callback.
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Intent intent = new Intent(getActivity(), LocationActivity.class);
            startActivityForResult(intent, REQUEST_CHANAGE_ADDRESS);
        } else {
            final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), getString(R.string.location_service));
            confirmDialog.setBtnOkLinstener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    } catch (Exception ex) {
                        ToastUtil.showShortToast(getString(R.string.location_error1));
                    }
                    confirmDialog.dismiss();
                }
            });
            confirmDialog.show();
        }
    }

    /**
     * Adds App.sbHeight as the sbHeight query parameter unless the URL already contains it. With a
     * value of 24, "/a" becomes "/a?sbHeight=24" and "/a?x=1" becomes "/a?x=1&sbHeight=24"; null
     * is returned unchanged.
     */
    public String injectIsParams(String url){
        AppLogger.d("sbHeight="+App.sbHeight);
        if (url ==null || url.contains("sbHeight=")){
            return url;
        }
        if (url.contains("?")){
            return url+"&sbHeight="+App.sbHeight;
        }else {
            return url+"?sbHeight="+App.sbHeight;
        }
    }

    /**
     * Stores the cookie for native requests and in the "cookie" setting, and if a device token
     * exists it reports it to the push endpoint without handling the reply. A type of "0" only
     * answers the page; any other type, including null, updates the WebView cookies, calls
     * App.getInstance().finish() and opens url in a new WebViewActivity.
     */
    public void setcookies(String cookie, String url, String type) {
        HttpClientFactory.Cookie = cookie;
        AppLogger.d("deviceToken："+"-------->  "+Global.deviceToken);
        if (StringUtil.isNotNullOrEmpty(Global.deviceToken)) {
            RequestParams params = new RequestParams();
            params.put("deviceToken", Global.deviceToken);
            HttpClientFactory.create().get("https://shop.example/common/push",params, new MessageJsonHttpResponseHandler() {
                @Override
                public void succeed(JSONObject response) {

                }

                @Override
                public void fail(String message) {

                }
            });
        }

        SettingHelper.set(context,"cookie",cookie);
        if (!"0".equals(type)) {
            CookieUtils.UpdateCookie(getActivity());
            // Relative URLs get the site origin here, as in setopen; url must not be null on this
            // path.
            if (!(url.startsWith("http://") || url.startsWith("https://"))) {
                if (url.startsWith("/")) url = "https://shop.example" + url;
                else url = "https://shop.example" + "/" + url;
            }
            App.getInstance().finish();
            ActivityUtil.start(context, WebViewActivity.class, new KeyValuePair("Title", getString(R.string.load)), new KeyValuePair("URL", url));
        } else {
            mWebView.loadUrl("javascript:webx.cookies_callback('成功')");
        }
    }

    public class JsInterface {
        /**
         * 扫描二维码
         */
        @JavascriptInterface
        public void scan() {
            // The scan result returns as REQUEST_CHANAGE_SCAN and reaches webx.scan_callback
            // escaped.
            Intent intent = new Intent(context, CaptureActivity.class);
            startActivityForResult(intent, REQUEST_CHANAGE_SCAN);
        }

        /**
         * 获取当前定位，查询编号
         */
        @JavascriptInterface
        public void locate(String code) {
            // cityCode is saved before the permission request because the permission result has no
            // other way to get the code back.
            cityCode = code;
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(context, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSIONS_REQUEST_LOCATION);
            } else {
                location(code);
            }
        }

        /**
         * 照相
         */
        @JavascriptInterface
        public void camera() {
            // Without camera permission it asks first, and onRequestPermissionsResult opens
            // CameraActivity on grant; the photo path goes to webx.camera_callback.
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(context, new String[]{android.Manifest.permission.CAMERA},
                        PERMISSIONS_REQUEST_CAMERA);
            } else {
                Intent intent = new Intent(context, CameraActivity.class);
                startActivityForResult(intent, REQUEST_CHANAGE_CAMERA);
            }

        }

        @JavascriptInterface
        public void shake() {
            if (mShakeListener != null) {
                mShakeListener.stop();
            }
            mShakeListener = new ShakeListener(context);
            mShakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {
                @Override
                public void onShake() {
                    mWebView.loadUrl("javascript:webx.shake_callback()");
                    if (mShakeListener != null) {
                        mShakeListener.stop();
                    }
                }
            });
            if (mShakeListener != null) {
                mShakeListener.start();
            }
        }


        /**
         * 上传图片
         */
        @JavascriptInterface
        public void imgup() {

            // Asks for storage permission first; on grant, onRequestPermissionsResult calls
            // initimage.
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(context, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSIONS_REQUEST_WRITE);
            } else {
                initimage();
            }

        }

        /**
         * 上传文件
         */
        @JavascriptInterface
        public void fileup() {

            // Asks for storage permission first; on grant, onRequestPermissionsResult calls
            // initfile.
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(context, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSIONS_REQUEST_FILE);
            } else {
                initfile();

            }
        }

        /**
         * 上传文件
         */
        @JavascriptInterface
        public void upload(String attach,String[] paramFiles) {
            // attach is the upload URL and paramFiles the local paths; the work happens in the
            // UPLOAD branch of mHandler.
            Message msg = new Message();
            msg.getData().putString("url", attach);
            msg.getData().putStringArray("files", paramFiles);
            msg.what = UPLOAD;
            mHandler.sendMessage(msg);
        }

        /**
         * 打开页面
         */
        @JavascriptInterface
        public void open(String url) {
            // Runs directly on the bridge thread; the tab and URL handling is in setopen.
            setopen(url);
        }

        /**
         * 首页设置，返回上一页时，关闭本页
         * @param url
         */
        @JavascriptInterface
        public void finishandopen(String url){
            // Runs directly on the bridge thread; setfinishandopen also finishes this activity
            // after opening a non-tab page.
            setfinishandopen(url);
        }

        @JavascriptInterface
        public void cookies(String cookie, String url, String type) {
            // type "0" only answers the page, while other types reload the app on url; see
            // setcookies.
            Message msg = new Message();
            msg.getData().putString("cookie", cookie);
            msg.getData().putString("url", url);
            msg.getData().putString("type", type);
            msg.what = COOKIES;
            mHandler.sendMessage(msg);
        }

        @JavascriptInterface
        public void pay(String id, String type) {
            // id is the order id sent as "oid", and type is passed to the Constants URL builders.
            Message msg = new Message();
            msg.getData().putString("id", id);
            msg.getData().putString("type", type);
            msg.what = PAY;
            mHandler.sendMessage(msg);
        }

        @JavascriptInterface
        public void resume() {
            // Only sets the flag; the page's onResume() is then called on the next fragment
            // resume.
            resume=true;

        }
        //返回
        @JavascriptInterface
        public void goback() {
            Message msg = new Message();
            msg.what = GOBACK;
            mHandler.sendMessage(msg);
        }

        //退出登录
        @JavascriptInterface
        public void signout() {
            Message msg = new Message();
            msg.what = SIGNOUT;
            mHandler.sendMessage(msg);
        }

        //登录
        @JavascriptInterface
        public void signin() {
            sign_in();
        }


        @JavascriptInterface
        public void wxlogin() {
            wxsign_in();
        }

        @JavascriptInterface
        public void exit() {
            // The confirm dialog needs the handler's thread, so the call is posted as a runnable
            // instead of a coded message.
            mHandler.post(() -> exit_to());
        }

        /**
         * 地图导航
         */
        @JavascriptInterface
        public void navigate(String latlng, String name) {
            Message msg = new Message();
            msg.getData().putString("latlng", latlng);
            msg.getData().putString("name", name);
            msg.what = NAVIGATE;
            mHandler.sendMessage(msg);
        }

        /**
         * 分享数据
         */
        @JavascriptInterface
        public void share(String url, String title, String content) {
            // Passes title as both the title and the text argument, with url as the link.
            ShareUtil.share(context, title, title, url);
        }

        /**
         * @param phoneno 打开拨号界面
         */
        @JavascriptInterface
        public void call(String phoneno) {
            Message msg = new Message();
            msg.getData().putString("phoneno", phoneno);
            msg.what = CALL;
            mHandler.sendMessage(msg);
        }

        /**
         * @param msg 提示
         */
        @JavascriptInterface
        public void msgbox(String msg) {
            // Shown directly from the bridge thread as a long toast.
            ToastUtil.showLongToast(msg);
        }

        /**
         * @param name ,value保存
         */
        @JavascriptInterface
        public void lsave(String name, String value) {
            // The name becomes name + ".txt" inside the app storage directory; the result comes
            // back through webx.lsave_callback.
            Message msg = new Message();
            msg.getData().putString("name", name);
            msg.getData().putString("value", value);
            msg.what = LSAVE;
            mHandler.sendMessage(msg);
        }

        @JavascriptInterface
        public void lrm(String name) {
            // Result comes back through webx.lrm_callback as a success or failure message.
            Message msg = new Message();
            msg.getData().putString("name", name);
            msg.what = LRM;
            mHandler.sendMessage(msg);
        }

        @JavascriptInterface
        public void lopen(String name) {
            // The file text comes back through webx.lopen_callback, or an empty string if the name
            // is invalid or the file is missing.
            Message msg = new Message();
            msg.getData().putString("name", name);
            msg.what = LOPEN;
            mHandler.sendMessage(msg);
        }

        @JavascriptInterface
        public void geolocate() {
            // Takes no arguments; the permission check and the location screen are handled in the
            // GEOLOCATE branch.
            Message msg = new Message();
            msg.what = GEOLOCATE;
            mHandler.sendMessage(msg);
        }


        @JavascriptInterface
        public void preview(String path) {
            // Paths starting with "/" are turned into content URIs through the app's FileProvider
            // authority, and any other string is parsed as a URI. The read-grant flag lets the
            // viewer app open a content URI.
            Uri uri = path.startsWith("/") ? FileProvider.getUriForFile(context, "com.welnerio.cl.fh.fileprovider", new File(path)) : Uri.parse(path);
            startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        }

        @JavascriptInterface
        public void copy(String text) {
            Message msg = new Message();
            msg.getData().putString("text", text);
            msg.what = COPY;
            mHandler.sendMessage(msg);
        }

        @JavascriptInterface
        public void paste() {
            // The clipboard text is sent back to the page through webx.paste_callback.
            Message msg = new Message();
            msg.what = PASTE;
            mHandler.sendMessage(msg);
        }

        @JavascriptInterface
        public void datepicker(String date) {
            Message msg = new Message();
            msg.getData().putString("date", date);
            msg.what = DATE;
            mHandler.sendMessage(msg);
        }

        @JavascriptInterface
        public void datetimepicker(String date) {
            // The page's value is stored under "datetime" because the DATETIME branch reads that
            // key.
            Message msg = new Message();
            msg.getData().putString("datetime", date);
            msg.what = DATETIME;
            mHandler.sendMessage(msg);
        }

        @JavascriptInterface
        public void dropdown(String items, String current, String name) {
            // current is an index as text; the DROPDOWN branch falls back to 0 when it is not a
            // short integer.
            Message msg = new Message();
            msg.getData().putString("items", items);
            msg.getData().putString("current", current);
            msg.getData().putString("name", name);
            msg.what = DROPDOWN;
            mHandler.sendMessage(msg);
        }

        @JavascriptInterface
        public void avatar(final String url, String id) {
            // Endpoint and owner id are stored in fields before the permission request and the
            // editor round trip, because onResult reads them only when the crop returns.
            attachmentUrl = url;
            userId = id;
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(context, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSIONS_REQUEST_AVATAR);
            } else {
                initavater();
            }
        }

        @JavascriptInterface
        public void clearCache() {
            // The CLEAR branch clears the WebView cache and removes the stored app version, then
            // answers the page.
            Message msg = new Message();
            msg.what = CLEAR;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Passes every download URL to whichever app handles ACTION_VIEW for it; the user agent,
     * content disposition, MIME type and length are not used.
     */
    private class MyWebViewDownLoadListener implements
            DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype, long contentLength) {
            Uri uri = Uri.parse(url);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
        }
    }
}
