package com.meldavik.camera.driver.api.exception;

/**
 * The device can't be reached, or is not ready to be used.
 */
public class DeviceNotAvailableException extends DriverException {

    private static final long serialVersionUID = 1L;

    public DeviceNotAvailableException() {
        super();
    }

    public DeviceNotAvailableException(String msg) {
        super(msg);
    }

    public DeviceNotAvailableException(String format, Object... args) {
        super(format, args);
    }

    public DeviceNotAvailableException(Throwable cause) {
        super(cause);
    }

    public DeviceNotAvailableException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public DeviceNotAvailableException(Throwable cause, String format, Object... args) {
        super(cause, format, args);
    }
}
