package com.tencent.klevin.download.util;

import java.io.File;

/**
 * 下载模块文件工具
 */
public class FileUtils {
    /**
     * Describes a file for error messages: path, whether it exists, its size and access rights.
     */
    public static String getFileInfo(File file) {
        if (file == null) {
            return "null";
        }
        return "path=[" + file.getAbsolutePath() + "], exists=[" + file.exists() + "], size=[" + file.length()
            + "], canRead=[" + file.canRead() + "], canWrite=[" + file.canWrite() + "]";
    }
}
