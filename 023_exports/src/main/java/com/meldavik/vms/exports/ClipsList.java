package com.meldavik.vms.exports;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The clip list (ClipList.json) of an export archive: its clips in archive order.
 */
public class ClipsList {

    private final List<ClipEntry> clips;

    @JsonCreator
    public ClipsList(@JsonProperty("clips") List<ClipEntry> clips) {
        this.clips = clips == null ? new ArrayList<>() : clips;
    }

    public List<ClipEntry> getClips() {
        return clips;
    }
}
