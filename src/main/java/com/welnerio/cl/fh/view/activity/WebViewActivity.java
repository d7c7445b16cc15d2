/*
 * Shows a web page in a WebViewEx and gives it a JavaScript bridge named "hybrid". Through the
 * bridge the page can ask for native services: phone calls, camera, QR scanning, image and file
 * pickers, local text storage, clipboard, date and list pickers, Alipay and WeChat payment, WeChat
 * login, and cookie or session handling. Bridge methods are invoked off the main thread, so most
 * of them only pack their arguments into a Message for mHandler, which does the work on the main
 * thread. Results always go back by loading a javascript: URL that calls a webx.*_callback
 * function in the page. Activity results and permission answers come back through onResult and
 * onRequestPermissionsResult. Fields such as phone, cityCode, attachmentUrl and userId carry
 * arguments across those round trips.
 */
package com.welnerio.cl.fh.view.activity;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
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
import com.welnerio.cl.fh.model.Tab;
import com.welnerio.cl.fh.util.ActivityUtil;
import com.welnerio.cl.fh.util.CookieUtils;
import com.welnerio.cl.fh.util.NavigateUtil;
import com.welnerio.cl.fh.util.SettingHelper;
import com.welnerio.cl.fh.util.ShareUtil;
import com.welnerio.cl.fh.util.StatusBarUtil;
import com.welnerio.cl.fh.util.StringUtil;
import com.welnerio.cl.fh.util.ToastUtil;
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
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 详情
 */
public class WebViewActivity extends SwipeBackActivity {
    /**
     * Set by onPause, or by the page through the bridge's resume(). onResume consumes it once to
     * call the page's global onResume() function and then clears it, so the page hears about each
     * return at most once.
     */
    protected boolean resume = false;
    /**
     * URL this page shows. binddata fills it from the "URL" extra and substitutes the site root
     * when that extra is empty. loadurl then appends the status bar height before loading it.
     */
    protected String strurl = "";
    /**
     * Assigned this in onCreate. Dialogs, intents and the tab-switching code use it, so none of
     * them may run before onCreate.
     */
    protected Activity context;
    protected WebViewEx mWebView;
    protected WebViewClient webViewClient = null;
    protected WebChromeClient webChromeClient = null;
    /**
     * Number chosen from the calls() menu. It is kept here so onRequestPermissionsResult can dial
     * it once CALL_PHONE is granted, and it is cleared after that dial.
     */
    protected String phone = "";
    protected String url = null;
    protected String Cookie = null;
    /**
     * At most one shake listener is live: shake() stops the previous one before replacing it, and
     * onDestroy stops whatever is left.
     */
    protected ShakeListener mShakeListener;
    /**
     * Message.what codes for mHandler. Each JsInterface method sends one of them, and
     * handleMessage runs the first branch of its if-else chain whose constant equals msg.what.
     */
    protected static final int GOBACK = 1005;
    protected static final int NAVIGATE = 1006;
    protected static final int LSAVE = 1007;
    protected static final int LRM = 1008;
    protected static final int LOPEN = 1009;
    protected static final int CALL = 1010;
    protected static final int GEOLOCATE = 1011;
    protected static final int COOKIES = 1024;
    protected static final int SIGNOUT = 1025;
    protected static final int UPLOAD = 1022;
    /**
     * Request codes for runtime permission requests. onRequestPermissionsResult branches on them
     * to resume the action that needed the permission.
     */
    protected static final int PERMISSIONS_REQUEST_CAMERA = 100;
    protected static final int PERMISSIONS_REQUEST_LOCATION = 101;
    protected static final int PERMISSIONS_REQUEST_WRITE = 102;
    protected static final int PERMISSIONS_REQUEST_FILE = 103;
    protected static final int PERMISSIONS_REQUEST_CALL = 104;
    protected static final int PERMISSIONS_REQUEST_ADDRESS = 105;
    protected static final int PERMISSIONS_REQUEST_AVATAR = 107;
    /**
     * Request codes for startActivityForResult. onResult maps each one to the matching webx
     * callback in the page.
     */
    protected static final int REQUEST_CHANAGE_IMAGE = 11;
    protected static final int REQUEST_CHANAGE_FILE = 12;
    protected static final int REQUEST_CHANAGE_CAMERA = 13;
    protected static final int REQUEST_CHANAGE_SCAN = 14;
    protected static final int REQUEST_CHANAGE_ADDRESS = 15;
    protected static final int REQUEST_CHANAGE_LOCATION = 16;
    protected static final int REQUEST_CHANAGE_AVATAR = 17;
    private static final int COPY = 1020;
    private static final int PASTE = 1021;
    private static final int DATE = 1017;
    private static final int DATETIME = 1018;
    private static final int DROPDOWN = 1019;
    private static final int CLEAR = 1023;
    private static final int PAY = 1031;
    private static final int WXPAY = 1010;
    /**
     * WeChat API handle, created and registered in onCreate. WeChat payment requests and wxsign_in
     * send through it, so neither may run before onCreate has finished.
     */
    private IWXAPI api;

    /**
     * Code passed by locate(). It is stored so location() can receive the same code after the
     * location permission dialog returns.
     */
    private String cityCode = "";
    /**
     * True after onPause has switched the WebView to a software layer. The first scroll afterwards
     * switches it back to hardware and clears this flag.
     */
    private boolean softwareLayer = false;
    /**
     * Upload target set by avatar() before the avatar editor opens. onResult reads it together
     * with userId when the cropped image comes back.
     */
    private String attachmentUrl = "";
    private String userId = "";
    /**
     * The "tab" extra from the launching intent. setcookies forwards it to MainActivity only when
     * it is not empty.
     */
    private String tab = "";

    /**
     * Tab list read from Global.objectParent in findviews. setopen and setfinishandopen match URLs
     * against it so that a tab's page opens in MainActivity instead of in a new WebViewActivity.
     */
    List<Tab> tabs;


    /**
     * Built while the activity is being constructed on the main thread, so this callback runs
     * there. Bridge calls that touch views or the WebView are routed through it for that reason.
     */
    public Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Same behaviour as the back icon and the back key: step back in WebView history, and
            // leave only when there is no history.
            if (msg.what == GOBACK) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    ActivityUtil.finish(WebViewActivity.this);
                }
            } else if (msg.what == COOKIES) {
                // These keys match the Bundle filled by JsInterface.cookies().
                String cookie = msg.getData().getString("cookie");
                String url = msg.getData().getString("url");
                String type = msg.getData().getString("type");
                setcookies(cookie, url, type);
            } else if (msg.what == SIGNOUT) {
                sign_out();
            } else if (msg.what == CLEAR) {
                // Clears the WebView cache including files on disk, then removes the stored
                // "app_version" setting. A failure in that removal is only logged; the page still
                // receives the success callback.
                mWebView.clearCache(true);
                try {
                    SettingHelper.remove(context, "app_version");
                } catch (Exception e) {
                    AppLogger.e(e.getMessage());
                }
                mWebView.loadUrl("javascript:webx.clearCache_callback('清除成功')");
            } else if (msg.what == NAVIGATE) {
                String latlng = msg.getData().getString("latlng");
                String name = msg.getData().getString("name");
                NavigateUtil.navigate(WebViewActivity.this, findViewById(R.id.layout_title), latlng, name);
            } else if (msg.what == LSAVE) {
                // Stores value as a text file under the app storage directory. The directory is
                // created first, so the output stream does not fail on a missing parent. Any
                // exception, including a null value or a name rejected by storageFile, ends in the
                // failure callback.
                String name = msg.getData().getString("name");
                String value = msg.getData().getString("value");
                try {
                    // fname is used only as the message of the exception thrown below; storageFile
                    // appends ".txt" itself.
                    String fname = name + ".txt";
                    String filePath = App.getAppStorageDir();
                    File file = new File(filePath);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    // storageFile returns null when name resolves outside the storage directory;
                    // the throw below then turns that into the failure callback.
                    file = storageFile(filePath, name);
                    if (file == null) {
                        throw new IllegalArgumentException(fname);
                    }
                    // Opening the stream truncates any existing file of the same name, and
                    // try-with-resources closes it even if the write throws. getBytes uses the
                    // platform default charset.
                    try (FileOutputStream stream = new FileOutputStream(file)) {
                        stream.write(value.getBytes());
                    }
                    mWebView.loadUrl("javascript:webx.lsave_callback('保存成功')");
                } catch (Exception e) {
                    mWebView.loadUrl("javascript:webx.lsave_callback('保存失败')");
                }
            } else if (msg.what == LRM) {
                // Succeeds only when the name resolves inside the storage directory and deleteFile
                // finds a regular file there. A missing file, or a name that resolves outside the
                // directory, reports failure.
                String name = msg.getData().getString("name");
                File target = storageFile(App.getAppStorageDir(), name);
                if (target != null && deleteFile(target.getPath())) {
                    mWebView.loadUrl("javascript:webx.lrm_callback('删除成功')");
                } else {
                    mWebView.loadUrl("javascript:webx.lrm_callback('删除失败，可能内容已不存在！')");
                }
            } else if (msg.what == LOPEN) {
                String name = msg.getData().getString("name");
                File target = storageFile(App.getAppStorageDir(), name);
                // Returns an empty string when the name resolves outside the directory.
                // getFileFromSD also yields an empty or partial string on read errors. escapeJs
                // lets the text sit inside the single-quoted callback argument.
                String value = target != null ? getFileFromSD(target.getPath()) : "";
                mWebView.loadUrl("javascript:webx.lopen_callback('" + escapeJs(value) + "')");
            } else if (msg.what == CALL) {
                String phoneno = msg.getData().getString("phoneno");
                // phoneno may hold several numbers separated by ';'; calls() splits them into a
                // menu.
                calls(phoneno);
            } else if (msg.what == GEOLOCATE) {
                // Without fine location permission, the request uses PERMISSIONS_REQUEST_ADDRESS,
                // and onRequestPermissionsResult calls geolocation() once it is granted.
                if (ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    //未拥有权限
                    ActivityCompat.requestPermissions(WebViewActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ADDRESS);
                } else {
                    //已拥有权限
                    geolocation();
                }
            } else if (msg.what == DATE) {
                // The initial date string is passed to the picker as is. The chosen value reaches
                // the page through datepicker_callback. The picker is anchored on the title bar
                // view.
                String date = msg.getData().getString("date");
                DatePickerPopupWindow.build(WebViewActivity.this, date, new DatePickerPopupWindow.OnDateEndListener() {
                    @Override
                    public void onDateEnd(String value) {
                        mWebView.loadUrl("javascript:webx.datepicker_callback('" + value + "')");
                    }
                }).show(findViewById(R.id.layout_title));
            } else if (msg.what == DATETIME) {
                String datetime = msg.getData().getString("datetime");
                DateTimePickerPopupWindow.build(WebViewActivity.this, datetime, new DateTimePickerPopupWindow.OnDateTimeEndListener() {
                    @Override
                    public void onDateTimeEnd(String value) {
                        mWebView.loadUrl("javascript:webx.datetimepicker_callback('" + value + "')");
                    }
                }).show(findViewById(R.id.layout_title));
            } else if (msg.what == DROPDOWN) {
                // rows is a JSON object turned into DropItem entries. current is parsed only when
                // it is an optional minus sign followed by 1 to 9 digits, so it always fits an
                // int: "3" gives 3, while "abc" or "12345678901" gives 0. An empty list shows an
                // error toast. A JSON parse error is only printed, and the page gets no callback.
                String rows = msg.getData().getString("items");
                String value = msg.getData().getString("current");
                String keyCol = msg.getData().getString("name");
                try {
                    JSONObject jsonObject = new JSONObject(rows);
                    List<DropItem> items = new DropItem().list(jsonObject);
                    if (items != null && items.size() > 0) {
                        int current = 0;
                        if (StringUtil.isNotNullOrEmpty(value) && value.matches("-?\\d{1,9}")) {
                            current = Integer.parseInt(value);
                        } else {
                            current = 0;
                        }
                        DlistPickerPopupWindow.getListWindow(WebViewActivity.this, items, current, keyCol, new DlistPickerPopupWindow.OnClickListener<KeyValuePair>() {
                            @Override
                            public void onItemClick(KeyValuePair entity) {
                                mWebView.loadUrl("javascript:webx.dropdown_callback('" + entity.getValue() + "')");
                            }
                        }).show(findViewById(R.id.layout_title));
                    } else {
                        ToastUtil.showLongToast(getString(R.string.error));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else if (msg.what == COPY) {
                // Copies the text as a plain-text clip labelled "text" and confirms with a toast;
                // the page gets no callback.
                String cts = msg.getData().getString("text");
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("text", cts);
                clipboard.setPrimaryClip(clip);
                ToastUtil.showShortToast("复制成功");
            } else if (msg.what == PASTE) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Only the first clip item is read. coerceToText also turns URI or intent items
                // into text. An empty clipboard gives a toast and no callback.
                ClipData  clipData = clipboard.getPrimaryClip();
                if (clipData != null && clipData.getItemCount() > 0) {
                    ClipData.Item item = clipData.getItemAt(0);
                    String cts = item.coerceToText(WebViewActivity.this).toString();
                    mWebView.loadUrl("javascript:webx.paste_callback('" + escapeJs(cts) + "')");
                }else{
                    ToastUtil.showShortToast(getString(R.string.parse_not));
                }
            } else if (msg.what == UPLOAD) {
                // Every path becomes a File, and all of them are posted together under the single
                // "upfile" parameter. If files is null, path.length throws inside the try, which
                // is only logged, and the page gets no callback.
                String url = msg.getData().getString("url");
                String[] path = msg.getData().getStringArray("files");
                try {
                    RequestParams params = new RequestParams();
                    //同时文件上传文件
                    File[] files = new File[path.length];
                    for (int i = 0; i < path.length; i++) files[i] = new File(path[i]);
                    params.put("upfile", files);
                    HttpClientFactory.uploader().post(url, params, new MessageJsonHttpResponseHandler() {
                        @Override
                        public void succeed(JSONObject json) {
                            mWebView.loadUrl("javascript:webx.upload_callback('上传成功')");
                        }
                        @Override
                        public void fail(String msg) {
                            mWebView.loadUrl("javascript:webx.upload_callback('"+msg+"')");
                        }
                    });
                } catch (Exception e) {
                    AppLogger.e(e);
                }
            }else if (msg.what == PAY) {
                // oid and type are captured by the popup listener below. The popup also receives
                // whether the WeChat app is installed and supports the API.
                String oid = msg.getData().getString("id");
                String type = msg.getData().getString("type");
                PaySelectPopupWindow.build(WebViewActivity.this, new PaySelectPopupWindow.OnClickListener() {
                    @Override
                    public void payselect(String payment) {
                        // Any payment value other than "alipay" takes the WeChat branch.
                        if ("alipay".equals(payment)) {
                            RequestParams params = new RequestParams();
                            params.put("oid", oid);
                            // Fetches the order for oid from the Alipay URL chosen by type.
                            HttpClientFactory.create().get(Constants.getAlipayURL(type), params, new MessageJsonHttpResponseHandler() {
                                @Override
                                public void succeed(JSONObject json) {
                                    AppLogger.d(json.toString());
                                    String rawOrder = "";
                                    String rawSign = "";
                                    // Builds the order string as orderInfo URL-decoded, followed
                                    // either by the server's "data" verbatim or by "&sign=" plus
                                    // the URL-encoded sign. Example: orderInfo "a%3D1" with sign
                                    // "x+y" gives "a=1&sign=x%2By". UTF-8 is always available, so
                                    // the fallback branches keep the raw values only in theory. A
                                    // JSON error keeps whatever was appended so far.
                                    StringBuilder sign = new StringBuilder();
                                    StringBuilder payinfo = new StringBuilder();
                                    try {
                                        if (json.has("sign")) rawSign = json.getString("sign");
                                        try {
                                            sign.append(URLEncoder.encode(rawSign, "UTF-8"));
                                        } catch (UnsupportedEncodingException e) {
                                            sign.append(rawSign);
                                        }
                                        if (json.has("orderInfo"))
                                            rawOrder = json.getString("orderInfo");
                                        try {
                                            payinfo.append(URLDecoder.decode(rawOrder, "UTF-8"));
                                        } catch (UnsupportedEncodingException e) {
                                            payinfo.append(rawOrder);
                                        }
                                        payinfo.append(json.has("data") ? json.getString("data") : "&sign=" + sign);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    final String orderInfo = payinfo.toString();
                                    // The payment call runs on its own thread. Its result map is
                                    // handed back through payHandler with SDK_PAY_FLAG, so the
                                    // WebView is touched only on the main thread.
                                    Runnable orderRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            PayTask alipay = new PayTask(WebViewActivity.this);
                                            Map<String, String> result = alipay.payV2(orderInfo, true);
                                            Log.i("msp", result.toString());
                                            Message msg = new Message();
                                            msg.what = SDK_PAY_FLAG;
                                            msg.obj = result;
                                            payHandler.sendMessage(msg);
                                        }
                                    };
                                    Thread orderThread = new Thread(orderRunnable);
                                    orderThread.start();
                                }

                                @Override
                                public void fail(String msg) {
                                    ToastUtil.showShortToast("支付异常，请重试");
                                }
                            });
                        } else {
                            RequestParams params = new RequestParams();
                            params.put("oid", oid);
                            HttpClientFactory.create().get(Constants.getWxpayURL(type), params, new MessageJsonHttpResponseHandler() {
                                @Override
                                public void succeed(JSONObject json) {
                                    // Every PayReq field comes from the response's "data" object.
                                    // A missing key throws and ends in the error toast. On success
                                    // the final outcome arrives later as an EventCenter event
                                    // handled by onMessageEvent.
                                    JSONObject data = null;
                                    try {
                                        data = json.getJSONObject("data");
                                        PayReq req = new PayReq();
                                        req.appId = data.getString("appid");
                                        req.partnerId = data.getString("partnerid");
                                        req.prepayId = data.getString("prepayid");
                                        req.nonceStr = data.getString("noncestr");
                                        req.timeStamp = data.getString("timestamp");
                                        req.packageValue = data.getString("package");
                                        req.sign = data.getString("sign");
                                        api.sendReq(req);
                                    } catch (Exception e) {
                                        AppLogger.d(e.toString());
                                        ToastUtil.showShortToast("支付异常，请重试");
                                    }
                                }

                                @Override
                                public void fail(String msg) {
                                    ToastUtil.showShortToast("支付异常，请重试");
                                }
                            });
                        }
                    }

                    @Override
                    public void notpay() {
                        // Closing the popup without choosing a payment reports 'nopay' to the
                        // page.
                        mWebView.loadUrl("javascript:webx.pay_callback('nopay','取消支付')");
                    }
                }, isWXAppInstalledAndSupported()).show(findViewById(R.id.layout_title));
            }
            // Returning false leaves the message unmarked as handled, so Handler.handleMessage
            // also runs; on this plain Handler that does nothing.
            return false;
        }
    });

    /**
     * The only code payHandler acts on; the Alipay thread above sends it.
     */
    private static final int SDK_PAY_FLAG = 1;
    /**
     * Created without a Looper during construction on the main thread, so it delivers Alipay
     * results on the main thread.
     */
    private Handler payHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // Only resultStatus "9000" counts as success. Every other status, including a
                    // user cancel, is reported to the page as a failure.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                        mWebView.loadUrl("javascript:webx.pay_callback('alipay','支付成功')");
                    } else {
                        // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
                        mWebView.loadUrl("javascript:webx.pay_callback('alipay','支付失败')");
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    private FrameLayout mLayout;
    private RelativeLayout load;
    private TextView txt_title;
    private ImageView img_back;

    /**
     * The order below matters. The WebView and its bridge are set up first. findviews registers
     * for EventBus and loads tabs. binddata sets strurl. loadurl uses strurl, so it must come
     * after binddata.
     */
    @Override
    @SuppressLint("AddJavascriptInterface")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        context = this;

        // Registers this activity with App. App.getInstance().finish() and exit() in sign-out,
        // sign-in, cookies and exit can then close it together with the others.
        App.getInstance().addActivity(this);
        StatusBarUtil.setRootViewFitsSystemWindows(this, false);
        //设置状态栏透明
        StatusBarUtil.setTranslucentStatus(this);
        if (!StatusBarUtil.setStatusBarDarkTheme(this, true)) {
            //如果不支持设置深色风格 为了兼容总不能让状态栏白白的看不清, 于是设置一个状态栏颜色为半透明,
            //这样半透明+白=灰, 状态栏的文字能看得清
            StatusBarUtil.setStatusBarColor(this, 0x55000000);
        }

        mLayout = findViewById(R.id.web_layout);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Built with the application context and added to mLayout in code. onDestroy therefore
        // removes it from its parent before destroying it.
        mWebView = new WebViewEx(getApplicationContext());
        mWebView.setLayoutParams(lp);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        mLayout.addView(mWebView);

        load = findViewById(R.id.loadv);
        //注入JS 映射
        mWebView.addJavascriptInterface(new JsInterface(), "hybrid");
        // Downloads are not fetched here; MyWebViewDownLoadListener passes the URL to whatever app
        // views it.
        mWebView.setDownloadListener(new MyWebViewDownLoadListener());
        mWebView.setWlistener(new WebViewEx.OnWebListener() {

            @Override
            public void webstart() {
            }

            @Override
            public void webfinish() {
            }
        });
        findviews();
        binddata();
        setlisteners();
        loadurl();


        mWebView.setOnScrollChangeListener(new WebViewEx.OnScrollChangeListener() {

            @Override
            public void onPageEnd(int l, int t, int oldl, int oldt) {

            }

            @Override
            public void onPageTop(int l, int t, int oldl, int oldt) {

            }

            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                // Undoes the software layer set in onPause, using the same KITKAT check; the flag
                // makes this happen only on the first scroll after a pause.
                if (softwareLayer && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    softwareLayer = false;
                }
            }
        });
        // Created here, so pay and login requests can use api only after onCreate; the page cannot
        // call the bridge before loadurl anyway.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        api.registerApp("YOUR_WX_APP_ID");
    }

    /**
     * Besides finding views, this loads tabs and registers for EventBus; onDestroy unregisters.
     * Global.objectParent must already be set. The title bar is hidden but still serves as the
     * anchor for every popup.
     */
    protected void findviews() {
        tabs = Global.objectParent.getTabs();
        EventBus.getDefault().register(this);
        findViewById(R.id.layout_title).setVisibility(View.GONE);
        txt_title = findViewById(R.id.tv_title);

        img_back = findViewById(R.id.iv_titlebar_left);
        img_back.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the "tab", "URL" and "Title" extras. With no extras at all it starts MainActivity, and
     * this activity keeps running.
     */
    protected void binddata() {
        //接收WebView的地址
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            tab = bundle.getString("tab");
            strurl = bundle.getString("URL");
            if(StringUtil.isNullOrEmpty(strurl)){
                strurl="https://shop.example/";
            }
        } else {
            startActivity(new Intent(context, MainActivity.class));
        }
        if (bundle != null && bundle.getString("Title") != null)
            txt_title.setText(bundle.getString("Title"));
    }

    protected void setlisteners() {
        // Same behaviour as onBackPressed: go back in page history before finishing.
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    ActivityUtil.finish(WebViewActivity.this);
                }
            }
        });
    }

    /**
     * Copies the HTTP client's cookie into the WebView cookie store for the site root before
     * loading, so page requests carry the same session as HttpClientFactory requests.
     */
    protected void loadurl() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie("https://shop.example/", HttpClientFactory.Cookie);
        // Adds the sbHeight query parameter; see injectIsParams.
        strurl = injectIsParams(strurl);
        mWebView.loadUrl(strurl);

    }

    /**
     * Opens CitysActivity only when the network or GPS provider is enabled, passing code when it
     * is non-empty. Otherwise a dialog offers the system location settings, with a toast if no
     * activity handles that intent. The result returns as REQUEST_CHANAGE_LOCATION.
     */
    public void location(String code) {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Intent intent2 = new Intent(this, CitysActivity.class);
            if (StringUtil.isNotNullOrEmpty(code)) intent2.putExtra("code", code);
            startActivityForResult(intent2, REQUEST_CHANAGE_LOCATION);
        } else {
            final ConfirmDialog confirmDialog = new ConfirmDialog(this, getString(R.string.location_service));
            confirmDialog.setBtnOkLinstener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    } catch (Exception e) {
                        ToastUtil.showShortToast(getString(R.string.location_error1));
                    }
                    confirmDialog.dismiss();
                }
            });
            confirmDialog.show();
        }
    }

    /**
     * Clears the WebView cache, all WebView cookies, the stored "cookie" setting and the HTTP
     * client cookie. It then closes the registered activities and opens a fresh WebViewActivity on
     * the login path. Clearing comes first so the new page does not inherit the old session.
     */
    protected void sign_out() {
        mWebView.clearCache(true);
        CookieManager.getInstance().removeAllCookie();

        SettingHelper.remove(this, "cookie");
        HttpClientFactory.Cookie = "";
        App.getInstance().finish();
        ActivityUtil.start(this, WebViewActivity.class, new KeyValuePair("Title", getString(R.string.load)), new KeyValuePair("URL", "https://shop.example//login"));
    }

    /**
     * Closes all activities registered with App and opens SignInActivity.
     */
    protected void sign_in() {
        App.getInstance().finish();
        ActivityUtil.start(this, SignInActivity.class);
    }

    /**
     * Asks for confirmation first. On OK it calls App.exit(), finishes this activity with the
     * push-up animation and closes the dialog. The bridge's exit() posts here so the dialog is
     * built on the main thread.
     */
    protected void exit_to() {
        String msgs = App.string(R.string.sure_exit);
        final ConfirmDialog confirmDialog = new ConfirmDialog(context, msgs);

        confirmDialog.setBtnOkLinstener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                App.getInstance().exit();
                finish();
                overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
                confirmDialog.dismiss();
            }
        });


        confirmDialog.show();


    }

    /**
     * Same provider check as location(), but it opens LocationActivity without a code. The result
     * returns as REQUEST_CHANAGE_ADDRESS and goes to geolocate_callback.
     */
    protected void geolocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Intent intent = new Intent(WebViewActivity.this, LocationActivity.class);
            startActivityForResult(intent, REQUEST_CHANAGE_ADDRESS);
        } else {
            final ConfirmDialog confirmDialog = new ConfirmDialog(this, getString(R.string.location_service));
            confirmDialog.setBtnOkLinstener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    } catch (Exception e) {
                        ToastUtil.showShortToast(getString(R.string.location_error1));
                    }
                    confirmDialog.dismiss();
                }
            });
            confirmDialog.show();
        }
    }

    /**
     * Acts only on RESULT_OK; cancelled or failed results are dropped, and the page gets no
     * callback.
     */
    protected void onResult(int requestCode, int resultCode, Intent it) {
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CHANAGE_LOCATION) {
                String text = it.getStringExtra("location");
                mWebView.loadUrl("javascript:webx.locate_callback('" + text + "')");
            } else if (requestCode == REQUEST_CHANAGE_ADDRESS) {
                String text = it.getStringExtra("location");
                mWebView.loadUrl("javascript:webx.geolocate_callback('" + text + "')");
            } else if (requestCode == REQUEST_CHANAGE_CAMERA) {
                String text = it.getStringExtra("path");
                mWebView.loadUrl("javascript:webx.camera_callback('" + text + "')");
            } else if (requestCode == REQUEST_CHANAGE_IMAGE) {
                // The lists are passed using ArrayList.toString, so the page receives text such as
                // "[/a.jpg, /b.jpg]" rather than JSON.
                ArrayList<String> items = it.getStringArrayListExtra("images");
                mWebView.loadUrl("javascript:webx.imgup_callback('" + items + "')");
            } else if (requestCode == REQUEST_CHANAGE_FILE) {
                ArrayList<String> items = it.getStringArrayListExtra("files");
                mWebView.loadUrl("javascript:webx.fileup_callback('" + items + "')");
            } else if (requestCode == REQUEST_CHANAGE_SCAN) {
                String rtn = it.getStringExtra("result");
                // Scan results are escaped because they can contain quotes or line breaks.
                mWebView.loadUrl("javascript:webx.scan_callback('" + escapeJs(rtn) + "')");
            } else if (requestCode == REQUEST_CHANAGE_AVATAR) {
                // Uploads the cropped image to attachmentUrl with ownerId set to userId, both
                // stored by avatar(). On success the page gets the "id" of the first element of
                // the response's "data" array; a missing field is only printed.
                String crop_image = it.getStringExtra("crop_image");
                try {
                    RequestParams params = new RequestParams();
                    params.put("upfile", new File(crop_image));
                    params.put("ownerId", userId);
                    HttpClientFactory.uploader().post(attachmentUrl, params, new MessageJsonHttpResponseHandler() {
                        @Override
                        public void succeed(JSONObject json) {
                            ToastUtil.showShortToast("上传成功");
                            try {
                                mWebView.loadUrl("javascript:webx.avatar_callback('" + json.getJSONArray("data").getJSONObject(0).getString("id") + "')");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void fail(String msg) {
                            ToastUtil.showShortToast("上传失败");
                        }
                    });
                } catch (Exception e) {
                    AppLogger.e(e);
                }
            }
        }
    }

    /**
     * Goes to MainActivity on tab i when url equals a tab URL, ends with it, or contains it
     * followed by '?'. Example: tab "/cart" matches "/cart?id=2". The first matching tab wins, and
     * this activity finishes.
     */
    protected void setopen(String url) {
        for (int i = 0; i < tabs.size(); i++) {
            if (url.equals(tabs.get(i).getUrl()) || url.endsWith(tabs.get(i).getUrl()) || url.contains(tabs.get(i).getUrl() + "?")) {
                Intent intent=new Intent(context,MainActivity.class);
                intent.putExtra("tab", i);
                startActivity(intent);
                context.finish();
                return;
            }
        }
        // Relative URLs are joined to the site root: "/a" is appended as is and "a" gets a '/'
        // first, so both become root plus "/a".
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            if (url.startsWith("/")) {
                url = "https://shop.example" + url;
            } else {
                url = "https://shop.example/" + url;
            }
        }
        // Opens the page in a new WebViewActivity and keeps this one on the stack, so back returns
        // here.
        ActivityUtil.start(this, WebViewActivity.class, new KeyValuePair("Title", getString(R.string.load)), new KeyValuePair("URL", url));
    }

    /**
     * Same tab matching and URL joining as setopen, but this activity finishes after starting the
     * new page, so back does not return to it.
     */
    protected void setfinishandopen(String url) {
        for (int i = 0; i < tabs.size(); i++) {
            if (url.equals(tabs.get(i).getUrl()) || url.endsWith(tabs.get(i).getUrl()) || url.contains(tabs.get(i).getUrl() + "?")) {
                Intent intent=new Intent(context,MainActivity.class);
                intent.putExtra("tab", i);
                startActivity(intent);
                context.finish();
                return;
            }
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            if (url.startsWith("/")) {
                url = "https://shop.example" + url;
            } else {
                url = "https://shop.example/" + url;
            }
        }
        ActivityUtil.start(this, WebViewActivity.class, new KeyValuePair("Title", getString(R.string.load)), new KeyValuePair("URL", url));
        ActivityUtil.finish(this);
    }

    /**
     * Makes cookie the HTTP client's session and persists it under "cookie". The push device token
     * is registered, ignoring the outcome, only when one is known. With type "0" the page is only
     * told it worked. Any other type, including null, restarts the app into MainActivity on url.
     */
    public void setcookies(String cookie, String url, String type) {
        HttpClientFactory.Cookie = cookie;
        AppLogger.d("deviceToken：-------->  " + Global.deviceToken);
        if (StringUtil.isNotNullOrEmpty(Global.deviceToken)) {
            RequestParams params = new RequestParams();
            params.put("deviceToken", Global.deviceToken);
            HttpClientFactory.create().get("https://shop.example/common/push", params, new MessageJsonHttpResponseHandler() {
                @Override
                public void fail(String msg) {
                }

                @Override
                public void succeed(JSONObject json) {

                }
            });
        }
        SettingHelper.set(this, "cookie", cookie);
        // Any value other than "0", including null, takes this restart path.
        if (!"0".equals(type)) {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                if (url.startsWith("/")) {
                    url = "https://shop.example" + url;
                } else {
                    url = "https://shop.example/" + url;
                }
            }
            // Every registered activity is closed before the cookies are synced into the WebView
            // and MainActivity starts with url, plus the tab extra when this page had one.
            App.getInstance().finish();//关闭所有的界面

            CookieUtils.UpdateCookie(this);
            if(StringUtil.isNullOrEmpty(tab)) {
                ActivityUtil.start(this, MainActivity.class, new KeyValuePair("Title", getString(R.string.load)), new KeyValuePair("URL", url));
            }else{
                ActivityUtil.start(this, MainActivity.class, new KeyValuePair("Title", getString(R.string.load)), new KeyValuePair("URL", url), new KeyValuePair("tab", tab));
            }
        } else {
            mWebView.loadUrl("javascript:webx.cookies_callback('成功')");
        }
    }

    /**
     * Reached only after write permission is confirmed, by imgup() or by the permission result.
     * Picked images return as REQUEST_CHANAGE_IMAGE.
     */
    public void initimage() {
        startActivityForResult(new Intent(this, AlbumsActivity.class), REQUEST_CHANAGE_IMAGE);
    }

    /**
     * Reached after write permission is confirmed; chosen files return as REQUEST_CHANAGE_FILE.
     */
    public void initfile() {
        startActivityForResult(new Intent(this, SDCardExplorerActivity.class), REQUEST_CHANAGE_FILE);
    }

    /**
     * Reached after write permission is confirmed; the cropped image returns as
     * REQUEST_CHANAGE_AVATAR and is uploaded in onResult.
     */
    public void initavater() {
        startActivityForResult(new Intent(this, AvatarEditorActivity.class), REQUEST_CHANAGE_AVATAR);
    }

    /**
     * 微信支付回调
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventCenter eventCenter) {
        // Receives the WeChat payment outcome on the main thread: event code 1 reports success, 0
        // failure, and any other code is ignored.
        if (eventCenter != null) {
            Log.e("支付" , eventCenter.getEventCode() + "支付");
            switch (eventCenter.getEventCode()) {
                case 0:
                    mWebView.loadUrl("javascript:webx.pay_callback('wxpay','支付失败')");
                    break;
                case 1:
                    mWebView.loadUrl("javascript:webx.pay_callback('wxpay','支付成功')");
                    break;
            }
        }
    }

    /**
     * 微信登录回调
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLogMessageEvent(LogEventCenter<WXEntity> eventCenter) {
        if (eventCenter != null) {
            // Code 0 passes the WeChat auth code to the page; codes 1 and 2 only show a toast.
            switch (eventCenter.getEventCode()) {
                case 1:
                    ToastUtil.showLongToast("登录失败");
                    break;
                case 2:
                    ToastUtil.showLongToast("登录取消");
                    break;
                case 0:
                    mWebView.loadUrl("javascript:webx.wxlogin_callback('" + eventCenter.getData().getCode() + "')");
                    break;
            }
        }
    }

    public void calls(String phones) {
        // Empty pieces are skipped below. "123;;456" gives a two-item menu. Because split drops
        // trailing empty strings, the array is empty only for input made of separators alone, such
        // as ";;", which shows the toast.
        String[] items = phones.split(";");
        if (items.length > 0) {
            final ContextMenuPopupWindow contextMenuPopupWindow = new ContextMenuPopupWindow(context);
            for (String item : items) {
                if (StringUtil.isNotNullOrEmpty(item)) {
                    ActionItem actionItem = new ActionItem(context, item);
                    actionItem.setTag(item);
                    contextMenuPopupWindow.addAction(actionItem);
                }
            }
            contextMenuPopupWindow.show(findViewById(R.id.layout_title));
            contextMenuPopupWindow.setItemOnClickListener(new ContextMenuPopupWindow.OnItemOnClickListener() {
                @Override
                public void onItemClick(ActionItem item, int pos, String tag) {
                    // The tag is the number itself. It is kept in the phone field because the
                    // permission request is asynchronous and the dial happens in
                    // onRequestPermissionsResult.
                    phone = (String) item.getTag();
                    if (StringUtil.isNotNullOrEmpty(phone)) {
                        if (ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            //未拥有权限
                            ActivityCompat.requestPermissions(WebViewActivity.this, new String[]{Manifest.permission.CALL_PHONE}, PERMISSIONS_REQUEST_CALL);
                        } else {
                            //已拥有权限
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
                            startActivity(intent);
                        }
                    }
                }
            });
        } else {
            ToastUtil.showShortToast("没有可拨打的电话!");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onResume() {
        // Resumes the WebView first, then tells the page once if a pause or the page's own
        // resume() set the flag.
        super.onResume();
        mWebView.onResume();
        if (resume) {
            mWebView.loadUrl("javascript:onResume()");
            resume = false;
        }
    }

    @Override
    public void onPause() {
        // Pauses the WebView and marks that the page should be told on return. On KITKAT and later
        // it also switches to a software layer, which the next scroll undoes.
        super.onPause();
        mWebView.onPause();
        resume = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            softwareLayer = true;
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters before the WebView is torn down, so no pay or login event reaches a
        // destroyed WebView.
        EventBus.getDefault().unregister(this);
        if (mShakeListener != null) {
            mShakeListener.stop();
        }
        if (mWebView != null) {
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            // The WebView is removed from its parent before this point and destroyed last, after
            // loading stops and JavaScript is disabled.
            mWebView.stopLoading();
            mWebView.getSettings().setJavaScriptEnabled(false);
            //清除历史记录
            mWebView.clearHistory();
            mWebView.clearView();
            //删除页面中的所有View对象
            mWebView.removeAllViews();
            //销毁WebView
            mWebView.destroy();

        }
        super.onDestroy();
    }

    public void setWebViewClient(WebViewClient webViewClient) {
        this.webViewClient = webViewClient;
    }

    public void setWebChromeClient(WebChromeClient webChromeClient) {
        this.webChromeClient = webChromeClient;
    }

    public void setCookie(String url, String cookie) {
        this.url = url;
        this.Cookie = cookie;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results are forwarded to onResult before the superclass sees them.
        onResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Creates and registers a separate API instance on each call. It returns true only when WeChat
     * is installed and also supports the API.
     */
    private boolean isWXAppInstalledAndSupported() {
        IWXAPI msgApi = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID");
        msgApi.registerApp("YOUR_WX_APP_ID");
        return msgApi.isWXAppInstalled()
                && msgApi.isWXAppSupportAPI();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Each request asks for a single permission, so only grantResults[0] is checked. On denial
        // from API 23 on, a rationale dialog re-requests with the same code, or a toast explains
        // when no rationale is due.
        if (requestCode == PERMISSIONS_REQUEST_CAMERA) { //权限申请返回
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(new Intent(this, CameraActivity.class), REQUEST_CHANAGE_CAMERA);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        final ConfirmDialog confirmDialog = new ConfirmDialog(this, getString(R.string.take_photo_need_camera_permissions));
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
            }
        } else if (requestCode == PERMISSIONS_REQUEST_LOCATION) { //权限申请返回
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                location(cityCode);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        final ConfirmDialog confirmDialog = new ConfirmDialog(this, getString(R.string.location_permissions));
                        confirmDialog.setBtnOkLinstener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(WebViewActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_LOCATION);
                                confirmDialog.dismiss();
                            }
                        });
                        confirmDialog.show();
                    } else {
                        ToastUtil.showLongToast(getString(R.string.location_permissions_1));
                    }
                }
            }
        } else if (requestCode == PERMISSIONS_REQUEST_WRITE) { //权限申请返回
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initimage();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        final ConfirmDialog confirmDialog = new ConfirmDialog(this, getString(R.string.store_permissions));
                        confirmDialog.setBtnOkLinstener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(WebViewActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE);
                                confirmDialog.dismiss();
                            }
                        });
                        confirmDialog.show();
                    } else {
                        ToastUtil.showLongToast(getString(R.string.store_permissions_1));
                    }
                }
            }
        } else if (requestCode == PERMISSIONS_REQUEST_FILE) { //权限申请返回
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initfile();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        final ConfirmDialog confirmDialog = new ConfirmDialog(this, getString(R.string.store_permissions));
                        confirmDialog.setBtnOkLinstener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(WebViewActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_FILE);
                                confirmDialog.dismiss();
                            }
                        });
                        confirmDialog.show();
                    } else {
                        ToastUtil.showLongToast(getString(R.string.store_permissions_1));
                    }
                }
            }
        } else if (requestCode == PERMISSIONS_REQUEST_CALL) { //权限申请返回
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Dials the number chosen in calls() and clears it, so a later grant cannot dial
                // it again.
                if (StringUtil.isNotNullOrEmpty(phone)) {
                    startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone)));
                    phone = "";
                } else ToastUtil.showShortToast("拨打电话无效，请重试");
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
                        final ConfirmDialog confirmDialog = new ConfirmDialog(this, getString(R.string.call_permissions));
                        confirmDialog.setBtnOkLinstener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(WebViewActivity.this, new String[]{Manifest.permission.CALL_PHONE}, PERMISSIONS_REQUEST_CALL);
                                confirmDialog.dismiss();
                            }
                        });
                        confirmDialog.show();
                    } else {
                        ToastUtil.showLongToast(getString(R.string.call_permissions_1));
                    }
                }
            }
        } else if (requestCode == PERMISSIONS_REQUEST_ADDRESS) { //权限申请返回
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                geolocation();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        final ConfirmDialog confirmDialog = new ConfirmDialog(this, getString(R.string.location_permissions));
                        confirmDialog.setBtnOkLinstener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(WebViewActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ADDRESS);
                                confirmDialog.dismiss();
                            }
                        });
                        confirmDialog.show();
                    } else {
                        ToastUtil.showLongToast(getString(R.string.location_permissions_1));
                    }
                }
            }
        } else if (requestCode == PERMISSIONS_REQUEST_AVATAR && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // A denied avatar permission shows nothing, unlike the other branches.
            initavater();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // Walks back through page history before leaving.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            ActivityUtil.finish(this);
        }
    }

    private String getFileFromSD(String filePath) {
        // Lines are read with the default charset and joined without separators, so "a\nb" comes
        // back as "ab". Any error leaves whatever was read, possibly "".
        String result = "";
        try (FileInputStream f = new FileInputStream(filePath);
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

    private static File storageFile(String dir, String name) {
        try {
            // Both paths are made canonical so that "..", "." and symlinks are resolved before the
            // comparison.
            String base = new File(dir + "/").getCanonicalPath();
            File file = new File(dir + "/" + name + ".txt").getCanonicalFile();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            // Accepts the file only when its resolved path starts with the directory plus a
            // separator. With dir "/d", name "n" resolves to "/d/n.txt" and is returned; "../n"
            // resolves to "/n.txt" and gives null. The trailing separator keeps a sibling such as
            // "/dx" from matching.
            return file.getPath().startsWith(prefix) ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public boolean deleteFile(String filePath) {
        // Overrides Context.deleteFile, taking a full path instead of a private file name. It
        // deletes only regular files; directories and missing paths return false.
        File file = new File(filePath);
        if (file.isFile() && file.exists()) {
            return file.delete();
        }
        return false;
    }

    private void wxsign_in() {
        // The login result arrives later as a LogEventCenter event in onLogMessageEvent.
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_微信登录";
        api.sendReq(req);
    }

    // 转义后可安全放入 JS 单引号字符串
    public static String escapeJs(String text) {
        if (text == null) return null;
        // Backslashes are doubled first, so the backslashes added for quotes and line breaks are
        // not doubled again. Example: it's becomes it\'s and a\b becomes a\\b. Null returns null,
        // which string concatenation turns into the text "null".
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    public class JsInterface {
        /**
         * Shows msg directly as a long toast; nothing is sent back to the page.
         */
        @JavascriptInterface
        public void msgbox(String msg) {
            ToastUtil.showLongToast(msg);
        }

        @JavascriptInterface
        public void preview(String src) {
            // A path starting with "/" is a local file shared through the FileProvider with a read
            // grant; anything else is parsed as a URI. Either way an image viewer is opened.
            Uri uri = src.startsWith("/") ? FileProvider.getUriForFile(context, "com.welnerio.cl.fh.fileprovider", new File(src)) : Uri.parse(src);
            startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        }

        @JavascriptInterface
        public void call(String phone) {
            // The number string is passed through unchanged; splitting on ';' happens in calls().
            Message message = new Message();
            message.getData().putString("phoneno", phone);
            message.what = CALL;
            mHandler.sendMessage(message);
        }

        @JavascriptInterface
        public void share(String content, String url, String icon) {
            ShareUtil.share(WebViewActivity.this, url, url, content);
        }

        @JavascriptInterface
        public void scan() {
            // The scanned text comes back through onResult as REQUEST_CHANAGE_SCAN.
            Intent intent = new Intent(WebViewActivity.this, CaptureActivity.class);
            startActivityForResult(intent, REQUEST_CHANAGE_SCAN);
        }

        @JavascriptInterface
        public void locate(String code) {
            // Stored before the permission check so the permission result can call location() with
            // it.
            cityCode = code;
            if (ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                //未拥有权限
                ActivityCompat.requestPermissions(WebViewActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_LOCATION);
            } else {
                //已拥有权限
                location(code);
            }
        }

        @JavascriptInterface
        public void camera() {
            if (ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                //未拥有权限
                ActivityCompat.requestPermissions(WebViewActivity.this, new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA);
            } else {
                //已拥有权限
                Intent intent = new Intent(WebViewActivity.this, CameraActivity.class);
                startActivityForResult(intent, REQUEST_CHANAGE_CAMERA);
            }
        }

        //摇一摇
        @JavascriptInterface
        public void shake() {
            // Replaces any earlier listener. The callback stops the listener after the first
            // shake, so the page is called back once per shake() call.
            if (mShakeListener != null) {
                mShakeListener.stop();
            }
            mShakeListener = new ShakeListener(WebViewActivity.this);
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

        @JavascriptInterface
        public void geolocate() {
            Message message = new Message();
            message.what = GEOLOCATE;
            mHandler.sendMessage(message);
        }

        @JavascriptInterface
        public void open(String url) {
            // Runs on the bridge thread without going through mHandler; setopen only starts
            // activities.
            setopen(url);
        }

        @JavascriptInterface
        public void finishandopen(String url) {
            setfinishandopen(url);
        }

        @JavascriptInterface
        public void upload(String url, String[] path) {
            // The paths are local file paths; the UPLOAD branch turns each into a File.
            Message message = new Message();
            message.getData().putString("url", url);
            message.getData().putStringArray("files", path);
            message.what = UPLOAD;
            mHandler.sendMessage(message);
        }

        @JavascriptInterface
        public void pay(String id, String type) {
            Message message = new Message();
            message.getData().putString("id", id);
            message.getData().putString("type", type);
            message.what = PAY;
            mHandler.sendMessage(message);
        }

        @JavascriptInterface
        public void cookies(String cookie, String url, String type) {
            Message message = new Message();
            message.getData().putString("cookie", cookie);
            message.getData().putString("url", url);
            message.getData().putString("type", type);
            message.what = COOKIES;
            mHandler.sendMessage(message);
        }

        @JavascriptInterface
        public void resume() {
            // Only sets the flag; onResume calls the page's onResume() the next time the activity
            // resumes.
            resume = true;
        }

        @JavascriptInterface
        public void goback() {
            Message message = new Message();
            message.what = GOBACK;
            mHandler.sendMessage(message);
        }

        @JavascriptInterface
        public void signout() {
            Message message = new Message();
            message.what = SIGNOUT;
            mHandler.sendMessage(message);
        }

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
            // Posted so exit_to builds and shows its dialog on the main thread.
            mHandler.post(() -> exit_to());
        }

        @JavascriptInterface
        public void navigate(String latlng, String name) {
            Message message = new Message();
            message.getData().putString("latlng", latlng);
            message.getData().putString("name", name);
            message.what = NAVIGATE;
            mHandler.sendMessage(message);
        }

        @JavascriptInterface
        public void imgup() {
            // Write permission gates the image picker; the request code makes the permission
            // result call initimage().
            if (ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                //未拥有权限
                ActivityCompat.requestPermissions(WebViewActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE);

            } else {
                //已拥有权限
                initimage();
            }
        }

        @JavascriptInterface
        public void fileup() {
            if (ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                //未拥有权限
                ActivityCompat.requestPermissions(WebViewActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_FILE);
            } else {
                //已拥有权限
                initfile();
            }
        }

        @JavascriptInterface
        public void lsave(String name, String value) {
            Message message = new Message();
            message.getData().putString("name", name);
            message.getData().putString("value", value);
            message.what = LSAVE;
            mHandler.sendMessage(message);
        }

        @JavascriptInterface
        public void lrm(String name) {
            Message message = new Message();
            message.getData().putString("name", name);
            message.what = LRM;
            mHandler.sendMessage(message);
        }

        @JavascriptInterface
        public void lopen(String name) {
            Message message = new Message();
            message.getData().putString("name", name);
            message.what = LOPEN;
            mHandler.sendMessage(message);
        }

        @JavascriptInterface
        public void copy(String cts) {
            Message message = new Message();
            message.getData().putString("text", cts);
            message.what = COPY;
            mHandler.sendMessage(message);
        }

        @JavascriptInterface
        public void paste() {
            Message message = new Message();
            message.what = PASTE;
            mHandler.sendMessage(message);
        }

        //日期
        @JavascriptInterface
        public void datepicker(String date) {
            Message message = new Message();
            message.getData().putString("date", date);
            message.what = DATE;
            mHandler.sendMessage(message);
        }

        //日期时间
        @JavascriptInterface
        public void datetimepicker(String datetime) {
            Message message = new Message();
            message.getData().putString("datetime", datetime);
            message.what = DATETIME;
            mHandler.sendMessage(message);
        }

        //下拉列表
        @JavascriptInterface
        public void dropdown(String rows, String value, String keyCol) {
            Message message = new Message();
            message.getData().putString("items", rows);
            message.getData().putString("current", value);
            message.getData().putString("name", keyCol);
            message.what = DROPDOWN;
            mHandler.sendMessage(message);
        }

        //头像
        @JavascriptInterface
        public void avatar(String url, String userId) {
            // Both values are stored before the permission check, because the upload happens later
            // in onResult after the avatar editor returns.
            attachmentUrl = url;
            WebViewActivity.this.userId = userId;
            if (ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                //未拥有权限
                ActivityCompat.requestPermissions(WebViewActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_AVATAR);

            } else {
                //已拥有权限
                initavater();
            }
        }

        //清缓
        @JavascriptInterface
        public void clearCache(){
            Message message = new Message();
            message.what = CLEAR;
            mHandler.sendMessage(message);
        }
    }

    public String injectIsParams(String urlStr) {
        // Leaves the URL unchanged when it is null or already has sbHeight. Otherwise, with H as
        // App.sbHeight, "p" becomes "p?sbHeight=H" and "p?a=1" becomes "p?a=1&sbHeight=H".
        if(urlStr!=null && !urlStr.contains("sbHeight=")){
            if (urlStr.contains("?")){
                urlStr = urlStr + "&sbHeight=" + App.sbHeight;
            }else {
                urlStr =urlStr + "?sbHeight=" + App.sbHeight;
            }
        }
        return urlStr;
    }

    private class MyWebViewDownLoadListener implements
            DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype, long contentLength) {
            // The download URL is opened with ACTION_VIEW, so another app decides how to fetch or
            // show it. userAgent, mimetype and length are not passed along.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }

    }
}
