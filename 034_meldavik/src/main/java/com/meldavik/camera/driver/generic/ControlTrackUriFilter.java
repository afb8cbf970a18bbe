package com.meldavik.camera.driver.generic;

import com.meldavik.stargate.media.util.RtspControlUri;

import java.net.URI;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Lets an RTSP data source stream only the track with the given control URI, so each track of a
 * generic RTSP endpoint becomes its own device.
 */
public class ControlTrackUriFilter implements Predicate<RtspControlUri> {
    private final URI controlUri;

    public ControlTrackUriFilter(URI controlUri) {
        this.controlUri = Objects.requireNonNull(controlUri);
    }

    @Override
    public boolean test(RtspControlUri control) {
        return controlUri.equals(control.getControlUri());
    }
}
