/*
 * Callback hooks for each stage of one HTTP call, in the order OkHttp reports them: call start,
 * DNS, connect, TLS, then response headers and body. Every method is empty, so a subclass
 * overrides only the stages it needs.
 */
package com.tencent.klevin.base.http;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

/**
 * 网络事件监听，事件与OkHttp的EventListener一致，默认不处理
 */
public class HttpEventListener {
    public void callStart(HttpCall httpCall) {
    }

    public void dnsStart(HttpCall httpCall, String domainName) {
    }

    public void dnsEnd(HttpCall httpCall, String domainName, List<InetAddress> inetAddressList) {
    }

    public void connectStart(HttpCall httpCall, InetSocketAddress socketAddress, Proxy proxy) {
    }

    public void secureConnectStart(HttpCall httpCall) {
    }

    /**
     * OkHttp calls this only for TLS connections, between secureConnectStart and connectEnd.
     */
    public void secureConnectEnd(HttpCall httpCall, HttpHandshake handshake) {
    }

    public void connectEnd(HttpCall httpCall, InetSocketAddress socketAddress, Proxy proxy, HttpRoute route) {
    }

    public void responseHeadersStart(HttpCall httpCall) {
    }

    public void responseBodyStart(HttpCall httpCall) {
    }
}
