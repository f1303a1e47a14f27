/*
 * Default controller whose hooks subclasses override; getDevOaid returns null here.
 */
package com.tencent.klevin;

/**
 * 开发者自定义控制，应用可继承并覆盖需要的方法
 */
public class KlevinCustomController {

    /**
     * 开发者自行获取的OAID
     *
     * @return OAID，默认null，由SDK自行获取
     */
    public String getDevOaid() {
        return null;
    }
}
