/*
 * Models a list of tenants as an immutable resource: a required list of Tenant values plus an
 * optional CollectionHeader, on top of the shared metadata in SerenityResource. JSON goes through
 * the annotated constructor, while Builder collects tenants in an ArrayList and metadata in
 * HashMaps, then freezes them with ImmutableList and ImmutableMap copies and calls that same
 * constructor. Builder differs from the JSON path in one way: it always supplies a header,
 * deriving one from the list size when none was set. FieldEnum marks both properties read-only for
 * generic field access.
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

/**
 * Representation of a list of Tenants.
 *
 * <p>This class is immutable. To create an instance, see {@link Tenants.Builder}.
 */
public class Tenants extends SerenityResource {
  public static final class Field {
    public static final String COLLECTION_HEADER = "collection_header";
    public static final String TENANTS = "tenants";
  }

  private final CollectionHeader collectionHeader;
  private final ImmutableList<Tenant> tenants;

  /**
   * Both entries are read-only. TENANTS reports the raw ImmutableList class, so getType does not
   * carry the element type Tenant.
   */
  public enum FieldEnum implements SerenityField<Tenants> {
    COLLECTION_HEADER(
        "collection_header",
        CollectionHeader.class,
        Tenants::getCollectionHeader,
        SerenityField.ReadWriteEnum.R),
    TENANTS("tenants", ImmutableList.class, Tenants::getTenants, SerenityField.ReadWriteEnum.R);

    private String name;
    private Class<?> type;
    private Function<Tenants, Object> accessor;
    private ReadWriteEnum rw;

    FieldEnum(
        String name,
        Class<?> type,
        Function<Tenants, Object> accessor,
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
    public Function<Tenants, Object> getAccessor() {
      return accessor;
    }

    @Override
    public ReadWriteEnum getReadWrite() {
      return rw;
    }
  }

  /**
   * Only tenants is checked. A body without "collection_header" leaves the header null, which
   * getCollectionHeader turns into an empty Optional. A null or missing "tenants" throws
   * NullPointerException.
   */
  @JsonCreator
  public Tenants(
      @JsonProperty("_type") ResourceTypeEnum resourceType,
      @JsonProperty("_last_modified") DateTime lastModified,
      @JsonProperty("_system_id") String systemId,
      @JsonProperty("_tenant_id") String tenantId,
      @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links")
          ImmutableMap<SerenityRelationEnum, URI> links,
      @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
      @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
      @JsonProperty("_trash") Boolean trash,
      @JsonProperty("collection_header") CollectionHeader collectionHeader,
      @JsonProperty("tenants") ImmutableList<Tenant> tenants) {
    super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
    this.collectionHeader = collectionHeader;

    Preconditions.checkNotNull(tenants, "tenants (ImmutableList<Tenant>) is a required field");
    this.tenants = tenants;
  }

  /**
   * Annotated so that the property is left out of serialized output when the Optional is empty.
   */
  @JsonProperty("collection_header")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<CollectionHeader> getCollectionHeader() {
    return Optional.ofNullable(collectionHeader);
  }

  @JsonProperty("tenants")
  public ImmutableList<Tenant> getTenants() {
    return tenants;
  }

  public static class Builder {
    /**
     * Defaults to the list type; the copy constructor overwrites it with the original's type.
     */
    private ResourceTypeEnum resourceType = ResourceTypeEnum.TENANTS;
    private DateTime lastModified;
    private String systemId;
    private String tenantId;
    private Map<SerenityRelationEnum, URI> links = new HashMap<>();
    private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
    private Map<String, SerenityResource> limits = new HashMap<>();
    private Boolean trash;
    private CollectionHeader collectionHeader;
    /**
     * An ArrayList keeps insertion order and allows duplicates. This order becomes the order of
     * the built list, and equals depends on it.
     */
    private List<Tenant> tenants = new ArrayList<>();

    public Builder() {
      super();
    }

    /**
     * The header is copied too, so it is not null at build and no fresh header is derived. For
     * example, copying a list of 3 tenants and adding one more still builds with totalItems 3.
     */
    public Builder(Tenants original) {
      super();
      this.resourceType = original.getResourceType();
      this.lastModified = original.getLastModified().orElse(null);
      this.systemId = original.getSystemId().orElse(null);
      this.tenantId = original.getTenantId().orElse(null);
      this.addLinks(original.getLinks());
      this.addEmbedded(original.getEmbedded());
      this.addLimits(original.getLimits());
      this.trash = original.isTrash().orElse(null);
      this.collectionHeader = original.getCollectionHeader().orElse(null);
      this.addTenants(original.getTenants());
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

    public Builder collectionHeader(CollectionHeader collectionHeader) {
      this.collectionHeader = collectionHeader;
      return this;
    }

    public Builder addTenants(Tenant tenants) {
      this.tenants.add(tenants);
      return this;
    }

    /**
     * Appends in the collection's iteration order after any tenants already present.
     */
    public Builder addTenants(Collection<Tenant> tenants) {
      this.tenants.addAll(tenants);
      return this;
    }

    /**
     * List.remove(Object) drops only the first tenant equal by Tenant.equals, and does nothing
     * when none matches.
     */
    public Builder removeTenants(Tenant tenants) {
      this.tenants.remove(tenants);
      return this;
    }

    public Builder clearTenants() {
      this.tenants.clear();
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

    public Tenants build() {
      // With no header given, one is made describing the whole list as a single page, for example
      // 3 tenants give totalItems 3 and startIndex 0.
      CollectionHeader collectionHeader = this.collectionHeader;
      if (collectionHeader == null) {
        collectionHeader =
            CollectionHeader.builder()
                .totalItems(tenants.size())
                .startIndex(0)
                .build();
      }

      // ImmutableList.copyOf rejects null elements, so a null passed to addTenants surfaces as a
      // NullPointerException here rather than when it was added. Links and limits get the same
      // null check from ImmutableMap.copyOf.
      return new Tenants(
          resourceType,
          lastModified,
          systemId,
          tenantId,
          ImmutableMap.copyOf(links),
          embedded,
          ImmutableMap.copyOf(limits),
          trash,
          collectionHeader,
          ImmutableList.copyOf(tenants));
    }
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof Tenants)) {
      return false;
    }
    Tenants that = (Tenants) other;
    // The tenant lists are compared in order, so the same tenants in a different order are not
    // equal; the header is compared null-safely.
    return super.equals(that)
        && Objects.equal(this.collectionHeader, that.collectionHeader)
        && Objects.equal(this.tenants, that.tenants);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(super.hashCode(), collectionHeader, tenants);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(Tenants.class)
        .add("collectionHeader", collectionHeader)
        .add("tenants", tenants)
        .add("super", super.toString())
        .omitNullValues()
        .toString();
  }

  public static Builder builder() {
    return new Builder();
  }

  public static Builder builder(Tenants copy) {
    return new Builder(copy);
  }
}
