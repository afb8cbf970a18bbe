/*
 * Models a single tenant as an immutable value with two required strings, id and name, on top of
 * the resource metadata handled by SerenityResource. Instances come either from JSON through the
 * annotated constructor or from Builder, which collects values in mutable fields and maps and then
 * calls that same constructor, so both paths meet the same null checks. FieldEnum exposes each
 * property's JSON key, type, getter and access mode to generic code. Patch carries a partial
 * update where only name may change, and tracks which keys were supplied so that an explicit null
 * differs from an absent field.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * Representation of a Tenant.
 *
 * <p>This class is immutable. To create an instance, see {@link Tenant.Builder}.
 */
public class Tenant extends SerenityResource {
  public static final class Field {
    public static final String ID = "id";
    public static final String NAME = "name";
  }

  private final String id;
  private final String name;

  /**
   * ID is read-only (R) and NAME is read-write (RW), which agrees with Patch offering a setter for
   * name only.
   */
  public enum FieldEnum implements SerenityField<Tenant> {
    ID("id", String.class, Tenant::getId, SerenityField.ReadWriteEnum.R),
    NAME("name", String.class, Tenant::getName, SerenityField.ReadWriteEnum.RW);

    private String name;
    private Class<?> type;
    private Function<Tenant, Object> accessor;
    private ReadWriteEnum rw;

    FieldEnum(
        String name,
        Class<?> type,
        Function<Tenant, Object> accessor,
        SerenityField.ReadWriteEnum rw) {
      this.name = name;
      this.type = type;
      this.accessor = accessor;
      this.rw = rw;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public Class<?> getType() {
      return type;
    }

    @Override
    public Function<Tenant, Object> getAccessor() {
      return accessor;
    }

    @Override
    public ReadWriteEnum getReadWrite() {
      return rw;
    }
  }

  /**
   * The name property can be patched.
   *
   * <p>This class is immutable. To create an instance, see {@link Tenant.Patch.Builder}.
   */
  public static class Patch extends SerenityPatch {
    /**
     * This is null both when the patch never mentions name and when it sets name to null; only the
     * recorded keys tell the two cases apart.
     */
    private String name;

    public static class Builder {
      /**
       * These are the keys the built patch reports as supplied; because this is a set, adding
       * "name" twice records it once.
       */
      private Set<String> patchKeys = new HashSet<>();
      private String name;

      public Builder() {
        super();
      }

      public Builder(Tenant.Patch original) {
        super();
        this.addPatchKeys(original.getPatchKeys());
        this.name = original.getName().orElse(null);
      }

      public Builder addPatchKeys(String patchKeys) {
        this.patchKeys.add(patchKeys);
        return this;
      }

      public Builder addPatchKeys(Collection<String> patchKeys) {
        this.patchKeys.addAll(patchKeys);
        return this;
      }

      public Builder removePatchKeys(String patchKeys) {
        this.patchKeys.remove(patchKeys);
        return this;
      }

      public Builder clearPatchKeys() {
        this.patchKeys.clear();
        return this;
      }

      /**
       * The "name" key is recorded before the value is stored, so name(null) builds a patch that
       * clears name rather than one that leaves it alone; a later removePatchKeys("name") keeps
       * the value but marks it unset.
       */
      public Builder name(String name) {
        this.addPatchKeys("name");
        this.name = name;
        return this;
      }

      public Tenant.Patch build() {
        return new Patch(patchKeys, name);
      }
    }

    public Patch(Set<String> patchKeys, String name) {
      super(patchKeys);
      this.name = name;
    }

    /**
     * Jackson uses this no-argument creator. It starts with an empty key set, and each JSON
     * property then arrives through a setter that records its key.
     */
    @JsonCreator
    protected Patch() {
      super(new HashSet<>());
    }

    /**
     * Jackson calls this for a "name" key in the body, including "name": null, so the key is
     * recorded even when the value is null.
     */
    @JsonProperty("name")
    public Patch setName(String name) {
      this.addKey("name");
      this.name = name;
      return this;
    }

    public boolean isNameSet() {
      return this.isSet("name");
    }

    /**
     * Pairs the stored value with whether its key was recorded, so callers can tell an explicit
     * null from an omitted field.
     */
    public OptionallySet<String> getName() {
      return OptionallySet.of(name, this.isSet("name"));
    }

    @Override
    public boolean equals(Object other) {
      if (this == other) {
        return true;
      }
      if (!(other instanceof Patch)) {
        return false;
      }
      Patch that = (Patch) other;
      // Superclass equality is checked first, then name is compared null-safely; hashCode mixes
      // the same two parts so that equal patches hash alike.
      return super.equals(that) && Objects.equal(this.name, that.name);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(super.hashCode(), name);
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(Patch.class)
          .add("name", name)
          .add("super", super.toString())
          .omitNullValues()
          .toString();
    }

    public static Tenant.Patch.Builder builder() {
      return new Tenant.Patch.Builder();
    }

    public static Tenant.Patch.Builder builder(Tenant.Patch copy) {
      return new Tenant.Patch.Builder(copy);
    }

    @Override
    protected void serializeHelper(BiConsumer<String, Object> out) {
      out.accept("name", name);
    }

    /**
     * Any JSON key without a matching setter arrives here, including read-only ones such as "id".
     * The key is recorded as supplied, but its value is discarded.
     */
    @JsonAnySetter
    protected void setUnknown(String key, Object value) {
      this.addKey(key);
    }
  }

  /**
   * Jackson creator: the underscore-prefixed keys go to the superclass as metadata, and then id
   * and name are required. If either is missing or null, a NullPointerException with the given
   * message is thrown, so such a body fails to deserialize.
   */
  @JsonCreator
  public Tenant(
      @JsonProperty("_type") ResourceTypeEnum resourceType,
      @JsonProperty("_last_modified") DateTime lastModified,
      @JsonProperty("_system_id") String systemId,
      @JsonProperty("_tenant_id") String tenantId,
      @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links")
          ImmutableMap<SerenityRelationEnum, URI> links,
      @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
      @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
      @JsonProperty("_trash") Boolean trash,
      @JsonProperty("id") String id,
      @JsonProperty("name") String name) {
    super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
    Preconditions.checkNotNull(id, "id (String) is a required field");
    this.id = id;
    Preconditions.checkNotNull(name, "name (String) is a required field");
    this.name = name;
  }

  @JsonProperty("id")
  public String getId() {
    return id;
  }

  @JsonProperty("name")
  public String getName() {
    return name;
  }

  public static class Builder {
    /**
     * Defaults to the tenant type so that a plain builder produces the right _type; the copy
     * constructor overwrites it with the original's type.
     */
    private ResourceTypeEnum resourceType = ResourceTypeEnum.TENANT;
    private DateTime lastModified;
    private String systemId;
    private String tenantId;
    private Map<SerenityRelationEnum, URI> links = new HashMap<>();
    private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
    private Map<String, SerenityResource> limits = new HashMap<>();
    private Boolean trash;
    private String id;
    private String name;

    public Builder() {
      super();
    }

    /**
     * Metadata wrapped in Optional is unwrapped to null when absent. Map entries are added into
     * this builder's own HashMaps, so later add or remove calls leave the original's maps
     * untouched.
     */
    public Builder(Tenant original) {
      super();
      this.resourceType = original.getResourceType();
      this.lastModified = original.getLastModified().orElse(null);
      this.systemId = original.getSystemId().orElse(null);
      this.tenantId = original.getTenantId().orElse(null);
      this.addLinks(original.getLinks());
      this.addEmbedded(original.getEmbedded());
      this.addLimits(original.getLimits());
      this.trash = original.isTrash().orElse(null);
      this.id = original.getId();
      this.name = original.getName();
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

    public Builder tenantId(String tenantId) {
      this.tenantId = tenantId;
      return this;
    }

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
     * Specifies link relations for this Builder.
     *
     * <p>This method clears any prior link relations specified for this object.
     */
    public Builder links(Collection<SerenityLink> links) {
      Preconditions.checkNotNull(links);
      this.links.clear();
      // Relations become map keys, so when two links share a rel, the later one in iteration order
      // wins.
      links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
      return this;
    }

    public Tenant build() {

      // Required fields are not checked here; the constructor throws NullPointerException when id
      // or name was never set. ImmutableMap.copyOf freezes links and limits and also rejects null
      // keys or values.
      return new Tenant(
          resourceType,
          lastModified,
          systemId,
          tenantId,
          ImmutableMap.copyOf(links),
          embedded,
          ImmutableMap.copyOf(limits),
          trash,
          id,
          name);
    }
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof Tenant)) {
      return false;
    }
    Tenant that = (Tenant) other;
    // Superclass metadata is compared first, then id and name null-safely; hashCode below uses the
    // same parts.
    return super.equals(that) && Objects.equal(this.id, that.id) && Objects.equal(this.name, that.name);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(super.hashCode(), id, name);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(Tenant.class)
        .add("id", id)
        .add("name", name)
        .add("super", super.toString())
        .omitNullValues()
        .toString();
  }

  public static Builder builder() {
    return new Builder();
  }

  public static Builder builder(Tenant copy) {
    return new Builder(copy);
  }
}
