package com.meldavik.camera.driver.onvif;

import com.google.common.base.Preconditions;
import com.meldavik.camera.driver.api.PTZController;
import com.meldavik.camera.driver.api.PTZPattern;

/**
 * A preset tour stored on an ONVIF camera, named by the device's tour token.
 */
public class OnvifPtzPattern implements PTZPattern {

    private final String name;
    private final String description;
    private final PTZController ptzClient;

    private OnvifPtzPattern(Builder builder) {
        this.name = builder.name;
        this.description = builder.description;
        this.ptzClient = builder.ptzClient;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * The name the camera gives the tour, or the token when it gives none.
     */
    @Override
    public String getDescription() {
        return description != null && !description.isEmpty() ? description : name;
    }

    @Override
    public void trigger() {
        ptzClient.triggerPattern(name);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String name;
        private String description;
        private PTZController ptzClient;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder ptzClient(PTZController ptzClient) {
            this.ptzClient = ptzClient;
            return this;
        }

        public OnvifPtzPattern build() {
            Preconditions.checkState(name != null, "Pattern name must be set");
            Preconditions.checkState(ptzClient != null, "PTZ client must be set");
            return new OnvifPtzPattern(this);
        }
    }
}
