/*
 * Builds payment order URLs on one host and appends the given type verbatim as the type query
 * parameter.
 */
package com.welnerio.cl.fh;

/**
 * 支付下单地址
 */
public class Constants {
    public static final String HOST = "https://shop.example";

    public static String getAlipayURL(String type) {
        return HOST + "/alipay/pay?type=" + type;
    }

    public static String getWxpayURL(String type) {
        return HOST + "/wxpay/pay?type=" + type;
    }
}
