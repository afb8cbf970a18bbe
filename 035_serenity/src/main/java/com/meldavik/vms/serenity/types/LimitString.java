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
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * Serenity LimitString
 */
public class LimitString extends SerenityResource {
  /**
   * Optional on the wire; stays null when absent, and getDefaultValue wraps it in an Optional
   * rather than returning null.
   */
  private final String defaultValue;
  private final String fieldName;
  /**
   * Null means no options were sent. An empty list is kept as given and is not equal to null in
   * equals.
   */
  private final ImmutableList<String> options;

  /**
   * Jackson builds instances through this constructor, so every JSON property maps to one
   * parameter. fieldName is the only field of this type that is checked here; a payload without
   * field_name fails with NullPointerException.
   */
  @JsonCreator
  public LimitString(@JsonProperty("_type") ResourceTypeEnum resourceType,
                     @JsonProperty("_last_modified") DateTime lastModified,
                     @JsonProperty("_system_id") String systemId,
                     @JsonProperty("_links") @JsonDeserialize(using = LinksDeserializer.class)
                             ImmutableMap<SerenityRelationEnum, URI> links,
                     @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                     @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                     @JsonProperty("_trash") Boolean trash,
                     @JsonProperty("default_value") String defaultValue,
                     @JsonProperty("field_name") String fieldName,
                     @JsonProperty("options") ImmutableList<String> options) {
    super(resourceType, lastModified, systemId, links, embedded, limits, trash);
    this.defaultValue = defaultValue;
    // The one required field of this type. Both the Builder and JSON input go through this check,
    // so build() throws if fieldName was never set.
    this.fieldName = Preconditions.checkNotNull(fieldName, "fieldName (String) is a required field");
    this.options = options;
  }

  /**
   * (String) Default value of the limit.
   */
  @JsonProperty("default_value")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<String> getDefaultValue() {
    // With NON_EMPTY, an absent default_value is left out of the serialized output rather than
    // written as null.
    return Optional.ofNullable(defaultValue);
  }

  /**
   * (String) Name of the limited field.
   */
  @JsonProperty("field_name")
  public String getFieldName() {
    return fieldName;
  }

  /**
   * (String) List of options of the limit.
   */
  @JsonProperty("options")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<ImmutableList<String>> getOptions() {
    // Returns the stored list itself, not a copy; it is already immutable.
    return Optional.ofNullable(options);
  }

  /**
   * Equality covers the base resource state plus all three fields. An instance of a subclass can
   * equal a LimitString, because the check uses instanceof.
   */
  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof LimitString)) {
      return false;
    }

    LimitString that = (LimitString) other;

    return super.equals(that) &&
      Objects.equal(this.defaultValue, that.defaultValue) &&
      Objects.equal(this.fieldName, that.fieldName) &&
      Objects.equal(this.options, that.options);
  }

  /**
   * Hashes the same fields that equals compares, so equal objects get equal hashes.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(super.hashCode(), defaultValue, fieldName, options);
  }

  /**
   * Null fields are dropped from the text, so an absent defaultValue or options does not appear.
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(LimitString.class)
      .add("defaultValue", defaultValue)
      .add("fieldName", fieldName)
      .add("options", options)
      .add("super", super.toString())
      .omitNullValues()
      .toString();
  }

  public static final class Field {
    public static final String DEFAULT_VALUE = "default_value";
    public static final String FIELD_NAME = "field_name";
    public static final String OPTIONS = "options";
  }

  /**
   * Field metadata for generic access. The accessor returns whatever the getter returns, so
   * DEFAULT_VALUE and OPTIONS yield an Optional, not the raw String or list, even though the
   * declared type says otherwise.
   */
  public enum FieldEnum implements SerenityField<LimitString> {
    DEFAULT_VALUE(Field.DEFAULT_VALUE, String.class, LimitString::getDefaultValue, ReadWriteEnum.R),
    FIELD_NAME(Field.FIELD_NAME, String.class, LimitString::getFieldName, ReadWriteEnum.R),
    /**
     * OPTIONS declares the raw ImmutableList class because the element type is erased at runtime.
     */
    OPTIONS(Field.OPTIONS, ImmutableList.class, LimitString::getOptions, ReadWriteEnum.R),;

    private String name;
    private Class<?> type;
    private Function<LimitString, Object> accessor;
    private ReadWriteEnum rw;

    private FieldEnum(String name, Class<?> type, Function<LimitString, Object> accessor, ReadWriteEnum rw) {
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
    public Function<LimitString, Object> getAccessor() {
      return accessor;
    }

    @Override
    public ReadWriteEnum getReadWrite() {
      return rw;
    }
  }

  public static class Builder {
    /**
     * Defaults to this resource's own type, so callers normally never set it.
     */
    private ResourceTypeEnum resourceType = ResourceTypeEnum.LIMIT_STRING;
    private DateTime lastModified;
    private String systemId;
    /**
     * Mutable working maps. build() snapshots them, so later builder changes do not affect objects
     * that were already built.
     */
    private Map<SerenityRelationEnum, URI> links = new HashMap<>();
    private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
    private Map<String, SerenityResource> limits = new HashMap<>();
    private Boolean trash;
    private String defaultValue;
    private String fieldName;
    private ImmutableList<String> options;

    public Builder() {
    }

    /**
     * Copy builder. Optional values unwrap back to null so that absent fields stay absent in the
     * copy.
     */
    public Builder(LimitString original) {
      this.resourceType = original.getResourceType();
      this.lastModified = original.getLastModified().orElse(null);
      this.systemId = original.getSystemId().orElse(null);
      // Goes through addLinks to copy entries into this builder's own HashMap instead of sharing
      // the original's map.
      this.addLinks(original.getLinks());
      this.addEmbedded(original.getEmbedded());
      this.addLimits(original.getLimits());
      this.trash = original.isTrash().orElse(null);
      this.defaultValue = original.getDefaultValue().orElse(null);
      this.fieldName = original.getFieldName();
      this.options = original.getOptions().orElse(null);
    }

    /**
     * Serenity resource type
     *
     * @param resourceType to set
     */
    protected Builder resourceType(ResourceTypeEnum resourceType) {
      this.resourceType = resourceType;
      return this;
    }

    /**
     * Serenity resource last modification time
     *
     * @param lastModified to set
     */
    public Builder lastModified(DateTime lastModified) {
      this.lastModified = lastModified;
      return this;
    }

    /**
     * Serenity attribute system ID
     *
     * @param systemId to set
     */
    public Builder systemId(String systemId) {
      this.systemId = systemId;
      return this;
    }

    /**
     * Add relation to link map
     *
     * @param relation of link
     * @param link     to add
     */
    public Builder addLinks(SerenityRelationEnum relation, URI link) {
      this.links.put(relation, link);
      return this;
    }

    /**
     * Add relations to link map
     *
     * @param links to add
     */
    public Builder addLinks(Map<SerenityRelationEnum, URI> links) {
      this.links.putAll(links);
      return this;
    }

    /**
     * Remove relation from links
     *
     * @param links relation to remove
     */
    public Builder removeLinks(SerenityRelationEnum links) {
      this.links.remove(links);
      return this;
    }

    /**
     * Remove all relations from links
     */
    public Builder clearLinks() {
      this.links.clear();
      return this;
    }

    /**
     * Add relation to embedded map
     *
     * @param relation of link
     * @param resource to embed
     */
    public Builder addEmbedded(SerenityRelationEnum relation, SerenityResource resource) {
      this.embedded.put(relation, resource);
      return this;
    }

    /**
     * Add relations to embedded map
     *
     * @param resources to embed
     */
    public Builder addEmbedded(Map<SerenityRelationEnum, SerenityResource> resources) {
      this.embedded.putAll(resources);
      return this;
    }

    /**
     * Remove relation from embedded
     *
     * @param embedded relation to remove
     */
    public Builder removeEmbedded(SerenityRelationEnum embedded) {
      this.embedded.remove(embedded);
      return this;
    }

    /**
     * Remove all relations from embedded
     */
    public Builder clearEmbedded() {
      this.embedded.clear();
      return this;
    }

    /**
     * Add resource to limit map
     *
     * @param fieldName    of the limit field
     * @param limitSeparate limit to add
     */
    public Builder addLimits(String fieldName, SerenityResource limitSeparate) {
      this.limits.put(fieldName, limitSeparate);
      return this;
    }

    /**
     * Add collection of resources to limit map
     *
     * @param fieldNamesLimitSeparates map of limits
     */
    public Builder addLimits(Map<String, SerenityResource> fieldNamesLimitSeparates) {
      this.limits.putAll(fieldNamesLimitSeparates);
      return this;
    }

    /**
     * Remove limit
     *
     * @param fieldName of the limit to remove
     */
    public Builder removeLimits(String fieldName) {
      this.limits.remove(fieldName);
      return this;
    }

    /**
     * Remove all limits
     */
    public Builder clearLimits() {
      this.limits.clear();
      return this;
    }

    /**
     * Serenity attribute trash state
     *
     * @param trash to set
     */
    public Builder trash(Boolean trash) {
      this.trash = trash;
      return this;
    }

    /**
     * (String) Default value of the limit.
     *
     * @param defaultValue to set, optional
     */
    public Builder defaultValue(String defaultValue) {
      this.defaultValue = defaultValue;
      return this;
    }

    /**
     * (String) Name of the limited field.
     *
     * @param fieldName to set, required
     */
    public Builder fieldName(String fieldName) {
      this.fieldName = fieldName;
      return this;
    }

    /**
     * (String) List of options of the limit.
     *
     * @param options to set, optional
     */
    public Builder options(ImmutableList<String> options) {
      this.options = options;
      return this;
    }

    /**
     * Replaces the entire link map with the given links.
     * NOTE: Use addLinks(SerenityRelationEnum relation, URI link) instead to
     * add one link at a time
     */
    public Builder links(Collection<SerenityLink> links) {
      // Rejects a null collection before anything is cleared, so a failed call leaves the existing
      // links intact.
      Preconditions.checkNotNull(links);
      this.links.clear();
      // Add links as map
      links.forEach(link -> {
        URI uri = this.links.put(link.getRel(), link.getHref());
      });
      return this;
    }

    /**
     * Links and limits are copied into immutable maps. embedded is passed as the live HashMap, so
     * whether it is shared with the built object depends on the superclass. ImmutableMap.copyOf
     * throws on null keys or values.
     */
    public LimitString build() {
      return new LimitString(
        resourceType,
        lastModified,
        systemId,
        ImmutableMap.copyOf(links),
        embedded,
        ImmutableMap.copyOf(limits),
        trash,
        defaultValue,
        fieldName,
        options);
    }
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Starts a builder pre-filled from an existing instance, so a change can be made to one field
   * without touching the others.
   */
  public static Builder builder(LimitString copy) {
    return new Builder(copy);
  }
}
