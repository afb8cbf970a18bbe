package com.meldavik.camera.driver.panasonic;

/**
 * What an I/O terminal of the camera can be used as, as its capability list names it
 * ("video_server.peripheral.io.trmN", for example "alarm_in,alarm_out").
 */
public enum IOType {
    ALARM_IN("alarm_in"),
    ALARM_OUT("alarm_out"),
    AUX_OUT("aux_out"),
    /**
     * Any use the driver does not know; such a terminal counts toward none of the types above.
     */
    UNKNOWN("unknown");

    private final String value;

    IOType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * The type of a capability value, ignoring case; a value the driver does not know gives
     * UNKNOWN.
     */
    public static IOType fromString(String value) {
        for (IOType type : values()) {
            if (type.value.equalsIgnoreCase(value)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
