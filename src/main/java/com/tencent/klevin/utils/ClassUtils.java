/*
 * Checks whether a class can be loaded; any Throwable, linkage errors included, counts as the
 * class being absent.
 */
package com.tencent.klevin.utils;

public class ClassUtils {
    /**
     * 判断类是否存在于classpath中
     */
    public static boolean exists(String className) {
        try {
            // Class.forName also initializes the class, so its static initializers run here.
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
