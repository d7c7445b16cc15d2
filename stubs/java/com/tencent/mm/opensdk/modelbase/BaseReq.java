package com.tencent.mm.opensdk.modelbase;

/**
 * Stand-in for the WeChat open SDK (the served versions lack isWXAppSupportAPI()): a request to WeChat.
 */
public abstract class BaseReq {
}
