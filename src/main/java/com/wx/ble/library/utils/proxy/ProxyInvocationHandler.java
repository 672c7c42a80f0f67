/*
 * Forwards each call on a dynamic proxy to a target object, holding that target strongly or only
 * weakly, as the constructor chooses. An optional interceptor sees the call first and can stop it.
 * When forwarding on the UI thread is asked for, calls made off the main thread are posted to it
 * through one static Handler that every instance shares. Calls made on the main thread, and all
 * calls when no UI forwarding is asked for, run directly and return the target's result.
 */
package com.wx.ble.library.utils.proxy;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 代理转发。
 * ProxyInvocationHandler
 *
 */
public class ProxyInvocationHandler implements InvocationHandler {
    /**
     * All instances share this one Handler on the main looper, so calls they post run in the order
     * they were posted.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Stays null when a weak reference is asked for, so only weakTarget holds the target and it
     * can be collected.
     */
    private final Object target;
    /**
     * Set in every case, so invoke can fall back to it when the strong field is null.
     */
    private final WeakReference<Object> weakTarget;
    private final ProxyInterceptor interceptor;
    private final boolean isUI;

    /**
     * @param target 被代理对象
     * @param interceptor 代理拦截器，可为null
     * @param weak 是否只弱引用被代理对象
     * @param isUI 是否在UI线程上转发
     */
    public ProxyInvocationHandler(Object target, ProxyInterceptor interceptor, boolean weak, boolean isUI) {
        this.target = weak ? null : target;
        this.weakTarget = new WeakReference<>(target);
        this.interceptor = interceptor;
        this.isUI = isUI;
    }

    /**
     * A call the interceptor stops, a call to a collected target and a call posted to the UI
     * thread all return null.
     */
    @Override
    public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
        // An interceptor that returns true stops the call before the target is looked up.
        if (interceptor != null && interceptor.onIntercept(proxy, method, args)) {
            return null;
        }
        // Takes the strong reference first; the weak one gives null once the target has been
        // collected.
        final Object receiver = target != null ? target : weakTarget.get();
        if (receiver == null) {
            return null;
        }
        // Only calls that arrive off the main thread are posted; a call already on it falls
        // through and returns the real result.
        if (isUI && Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        method.invoke(receiver, args);
                    } catch (Exception e) {
                        // The caller has already had null, so a failure in a posted call can only
                        // be printed.
                        e.printStackTrace();
                    }
                }
            });
            return null;
        }
        try {
            return method.invoke(receiver, args);
        } catch (InvocationTargetException e) {
            // Unwraps the target's own exception, so proxy callers never see
            // InvocationTargetException.
            throw e.getCause();
        }
    }
}
