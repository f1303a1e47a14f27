/*
 * Small file helpers over the app's internal directories. The read and write methods report
 * failure as null or false instead of throwing. writeBytes() first creates the file and its parent
 * directories through createFile(). Both stream methods close their stream through a helper that
 * swallows close errors.
 */
package com.tencent.klevin.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件工具
 */
public class FileUtils {
    public static File getFilesRoot(Context context) {
        return context.getFilesDir();
    }

    public static File getCacheRoot(Context context) {
        return context.getCacheDir();
    }

    public static boolean delete(File file) {
        // Returns false for null or for a file that could not be deleted.
        return file != null && file.delete();
    }

    public static boolean exists(String path) {
        // A null or empty path counts as missing without touching the disk.
        return StringUtils.isNotEmpty(path) && new File(path).exists();
    }

    /**
     * 创建文件（包括父目录）
     *
     * @return 文件存在时返回true
     */
    public static boolean createFile(File file) {
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                // The result of mkdirs is not checked; if it fails, createNewFile throws and the
                // method returns false.
                parent.mkdirs();
            }
            // An existing file returns true and is left unchanged.
            return file.exists() || file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 读取文件内容(UTF-8)
     *
     * @return 读取失败返回null
     */
    public static String readString(File file) {
        InputStream in = null;
        // A missing file throws FileNotFoundException, which is an IOException, so the method
        // returns null.
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        } finally {
            // Runs on both the success and the failure path; in is still null if opening the file
            // failed.
            close(in);
        }
    }

    public static boolean writeBytes(byte[] data, File file, boolean append) {
        if (!createFile(file)) {
            return false;
        }
        OutputStream out = null;
        try {
            // append true adds to the end of the file; false truncates it first.
            out = new FileOutputStream(file, append);
            out.write(data);
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(out);
        }
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
