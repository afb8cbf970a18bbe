/*
 * Holds a list of export player entries together with an optional collection header, as a resource
 * whose type is fixed to EXPORT_PLAYERS and whose etag is always null. Code builds it through the
 * single-argument constructor, which leaves the header absent. JSON is read through the annotated
 * two-argument constructor, and the getters write the same two property names back out. Both paths
 * reject a null list, so callers can iterate getExportPlayers without a check; an empty list is
 * accepted.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;

public class ExportPlayers extends SerenityResource {
    private static final String EXPORT_PLAYERS_PROPERTY_NAME = "export_players";
    private static final String COLLECTION_HEADER_PROPERTY_NAME = "collection_header";
    
    private final ImmutableList<ExportPlayer> exportPlayers;
    private final Optional<CollectionHeader> collectionHeader;
    
    /**
     * Used for instances made in code, where the header is always absent; two such objects with
     * equal lists and equal superclass state compare equal.
     */
    public ExportPlayers(final ImmutableList<ExportPlayer> exportPlayers) {
        super(ResourceTypeEnum.EXPORT_PLAYERS, null);
        this.exportPlayers = Preconditions.checkNotNull(exportPlayers);
        this.collectionHeader = Optional.absent();
    }
    
    @JsonCreator
    public ExportPlayers(
            @JsonProperty(COLLECTION_HEADER_PROPERTY_NAME) CollectionHeader collectionHeader,
            @JsonProperty(EXPORT_PLAYERS_PROPERTY_NAME) ImmutableList<ExportPlayer> exportPlayers) {
        super(ResourceTypeEnum.EXPORT_PLAYERS, null);
        this.exportPlayers = Preconditions.checkNotNull(exportPlayers);
        // A missing or null collection_header in the JSON becomes Optional.absent rather than
        // null.
        this.collectionHeader = Optional.fromNullable(collectionHeader);
    }
    
    @JsonProperty(EXPORT_PLAYERS_PROPERTY_NAME)
    public ImmutableList<ExportPlayer> getExportPlayers() {
        return exportPlayers;
    }
    
    @JsonProperty(COLLECTION_HEADER_PROPERTY_NAME)
    public Optional<CollectionHeader> getCollectionHeader() {
        return collectionHeader;
    }
    
    @Override
    public String toString() {
        return toStringHelper()
                .add("exportPlayers", exportPlayers)
                .add("collectionHeader", collectionHeader)
                .toString();
    }
    
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ExportPlayers)) {
            return false;
        }
        final ExportPlayers that = (ExportPlayers)other;
        return super.equals(other)
                && Objects.equal(this.collectionHeader, that.collectionHeader)
                && Objects.equal(this.exportPlayers, that.exportPlayers);
    }

    @Override
    public int hashCode() {
        // Adds the superclass hash to the hash of both fields; objects that are equal match on
        // both parts, so the sum stays consistent with equals.
        return super.hashCode() + Objects.hashCode(collectionHeader, exportPlayers);
    }
}
