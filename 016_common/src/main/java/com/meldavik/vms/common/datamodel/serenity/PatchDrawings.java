/*
 * Holds the index list of a drawings patch, read from and written to the required JSON property
 * index.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

/**
 * Patch drawings resource
 *
 */
public class PatchDrawings {
    private final ImmutableList<String> index;

    @JsonCreator
    public PatchDrawings(@JsonProperty("index") ImmutableList<String> index) {
        // A null index throws IllegalArgumentException, so the JSON must carry index; an empty
        // list is accepted.
        Preconditions.checkArgument(index != null);
        this.index = Optional.of(index).or(ImmutableList.<String>of());
    }

    @JsonProperty("index")
    public ImmutableList<String> getIndexList() {
        return index;
    }
}
