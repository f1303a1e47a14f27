/*
 * Sets a request's package-private queue priority from outside the HTTP package.
 */
package com.tencent.klevin.base.http;

/**
 * 请求优先级：客户端排队中的请求按此值从大到小执行，默认0
 */
public class RequestPriority {
    public static void set(HttpRequest request, int priority) {
        request.priority = priority;
    }
}
