package com.tencent.mm.opensdk.modelbase;

/**
 * Stand-in for the WeChat open SDK: WeChat's answer; errCode 0 is success, -2 cancelled by the user.
 */
public class BaseResp {
    public int errCode;
}
