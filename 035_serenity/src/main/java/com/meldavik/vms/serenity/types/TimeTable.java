/*
 * Models a time table resource as an immutable value with a required id and name, optional weekly
 * time ranges and optional start and end dates, on top of the common resource fields handed to
 * SerenityResource. Jackson builds instances through the annotated constructor, which rejects a
 * missing id or name, and reads them back through the annotated getters. Builder gathers the same
 * values mutably, optionally starting from an existing table, and build() freezes the link and
 * limit maps before calling that constructor. Patch carries a partial change that records which
 * keys were set, so a name set to null can be told apart from a name left untouched.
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
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * Definition of a time table.
 */
public class TimeTable extends SerenityResource {

  /**
   * JSON property names used by the constructor and getter annotations, FieldEnum and Patch;
   * Patch.serializeHelper writes the literal "name" instead, so renaming NAME here does not change
   * that output.
   */
  public static final class Field {

    public static final String ID = "id";

    public static final String NAME = "name";

    public static final String WEEKLY_TIME_RANGES = "weekly_time_ranges";

    public static final String START_DATE = "start_date";

    public static final String END_DATE = "end_date";
  }

  /**
   * Describes each field for generic code working through SerenityField: the accessor reads the
   * value from a table and rw says whether it may be written. NAME is the only RW entry, the same
   * single field that Patch can change. For the three optional fields the accessor returns an
   * Optional, while type names the wrapped class.
   */
  public enum FieldEnum implements SerenityField<TimeTable> {
    ID(Field.ID, String.class, TimeTable::getId, SerenityField.ReadWriteEnum.R),

    NAME(Field.NAME, String.class, TimeTable::getName, SerenityField.ReadWriteEnum.RW),

    WEEKLY_TIME_RANGES(Field.WEEKLY_TIME_RANGES, ImmutableList.class, TimeTable::getWeeklyTimeRanges,
        SerenityField.ReadWriteEnum.R),

    START_DATE(Field.START_DATE, DateTime.class, TimeTable::getStartDate, SerenityField.ReadWriteEnum.R),

    END_DATE(Field.END_DATE, DateTime.class, TimeTable::getEndDate, SerenityField.ReadWriteEnum.R);

    // instance fields
    private String name;
    private Class<?> type;
    private Function<TimeTable, Object> accessor;
    private SerenityField.ReadWriteEnum rw;

    FieldEnum(String name, Class<?> type, Function<TimeTable, Object> accessor, SerenityField.ReadWriteEnum rw) {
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
    public Function<TimeTable, Object> getAccessor() {
      return accessor;
    }

    @Override
    public SerenityField.ReadWriteEnum getReadWrite() {
      return rw;
    }
  }

  /**
   * The key set held by SerenityPatch, not the stored value, decides whether the name counts as
   * present.
   */
  public static class Patch extends SerenityPatch {

    // instance fields
    private String name;

    /**
     * Jackson starts from an empty key set, and setName and setUnknown add keys as properties
     * arrive, so only properties present in the JSON body count as set.
     */
    @JsonCreator
    protected Patch() {
      super(new HashSet<>());
    }

    /**
     * name is stored even when NAME is not among patchKeys, and getName then reports it as unset.
     */
    public Patch(Set<String> patchKeys, String name) {
      super(patchKeys);
      this.name = name;
    }

    @JsonProperty(Field.NAME)
    public Patch setName(String name) {
      // Recording the key is what lets a JSON null name count as set rather than absent.
      addKey(Field.NAME);
      this.name = name;
      return this;
    }

    public boolean isNameSet() {
      return isSet(Field.NAME);
    }

    public OptionallySet<String> getName() {
      // Pairs the stored value with whether NAME was set, so callers can tell "set to null" from
      // "not set".
      return OptionallySet.of(name, isSet(Field.NAME));
    }

    public static class Builder {

      private Set<String> patchKeys = new HashSet<>();

      private String name;

      public Builder() {
      }

      /**
       * Starts from the original patch's keys and name, so further calls edit a copy instead of
       * the original.
       */
      public Builder(Patch original) {
        addPatchKeys(original.getPatchKeys());
        name = original.getName().orElse(null);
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

      public Builder name(String name) {
        // Adds the NAME key even for a null argument, so the built patch reports the name as set
        // to null.
        addPatchKeys(Field.NAME);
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
      return super.equals(that) &&
          Objects.equal(this.name, that.name);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(super.hashCode(), name);
    }

    @Override
    public String toString() {
      // omitNullValues drops a null name, so a patch setting name to null prints like one that
      // leaves it unset, apart from what super.toString shows.
      return MoreObjects.toStringHelper(Patch.class)
          .add(Field.NAME, name)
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

    @Override
    protected void serializeHelper(BiConsumer<String, Object> out) {
      out.accept("name", name);
    }

    @JsonAnySetter
    protected void setUnknown(String key, Object value) {
      addKey(key);
    }
  }

  // instance fields
  private final String id;

  private final String name;

  /**
   * Null rather than an empty list when absent; the getter wraps it in Optional.
   */
  private final ImmutableList<TimeRange> weeklyTimeRanges;

  private final DateTime startDate;

  private final DateTime endDate;

  /**
   * Jackson entry point and the only path Builder.build() uses; the first seven parameters go to
   * SerenityResource unchanged, a null id or name throws NullPointerException with the given
   * message, and the last three fields may be null.
   */
  @JsonCreator
  public TimeTable(@JsonProperty("_type") ResourceTypeEnum resourceType,
      @JsonProperty("_last_modified") DateTime lastModified,
      @JsonProperty("_system_id") String systemId,
      @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
      @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
      @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
      @JsonProperty("_trash") Boolean trash,
      @JsonProperty(Field.ID) String id,
      @JsonProperty(Field.NAME) String name,
      @JsonProperty(Field.WEEKLY_TIME_RANGES) ImmutableList<TimeRange> weeklyTimeRanges,
      @JsonProperty(Field.START_DATE) DateTime startDate,
      @JsonProperty(Field.END_DATE) DateTime endDate) {
    super(resourceType, lastModified, systemId, links, embedded, limits, trash);
    Preconditions.checkNotNull(id, "id (String) is a required field");
    this.id = id;
    Preconditions.checkNotNull(name, "name (String) is a required field");
    this.name = name;
    this.weeklyTimeRanges = weeklyTimeRanges;
    this.startDate = startDate;
    this.endDate = endDate;
  }

  @JsonProperty(Field.ID)
  public String getId() {
    return id;
  }

  @JsonProperty(Field.NAME)
  public String getName() {
    return name;
  }

  /**
   * Definition of weekly time ranges.
   */
  @JsonProperty(Field.WEEKLY_TIME_RANGES)
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<ImmutableList<TimeRange>> getWeeklyTimeRanges() {
    return Optional.ofNullable(weeklyTimeRanges);
  }

  /**
   * The first day the table applies; it applies from the start when absent.
   */
  @JsonProperty(Field.START_DATE)
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<DateTime> getStartDate() {
    return Optional.ofNullable(startDate);
  }

  /**
   * When the table stops applying; it applies without end when absent.
   */
  @JsonProperty(Field.END_DATE)
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<DateTime> getEndDate() {
    return Optional.ofNullable(endDate);
  }

  /**
   * Setters overwrite and return the builder for chaining; id and name are checked only when
   * build() reaches the constructor, so a builder missing either fails there.
   */
  public static class Builder {

    /**
     * Defaults to TIME_TABLE so built tables carry that type without the caller setting it; the
     * protected setter keeps changing it to subclasses and same-package code.
     */
    private ResourceTypeEnum resourceType = ResourceTypeEnum.TIME_TABLE;

    private DateTime lastModified;

    private String systemId;

    private Map<SerenityRelationEnum, URI> links = new HashMap<>();

    private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();

    private Map<String, SerenityResource> limits = new HashMap<>();

    private Boolean trash;

    private String id;

    private String name;

    private ImmutableList<TimeRange> weeklyTimeRanges;

    private DateTime startDate;

    private DateTime endDate;

    public Builder() {
    }

    public Builder(TimeTable original) {
      resourceType = original.getResourceType();
      lastModified = original.getLastModified().orElse(null);
      systemId = original.getSystemId().orElse(null);
      // Links, embedded and limits are merged into this builder's own HashMaps, so later add,
      // remove or clear calls leave the original's maps alone.
      addLinks(original.getLinks());
      addEmbedded(original.getEmbedded());
      addLimits(original.getLimits());
      trash = original.isTrash().orElse(null);
      id = original.getId();
      name = original.getName();
      weeklyTimeRanges = original.getWeeklyTimeRanges().orElse(null);
      startDate = original.getStartDate().orElse(null);
      endDate = original.getEndDate().orElse(null);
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

    /**
     * A HashMap keeps one URI per relation, so adding an existing relation replaces its URI.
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

    public Builder weeklyTimeRanges(ImmutableList<TimeRange> weeklyTimeRanges) {
      this.weeklyTimeRanges = weeklyTimeRanges;
      return this;
    }

    public Builder startDate(DateTime startDate) {
      this.startDate = startDate;
      return this;
    }

    public Builder endDate(DateTime endDate) {
      this.endDate = endDate;
      return this;
    }

    /**
     * Replaces rather than merges: a null collection throws before anything is cleared, then each
     * link is put by its rel, so the later of two links with the same rel wins, e.g. [(r, a), (r,
     * b)] leaves only r -> b.
     */
    public Builder links(Collection<SerenityLink> links) {
      Preconditions.checkNotNull(links);
      this.links.clear();
      links.forEach(link -> {
        URI uri = this.links.put(link.getRel(), link.getHref());
      });
      return this;
    }

    public TimeTable build() {
      // ImmutableMap.copyOf freezes links and limits and throws NullPointerException on a null key
      // or value; embedded goes in as the builder's HashMap, matching the constructor's Map
      // parameter.
      return new TimeTable(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded,
          ImmutableMap.copyOf(limits), trash, id, name, weeklyTimeRanges, startDate, endDate);
    }
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof TimeTable)) {
      return false;
    }
    TimeTable that = (TimeTable) other;
    // Uses instanceof, so a subclass instance can equal a TimeTable; SerenityResource's state and
    // all five own fields must match, with null equal to null.
    return super.equals(that) &&
        Objects.equal(this.id, that.id) &&
        Objects.equal(this.name, that.name) &&
        Objects.equal(this.weeklyTimeRanges, that.weeklyTimeRanges) &&
        Objects.equal(this.startDate, that.startDate) &&
        Objects.equal(this.endDate, that.endDate);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(super.hashCode(), id, name, weeklyTimeRanges, startDate, endDate);
  }

  @Override
  public String toString() {
    // omitNullValues hides absent optional fields; weeklyTimeRanges, startDate and endDate print
    // under their Java names, not the JSON ones.
    return MoreObjects.toStringHelper(TimeTable.class)
        .add(Field.ID, id)
        .add(Field.NAME, name)
        .add("weeklyTimeRanges", weeklyTimeRanges)
        .add("startDate", startDate)
        .add("endDate", endDate)
        .add("super", super.toString())
        .omitNullValues()
        .toString();
  }

  public static Builder builder() {
    return new Builder();
  }

  public static Builder builder(TimeTable copy) {
    return new Builder(copy);
  }
}
