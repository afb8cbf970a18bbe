package com.meldavik.vms.common.datamodel;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * Reference to a resource by its id and type, as markers and tags point at the resources they
 * concern.
 */
public class ResourceRef {

    public static final class Field {
        public static final String ID = "id";
        public static final String TYPE = "type";
    }

    private final String id;
    private final ResourceTypeEnum type;

    /**
     * The id must be non-empty; the type text is read with ResourceTypeEnum.fromString, so an
     * unknown type becomes NONE.
     */
    @JsonCreator
    public ResourceRef(@JsonProperty(Field.ID) final String id,
                       @JsonProperty(Field.TYPE) final String type) {
        this(id, ResourceTypeEnum.fromString(Preconditions.checkNotNull(type)));
    }

    public ResourceRef(final String id, final ResourceTypeEnum type) {
        Preconditions.checkArgument(!Preconditions.checkNotNull(id).isEmpty());
        this.id = id;
        this.type = Preconditions.checkNotNull(type);
    }

    @JsonProperty(Field.ID)
    public String getId() {
        return id;
    }

    @JsonProperty(Field.TYPE)
    public ResourceTypeEnum getType() {
        return type;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ResourceRef)) {
            return false;
        }
        final ResourceRef that = (ResourceRef) other;
        return Objects.equal(id, that.id) && Objects.equal(type, that.type);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id, type);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add(Field.ID, id)
                .add(Field.TYPE, type)
                .toString();
    }
}
