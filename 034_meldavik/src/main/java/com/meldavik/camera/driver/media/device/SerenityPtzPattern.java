/*
 * Wraps one Serenity PTZ pattern as a driver PTZPattern. It copies the name, the description (an
 * empty string when absent) and the trigger link at construction, and triggers through
 * SerenityDevice.
 */
package com.meldavik.camera.driver.media.device;

import com.meldavik.camera.driver.api.PTZPattern;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.types.PtzPattern;

import java.net.URI;
import java.util.Objects;

public class SerenityPtzPattern implements PTZPattern {
    private String name;
    private URI triggerUri;
    private String description;
    private SerenityDevice serenityClient;

    public SerenityPtzPattern(SerenityDevice serenityClient, PtzPattern pattern) {
        Objects.requireNonNull(pattern);
        this.serenityClient = Objects.requireNonNull(serenityClient);

        name = pattern.getName();
        description = pattern.getDescription().orElse("");

        // A pattern without a trigger link fails construction with NullPointerException.
        triggerUri = Objects.requireNonNull(pattern.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_TRIGGER).orElse(null));
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public void trigger() {
        serenityClient.triggerPattern(triggerUri);
    }

}
