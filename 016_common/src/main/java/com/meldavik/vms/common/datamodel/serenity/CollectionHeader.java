/*
 * Paging metadata attached to a resource collection: a start index, a total item count, a
 * deprecated partial flag and optional links. Every value may be missing, so the JSON constructor
 * wraps each one in an Optional. The builder's copy unwraps them again with orNull, which lets a
 * header be cloned and then adjusted. Equality and hashing combine the inherited resource state
 * with the three values.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;
import com.meldavik.vms.common.serenity.SerenityRelationEnum;

import java.net.URI;

/**
 * Paging metadata for a resource collection
 */
public class CollectionHeader extends SerenityResource
{
    /**
     * True if there are more items that can be retrieved.
     *
     * @deprecated
     */
    private final Optional<Boolean> partial;

    /**
     * Absent when the JSON omits start_index or the builder leaves it unset.
     */
    private final Optional<Integer> startIndex;
    /**
     * Held as a Long, so totals above Integer.MAX_VALUE fit; absent when total_items is missing.
     */
    private final Optional<Long> totalItems;

    @JsonCreator
    private CollectionHeader(@JsonProperty("partial") final Boolean partial,
                             @JsonProperty("start_index") final Integer startIndex,
                             @JsonProperty("total_items") final Long totalItems,
                             @JsonProperty("_links") final ImmutableMap<SerenityRelationEnum, URI> links)
    {
        // No etag is kept, and links go to the base resource as received.
        super(ResourceTypeEnum.COLLECTION_HEADER, null, links);
        // Each nullable input becomes an Optional, so none of these three fields is ever null and
        // equals can compare them directly.
        this.partial = Optional.fromNullable(partial);
        this.startIndex = Optional.fromNullable(startIndex);
        this.totalItems = Optional.fromNullable(totalItems);
    }

    /**
     * Indicates whether more data is available
     *
     * @see #partial
     * @deprecated this field is deprecated
     */
    @Deprecated
    @JsonProperty("partial")
    public Optional<Boolean> getPartial()
    {
        return this.partial;
    }

    @JsonProperty("start_index")
    public Optional<Integer> getStartIndex()
    {
        return startIndex;
    }

    @JsonProperty("total_items")
    public Optional<Long> getTotalItems()
    {
        return totalItems;
    }

    public static CollectionHeaderBuilder builder()
    {
        return new CollectionHeaderBuilder();
    }

    @Override
    public boolean equals(final Object other)
    {
        if (this == other)
        {
            return true;
        }

        if (!(other instanceof CollectionHeader))
        {
            return false;
        }

        final CollectionHeader that = (CollectionHeader) other;

        // Absent equals only absent, so a header with start_index 0 differs from one with no
        // start_index.
        return super.equals(other) &&
                Objects.equal(this.partial, that.partial) &&
                Objects.equal(this.startIndex, that.startIndex) &&
                Objects.equal(this.totalItems, that.totalItems);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same three values equals compares and adds the inherited hash.
        return super.hashCode() + Objects.hashCode(this.partial, this.startIndex, this.totalItems);
    }

    @Override
    public String toString()
    {
        return this.toStringHelper()
                .add("partial", partial)
                .add("startIndex", startIndex)
                .add("totalItems", totalItems)
                .toString();
    }

    /**
     * Holds raw nullable values, none of which is validated here, so any combination, including
     * all unset, is passed to the constructor.
     */
    public static class CollectionHeaderBuilder
    {
        private Integer startIndexValue;
        private Long totalItemsValue;
        private Boolean partialValue;
        private ImmutableMap<SerenityRelationEnum, URI> links;

        private CollectionHeaderBuilder()
        {
        }

        /**
         * Unwrapping with orNull turns absent values back into unset ones; a null toCopy throws
         * NullPointerException on the first field read.
         */
        public CollectionHeaderBuilder copy(final CollectionHeader toCopy)
        {
            this.startIndexValue = toCopy.startIndex.orNull();
            this.totalItemsValue = toCopy.totalItems.orNull();
            this.partialValue = toCopy.partial.orNull();
            // The links map comes from the base resource as an Optional and is unwrapped the same
            // way.
            this.links = toCopy.links.orNull();

            return this;
        }

        public CollectionHeader build()
        {
            return new CollectionHeader(partialValue,
                    startIndexValue,
                    totalItemsValue,
                    links);
        }

        public CollectionHeaderBuilder startIndex(final Integer startIndexValue)
        {
            this.startIndexValue = startIndexValue;
            return this;
        }

        public CollectionHeaderBuilder totalItems(final Long totalItemsValue)
        {
            this.totalItemsValue = totalItemsValue;
            return this;
        }

        /**
         * Indicates whether more data is available
         *
         * @see #partial
         * @deprecated this field is deprecated
         */
        @Deprecated
        public CollectionHeaderBuilder partial(final Boolean partialValue)
        {
            this.partialValue = partialValue;
            return this;
        }

        /**
         * Converts the link list into the relation-keyed map the constructor takes.
         */
        public CollectionHeaderBuilder links(ImmutableList<SerenityLink> links)
        {
            this.links = SerenityResource.toMap(links);
            return this;
        }
    }
}
