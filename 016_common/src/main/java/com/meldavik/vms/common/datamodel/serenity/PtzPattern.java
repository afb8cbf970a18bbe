package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;
import com.meldavik.vms.common.serenity.SerenityRelationEnum;

import java.net.URI;

/**
 * One PTZ pattern of a data source. The name is required, the description optional.
 */
public class PtzPattern extends SerenityResource {

    public static final class Field {
        public static final String DESCRIPTION = "description";
        public static final String NAME = "name";
    }

    private final Optional<String> description;
    private final String name;

    @JsonCreator
    private PtzPattern(@JsonProperty(Field.DESCRIPTION) final String description,
                       @JsonProperty(Field.NAME) final String name,
                       @JsonProperty("_links") final ImmutableMap<SerenityRelationEnum, URI> links) {
        super(ResourceTypeEnum.PTZ_PATTERN, NULL_ETAG, links);
        this.name = Preconditions.checkNotNull(name);
        this.description = Optional.fromNullable(description);
    }

    @JsonProperty(Field.DESCRIPTION)
    public Optional<String> getDescription() {
        return description;
    }

    @JsonProperty(Field.NAME)
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PtzPattern)) {
            return false;
        }
        final PtzPattern that = (PtzPattern) other;
        return super.equals(other)
                && Objects.equal(description, that.description)
                && Objects.equal(name, that.name);
    }

    @Override
    public int hashCode() {
        return super.hashCode() + Objects.hashCode(description, name);
    }

    @Override
    public String toString() {
        return toStringHelper()
                .add(Field.DESCRIPTION, description)
                .add(Field.NAME, name)
                .toString();
    }
}
