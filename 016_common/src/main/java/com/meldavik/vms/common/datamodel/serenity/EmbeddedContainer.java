/*
 * Wraps the optional map of embedded resources keyed by relation, which
 * EmbeddedContainerDeserializer reads from JSON. A null map and the no-argument constructor both
 * give Optional.absent(), so getEmbedded() never returns null.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.common.serenity.EmbeddedContainerDeserializer;
import com.meldavik.vms.common.serenity.SerenityRelationEnum;

@JsonDeserialize(using = EmbeddedContainerDeserializer.class)
public class EmbeddedContainer {

    private final Optional<ImmutableMap<SerenityRelationEnum, SerenityResource>> embedded;

    public EmbeddedContainer(ImmutableMap<SerenityRelationEnum, SerenityResource> embedded) {
        this.embedded = Optional.fromNullable(embedded);
    }

    public EmbeddedContainer() {
        embedded = Optional.absent();
    }

    public Optional<ImmutableMap<SerenityRelationEnum, SerenityResource>> getEmbedded() {
        return embedded;
    }
}
