/*
 * Holds the fields of a tag to be created (a required name, an optional parent id and an optional
 * list of resource references) on top of the common resource fields kept by SerenityResource.
 * Jackson builds instances through the annotated constructor, which hands the underscore-prefixed
 * JSON properties to the superclass and stores the rest here. Jackson writes instances back out
 * through the annotated getters. Code can instead fill a Builder and call build, or seed a Builder
 * from an existing tag to change a few fields. The fields declared here are final and have no
 * setters, and validate applies length limits only when it is called.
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
import com.meldavik.vms.serenity.validation.SerenityPreconditions;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

public class NewTag extends SerenityResource {

  private final String name;
  /**
   * Null when the tag has no parent; getParentId wraps it in an Optional instead of exposing the
   * null.
   */
  private final String parentId;
  /**
   * Null when no references were supplied; a supplied list is stored as given.
   */
  private final ImmutableList<ResourceRef> resourceRefs;

  public static final class Field {

    public static final String NAME = "name";
    public static final String PARENT_ID = "parent_id";
    public static final String RESOURCE_REFS = "resource_refs";
  }

  /**
   * Describes each of the three tag fields by JSON name, declared type, getter and access mode, so
   * generic code can read a field without naming its getter; every entry is marked
   * ReadWriteEnum.R.
   */
  public enum FieldEnum implements SerenityField<NewTag> {
    NAME(Field.NAME, String.class, NewTag::getName, ReadWriteEnum.R),
    /**
     * The accessor returns the Optional from getParentId, not the bare string, so callers must
     * unwrap it; RESOURCE_REFS behaves the same way.
     */
    PARENT_ID(Field.PARENT_ID, String.class, NewTag::getParentId, ReadWriteEnum.R),
    RESOURCE_REFS(Field.RESOURCE_REFS, ImmutableList.class, NewTag::getResourceRefs, ReadWriteEnum.R);

    private String name;
    private Class<?> type;
    private Function<NewTag, Object> accessor;
    private ReadWriteEnum rw;

    FieldEnum(String name, Class<?> type, Function<NewTag, Object> accessor, ReadWriteEnum rw) {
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

    public Function<NewTag, Object> getAccessor() {
      return accessor;
    }

    public ReadWriteEnum getReadWrite() {
      return rw;
    }
  }

  /**
   * The superclass constructor runs first with the eight underscore-prefixed values. A null name
   * then throws NullPointerException with the message below, while a null parentId or resourceRefs
   * is accepted and stored as absent.
   */
  @JsonCreator
  public NewTag(
      @JsonProperty("_type") ResourceTypeEnum resourceType,
      @JsonProperty("_last_modified") DateTime lastModified,
      @JsonProperty("_system_id") String systemId,
      @JsonProperty("_tenant_id") String tenantId,
      @JsonDeserialize(using = LinksDeserializer.class)
      @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
      @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
      @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
      @JsonProperty("_trash") Boolean trash,
      @JsonProperty("name") String name,
      @JsonProperty("parent_id") String parentId,
      @JsonProperty("resource_refs") ImmutableList<ResourceRef> resourceRefs) {
    super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
    Preconditions.checkNotNull(name, "name (String) is a required field");
    this.name = name;

    this.parentId = parentId;

    this.resourceRefs = resourceRefs;
  }


  @JsonProperty("name")
  public String getName() {
    return name;
  }

  /**
   * NON_EMPTY tells Jackson to skip this property when the value counts as empty, so a tag without
   * a parent is not written with an explicit null.
   */
  @JsonProperty("parent_id")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<String> getParentId() {
    return Optional.ofNullable(parentId);
  }

  /**
   * Returns an empty Optional when no list was given; NON_EMPTY likewise lets Jackson leave an
   * empty value out of the output.
   */
  @JsonProperty("resource_refs")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<ImmutableList<ResourceRef>> getResourceRefs() {
    return Optional.ofNullable(resourceRefs);
  }


  /**
   * Mutable collector of tag fields whose setters return this for chaining; each build call makes
   * a new NewTag from the current state, so one builder can produce several tags.
   */
  public static class Builder {

    private ResourceTypeEnum resourceType;

    {
      resourceType = ResourceTypeEnum.NEW_TAG;
    }

    private org.joda.time.DateTime lastModified;
    private String systemId;
    private String tenantId;
    private Map<SerenityRelationEnum, URI> links = new HashMap<>();
    private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
    private Map<String, SerenityResource> limits = new HashMap<>();
    private Boolean trash;
    private String name;
    private String parentId;
    private ImmutableList<ResourceRef> resourceRefs;

    public Builder() {
    }

    /**
     * Turns each empty Optional of the original back into null. It merges the original's links,
     * embedded resources and limits into this builder's own HashMaps, so later edits to the
     * builder change only those maps.
     */
    public Builder(NewTag original) {
      this.resourceType = original.getResourceType();
      this.lastModified = original.getLastModified().orElse(null);
      this.systemId = original.getSystemId().orElse(null);
      this.tenantId = original.getTenantId().orElse(null);
      this.addLinks(original.getLinks());
      this.addEmbedded(original.getEmbedded());
      this.addLimits(original.getLimits());
      this.trash = original.isTrash().orElse(null);
      this.name = original.getName();
      this.parentId = original.getParentId().orElse(null);
      this.resourceRefs = original.getResourceRefs().orElse(null);
    }

    /**
     * Protected, so code outside this package and outside Builder subclasses cannot change the
     * resource type from its default or copied value.
     */
    protected Builder resourceType(ResourceTypeEnum resourceType) {
      this.resourceType = resourceType;
      return this;
    }

    public Builder lastModified(org.joda.time.DateTime lastModified) {
      this.lastModified = lastModified;
      return this;
    }

    public Builder systemId(String systemId) {
      this.systemId = systemId;
      return this;
    }

    public Builder tenantId(String tenantId) {
      this.tenantId = tenantId;
      return this;
    }

    /**
     * Replaces any earlier link with the same relation; a null URI is accepted here but makes
     * build fail, because Guava's ImmutableMap.copyOf rejects null keys and values.
     */
    public Builder addLinks(SerenityRelationEnum k, URI v) {
      this.links.put(k, v);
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
      this.embedded.put(k, v);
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
      this.limits.put(k, v);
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

    public Builder name(String name) {
      this.name = name;
      return this;
    }

    public Builder parentId(String parentId) {
      this.parentId = parentId;
      return this;
    }

    public Builder resourceRefs(ImmutableList<ResourceRef> resourceRefs) {
      this.resourceRefs = resourceRefs;
      return this;
    }

    /**
     * Replaces all links rather than adding to them: the map is cleared, then each SerenityLink is
     * stored under its relation, so when two links share a relation the later one in iteration
     * order wins. A null collection throws NullPointerException before anything is cleared.
     */
    public Builder links(Collection<SerenityLink> links) {
      Preconditions.checkNotNull(links);
      this.links.clear();
      links.forEach(x -> this.links.put(x.getRel(), x.getHref()));
      return this;
    }

    /**
     * Links and limits are copied into ImmutableMaps here, so builder calls made after build do
     * not reach this tag's copies; name must have been set, or the NewTag constructor throws.
     */
    public NewTag build() {
      return new NewTag(
          this.resourceType,
          this.lastModified,
          this.systemId,
          this.tenantId,
          ImmutableMap.<SerenityRelationEnum, URI>copyOf(this.links),
          this.embedded,
          ImmutableMap.<String, SerenityResource>copyOf(this.limits),
          this.trash,
          this.name,
          this.parentId,
          this.resourceRefs);
    }
  }

  /**
   * Two tags are equal only when the superclass fields match as well as name, parentId and
   * resourceRefs; Objects.equal counts two nulls as equal.
   */
  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof NewTag)) {
      return false;
    }
    NewTag that = (NewTag) other;
    return super.equals(that)
        && Objects.equal(this.name, that.name)
        && Objects.equal(this.parentId, that.parentId)
        && Objects.equal(this.resourceRefs, that.resourceRefs);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields that equals compares, plus the superclass hash, so equal tags always
    // get equal hashes.
    return Objects.hashCode(super.hashCode(), name, parentId, resourceRefs);
  }

  @Override
  public String toString() {
    // omitNullValues drops null fields, so a tag with no parent prints with no parentId entry; the
    // superclass text appears under the key super.
    return MoreObjects.toStringHelper(NewTag.class)
        .add("name", name)
        .add("parentId", parentId)
        .add("resourceRefs", resourceRefs)
        .add("super", super.toString())
        .omitNullValues()
        .toString();
  }

  public static Builder builder() {
    return new Builder();
  }

  public static Builder builder(NewTag copy) {
    return new Builder(copy);
  }

  /**
   * Checks name with bounds 0 and 64 and parentId with bounds 0 and 1024 through
   * SerenityPreconditions.checkLength; resourceRefs gets no check here.
   */
  public void validate() {
    SerenityPreconditions.checkLength(
        name,
        0,
        64,
        Field.NAME,
        SerenityPreconditions.BadRequest);
    SerenityPreconditions.checkLength(
        parentId,
        0,
        1024,
        Field.PARENT_ID,
        SerenityPreconditions.BadRequest);
  }


}
