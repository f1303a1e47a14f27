/*
 * Narrow view of an OkHttp Response that gives the download code only the status code and the
 * body.
 */
package com.tencent.klevin.base.http;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * HTTP响应，封装OkHttp的Response
 */
public class HttpResponse {
    private final Response response;

    HttpResponse(Response response) {
        this.response = response;
    }

    public int code() {
        return response.code();
    }

    public ResponseBody body() {
        return response.body();
    }
}
