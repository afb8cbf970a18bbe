package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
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
import com.meldavik.vms.serenity.validation.SerenityPreconditions;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * Immutable resource carrying one required string value. It has no optional fields of its own.
 */
public class ResourceString extends SerenityResource {

  /**
   * This class provides static values you may use to reference specific ResourceString fields by name.
   */
  public static final class Field {
    public static final String VALUE = "value";
  }

  /**
   * This enum provides metadata access for ResourceString fields.
   */
  public enum FieldEnum implements SerenityField<ResourceString> {
    /**
     * The only field is read-only metadata, and its accessor returns the raw String, not an
     * Optional.
     */
    VALUE("value", String.class,
        ResourceString::getValue, ReadWriteEnum.R);

    private String name;
    private Class<?> type;
    private Function<ResourceString, Object> accessor;
    private ReadWriteEnum rw;

    private FieldEnum(String name, Class<?> type, Function<ResourceString, Object> accessor,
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
    public Function<ResourceString, Object> getAccessor() {
      return this.accessor;
    }

    @Override
    public ReadWriteEnum getReadWrite() {
      return this.rw;
    }
  }

  private final String value;

  /**
   * Constructor for ResourceString.
   */
  @JsonCreator
  public ResourceString(
      @JsonProperty("_type") ResourceTypeEnum resourceType,
      @JsonProperty("_last_modified") DateTime lastModified,
      @JsonProperty("_system_id") String systemId,
      @JsonProperty("_links") @JsonDeserialize(using = LinksDeserializer.class) 
          ImmutableMap<SerenityRelationEnum, URI> links,
      @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
      @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
      @JsonProperty("_trash") Boolean trash,
      @JsonProperty("value") String value) {
    super(resourceType, lastModified, systemId, links, embedded, limits, trash);

    // A JSON payload lacking "value", or a builder with no value set, fails here. An empty string
    // passes, since only null is rejected.
    this.value = Preconditions.checkNotNull(value, 
        "value (String) is a required field");
  }

  /**
   *  String value.
   */
  @JsonProperty("value")
  public String getValue() {
    return this.value;
  }

  /**
   * A value of at most 1024 characters, like the other free strings of the API; otherwise 400 Bad
   * Request.
   */
  public void validate() {
    SerenityPreconditions.checkLength(this.value, 0, 1024, Field.VALUE, SerenityPreconditions.BadRequest);
  }

  /**
   * Builder for ResourceString.
   */
  public static class Builder {
    private ResourceTypeEnum resourceType = ResourceTypeEnum.RESOURCE_STRING;
    private DateTime lastModified;
    private String systemId;
    private Map<SerenityRelationEnum, URI> links = new HashMap<>();
    private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
    private Map<String, SerenityResource> limits = new HashMap<>();
    private Boolean trash;
    /**
     * Null by default, so build() throws unless value() was set or the builder was copied.
     */
    private String value;
    

    public Builder() { }

    /**
     * Returns a Builder for ResourceString from an existing ResourceString instance, allowing a copy
     * procedure.
     *
     * @param original The ResourceString instance to rebuild
     */
    public Builder(ResourceString original) {
      this.resourceType = original.getResourceType();
      this.lastModified = original.getLastModified().orElse(null);
      this.systemId = original.getSystemId().orElse(null);
  
      addLinks(original.getLinks());
      addEmbedded(original.getEmbedded());
      addLimits(original.getLimits());
      this.trash = original.isTrash().orElse(null);

      // Copied directly because the constructor guarantees a non-null value on the original.
      this.value = original.getValue();
      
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
     * Builder method for value.
     * @param value value will replace the existing value
     * @return the updated builder object for call-chaining
     */
    public Builder value(String value) {
      this.value = value;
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
        // A rel repeated in the collection keeps its last href; the earlier entry is overwritten
        // silently.
        URI uri = this.links.put(link.getRel(), link.getHref());
      });
      return this;
    }

    /**
     * Calls constructor ResourceString using the builder attributes as arguments.
     * @return new instance of ResourceString built from the builder
     */
    public ResourceString build() {
      // embedded is passed as the builder's own HashMap rather than as an immutable copy, so the
      // builder and the instance share it.
      return new ResourceString(
          resourceType,
          lastModified,
          systemId,
          // ImmutableMap.copyOf will ensure we copy members to new .equals-capable instance
          ImmutableMap.copyOf(links),
          embedded,
          ImmutableMap.copyOf(limits),
          trash,
          value);
    }
  }

  @Override
  public boolean equals(Object other) {
    // Shortcut for references to the same object.
    if (this == other) {
      return true;
    }
    // Shortcut for non-ResourceString instances, null references.
    if (!(other instanceof ResourceString)) {
      return false;
    }

    ResourceString that = (ResourceString) other;
    // Base-class fields must match as well as the value. Since equality is decided by instanceof,
    // a subclass instance can compare equal to this one.
    return super.equals(that)
        && Objects.equal(value, that.value);
  }

  @Override
  public int hashCode() {
    // Mixes in the base-class hash so that it agrees with equals.
    return Objects.hashCode(super.hashCode(), value);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(ResourceString.class)
        .add("value", value)
        .add("super", super.toString())
        .omitNullValues()
        .toString();
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Returns a builder for ResourceString instance, initialized
   * from an existing object instance.
   *
   * @param copy the object instance to initialize the builder from
   */
  public static Builder builder(ResourceString copy) {
    return new Builder(copy);
  }

}
