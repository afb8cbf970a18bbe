package com.meldavik.vms.util.smb;

import java.io.IOException;

/**
 * An I/O failure on remote (SMB) or local storage, tagged with an {@link ErrorCode} so callers can
 * tell connectivity problems, full disks and bad credentials apart.
 */
public class RemoteIOException extends IOException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public RemoteIOException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public RemoteIOException(ErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /**
     * A failure nobody classified: the code is {@link ErrorCode#UNKNOWN}.
     */
    public RemoteIOException(Throwable cause) {
        this(ErrorCode.UNKNOWN, cause.getMessage(), cause);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
