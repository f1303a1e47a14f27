/*
 * Checks that HttpClientImpl runs queued calls highest priority first and sends call and
 * connection events to its listener. Six calls go to a MockWebServer whose dispatcher delays the
 * headers per path. The four busy calls occupy the client's threads, so the low and high calls
 * must wait in the queue. The order in which they then reach the server shows which priority won.
 */
package com.tencent.klevin.base.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;

public class HttpClientTest {

    @Test
    public void queuedCallsRunByPriorityAndEventsReachTheListener() throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // busy1 frees its thread first, well before the other three.
                String path = request.getPath();
                // busy1 is delayed 300 ms and the other busy paths 1500 ms, while low and high
                // answer at once. busy1's thread is therefore the first to free up.
                return new MockResponse().setHeadersDelay(
                        path.equals("/busy1") ? 300 : path.startsWith("/busy") ? 1500 : 0, TimeUnit.MILLISECONDS);
            }
        });
        server.start();
        final List<String> events = new CopyOnWriteArrayList<>();
        HttpClientImpl client = new HttpClientImpl.HttpClientBuilder(true).eventListener(new HttpEventListener() {
            @Override
            public void callStart(HttpCall httpCall) {
                // Keeps only the last path segment, so ".../busy1" is recorded as "busy1".
                events.add("callStart " + httpCall.request().url().replaceAll(".*/", ""));
            }

            @Override
            public void connectEnd(HttpCall httpCall, InetSocketAddress address, Proxy proxy, HttpRoute http) {
                events.add("connectEnd " + http.protocol);
            }
        }).build();
        HttpCallback ignore = new HttpCallback() {
            @Override
            public void onFailure(HttpCall call, IOException e) {
            }

            @Override
            public void onResponse(HttpCall call, HttpResponse response) {
            }
        };
        // Four calls fill the client's four threads; the next two wait in its queue.
        for (String path : new String[] {"busy1", "busy2", "busy3", "busy4", "low", "high"}) {
            HttpRequest request = new HttpRequest.Builder().url(server.url("/" + path).toString()).get().build();
            // Priorities are low -5, high 5, and 0 for the busy calls.
            RequestPriority.set(request, path.equals("low") ? -5 : path.equals("high") ? 5 : 0);
            client.newCall(request).enqueue(ignore);
            if (path.equals("busy4")) {
                // The pause lets the four busy calls take every thread before low and high are
                // enqueued, so both land in the queue together.
                Thread.sleep(200);
            }
        }
        for (int i = 0; i < 4; i++) {
            server.takeRequest(5, TimeUnit.SECONDS);
        }
        // When busy1 finishes, high is taken ahead of low even though low was enqueued first.
        assertEquals("/high", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        assertEquals("/low", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        assertTrue(events.contains("callStart busy1"));
        assertTrue(events.contains("connectEnd http/1.1"));
        server.shutdown();
    }
}
