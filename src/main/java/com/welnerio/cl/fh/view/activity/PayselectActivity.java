/*
 * Lets the user pay one order, identified by the oid extra, through Alipay or WeChat Pay. Each
 * button first asks the backend for signed payment parameters for that order. The Alipay path
 * builds an order string and runs PayTask on a worker thread, then posts the result to mHandler on
 * the main thread, which queries the order after a success. The WeChat path builds a PayReq, hands
 * it to the WeChat app and closes at once. The flag extra decides whether each exit uses plain
 * finish() or ActivityUtil.finish.
 */
package com.welnerio.cl.fh.view.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.welnerio.cl.fh.R;
import com.welnerio.cl.fh.alipay.PayResult;
import com.welnerio.cl.fh.comm.network.http.HttpClientFactory;
import com.welnerio.cl.fh.comm.network.http.MessageJsonHttpResponseHandler;
import com.welnerio.cl.fh.log.AppLogger;
import com.welnerio.cl.fh.model.KeyValuePair;
import com.welnerio.cl.fh.util.ActivityUtil;
import com.welnerio.cl.fh.util.SettingHelper;
import com.welnerio.cl.fh.util.StringUtil;
import com.welnerio.cl.fh.util.ToastUtil;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayselectActivity extends BaseBackActivity implements View.OnClickListener {

    private ImageView iv_back;
    private TextView tv_title;
    /**
     * Order id sent as oid in every request; a caller's oid extra replaces this default.
     */
    private String id = "926486834610073600";
    /**
     * Read together with code after an Alipay result: when either is true and flag is not, the
     * screen closes through ActivityUtil instead of staying open or opening the properties page.
     */
    private boolean passport = false;
    /**
     * Created in binddata; the WeChat path sends its PayReq through it.
     */
    private IWXAPI api;
    /**
     * True whenever the intent carries a flag extra, whatever its value; every exit then calls
     * finish() directly instead of ActivityUtil.finish.
     */
    private boolean flag = false;
    private boolean code = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so any view lookup made during the superclass
        // call finds this layout's views.
        setContentView(R.layout.activity_payselect);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void findviews() {
        tv_title = findViewById(R.id.tv_title);
        tv_title.setText(R.string.pay);
        tv_title.setVisibility(View.VISIBLE);
        iv_back = findViewById(R.id.iv_titlebar_left);
        iv_back.setVisibility(View.VISIBLE);
    }

    @Override
    protected void binddata() {
        if (getIntent().hasExtra("oid")) {
            id = getIntent().getStringExtra("oid");
        }
        if (getIntent().hasExtra("flag")) {
            flag = true;
        } else {
            flag = false;
        }
        // The WeChat divider and button stay hidden unless the WeChat app is installed and
        // supports the API, so the WeChat path can only start when that holds.
        if (isWXAppInstalledAndSupported()) {
            findViewById(R.id.view_1).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_wx).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.view_1).setVisibility(View.GONE);
            findViewById(R.id.tv_wx).setVisibility(View.GONE);
        }
        // A stored cookie is copied into the shared HttpClientFactory.Cookie before any payment
        // request from this screen; an empty one leaves the current value untouched.
        String cookie = SettingHelper.get(this, "cookie", "");
        if (StringUtil.isNotNullOrEmpty(cookie)) {

            HttpClientFactory.Cookie = cookie;
        }
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        api.registerApp("YOUR_WX_APP_ID");
    }


    @Override
    protected void setlisteners() {
        iv_back.setOnClickListener(this);
        findViewById(R.id.tv_alipay).setOnClickListener(this);
        findViewById(R.id.tv_wx).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_titlebar_left:
                ActivityUtil.finish(this);
                break;
            case R.id.tv_alipay:
                // Alipay: fetches the signed order for id, then starts the payment with it.
                RequestParams params = new RequestParams();
                params.put("oid", id);
                HttpClientFactory.create().get("http://192.168.1.43:6003/alipay/pay", params, new MessageJsonHttpResponseHandler() {

                    @Override
                    public void succeed(JSONObject data) {
                        AppLogger.d(data.toString());
                        StringBuilder sign, orderInfo;
                        sign = new StringBuilder();
                        orderInfo = new StringBuilder();
                        String rawSign = "", rawOrder = "", tail = "";
                        try {
                            // A missing sign or orderInfo is treated as empty. The sign is
                            // URL-encoded while orderInfo is URL-decoded before the two are
                            // joined.
                            if (data.has("sign")) {
                                rawSign = data.getString("sign");
                            }
                            try {
                                sign.append(URLEncoder.encode(rawSign, "UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                sign.append(rawSign);
                            }

                            if (data.has("orderInfo")) {
                                rawOrder = data.getString("orderInfo");
                            }
                            try {
                                orderInfo.append(URLDecoder.decode(rawOrder, "UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                orderInfo.append(rawOrder);
                            }

                            // A data field, when present, is appended as given instead of the
                            // &sign= tail. Example: orderInfo a%3D1 and sign x+y with no data give
                            // the pay string a=1&sign=x%2By.
                            if (data.has("data")) {
                                tail = data.getString("data");
                            } else {
                                tail = "&sign=" + sign;
                            }
                            orderInfo.append(tail);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        final String payInfo = orderInfo.toString();
                        // payV2 blocks until the payment screen returns, so it runs on its own
                        // thread; its result map is posted to mHandler, tagged SDK_PAY_FLAG, for
                        // handling on the main thread.
                        Runnable payRunnable = new Runnable() {

                            @Override
                            public void run() {
                                PayTask alipay = new PayTask(PayselectActivity.this);
                                Map<String, String> result = alipay.payV2(payInfo, true);
                                Log.i("msp", result.toString());

                                Message msg = new Message();
                                msg.what = SDK_PAY_FLAG;
                                msg.obj = result;
                                mHandler.sendMessage(msg);
                            }
                        };
                        Thread payThread = new Thread(payRunnable);
                        payThread.start();
                    }

                    @Override
                    public void fail(String msg) {
                        ToastUtil.showShortToast("支付异常，请重试");
                    }
                });
                break;
            case R.id.tv_wx:
                RequestParams params1 = new RequestParams();
                params1.put("oid", id);
                // WeChat: fetches the prepay parameters for id and passes them to the WeChat app.
                HttpClientFactory.create().get("http://192.168.1.43:6003/wxpay/pay", params1, new MessageJsonHttpResponseHandler() {
                    @Override
                    public void succeed(JSONObject data) {

                        try {
                            // All seven fields must be present under data; a missing one throws,
                            // and only the error toast is shown, with nothing sent.
                            JSONObject obj = data.getJSONObject("data");
                            PayReq request = new PayReq();
                            request.appId = obj.getString("appid");
                            request.partnerId = obj.getString("partnerid");
                            request.prepayId = obj.getString("prepayid");
                            request.nonceStr = obj.getString("noncestr");
                            request.timeStamp = obj.getString("timestamp");
                            request.packageValue = obj.getString("package");
                            request.sign = obj.getString("sign");
                            // The screen closes right after handing off the request; no payment
                            // result is awaited here.
                            api.sendReq(request);
                            if (flag) {
                                PayselectActivity.this.finish();
                            } else {
                                ActivityUtil.finish(PayselectActivity.this);
                            }
                        } catch (Exception e) {
                            AppLogger.d(e.toString());
                            ToastUtil.showShortToast("支付异常");
                        }


                    }

                    @Override
                    public void fail(String msg) {
                        ToastUtil.showShortToast("支付异常，请重试");
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Uses its own API instance because binddata calls this check before api is created.
     */
    private boolean isWXAppInstalledAndSupported() {
        IWXAPI msgApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        msgApi.registerApp("YOUR_WX_APP_ID");

        return msgApi.isWXAppInstalled()
                && msgApi.isWXAppSupportAPI();
    }

    /**
     * Tags the Alipay result messages posted from the pay thread.
     */
    private static final int SDK_PAY_FLAG = 1;

    /**
     * Built with the main thread's looper while the activity is constructed, so handleMessage can
     * show toasts and finish the activity.
     */
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // PayResult wraps the map returned by payV2; only its status string decides
                    // success.
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        RequestParams params = new RequestParams();
                        params.put("oid", id);
                        // After a reported success the backend is asked about the order. A
                        // successful query without flag, passport or code leaves the screen open,
                        // while a failed one opens the properties page in WebViewActivity and
                        // closes.
                        HttpClientFactory.create().get("https://mall.shop.example/alipay/orderquery.json", params, new MessageJsonHttpResponseHandler() {

                            @Override
                            public void succeed(JSONObject data) {
                                ToastUtil.showLongToast("支付成功");
                                if (flag) {
                                    PayselectActivity.this.finish();
                                } else if (passport || code) {
                                    ActivityUtil.finish(PayselectActivity.this);
                                }
                            }

                            @Override
                            public void fail(String msg) {
                                ToastUtil.showLongToast(msg);
                                if (flag) {
                                    PayselectActivity.this.finish();
                                } else if (passport || code) {
                                    ActivityUtil.finish(PayselectActivity.this);
                                } else {
                                    ActivityUtil.start(PayselectActivity.this, WebViewActivity.class, new KeyValuePair("Title", getString(R.string.load)), new KeyValuePair("URL", "https://mall.shop.example/properties.wxml"));
                                    PayselectActivity.this.finish();
                                }
                            }
                        });
                    } else {
                        // 判断resultStatus 为非“9000”则代表支付失败
                        ToastUtil.showLongToast("支付失败");
                        if (flag) {
                            finish();
                        } else if (passport || code) {
                            ActivityUtil.finish(PayselectActivity.this);
                        } else {
                            // On payment failure without flag, passport or code, the properties
                            // page opens in WebViewActivity before this screen closes.
                            ActivityUtil.start(PayselectActivity.this, WebViewActivity.class, new KeyValuePair("Title", getString(R.string.load)), new KeyValuePair("URL", "https://mall.shop.example/properties.wxml"));
                            finish();
                        }
                    }

                    break;
                }

                default:
                    break;
            }
        }
    };


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is consumed and leaves through the same choice between finish() and
        // ActivityUtil.finish as the rest of the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (flag) {
                finish();
            } else {
                ActivityUtil.finish(this);
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

}
