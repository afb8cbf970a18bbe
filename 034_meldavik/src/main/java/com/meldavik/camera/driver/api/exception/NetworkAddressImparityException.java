package com.meldavik.camera.driver.api.exception;

/**
 * The addresses given for one device point at different hosts.
 */
public class NetworkAddressImparityException extends DriverException {

    private static final long serialVersionUID = 1L;

    public NetworkAddressImparityException() {
        super();
    }

    public NetworkAddressImparityException(String msg) {
        super(msg);
    }

    public NetworkAddressImparityException(String format, Object... args) {
        super(format, args);
    }

    public NetworkAddressImparityException(Throwable cause) {
        super(cause);
    }

    public NetworkAddressImparityException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public NetworkAddressImparityException(Throwable cause, String format, Object... args) {
        super(cause, format, args);
    }
}
