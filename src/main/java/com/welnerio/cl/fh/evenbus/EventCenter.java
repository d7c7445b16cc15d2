/*
 * Immutable event object that carries one integer code set at construction.
 */
package com.welnerio.cl.fh.evenbus;

/**
 * EventBus 事件：微信支付结果，1 成功，0 失败
 */
public class EventCenter {
    private final int eventCode;

    public EventCenter(int eventCode) {
        this.eventCode = eventCode;
    }

    public int getEventCode() {
        return eventCode;
    }
}
