package com.meldavik.camera.driver.api.exception;

/**
 * The driver could not subscribe to the device's events.
 */
public class EventSubscriptionException extends DriverException {

    private static final long serialVersionUID = 1L;

    public EventSubscriptionException() {
        super();
    }

    public EventSubscriptionException(String msg) {
        super(msg);
    }

    public EventSubscriptionException(String format, Object... args) {
        super(format, args);
    }

    public EventSubscriptionException(Throwable cause) {
        super(cause);
    }

    public EventSubscriptionException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public EventSubscriptionException(Throwable cause, String format, Object... args) {
        super(cause, format, args);
    }
}
