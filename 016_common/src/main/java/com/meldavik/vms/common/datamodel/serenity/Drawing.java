/*
 * Represents a single drawing resource with a non-empty id and name, an optional order index, and
 * the etag and links held by SerenityResource. Jackson creates it through the private annotated
 * constructor. Callers use Builder, either from scratch or via copy() of an existing drawing to
 * change a few fields. An absent order index is stored as the sentinel -1, which
 * isOrderIndexDefined() checks.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.common.datamodel.Id;
import com.meldavik.vms.common.datamodel.JsonDbProperty;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;
import com.meldavik.vms.common.serenity.SerenityRelationEnum;

import java.net.URI;

public class Drawing extends SerenityResource {
    /**
     * Sentinel for a missing order index. Because it is stored as a plain long, an explicit value
     * of -1 cannot be told apart from an absent one.
     */
    private static final long UNDEFINED_ORDER_INDEX = -1;

    public static final class Field {
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String ORDER_INDEX = "order_index";
    }

    @Id(Field.ID)
    private final String id;
    private final String name;
    private final long orderIndex;

    @JsonCreator
    private Drawing(
            @JsonProperty("etag") String etag,
            @JsonProperty(Field.ORDER_INDEX) Long orderIndex,
            @JsonProperty(Field.ID) String id, @JsonProperty(Field.NAME) String name,
            @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links) {
        // The superclass call comes first, as Java requires, so any failure raised by checkLinks
        // happens before the id and name checks.
        super(ResourceTypeEnum.DRAWING, etag, checkLinks(links));

        // A null id fails with NullPointerException and an empty one with
        // IllegalArgumentException; the same holds for name on the next line.
        Preconditions.checkArgument(!Preconditions.checkNotNull(id).isEmpty());
        Preconditions.checkArgument(!Preconditions.checkNotNull(name).isEmpty());

        // A null orderIndex becomes -1. That covers JSON without order_index and a builder where
        // orderIndex() was never called.
        this.orderIndex = Optional.fromNullable(orderIndex).or(UNDEFINED_ORDER_INDEX);
        this.id = id;
        this.name = name;
    }

    public boolean isOrderIndexDefined() {
        return orderIndex != UNDEFINED_ORDER_INDEX;
    }

    @JsonDbProperty(Field.ORDER_INDEX)
    public long getOrderIndex() {
        return orderIndex;
    }

    @JsonProperty(Field.ID)
    public String getId() {
        return id;
    }

    @JsonProperty(Field.NAME)
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof Drawing)) {
            return false;
        }

        Drawing that = (Drawing) other;

        // orderIndex takes no part in equality or hashing, so two drawings that differ only in
        // order compare equal, though toString still shows the index.
        return super.equals(other) && Objects.equal(id, that.id) && Objects.equal(name,
                that.name);
    }

    @Override
    public int hashCode() {
        return super.hashCode() + Objects.hashCode(id, name);
    }

    @Override
    public String toString() {
        return super.toStringHelper().add(Field.ID, id).add(Field.NAME, name).add(Field.ORDER_INDEX, orderIndex).toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Long orderIndex;
        private String etag;
        private String id;
        private String name;
        private ImmutableMap<SerenityRelationEnum, URI> links;

        private Builder() {}

        /**
         * Reads the superclass etag and links directly. links is unwrapped back to a possibly null
         * map so build() passes it on unchanged, and an undefined order index is copied as -1,
         * which the constructor keeps as -1.
         */
        public Builder copy(Drawing rhs) {
            Preconditions.checkNotNull(rhs);

            this.etag = rhs.etag;
            this.orderIndex = rhs.orderIndex;
            this.id = rhs.id;
            this.name = rhs.name;
            this.links = rhs.links.orNull();

            return this;
        }

        public Drawing build() {
            return new Drawing(this.etag, this.orderIndex, this.id, this.name, this.links);
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder links(ImmutableList<SerenityLink> links) {
            this.links = toMap(Preconditions.checkNotNull(links));
            return this;
        }

        public Builder orderIndex(long orderIndex) {
            this.orderIndex = orderIndex;
            return this;
        }
    }
}
