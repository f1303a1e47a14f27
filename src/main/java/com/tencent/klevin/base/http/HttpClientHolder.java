/*
 * volatile, so a client swapped in at init is seen by every thread.
 */
package com.tencent.klevin.base.http;

/**
 * 全局HTTP客户端，SDK初始化时替换为带超时与事件监听的客户端
 */
public class HttpClientHolder {
    public static volatile HttpClientImpl client = new HttpClientImpl.HttpClientBuilder(true).build();
}
