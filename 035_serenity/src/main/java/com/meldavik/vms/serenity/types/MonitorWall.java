/*
 * Models a monitor wall as an immutable resource with an id, a name and an ordered list of
 * MonitorPosition entries, layered on the shared SerenityResource metadata. Jackson deserializes
 * through the annotated constructor and code assembles instances through Builder; both end in that
 * constructor, which rejects a missing id, name or positions list. FieldEnum gives generic code
 * each property's name, type, getter and access mode, and only name is RW, so Patch carries just a
 * name and a key set recording whether it was supplied. Nested positions are whole MonitorPosition
 * objects, so each must pass its own required-field checks before a wall can hold it.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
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
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * Describes a monitor wall
 *
 * @see SerenityResource
 */
public class MonitorWall extends SerenityResource {

  /**
   * Property names shared by FieldEnum and the Patch key set; the Jackson annotations repeat them
   * as literals, so the two must stay identical.
   */
  public static final class Field {
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String POSITIONS = "positions";
  }

  /**
   * POSITIONS declares the raw ImmutableList.class as its type, so getType does not show the
   * element type; its accessor returns the wall's list of MonitorPosition.
   */
  public enum FieldEnum implements SerenityField<MonitorWall> {
    ID(MonitorWall.Field.ID, String.class, MonitorWall::getId, SerenityField.ReadWriteEnum.R),
    NAME(
        MonitorWall.Field.NAME,
        String.class,
        MonitorWall::getName,
        SerenityField.ReadWriteEnum.RW),
    POSITIONS(
        MonitorWall.Field.POSITIONS,
        ImmutableList.class,
        MonitorWall::getPositions,
        SerenityField.ReadWriteEnum.R);

    private String name;
    private Class<?> type;
    /**
     * Getter reference used to read this field from a MonitorWall instance.
     */
    private Function<MonitorWall, Object> accessor;
    private SerenityField.ReadWriteEnum rw;

    FieldEnum(
        String name,
        Class<?> type,
        Function<MonitorWall, Object> accessor,
        SerenityField.ReadWriteEnum rw) {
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
    public Function<MonitorWall, Object> getAccessor() {
      return accessor;
    }

    @Override
    public SerenityField.ReadWriteEnum getReadWrite() {
      return rw;
    }
  }

  /**
   * Partial update for the name only; id and positions are R in FieldEnum and have no setter here.
   */
  public static class Patch extends SerenityPatch {

    private String name;

    /**
     * Jackson entry point: starts with no keys, then setName or setUnknown adds each key present
     * in the JSON.
     */
    @JsonCreator
    protected Patch() {
      super(new HashSet<>());
    }

    public Patch(Set<String> patchKeys, String name) {
      super(patchKeys);
      this.name = name;
    }

    /**
     * Adds the key before storing, so a JSON "name": null still marks the name as supplied.
     */
    @JsonProperty("name")
    public Patch setName(String name) {
      addKey(Field.NAME);
      this.name = name;
      return this;
    }

    public boolean isNameSet() {
      return isSet(Field.NAME);
    }

    /**
     * Pairs the stored name with whether "name" is a patch key, so an explicit null and an absent
     * name can be told apart.
     */
    public OptionallySet<String> getName() {
      return OptionallySet.of(name, isSet(Field.NAME));
    }

    public static class Builder {
      private Set<String> patchKeys = new HashSet<>();
      private String name;

      public Builder() {}

      /**
       * Copies keys and name; orElse(null) reads the name or null, and the copied key set decides
       * whether it stays supplied.
       */
      public Builder(Patch original) {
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

      /**
       * Calling this with "name" after name(...) keeps the value stored but drops the key that
       * getName() checks through isSet.
       */
      public Builder removePatchKeys(String patchKeys) {
        this.patchKeys.remove(patchKeys);
        return this;
      }

      public Builder clearPatchKeys() {
        patchKeys.clear();
        return this;
      }

      /**
       * Always adds the "name" key; for example builder().name("Lobby").build() yields keys
       * {"name"} and getName() reporting set with "Lobby".
       */
      public Builder name(String name) {
        this.addPatchKeys(Field.NAME);
        this.name = name;
        return this;
      }

      public Patch build() {
        return new Patch(patchKeys, name);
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
      return super.equals(that) && Objects.equal(name, that.name);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(super.hashCode(), name);
    }

    @Override
    public String toString() {
      // omitNullValues hides a null name, so this entry cannot show an explicit null.
      return MoreObjects.toStringHelper(Patch.class)
          .add("name", name)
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
     * Emits the name under its JSON key even when null; whether it was supplied lives only in the
     * key set.
     */
    @Override
    protected void serializeHelper(BiConsumer<String, Object> out) {
      out.accept("name", name);
    }

    /**
     * Unknown JSON properties become patch keys while their values are discarded.
     */
    @JsonAnySetter
    protected void setUnknown(String key, Object value) {
      this.addKey(key);
    }
  }

  /**
   * Non-null once construction succeeds; positions keeps the order it was given in.
   */
  private final String id;
  private final String name;
  private final ImmutableList<MonitorPosition> positions;

  @JsonCreator
  public MonitorWall(
      @JsonProperty("_type") ResourceTypeEnum resourceType,
      @JsonProperty("_last_modified") DateTime lastModified,
      @JsonProperty("_system_id") String systemId,
      @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links")
          ImmutableMap<SerenityRelationEnum, URI> links,
      @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
      @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
      @JsonProperty("_trash") Boolean trash,
      @JsonProperty("id") String id,
      @JsonProperty("name") String name,
      @JsonProperty("positions") ImmutableList<MonitorPosition> positions) {
    super(resourceType, lastModified, systemId, links, embedded, limits, trash);
    // The base constructor runs first, then id, name and positions are checked in that order and
    // the first null throws NullPointerException with its message; an empty positions list passes.
    Preconditions.checkNotNull(id, "id (String) is a required field");
    this.id = id;
    Preconditions.checkNotNull(name, "name (String) is a required field");
    this.name = name;
    Preconditions.checkNotNull(
        positions, "positions (ImmutableList<MonitorPosition>) is a required field");
    this.positions = positions;
  }

  @JsonProperty("id")
  public String getId() {
    return id;
  }
  /** name of the wall */
  @JsonProperty("name")
  public String getName() {
    return name;
  }
  /** positions of the monitors in the wall */
  @JsonProperty("positions")
  public ImmutableList<MonitorPosition> getPositions() {
    return positions;
  }

  public static class Builder {
    /**
     * Defaults to MONITOR_WALL; the setter for it is protected.
     */
    private ResourceTypeEnum resourceType = ResourceTypeEnum.MONITOR_WALL;
    private DateTime lastModified;
    private String systemId;
    private Map<SerenityRelationEnum, URI> links = new HashMap<>();
    private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
    private Map<String, SerenityResource> limits = new HashMap<>();
    private Boolean trash;
    private String id;
    private String name;
    /**
     * Mutable ArrayList so positions can be added and removed before build; it may hold
     * duplicates.
     */
    private List<MonitorPosition> positions = new ArrayList<>();

    public Builder() {}

    /**
     * Copies an existing wall for modification; links, embedded, limits and positions are added
     * into the builder's own collections, so later builder edits change only those collections.
     */
    public Builder(MonitorWall original) {
      this.resourceType = original.getResourceType();
      this.lastModified = original.getLastModified().orElse(null);
      this.systemId = original.getSystemId().orElse(null);
      this.addLinks(original.getLinks());
      this.addEmbedded(original.getEmbedded());
      this.addLimits(original.getLimits());
      this.trash = original.isTrash().orElse(null);
      this.id = original.getId();
      this.name = original.getName();
      this.addPositions(original.getPositions());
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

    public Builder addLinks(SerenityRelationEnum key, URI value) {
      this.links.put(key, value);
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

    public Builder addEmbedded(SerenityRelationEnum key, SerenityResource value) {
      this.embedded.put(key, value);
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

    public Builder addLimits(String key, SerenityResource value) {
      this.limits.put(key, value);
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

    public Builder addPositions(MonitorPosition positions) {
      this.positions.add(positions);
      return this;
    }

    /**
     * Appends in the collection's iteration order after any existing entries; this order is the
     * order in the built wall.
     */
    public Builder addPositions(Collection<MonitorPosition> positions) {
      this.positions.addAll(positions);
      return this;
    }

    /**
     * List.remove(Object) drops only the first element equal to the argument under
     * MonitorPosition.equals, so with two equal positions one remains.
     */
    public Builder removePositions(MonitorPosition positions) {
      this.positions.remove(positions);
      return this;
    }

    public Builder clearPositions() {
      this.positions.clear();
      return this;
    }

    /**
     * Clears existing links, then puts each under its relation; a repeated rel keeps the last
     * href.
     */
    public Builder links(Collection<SerenityLink> links) {
      Preconditions.checkNotNull(links);
      this.links.clear();
      links.forEach(
          link -> {
            URI uri = this.links.put(link.getRel(), link.getHref());
          });
      return this;
    }

    public MonitorWall build() {
      // Links, limits and positions are snapshotted with ImmutableMap.copyOf and
      // ImmutableList.copyOf, which throw NullPointerException on null entries, and later builder
      // edits don't reach the built wall.
      return new MonitorWall(
          resourceType,
          lastModified,
          systemId,
          ImmutableMap.copyOf(links),
          embedded,
          ImmutableMap.copyOf(limits),
          trash,
          id,
          name,
          ImmutableList.copyOf(positions));
    }
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof MonitorWall)) {
      return false;
    }
    MonitorWall that = (MonitorWall) other;
    // Compares positions as ordered lists, so the same positions in a different order make two
    // walls unequal.
    return super.equals(that)
        && Objects.equal(id, that.id)
        && Objects.equal(name, that.name)
        && Objects.equal(positions, that.positions);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields equals compares, so equal walls hash alike.
    return Objects.hashCode(super.hashCode(), id, name, positions);
  }

  @Override
  public String toString() {
    // Each position prints through MonitorPosition's own toString.
    return MoreObjects.toStringHelper(MonitorWall.class)
        .add("id", id)
        .add("name", name)
        .add("positions", positions)
        .add("super", super.toString())
        .omitNullValues()
        .toString();
  }

  public static Builder builder() {
    return new Builder();
  }

  public static Builder builder(MonitorWall copy) {
    return new Builder(copy);
  }
}
