/*
 * Receives the WeChat SDK's payment callback intent through handleIntent, posts the outcome on the
 * default EventBus and closes immediately.
 */
package com.welnerio.cl.fh.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.welnerio.cl.fh.evenbus.EventCenter;

import org.greenrobot.eventbus.EventBus;

/**
 * 微信支付的回调界面：把结果转为 EventCenter 事件（1 成功，0 失败）后关闭
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID").handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // The mapping is the reverse of the login screen's: errCode 0 posts 1, and every other
        // code, cancel included, posts 0.
        EventBus.getDefault().post(new EventCenter(resp.errCode == 0 ? 1 : 0));
    }
}
