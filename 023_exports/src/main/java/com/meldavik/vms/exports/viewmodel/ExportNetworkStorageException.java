package com.meldavik.vms.exports.viewmodel;

import com.meldavik.vms.serenity.types.ExportStatusReasonEnum;

/**
 * The network share that holds exports failed; the reason is the one the export fails with.
 */
public class ExportNetworkStorageException extends Exception {
    private static final long serialVersionUID = 1L;

    private final ExportStatusReasonEnum reason;

    public ExportNetworkStorageException(ExportStatusReasonEnum reason, String message) {
        super(message);
        this.reason = reason;
    }

    public ExportNetworkStorageException(ExportStatusReasonEnum reason, String message, Throwable cause) {
        super(message, cause);
        this.reason = reason;
    }

    public ExportStatusReasonEnum getReason() {
        return reason;
    }
}
