/*
 * Builds an OkHttpClient through HttpClientBuilder and turns each HttpRequest into an HttpCall
 * bound to this client's own pool and the request's priority. The pool has 4 threads and an
 * unbounded PriorityBlockingQueue. A fifth concurrent request therefore waits, and queued requests
 * leave in PriorityTask order rather than arrival order. OkHttp event callbacks are translated
 * into SDK wrapper types for an HttpEventListener.
 */
package com.tencent.klevin.base.http;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

/**
 * 基于OkHttp的HTTP客户端，请求在固定大小的线程池中按优先级执行
 */
public class HttpClientImpl {
    private final OkHttpClient okHttpClient;
    /**
     * Core and max are both 4 and the queue is unbounded, so the pool never grows past 4 and the
     * 60 s keep-alive does not affect core threads. Queue entries must be Comparable, which is why
     * HttpCall.enqueue passes a PriorityTask to execute.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 4, 60L, TimeUnit.SECONDS,
            new PriorityBlockingQueue<Runnable>());

    private HttpClientImpl(OkHttpClient okHttpClient) {
        this.okHttpClient = okHttpClient;
    }

    public HttpCall newCall(HttpRequest request) {
        // Each call gets this client's executor, so calls from different clients run on separate
        // pools.
        return new HttpCall(okHttpClient.newCall(request.request), executor, request.priority);
    }

    public static class HttpClientBuilder {
        private final OkHttpClient.Builder builder = new OkHttpClient.Builder();

        public HttpClientBuilder(boolean followRedirects) {
            // Redirect following is fixed at construction; the other settings are optional chained
            // calls.
            builder.followRedirects(followRedirects);
        }

        public HttpClientBuilder connectTimeout(long timeout, TimeUnit unit) {
            builder.connectTimeout(timeout, unit);
            return this;
        }

        public HttpClientBuilder readTimeout(long timeout, TimeUnit unit) {
            builder.readTimeout(timeout, unit);
            return this;
        }

        public HttpClientBuilder writeTimeout(long timeout, TimeUnit unit) {
            builder.writeTimeout(timeout, unit);
            return this;
        }

        public HttpClientBuilder retryOnConnectionFailure(boolean retry) {
            builder.retryOnConnectionFailure(retry);
            return this;
        }

        /**
         * OkHttp的每个事件都转给listener
         */
        public HttpClientBuilder eventListener(final HttpEventListener listener) {
            // Only the nine events below are forwarded. The others, such as callEnd, keep
            // EventListener's empty defaults.
            builder.eventListener(new EventListener() {
                @Override
                public void callStart(Call call) {
                    listener.callStart(wrap(call));
                }

                @Override
                public void dnsStart(Call call, String domainName) {
                    listener.dnsStart(wrap(call), domainName);
                }

                @Override
                public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
                    listener.dnsEnd(wrap(call), domainName, inetAddressList);
                }

                @Override
                public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
                    listener.connectStart(wrap(call), inetSocketAddress, proxy);
                }

                @Override
                public void secureConnectStart(Call call) {
                    listener.secureConnectStart(wrap(call));
                }

                @Override
                public void secureConnectEnd(Call call, Handshake handshake) {
                    listener.secureConnectEnd(wrap(call), new HttpHandshake(handshake));
                }

                @Override
                public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
                    listener.connectEnd(wrap(call), inetSocketAddress, proxy, new HttpRoute(protocol));
                }

                @Override
                public void responseHeadersStart(Call call) {
                    listener.responseHeadersStart(wrap(call));
                }

                @Override
                public void responseBodyStart(Call call) {
                    listener.responseBodyStart(wrap(call));
                }
            });
            return this;
        }

        private static HttpCall wrap(Call call) {
            // Every event builds a fresh wrapper, so a listener cannot match events of one call by
            // wrapper identity. request() still reaches the underlying call's request.
            return new HttpCall(call, null, 0);
        }

        public HttpClientImpl build() {
            // Every build makes a new OkHttpClient and, through the field initializer, a new
            // 4-thread pool.
            return new HttpClientImpl(builder.build());
        }
    }
}
