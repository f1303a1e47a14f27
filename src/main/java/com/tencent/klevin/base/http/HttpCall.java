/*
 * Wraps an OkHttp Call together with the pool and the priority it was created with.
 */
package com.tencent.klevin.base.http;

import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 一次HTTP调用，封装OkHttp的Call
 */
public class HttpCall {
    private final Call call;
    private final Executor executor;
    private final int priority;

    HttpCall(Call call, Executor executor, int priority) {
        this.call = call;
        this.executor = executor;
        this.priority = priority;
    }

    public HttpRequest request() {
        return new HttpRequest(call.request());
    }

    /**
     * 在客户端线程池中执行，排队时按请求优先级出队
     */
    public void enqueue(final HttpCallback callback) {
        executor.execute(new PriorityTask(priority) {
            @Override
            public void run() {
                Response response;
                try {
                    // This is a blocking execute on a pool thread. An IOException goes to
                    // onFailure and returns, with no response to close.
                    response = call.execute();
                } catch (IOException e) {
                    callback.onFailure(HttpCall.this, e);
                    return;
                }
                try {
                    callback.onResponse(HttpCall.this, new HttpResponse(response));
                } finally {
                    // The response is closed even if onResponse throws, so its body cannot be read
                    // after the callback returns.
                    response.close();
                }
            }
        });
    }

    /**
     * 可比较的任务，供优先级队列排序
     */
    abstract static class PriorityTask implements Runnable, Comparable<PriorityTask> {
        private final int priority;

        PriorityTask(int priority) {
            this.priority = priority;
        }

        @Override
        public int compareTo(PriorityTask other) {
            // The reversed order puts higher priority first. With priorities 5 and 1,
            // task5.compareTo(task1) = compare(1, 5) = -1, so 5 leaves the queue first.
            return Integer.compare(other.priority, priority);
        }
    }
}
