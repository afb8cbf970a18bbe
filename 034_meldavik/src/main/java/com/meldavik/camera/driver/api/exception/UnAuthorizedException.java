package com.meldavik.camera.driver.api.exception;

/**
 * The device refused the credentials (an HTTP 401 or its SOAP equivalent).
 */
public class UnAuthorizedException extends DriverException {

    private static final long serialVersionUID = 1L;

    public UnAuthorizedException() {
        super();
    }

    public UnAuthorizedException(String msg) {
        super(msg);
    }

    public UnAuthorizedException(String format, Object... args) {
        super(format, args);
    }

    public UnAuthorizedException(Throwable cause) {
        super(cause);
    }

    public UnAuthorizedException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public UnAuthorizedException(Throwable cause, String format, Object... args) {
        super(cause, format, args);
    }
}
