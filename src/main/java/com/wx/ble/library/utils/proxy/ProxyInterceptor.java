package com.wx.ble.library.utils.proxy;

import java.lang.reflect.Method;

/**
 * 代理拦截器。
 * ProxyInterceptor
 *
 */
public interface ProxyInterceptor {

    /**
     * 新增代理方法。
     *
     * @param proxy 代理对象
     * @param method 代理方法
     * @param args 代理方法参数
     * @return 如果不继续转发方法请返回true，如果继续执行转发方法请返回false
     */
    boolean onIntercept(Object proxy, Method method, Object[] args);
}
