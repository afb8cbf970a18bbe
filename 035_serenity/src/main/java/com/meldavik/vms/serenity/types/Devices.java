/*
 * Represents a list of devices as a resource: a required ImmutableList of Device plus an optional
 * CollectionHeader, on top of the common SerenityResource metadata. Jackson creates instances
 * through the @JsonCreator constructor, and code uses Builder, which gathers devices in a mutable
 * list and, in build(), derives a header from the list when none was given. FieldEnum exposes each
 * field's JSON name, type, accessor and read-only flag for generic access. equals, hashCode and
 * toString combine superclass state with header and list.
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

public class Devices extends SerenityResource {
   /**
    * Null only when the JSON had no header, since build() always supplies one.
    */
   private final CollectionHeader collectionHeader;
   /**
    * Never null: the constructor rejects null.
    */
   private final ImmutableList<Device> devices;

   public static final class Field {
      public static final String COLLECTION_HEADER = "collection_header";
      public static final String DEVICES = "devices";
   }

   public enum FieldEnum implements SerenityField<Devices> {
      COLLECTION_HEADER(Field.COLLECTION_HEADER, CollectionHeader.class, Devices::getCollectionHeader, SerenityField.ReadWriteEnum.R),
      /**
       * The raw ImmutableList.class is recorded, so the element type Device is not visible through
       * getType.
       */
      DEVICES(Field.DEVICES, ImmutableList.class, Devices::getDevices, SerenityField.ReadWriteEnum.R);

      private String name;
      private Class<?> type;
      private Function<Devices, Object> accessor;
      private ReadWriteEnum rw;

      private FieldEnum(String name, Class<?> type, Function<Devices, Object> accessor, ReadWriteEnum rw) {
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

      public Function<Devices, Object> getAccessor() {
         return this.accessor;
      }

      public ReadWriteEnum getReadWrite() {
         return this.rw;
      }
   }

   /**
    * A null devices value, such as JSON without a devices key, makes this constructor throw
    * NullPointerException with the given message. A null header is accepted here even though
    * build() never passes one.
    */
   @JsonCreator
   public Devices(@JsonProperty("_type") ResourceTypeEnum resourceType,
                  @JsonProperty("_last_modified") DateTime lastModified, @JsonProperty("_system_id") String systemId,
                  @JsonDeserialize(
                        using = LinksDeserializer.class
                  ) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
                  @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                  @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                  @JsonProperty("_trash") Boolean trash,
                  @JsonProperty("collection_header") CollectionHeader collectionHeader,
                  @JsonProperty("devices") ImmutableList<Device> devices) {
      super(resourceType, lastModified, systemId, links, embedded, limits, trash);
      this.collectionHeader = collectionHeader;
      Preconditions.checkNotNull(devices,
            "devices (ImmutableList<Device>) is a required field");
      this.devices = devices;
   }

   /**
    * NON_EMPTY lets Jackson omit the header when the Optional is empty.
    */
   @JsonProperty("collection_header")
   @JsonInclude(JsonInclude.Include.NON_EMPTY)
   public Optional<CollectionHeader> getCollectionHeader() {
      return Optional.ofNullable(this.collectionHeader);
   }

   /**
    * Always written, since the list can be empty but never null.
    */
   @JsonProperty("devices")
   public ImmutableList<Device> getDevices() {
      return devices;
   }

   public static class Builder {
      /**
       * Defaults to DEVICES so a fresh builder stamps the right _type.
       */
      private ResourceTypeEnum resourceType = ResourceTypeEnum.DEVICES;
      private DateTime lastModified;
      private String systemId;
      private Map<SerenityRelationEnum, URI> links = new HashMap<>();
      private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
      private Map<String, SerenityResource> limits = new HashMap<>();
      private Boolean trash;
      private CollectionHeader collectionHeader;
      /**
       * An ArrayList, so insertion order is kept and duplicates are allowed until build().
       */
      private List<Device> devices = new ArrayList<>();

      public Builder() {
      }

      /**
       * Unwraps Optionals to null and appends the original devices into this builder's own list,
       * so changes here do not reach the original.
       */
      public Builder(Devices original) {
         this.resourceType = original.getResourceType();
         this.lastModified = original.getLastModified().orElse(null);
         this.systemId = original.getSystemId().orElse(null);
         this.addLinks(original.getLinks());
         this.addEmbedded(original.getEmbedded());
         this.addLimits(original.getLimits());
         this.trash = original.isTrash().orElse(null);
         this.collectionHeader =
            original.getCollectionHeader().orElse(null);
         this.addDevices(original.getDevices());
      }

      /**
       * Protected: only subclasses and this package may change the resource type.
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

      /**
       * Appends; a null element is accepted here but makes ImmutableList.copyOf in build() throw
       * NullPointerException.
       */
      public Builder addDevices(Device devices) {
         this.devices.add(devices);
         return this;
      }

      public Builder addDevices(Collection<Device> devices) {
         this.devices.addAll(devices);
         return this;
      }

      /**
       * List.remove(Object) drops only the first equal device; with the same device added twice,
       * one copy stays.
       */
      public Builder removeDevices(Device devices) {
         this.devices.remove(devices);
         return this;
      }

      public Builder clearDevices() {
         this.devices.clear();
         return this;
      }

      /**
       * Clears existing links first; for two links with the same rel, the later one is kept. A
       * null collection throws before the clear.
       */
      public Builder links(Collection<SerenityLink> links) {
         Preconditions.checkNotNull(links);
         this.links.clear();
         links.forEach((link) -> {
            URI uri = this.links.put(link.getRel(), link.getHref());
         });
         return this;
      }

      public Devices build() {
         // When no header was set, one is derived from the list: three devices give totalItems 3
         // and startIndex 0.
         CollectionHeader collectionHeader = this.collectionHeader;
         // An explicitly set header is kept as given, even when it disagrees with the list: a
         // header with totalItems 10 and three devices is passed through unchanged.
         if (collectionHeader == null) {
            collectionHeader = CollectionHeader.builder().totalItems(devices.size()).startIndex(0).build();
         }
         // Links, limits and devices are snapshotted into immutable copies, which reject null
         // keys, values and elements; embedded is passed as the builder's own map.
         return new Devices(this.resourceType, this.lastModified, this.systemId, ImmutableMap.copyOf(this.links), this.embedded, ImmutableMap.copyOf(this.limits), this.trash, collectionHeader, ImmutableList.copyOf(this.devices));
      }
   }

   /**
    * Uses instanceof and checks the superclass state before the header and list.
    */
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof Devices)) {
         return false;
      } else {
         Devices that = (Devices)other;
         // ImmutableList equality is order-sensitive, so the same devices in another order are not
         // equal.
         return !super.equals(that) ? false : Objects.equal(this.collectionHeader, that.collectionHeader) && Objects.equal(this.devices, that.devices);
      }
   }

   /**
    * Mixes superclass hash, header and list, matching the fields equals compares.
    */
   public int hashCode() {
      return Objects.hashCode(new Object[]{super.hashCode(), this.collectionHeader, this.devices});
   }

   public String toString() {
      // omitNullValues drops the header entry when it is null.
      return MoreObjects.toStringHelper(Devices.class).add("collectionHeader", this.collectionHeader).add("devices", this.devices).add("super", super.toString()).omitNullValues().toString();
   }

   public static Builder builder() {
      return new Builder();
   }

   /**
    * Copies every field of an existing instance, including its devices, for building a modified
    * version.
    */
   public static Builder builder(Devices copy) {
      return new Builder(copy);
   }
}
