/*
 * Wraps one PTZ preset read from the device API and turns its link URIs into calls on the
 * SerenityDevice client. The constructor reads the index, the description and three relation
 * links, and only the trigger link is required. trigger, delete and reposition each pass their
 * stored URI to the client, and delete and reposition throw UnsupportedOperationException when
 * their link was absent.
 */
package com.meldavik.camera.driver.media.device;

import com.meldavik.camera.driver.api.PTZPreset;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.types.PtzPreset;
import com.meldavik.vms.util.IdUtil;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

public class SerenityPtzPreset implements PTZPreset {

    private int index;
    private URI triggerUri;
    private URI deleteUri;
    private URI repositionUri;
    private String description;
    private SerenityDevice serenityClient;

    public SerenityPtzPreset(PtzPreset preset, SerenityDevice serenityClient, int defaultIdx) {
        this.serenityClient = Objects.requireNonNull(serenityClient);

        // A preset without an index takes defaultIdx, and a missing description falls back to that
        // index as text, so index 3 gives the description "3".
        this.index = preset.getIndex().orElse(defaultIdx);
        this.description = preset.getDescription().orElse(Integer.toString(index));
        // A missing trigger link makes construction fail with NullPointerException, so trigger()
        // always has a URI to send.
        this.triggerUri = Objects.requireNonNull(preset.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_TRIGGER).orElse(null));
        this.repositionUri = preset.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_REPOSITION).orElse(null);
        this.deleteUri = preset.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DELETE).orElse(null);
    }

    @Override
    public String getId() {
        // The id is built only from the index text and the description, so presets that match in
        // both share an id, and renaming a preset changes its id.
        return IdUtil.uuidFromParts(Integer.toString(index), description);
    }

    public String getDescription() {
        return description;
    }

    @Override
    public Optional<Integer> getIndex() {
        return Optional.of(index);
    }

    @Override
    public void trigger() {
        serenityClient.triggerPreset(triggerUri);
    }

    public void delete() {
        if (deleteUri == null) {
            throw new UnsupportedOperationException();
        }

        serenityClient.deletePreset(deleteUri);
    }

    public void reposition() {
        if (repositionUri == null) {
            throw new UnsupportedOperationException();
        }

        serenityClient.repositionPreset(repositionUri);
    }



}
