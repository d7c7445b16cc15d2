/*
 * Immutable holder for one code string fixed at construction.
 */
package com.welnerio.cl.fh.evenbus;

/**
 * 微信登录授权码
 */
public class WXEntity {
    private final String code;

    public WXEntity(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
