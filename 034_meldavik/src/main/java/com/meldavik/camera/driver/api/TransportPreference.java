package com.meldavik.camera.driver.api;

/**
 * How streams are preferably received from devices. DEFAULT leaves the choice to the driver, which
 * receives by unicast unless the device offers only multicast.
 */
public enum TransportPreference {
    UNICAST,
    MULTICAST,
    DEFAULT;

    /**
     * Case-insensitive match on the constant name ("multicast" gives MULTICAST); any other value,
     * null included, gives DEFAULT.
     */
    public static TransportPreference fromString(String value) {
        for (TransportPreference preference : values()) {
            if (preference.name().equalsIgnoreCase(value)) {
                return preference;
            }
        }
        return DEFAULT;
    }
}
