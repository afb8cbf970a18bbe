/*
 * Models a PTZ controller resource: ten optional values (lock state, lock expiry, the v-prefixed
 * values and x, y, z) on top of the shared resource fields. Jackson builds instances through the
 * annotated constructor, whose nested deserializers map "_links" and "_embedded" keys onto this
 * type's Rel constants, and writes them back through the Optional getters, skipping absent ones.
 * FieldEnum pairs each JSON name with its type, getter and read/write mode. The eight writable
 * fields reappear in Patch, which records which keys were sent so an explicit null differs from an
 * omitted field. Fluent Builders assemble both, optionally starting from an existing instance.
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
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.EmbedDeserializer;
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.RelsDeserializer;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRel;
import com.meldavik.vms.util.serialization.EnumUtil;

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
 * Every value field is final and set only by the constructor, so a changed controller is made by
 * copying it through builder(original) and building again.
 */
public class PtzController extends SerenityResource {

  /**
   * The relations of a PTZ controller, besides the shared ones (self, edit ...). The view box shares
   * the view object URI and is offered when the camera also zooms relatively.
   */
  public enum Rel implements SerenityRel {
    /**
     * Each constant pairs a relation path with the resource type it leads to and the operation it
     * stands for. REFRESH, VIEW_OBJECT, VIEW_BOX and both LINKED_PTZ entries lead to no resource
     * (NONE) and are updates, while PATTERNS, PRESETS and PTZLOCK are reads of their own resource
     * types.
     */
    REFRESH("/meldavik/rel/refresh", ResourceTypeEnum.NONE, CrudOperationEnum.UPDATE),
    VIEW_OBJECT("/meldavik/rel/view_object", ResourceTypeEnum.NONE, CrudOperationEnum.UPDATE),
    VIEW_BOX("/meldavik/rel/view_box", ResourceTypeEnum.NONE, CrudOperationEnum.UPDATE),
    PATTERNS("/meldavik/rel/ptz_patterns", ResourceTypeEnum.PTZ_PATTERNS, CrudOperationEnum.READ),
    PRESETS("/meldavik/rel/ptz_presets", ResourceTypeEnum.PTZ_PRESETS, CrudOperationEnum.READ),
    PTZLOCK("/meldavik/rel/ptz_lock", ResourceTypeEnum.PTZ_LOCK, CrudOperationEnum.READ),
    LINKED_PTZ_BOX("/meldavik/rel/linked_ptz_box", ResourceTypeEnum.NONE, CrudOperationEnum.UPDATE),
    LINKED_PTZ_POINT("/meldavik/rel/linked_ptz_point", ResourceTypeEnum.NONE, CrudOperationEnum.UPDATE);

    /**
     * Shared lookup table built once from all constants. fromString and both nested deserializers
     * go through it, so a constant added above is picked up by all three without further changes.
     */
    static final EnumUtil<Rel> util = new EnumUtil<>(values());

    private final String rel;
    private final ResourceTypeEnum relType;
    private final CrudOperationEnum crud;

    Rel(String rel, ResourceTypeEnum relType, CrudOperationEnum crud) {
      this.rel = rel;
      this.relType = relType;
      this.crud = crud;
    }

    /**
     * Returns the relation path, not the constant name, so REFRESH prints as
     * /meldavik/rel/refresh.
     */
    @Override
    public String toString() {
      return rel;
    }

    @Override
    public ResourceTypeEnum getRelationResourceType() {
      return relType;
    }

    @Override
    public CrudOperationEnum getCrudOperationEnum() {
      return crud;
    }

    /**
     * Delegates to the shared util. The Optional result means callers must handle a string that
     * matches no constant of this enum.
     */
    public static Optional<Rel> fromString(String value) {
      return util.toEnum(value);
    }
  }

  /**
   * Reads "_links" by this resource's own relations first, then the shared ones.
   */
  public static class RelDeserializer extends RelsDeserializer<Rel> {
    private static final long serialVersionUID = 1L;

    /**
     * Hands the base deserializer this type's Rel table, which is what lets link keys in a
     * PtzController payload become Rel constants.
     */
    public RelDeserializer() {
      super(Rel.util);
    }
  }

  public static class EmbedRelDeserializer extends EmbedDeserializer<Rel> {
    private static final long serialVersionUID = 1L;

    /**
     * Same table as RelDeserializer, applied to the keys of the "_embedded" map instead of
     * "_links".
     */
    public EmbedRelDeserializer() {
      super(Rel.util);
    }
  }

  /**
   * All ten value fields are nullable boxed types: null means the value was not supplied, and each
   * getter turns it into an empty Optional.
   */
  private final Integer lockExpireTime;

  private final Boolean locked;

  private final Integer vfocus;

  private final Integer viris;

  private final Integer vx;

  private final Integer vy;

  private final Integer vz;

  private final Integer x;

  private final Integer y;

  private final Integer z;

  public static final class Field {
    public static final String LOCK_EXPIRE_TIME = "lock_expire_time";
    public static final String LOCKED = "locked";
    public static final String VFOCUS = "vfocus";
    public static final String VIRIS = "viris";
    public static final String VX = "vx";
    public static final String VY = "vy";
    public static final String VZ = "vz";
    public static final String X = "x";
    public static final String Y = "y";
    public static final String Z = "z";
  }
  
  /**
   * LOCK_EXPIRE_TIME and LOCKED are read-only (R). The other eight are RW and are exactly the
   * fields Patch carries. Each accessor returns the getter's Optional rather than the bare value,
   * so reading X through getAccessor on a controller without x yields Optional.empty(), not null.
   */
  public enum FieldEnum implements SerenityField<PtzController> {
    LOCK_EXPIRE_TIME(PtzController.Field.LOCK_EXPIRE_TIME, Integer.class, PtzController::getLockExpireTime, ReadWriteEnum.R),
    LOCKED(PtzController.Field.LOCKED, Boolean.class, PtzController::isLocked, ReadWriteEnum.R),
    VFOCUS(PtzController.Field.VFOCUS, Integer.class, PtzController::getVfocus, ReadWriteEnum.RW),
    VIRIS(PtzController.Field.VIRIS, Integer.class, PtzController::getViris, ReadWriteEnum.RW),
    VX(PtzController.Field.VX, Integer.class, PtzController::getVx, ReadWriteEnum.RW),
    VY(PtzController.Field.VY, Integer.class, PtzController::getVy, ReadWriteEnum.RW),
    VZ(PtzController.Field.VZ, Integer.class, PtzController::getVz, ReadWriteEnum.RW),
    X(PtzController.Field.X, Integer.class, PtzController::getX, ReadWriteEnum.RW),
    Y(PtzController.Field.Y, Integer.class, PtzController::getY, ReadWriteEnum.RW),
    Z(PtzController.Field.Z, Integer.class, PtzController::getZ, ReadWriteEnum.RW);

    /**
     * Assigned once in the constructor and never changed afterwards.
     */
    private String name;
    private Class<?> type;
    private Function<PtzController, Object> accessor;
    private ReadWriteEnum rw;

    FieldEnum(String name, Class<?> type, Function<PtzController, Object> accessor, ReadWriteEnum rw) {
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
    public Function<PtzController, Object> getAccessor() {
      return accessor;
    }
    public ReadWriteEnum getReadWrite() {
      return rw;
    }
  }
  
  /**
   * Jackson calls this for each payload; properties missing from the JSON arrive as null and stay
   * null. The base resource receives the metadata plus the two rel-keyed maps, already converted
   * by RelDeserializer and EmbedRelDeserializer.
   */
  @JsonCreator
  public PtzController(
      @JsonProperty("_type") ResourceTypeEnum resourceType,
      @JsonProperty("_last_modified") DateTime lastModified,
      @JsonProperty("_system_id") String systemId,
      @JsonDeserialize(using = RelDeserializer.class)
      @JsonProperty("_links") ImmutableMap<SerenityRel, URI> links,
      @JsonDeserialize(using = EmbedRelDeserializer.class) @JsonProperty("_embedded") Map<SerenityRel, SerenityResource> embedded,
      @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
      @JsonProperty("_trash") Boolean trash,
      @JsonProperty(PtzController.Field.LOCK_EXPIRE_TIME) Integer lockExpireTime,
      @JsonProperty(PtzController.Field.LOCKED) Boolean locked,
      @JsonProperty(PtzController.Field.VFOCUS) Integer vfocus,
      @JsonProperty(PtzController.Field.VIRIS) Integer viris,
      @JsonProperty(PtzController.Field.VX) Integer vx,
      @JsonProperty(PtzController.Field.VY) Integer vy,
      @JsonProperty(PtzController.Field.VZ) Integer vz,
      @JsonProperty(PtzController.Field.X) Integer x,
      @JsonProperty(PtzController.Field.Y) Integer y,
      @JsonProperty(PtzController.Field.Z) Integer z) {
    super(resourceType, lastModified, systemId, links, embedded, limits, trash);
    this.lockExpireTime = lockExpireTime;
    this.locked = locked;
    this.vfocus = vfocus;
    this.viris = viris;
    this.vx = vx;
    this.vy = vy;
    this.vz = vz;
    this.x = x;
    this.y = y;
    this.z = z;
  }

  /**
   * NON_EMPTY leaves an absent Optional out of the written JSON, so a controller without a lock
   * expiry writes no lock_expire_time key instead of a null; the same annotation does this for
   * each getter below.
   */
  @JsonProperty(PtzController.Field.LOCK_EXPIRE_TIME)
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<Integer> getLockExpireTime() {
    return Optional.ofNullable(lockExpireTime);
  }
  @JsonProperty(PtzController.Field.LOCKED)
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<Boolean> isLocked() {
    return Optional.ofNullable(locked);
  }
  @JsonProperty(PtzController.Field.VFOCUS)
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<Integer> getVfocus() {
    return Optional.ofNullable(vfocus);
  }
  @JsonProperty(PtzController.Field.VIRIS)
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<Integer> getViris() {
    return Optional.ofNullable(viris);
  }
  @JsonProperty(PtzController.Field.VX)
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<Integer> getVx() {
    return Optional.ofNullable(vx);
  }
  @JsonProperty(PtzController.Field.VY)
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<Integer> getVy() {
    return Optional.ofNullable(vy);
  }
  @JsonProperty(PtzController.Field.VZ)
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<Integer> getVz() {
    return Optional.ofNullable(vz);
  }
  @JsonProperty(PtzController.Field.X)
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<Integer> getX() {
    return Optional.ofNullable(x);
  }
  @JsonProperty(PtzController.Field.Y)
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<Integer> getY() {
    return Optional.ofNullable(y);
  }
  @JsonProperty(PtzController.Field.Z)
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<Integer> getZ() {
    return Optional.ofNullable(z);
  }
  
  /**
   * Carries only the writable fields. Each value travels with a key set held by SerenityPatch: a
   * key present means the field was sent, even when its value is null, while a field with no key
   * was not sent.
   */
  public static class Patch
                extends SerenityPatch {

    private Integer vfocus;

    private Integer viris;

    private Integer vx;

    private Integer vy;

    private Integer vz;

    private Integer x;

    private Integer y;

    private Integer z;

    /**
     * Jackson starts from an empty key set and then calls the annotated setters for each property
     * present, so the keys end up naming the properties found in the JSON, with unknown ones added
     * by setUnknown.
     */
    @JsonCreator
    protected Patch() {
      super(new HashSet<String>());
    }

    /**
     * Values are stored as given and the key set goes to the base untouched; this constructor adds
     * no keys for the values it receives.
     */
    public Patch(Set<String> patchKeys,
                 Integer vfocus,
                 Integer viris,
                 Integer vx,
                 Integer vy,
                 Integer vz,
                 Integer x,
                 Integer y,
                 Integer z) {
      super(patchKeys);
      this.vfocus = vfocus;
      this.viris = viris;
      this.vx = vx;
      this.vy = vy;
      this.vz = vz;
      this.x = x;
      this.y = y;
      this.z = z;
    }
    /**
     * Recording the key before storing the value is what makes setVfocus(null) an explicit null,
     * distinct from never calling the setter; each setter below follows the same pattern.
     */
    @JsonProperty(PtzController.Field.VFOCUS)
    public Patch setVfocus(Integer vfocus) {
      addKey(PtzController.Field.VFOCUS);
      this.vfocus = vfocus;
      return this;
    }
    @JsonProperty(PtzController.Field.VIRIS)
    public Patch setViris(Integer viris) {
      addKey(PtzController.Field.VIRIS);
      this.viris = viris;
      return this;
    }
    @JsonProperty(PtzController.Field.VX)
    public Patch setVx(Integer vx) {
      addKey(PtzController.Field.VX);
      this.vx = vx;
      return this;
    }
    @JsonProperty(PtzController.Field.VY)
    public Patch setVy(Integer vy) {
      addKey(PtzController.Field.VY);
      this.vy = vy;
      return this;
    }
    @JsonProperty(PtzController.Field.VZ)
    public Patch setVz(Integer vz) {
      addKey(PtzController.Field.VZ);
      this.vz = vz;
      return this;
    }
    @JsonProperty(PtzController.Field.X)
    public Patch setX(Integer x) {
      addKey(PtzController.Field.X);
      this.x = x;
      return this;
    }
    @JsonProperty(PtzController.Field.Y)
    public Patch setY(Integer y) {
      addKey(PtzController.Field.Y);
      this.y = y;
      return this;
    }
    @JsonProperty(PtzController.Field.Z)
    public Patch setZ(Integer z) {
      addKey(PtzController.Field.Z);
      this.z = z;
      return this;
    }

    public boolean isVfocusSet() {
      return isSet(PtzController.Field.VFOCUS);
    }

    /**
     * Pairs the stored value with whether its key was recorded, so {"vfocus": null} and {} both
     * hold a null vfocus but differ in the set flag.
     */
    public OptionallySet<Integer> getVfocus() {
      return OptionallySet.of(vfocus, isSet(PtzController.Field.VFOCUS));
    }

    public boolean isVirisSet() {
      return isSet(PtzController.Field.VIRIS);
    }

    public OptionallySet<Integer> getViris() {
      return OptionallySet.of(viris, isSet(PtzController.Field.VIRIS));
    }

    public boolean isVxSet() {
      return isSet(PtzController.Field.VX);
    }

    public OptionallySet<Integer> getVx() {
      return OptionallySet.of(vx, isSet(PtzController.Field.VX));
    }

    public boolean isVySet() {
      return isSet(PtzController.Field.VY);
    }

    public OptionallySet<Integer> getVy() {
      return OptionallySet.of(vy, isSet(PtzController.Field.VY));
    }

    public boolean isVzSet() {
      return isSet(PtzController.Field.VZ);
    }

    public OptionallySet<Integer> getVz() {
      return OptionallySet.of(vz, isSet(PtzController.Field.VZ));
    }

    public boolean isXSet() {
      return isSet(PtzController.Field.X);
    }

    public OptionallySet<Integer> getX() {
      return OptionallySet.of(x, isSet(PtzController.Field.X));
    }

    public boolean isYSet() {
      return isSet(PtzController.Field.Y);
    }

    public OptionallySet<Integer> getY() {
      return OptionallySet.of(y, isSet(PtzController.Field.Y));
    }

    public boolean isZSet() {
      return isSet(PtzController.Field.Z);
    }

    public OptionallySet<Integer> getZ() {
      return OptionallySet.of(z, isSet(PtzController.Field.Z));
    }

    /**
     * Mirrors the Patch setters: each value method also records its key, while the key methods let
     * a caller mark fields as sent or not sent independently of the values.
     */
    public static class Builder {

      private Set<String> patchKeys = new HashSet<String>();
      private Integer vfocus;
      private Integer viris;
      private Integer vx;
      private Integer vy;
      private Integer vz;
      private Integer x;
      private Integer y;
      private Integer z;

      public Builder() {
      }

      /**
       * Keys are copied first, then each value through the OptionallySet's orElse(null), so the
       * copy starts from the original's keys and values.
       */
      public Builder(PtzController.Patch original) {
        addPatchKeys(original.getPatchKeys());
        this.vfocus = original.getVfocus().orElse(null);
        this.viris = original.getViris().orElse(null);
        this.vx = original.getVx().orElse(null);
        this.vy = original.getVy().orElse(null);
        this.vz = original.getVz().orElse(null);
        this.x = original.getX().orElse(null);
        this.y = original.getY().orElse(null);
        this.z = original.getZ().orElse(null);
      }

      /**
       * Adds a key without touching any value, so the built patch marks that field as sent with
       * whatever the builder holds, null if no value was given.
       */
      public PtzController.Patch.Builder addPatchKeys(String patchKeys) {
        this.patchKeys.add(patchKeys);
        return this;
      }

      public PtzController.Patch.Builder addPatchKeys(Collection<String> patchKeys) {
        this.patchKeys.addAll(patchKeys);
        return this;
      }

      /**
       * Drops the field from the keys handed to build while keeping its stored value; for example,
       * vx(5) followed by removePatchKeys("vx") still passes 5 for vx but without the vx key.
       */
      public PtzController.Patch.Builder removePatchKeys(String patchKeys) {
        this.patchKeys.remove(patchKeys);
        return this;
      }

      public PtzController.Patch.Builder clearPatchKeys() {
        this.patchKeys.clear();
        return this;
      }

      public PtzController.Patch.Builder vfocus(Integer vfocus) {
        addPatchKeys(PtzController.Field.VFOCUS);
        this.vfocus = vfocus;
        return this;
      }

      public PtzController.Patch.Builder viris(Integer viris) {
        addPatchKeys(PtzController.Field.VIRIS);
        this.viris = viris;
        return this;
      }

      public PtzController.Patch.Builder vx(Integer vx) {
        addPatchKeys(PtzController.Field.VX);
        this.vx = vx;
        return this;
      }

      public PtzController.Patch.Builder vy(Integer vy) {
        addPatchKeys(PtzController.Field.VY);
        this.vy = vy;
        return this;
      }

      public PtzController.Patch.Builder vz(Integer vz) {
        addPatchKeys(PtzController.Field.VZ);
        this.vz = vz;
        return this;
      }

      public PtzController.Patch.Builder x(Integer x) {
        addPatchKeys(PtzController.Field.X);
        this.x = x;
        return this;
      }

      public PtzController.Patch.Builder y(Integer y) {
        addPatchKeys(PtzController.Field.Y);
        this.y = y;
        return this;
      }

      public PtzController.Patch.Builder z(Integer z) {
        addPatchKeys(PtzController.Field.Z);
        this.z = z;
        return this;
      }

      /**
       * Passes the builder's key set and values straight to the Patch constructor.
       */
      public PtzController.Patch build() {
        return new PtzController.Patch(this.patchKeys, this.vfocus, this.viris, this.vx, this.vy, this.vz, this.x, this.y, this.z);
      }

    }

    /**
     * super.equals is checked first, so whatever the base class compares must also match before
     * the eight values are compared.
     */
    @Override
    public boolean equals(Object other) {
      if (this == other) {
        return true;
      }
      if (!(other instanceof PtzController.Patch)) {
        return false;
      }
      PtzController.Patch that = (PtzController.Patch) other;
      return super.equals(that) && Objects.equal(vfocus, that.vfocus) && Objects.equal(viris, that.viris) && Objects.equal(vx, that.vx) && Objects.equal(vy, that.vy) && Objects.equal(vz, that.vz) && Objects.equal(x, that.x) && Objects.equal(y, that.y) && Objects.equal(z, that.z);
    }

    @Override
    public int hashCode() {
      // Folds in super.hashCode so the hash stays consistent with equals, which also involves the
      // base.
      return Objects.hashCode(super.hashCode(), vfocus, viris, vx, vy, vz, x, y, z);
    }

    @Override
    public String toString() {
      // omitNullValues drops both unsent fields and fields sent as null, so the is...Set methods,
      // not this text, tell the two apart.
      return MoreObjects.toStringHelper(PtzController.Patch.class).add(PtzController.Field.VFOCUS, vfocus).add(PtzController.Field.VIRIS, viris).add(PtzController.Field.VX, vx).add(PtzController.Field.VY, vy).add(PtzController.Field.VZ, vz).add(PtzController.Field.X, x).add(PtzController.Field.Y, y).add(PtzController.Field.Z, z).add("super", super.toString()).omitNullValues().toString();
    }

    public static PtzController.Patch.Builder builder() {
      return new PtzController.Patch.Builder();
    }

    public static PtzController.Patch.Builder builder(PtzController.Patch original) {
      return new PtzController.Patch.Builder(original);
    }

    @Override
    protected void serializeHelper(BiConsumer<String, Object> out) {
      out.accept(PtzController.Field.VFOCUS, vfocus);
      out.accept(PtzController.Field.VIRIS, viris);
      out.accept(PtzController.Field.VX, vx);
      out.accept(PtzController.Field.VY, vy);
      out.accept(PtzController.Field.VZ, vz);
      out.accept(PtzController.Field.X, x);
      out.accept(PtzController.Field.Y, y);
      out.accept(PtzController.Field.Z, z);
    }

    // Unknown properties are recorded as patch keys; their values are discarded.
    @JsonAnySetter
    protected void setUnknown(String key, Object value) {
      addKey(key);
    }

  }

  /**
   * Collects values in mutable maps and nullable fields; nothing is checked until build.
   */
  public static class Builder {

    /**
     * Defaults to PTZ_CONTROLLER. The setter is protected, so only subclasses and code in this
     * package can change it.
     */
    private ResourceTypeEnum resourceType = ResourceTypeEnum.PTZ_CONTROLLER;
    private DateTime lastModified;
    private String systemId;
    private Map<SerenityRel, URI> links = new HashMap<>();
    private Map<SerenityRel, SerenityResource> embedded = new HashMap<>();
    private Map<String, SerenityResource> limits = new HashMap<>();
    private Boolean trash;
    private Integer lockExpireTime;
    private Boolean locked;
    private Integer vfocus;
    private Integer viris;
    private Integer vx;
    private Integer vy;
    private Integer vz;
    private Integer x;
    private Integer y;
    private Integer z;

    public Builder() {
    }

    /**
     * Copies every field of an existing controller, turning each Optional back into a nullable
     * value, so a caller can change a few fields and build a modified copy.
     */
    public Builder(PtzController original) {
      this.resourceType = original.getResourceType();
      this.lastModified = original.getLastModified().orElse(null);
      this.systemId = original.getSystemId().orElse(null);
      addLinks(original.getLinks());
      addEmbedded(original.getEmbedded());
      addLimits(original.getLimits());
      this.trash = original.isTrash().orElse(null);
      this.lockExpireTime = original.getLockExpireTime().orElse(null);
      this.locked = original.isLocked().orElse(null);
      this.vfocus = original.getVfocus().orElse(null);
      this.viris = original.getViris().orElse(null);
      this.vx = original.getVx().orElse(null);
      this.vy = original.getVy().orElse(null);
      this.vz = original.getVz().orElse(null);
      this.x = original.getX().orElse(null);
      this.y = original.getY().orElse(null);
      this.z = original.getZ().orElse(null);
    }

    protected PtzController.Builder resourceType(ResourceTypeEnum resourceType) {
      this.resourceType = resourceType;
      return this;
    }

    public PtzController.Builder lastModified(DateTime lastModified) {
      this.lastModified = lastModified;
      return this;
    }

    public PtzController.Builder systemId(String systemId) {
      this.systemId = systemId;
      return this;
    }

    /**
     * A later call with the same rel replaces the earlier URI, as a HashMap put does.
     */
    public PtzController.Builder addLinks(SerenityRel k, URI v) {
      this.links.put(k, v);
      return this;
    }

    public PtzController.Builder addLinks(Map<? extends SerenityRel, URI> links) {
      this.links.putAll(links);
      return this;
    }

    public PtzController.Builder removeLinks(SerenityRel links) {
      this.links.remove(links);
      return this;
    }

    public PtzController.Builder clearLinks() {
      this.links.clear();
      return this;
    }

    public PtzController.Builder addEmbedded(SerenityRel k, SerenityResource v) {
      this.embedded.put(k, v);
      return this;
    }

    public PtzController.Builder addEmbedded(Map<? extends SerenityRel, ? extends SerenityResource> embedded) {
      this.embedded.putAll(embedded);
      return this;
    }

    public PtzController.Builder removeEmbedded(SerenityRel embedded) {
      this.embedded.remove(embedded);
      return this;
    }

    public PtzController.Builder clearEmbedded() {
      this.embedded.clear();
      return this;
    }

    public PtzController.Builder addLimits(String k, SerenityResource v) {
      this.limits.put(k, v);
      return this;
    }

    public PtzController.Builder addLimits(Map<String, SerenityResource> limits) {
      this.limits.putAll(limits);
      return this;
    }

    public PtzController.Builder removeLimits(String limits) {
      this.limits.remove(limits);
      return this;
    }

    public PtzController.Builder clearLimits() {
      this.limits.clear();
      return this;
    }

    public PtzController.Builder trash(Boolean trash) {
      this.trash = trash;
      return this;
    }

    public PtzController.Builder lockExpireTime(Integer lockExpireTime) {
      this.lockExpireTime = lockExpireTime;
      return this;
    }

    public PtzController.Builder locked(Boolean locked) {
      this.locked = locked;
      return this;
    }

    public PtzController.Builder vfocus(Integer vfocus) {
      this.vfocus = vfocus;
      return this;
    }

    public PtzController.Builder viris(Integer viris) {
      this.viris = viris;
      return this;
    }

    public PtzController.Builder vx(Integer vx) {
      this.vx = vx;
      return this;
    }

    public PtzController.Builder vy(Integer vy) {
      this.vy = vy;
      return this;
    }

    public PtzController.Builder vz(Integer vz) {
      this.vz = vz;
      return this;
    }

    public PtzController.Builder x(Integer x) {
      this.x = x;
      return this;
    }

    public PtzController.Builder y(Integer y) {
      this.y = y;
      return this;
    }

    public PtzController.Builder z(Integer z) {
      this.z = z;
      return this;
    }

    /**
     * Replaces all links. checkNotNull throws NullPointerException on a null collection before
     * anything is cleared; then the map is emptied and refilled, and when two links share a rel,
     * the later one in iteration order wins.
     */
    public PtzController.Builder links(Collection<SerenityLink> links) {
      Preconditions.checkNotNull(links);
      this.links.clear();
      links.forEach(link -> {
          URI uri = this.links.put(link.getRel(), link.getHref());
      });
      return this;
    }

    public PtzController build() {
      // ImmutableMap.copyOf rejects null keys and values with NullPointerException, so a null rel,
      // URI or limit added earlier fails here rather than when it was added.
      return new PtzController(this.resourceType, this.lastModified, this.systemId, ImmutableMap.copyOf(this.links), this.embedded, ImmutableMap.copyOf(this.limits), this.trash, this.lockExpireTime, this.locked, this.vfocus, this.viris, this.vx, this.vy, this.vz, this.x, this.y, this.z);
    }

  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof PtzController)) {
      return false;
    }
    PtzController that = (PtzController) other;
    // Compares base state first, then all ten values, including the read-only lock fields that
    // Patch lacks.
    return super.equals(that) && Objects.equal(lockExpireTime, that.lockExpireTime) && Objects.equal(locked, that.locked) && Objects.equal(vfocus, that.vfocus) && Objects.equal(viris, that.viris) && Objects.equal(vx, that.vx) && Objects.equal(vy, that.vy) && Objects.equal(vz, that.vz) && Objects.equal(x, that.x) && Objects.equal(y, that.y) && Objects.equal(z, that.z);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(super.hashCode(), lockExpireTime, locked, vfocus, viris, vx, vy, vz, x, y, z);
  }

  @Override
  public String toString() {
    // omitNullValues hides any value the controller lacks; base fields appear nested under super.
    return MoreObjects.toStringHelper(PtzController.class).add("lockExpireTime", lockExpireTime).add(PtzController.Field.LOCKED, locked).add(PtzController.Field.VFOCUS, vfocus).add(PtzController.Field.VIRIS, viris).add(PtzController.Field.VX, vx).add(PtzController.Field.VY, vy).add(PtzController.Field.VZ, vz).add(PtzController.Field.X, x).add(PtzController.Field.Y, y).add(PtzController.Field.Z, z).add("super", super.toString()).omitNullValues().toString();
  }

  public static PtzController.Builder builder() {
    return new PtzController.Builder();
  }

  /**
   * Starts a builder pre-filled from original, which is how a changed copy of this immutable
   * resource is derived.
   */
  public static PtzController.Builder builder(PtzController original) {
    return new PtzController.Builder(original);
  }

}
