package com.meldavik.vms.util.services;

/**
 * When the operating system starts a service.
 */
public enum ServiceStartupTypeEnum {
    AUTOMATIC,                  // at boot
    AUTOMATIC_DELAYED_START,    // shortly after boot, once the other automatic services are up
    MANUAL,                     // only when asked to
    DISABLED,                   // never
}
