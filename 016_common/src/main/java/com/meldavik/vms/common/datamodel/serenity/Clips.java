/*
 * Immutable page of Clip resources, with an optional CollectionHeader for paging metadata. It is
 * read from JSON under "clips" and "collection_header" or assembled through Builder. Both paths go
 * through one private constructor that requires the list and wraps the header. The collection is
 * created with a null etag, and equality compares the header and the list.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;

public class Clips extends SerenityResource
{
    public static final class Field {
        public final static String LEGACY_ID = "legacyId";
        public final static String DEFAULT_SNAPSHOT_END_TIME = "defaultEndTime";
        public final static String DEFAULT_SNAPSHOT_START_TIME = "defaultStartTime";
        public final static String SEARCH_END_TIME = "search_end_time";
        public final static String SEARCH_START_TIME = "search_start_time";
        public final static String SNAPSHOT_END_TIME = "end_time";
        public final static String SNAPSHOT_START_TIME = "start_time";
        public final static String WIDTH = "width";
        public final static String OFFSET = "offset";
    }

    /**
     * Property names shared by the constructor parameters, the getters and toString, so both JSON
     * members round-trip under the same keys.
     */
    private final static String COLLECTION_HEADER_PROPERTY_NAME = "collection_header";

    private final static String CLIPS_PROPERTY_NAME = "clips";

    private final ImmutableList<Clip> clips;
    private final Optional<CollectionHeader> collectionHeader;

    @JsonCreator
    private Clips(final @JsonProperty(COLLECTION_HEADER_PROPERTY_NAME) CollectionHeader collectionHeader,
                  final @JsonProperty(CLIPS_PROPERTY_NAME) ImmutableList<Clip> clips)
    {
        // The collection gets no etag of its own; each Clip inside carries its own.
        super(ResourceTypeEnum.CLIPS, null);
        // An empty list is accepted but a missing one is not: JSON without "clips", or a builder
        // whose clips was never set, throws NullPointerException.
        this.clips = Preconditions.checkNotNull(clips);
        // A missing header becomes absent, so callers test isPresent instead of checking for null.
        this.collectionHeader = Optional.fromNullable(collectionHeader);
    }

    @JsonProperty(CLIPS_PROPERTY_NAME)
    public ImmutableList<Clip> getClips()
    {
        return clips;
    }

    @JsonProperty(COLLECTION_HEADER_PROPERTY_NAME)
    public Optional<CollectionHeader> getCollectionHeader()
    {
        return collectionHeader;
    }

    @Override
    public String toString()
    {
        return this.toStringHelper()
                .add("header", collectionHeader)
                .add(CLIPS_PROPERTY_NAME, clips)
                .toString();
    }

    @Override
    public boolean equals(final Object other)
    {
        if (this == other) {
            return true;
        }

        if (!(other instanceof Clips)) {
            return false;
        }

        final Clips that = (Clips) other;

        // ImmutableList equality depends on order, so the same clips in a different order make
        // unequal collections.
        return super.equals(other) &&
               Objects.equal(collectionHeader, that.collectionHeader) &&
               Objects.equal(clips, that.clips);
    }

    @Override
    public int hashCode()
    {
        return super.hashCode() + Objects.hashCode(collectionHeader, clips);
    }

    /**
     * Has no copy method, and clips must be set before build, which otherwise throws
     * NullPointerException.
     */
    public static final class Builder {
        private ImmutableList<Clip> clips;
        private CollectionHeader collectionHeader;

        private Builder() {
        }

        public Clips build() {
            return new Clips(collectionHeader, clips);
        }

        public Builder clips(final ImmutableList<Clip> clips) {
            this.clips = clips;
            return this;
        }

        public Builder collectionHeader(final CollectionHeader collectionHeader) {
            this.collectionHeader = collectionHeader;
            return this;
        }
    }

    public static Builder builder() {return new Builder();}
}

// EOF
