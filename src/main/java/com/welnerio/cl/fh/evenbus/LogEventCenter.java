/*
 * Immutable event that pairs an integer code with an optional payload of any type, both fixed at
 * construction.
 */
package com.welnerio.cl.fh.evenbus;

/**
 * EventBus 事件：微信登录结果，0 成功（带数据），1 失败，2 取消
 */
public class LogEventCenter<T> {
    private final int eventCode;
    private final T data;

    public LogEventCenter(int eventCode, T data) {
        this.eventCode = eventCode;
        this.data = data;
    }

    public int getEventCode() {
        return eventCode;
    }

    public T getData() {
        return data;
    }
}
