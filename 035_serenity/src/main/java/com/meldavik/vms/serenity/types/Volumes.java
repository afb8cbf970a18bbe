/*
 * Collection resource that pairs an optional collection header with a required list of volumes, on
 * top of the common resource fields kept by SerenityResource. Jackson creates instances through
 * the annotated constructor. Code creates them through Builder, which collects values in mutable
 * maps and a list and then freezes them into immutable copies in build(). FieldEnum describes each
 * of the two own fields (JSON name, declared type, getter and access flag) for code that handles
 * resource fields generically. equals, hashCode and toString combine these two fields with the
 * superclass result.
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

@SuppressWarnings("OptionalUsedAsFieldOrParameterType")
public class Volumes extends SerenityResource {

  /**
   * May be null here; the getter hands it out wrapped in an Optional. Instances made by
   * Builder.build() always get one.
   */
  private final CollectionHeader collectionHeader;

  /**
   * Never null after construction, because the constructor rejects a null list.
   */
  private final ImmutableList<Volume> volumes;

  public static final class Field {

    public static final String COLLECTION_HEADER = "collection_header";

    public static final String VOLUMES = "volumes";

  }

  /**
   * The accessor returns whatever the getter returns, so for COLLECTION_HEADER the value read is
   * an Optional. For VOLUMES the declared type is the raw ImmutableList class, so the element type
   * is not recorded.
   */
  public enum FieldEnum implements SerenityField<Volumes> {

    COLLECTION_HEADER(Field.COLLECTION_HEADER, CollectionHeader.class, Volumes::getCollectionHeader, ReadWriteEnum.R),

    VOLUMES(Field.VOLUMES, ImmutableList.class, Volumes::getVolumes, ReadWriteEnum.R);

    private String name;

    private Class<?> type;

    private Function<Volumes, Object> accessor;

    private ReadWriteEnum rw;

    FieldEnum(String name, Class<?> type, Function<Volumes, Object> accessor, ReadWriteEnum rw) {
      this.name = name;
      this.type = type;
      this.accessor = accessor;
      this.rw = rw;
    }

    public String getName() {
      return name;
    }

    public Class<?> getType() {
      return type;
    }

    @Override
    public Function<Volumes, Object> getAccessor() {
      return accessor;
    }

    @Override
    public ReadWriteEnum getReadWrite() {
      return rw;
    }

  }

  /**
   * Properties prefixed with an underscore go to the superclass; _links is decoded by
   * LinksDeserializer. collection_header may be absent, but volumes may not.
   */
  @JsonCreator
  public Volumes(@JsonProperty("_type") ResourceTypeEnum resourceType,
      @JsonProperty("_last_modified") DateTime lastModified, @JsonProperty("_system_id") String systemId,
      @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
      @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
      @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
      @JsonProperty("_trash") Boolean trash,
      @JsonProperty("collection_header") CollectionHeader collectionHeader,
      @JsonProperty("volumes") ImmutableList<Volume> volumes) {
    super(resourceType, lastModified, systemId, links, embedded, limits, trash);
    this.collectionHeader = collectionHeader;
    // A JSON body without "volumes" reaches this point as null and fails here with a
    // NullPointerException that carries this message.
    Preconditions.checkNotNull(volumes, "volumes (ImmutableList<Volume>) is a required field");
    this.volumes = volumes;
  }

  /**
   * With NON_EMPTY inclusion, an absent header is left out of the serialized output instead of
   * being written as null.
   */
  @JsonProperty("collection_header")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<CollectionHeader> getCollectionHeader() {
    return Optional.ofNullable(collectionHeader);
  }

  /**
   * An array of {@link Volume} objects.
   */
  @JsonProperty("volumes")
  public ImmutableList<Volume> getVolumes() {
    return volumes;
  }

  /**
   * Fluent, mutable builder. resourceType starts as VOLUMES, and the maps and the list start
   * empty, so the add methods work without any setup.
   */
  public static class Builder {

    private ResourceTypeEnum resourceType = ResourceTypeEnum.VOLUMES;

    private DateTime lastModified;

    private String systemId;

    private Map<SerenityRelationEnum, URI> links = new HashMap<>();

    private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();

    private Map<String, SerenityResource> limits = new HashMap<>();

    private Boolean trash;

    private CollectionHeader collectionHeader;

    private List<Volume> volumes = new ArrayList<>();

    public Builder() {
    }

    /**
     * Optional values from the original are unwrapped back to nullable fields, and entries are
     * copied into this builder's own collections. Because the original's header is copied too,
     * build() keeps that header even if volumes are added or removed afterwards.
     */
    public Builder(Volumes original) {
      this.resourceType = original.getResourceType();
      this.lastModified = original.getLastModified().orElse(null);
      this.systemId = original.getSystemId().orElse(null);
      this.addLinks(original.getLinks());
      this.addEmbedded(original.getEmbedded());
      this.addLimits(original.getLimits());
      this.trash = original.isTrash().orElse(null);
      this.collectionHeader = original.getCollectionHeader().orElse(null);
      this.addVolumes(original.getVolumes());
    }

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
     * A key that is already present has its URI replaced.
     */
    public Builder addLinks(SerenityRelationEnum k, URI v) {
      links.put(k, v);
      return this;
    }

    public Builder addLinks(Map<SerenityRelationEnum, URI> links) {
      this.links.putAll(links);
      return this;
    }

    public Builder removeLinks(SerenityRelationEnum links) {
      this.links.remove(links);
      return this;
    }

    public Builder clearLinks() {
      this.links.clear();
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
      this.embedded.clear();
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
      this.limits.clear();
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
     * Duplicates are kept: adding the same volume twice stores two entries. removeVolumes drops
     * only the first equal entry.
     */
    public Builder addVolumes(Volume volumes) {
      this.volumes.add(volumes);
      return this;
    }

    public Builder addVolumes(Collection<Volume> volumes) {
      this.volumes.addAll(volumes);
      return this;
    }

    public Builder removeVolumes(Volume volumes) {
      this.volumes.remove(volumes);
      return this;
    }

    public Builder clearVolumes() {
      this.volumes.clear();
      return this;
    }

    /**
     * Replaces every existing link. When two links share a rel, the later href wins because each
     * put overwrites the earlier one.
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
     * When no header was set, one is made from the current list. For example, three added volumes
     * give totalItems 3 and startIndex 0. ImmutableMap.copyOf and ImmutableList.copyOf throw
     * NullPointerException on null keys, values or elements, so a null added through addVolumes or
     * addLinks fails here rather than when it was added.
     */
    public Volumes build() {
      CollectionHeader collectionHeader = this.collectionHeader;
      if (collectionHeader == null) {
        collectionHeader = CollectionHeader.builder()
                .totalItems(this.volumes.size())
                .startIndex(0)
                .build();
      }
      return new Volumes(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash, collectionHeader, ImmutableList.copyOf(volumes));
    }

  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof Volumes)) {
      return false;
    }
    final Volumes that = (Volumes) other;
    // List equality is element by element and depends on order, so the same volumes in a different
    // order are not equal.
    return super.equals(that) && Objects.equal(collectionHeader, that.collectionHeader) && Objects.equal(volumes, that.volumes);
  }

  @Override
  public int hashCode() {
    // Hashes the same parts that equals compares, which keeps the two consistent.
    return Objects.hashCode(super.hashCode(), collectionHeader, volumes);
  }

  @Override
  public String toString() {
    // omitNullValues leaves out a missing header rather than printing null.
    return MoreObjects.toStringHelper(Volumes.class).add("collectionHeader", collectionHeader).add("volumes", volumes)
            .add("super", super.toString()).omitNullValues().toString();
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Starts from a copy of an existing instance, so a changed variant can be built without altering
   * that instance.
   */
  public static Builder builder(Volumes copy) {
    return new Builder(copy);
  }

}
