/*
 * Receives the WeChat SDK's login callback intent and passes it to handleIntent, which delivers
 * the response to onResp. onResp posts the outcome on the default EventBus as a LogEventCenter,
 * and the screen closes at once.
 */
package com.welnerio.cl.fh.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.welnerio.cl.fh.evenbus.LogEventCenter;
import com.welnerio.cl.fh.evenbus.WXEntity;

import org.greenrobot.eventbus.EventBus;

/**
 * 微信登录的回调界面：把结果转为 LogEventCenter 事件（0 成功带授权码，1 失败，2 取消）后关闭
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID").handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // errCode 0 成功，-2 用户取消，其他为失败
        int eventCode = resp.errCode == 0 ? 0 : resp.errCode == -2 ? 2 : 1;
        // Only an auth response carries a code; any other response posts a WXEntity holding null.
        String code = resp instanceof SendAuth.Resp ? ((SendAuth.Resp) resp).code : null;
        EventBus.getDefault().post(new LogEventCenter<WXEntity>(eventCode, new WXEntity(code)));
    }
}
