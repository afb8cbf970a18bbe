/*
 * Holds the status of a device search as a resource with one optional status value, on top of the
 * common metadata kept by SerenityResource. Jackson builds instances through the @JsonCreator
 * constructor, and code builds them through Builder, whose build() snapshots links and limits into
 * ImmutableMaps before calling that same constructor. FieldEnum describes each field (JSON name,
 * declared type, accessor, read/write flag) for generic field access. equals, hashCode and
 * toString all combine the superclass state with status.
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

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

public class DeviceSearchStatus extends SerenityResource {
   /**
    * May be null, both from JSON without a status key and from a Builder whose status was never
    * set; getStatus wraps it in an Optional.
    */
   private final SearchStatusEnum status;

   public static final class Field {
      public static final String STATUS = "status";
   }

   public enum FieldEnum implements SerenityField<DeviceSearchStatus> {
      /**
       * The accessor is getStatus, so applying it yields an Optional rather than a bare
       * SearchStatusEnum; the R flag marks the field read-only.
       */
      STATUS(Field.STATUS, SearchStatusEnum.class, DeviceSearchStatus::getStatus, SerenityField.ReadWriteEnum.R);

      private String name;
      private Class<?> type;
      private Function<DeviceSearchStatus, Object> accessor;
      private ReadWriteEnum rw;

      private FieldEnum(String name, Class<?> type, Function<DeviceSearchStatus, Object> accessor, ReadWriteEnum rw) {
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

      public Function<DeviceSearchStatus, Object> getAccessor() {
         return this.accessor;
      }

      public ReadWriteEnum getReadWrite() {
         return this.rw;
      }
   }

   /**
    * Underscore-prefixed keys go to the base class, and _links is decoded by LinksDeserializer;
    * status is not checked, so a missing key leaves it null.
    */
   @JsonCreator
   public DeviceSearchStatus(@JsonProperty("_type") ResourceTypeEnum resourceType,
                             @JsonProperty("_last_modified") DateTime lastModified, @JsonProperty("_system_id") String systemId,
                             @JsonDeserialize(
                                   using = LinksDeserializer.class
                             ) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
                             @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                             @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                             @JsonProperty("_trash") Boolean trash, @JsonProperty("status") SearchStatusEnum status) {
      super(resourceType, lastModified, systemId, links, embedded, limits, trash);
      this.status = status;
   }

   /**
    * NON_EMPTY asks Jackson to leave the property out when the Optional is empty, instead of
    * writing null.
    */
   @JsonProperty("status")
   @JsonInclude(JsonInclude.Include.NON_EMPTY)
   public Optional<SearchStatusEnum> getStatus() {
      return Optional.ofNullable(this.status);
   }

   public static class Builder {
      /**
       * Defaults to DEVICE_SEARCH_STATUS, so build() on a fresh Builder yields the right _type
       * without a call to resourceType.
       */
      private ResourceTypeEnum resourceType = ResourceTypeEnum.DEVICE_SEARCH_STATUS;
      private DateTime lastModified;
      private String systemId;
      private Map<SerenityRelationEnum, URI> links = new HashMap<>();
      private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
      private Map<String, SerenityResource> limits = new HashMap<>();
      private Boolean trash;
      private SearchStatusEnum status;

      public Builder() {
      }

      /**
       * Optionals are unwrapped to null so build() reproduces absent values, and the maps are
       * merged into this builder's own HashMaps, so later add/remove calls change only the
       * builder.
       */
      public Builder(DeviceSearchStatus original) {
         this.resourceType = original.getResourceType();
         this.lastModified = original.getLastModified().orElse(null);
         this.systemId = original.getSystemId().orElse(null);
         this.addLinks(original.getLinks());
         this.addEmbedded(original.getEmbedded());
         this.addLimits(original.getLimits());
         this.trash = original.isTrash().orElse(null);
         this.status = original.getStatus().orElse(null);
      }

      /**
       * Protected, so only subclasses and this package can change the resource type the builder
       * stamps on its result.
       */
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

      /**
       * A second call with the same key replaces the earlier URI.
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

      public Builder status(SearchStatusEnum status) {
         this.status = status;
         return this;
      }

      /**
       * Replaces every existing link; a null collection throws NullPointerException before
       * anything is cleared. When two links share a rel, the later one in iteration order wins,
       * and the replaced URI returned by put is discarded.
       */
      public Builder links(Collection<SerenityLink> links) {
         Preconditions.checkNotNull(links);
         this.links.clear();
         links.forEach((link) -> {
            URI uri = this.links.put(link.getRel(), link.getHref());
         });
         return this;
      }

      /**
       * ImmutableMap.copyOf throws NullPointerException on any null key or value, so a null added
       * through addLinks or addLimits fails here, not when added. embedded is passed as the
       * builder's own map.
       */
      public DeviceSearchStatus build() {
         return new DeviceSearchStatus(this.resourceType, this.lastModified, this.systemId, ImmutableMap.copyOf(this.links), this.embedded, ImmutableMap.copyOf(this.limits), this.trash, this.status);
      }
   }

   /**
    * Uses instanceof, so the superclass comparison runs first and status is compared only when
    * that passes.
    */
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof DeviceSearchStatus)) {
         return false;
      } else {
         DeviceSearchStatus that = (DeviceSearchStatus)other;
         return !super.equals(that) ? false : Objects.equal(this.status, that.status);
      }
   }

   /**
    * Mixes the superclass hash with status, matching the fields equals compares.
    */
   public int hashCode() {
      return Objects.hashCode(new Object[]{super.hashCode(), this.status});
   }

   public String toString() {
      // omitNullValues drops the status entry when it is null.
      return MoreObjects.toStringHelper(DeviceSearchStatus.class).add("status", this.status).add("super", super.toString()).omitNullValues().toString();
   }

   public static Builder builder() {
      return new Builder();
   }

   /**
    * Starts from every value of an existing instance, so only the changed fields need setting.
    */
   public static Builder builder(DeviceSearchStatus copy) {
      return new Builder(copy);
   }
}
