/*
 * Holds one page of data storage entries together with an optional collection header, on top of
 * the common resource metadata (type, last-modified time, system id, links, embedded resources,
 * limits and trash flag). Jackson creates instances through the annotated constructor, reading
 * keys such as "_links" and "data_storages". The nested Builder assembles instances in code from
 * its own mutable maps and list. At build time the links, limits and entries are copied into Guava
 * immutable collections. FieldEnum maps each JSON name to its type and getter so callers can read
 * fields generically.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

public class DataStorages extends SerenityResource  {

    /**
     * May be null; the getter wraps it in an Optional, and JSON output leaves it out when absent.
     */
    private final CollectionHeader collectionHeader;
    /**
     * Never null once constructed, because the constructor rejects a null list; it may still be
     * empty.
     */
    private final ImmutableList<DataStorage> dataStorages;

    /**
     * String constants equal to the JSON property names, for places that need a compile-time
     * constant rather than an enum.
     */
    public static final class Field{
        public static final String COLLECTION_HEADER = "collection_header";
        public static final String DATA_STORAGES = "data_storages";
    }

    /**
     * Both constants are read-only. The DATA_STORAGES type is the raw ImmutableList class, so the
     * element type is not recorded. The COLLECTION_HEADER accessor yields the Optional from the
     * getter, not the bare header.
     */
    public enum FieldEnum implements SerenityField<DataStorages> {
        COLLECTION_HEADER("collection_header", CollectionHeader.class, DataStorages::getCollectionHeader, ReadWriteEnum.R),
        DATA_STORAGES("data_storages", ImmutableList.class, DataStorages::getDataStorages, ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<DataStorages, Object> accessor;
        private ReadWriteEnum rw;

        
        FieldEnum(String name, Class<?> type, Function<DataStorages, Object> accessor, ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }

        public String getName() { return name; }

        public Class<?> getType() { return type; }

        @Override
        public Function<DataStorages, Object> getAccessor() { return accessor; }

        @Override
        public ReadWriteEnum getReadWrite() { return rw; }
    };

    /**
     * Jackson passes null for any absent key. Only data_storages is required; a null list throws
     * NullPointerException with the given message. The base metadata goes to the superclass first.
     */
    @JsonCreator
    public DataStorages(@JsonProperty("_type") ResourceTypeEnum resourceType,
                        @JsonProperty("_last_modified") DateTime lastModified,
                        @JsonProperty("_system_id") String systemId,
                        @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
                        @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                        @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                        @JsonProperty("_trash") Boolean trash,
                        @JsonProperty("collection_header") CollectionHeader collectionHeader,
                        @JsonProperty("data_storages") ImmutableList<DataStorage> dataStorages) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.collectionHeader = collectionHeader;
        Preconditions.checkNotNull(dataStorages, "dataStorages (ImmutableList<DataStorage>) is a required field");
        this.dataStorages = dataStorages;
    }

    /**
     * NON_EMPTY drops the property from output when the Optional is empty.
     */
    @JsonProperty("collection_header")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<CollectionHeader> getCollectionHeader() {
        return Optional.ofNullable(collectionHeader);
    }

    @JsonProperty("data_storages")
    public ImmutableList<DataStorage> getDataStorages() {
        return dataStorages;
    }



  /**
   * Starts with resource type DATA_STORAGES, empty link, embedded and limit maps, an empty entry
   * list and null scalars.
   */
  public static class Builder  {
    private ResourceTypeEnum resourceType = ResourceTypeEnum.DATA_STORAGES;
    private DateTime lastModified;
    private String systemId;
    private Map<SerenityRelationEnum, URI> links = new HashMap<>();
    private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
    private Map<String, SerenityResource> limits = new HashMap<>();
    private Boolean trash;
    private CollectionHeader collectionHeader;
    private List<DataStorage> dataStorages = new ArrayList<>();

    public Builder() {
    }

    /**
     * Optionals are unwrapped back to null, and collections are added into this builder's own maps
     * and list. The original header is kept as is, so a copy of 3 entries plus one added entry
     * still builds with the old header unless collectionHeader(null) is called first.
     */
    public Builder(final DataStorages original) {
        this.resourceType = original.getResourceType();
        this.lastModified = original.getLastModified().orElse(null);
        this.systemId = original.getSystemId().orElse(null);
        addLinks(original.getLinks());
        addEmbedded(original.getEmbedded());
        addLimits(original.getLimits());
        this.trash = original.isTrash().orElse(null);
        this.collectionHeader = original.getCollectionHeader().orElse(null);
        addDataStorages(original.getDataStorages());
    }

    /**
     * Protected, so only subclasses or same-package code can change the resource type.
     */
    protected Builder resourceType(ResourceTypeEnum resourceType) {
        this.resourceType = resourceType;
        return this;
    }

    public Builder lastModified(DateTime lastModified) {
        this.lastModified = lastModified;
        return this;
    }

    public Builder systemId(String systemId) {
        this.systemId = systemId;
        return this;
    }

    /**
     * Map.put replaces any existing URI for the same relation.
     */
    public Builder addLinks(SerenityRelationEnum k, URI v) {
        links.put(k, v);
        return this;
    }
    /**
     * putAll overwrites entries whose relation already exists.
     */
    public Builder addLinks(Map<SerenityRelationEnum, URI> links) {
        this.links.putAll(links);
        return this;
    }

    public Builder removeLinks(SerenityRelationEnum links) {
        this.links.remove(links);
        return this;
    }

    public Builder clearLinks() {
        links.clear();
        return this;
    }

    public Builder addEmbedded(SerenityRelationEnum k, SerenityResource v) {
        embedded.put(k, v);
        return this;
    }

    public Builder addEmbedded(Map<SerenityRelationEnum, SerenityResource> embedded) {
        this.embedded.putAll(embedded);
        return this;
    }

    public Builder removeEmbedded(SerenityRelationEnum embedded) {
        this.embedded.remove(embedded);
        return this;
    }

    public Builder clearEmbedded() {
        embedded.clear();
        return this;
    }

    public Builder addLimits(String k, SerenityResource v) {
        limits.put(k, v);
        return this;
    }
    public Builder addLimits(Map<String, SerenityResource> limits) {
        this.limits.putAll(limits);
        return this;
    }

    public Builder removeLimits(String limits) {
        this.limits.remove(limits);
        return this;
    }

    public Builder clearLimits() {
        limits.clear();
        return this;
    }

    public Builder trash(Boolean trash) {
        this.trash = trash;
        return this;
    }

    public Builder collectionHeader(CollectionHeader collectionHeader) {
        this.collectionHeader = collectionHeader;
        return this;
    }

    /**
     * Duplicates are kept. A null entry is accepted here but makes ImmutableList.copyOf throw in
     * build().
     */
    public Builder addDataStorages(DataStorage dataStorages) {
        this.dataStorages.add(dataStorages);
        return this;
    }
    public Builder addDataStorages(Collection<DataStorage> dataStorages) {
        this.dataStorages.addAll(dataStorages);
        return this;
    }

    /**
     * List.remove(Object) drops only the first equal entry.
     */
    public Builder removeDataStorages(DataStorage dataStorages) {
        this.dataStorages.remove(dataStorages);
        return this;
    }

    public Builder clearDataStorages() {
        dataStorages.clear();
        return this;
    }

    /**
     * Replaces every link with the given collection; a null collection throws
     * NullPointerException. When two links share a relation, the later one wins, and the replaced
     * URI returned by put is discarded.
     */
    public Builder links(Collection<SerenityLink> links) {
        Preconditions.checkNotNull(links);
        this.links.clear();

        links.forEach(link -> {
            URI uri = this.links.put(link.getRel(), link.getHref());
        });

        return this;
    }

    /**
     * When no header was set, one is derived from the current list. For example, two entries give
     * totalItems 2 and startIndex 0. The links and limits are copied with ImmutableMap.copyOf,
     * which throws on null keys or values. The embedded map is passed to the constructor as this
     * builder's own map.
     */
    public DataStorages build() {
        CollectionHeader collectionHeader = this.collectionHeader;
        if (collectionHeader == null) {
            collectionHeader = CollectionHeader.builder()
                    .totalItems(dataStorages.size())
                    .startIndex(0)
                    .build();
        }
        return new DataStorages(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash,
                collectionHeader, ImmutableList.copyOf(dataStorages));
    }

  }

  /**
   * The instanceof check lets subclasses compare equal. Superclass state is compared first, then
   * the header and the list.
   */
  @Override
  public boolean equals(Object other) {
     if (this == other) {
         return true;
     }
     if (!(other instanceof DataStorages)) {
        return false;
     }

     DataStorages that = (DataStorages) other;
     return super.equals(that)
     && Objects.equal(collectionHeader, that.collectionHeader)
     && Objects.equal(dataStorages, that.dataStorages);
  }

  @Override
  public int hashCode() {
    // Includes the superclass hash and the same fields as equals, so equal objects hash alike.
    return Objects.hashCode(super.hashCode(), collectionHeader, dataStorages);
  }

  @Override
  public String toString() {
    // omitNullValues hides a null header; the list is never null, so it always appears.
    return MoreObjects.toStringHelper(DataStorages.class)
        .add("collectionHeader", collectionHeader)
        .add("dataStorages", dataStorages)
        .add("super", super.toString())
        .omitNullValues()
        .toString();
  }

  /**
   * Returns an empty builder whose build() yields an empty list and a header with totalItems 0.
   */
  public static Builder builder() {
      return new Builder();
  }

  /**
   * Starts a builder pre-filled from an existing instance so that a few fields can be changed.
   */
  public static Builder builder(DataStorages copy) {
      return new Builder(copy);
  }
}
