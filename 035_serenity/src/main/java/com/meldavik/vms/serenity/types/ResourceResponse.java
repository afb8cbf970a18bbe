package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * Immutable wrapper pairing a required integer status with an optional embedded SerenityResource.
 * Unlike ResourceRels, build() derives nothing, so a builder without status fails at build time.
 */
public class ResourceResponse extends SerenityResource {

  /**
   * This class provides static values you may use to reference specific ResourceResponse fields by name.
   */
  public static final class Field {
    public static final String RESOURCE = "resource";
    public static final String STATUS = "status";
  }

  /**
   * This enum provides metadata access for ResourceResponse fields.
   */
  public enum FieldEnum implements SerenityField<ResourceResponse> {
    /**
     * The declared type is the base SerenityResource class, so the accessor may return any
     * subtype, wrapped in Optional.
     */
    RESOURCE("resource", SerenityResource.class,
        ResourceResponse::getResource, ReadWriteEnum.R),
    /**
     * Read-only metadata; the accessor returns a boxed Integer that is never null on a constructed
     * instance.
     */
    STATUS("status", Integer.class,
        ResourceResponse::getStatus, ReadWriteEnum.R);

    private String name;
    private Class<?> type;
    private Function<ResourceResponse, Object> accessor;
    private ReadWriteEnum rw;

    private FieldEnum(String name, Class<?> type, Function<ResourceResponse, Object> accessor,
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
    public Function<ResourceResponse, Object> getAccessor() {
      return this.accessor;
    }

    @Override
    public ReadWriteEnum getReadWrite() {
      return this.rw;
    }
  }

  private final SerenityResource resource;
  private final Integer status;

  /**
   * Constructor for ResourceResponse.
   */
  @JsonCreator
  public ResourceResponse(
      @JsonProperty("_type") ResourceTypeEnum resourceType,
      @JsonProperty("_last_modified") DateTime lastModified,
      @JsonProperty("_system_id") String systemId,
      @JsonProperty("_links") @JsonDeserialize(using = LinksDeserializer.class) 
          ImmutableMap<SerenityRelationEnum, URI> links,
      @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
      @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
      @JsonProperty("_trash") Boolean trash,
      @JsonProperty("resource") SerenityResource resource,
      @JsonProperty("status") Integer status) {
    super(resourceType, lastModified, systemId, links, embedded, limits, trash);

    this.resource = resource;

    // A missing "status" in JSON, or a builder with no status set, raises a NullPointerException
    // carrying this message. There is no default value.
    this.status = Preconditions.checkNotNull(status, 
        "status (Integer) is a required field");
  }

  /**
   * Optional SerenityResource resource.
   */
  @JsonProperty("resource")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<SerenityResource> getResource() {
    // An absent resource is omitted from JSON output because of NON_EMPTY, rather than being
    // written as null.
    return Optional.ofNullable(this.resource);
  }

  /**
   *  Integer status.
   */
  @JsonProperty("status")
  public Integer getStatus() {
    return this.status;
  }

  /**
   * Builder for ResourceResponse.
   */
  public static class Builder {
    private ResourceTypeEnum resourceType = ResourceTypeEnum.RESOURCE_RESPONSE;
    private DateTime lastModified;
    private String systemId;
    private Map<SerenityRelationEnum, URI> links = new HashMap<>();
    private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
    private Map<String, SerenityResource> limits = new HashMap<>();
    private Boolean trash;
    private SerenityResource resource;
    /**
     * Left null by default, so build() throws unless status() was called or the builder was copied
     * from an instance.
     */
    private Integer status;
    

    public Builder() { }

    /**
     * Returns a Builder for ResourceResponse from an existing ResourceResponse instance, allowing a copy
     * procedure.
     *
     * @param original The ResourceResponse instance to rebuild
     */
    public Builder(ResourceResponse original) {
      this.resourceType = original.getResourceType();
      this.lastModified = original.getLastModified().orElse(null);
      this.systemId = original.getSystemId().orElse(null);
  
      // These merges copy entries into the builder's own maps, so the original instance is not
      // altered by further builder calls.
      addLinks(original.getLinks());
      addEmbedded(original.getEmbedded());
      addLimits(original.getLimits());
      this.trash = original.isTrash().orElse(null);

      this.resource = original.getResource().orElse(null);

      // Copied directly, with no Optional unwrap, because the getter returns a non-null Integer.
      this.status = original.getStatus();
      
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
     * Builder method for resource.
     * @param resource value will replace the existing value
     * @return the updated builder object for call-chaining
     */
    public Builder resource(SerenityResource resource) {
      this.resource = resource;
      return this;
    }

    /**
     * Builder method for status.
     * @param status value will replace the existing value
     * @return the updated builder object for call-chaining
     */
    public Builder status(Integer status) {
      this.status = status;
      return this;
    }
    
    /**
     * Builder method that will replace the existing links map with all links
     * in the passed collection.
     * @param links collection of SerenityLinks
     * @return the updated builder object for call-chaining
     */   
    public Builder links(Collection<SerenityLink> links) {
      Preconditions.checkNotNull(links); 
      this.links.clear();
      links.forEach(link -> {
        // Duplicate rels keep only the last href; the value returned by put is not used.
        URI uri = this.links.put(link.getRel(), link.getHref());
      });
      return this;
    }

    /**
     * Calls constructor ResourceResponse using the builder attributes as arguments.
     * @return new instance of ResourceResponse built from the builder
     */
    public ResourceResponse build() {
      // Unlike links and limits, embedded is handed over as the builder's mutable map, so the
      // instance shares it with the builder.
      return new ResourceResponse(
          resourceType,
          lastModified,
          systemId,
          // ImmutableMap.copyOf will ensure we copy members to new .equals-capable instance
          ImmutableMap.copyOf(links),
          embedded,
          ImmutableMap.copyOf(limits),
          trash,
          resource,
          status);
    }
  }

  @Override
  public boolean equals(Object other) {
    // Shortcut for references to the same object.
    if (this == other) {
      return true;
    }
    // Shortcut for non-ResourceResponse instances, null references.
    if (!(other instanceof ResourceResponse)) {
      return false;
    }

    ResourceResponse that = (ResourceResponse) other;
    // Both status and resource take part in equality, together with all base-class fields.
    return super.equals(that)
        && Objects.equal(resource, that.resource)
        && Objects.equal(status, that.status);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(super.hashCode(), resource, status);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(ResourceResponse.class)
        .add("resource", resource)
        .add("status", status)
        .add("super", super.toString())
        .omitNullValues()
        .toString();
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Returns a builder for ResourceResponse instance, initialized
   * from an existing object instance.
   *
   * @param copy the object instance to initialize the builder from
   */
  public static Builder builder(ResourceResponse copy) {
    return new Builder(copy);
  }

}
