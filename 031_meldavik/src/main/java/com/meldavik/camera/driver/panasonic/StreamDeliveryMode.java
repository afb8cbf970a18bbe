package com.meldavik.camera.driver.panasonic;

/**
 * How the camera delivers a stream, as its "set_&lt;format&gt;" command takes it in the
 * "&lt;format&gt;_unimulti" field: to one receiver at a time (unicast) or to a multicast group.
 */
public enum StreamDeliveryMode {
    UNICAST("uni"),
    MULTICAST("multi");

    private final String value;

    StreamDeliveryMode(String value) {
        this.value = value;
    }

    /**
     * The value the camera's command takes.
     */
    @Override
    public String toString() {
        return value;
    }
}
