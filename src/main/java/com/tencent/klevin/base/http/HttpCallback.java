/*
 * Result handler for HttpCall.enqueue, called on the HTTP pool thread.
 */
package com.tencent.klevin.base.http;

import java.io.IOException;

public interface HttpCallback {
    void onFailure(HttpCall call, IOException e);

    /**
     * 响应在本回调返回后关闭，响应体需在回调内读取
     */
    void onResponse(HttpCall call, HttpResponse response);
}
