/*
 * Models a positioned marker resource: a required id and x/y coordinates, with an optional
 * direction, name and resource reference, plus the etag and links kept by the superclass. Jackson
 * builds it from JSON through the private creator, and code builds it through the Builder. The
 * Builder can also start from an existing marker with copy, change some values and build a new
 * one. The constructor passes etag and the links map to the superclass first, then checks id, x
 * and y, so a links failure is reported before any field failure. Optional parts are held as Guava
 * Optionals.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.common.datamodel.Id;
import com.meldavik.vms.common.datamodel.ResourceRef;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;
import com.meldavik.vms.common.serenity.SerenityRelationEnum;

import java.net.URI;

import static com.google.common.base.Optional.fromNullable;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Serenity Marker resource.
 */
public class Marker extends SerenityResource {
    /**
     * JSON property names used by the creator, the getters and toString, gathered as public
     * constants.
     */
    public static final class Field {
        public static final String DIRECTION = "direction";
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String RESOURCE_REF = "resource_ref";
        public static final String X = "x";
        public static final String Y = "y";
        public static final String DRAWING_ID = "drawingId";
        public static final String RESOURCE_REF_ID = "resource_id";
    }

    private final Optional<Double> direction;
    @Id(value = "id")
    private final String id;
    private final Optional<String> name;
    private final Optional<ResourceRef> resourceRef;
    private final Double x;
    private final Double y;

    @JsonCreator
    private Marker(@JsonProperty(value = "etag") final String etag,
                   @JsonProperty(value = Field.DIRECTION) final Double direction,
                   @JsonProperty(value = Field.ID) final String id,
                   @JsonProperty(value = Field.NAME) final String name,
                   @JsonProperty(value = Field.RESOURCE_REF) final ResourceRef resourceRef,
                   @JsonProperty(value = Field.X) final Double x,
                   @JsonProperty(value = Field.Y) final Double y,
                   @JsonProperty(value = "_links")
                   final ImmutableMap<SerenityRelationEnum, URI> links) {
        // The superclass gets etag and the result of checkLinks, and runs before the field checks
        // below.
        super(ResourceTypeEnum.MARKER,
                etag,
                checkLinks(links));

        this.direction = fromNullable(direction);
        // A missing id raises NullPointerException with no message.
        this.id = checkNotNull(id);
        this.name = fromNullable(name);
        this.resourceRef = fromNullable(resourceRef);
        // x and y are required; a marker built without x throws IllegalArgumentException here,
        // before either coordinate is stored.
        checkArgument(x != null);
        checkArgument(y != null);
        this.x = x;
        this.y = y;
    }

    @JsonProperty(value = Field.DIRECTION)
    public Optional<Double> getDirection() {
        return direction;
    }

    @JsonProperty(value = Field.ID)
    public String getId() {
        return id;
    }

    @JsonProperty(value = Field.NAME)
    public Optional<String> getName() {
        return name;
    }

    @JsonProperty(value = Field.RESOURCE_REF)
    public Optional<ResourceRef> getResourceRef() {
        return resourceRef;
    }

    @JsonProperty(value = Field.X)
    public Double getX() {
        return x;
    }

    @JsonProperty(value = Field.Y)
    public Double getY() {
        return y;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Marker)) {
            return false;
        }
        final Marker that = (Marker) other;
        // Double.equals is used for the coordinates, so 0.0 and -0.0 differ, and a present
        // direction never equals an absent one.
        return super.equals(other)
                && Objects.equal(direction, that.direction)
                && Objects.equal(id, that.id)
                && Objects.equal(name, that.name)
                && Objects.equal(resourceRef, that.resourceRef)
                && Objects.equal(x, that.x)
                && Objects.equal(y, that.y);
    }

    @Override
    public int hashCode() {
        // Adds the superclass hash to a hash of the six fields plus links, with int wrap-around on
        // overflow.
        return super.hashCode() +
                Objects.hashCode(direction, id, name, resourceRef, x, y, links);
    }

    @Override
    public String toString() {
        // Starts from the superclass helper, then appends the marker's own fields in declaration
        // order.
        return super.toStringHelper().add(Field.DIRECTION, direction)
                .add(Field.ID, id)
                .add(Field.NAME, name)
                .add(Field.RESOURCE_REF, resourceRef)
                .add(Field.X, x)
                .add(Field.Y, y)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String etag;
        private Double direction;
        private String id;
        private String name;
        private ResourceRef resourceRef;
        private Double x;
        private Double y;
        private ImmutableMap<SerenityRelationEnum, URI> links;

        private Builder() {
        }

        public Marker build() {
            // Passes the current settings straight to the validating constructor, so an unset id,
            // x or y fails at this call.
            return new Marker(etag, direction, id, name, resourceRef, x, y, links);
        }

        /**
         * Loads every value from an existing marker and unwraps each Optional back to null, so
         * build() right after copy gives an equal marker. Setters called afterwards replace single
         * values; a null rhs throws NullPointerException.
         */
        public Builder copy(final Marker rhs) {
            checkNotNull(rhs);
            etag = rhs.etag;
            direction = rhs.direction.orNull();
            id = rhs.id;
            name = rhs.name.orNull();
            resourceRef = rhs.resourceRef.orNull();
            x = rhs.x;
            y = rhs.y;
            // links is an Optional kept by the superclass and is unwrapped the same way as the
            // other optional values.
            links = rhs.links.orNull();
            return this;
        }
        
        /**
         * Set the ETag for the underlying resource.
         */
        public Builder etag(final String etag) {
            this.etag = etag;
            return this;
        }

        public Builder direction(final Double direction) {
            this.direction = direction;
            return this;
        }

        public Builder id(final String id) {
            this.id = id;
            return this;
        }

        public Builder name(final String name) {
            this.name = name;
            return this;
        }

        public Builder resourceRef(final ResourceRef resourceRef) {
            this.resourceRef = resourceRef;
            return this;
        }

        public Builder x(final Double x) {
            this.x = x;
            return this;
        }

        public Builder y(final Double y) {
            this.y = y;
            return this;
        }

        /**
         * Turns the link list into the relation-to-URI map the constructor takes, using
         * SerenityResource.toMap; a null list throws at once, so leave this uncalled to keep links
         * unset.
         */
        public Builder links(final ImmutableList<SerenityLink> links) {
            this.links = SerenityResource.toMap(checkNotNull(links));
            return this;
        }
    }
}
