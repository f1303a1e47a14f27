/*
 * Writes download data at given file offsets through a FileChannel on a RandomAccessFile, then
 * moves the finished temp file to its target path. setTempFilePath must be called first to open
 * the file. write and flush then use the channel, and rename closes it before renaming. Low-level
 * failures become DownloadException values with numeric codes and a message holding the cause, a
 * detail and the temp file path. Other write failures are rethrown as an undeclared IOException.
 */
package com.tencent.klevin.download.writer;

import android.text.TextUtils;

import com.tencent.klevin.download.exception.DownloadException;
import com.tencent.klevin.download.util.DownloadLog;
import com.tencent.klevin.download.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.NonWritableChannelException;

/**
 * Writes downloaded data into a temporary file and renames it to its target path when done.
 */
public class DownloadFileWriter implements DownloadWriter {
    /**
     * These fields stay set after close, so a later write reaches the closed channel and is
     * reported with code -300005.
     */
    private FileChannel channel;
    private RandomAccessFile raf;
    private File file;
    private final int taskId;
    /**
     * For err Channel Closed the text is Ori:{cause message} Err:{Channel Closed} Detail:{temp
     * path}. A null or empty err omits the Err part. The path comes from file, so it reflects the
     * most recent temp file.
     */
    private String describeError(Exception ori, String err){
        if (TextUtils.isEmpty(err)) {
            return "Ori:{" + ori.getMessage() + "}" + " Detail:{" + file.getAbsolutePath()  + "}";
        } else {
            return "Ori:{" + ori.getMessage() + "}" + " Err:{" + err + "}" + " Detail:{" + file.getAbsolutePath() + "}";
        }
    }

    public DownloadFileWriter(int taskId) {
        this.taskId = taskId;
    }

    @Override
    public int write(ByteBuffer buffer, long offset) {
        try {
            // Positional write: the channel's own position does not move, so writes at different
            // offsets can arrive in any order. Returns the number of bytes written, which may be
            // fewer than the buffer's remaining bytes.
            return channel.write(buffer, offset);
        } catch (Exception e) {
            // FileChannel throws IllegalArgumentException when the offset is negative.
            if (e instanceof IllegalArgumentException) {
                throw new DownloadException(-300003, describeError(e, "Position err, position=" + offset));
            } else if (e instanceof NonWritableChannelException) {
                throw new DownloadException(-300004, describeError(e, "Channel Read Only"));
            } else if (e instanceof ClosedChannelException) {
                throw new DownloadException(-300005, describeError(e, "Channel Closed"));
            } else {
                // sneakyThrow never returns. The throw keyword only tells the compiler that this
                // branch ends.
                throw sneakyThrow(new IOException(describeError(e, null)));
            }
        }
    }

    @Override
    public void flush() {
        DownloadLog.log("KLEVINSDK_DOWNLOAD::DownWriter", "flush TASK_ID=[" + taskId + "]");
        // A closed channel is skipped without an error.
        if (channel.isOpen()) {
            try {
                // force(false) pushes file content to storage but not necessarily metadata such as
                // the modification time.
                channel.force(false);
            } catch (Exception e) {
                throw new DownloadException(-300007, describeError(e, null));
            }
        }
    }

    @Override
    public void setTempFilePath(File path) {
        // file is set before the open, so an open failure reports the new path.
        this.file = path;
        if (raf != null) {
            try {
                raf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            // Mode rw creates the file if it is missing and keeps any existing bytes.
            this.raf = new RandomAccessFile(this.file, "rw");
        } catch (Exception e) {
            String detail = "Folder[" + FileUtils.getFileInfo(file.getParentFile()) + "],File["
                + FileUtils.getFileInfo(file) + "]";
            throw new DownloadException(-300009, describeError(e, detail));
        }
        this.channel = raf.getChannel();
        DownloadLog.log("KLEVINSDK_DOWNLOAD::DownWriter",
            "setTempFilePath TASK_ID=[" + taskId + "], file=[" + file.getAbsolutePath() + "]");
    }

    @Override
    public boolean rename(String targetPath) {
        boolean ret = false;
        // Closes first, so every handle on the temp file is released before the rename.
        close();
        // With no temp file set, nothing is renamed and false is returned.
        if (file != null) {
            try {
                boolean renameRet = file.renameTo(new File(targetPath));
                DownloadLog.log("KLEVINSDK_DOWNLOAD::DownWriter",
                    "renameFile TASK_ID=[" + taskId + "], rename=[" + file.getAbsolutePath() + "]" + "=>" + "["
                        + targetPath + "]" + ", result=[" + renameRet + "]");
                // renameTo gives only false, with no reason, so info on both files is put into the
                // message. That exception is caught just below and rethrown as a DownloadException
                // with code -300001.
                if (!renameRet) {
                    StringBuilder result = new StringBuilder();
                    result.append(FileUtils.getFileInfo(file));
                    File target = new File(targetPath);
                    result.append(FileUtils.getFileInfo(target));
                    throw new Exception("Err=[" + file.getAbsolutePath() + "]" + "=>" + "[" + targetPath + "]"
                        + " Detail=[" + result + "]");
                }
                ret = true;
            } catch (Exception e) {
                throw new DownloadException(-300001, describeError(e, "Rename To=[" + targetPath + "]"));
            }
        }
        return ret;
    }

    @Override
    public void close() {
        DownloadLog.log("KLEVINSDK_DOWNLOAD::DownWriter", "close TASK_ID=[" + taskId + "]");
        try {
            // Closing raf also closes its channel. Closing either one twice has no effect, so
            // repeated close calls are harmless. Without a temp file there is nothing to close.
            if (raf != null) {
                raf.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new DownloadException(-300008, describeError(e, "RAF_CLOSE_ERR"));
        }
        try {
            // Not reached if closing raf threw, since that block throws first.
            if (channel != null) {
                channel.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new DownloadException(-300008, describeError(e, "CHANNEL_CLOSE_ERR"));
        }
    }

    // Throws a checked exception from a method that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased at run time,
        // so the checked exception passes through unchanged.
        throw (T) thrown;
    }
}
