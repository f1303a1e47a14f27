package com.tencent.klevin.download.writer;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Writes a download into a temporary file, then moves it to its target path.
 */
public interface DownloadWriter {
    int write(ByteBuffer buffer, long offset);

    void flush();

    void setTempFilePath(File path);

    boolean rename(String targetPath);

    void close();
}
