package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * Stand-in for the WeChat open SDK: receives the answer that WeChat hands back.
 */
public interface IWXAPIEventHandler {
    void onResp(BaseResp resp);
}
