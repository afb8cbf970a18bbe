/*
 * Clip is an immutable resource describing one stretch of recorded data. Its required fields are a
 * data source id, start and end times, an event record type and a type string; the rest are
 * optional. Jackson builds it through the annotated constructor, and deserializers built from
 * Rel.util read the "_links" and "_embedded" keys. Builder collects values in mutable fields, and
 * build() passes them to that same constructor, so its required-field checks apply on both paths.
 * Length limits are not enforced on construction: callers must call validate() themselves.
 */
package com.meldavik.vms.serenity.types;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_EMPTY;
import static com.meldavik.vms.serenity.SerenityField.ReadWriteEnum.R;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.BadRequest;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkLength;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.EmbedDeserializer;
import com.meldavik.vms.serenity.RelsDeserializer;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRel;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

public class Clip extends SerenityResource {

  /**
   * Link relations a clip can carry. Both point at ResourceTypeEnum.NONE and allow only READ.
   */
  public enum Rel implements SerenityRel {
    SNAPSHOTS("/meldavik/rel/snapshots", ResourceTypeEnum.NONE, CrudOperationEnum.READ),
    RECORDED_DATA("/meldavik/rel/recorded_data", ResourceTypeEnum.NONE, CrudOperationEnum.READ),
    ;

    /**
     * Enum static fields are initialised after the constants, so values() already holds both rels
     * here. The two deserializers below reuse this same lookup.
     */
    private static final EnumUtil<Rel> util = new EnumUtil<>(Rel.values());

    private String rel;
    private ResourceTypeEnum relType;
    private CrudOperationEnum crud;

    Rel(String rel, ResourceTypeEnum relType, CrudOperationEnum crud) {
      this.rel = rel;
      this.relType = relType;
      this.crud = crud;
    }

    /**
     * Returns the relation path rather than the constant name, so any text built from a Rel shows
     * the path.
     */
    @Override
    public String toString() {
      return rel;
    }

    @Override
    public ResourceTypeEnum getRelationResourceType() {
      return this.relType;
    }

    @Override
    public CrudOperationEnum getCrudOperationEnum() {
      return crud;
    }

    public static Optional<Rel> fromString(String value) {
      return util.toEnum(value);
    }
  }

  @SuppressWarnings("unused")
  public static class RelDeserializer extends RelsDeserializer<Rel> {

    private static final long serialVersionUID = 1L;

    public RelDeserializer() {
      super(Rel.util);
    }

  }

  @SuppressWarnings("unused")
  public static class EmbedRelDeserializer extends EmbedDeserializer<Rel> {

    private static final long serialVersionUID = 1L;

    public EmbedRelDeserializer() {
      super(Rel.util);
    }

  }

  /**
   * These JSON property names are shared by the constructor, the getters, FieldEnum and the error
   * field names in validate(). Changing one renames that field everywhere on the wire.
   */
  public static final class Field {
    public static final String DATA_INTERFACES = "data_interfaces";
    public static final String DATA_SOURCE_ID = "data_source_id";
    public static final String DATA_SOURCE_NAME = "data_source_name";
    public static final String DATA_STORAGE_ID = "data_storage_id";
    public static final String END_TIME = "end_time";
    public static final String EVENT = "event";
    public static final String FRAMERATE = "framerate";
    public static final String SOURCE_DATA_STORAGE_ID = "source_data_storage_id";
    public static final String START_TIME = "start_time";
    public static final String TYPE = "type";
  }

  /**
   * Neither the constructor nor Builder applies this value. A clip built without a framerate keeps
   * null, and the default is reachable only through getDefaults().
   */
  public static final class Defaults {
    public static final RecordFramerateEnum FRAMERATE = RecordFramerateEnum.NORMAL;
  }

  /**
   * Every entry is read-only (R). For optional fields the accessor yields an Optional wrapping a
   * value of the declared type, not the bare value. For example, DATA_INTERFACES returns
   * Optional<ImmutableList>.
   */
  public enum FieldEnum implements SerenityField<Clip> {
    DATA_INTERFACES(Field.DATA_INTERFACES, ImmutableList.class, Clip::getDataInterfaces, R),
    DATA_SOURCE_ID(Field.DATA_SOURCE_ID, String.class, Clip::getDataSourceId, R),
    DATA_SOURCE_NAME(Field.DATA_SOURCE_NAME, String.class, Clip::getDataSourceName, R),
    DATA_STORAGE_ID(Field.DATA_STORAGE_ID, String.class, Clip::getDataStorageId, R),
    END_TIME(Field.END_TIME, DateTime.class, Clip::getEndTime, R),
    EVENT(Field.EVENT, RecordType.class, Clip::getEvent, R),
    FRAMERATE(Field.FRAMERATE, RecordFramerateEnum.class, Clip::getFramerate, R),
    SOURCE_DATA_STORAGE_ID(Field.SOURCE_DATA_STORAGE_ID, String.class, Clip::getSourceDataStorageId, R),
    START_TIME(Field.START_TIME, DateTime.class, Clip::getStartTime, R),
    TYPE(Field.TYPE, String.class, Clip::getType, R),
    ;

    private String name;
    private Class<?> type;
    private Function<Clip,Object> accessor;
    private ReadWriteEnum rw;

    FieldEnum(String name, Class<?> type, Function<Clip, Object> accessor, ReadWriteEnum rw) {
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
    public Function<Clip, Object> getAccessor() {
      return accessor;
    }

    @Override
    public ReadWriteEnum getReadWrite() {
      return rw;
    }
  }

  /**
   * Fields that the constructor does not null-check may hold null; their getters wrap them in
   * Optional.
   */
  private final ImmutableList<DataInterface> dataInterfaces;
  private final String dataSourceId;
  private final String dataSourceName;
  private final String dataStorageId;
  private final DateTime endTime;
  private final RecordType event;
  private final RecordFramerateEnum framerate;
  private final String sourceDataStorageId;
  private final DateTime startTime;
  private final String type;

  /**
   * Base resource fields go to the superclass first, then this class's fields are stored.
   * Preconditions.checkNotNull throws NullPointerException with the quoted message when a required
   * field is missing. For example, JSON without start_time fails here during deserialization.
   * Optional fields are stored as given, including null.
   */
  @JsonCreator
  public Clip(
    @JsonProperty("_type") ResourceTypeEnum resourceType,
    @JsonProperty("_last_modified") DateTime lastModified,
    @JsonProperty("_system_id") String systemId,
    @JsonProperty("_tenant_id") String tenantId,
    @JsonDeserialize(using=RelDeserializer.class) @JsonProperty("_links")
    ImmutableMap<SerenityRel, URI> links,
    @JsonDeserialize(using=EmbedRelDeserializer.class) @JsonProperty("_embedded")
    Map<SerenityRel, SerenityResource> embedded,
    @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
    @JsonProperty("_trash") Boolean trash,
    @JsonProperty(Field.DATA_INTERFACES) ImmutableList<DataInterface> dataInterfaces,
    @JsonProperty(Field.DATA_SOURCE_ID) String dataSourceId,
    @JsonProperty(Field.DATA_SOURCE_NAME) String dataSourceName,
    @JsonProperty(Field.DATA_STORAGE_ID) String dataStorageId,
    @JsonProperty(Field.END_TIME) DateTime endTime,
    @JsonProperty(Field.EVENT) RecordType event,
    @JsonProperty(Field.FRAMERATE) RecordFramerateEnum framerate,
    @JsonProperty(Field.SOURCE_DATA_STORAGE_ID) String sourceDataStorageId,
    @JsonProperty(Field.START_TIME) DateTime startTime,
    @JsonProperty(Field.TYPE) String type
  ) {
    super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
    this.dataInterfaces = dataInterfaces;
    this.dataSourceId = Preconditions.checkNotNull(dataSourceId, "dataSourceId (String) is a required field");
    this.dataSourceName = dataSourceName;
    this.dataStorageId = dataStorageId;
    this.endTime = Preconditions.checkNotNull(endTime, "endTime (DateTime) is a required field");
    this.event = Preconditions.checkNotNull(event, "event (RecordType) is a required field");
    this.framerate = framerate;
    this.sourceDataStorageId = sourceDataStorageId;
    this.startTime = Preconditions.checkNotNull(startTime, "startTime (DateTime) is a required field");
    this.type = Preconditions.checkNotNull(type, "type (String) is a required field");
  }

  /**
   * With NON_EMPTY, serialization can omit the property when the Optional is empty instead of
   * writing a null.
   */
  @JsonProperty(Field.DATA_INTERFACES)
  @JsonInclude(NON_EMPTY)
  public Optional<ImmutableList<DataInterface>> getDataInterfaces() {
    return Optional.ofNullable(dataInterfaces);
  }

  @JsonProperty(Field.DATA_SOURCE_ID)
  public String getDataSourceId() {
    return dataSourceId;
  }

  @JsonProperty(Field.DATA_SOURCE_NAME)
  @JsonInclude(NON_EMPTY)
  public Optional<String> getDataSourceName() {
    return Optional.ofNullable(dataSourceName);
  }

  @JsonProperty(Field.DATA_STORAGE_ID)
  @JsonInclude(NON_EMPTY)
  public Optional<String> getDataStorageId() {
    return Optional.ofNullable(dataStorageId);
  }

  @JsonProperty(Field.END_TIME)
  public DateTime getEndTime() {
    return endTime;
  }

  @JsonProperty(Field.EVENT)
  public RecordType getEvent() {
    return event;
  }

  @JsonProperty(Field.FRAMERATE)
  @JsonInclude(NON_EMPTY)
  public Optional<RecordFramerateEnum> getFramerate() {
    return Optional.ofNullable(framerate);
  }

  @JsonProperty(Field.SOURCE_DATA_STORAGE_ID)
  @JsonInclude(NON_EMPTY)
  public Optional<String> getSourceDataStorageId() {
    return Optional.ofNullable(sourceDataStorageId);
  }

  @JsonProperty(Field.START_TIME)
  public DateTime getStartTime() {
    return startTime;
  }

  @JsonProperty(Field.TYPE)
  public String getType() {
    return type;
  }

  /**
   * Starts with resourceType CLIP and three empty HashMaps, so an unset links, embedded or limits
   * becomes an empty map rather than null.
   */
  public static class Builder {
    private ResourceTypeEnum resourceType = ResourceTypeEnum.CLIP;
    private DateTime lastModified;
    private String systemId;
    private String tenantId;
    private Map<SerenityRel, URI> links = new HashMap<>();
    private Map<SerenityRel, SerenityResource> embedded = new HashMap<>();
    private Map<String, SerenityResource> limits = new HashMap<>();
    private Boolean trash;
    private ImmutableList<DataInterface> dataInterfaces;
    private String dataSourceId;
    private String dataSourceName;
    private String dataStorageId;
    private DateTime endTime;
    private RecordType event;
    private RecordFramerateEnum framerate;
    private String sourceDataStorageId;
    private DateTime startTime;
    private String type;

    public Builder() {}

    /**
     * Unwraps each Optional back to null so build() recreates the same state. The map contents are
     * copied with putAll into this builder's own HashMaps, so editing the builder's maps does not
     * touch the maps it copied from.
     */
    public Builder(Clip original) {
      this.resourceType = original.getResourceType();
      this.lastModified = original.getLastModified().orElse(null);
      this.systemId = original.getSystemId().orElse(null);
      this.tenantId = original.getTenantId().orElse(null);
      this.addLinks(original.getLinks());
      this.addEmbedded(original.getEmbedded());
      this.addLimits(original.getLimits());
      this.trash = original.isTrash().orElse(null);
      this.dataInterfaces = original.getDataInterfaces().orElse(null);
      this.dataSourceId = original.getDataSourceId();
      this.dataSourceName = original.getDataSourceName().orElse(null);
      this.dataStorageId = original.getDataStorageId().orElse(null);
      this.endTime = original.getEndTime();
      this.event = original.getEvent();
      this.framerate = original.getFramerate().orElse(null);
      this.sourceDataStorageId = original.getSourceDataStorageId().orElse(null);
      this.startTime = original.getStartTime();
      this.type = original.getType();
    }

    /**
     * Protected, so only subclasses and this package can replace the CLIP type tag.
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

    public Builder tenantId(String tenantId) {
      this.tenantId = tenantId;
      return this;
    }

    /**
     * Uses HashMap.put, so adding a rel that is already present replaces its URI.
     */
    public Builder addLinks(SerenityRel key, URI value) {
      this.links.put(key, value);
      return this;
    }

    public Builder addLinks(Map<SerenityRel, URI> links) {
      this.links.putAll(links);
      return this;
    }

    /**
     * Removing a key that is not present leaves the map unchanged.
     */
    public Builder removeLinks(SerenityRel key) {
      this.links.remove(key);
      return this;
    }

    public Builder clearLinks() {
      this.links.clear();
      return this;
    }

    public Builder addEmbedded(SerenityRel key, SerenityResource value) {
      this.embedded.put(key, value);
      return this;
    }

    public Builder addEmbedded(Map<SerenityRel, SerenityResource> embedded) {
      this.embedded.putAll(embedded);
      return this;
    }

    public Builder removeEmbedded(SerenityRel key) {
      this.embedded.remove(key);
      return this;
    }

    public Builder clearEmbedded() {
      this.embedded.clear();
      return this;
    }

    /**
     * Limits are keyed by plain strings, not by Rel, unlike links and embedded.
     */
    public Builder addLimits(String key, SerenityResource value) {
      this.limits.put(key, value);
      return this;
    }

    public Builder addLimits(Map<String, SerenityResource> limits) {
      this.limits.putAll(limits);
      return this;
    }

    public Builder removeLimits(String key) {
      this.limits.remove(key);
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

    /**
     * Pass null to clear the list; the getter then returns an empty Optional.
     */
    public Builder dataInterfaces(ImmutableList<DataInterface> dataInterfaces) {
      this.dataInterfaces = dataInterfaces;
      return this;
    }

    public Builder dataSourceId(String dataSourceId) {
      this.dataSourceId = dataSourceId;
      return this;
    }

    public Builder dataSourceName(String dataSourceName) {
      this.dataSourceName = dataSourceName;
      return this;
    }

    public Builder dataStorageId(String dataStorageId) {
      this.dataStorageId = dataStorageId;
      return this;
    }

    public Builder endTime(DateTime endTime) {
      this.endTime = endTime;
      return this;
    }

    public Builder event(RecordType event) {
      this.event = event;
      return this;
    }

    public Builder framerate(RecordFramerateEnum framerate) {
      this.framerate = framerate;
      return this;
    }

    public Builder sourceDataStorageId(String sourceDataStorageId) {
      this.sourceDataStorageId = sourceDataStorageId;
      return this;
    }

    public Builder startTime(DateTime startTime) {
      this.startTime = startTime;
      return this;
    }

    public Builder type(String type) {
      this.type = type;
      return this;
    }

    /**
     * Replaces every existing link rather than adding to them. If two links share a rel, the later
     * one in iteration order wins. For example, [(SNAPSHOTS,a), (SNAPSHOTS,b)] leaves SNAPSHOTS
     * mapped to b. A null collection fails the precondition before anything is cleared.
     */
    public Builder links(Collection<SerenityLink> links) {
      Preconditions.checkNotNull(links);
      this.links.clear();
      links.forEach((link) -> {
        this.links.put(link.getRel(), link.getHref());
      });
      return this;
    }

    /**
     * ImmutableMap.copyOf freezes links and limits and throws on any null key or value. Missing
     * required fields make the constructor throw. The builder stays usable, and each call creates
     * a new Clip.
     */
    public Clip build() {
      return new Clip(
        resourceType,
        lastModified,
        systemId,
        tenantId,
        ImmutableMap.copyOf(links),
        embedded,
        ImmutableMap.copyOf(limits),
        trash,
        dataInterfaces,
        dataSourceId,
        dataSourceName,
        dataStorageId,
        endTime,
        event,
        framerate,
        sourceDataStorageId,
        startTime,
        type
      );
    }
  }

  /**
   * Uses instanceof, so a subclass instance can compare equal when the inherited state and all ten
   * fields match. Objects.equal treats two nulls as equal.
   */
  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof Clip)) {
      return false;
    }
    Clip that = (Clip)other;
    return super.equals(that)
      && Objects.equal(dataInterfaces, that.dataInterfaces)
      && Objects.equal(dataSourceId, that.dataSourceId)
      && Objects.equal(dataSourceName, that.dataSourceName)
      && Objects.equal(dataStorageId, that.dataStorageId)
      && Objects.equal(endTime, that.endTime)
      && Objects.equal(event, that.event)
      && Objects.equal(framerate, that.framerate)
      && Objects.equal(sourceDataStorageId, that.sourceDataStorageId)
      && Objects.equal(startTime, that.startTime)
      && Objects.equal(type, that.type);
  }

  /**
   * Folds the inherited hash in with the same ten fields that equals compares, so equal clips
   * produce equal hashes.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(
      super.hashCode(),
      dataInterfaces,
      dataSourceId,
      dataSourceName,
      dataStorageId,
      endTime,
      event,
      framerate,
      sourceDataStorageId,
      startTime,
      type
    );
  }

  /**
   * omitNullValues drops unset optional fields from the text, and the inherited description is
   * appended last under "super".
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(Clip.class)
      .add("dataInterfaces", dataInterfaces)
      .add("dataSourceId", dataSourceId)
      .add("dataSourceName", dataSourceName)
      .add("dataStorageId", dataStorageId)
      .add("endTime", endTime)
      .add("event", event)
      .add("framerate", framerate)
      .add("sourceDataStorageId", sourceDataStorageId)
      .add("startTime", startTime)
      .add("type", type)
      .add("super", super.toString())
      .omitNullValues()
      .toString();
  }

  /**
   * Equivalent to new Builder(); the result starts empty apart from the CLIP resource type and the
   * empty maps.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Seeds a builder from an existing clip so a modified copy can be built without changing the
   * original.
   */
  public static Builder builder(Clip copy) {
    return new Builder(copy);
  }

  /**
   * Builds a new mutable map on each call, so callers may change it freely. It holds just one
   * entry: FRAMERATE mapped to NORMAL.
   */
  public static Map<FieldEnum, Object> getDefaults() {
    Map<FieldEnum, Object> defaults = new HashMap<>();
    defaults.put(FieldEnum.FRAMERATE, Defaults.FRAMERATE);
    return defaults;
  }

  /**
   * Checks the four free-text id and name fields against the bounds 0 and 1024, using BadRequest
   * as the error kind and the JSON field name as the label. Times, event and type are not
   * length-checked here.
   */
  public void validate() {
    checkLength(dataSourceId, 0, 1024, Field.DATA_SOURCE_ID, BadRequest);
    checkLength(dataSourceName, 0, 1024, Field.DATA_SOURCE_NAME, BadRequest);
    checkLength(dataStorageId, 0, 1024, Field.DATA_STORAGE_ID, BadRequest);
    checkLength(sourceDataStorageId, 0, 1024, Field.SOURCE_DATA_STORAGE_ID, BadRequest);
  }

  /**
   * Narrows the inherited getRelLink to this clip's Rel values so callers cannot pass another
   * resource's relation.
   */
  public Optional<URI> getLinkUri(Rel rel) {
    return this.getRelLink(rel);
  }

  /**
   * Returns the embedded resource stored under the rel. Call hasEmbedded first to tell a missing
   * entry apart from a found one.
   */
  public SerenityResource getEmbedded(Rel rel) {
    return this.embedded.get(rel);
  }

  /**
   * Checks for the key only, so it is true even when the stored resource is null.
   */
  public boolean hasEmbedded(Rel rel) {
    return this.embedded.containsKey(rel);
  }

}
