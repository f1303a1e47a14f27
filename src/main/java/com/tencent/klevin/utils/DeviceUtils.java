/*
 * Returns the device's Android release string, brand and model, read directly from
 * android.os.Build.
 */
package com.tencent.klevin.utils;

import android.os.Build;

public class DeviceUtils {
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }
}
