/*
 * Static shortcut that creates calls from whichever client HttpClientHolder holds at that moment.
 */
package com.tencent.klevin.base.http;

/**
 * 通过全局客户端{@link HttpClientHolder#client}发起请求
 */
public class HttpClient {
    public static HttpCall newCall(HttpRequest request) {
        return HttpClientHolder.client.newCall(request);
    }
}
