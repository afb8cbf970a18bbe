package com.meldavik.camera.driver.api.exception;

/**
 * The device can't be driven by the driver asked, or by any driver.
 */
public class DeviceNotSupportedException extends DriverException {

    private static final long serialVersionUID = 1L;

    public DeviceNotSupportedException() {
        super();
    }

    public DeviceNotSupportedException(String msg) {
        super(msg);
    }

    public DeviceNotSupportedException(String format, Object... args) {
        super(format, args);
    }

    public DeviceNotSupportedException(Throwable cause) {
        super(cause);
    }

    public DeviceNotSupportedException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public DeviceNotSupportedException(Throwable cause, String format, Object... args) {
        super(cause, format, args);
    }
}
