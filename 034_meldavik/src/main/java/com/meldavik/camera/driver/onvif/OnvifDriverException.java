package com.meldavik.camera.driver.onvif;

import com.meldavik.camera.driver.api.exception.DriverException;

import org.slf4j.helpers.MessageFormatter;

/**
 * A driver failure found by the ONVIF driver itself; the message takes {} placeholders like a log
 * line, for example ("Unsupported VideoEncoding type '{}'", encoding).
 */
public class OnvifDriverException extends DriverException {

    private static final long serialVersionUID = 1L;

    public OnvifDriverException(String format, Object... args) {
        super(MessageFormatter.arrayFormat(format, args).getMessage());
    }
}
