/*
 * Read-only holder that passes OkHttp's TLS handshake to listeners; only this package can create
 * one.
 */
package com.tencent.klevin.base.http;

import okhttp3.Handshake;

/**
 * TLS握手信息，OkHttp secureConnectEnd 所传
 */
public class HttpHandshake {
    public final Handshake handshake;

    HttpHandshake(Handshake handshake) {
        this.handshake = handshake;
    }
}
