/*
 * Holds the fields of a tenant to be created (a required name and an optional id) alongside the
 * shared resource fields kept by SerenityResource. Jackson reads JSON through the annotated
 * constructor, which passes the underscore-prefixed properties to the superclass, and writes JSON
 * through the annotated getters. Builder assembles a new instance or copies an existing one, and
 * build goes through that same constructor, so the required-name check applies on both paths.
 * validate holds a separate length check on name.
 */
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
import com.meldavik.vms.serenity.validation.SerenityPreconditions;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

public class NewTenant extends SerenityResource {

  /**
   * Null when not supplied; getId exposes it as an Optional.
   */
  private final String id;
  private final String name;

  public static final class Field {

    public static final String ID = "id";
    public static final String NAME = "name";
  }

  /**
   * Two entries, both ReadWriteEnum.R; the ID accessor yields the Optional from getId, while the
   * NAME accessor yields the plain string.
   */
  public enum FieldEnum implements SerenityField<NewTenant> {
    ID(Field.ID, String.class, NewTenant::getId, ReadWriteEnum.R),
    NAME(Field.NAME, String.class, NewTenant::getName, ReadWriteEnum.R);

    private String name;
    private Class<?> type;
    private Function<NewTenant, Object> accessor;
    private ReadWriteEnum rw;

    FieldEnum(String name, Class<?> type, Function<NewTenant, Object> accessor, ReadWriteEnum rw) {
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

    public Function<NewTenant, Object> getAccessor() {
      return accessor;
    }

    public ReadWriteEnum getReadWrite() {
      return rw;
    }
  }

  /**
   * Superclass fields are set first and id is stored without any check. Only then does a null name
   * throw NullPointerException with the message below.
   */
  @JsonCreator
  public NewTenant(
      @JsonProperty("_type") ResourceTypeEnum resourceType,
      @JsonProperty("_last_modified") DateTime lastModified,
      @JsonProperty("_system_id") String systemId,
      @JsonProperty("_tenant_id") String tenantId,
      @JsonDeserialize(using = LinksDeserializer.class)
      @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
      @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
      @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
      @JsonProperty("_trash") Boolean trash,
      @JsonProperty("id") String id,
      @JsonProperty("name") String name) {
    super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
    this.id = id;
    Preconditions.checkNotNull(name, "name (String) is a required field");
    this.name = name;
  }


  /**
   * NON_EMPTY lets Jackson leave id out of the output when it is absent instead of writing null.
   */
  @JsonProperty("id")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<String> getId() {
    return Optional.ofNullable(id);
  }

  @JsonProperty("name")
  public String getName() {
    return name;
  }


  /**
   * Mutable, chainable collector of tenant fields; build can be called repeatedly, and each call
   * creates a new NewTenant from whatever the builder holds then.
   */
  public static class Builder {

    private ResourceTypeEnum resourceType;

    {
      // Runs for both constructors; the copy constructor replaces this default with the original's
      // resource type.
      resourceType = ResourceTypeEnum.NEW_TENANT;
    }

    private org.joda.time.DateTime lastModified;
    private String systemId;
    private String tenantId;
    private Map<SerenityRelationEnum, URI> links = new HashMap<>();
    private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
    private Map<String, SerenityResource> limits = new HashMap<>();
    private Boolean trash;
    private String id;
    private String name;

    public Builder() {
    }

    /**
     * Unwraps each Optional of the original with orElse(null). It copies the original's link,
     * embedded and limit entries into this builder's own HashMaps, so edits made here leave the
     * original's maps alone.
     */
    public Builder(NewTenant original) {
      this.resourceType = original.getResourceType();
      this.lastModified = original.getLastModified().orElse(null);
      this.systemId = original.getSystemId().orElse(null);
      this.tenantId = original.getTenantId().orElse(null);
      this.addLinks(original.getLinks());
      this.addEmbedded(original.getEmbedded());
      this.addLimits(original.getLimits());
      this.trash = original.isTrash().orElse(null);
      this.id = original.getId().orElse(null);
      this.name = original.getName();
    }

    /**
     * Protected, so only code in this package or a Builder subclass can override the resource
     * type.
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
     * Overwrites any existing link with the same relation; a null URI stays in the map until
     * build, where ImmutableMap.copyOf rejects it.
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

    public Builder id(String id) {
      this.id = id;
      return this;
    }

    public Builder name(String name) {
      this.name = name;
      return this;
    }

    /**
     * Clears every link before adding the given ones, each stored under its relation, so of two
     * links sharing a relation the later one in iteration order is kept. A null collection throws
     * before the clear.
     */
    public Builder links(Collection<SerenityLink> links) {
      Preconditions.checkNotNull(links);
      this.links.clear();
      links.forEach(x -> this.links.put(x.getRel(), x.getHref()));
      return this;
    }

    /**
     * Snapshots links and limits into ImmutableMaps, so later builder changes do not reach this
     * tenant's copies; a name left unset makes the constructor throw.
     */
    public NewTenant build() {
      return new NewTenant(
          this.resourceType,
          this.lastModified,
          this.systemId,
          this.tenantId,
          ImmutableMap.<SerenityRelationEnum, URI>copyOf(this.links),
          this.embedded,
          ImmutableMap.<String, SerenityResource>copyOf(this.limits),
          this.trash,
          this.id,
          this.name);
    }
  }

  /**
   * Compares the superclass fields first, then id and name; Objects.equal treats two nulls as
   * equal.
   */
  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof NewTenant)) {
      return false;
    }
    NewTenant that = (NewTenant) other;
    return super.equals(that)
        && Objects.equal(this.id, that.id)
        && Objects.equal(this.name, that.name);
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, plus the superclass hash, so equal tenants share a hash
    // code.
    return Objects.hashCode(super.hashCode(), id, name);
  }

  @Override
  public String toString() {
    // omitNullValues leaves out null fields, so a tenant with no id prints only its name and the
    // superclass text.
    return MoreObjects.toStringHelper(NewTenant.class)
        .add("id", id)
        .add("name", name)
        .add("super", super.toString())
        .omitNullValues()
        .toString();
  }

  public static Builder builder() {
    return new Builder();
  }

  public static Builder builder(NewTenant copy) {
    return new Builder(copy);
  }

  /**
   * Only name is length-checked, with bounds 0 and 64; id gets no length check here.
   */
  public void validate() {
    SerenityPreconditions.checkLength(
        name,
        0,
        64,
        Field.NAME,
        SerenityPreconditions.BadRequest);
  }


}
