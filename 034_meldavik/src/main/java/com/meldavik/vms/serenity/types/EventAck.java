/*
 * An acknowledgement resource that adds no fields of its own to SerenityResource. Both the Jackson
 * constructor and the nested Builder pass the eight common values straight to the superclass, and
 * equality, hashing and text output also defer to it. The Builder starts with the EVENT_ACK type
 * and collects links, embedded resources and limits in mutable maps. build() then copies links and
 * limits into ImmutableMaps before calling the constructor. Builder(EventAck) pre-fills a builder
 * from an existing instance, turning each empty Optional back into null.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public class EventAck extends SerenityResource {

  /**
   * Jackson builds instances through this constructor, binding each parameter to the
   * underscore-prefixed JSON property it names; the _links object is decoded by LinksDeserializer
   * rather than by default map handling.
   */
  @JsonCreator
  public EventAck(
      @JsonProperty("_type") ResourceTypeEnum resourceType,
      @JsonProperty("_last_modified") DateTime lastModified,
      @JsonProperty("_system_id") String systemId,
      @JsonProperty("_tenant_id") String tenantId,
      @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
      @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
      @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
      @JsonProperty("_trash") Boolean trash) {
    super(
        resourceType,
        lastModified,
        systemId,
        tenantId,
        links,
        embedded,
        limits,
        trash);
  }

  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    // The other object must be an EventAck; since no fields are added, the comparison then rests
    // entirely on the superclass fields.
    return another instanceof EventAck
        && equalTo((EventAck) another);
  }

  private boolean equalTo(EventAck another) {
    return super.equals(another);
  }

  @Override
  public int hashCode() {
    // Guava's Objects.hashCode hashes its arguments as an array, so a superclass hash of 5 becomes
    // 31 + 5 = 36; this stays consistent with equals because it depends only on the superclass
    // hash.
    return Objects.hashCode(super.hashCode());
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(EventAck.class)
        .add("super", super.toString())
        .omitNullValues()
        .toString();
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Creates a builder pre-filled with the values of the given instance.
   */
  public static Builder builder(EventAck copy) {
    return new Builder(copy);
  }

  /**
   * Builds instances of {@link EventAck}.
   */
  public static class Builder {
    /**
     * Defaulted so that a builder from builder() produces an EVENT_ACK without calling the
     * protected resourceType setter.
     */
    private ResourceTypeEnum resourceType = ResourceTypeEnum.EVENT_ACK;
    private DateTime lastModified;
    private String systemId;
    private String tenantId;
    private Map<SerenityRelationEnum, URI> links = new HashMap<>();
    private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
    private Map<String, SerenityResource> limits = new HashMap<>();
    private Boolean trash;

    public Builder() {
    }

    public Builder(EventAck original) {
      resourceType = original.getResourceType();
      // The getters return Optionals; orElse(null) maps an absent value back to the builder's null
      // default.
      lastModified = original.getLastModified().orElse(null);
      systemId = original.getSystemId().orElse(null);
      tenantId = original.getTenantId().orElse(null);
      // putAll into the still-empty maps seeds the copy with the original's entries; a null map
      // from a getter would make putAll throw NullPointerException.
      addLinks(original.getLinks());
      addEmbedded(original.getEmbedded());
      addLimits(original.getLimits());
      trash = original.isTrash().orElse(null);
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

    /**
     * Map.put replaces any existing href for the same relation, so the last value added wins.
     */
    public Builder addLinks(SerenityRelationEnum key, URI value) {
      links.put(key, value);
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
      links.clear();
      return this;
    }

    public Builder addEmbedded(SerenityRelationEnum key, SerenityResource value) {
      embedded.put(key, value);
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
      embedded.clear();
      return this;
    }

    public Builder addLimits(String key, SerenityResource value) {
      limits.put(key, value);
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
      limits.clear();
      return this;
    }

    public Builder trash(Boolean trash) {
      this.trash = trash;
      return this;
    }

    /**
     * Replaces all links with the relation/href pairs of the given links.
     */
    public Builder links(Collection<SerenityLink> links) {
      // The null check runs before clear(), so passing null leaves the current links untouched.
      Preconditions.checkNotNull(links);
      this.links.clear();
      // If two links share a relation, the later one in iteration order overwrites the earlier.
      links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
      return this;
    }

    public EventAck build() {
      // ImmutableMap.copyOf rejects null keys and values, so a null added through addLinks or
      // addLimits surfaces here as a NullPointerException.
      return new EventAck(
          resourceType,
          lastModified,
          systemId,
          tenantId,
          ImmutableMap.copyOf(links),
          embedded,
          ImmutableMap.copyOf(limits),
          trash);
    }
  }
}
