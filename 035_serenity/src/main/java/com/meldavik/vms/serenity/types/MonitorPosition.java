/*
 * Models one monitor's placement as an immutable resource holding a monitor id and x and y
 * coordinates, on top of the shared SerenityResource metadata, plus a Patch type for partial
 * updates. Jackson creates instances through the annotated constructor, and code creates them
 * through Builder, whose build() ends in that same constructor, so the non-null checks apply on
 * both paths. FieldEnum gives generic code each property's JSON name, Java type, getter and
 * read/write mode. Patch carries only x and y, the two fields FieldEnum marks RW, and records
 * which of them were supplied as keys in the set held by SerenityPatch.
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
 * Describes the position of a monitor
 *
 * @see SerenityResource
 */
public class MonitorPosition extends SerenityResource {

  /**
   * JSON property names used by FieldEnum and by the Patch key bookkeeping; the Jackson
   * annotations repeat them as literals, so changing one here alone would make recorded patch keys
   * and serialized names disagree.
   */
  public static final class Field {
    public static final String MONITOR_ID = "monitor_id";
    public static final String X = "x";
    public static final String Y = "y";
  }

  /**
   * Each constant binds a JSON name, a declared Java type, a getter reference and an access mode;
   * monitor_id is read-only (R) while x and y are RW.
   */
  public enum FieldEnum implements SerenityField<MonitorPosition> {
    MONITOR_ID(
        MonitorPosition.Field.MONITOR_ID,
        String.class,
        MonitorPosition::getMonitorId,
        SerenityField.ReadWriteEnum.R),
    X(MonitorPosition.Field.X, Double.class, MonitorPosition::getX, SerenityField.ReadWriteEnum.RW),
    Y(
        MonitorPosition.Field.Y,
        Double.class,
        MonitorPosition::getY,
        SerenityField.ReadWriteEnum.RW);

    private String name;
    private Class<?> type;
    /**
     * Getter reference used to read this field from any MonitorPosition; for X it returns getX()
     * as an Object.
     */
    private Function<MonitorPosition, Object> accessor;
    private SerenityField.ReadWriteEnum rw;

    FieldEnum(
        String name,
        Class<?> type,
        Function<MonitorPosition, Object> accessor,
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
    public Function<MonitorPosition, Object> getAccessor() {
      return accessor;
    }

    @Override
    public SerenityField.ReadWriteEnum getReadWrite() {
      return rw;
    }
  }

  /**
   * A field counts as supplied only when its name is in the patch keys, so a key with a null value
   * (an explicit null) can be told apart from a key that never arrived.
   */
  public static class Patch extends SerenityPatch {

    private Double x;
    private Double y;

    /**
     * Jackson entry point: starts with an empty key set, and each incoming JSON property then
     * passes through setX, setY or setUnknown, which record its key.
     */
    @JsonCreator
    protected Patch() {
      super(new HashSet<>());
    }

    public Patch(Set<String> patchKeys, Double x, Double y) {
      super(patchKeys);
      this.x = x;
      this.y = y;
    }

    /**
     * The key is recorded before the value is stored, so setX(null) still marks x as supplied.
     */
    @JsonProperty("x")
    public Patch setX(Double x) {
      addKey(Field.X);
      this.x = x;
      return this;
    }

    @JsonProperty("y")
    public Patch setY(Double y) {
      addKey(Field.Y);
      this.y = y;
      return this;
    }

    public boolean isXSet() {
      return isSet(Field.X);
    }

    /**
     * Pairs the stored value with whether "x" is among the patch keys, letting callers tell an
     * unset x from one set to null.
     */
    public OptionallySet<Double> getX() {
      return OptionallySet.of(x, isSet(Field.X));
    }

    public boolean isYSet() {
      return isSet(Field.Y);
    }

    public OptionallySet<Double> getY() {
      return OptionallySet.of(y, isSet(Field.Y));
    }

    /**
     * The x and y setters always add their key; for example builder().x(1.5).build() yields keys
     * {"x"}, so getX() reports set with 1.5 and getY() reports not set.
     */
    public static class Builder {
      private Set<String> patchKeys = new HashSet<>();
      private Double x;
      private Double y;

      public Builder() {}

      /**
       * Copies the keys and values; orElse(null) reads each value or null, and the copied key set
       * decides whether that field stays supplied.
       */
      public Builder(Patch original) {
        this.addPatchKeys(original.getPatchKeys());
        this.x = original.getX().orElse(null);
        this.y = original.getY().orElse(null);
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
        patchKeys.clear();
        return this;
      }

      public Builder x(Double x) {
        this.addPatchKeys(Field.X);
        this.x = x;
        return this;
      }

      public Builder y(Double y) {
        this.addPatchKeys(Field.Y);
        this.y = y;
        return this;
      }

      public Patch build() {
        return new Patch(patchKeys, x, y);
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
      return super.equals(that) && Objects.equal(x, that.x) && Objects.equal(y, that.y);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(super.hashCode(), x, y);
    }

    @Override
    public String toString() {
      // omitNullValues drops a null x or y, so an explicit null and an unsupplied field print
      // alike in these entries.
      return MoreObjects.toStringHelper(Patch.class)
          .add("x", x)
          .add("y", y)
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
     * Hands both values to the callback under their JSON names, nulls included; the value alone
     * does not show whether the field was supplied.
     */
    @Override
    protected void serializeHelper(BiConsumer<String, Object> out) {
      out.accept("x", x);
      out.accept("y", y);
    }

    /**
     * Any JSON property other than x and y is recorded as a patch key while its value is dropped,
     * so the key set can hold names that no setter here uses.
     */
    @JsonAnySetter
    protected void setUnknown(String key, Object value) {
      this.addKey(key);
    }
  }

  /**
   * All three are non-null once construction succeeds.
   */
  private final String monitorId;
  private final Double x;
  private final Double y;

  @JsonCreator
  public MonitorPosition(
      @JsonProperty("_type") ResourceTypeEnum resourceType,
      @JsonProperty("_last_modified") DateTime lastModified,
      @JsonProperty("_system_id") String systemId,
      @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links")
          ImmutableMap<SerenityRelationEnum, URI> links,
      @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
      @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
      @JsonProperty("_trash") Boolean trash,
      @JsonProperty("monitor_id") String monitorId,
      @JsonProperty("x") Double x,
      @JsonProperty("y") Double y) {
    super(resourceType, lastModified, systemId, links, embedded, limits, trash);
    // The base constructor runs first, then monitorId, x and y are checked in that order; the
    // first null throws NullPointerException with its message, so a builder given only monitorId
    // fails on x.
    Preconditions.checkNotNull(monitorId, "monitorId (String) is a required field");
    this.monitorId = monitorId;
    Preconditions.checkNotNull(x, "x (Double) is a required field");
    this.x = x;
    Preconditions.checkNotNull(y, "y (Double) is a required field");
    this.y = y;
  }

  /** the id of a monitor in a wall */
  @JsonProperty("monitor_id")
  public String getMonitorId() {
    return monitorId;
  }
  /** monitor x position */
  @JsonProperty("x")
  public Double getX() {
    return x;
  }
  /** monitor y position */
  @JsonProperty("y")
  public Double getY() {
    return y;
  }

  public static class Builder {
    /**
     * Defaults to MONITOR_POSITION, so built objects carry this type without a call to the
     * protected resourceType setter.
     */
    private ResourceTypeEnum resourceType = ResourceTypeEnum.MONITOR_POSITION;
    private DateTime lastModified;
    private String systemId;
    private Map<SerenityRelationEnum, URI> links = new HashMap<>();
    private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
    private Map<String, SerenityResource> limits = new HashMap<>();
    private Boolean trash;
    private String monitorId;
    private Double x;
    private Double y;

    public Builder() {}

    /**
     * Copies every field of an existing position so a changed copy can be built; map entries go
     * into the builder's own HashMaps, so later add or remove calls change only the builder.
     */
    public Builder(MonitorPosition original) {
      this.resourceType = original.getResourceType();
      this.lastModified = original.getLastModified().orElse(null);
      this.systemId = original.getSystemId().orElse(null);
      this.addLinks(original.getLinks());
      this.addEmbedded(original.getEmbedded());
      this.addLimits(original.getLimits());
      this.trash = original.isTrash().orElse(null);
      this.monitorId = original.getMonitorId();
      this.x = original.getX();
      this.y = original.getY();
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

    public Builder monitorId(String monitorId) {
      this.monitorId = monitorId;
      return this;
    }

    public Builder x(Double x) {
      this.x = x;
      return this;
    }

    public Builder y(Double y) {
      this.y = y;
      return this;
    }

    /**
     * Replaces all links: the map is cleared first, then each link is put under its relation, so
     * for two links with the same rel the later href is kept.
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

    public MonitorPosition build() {
      // Links and limits are snapshotted with ImmutableMap.copyOf, which throws
      // NullPointerException on a null key or value, and later builder edits to them don't reach
      // the built object.
      return new MonitorPosition(
          resourceType,
          lastModified,
          systemId,
          ImmutableMap.copyOf(links),
          embedded,
          ImmutableMap.copyOf(limits),
          trash,
          monitorId,
          x,
          y);
    }
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof MonitorPosition)) {
      return false;
    }
    MonitorPosition that = (MonitorPosition) other;
    // Adds monitorId, x and y to the base comparison; Double equality goes through equals, so 0.0
    // and -0.0 differ while NaN equals NaN.
    return super.equals(that)
        && Objects.equal(monitorId, that.monitorId)
        && Objects.equal(x, that.x)
        && Objects.equal(y, that.y);
  }

  @Override
  public int hashCode() {
    // Combines the base hash with the same three fields equals compares, so equal positions hash
    // alike.
    return Objects.hashCode(super.hashCode(), monitorId, x, y);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(MonitorPosition.class)
        .add("monitorId", monitorId)
        .add("x", x)
        .add("y", y)
        .add("super", super.toString())
        .omitNullValues()
        .toString();
  }

  public static Builder builder() {
    return new Builder();
  }

  public static Builder builder(MonitorPosition copy) {
    return new Builder(copy);
  }
}
