/*
 * Stand-in for the vendor's device-identifier service (not available here): the callback it answers through.
 */
package com.tencent.tgpa.lite;

public interface Callback {
    void getInfo(String key, String value);
}
