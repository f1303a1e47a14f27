/*
 * Base ad callback that reports an error as a code and a message.
 */
package com.tencent.klevin.listener;

/**
 * 广告回调基类
 */
public interface AdListener {
    void onAdError(int code, String msg);
}
