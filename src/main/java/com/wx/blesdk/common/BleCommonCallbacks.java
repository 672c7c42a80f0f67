/*
 * Declares two generic callback shapes: one delivers a single result, and the other reports
 * success with data or a bare failure.
 */
package com.wx.blesdk.common;

public class BleCommonCallbacks {

    public interface ComplateCallback<T>{
        void onResult(T device);
    }

    /**
     * 操作蓝牙的回调
     */
    public interface CompletionCallbackWith<T> {
        void onSuccess(T bytes);
        void onFailure();
    }
}
