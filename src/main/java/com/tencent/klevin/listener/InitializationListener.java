package com.tencent.klevin.listener;

/**
 * SDK初始化回调
 */
public interface InitializationListener {
    void onSuccess();

    void onError(int code, String msg);

    /**
     * OAID获取结果，可能在onSuccess之后到达
     *
     * @param success OAID是否有效（6位及以上）
     * @param oaid    OAID
     */
    void onIdentifier(boolean success, String oaid);
}
