package com.wx.ble.library.utils.proxy;

import java.lang.reflect.Proxy;

/**
 * 代理实现工具。
 * ProxyUtils
 *
 */
public class ProxyUtils {

    /**
     * 获取被代理接口。
     *
     * @param target 被代理对象
     * @param interfaces 被代理接口
     * @param interceptor 代理拦截器
     * @param weak 是否启用弱引用
     * @param isUI 是否在UI线程上
     * @param <T> 被代理接口泛型
     * @return 被代理接口
     */
    @SuppressWarnings("unchecked")
    public static <T> T getProxy(final Object target, final Class<?>[] interfaces,
                                 final ProxyInterceptor interceptor, final boolean weak, final boolean isUI) {
        // The proxy is defined in the target's class loader, so every interface must be visible
        // from it. The handler gets the target, the interceptor and both flags.
        return (T) Proxy.newProxyInstance(target.getClass().getClassLoader(), interfaces,
            new ProxyInvocationHandler(target, interceptor, weak, isUI));
    }

    /**
     * 获取被代理接口。
     *
     * @param target 被代理对象
     * @param interfaces 被代理接口
     * @return 被代理接口
     */
    public static <T> T getProxy(final Object target, final Class<?> interfaces,
                                 final ProxyInterceptor interceptor) {
        // Defaults are a strong reference to the target and no UI-thread dispatch.
        return getProxy(target, interfaces, interceptor, false, false);
    }

    /**
     * 获取被代理接口。
     *
     * @param target 被代理对象
     * @param interfaces 被代理接口
     * @param interceptor 代理拦截器
     * @param weak 是否启用弱引用
     * @param isUI 是否在UI线程上
     * @param <T> 被代理接口泛型
     * @return 被代理接口
     */
    public static <T> T getProxy(final Object target, final Class<?> interfaces,
                                 final ProxyInterceptor interceptor, final boolean weak, final boolean isUI) {
        return getProxy(target, new Class<?>[] {interfaces}, interceptor, weak, isUI);
    }

    /**
     * 获取UI线程代理接口。
     *
     * @param target 被代理对象
     * @return 被代理接口
     */

    public static <T> T getProxy(final Object target, final ProxyInterceptor interceptor) {
        // This proxies only the interfaces the target's own class declares directly, not those of
        // its superclasses, and it uses UI-thread mode.
        return getUIProxy(target, target.getClass().getInterfaces(), interceptor);
    }

    /**
     * 获取UI线程代理接口。
     *
     * @param target 被代理对象
     * @param interfaces 被代理接口
     * @param <T> 被代理接口泛型
     * @return 被代理接口
     */
    public static <T> T getWeakUIProxy(final Object target, final Class<?> interfaces) {
        // This uses a weak reference and the UI thread, with no interceptor.
        return getProxy(target, interfaces, null, true, true);
    }

    /**
     * 获取UI线程代理接口。
     *
     * @param target 被代理对象
     * @return 被代理接口
     */
    public static <T> T getUIProxy(final Object target) {
        return getUIProxy(target, target.getClass().getInterfaces(), null);
    }

    /**
     * 获取UI线程代理接口。
     *
     * @param target 被代理对象
     * @param interfaces 被代理接口
     * @return 被代理接口
     */
    public static <T> T getUIProxy(final Object target, final Class<?> interfaces) {
        return getUIProxy(target, new Class<?>[] {interfaces}, null);
    }

    /**
     * 获取UI线程代理接口。
     *
     * @param target 被代理对象
     * @param interfaces 被代理接口
     * @return 被代理接口
     */
    public static <T> T getUIProxy(final Object target, final Class<?> interfaces, final ProxyInterceptor interceptor) {
        return getUIProxy(target, new Class<?>[] {interfaces}, interceptor);
    }

    /**
     * 获取UI线程代理接口。
     *
     * @param target 被代理对象
     * @param interfaces 被代理接口
     * @param <T> 被代理接口泛型
     * @return 被代理接口
     */
    public static <T> T getUIProxy(final Object target, final Class<?>[] interfaces,
                                   final ProxyInterceptor interceptor) {
        // All UI variants end here, with a strong reference and the UI flag set.
        return getProxy(target, interfaces, interceptor, false, true);
    }
}
