package com.wx.blesdk.bean;

/**
 * What BleBluetoothService tells BleSdkManager2 over EventBus: "SERVICE_FOUND", "DISCONNECTED",
 * "NOTIFY_SUCCESS" or "DATANOTIFY".
 */
public class MessageEvent {
    private final String message;

    public MessageEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
