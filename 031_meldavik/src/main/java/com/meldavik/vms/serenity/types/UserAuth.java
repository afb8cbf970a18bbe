/*
 * Models a user authentication resource that carries only the shared SerenityResource fields and
 * adds no state of its own. Jackson creates it through the annotated constructor, which forwards
 * every property to the superclass, while the Builder assembles one fluently starting from
 * USER_AUTH as the resource type. Equality, hashing and toString all defer to the superclass.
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

@SuppressWarnings("all")
public class UserAuth extends SerenityResource {
  @JsonCreator
  public UserAuth(@JsonProperty("_type") ResourceTypeEnum resourceType,
          @JsonProperty("_last_modified") DateTime lastModified,
          @JsonProperty("_system_id") String systemId,
          @JsonProperty("_tenant_id") String tenantId,
          @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
          @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
          @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
          @JsonProperty("_trash") Boolean trash) {
    // Performs no checks of its own; any validation of the shared fields is left to the
    // superclass.
    super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
  }

  /**
   * Builder for {@code UserAuth} instances.
   */
  public static class Builder {
    /**
     * Default resource type; the protected setter lets only subclasses or this package override
     * it.
     */
    private ResourceTypeEnum resourceType = ResourceTypeEnum.USER_AUTH;

    private DateTime lastModified;

    private String systemId;

    private String tenantId;

    /**
     * Entries gather across calls; a later put for the same key overwrites the earlier one.
     */
    private Map<SerenityRelationEnum, URI> links = new HashMap<>();

    private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();

    private Map<String, SerenityResource> limits = new HashMap<>();

    private Boolean trash;

    public Builder() {
    }

    public Builder(UserAuth original) {
      // Turns the original's Optional getters back into nullable fields and merges its maps into
      // the builder's empty ones.
      this.resourceType = original.getResourceType();
      this.lastModified = original.getLastModified().orElse(null);
      this.systemId = original.getSystemId().orElse(null);
      this.tenantId = original.getTenantId().orElse(null);
      addLinks(original.getLinks());
      addEmbedded(original.getEmbedded());
      addLimits(original.getLimits());
      this.trash = original.isTrash().orElse(null);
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

    public Builder links(Collection<SerenityLink> links) {
      Preconditions.checkNotNull(links);
      // Clears first, so the collection replaces every link added earlier; for repeated rels the
      // last one in iteration order wins.
      this.links.clear();
      links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
      return this;
    }

    public UserAuth build() {
      // ImmutableMap.copyOf rejects null keys or values and freezes links and limits at this
      // point, while embedded is handed over as the builder's own map.
      return new UserAuth(resourceType, lastModified, systemId, tenantId, ImmutableMap.copyOf(links), embedded,
              ImmutableMap.copyOf(limits), trash);
    }
  }

  @Override
  public boolean equals(Object other) {
    if (this == other)
      return true;
    if (!(other instanceof UserAuth))
      return false;
    UserAuth that = (UserAuth) other;
    // With no fields of its own, equality is exactly the superclass check after the type test.
    return super.equals(that);
  }

  @Override
  public int hashCode() {
    // Wrapping the superclass hash in Objects.hashCode gives a different number than
    // super.hashCode alone, but equal objects still hash alike.
    return Objects.hashCode(super.hashCode());
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(UserAuth.class).add("super", super.toString()).omitNullValues().toString();
  }

  /**
   * Creates a builder for {@code UserAuth} instances.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Creates a copy builder for {@code UserAuth} instances.
   * 
   * @param copy
   *          instance to copy
   */
  public static Builder builder(UserAuth copy) {
    return new Builder(copy);
  }
}
