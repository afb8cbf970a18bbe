package com.meldavik.camera.driver.onvif;

import com.meldavik.camera.driver.api.PTZController;
import com.meldavik.camera.driver.api.PTZPreset;

import java.util.Objects;

/**
 * A preset stored on an ONVIF camera, identified by the device's preset token.
 */
public class OnvifPtzPreset implements PTZPreset {

    private final String token;
    private final String name;
    private final PTZController ptzClient;

    public OnvifPtzPreset(String token, String name, PTZController ptzClient) {
        this.token = Objects.requireNonNull(token);
        this.name = name;
        this.ptzClient = Objects.requireNonNull(ptzClient);
    }

    @Override
    public String getId() {
        return token;
    }

    /**
     * The name the camera gives the preset, or the token when it gives none.
     */
    @Override
    public String getDescription() {
        return name != null && !name.isEmpty() ? name : token;
    }

    @Override
    public void trigger() {
        ptzClient.triggerPreset(token);
    }
}
