/*
 * Models one device assignment as an immutable resource that extends the shared SerenityResource
 * metadata with a required list of data source ids, a required id, and an optional driver type and
 * volume group id. Jackson builds instances through the annotated constructor, which rejects a
 * null id or a null data source list, and the getters return the optional fields wrapped in
 * Optional. FieldEnum pairs each JSON name with a type, a getter and a read/write flag, and id is
 * the only read-only entry. Patch carries partial updates: each setter records its field name as a
 * patch key, so a field set to null differs from one never touched. Builder gathers values in
 * mutable maps and lists and copies most of them into immutable ones when build is called.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonAnySetter;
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
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.joda.time.DateTime;

public class DeviceAssignment extends SerenityResource {

  /**
   * Non-null after construction, but may be empty.
   */
  private final ImmutableList<String> dataSourceIds;
  private final String driverType;
  private final String id;
  private final String volumeGroupId;

  @SuppressWarnings("unused")
  public static final class Field {
    public static final String DATA_SOURCE_IDS = "data_source_ids";
    public static final String DRIVER_TYPE = "driver_type";
    public static final String ID = "id";
    public static final String VOLUME_GROUP_ID = "volume_group_id";
  }

  /**
   * Describes each field by name, declared type and getter. The list field is typed with the raw
   * ImmutableList.class, so the element type is not carried. For DRIVER_TYPE and VOLUME_GROUP_ID
   * the accessor yields the getter's Optional<String>, not a bare String.
   */
  public enum FieldEnum implements SerenityField<DeviceAssignment> {
    DATA_SOURCE_IDS(Field.DATA_SOURCE_IDS, ImmutableList.class, DeviceAssignment::getDataSourceIds,
        ReadWriteEnum.RW),
    DRIVER_TYPE(Field.DRIVER_TYPE, String.class, DeviceAssignment::getDriverType, ReadWriteEnum.RW),
    /**
     * Read-only, and Patch has no setter or key for it, so a patch never changes the id.
     */
    ID(Field.ID, String.class, DeviceAssignment::getId, ReadWriteEnum.R),
    VOLUME_GROUP_ID(Field.VOLUME_GROUP_ID, String.class, DeviceAssignment::getVolumeGroupId,
        ReadWriteEnum.RW);

    private String name;
    private Class<?> type;
    private Function<DeviceAssignment, Object> accessor;
    private ReadWriteEnum rw;

    FieldEnum(String name, Class<?> type, Function<DeviceAssignment, Object> accessor,
        ReadWriteEnum rw) {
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
    public Function<DeviceAssignment, Object> getAccessor() {
      return accessor;
    }

    @Override
    public ReadWriteEnum getReadWrite() {
      return rw;
    }
  }

  /**
   * Tracks which fields a caller touched through the key set held by SerenityPatch. The value
   * fields alone cannot tell "set to null" from "not set", so readers should go through the
   * OptionallySet getters or the isXxxSet checks.
   */
  public static class Patch extends SerenityPatch {

    private ImmutableList<String> dataSourceIds;
    private String driverType;
    private String volumeGroupId;

    @JsonCreator
    protected Patch() {
      // Used by Jackson: it starts from an empty mutable key set, so the annotated setters and
      // setUnknown can add keys as properties arrive.
      super(new HashSet<>());
    }

    public Patch(Set<String> patchKeys, ImmutableList<String> dataSourceIds, String driverType,
        String volumeGroupId) {
      super(patchKeys);
      this.dataSourceIds = dataSourceIds;
      this.driverType = driverType;
      this.volumeGroupId = volumeGroupId;
    }

    @JsonProperty("data_source_ids")
    public Patch setDataSourceIds(ImmutableList<String> dataSourceIds) {
      // The key is added even when the value is null. For example, setDataSourceIds(null) makes
      // isDataSourceIdsSet() return true while the stored list is null.
      addKey(Field.DATA_SOURCE_IDS);
      this.dataSourceIds = dataSourceIds;
      return this;
    }

    @JsonProperty("driver_type")
    public Patch setDriverType(String driverType) {
      addKey(Field.DRIVER_TYPE);
      this.driverType = driverType;
      return this;
    }

    @JsonProperty("volume_group_id")
    public Patch setVolumeGroupId(String volumeGroupId) {
      addKey(Field.VOLUME_GROUP_ID);
      this.volumeGroupId = volumeGroupId;
      return this;
    }

    public boolean isDataSourceIdsSet() {
      return isSet(Field.DATA_SOURCE_IDS);
    }

    public OptionallySet<ImmutableList<String>> getDataSourceIds() {
      // Pairs the stored value with whether its key was recorded. This lets a caller tell an
      // explicit null apart from a field left out of the patch.
      return OptionallySet.of(dataSourceIds, isSet(Field.DATA_SOURCE_IDS));
    }

    public boolean isDriverTypeSet() {
      return isSet(Field.DRIVER_TYPE);
    }

    public OptionallySet<String> getDriverType() {
      return OptionallySet.of(driverType, isSet(Field.DRIVER_TYPE));
    }

    public boolean isVolumeGroupIdSet() {
      return isSet(Field.VOLUME_GROUP_ID);
    }

    public OptionallySet<String> getVolumeGroupId() {
      return OptionallySet.of(volumeGroupId, isSet(Field.VOLUME_GROUP_ID));
    }

    /**
     * Its setters record patch keys just as the Patch setters do. addPatchKeys and removePatchKeys
     * can also change the key set directly, without touching the stored values.
     */
    public static class Builder {


      private Set<String> patchKeys = new HashSet<>();
      private ImmutableList<String> dataSourceIds;
      private String driverType;
      private String volumeGroupId;

      public Builder() {
      }

      /**
       * Copies the key set first and then the values, so the set or unset state of each field
       * carries over to the new builder.
       */
      public Builder(Patch original) {
        this.addPatchKeys(original.getPatchKeys());
        this.dataSourceIds = original.getDataSourceIds().orElse(null);
        this.driverType = original.getDriverType().orElse(null);
        this.volumeGroupId = original.getVolumeGroupId().orElse(null);
      }

      public Builder addPatchKeys(String patchKeys) {
        this.patchKeys.add(patchKeys);
        return this;
      }

      public Builder addPatchKeys(Collection<String> patchKeys) {
        this.patchKeys.addAll(patchKeys);
        return this;
      }

      /**
       * Removes only the key. Any value already stored for that field stays in the builder and is
       * still passed to the built Patch.
       */
      public Builder removePatchKeys(String patchKeys) {
        this.patchKeys.remove(patchKeys);
        return this;
      }

      public Builder clearPatchKeys() {
        this.patchKeys.clear();
        return this;
      }

      public Builder dataSourceIds(ImmutableList<String> dataSourceIds) {
        addPatchKeys(Field.DATA_SOURCE_IDS);
        this.dataSourceIds = dataSourceIds;
        return this;
      }

      public Builder driverType(String driverType) {
        addPatchKeys(Field.DRIVER_TYPE);
        this.driverType = driverType;
        return this;
      }

      public Builder volumeGroupId(String volumeGroupId) {
        addPatchKeys(Field.VOLUME_GROUP_ID);
        this.volumeGroupId = volumeGroupId;
        return this;
      }

      /**
       * Hands the builder's own key set to the Patch constructor.
       */
      public Patch build() {
        return new Patch(patchKeys, dataSourceIds, driverType, volumeGroupId);
      }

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
      // Two patches are equal only when the SerenityPatch part and all three values match.
      return super.equals(that)
          && Objects.equal(this.dataSourceIds, that.dataSourceIds)
          && Objects.equal(this.driverType, that.driverType)
          && Objects.equal(this.volumeGroupId, that.volumeGroupId);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(super.hashCode(), dataSourceIds, driverType, volumeGroupId);
    }

    @Override
    public String toString() {
      // Null values are left out of the text, so a field explicitly set to null looks the same as
      // one that was never set. The key set, if any, appears only through super.toString().
      return MoreObjects.toStringHelper(Patch.class)
          .add("dataSourceIds", dataSourceIds)
          .add("driverType", driverType)
          .add("volumeGroupId", volumeGroupId)
          .add("super", super.toString())
          .omitNullValues()
          .toString();
    }

    public static Builder builder() {
      return new Builder();
    }

    public static Builder builder(Patch copy) {
      return new Builder(copy);
    }

    /**
     * Passes all three names and values, set or not and nulls included. The key set is not
     * consulted here.
     */
    @Override
    protected void serializeHelper(BiConsumer<String, Object> out) {

      out.accept(Field.DATA_SOURCE_IDS, dataSourceIds);

      out.accept(Field.DRIVER_TYPE, driverType);

      out.accept(Field.VOLUME_GROUP_ID, volumeGroupId);

    }

    // Unknown JSON properties are recorded as patch keys; their values are dropped
    @JsonAnySetter
    @SuppressWarnings("unused")
    protected void setUnknown(String key, Object value) {
      addKey(key);
    }

  }

  /**
   * The base metadata goes to super first, then the two required fields are checked. A missing
   * "data_source_ids" or "id" in the input reaches here as null and throws NullPointerException
   * with the given message.
   */
  @JsonCreator
  public DeviceAssignment(
      @JsonProperty("_type") ResourceTypeEnum resourceType,
      @JsonProperty("_last_modified") DateTime lastModified,
      @JsonProperty("_system_id") String systemId,
      @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links")
          ImmutableMap<SerenityRelationEnum, URI> links,
      @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
      @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
      @JsonProperty("_trash") Boolean trash,
      @JsonProperty("data_source_ids") ImmutableList<String> dataSourceIds,
      @JsonProperty("driver_type") String driverType,
      @JsonProperty("id") String id,
      @JsonProperty("volume_group_id") String volumeGroupId) {
    super(resourceType, lastModified, systemId, links, embedded, limits, trash);
    Preconditions.checkNotNull(dataSourceIds, "dataSourceIds (ImmutableList<String>) is a required field");

    this.dataSourceIds = dataSourceIds;
    this.driverType = driverType;
    Preconditions.checkNotNull(id, "id (String) is a required field");

    this.id = id;
    this.volumeGroupId = volumeGroupId;
  }

  @JsonProperty("data_source_ids")
  public ImmutableList<String> getDataSourceIds() {
    return this.dataSourceIds;
  }

  /**
   * An absent driver type becomes Optional.empty(). NON_EMPTY then asks Jackson to leave that
   * property out of the output.
   */
  @JsonProperty("driver_type")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<String> getDriverType() {
    return Optional.ofNullable(this.driverType);
  }

  @JsonProperty("id")
  public String getId() {
    return this.id;
  }

  @JsonProperty("volume_group_id")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<String> getVolumeGroupId() {
    return Optional.ofNullable(this.volumeGroupId);
  }



  /**
   * Starts with resourceType DEVICE_ASSIGNMENT and empty links, embedded, limits and data source
   * ids. id starts null, so build() throws unless id(...) is called or the builder is copied from
   * an existing instance.
   */
  public static class Builder {

    private ResourceTypeEnum resourceType = ResourceTypeEnum.DEVICE_ASSIGNMENT;
    private DateTime lastModified;
    private String systemId;
    private Map<SerenityRelationEnum, URI> links = new HashMap<>();
    private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
    private Map<String, SerenityResource> limits = new HashMap<>();
    private Boolean trash;
    private List<String> dataSourceIds = new ArrayList<>();
    private String driverType;
    private String id;
    private String volumeGroupId;

    public Builder() {
    }

    /**
     * Collections are merged through the add methods into this builder's own mutable maps and
     * list. Optional fields are unwrapped back to null.
     */
    public Builder(DeviceAssignment original) {
      this.resourceType = original.getResourceType();
      this.lastModified = original.getLastModified().orElse(null);
      this.systemId = original.getSystemId().orElse(null);
      this.addLinks(original.getLinks());
      this.addEmbedded(original.getEmbedded());
      this.addLimits(original.getLimits());
      this.trash = original.isTrash().orElse(null);
      this.addDataSourceIds(original.getDataSourceIds());
      this.driverType = original.getDriverType().orElse(null);
      this.id = original.getId();
      this.volumeGroupId = original.getVolumeGroupId().orElse(null);
    }

    /**
     * Protected, so only this package or subclasses can change the type away from the default.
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
     * Map.put replaces any URI already stored for the same relation.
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


    public Builder addDataSourceIds(String dataSourceIds) {
      this.dataSourceIds.add(dataSourceIds);
      return this;
    }

    public Builder addDataSourceIds(Collection<String> dataSourceIds) {
      this.dataSourceIds.addAll(dataSourceIds);
      return this;
    }

    /**
     * List.remove(Object) drops only the first match. For example, [a, b, a] minus a becomes [b,
     * a].
     */
    public Builder removeDataSourceIds(String dataSourceIds) {
      this.dataSourceIds.remove(dataSourceIds);
      return this;
    }

    public Builder clearDataSourceIds() {
      this.dataSourceIds.clear();
      return this;
    }
    public Builder driverType(String driverType) {
      this.driverType = driverType;
      return this;
    }


    public Builder id(String id) {
      this.id = id;
      return this;
    }


    public Builder volumeGroupId(String volumeGroupId) {
      this.volumeGroupId = volumeGroupId;
      return this;
    }


    /**
     * Replaces every existing link. When two entries share a rel, the later one wins. A null
     * collection throws NullPointerException before anything is cleared.
     */
    public Builder links(Collection<SerenityLink> links) {
      Preconditions.checkNotNull(links);
      this.links.clear();
      links.forEach(link -> {
        URI uri = this.links.put(link.getRel(), link.getHref());
      });
      return this;
    }

    /**
     * Links, limits and data source ids are copied into Guava immutable collections, which throw
     * NullPointerException on a null element, key or value. The embedded map is passed as the
     * builder's own HashMap.
     */
    public DeviceAssignment build() {
      return new DeviceAssignment(
          resourceType,
          lastModified,
          systemId,
          ImmutableMap.copyOf(links),
          embedded,
          ImmutableMap.copyOf(limits),
          trash,
          ImmutableList.copyOf(dataSourceIds),
          driverType,
          id,
          volumeGroupId
      );
    }

  }

  /**
   * Compares the base resource state plus all four fields. hashCode below combines the same
   * values, so the two stay consistent.
   */
  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof DeviceAssignment)) {
      return false;
    }
    DeviceAssignment that = (DeviceAssignment) other;
    return super.equals(that)
        && Objects.equal(this.dataSourceIds, that.dataSourceIds)
        && Objects.equal(this.driverType, that.driverType)
        && Objects.equal(this.id, that.id)
        && Objects.equal(this.volumeGroupId, that.volumeGroupId);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(super.hashCode(), dataSourceIds, driverType, id, volumeGroupId);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(DeviceAssignment.class)
          .add("dataSourceIds", dataSourceIds)
          .add("driverType", driverType)
          .add("id", id)
          .add("volumeGroupId", volumeGroupId)
          .add("super", super.toString())
          .omitNullValues()
          .toString();
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Starts from a copy of the given instance. Changes made through the builder do not touch the
   * original.
   */
  public static Builder builder(DeviceAssignment copy) {
    return new Builder(copy);
  }
}
