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

/**
 * Immutable resource holding a list of ResourceRel entries plus an optional CollectionHeader. The
 * list is required and never null after construction; the header may be null when deserialized
 * directly, but build() always fills it in.
 */
public class ResourceRels extends SerenityResource {

  /**
   * This class provides static values you may use to reference specific ResourceRels fields by name.
   */
  public static final class Field {
    public static final String COLLECTION_HEADER = "collection_header";
    public static final String RESOURCE_RELS = "resource_rels";
  }

  /**
   * This enum provides metadata access for ResourceRels fields.
   */
  public enum FieldEnum implements SerenityField<ResourceRels> {
    /**
     * Both fields are read-only (R), so generic field-metadata consumers should treat them as
     * server-supplied. The declared type is the raw Optional-wrapped payload class, not Optional
     * itself.
     */
    COLLECTION_HEADER("collection_header", CollectionHeader.class,
        ResourceRels::getCollectionHeader, ReadWriteEnum.R),
    /**
     * The type is recorded as ImmutableList.class, not the element type, so callers needing
     * ResourceRel must cast elements themselves.
     */
    RESOURCE_RELS("resource_rels", ImmutableList.class,
        ResourceRels::getResourceRels, ReadWriteEnum.R);

    private String name;
    private Class<?> type;
    private Function<ResourceRels, Object> accessor;
    private ReadWriteEnum rw;

    private FieldEnum(String name, Class<?> type, Function<ResourceRels, Object> accessor,
      ReadWriteEnum rw) {
      this.name = name;
      this.type = type;
      this.accessor = accessor;
      this.rw = rw;
    }

    public String getName() {
      return this.name;
    }

    public Class<?> getType() {
      return this.type;
    }

    @Override
    public Function<ResourceRels, Object> getAccessor() {
      return this.accessor;
    }

    @Override
    public ReadWriteEnum getReadWrite() {
      return this.rw;
    }
  }

  private final CollectionHeader collectionHeader;
  private final ImmutableList<ResourceRel> resourceRels;

  /**
   * Constructor for ResourceRels.
   */
  @JsonCreator
  public ResourceRels(
      @JsonProperty("_type") ResourceTypeEnum resourceType,
      @JsonProperty("_last_modified") DateTime lastModified,
      @JsonProperty("_system_id") String systemId,
      @JsonProperty("_links") @JsonDeserialize(using = LinksDeserializer.class) 
          ImmutableMap<SerenityRelationEnum, URI> links,
      @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
      @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
      @JsonProperty("_trash") Boolean trash,
      @JsonProperty("collection_header") CollectionHeader collectionHeader,
      @JsonProperty("resource_rels") ImmutableList<ResourceRel> resourceRels) {
    super(resourceType, lastModified, systemId, links, embedded, limits, trash);

    this.collectionHeader = collectionHeader;

    // A JSON payload without "resource_rels" fails here with a NullPointerException during
    // deserialization rather than yielding an empty list. The builder never hits this, because it
    // always passes a list, possibly empty.
    this.resourceRels = Preconditions.checkNotNull(resourceRels,
        "resourceRels (ImmutableList<ResourceRel>) is a required field");
  }

  /**
   * Optional CollectionHeader collectionHeader.
   */
  @JsonProperty("collection_header")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<CollectionHeader> getCollectionHeader() {
    // With NON_EMPTY on the getter, an absent header is left out of serialized JSON instead of
    // being written as null.
    return Optional.ofNullable(this.collectionHeader);
  }

  /**
   *  ImmutableList<ResourceRel> resourceRels.
   */
  @JsonProperty("resource_rels")
  public ImmutableList<ResourceRel> getResourceRels() {
    return this.resourceRels;
  }

  /**
   * Builder for ResourceRels.
   */
  public static class Builder {
    /**
     * The default type tag matches this class; the copy constructor overwrites it with whatever
     * the original carried.
     */
    private ResourceTypeEnum resourceType = ResourceTypeEnum.RESOURCE_RELS;
    private DateTime lastModified;
    private String systemId;
    private Map<SerenityRelationEnum, URI> links = new HashMap<>();
    private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
    private Map<String, SerenityResource> limits = new HashMap<>();
    private Boolean trash;
    private CollectionHeader collectionHeader;
    /**
     * Starts empty so build() yields an empty list, not a null that the constructor would reject.
     */
    private List<ResourceRel> resourceRels = new ArrayList<>();
    

    public Builder() { }

    /**
     * Returns a Builder for ResourceRels from an existing ResourceRels instance, allowing a copy
     * procedure.
     *
     * @param original The ResourceRels instance to rebuild
     */
    public Builder(ResourceRels original) {
      this.resourceType = original.getResourceType();
      // The Optional getters are unwrapped back to null so that build() passes the same nullable
      // values the original was built from.
      this.lastModified = original.getLastModified().orElse(null);
      this.systemId = original.getSystemId().orElse(null);
  
      // The add* calls merge into fresh builder maps, so later edits on the builder do not touch
      // the original instance's collections.
      addLinks(original.getLinks());
      addEmbedded(original.getEmbedded());
      addLimits(original.getLimits());
      this.trash = original.isTrash().orElse(null);

      this.collectionHeader = original.getCollectionHeader().orElse(null);

      // The original's header is copied as is, so a copied builder keeps the old totalItems even
      // if rels are then added or removed. Clear it with collectionHeader(null) to have build()
      // recompute it.
      addResourceRels(original.getResourceRels());
      
    }

    /**
     * Builder method for resourceType.
     * @param resourceType value will replace the existing value
     * @return the updated builder object for call-chaining
     */
    protected Builder resourceType(ResourceTypeEnum resourceType) {
      this.resourceType = resourceType;
      return this;
    }

    /**
     * Builder method for lastModified.
     * @param lastModified value will replace the existing value
     * @return the updated builder object for call-chaining
     */
    public Builder lastModified(DateTime lastModified) {
      this.lastModified = lastModified;
      return this;
    }

    /**
     * Builder method for systemId.
     * @param systemId value will replace the existing value
     * @return the updated builder object for call-chaining
     */
    public Builder systemId(String systemId) {
      this.systemId = systemId;
      return this;
    }

    /**
     * Builder method for links.
     * Adds a single entry to existing map.
     * If the given entry key already exists in the map, the original value will be overwritten.
     * @param k key to add
     * @param v value to add
     * @return the updated builder object for call-chaining
     */
    public Builder addLinks(SerenityRelationEnum k, URI v) {
      this.links.put(k, v);
      return this;
    }

    /**
     * Builder method for links.
     * Adds all entries in a map to the existing map.
     * If duplicate keys are encountered, the map's value will overwrite the original.
     * @param links map to be copied into the existing map
     * @return the updated builder object for call-chaining
     */
    public Builder addLinks(Map<SerenityRelationEnum, URI> links) {
      this.links.putAll(links);
      return this;
    }

    /**
     * Remove a single key from the links map.
     * @param links key to remove
     * @return the updated builder object for call-chaining
     */
    public Builder removeLinks(SerenityRelationEnum links) {
      this.links.remove(links);
      return this;
    }

    /**
     * Clear the links map.
     * @return the updated builder object for call-chaining
     */
    public Builder clearLinks() {
      this.links.clear();
      return this;
    }

    /**
     * Builder method for embedded.
     * Adds a single entry to existing map.
     * If the given entry key already exists in the map, the original value will be overwritten.
     * @param k key to add
     * @param v value to add
     * @return the updated builder object for call-chaining
     */
    public Builder addEmbedded(SerenityRelationEnum k, SerenityResource v) {
      this.embedded.put(k, v);
      return this;
    }

    /**
     * Builder method for embedded.
     * Adds all entries in a map to the existing map.
     * If duplicate keys are encountered, the map's value will overwrite the original.
     * @param embedded map to be copied into the existing map
     * @return the updated builder object for call-chaining
     */
    public Builder addEmbedded(Map<SerenityRelationEnum, SerenityResource> embedded) {
      this.embedded.putAll(embedded);
      return this;
    }

    /**
     * Remove a single key from the embedded map.
     * @param embedded key to remove
     * @return the updated builder object for call-chaining
     */
    public Builder removeEmbedded(SerenityRelationEnum embedded) {
      this.embedded.remove(embedded);
      return this;
    }

    /**
     * Clear the embedded map.
     * @return the updated builder object for call-chaining
     */
    public Builder clearEmbedded() {
      this.embedded.clear();
      return this;
    }

    /**
     * Builder method for limits.
     * Adds a single entry to existing map.
     * If the given entry key already exists in the map, the original value will be overwritten.
     * @param k key to add
     * @param v value to add
     * @return the updated builder object for call-chaining
     */
    public Builder addLimits(String k, SerenityResource v) {
      this.limits.put(k, v);
      return this;
    }

    /**
     * Builder method for limits.
     * Adds all entries in a map to the existing map.
     * If duplicate keys are encountered, the map's value will overwrite the original.
     * @param limits map to be copied into the existing map
     * @return the updated builder object for call-chaining
     */
    public Builder addLimits(Map<String, SerenityResource> limits) {
      this.limits.putAll(limits);
      return this;
    }

    /**
     * Remove a single key from the limits map.
     * @param limits key to remove
     * @return the updated builder object for call-chaining
     */
    public Builder removeLimits(String limits) {
      this.limits.remove(limits);
      return this;
    }

    /**
     * Clear the limits map.
     * @return the updated builder object for call-chaining
     */
    public Builder clearLimits() {
      this.limits.clear();
      return this;
    }

    /**
     * Builder method for trash.
     * @param trash value will replace the existing value
     * @return the updated builder object for call-chaining
     */
    public Builder trash(Boolean trash) {
      this.trash = trash;
      return this;
    }

    /**
     * Builder method for collectionHeader.
     * @param collectionHeader value will replace the existing value
     * @return the updated builder object for call-chaining
     */
    public Builder collectionHeader(CollectionHeader collectionHeader) {
      this.collectionHeader = collectionHeader;
      return this;
    }

    /**
     * Builder method for resourceRels.
     * Adds a single entry to existing list.
     * @param resourceRels value to add
     * @return the updated builder object for call-chaining
     */
    public Builder addResourceRels(ResourceRel resourceRels) {
      this.resourceRels.add(resourceRels);
      return this;
    }

    /**
     * Builder method for resourceRels.
     * Adds all entries in a collection to the existing list.
     * @param resourceRels collection to be copied into the existing list
     * @return the updated builder object for call-chaining
     */
    public Builder addResourceRels(Collection<ResourceRel> resourceRels) {
      this.resourceRels.addAll(resourceRels);
      return this;
    }

    /**
     * Remove a single entry from the resourceRels list.
     * @param resourceRels entry to remove
     * @return the updated builder object for call-chaining
     */
    public Builder removeResourceRels(ResourceRel resourceRels) {
      // Removes only the first element equal to the argument; duplicates added earlier stay in the
      // list.
      this.resourceRels.remove(resourceRels);
      return this;
    }

    /**
     * Clear the resourceRels list.
     * @return the updated builder object for call-chaining
     */
    public Builder clearResourceRels() {
      this.resourceRels.clear();
      return this;
    }
    
    /**
     * Builder method that will replace the existing links map with all links
     * in the passed collection.
     * @param links collection of SerenityLinks
     * @return the updated builder object for call-chaining
     */   
    public Builder links(Collection<SerenityLink> links) {
      // A null collection is rejected before the clear, so the existing links survive a bad call.
      Preconditions.checkNotNull(links); 
      this.links.clear();
      links.forEach(link -> {
        // Later links with the same rel overwrite earlier ones, so only the last href per rel is
        // kept. The returned previous value is discarded.
        URI uri = this.links.put(link.getRel(), link.getHref());
      });
      return this;
    }

    /**
     * Calls constructor ResourceRels using the builder attributes as arguments.
     * @return new instance of ResourceRels built from the builder
     */
    public ResourceRels build() {
      // When no header was set, one is derived from the list. For example, three added rels give
      // totalItems 3 and startIndex 0.
      CollectionHeader collectionHeader = this.collectionHeader;
      if (collectionHeader == null) {
        collectionHeader = CollectionHeader.builder()
          .totalItems(resourceRels.size())
          .startIndex(0)
          .build();
      }
      // links and limits are copied into immutable maps, but embedded is passed as the builder's
      // own HashMap, so later builder calls can still change it.
      return new ResourceRels(
          resourceType,
          lastModified,
          systemId,
          // ImmutableMap.copyOf will ensure we copy members to new .equals-capable instance
          ImmutableMap.copyOf(links),
          embedded,
          ImmutableMap.copyOf(limits),
          trash,
          collectionHeader,
          ImmutableList.copyOf(resourceRels));
    }
  }

  @Override
  public boolean equals(Object other) {
    // Shortcut for references to the same object.
    if (this == other) {
      return true;
    }
    // Shortcut for non-ResourceRels instances, null references.
    if (!(other instanceof ResourceRels)) {
      return false;
    }

    ResourceRels that = (ResourceRels) other;
    // Equality also requires the base-class fields to match; the list is compared element by
    // element in order.
    return super.equals(that)
        && Objects.equal(collectionHeader, that.collectionHeader)
        && Objects.equal(resourceRels, that.resourceRels);
  }

  @Override
  public int hashCode() {
    // Includes super.hashCode() so the hash stays consistent with the equals check above.
    return Objects.hashCode(super.hashCode(), collectionHeader, resourceRels);
  }

  @Override
  public String toString() {
    // omitNullValues drops a null header from the output; the list is never null.
    return MoreObjects.toStringHelper(ResourceRels.class)
        .add("collectionHeader", collectionHeader)
        .add("resourceRels", resourceRels)
        .add("super", super.toString())
        .omitNullValues()
        .toString();
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Returns a builder for ResourceRels instance, initialized
   * from an existing object instance.
   *
   * @param copy the object instance to initialize the builder from
   */
  public static Builder builder(ResourceRels copy) {
    return new Builder(copy);
  }

}
