package com.meldavik.vms.exports.downloader;

/**
 * A clip of an export could not be downloaded from the media server.
 */
public class ClipDownloadException extends Exception {
    private static final long serialVersionUID = 1L;

    public ClipDownloadException(String message) {
        super(message);
    }

    public ClipDownloadException(String message, Throwable cause) {
        super(message, cause);
    }

    public ClipDownloadException(Throwable cause) {
        super(cause);
    }
}
