/*
 * Wraps one non-empty string carried in the JSON property data.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

/**
 * Patch data object resource
 */
public class PatchDataObject {

    private final String data;

    @JsonCreator
    public PatchDataObject(@JsonProperty("data") String data) {
        // Throws IllegalArgumentException for null and for ""; the null check must come first so
        // isEmpty never runs on null.
        Preconditions.checkArgument(data != null);
        Preconditions.checkArgument(!data.isEmpty());
        this.data = data;
    }

    @JsonProperty("data")
    public String getData() {
        return data;
    }
}
