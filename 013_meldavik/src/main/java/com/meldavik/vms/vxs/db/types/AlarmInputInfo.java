/*
 * Maps one row of the alarm_input table to a JPA entity tied by device_id to an eagerly loaded
 * DeviceInfo parent. It has a required id, state and last-modified time, plus an optional ddid,
 * position, description, name and type. The nested Field enum lists each property's name, type,
 * optional and join flags and method references, so generic DbField code can read or write any of
 * them. Setters report the old value, the new value and the Field to the inherited modified method
 * before assigning. Builder supplies defaults for type and lastModified before the checking
 * constructor runs, shadow makes a copy with no id or parent, and merge copies chosen values from
 * another instance.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.serenity.types.AlarmInputTypeEnum;
import com.meldavik.vms.serenity.types.AlarmStateEnum;
import com.meldavik.vms.util.expressions.Operation;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;
import org.joda.time.DateTime;

@Entity
@Table(name = "alarm_input")
@BatchSize(size = 555)
public class AlarmInputInfo extends EntityWithDdid {

  /**
   * Optional constants match the getters that return Optional, so DDID's accessor yields an
   * Optional<String> while ID's yields the String itself. PARENT is the only join constant.
   */
  public enum Field implements DbField<AlarmInputInfo> {

    ALARM_INPUT_ID("alarmInputId", Long.class, true, false,
            AlarmInputInfo::getAlarmInputId, AlarmInputInfo::setAlarmInputId),
    ID("id", String.class, false, false,
            AlarmInputInfo::getId, AlarmInputInfo::setId),
    DDID("ddid", String.class, true, false,
            AlarmInputInfo::getDdid, AlarmInputInfo::setDdid),
    POSITIONAL_INDEX("positionalIndex", Integer.class, true, false,
            AlarmInputInfo::getPositionalIndex, AlarmInputInfo::setPositionalIndex),
    PARENT("parent", DeviceInfo.class, false, true,
            AlarmInputInfo::getParent, AlarmInputInfo::setParent),
    DESCRIPTION("description", String.class, true, false,
            AlarmInputInfo::getDescription, AlarmInputInfo::setDescription),
    NAME("name", String.class, true, false,
            AlarmInputInfo::getName, AlarmInputInfo::setName),
    STATE("state", AlarmStateEnum.class, false, false,
            AlarmInputInfo::getState, AlarmInputInfo::setState),
    TYPE("type", AlarmInputTypeEnum.class, true, false,
            AlarmInputInfo::getType, AlarmInputInfo::setType),
    LAST_MODIFIED("lastModified", DateTime.class, false, false,
            AlarmInputInfo::getLastModified, AlarmInputInfo::setLastModified);
    private final String name;
    private final Class<?> type;
    private final Function<AlarmInputInfo, Object> accessor;
    private final BiConsumer<AlarmInputInfo, Object> setter;
    private final boolean optional;
    private final boolean isJoin;

    /**
     * V is inferred from each setter reference and erased by the unchecked cast. A value of the
     * wrong type compiles but throws ClassCastException when the setter runs, for example an
     * Integer passed to NAME's setter.
     */
    private <V> Field(String name, Class<?> type, boolean optional, boolean isJoin, Function<AlarmInputInfo, Object> accessor, BiConsumer<AlarmInputInfo, V> setter) {
      this.name = name;
      this.type = type;
      this.optional = optional;
      this.isJoin = isJoin;
      this.accessor = accessor;
      this.setter = (BiConsumer<AlarmInputInfo, Object>) setter;
    }

    public String getName() {
      return this.name;
    }

    public Class<?> getType() {
      return this.type;
    }

    public boolean isOptional() {
      return this.optional;
    }

    public boolean isJoin() {
      return this.isJoin;
    }

    public Class<AlarmInputInfo> getEntityClass() {
      return AlarmInputInfo.class;
    }

    public Function<AlarmInputInfo, Object> getAccessor() {
      return this.accessor;
    }

    public BiConsumer<AlarmInputInfo, Object> getSetter() {
      return this.setter;
    }
  }

  /**
   * allocationSize 1 takes each new id directly from the sequence without reserving a block. The
   * id stays null until the row is persisted.
   */
  @Id
  @SequenceGenerator(name = "alarm_input_alarm_input_id_seq", sequenceName = "alarm_input_alarm_input_id_seq", allocationSize = 1)
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "alarm_input_alarm_input_id_seq")
  @Column(name = "alarm_input_id")
  private Long alarmInputId;

  private String id;

  private String ddid;

  @Column(name = "positional_index")
  private Integer positionalIndex;

  /**
   * Eager fetch loads the parent device along with each alarm input, so getParent and toString
   * receive a loaded DeviceInfo.
   */
  @BatchSize(size = 555)
  @JoinColumn(name = "device_id")
  @ManyToOne(fetch = FetchType.EAGER)
  private DeviceInfo parent;

  private String description;

  private String name;

  @Convert(converter = Converters.AlarmStateEnumConverter.class)
  private AlarmStateEnum state;

  @Convert(converter = Converters.AlarmInputTypeEnumConverter.class)
  private AlarmInputTypeEnum type;

  @Column(name = "last_modified")
  @Convert(converter = DateTimeConverter.class)
  private DateTime lastModified;

  /**
   * Runs no checks, so id, parent, state and lastModified can be null here. JPA loading needs this
   * constructor, and shadow uses it.
   */
  protected AlarmInputInfo() {}

  /**
   * id, parent, state and lastModified are checked in that order. With several of them missing,
   * the NullPointerException names the first, id. The other six values may be null.
   */
  public AlarmInputInfo(Long alarmInputId, String id, String ddid, Integer positionalIndex, DeviceInfo parent, String description, String name, AlarmStateEnum state, AlarmInputTypeEnum type, DateTime lastModified) {
    this.alarmInputId = alarmInputId;
    Preconditions.checkNotNull(id, "id (String) is a required field");
    this.id = id;
    this.ddid = ddid;
    this.positionalIndex = positionalIndex;
    Preconditions.checkNotNull(parent, "parent (DeviceInfo) is a required field");
    this.parent = parent;
    this.description = description;
    this.name = name;
    Preconditions.checkNotNull(state, "state (AlarmStateEnum) is a required field");
    this.state = state;
    this.type = type;
    Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
    this.lastModified = lastModified;
  }

  public Optional<Long> getAlarmInputId() {
    return Optional.ofNullable(this.alarmInputId);
  }

  public String getId() {
    return this.id;
  }

  public Optional<String> getDdid() {
    return Optional.ofNullable(this.ddid);
  }

  public Optional<Integer> getPositionalIndex() {
    return Optional.ofNullable(this.positionalIndex);
  }

  public DeviceInfo getParent() {
    return this.parent;
  }

  public Optional<String> getDescription() {
    return Optional.ofNullable(this.description);
  }

  public Optional<String> getName() {
    return Optional.ofNullable(this.name);
  }

  public AlarmStateEnum getState() {
    return this.state;
  }

  public Optional<AlarmInputTypeEnum> getType() {
    return Optional.ofNullable(this.type);
  }

  public DateTime getLastModified() {
    return this.lastModified;
  }

  /**
   * modified must see the old value, so it runs before the field is overwritten.
   */
  public AlarmInputInfo setAlarmInputId(Long alarmInputId) {
    this.modified(this.alarmInputId, alarmInputId, Field.ALARM_INPUT_ID);
    this.alarmInputId = alarmInputId;
    return this;
  }

  public AlarmInputInfo setId(String id) {
    this.modified(this.id, id, Field.ID);
    this.id = id;
    return this;
  }

  public AlarmInputInfo setDdid(String ddid) {
    this.modified(this.ddid, ddid, Field.DDID);
    this.ddid = ddid;
    return this;
  }

  public AlarmInputInfo setPositionalIndex(Integer positionalIndex) {
    this.modified(this.positionalIndex, positionalIndex, Field.POSITIONAL_INDEX);
    this.positionalIndex = positionalIndex;
    return this;
  }

  public AlarmInputInfo setParent(DeviceInfo parent) {
    this.modified(this.parent, parent, Field.PARENT);
    this.parent = parent;
    return this;
  }

  public AlarmInputInfo setDescription(String description) {
    this.modified(this.description, description, Field.DESCRIPTION);
    this.description = description;
    return this;
  }

  public AlarmInputInfo setName(String name) {
    this.modified(this.name, name, Field.NAME);
    this.name = name;
    return this;
  }

  public AlarmInputInfo setState(AlarmStateEnum state) {
    this.modified(this.state, state, Field.STATE);
    this.state = state;
    return this;
  }

  public AlarmInputInfo setType(AlarmInputTypeEnum type) {
    this.modified(this.type, type, Field.TYPE);
    this.type = type;
    return this;
  }

  public AlarmInputInfo setLastModified(DateTime lastModified) {
    this.modified(this.lastModified, lastModified, Field.LAST_MODIFIED);
    this.lastModified = lastModified;
    return this;
  }

  /**
   * Checks nothing until build. id, parent and state must be set, or build throws
   * NullPointerException; type and lastModified are pre-filled by the constructors.
   */
  public static class Builder {
    private Long alarmInputId;
    private String id;
    private String ddid;
    private Integer positionalIndex;
    private DeviceInfo parent;
    private String description;
    private String name;
    private AlarmStateEnum state;
    private AlarmInputTypeEnum type;
    private DateTime lastModified;

    /**
     * lastModified is captured when the Builder is made, not when build runs. A builder kept for a
     * while therefore stamps the earlier time.
     */
    public Builder() {
      this.type = AlarmInputTypeEnum.UNKNOWN;
      this.lastModified = DateTime.now();
    }

    /**
     * The defaults are assigned first and then overwritten from original. lastModified keeps the
     * original's time instead of now, and a null type becomes UNKNOWN. Example: copying an
     * instance whose type is null yields one with type UNKNOWN, which equals treats as different
     * from the original.
     */
    public Builder(AlarmInputInfo original) {
      this.type = AlarmInputTypeEnum.UNKNOWN;
      this.lastModified = DateTime.now();
      this.alarmInputId = original.getAlarmInputId().orElse(null);
      this.id = original.getId();
      this.ddid = original.getDdid().orElse(null);
      this.positionalIndex = original.getPositionalIndex().orElse(null);
      this.parent = original.getParent();
      this.description = original.getDescription().orElse(null);
      this.name = original.getName().orElse(null);
      this.state = original.getState();
      this.type = original.getType().orElse(AlarmInputTypeEnum.UNKNOWN);
      this.lastModified = original.getLastModified();
    }

    public Builder alarmInputId(Long alarmInputId) {
      this.alarmInputId = alarmInputId;
      return this;
    }

    public Builder id(String id) {
      this.id = id;
      return this;
    }

    public Builder ddid(String ddid) {
      this.ddid = ddid;
      return this;
    }

    public Builder positionalIndex(Integer positionalIndex) {
      this.positionalIndex = positionalIndex;
      return this;
    }

    public Builder parent(DeviceInfo parent) {
      this.parent = parent;
      return this;
    }

    public Builder description(String description) {
      this.description = description;
      return this;
    }

    public Builder name(String name) {
      this.name = name;
      return this;
    }

    public Builder state(AlarmStateEnum state) {
      this.state = state;
      return this;
    }

    public Builder type(AlarmInputTypeEnum type) {
      this.type = type;
      return this;
    }

    /**
     * Passing null clears the default, and build then throws NullPointerException for
     * lastModified.
     */
    public Builder lastModified(DateTime lastModified) {
      this.lastModified = lastModified;
      return this;
    }

    public AlarmInputInfo build() {
      return new AlarmInputInfo(alarmInputId, id, ddid, positionalIndex, parent, description, name, state, type, lastModified);
    }
  }

  /**
   * Compares every column except parent, so alarm inputs on different devices with the same values
   * are equal. Joda DateTime equality also compares chronology, so the same lastModified instant
   * in two time zones makes the instances unequal.
   */
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    } else if (!(other instanceof AlarmInputInfo)) {
      return false;
    } else {
      AlarmInputInfo that = (AlarmInputInfo) other;
      return Objects.equal(this.alarmInputId, that.alarmInputId)
              && Objects.equal(this.id, that.id)
              && Objects.equal(this.ddid, that.ddid)
              && Objects.equal(this.positionalIndex, that.positionalIndex)
              && Objects.equal(this.description, that.description)
              && Objects.equal(this.name, that.name)
              && Objects.equal(this.state, that.state)
              && Objects.equal(this.type, that.type)
              && Objects.equal(this.lastModified, that.lastModified);
    }
  }

  /**
   * Hashes exactly the nine values equals compares. All are mutable, so an instance must not be
   * changed while it is held in a hash set or used as a map key.
   */
  public int hashCode() {
    return Objects.hashCode(
            this.alarmInputId,
            this.id,
            this.ddid,
            this.positionalIndex,
            this.description,
            this.name,
            this.state,
            this.type,
            this.lastModified
    );
  }

  /**
   * Unlike equals and hashCode, this prints parent, so the output includes DeviceInfo's own
   * toString. Null values are omitted.
   */
  public String toString() {
    return MoreObjects.toStringHelper(AlarmInputInfo.class)
            .add("alarmInputId", this.alarmInputId)
            .add("id", this.id)
            .add("ddid", this.ddid)
            .add("positionalIndex", this.positionalIndex)
            .add("parent", this.parent)
            .add("description", this.description)
            .add("name", this.name)
            .add("state", this.state)
            .add("type", this.type)
            .add("lastModified", this.lastModified)
            .omitNullValues()
            .toString();
  }

  public static Builder builder() {
    return new Builder();
  }

  public static Builder builder(AlarmInputInfo copy) {
    return new Builder(copy);
  }

  /**
   * Builds a condition on alarmInputId through the Field's isEqualTo; the raw cast adapts its
   * result type. An unsaved instance passes a null id.
   */
  public Operation<AlarmInputInfo> identity() {
    return (Operation) Field.ALARM_INPUT_ID.isEqualTo(this.alarmInputId);
  }

  /**
   * Copies every scalar value, lastModified included, into an instance made by the unchecked
   * constructor. alarmInputId and parent are cleared, so the copy has no device although the
   * public constructor requires one.
   */
  public AlarmInputInfo shadow() {
    AlarmInputInfo shadow = new AlarmInputInfo();
    shadow.alarmInputId = null;
    shadow.id = this.id;
    shadow.ddid = this.ddid;
    shadow.positionalIndex = this.positionalIndex;
    shadow.parent = null;
    shadow.description = this.description;
    shadow.name = this.name;
    shadow.state = this.state;
    shadow.type = this.type;
    shadow.lastModified = this.lastModified;
    return shadow;
  }

  /**
   * Throws IllegalArgumentException when that is null or another entity type.
   */
  public AlarmInputInfo merge(EntityBase that) {
    Preconditions.checkArgument(that instanceof AlarmInputInfo);
    return this.merge((AlarmInputInfo) that);
  }

  /**
   * Passes every Field, but merge below never copies ALARM_INPUT_ID or PARENT.
   */
  public AlarmInputInfo merge(AlarmInputInfo that) {
    return this.merge(that, EnumSet.allOf(Field.class));
  }

  /**
   * Applies each listed field through its setter, so modified sees every change. ALARM_INPUT_ID
   * and PARENT are never copied, even when listed. lastModified is copied like any other value,
   * not refreshed. Nulls in that overwrite this instance's values, required id and state included,
   * because setters do not check. A null fieldsToMerge throws NullPointerException.
   */
  public AlarmInputInfo merge(AlarmInputInfo that, Set<Field> fieldsToMerge) {
    if (fieldsToMerge.contains(Field.ID)) {
      this.setId(that.id);
    }

    if (fieldsToMerge.contains(Field.DDID)) {
      this.setDdid(that.ddid);
    }

    if (fieldsToMerge.contains(Field.POSITIONAL_INDEX)) {
      this.setPositionalIndex(that.positionalIndex);
    }

    if (fieldsToMerge.contains(Field.DESCRIPTION)) {
      this.setDescription(that.description);
    }

    if (fieldsToMerge.contains(Field.NAME)) {
      this.setName(that.name);
    }

    if (fieldsToMerge.contains(Field.STATE)) {
      this.setState(that.state);
    }

    if (fieldsToMerge.contains(Field.TYPE)) {
      this.setType(that.type);
    }

    if (fieldsToMerge.contains(Field.LAST_MODIFIED)) {
      this.setLastModified(that.lastModified);
    }

    return this;
  }
}
