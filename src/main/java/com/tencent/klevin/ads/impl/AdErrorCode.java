/*
 * Enumerates the error codes and Chinese messages reported to ad listeners. They fall into two
 * groups: codes returned by the SSP server, flagged true, and codes raised inside the SDK itself,
 * flagged false. Callers read the public code and message fields directly, as BaseAd does when it
 * notifies listeners. fromCode maps a server code back to its constant.
 */
package com.tencent.klevin.ads.impl;

/**
 * 错误码
 */
public enum AdErrorCode {
    /**
     * The constants flagged true form the only set that fromCode searches. The numbers in the
     * table are all distinct, so a lookup matches at most one constant.
     */
    SSP_SUCCESS(0, "成功", true),
    SSP_APPID_EXCEPTION(1110, "应用ID异常", true),
    SSP_ADUNIT_EXCEPTION(1111, "资源位异常", true),
    SSP_CRM_EXCEPTION(1113, "资源位平台匹配异常", true),

    SSP_NOFILLD(1207, "流量异常无广告返回", true),

    /**
     * Several server codes share one message but stay separate constants, because fromCode matches
     * on the number, not the text.
     */
    SSP_NOFILLA(5300, "无广告填充", true),
    SSP_NOFILLB(5301, "无广告填充", true),
    SSP_NOFILLC(5302, "无广告填充", true),
    SSP_LIMITA(5400, "请求过于频繁", true),
    SSP_LIMITB(5402, "请求过于频繁", true),

    SDK_INIT_ERROR(12001, "SDK初始化错误", false),
    SDK_INTERNAL_ERROR(12002, "SDK内部错误", false),
    SDK_INIT_UNINITIALIZED(12003, "SDK未初始化", false),

    SDK_INIT_EXCEPTION(14001, "初始化错误", false),
    SDK_INIT_CONFIG_ERROR(14002, "工程配置错误", false),

    SDK_NETWORK_EXCEPTION(13001, "网络异常", false),
    SDK_NETWORK_TIMEOUT(13002, "网络超时", false),
    SDK_NETWORK_NOTREACHABLE(13003, "网络不可用", false),
    AD_REQUEST_SPLASH_TIMEOUT(14003,"开屏广告拉取超时", false),
    AD_NULL_POSID_ERROR(14004,"资源位ID请求为空", false),
    AD_INVALID_ADCOUNT(14005,"广告数量错误", false),
    AD_MISMATCH_ORIENTATION(14006, "应用横竖方向参数与广告位支持方向不匹配", false),
    AD_INVALID_FUNCTION(14007,"功能不可用", false),
    AD_IMP_REPEAT(14008,"重复曝光", false),
    AD_EXPIRE_ERROR(14009, "广告已过期", false),

    AD_REQUEST_INVALID_RESPONSE(15001,"服务端数据错误", false),
    AD_VIDEO_DOWNLOAD_ERROR(15002,"视频素材下载错误", false),
    AD_VIDEO_PLAY_ERROR(15003,"视频素材播放错误", false),
    AD_REQUEST_PARSEDATA_FAIL(15004, "数据解析失败", false),
    AD_REQUEST_NOADRESPONSE(15005,"数据解析无Ad", false),
    AD_REQUEST_MISSDATA_ERROR(15006, "返回数据缺失必要字段", false),
    AD_INVALIDCACHE_ERROR(15007, "缓存数据解析失败", false),
    AD_IMAGE_DOWNLOAD_ERROR(15008, "图片下载错误", false),
    AD_NOTMAINTHREAD_ERROR(15009, "非主线程UI操作", false),
    AD_REQUEST_NULL_RESPONSE(15010, "服务端返回数据为空", false),
    AD_REQUEST_RESPONSE_PARSE_EXCEPTION(15011, "服务端数据解析异常", false),
    AD_REQUEST_FAILED(15012, "请求广告异常", false),
    AD_REQUEST_INTERRUPTED(15013, "请求广告中断", false),
    AD_IMG_SHOW_ERROR(15014, "图片展示错误", false);

    /**
     * 错误码
     */
    public final int code;

    /**
     * 错误信息
     */
    public final String message;

    /**
     * True for codes that come from the SSP server. It only affects fromCode and is not exposed.
     */
    private final boolean isSsp;

    private AdErrorCode(int code, String message, boolean isSsp) {
        this.code = code;
        this.message = message;
        this.isSsp = isSsp;
    }

    /**
     * 按SSP错误码查找{@link AdErrorCode}，找不到时返回null
     *
     * @param code 错误码
     * @return 错误码{@link AdErrorCode}
     */
    public static AdErrorCode fromCode(int code) {
        for (AdErrorCode errorCode : AdErrorCode.values()) {
            if (errorCode.isSsp && errorCode.code == code) {
                return errorCode;
            }
        }
        return null;
    }

}
