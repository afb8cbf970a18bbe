package com.meldavik.camera.driver.api;

/**
 * Access levels of a device's user accounts; a User carries the name of one as its access level.
 */
public enum UserLevel {
    ADMINISTRATOR,
    OPERATOR,
    USER,
    ANONYMOUS
}
