package com.meldavik.vms.recorder.api;

/**
 * Thrown when the recorder cannot answer a request about recorded media: no data source, no
 * recording at the requested time, or a failed lookup. The message is a format string with its
 * arguments, as {@link String#format}.
 */
public class RecorderException extends Exception {
    private static final long serialVersionUID = 1L;

    public RecorderException() {
        super();
    }

    public RecorderException(String format, Object... args) {
        super(args.length == 0 ? format : String.format(format, args));
    }

    public RecorderException(Throwable cause, String format, Object... args) {
        super(args.length == 0 ? format : String.format(format, args), cause);
    }
}
