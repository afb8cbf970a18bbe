package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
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
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * A resource representing a versions resource.
 * 
 */
public class Versions extends SerenityResource {
  public static final class Field {
    // CHECKSTYLE IGNORE MultipleVariableDeclarations
    public static final String CURRENT_VERSION = "current_version", SUPPORTED_VERSIONS = "supported_versions";
  }

  /**
   * Each constant pairs a JSON field name with its declared type, a getter and its access mode, so
   * callers can read fields by name. Both fields are marked R.
   */
  public enum FieldEnum implements SerenityField<Versions> {
    // CHECKSTYLE IGNORE MultipleVariableDeclarations
    // CHECKSTYLE IGNORE JavadocVariable
    CURRENT_VERSION(Field.CURRENT_VERSION, String.class, Versions::getCurrentVersion,
        SerenityField.ReadWriteEnum.R), SUPPORTED_VERSIONS(Field.SUPPORTED_VERSIONS, ImmutableList.class,
            Versions::getSupportedVersions, SerenityField.ReadWriteEnum.R),;
    private String name;
    private Class<?> type;
    private Function<Versions, Object> accessor;
    private SerenityField.ReadWriteEnum rw;

    private FieldEnum(String name, Class<?> type, Function<Versions, Object> accessor, SerenityField.ReadWriteEnum rw) {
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

    public Function<Versions, Object> getAccessor() {
      return accessor;
    }

    public ReadWriteEnum getReadWrite() {
      return rw;
    }
  }

  /**
   * The current version.
   */
  private final String currentVersion;

  /**
   * The supported versions.
   */
  private final ImmutableList<String> supportedVersions;

  @JsonCreator
  public Versions(@JsonProperty("_type") ResourceTypeEnum resourceType,
      @JsonProperty("_last_modified") org.joda.time.DateTime lastModified,
      @JsonProperty("_system_id") String systemId,
      @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
      @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
      @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
      @JsonProperty("_trash") Boolean trash,
      /* Versions specific fields */
      @JsonProperty(Field.CURRENT_VERSION) String currentVersion,
      @JsonProperty(Field.SUPPORTED_VERSIONS) ImmutableList<String> supportedVersions) {
    // The common resource fields are handed to the superclass first; the two checks below then
    // enforce that Versions always has a current version and a supported-versions list. An empty
    // list is accepted.
    super(resourceType, lastModified, systemId, links, embedded, limits, trash);
    // A missing current_version, in JSON or in the builder, fails here with this message instead
    // of producing a resource with a null version.
    Preconditions.checkNotNull(currentVersion, "currentVersion (String) is a required field");
    this.currentVersion = currentVersion;
    // Builder.build() always passes a list, even an empty one, so this check only fails for JSON
    // that omits or nulls supported_versions.
    Preconditions.checkNotNull(supportedVersions, "supportedVersions (ImmutableList<String>) is a required field");
    this.supportedVersions = supportedVersions;
  }

  @JsonProperty(Field.CURRENT_VERSION)
  public String getCurrentVersion() {
    return currentVersion;
  }


  @JsonProperty(Field.SUPPORTED_VERSIONS)
  public ImmutableList<String> getSupportedVersions() {
    return supportedVersions;
  }

  /**
   * Builder class for the 'versions' resource.
   * 
   */
  public static class Builder {
    /**
     * The '_type' of this resource.
     */
    private ResourceTypeEnum resourceType;
    /**
     * The '_last_modified' field of this resource.
     */
    private org.joda.time.DateTime lastModified;
    /**
     * The '_system_id' field of this resource.
     */
    private String systemId;
    /**
     * The '_links' field of this resource.
     */
    private Map<SerenityRelationEnum, URI> links;
    /**
     * The '_embedded' field of this resource.
     */
    private Map<SerenityRelationEnum, SerenityResource> embedded;
    /**
     * The '_limits' field of this resource.
     */
    private Map<String, SerenityResource> limits;
    /**
     * The '_trash' field of this resource.
     */
    private Boolean trash;
    /**
     * The 'current_version' field of this resource.
     */
    private String currentVersion;
    /**
     * The 'supported_versions' field of this resource.
     */
    private List<String> supportedVersions;

    /**
     * Constructor.
     */
    public Builder() {
      // A new builder defaults to VERSIONS and empty collections, so build() needs only
      // currentVersion to be set before it succeeds.
      resourceType = ResourceTypeEnum.VERSIONS;
      links = new HashMap<>();
      embedded = new HashMap<>();
      limits = new HashMap<>();
      supportedVersions = new ArrayList<>();
    }

    /**
     * Copy constructor.
     */
    public Builder(Versions original) {
      // Calling this() first creates the empty collections; the add calls below would throw a
      // NullPointerException on null fields without it.
      this();
      // The type is copied from the original and replaces the VERSIONS default set by this().
      resourceType = original.getResourceType();
      // Absent optional values become null here, and the constructor accepts null for these
      // fields, so a copy round-trips them unchanged.
      lastModified = original.getLastModified().orElse(null);
      systemId = original.getSystemId().orElse(null);
      addLinks(original.getLinks());
      addEmbedded(original.getEmbedded());
      addLimits(original.getLimits());
      trash = original.isTrash().orElse(null);
      currentVersion = original.getCurrentVersion();
      // The list is appended to the empty list from this(), so the copy starts with exactly the
      // original's versions in the same order.
      addSupportedVersions(original.getSupportedVersions());

    }

    /**
     * Set the '_type' field of this resource.
     * 
     * @param resourceType
     *          the '_type' field.
     * @return this
     */
    protected Builder resourceType(ResourceTypeEnum resourceType) {
      this.resourceType = resourceType;
      return this;
    }

    /**
     * Set the '_last_modified' field of this resource.
     * 
     * @param lastModified
     *          the '_last_modified' field.
     * @return this
     */
    public Builder lastModified(org.joda.time.DateTime lastModified) {
      this.lastModified = lastModified;
      return this;
    }

    /**
     * Set the '_system_id' field of this resource.
     * 
     * @param systemId
     *          the '_system_id' field.
     * @return this
     */
    public Builder systemId(String systemId) {
      this.systemId = systemId;
      return this;
    }

    /**
     * Add a key/value to the '_links' field of this resource.
     * 
     * @param k
     *          the key.
     * @param v
     *          the value.
     * @return this
     */
    public Builder addLinks(SerenityRelationEnum k, URI v) {
      links.put(k, v);
      return this;
    }

    /**
     * Set/add the '_links' field of this resource.
     * 
     * @param links
     *          the '_links' field.
     * @return this
     */
    public Builder addLinks(Map<SerenityRelationEnum, URI> links) {
      // Entries are merged; existing keys are overwritten by the given map's values.
      this.links.putAll(links);
      return this;
    }

    /**
     * Remove a value from the '_links' field of this resource.
     * 
     * @param links
     *          the '_links' field.
     * @return this
     */
    public Builder removeLinks(SerenityRelationEnum links) {
      this.links.remove(links);
      return this;
    }

    /**
     * Clear the '_links' field of this resource.
     * 
     * @return this
     */
    public Builder clearLinks() {
      links.clear();
      return this;
    }

    /**
     * Add a key/value to the '_embedded' field of this resource.
     * 
     * @param k
     *          the key.
     * @param v
     *          the value.
     * @return this
     */
    public Builder addEmbedded(SerenityRelationEnum k, SerenityResource v) {
      embedded.put(k, v);
      return this;
    }

    /**
     * Set/add the '_embedded' field of this resource.
     * 
     * @param embedded
     *          the '_embedded' field.
     * @return this
     */
    public Builder addEmbedded(Map<SerenityRelationEnum, SerenityResource> embedded) {
      this.embedded.putAll(embedded);
      return this;
    }

    /**
     * Remove a value from the '_embedded' field of this resource.
     * 
     * @param embedded
     *          the '_embedded' field.
     * @return this
     */
    public Builder removeEmbedded(SerenityRelationEnum embedded) {
      this.embedded.remove(embedded);
      return this;
    }

    /**
     * Clear the '_embedded' field of this resource.
     * 
     * @return this
     */
    public Builder clearEmbedded() {
      embedded.clear();
      return this;
    }

    /**
     * Add a key/value to the '_limits' field of this resource.
     * 
     * @param k
     *          the key.
     * @param v
     *          the value.
     * @return this
     */
    public Builder addLimits(String k, SerenityResource v) {
      limits.put(k, v);
      return this;
    }

    /**
     * Set/add the '_limits' field of this resource.
     * 
     * @param limits
     *          the '_limits' field.
     * @return this
     */
    public Builder addLimits(Map<String, SerenityResource> limits) {
      this.limits.putAll(limits);
      return this;
    }

    /**
     * Remove a value from the '_limits' field of this resource.
     * 
     * @param limits
     *          the '_limits' field.
     * @return this
     */
    public Builder removeLimits(String limits) {
      this.limits.remove(limits);
      return this;
    }

    /**
     * Clear the '_limits' field of this resource.
     * 
     * @return this
     */
    public Builder clearLimits() {
      limits.clear();
      return this;
    }

    /**
     * Set the '_trash' field of this resource.
     * 
     * @param trash
     *          the '_trash' field.
     * @return this
     */
    public Builder trash(Boolean trash) {
      this.trash = trash;
      return this;
    }

    /**
     * Set the 'current_version' field of this resource.
     * 
     * @param currentVersion
     *          the 'current_version' field.
     * @return this
     */
    public Builder currentVersion(String currentVersion) {
      this.currentVersion = currentVersion;
      return this;
    }

    /**
     * Add value(s) to the 'supported_versions' field of this resource.
     * 
     * @param supportedVersions
     *          the 'supported_versions' field.
     * @return this
     */
    public Builder addSupportedVersions(String supportedVersions) {
      this.supportedVersions.add(supportedVersions);
      return this;
    }

    /**
     * Add value(s) to the 'supported_versions' field of this resource.
     * 
     * @param supportedVersions
     *          the 'supported_versions' field.
     * @return this
     */
    public Builder addSupportedVersions(Collection<String> supportedVersions) {
      // Values are appended in order and duplicates are kept, since the backing store is a list.
      this.supportedVersions.addAll(supportedVersions);
      return this;
    }

    /**
     * Remove value(s) from the 'supported_versions' field of this resource.
     * 
     * @param supportedVersions
     *          the 'supported_versions' field.
     * @return this
     */
    public Builder removeSupportedVersions(String supportedVersions) {
      // This removes only the first occurrence; duplicates added earlier stay in the list.
      this.supportedVersions.remove(supportedVersions);
      return this;
    }

    /**
     * Clear the 'supported_versions' field of this resource.
     * 
     * @return this
     */
    public Builder clearSupportedVersions() {
      supportedVersions.clear();
      return this;
    }

    /**
     * Set/add the '_links' field of this resource.
     * 
     * @param links
     *          the '_links' field.
     * @return this
     */
    public Builder links(Collection<SerenityLink> links) {
      Preconditions.checkNotNull(links);
      // Unlike addLinks, this replaces every link already held rather than merging. The null check
      // runs first, so a null collection leaves the current links untouched.
      this.links.clear();
      links.forEach(link -> {
        // Map.put keeps the last href for a relation, so when two links share a rel, the later one
        // in the collection wins; the returned previous URI is not used.
        URI uri = this.links.put(link.getRel(), link.getHref());
      });
      return this;
    }

    /**
     * Build this resource.
     * 
     * @return the resource.
     */
    public Versions build() {
      // build() passes embedded as the live builder map, while links and limits are copied to
      // immutable maps; later changes to this builder's embedded entries can therefore reach a
      // Versions already built. ImmutableList.copyOf and ImmutableMap.copyOf reject null elements,
      // keys and values, so a null added through addSupportedVersions, addLinks or addLimits only
      // fails here, with a NullPointerException.
      return new Versions(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded,
          ImmutableMap.copyOf(limits), trash, currentVersion, ImmutableList.copyOf(supportedVersions));
    }
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }

    // instanceof also accepts subclasses, so equality with a subclass depends on that subclass not
    // overriding equals asymmetrically.
    if (!(other instanceof Versions)) {
      return false;
    }

    Versions that = (Versions) other;
    // The list comparison is order-sensitive, so the same versions in a different order are not
    // equal.
    return super.equals(that) && Objects.equal(currentVersion, that.currentVersion)
        && Objects.equal(supportedVersions, that.supportedVersions);
  }

  @Override
  public int hashCode() {
    // This includes the superclass hash so it stays consistent with equals, which also compares
    // superclass state.
    return Objects.hashCode(super.hashCode(), currentVersion, supportedVersions);
  }

  @Override
  public String toString() {
    // omitNullValues drops null entries from the output; the superclass text is nested under
    // "super".
    return MoreObjects.toStringHelper(Versions.class).add("currentVersion", currentVersion)
        .add("supportedVersions", supportedVersions).add("super", super.toString()).omitNullValues().toString();
  }

  public static Builder builder() {
    return new Versions.Builder();
  }

  /**
   * Builder from copy method. Returns a new builder from another object.
   */
  public static Builder builder(Versions copy) {
    return new Versions.Builder(copy);
  }
}
