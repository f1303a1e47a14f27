/*
 * Wraps an OkHttp Request and adds a queue priority that RequestPriority sets from outside the
 * package. The Builder forwards each call to OkHttp's builder and wraps what it builds.
 */
package com.tencent.klevin.base.http;

import okhttp3.Request;

/**
 * HTTP请求，封装OkHttp的Request
 */
public class HttpRequest {
    final Request request;
    /** 排队时的优先级，数值大的先执行，见{@link RequestPriority} */
    int priority;

    HttpRequest(Request request) {
        this.request = request;
    }

    public String url() {
        return request.url().toString();
    }

    public static class Builder {
        private final Request.Builder builder = new Request.Builder();

        public Builder url(String url) {
            builder.url(url);
            return this;
        }

        /**
         * Replaces any earlier header with the same name, as OkHttp's header() does.
         */
        public Builder header(String name, String value) {
            builder.header(name, value);
            return this;
        }

        public Builder get() {
            builder.get();
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest(builder.build());
        }
    }
}
