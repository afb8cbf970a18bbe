// Stand-in: how a Dragonfly (multi-sensor) camera is linked to a PTZ camera, and the requests that steer it, are not
// in the tree, so the client finds no linked PTZ (not configured, no capabilities) and PTZ requests answer
// UnsupportedOperationException as PTZController does by default. README.md names it.
package com.meldavik.camera.driver.meldavik.dragonfly;

import com.google.common.collect.ImmutableSet;
import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.core.DriverContext;
import com.meldavik.camera.driver.onvif.OnvifPTZController;
import com.meldavik.camera.onvif.soap.OnvifCapabilities;

import java.util.Set;

/**
 * The PTZ camera linked to a Dragonfly camera, shared by all of its profiles.
 */
public class DragonflyPtzClient implements OnvifPTZController {
    private final DriverContext context;
    private final OnvifCapabilities capabilities;

    public DragonflyPtzClient(DriverContext context, OnvifCapabilities capabilities) {
        this.context = context;
        this.capabilities = capabilities;
    }

    @Override
    public void initialize() {
    }

    @Override
    public Set<Capabilities> getCapabilities() {
        return ImmutableSet.of();
    }

    @Override
    public boolean isConfigured() {
        return false;
    }

    @Override
    public void triggerPreset(String presetId) {
        throw new UnsupportedOperationException("No PTZ camera is linked");
    }

    @Override
    public void triggerPattern(String patternId) {
        throw new UnsupportedOperationException("No PTZ camera is linked");
    }
}
