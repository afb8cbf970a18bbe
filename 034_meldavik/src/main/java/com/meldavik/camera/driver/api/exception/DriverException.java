/*
 * Unchecked exception for camera driver failures whose constructors can build the message with
 * String.format from a pattern and arguments.
 */
package com.meldavik.camera.driver.api.exception;

public class DriverException extends RuntimeException {

    private static final long serialVersionUID = 130554808221933331L;

    public DriverException() {
        super();
    }

    public DriverException(String msg) {
        super(msg);
    }

    public DriverException(String format, Object... args) {
        super(formatMessage(format, args));
    }

    public DriverException(Throwable cause) {
        super(cause);
    }

    public DriverException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public DriverException(Throwable cause, String format, Object... args) {
        super(formatMessage(format, args), cause);
    }

    private static String formatMessage(String format, Object... args) {
        // With null or no arguments the pattern is returned unchanged, so a literal % is kept
        // rather than parsed; ("port %d", 3) yields "port 3".
        if (format == null || args == null || args.length == 0) {
            return format;
        } else {
            return String.format(format, args);
        }
    }

}
