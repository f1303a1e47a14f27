/*
 * Holds the protocol OkHttp negotiated for a connection, handed to connectEnd listeners.
 */
package com.tencent.klevin.base.http;

import okhttp3.Protocol;

/**
 * 连接所用协议，OkHttp connectEnd 所传
 */
public class HttpRoute {
    public final Protocol protocol;

    HttpRoute(Protocol protocol) {
        this.protocol = protocol;
    }
}
