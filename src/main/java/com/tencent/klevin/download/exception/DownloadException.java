package com.tencent.klevin.download.exception;

/**
 * A download failure with its error code.
 */
public class DownloadException extends RuntimeException {
    private final int code;

    public DownloadException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
