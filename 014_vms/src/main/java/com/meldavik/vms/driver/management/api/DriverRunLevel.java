package com.meldavik.vms.driver.management.api;

/**
 * How much a managed device's driver does. The levels are ordered, and each includes what the
 * lower ones do: a device at EVENTS is also monitored.
 */
public enum DriverRunLevel {
    /** No driver runs; a running one is closed. */
    NONE,
    /** The driver is created and kept, but neither monitored nor listened to. */
    INIT,
    /** The device's state is monitored, for example whether it is online. */
    MONITOR,
    /** The device's events are routed too. */
    EVENTS
}
