/*
 * Maps one row of the schedule_trigger table to a JPA entity that links a schedule, an optional
 * time table and an active/inactive event pair to a schedule action, framerate, pre/post trigger
 * values and a timeout. Instances come from the public constructor, usually through Builder, or
 * from the persistence provider through the protected no-argument constructor. Each setter passes
 * the old and new value to the inherited modified hook before assigning. The nested Field enum
 * exposes each property's name, type, accessor and setter, so generic code can read, write and
 * query properties by constant. merge copies selected scalar properties from another trigger
 * through those same setters, and shadow produces a copy without key or joins.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.serenity.types.RecordFramerateEnum;
import com.meldavik.vms.util.expressions.Operation;

import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;

/**
 * A Schedule rule trigger definition.
 *
 */
@Entity
@javax.persistence.Table(name = "schedule_trigger")
@org.hibernate.annotations.BatchSize(size = 555)
public class ScheduleTriggerInfo extends com.meldavik.vms.db.api.EntityWithId {
  /**
   * The key comes from a database sequence; allocationSize 1 means each insert draws one sequence
   * value, and no block of values is reserved in memory.
   */
  @Id
  @SequenceGenerator(name = "schedule_trigger_schedule_trigger_id_seq", sequenceName =
      "schedule_trigger_schedule_trigger_id_seq", allocationSize = 1)
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator =
      "schedule_trigger_schedule_trigger_id_seq")
  @Column(name = "schedule_trigger_id")
  private Integer scheduleTriggerId;

  /**
   * Eager many-to-one join that the constructor requires to be non-null, yet it is left out of
   * equals, hashCode and toString.
   */
  @org.hibernate.annotations.BatchSize(size = 555)
  @javax.persistence.JoinColumn(name = "schedule_id")
  @ManyToOne(fetch = FetchType.EAGER)
  private ScheduleInfo schedule;

  @Column(name = "active_event")
  private String event;

  /**
   * The event that ends a recording the active event started; empty when the recording ends by
   * timeout.
   */
  @Column(name = "inactive_event")
  private String eventInactive;

  /**
   * Stored by enum constant name and not a constructor parameter; only Builder.build, setAction or
   * merge fill it, so an entity made with the constructor alone has a null action.
   */
  @Enumerated(EnumType.STRING)
  private com.meldavik.vms.serenity.types.ScheduleActionEnum action;

  /**
   * Free-form properties converted to and from a single column by FlatMapConverter; the
   * constructor, setter and shadow keep the caller's Map by reference and make no copy.
   */
  @Column(name = "event_properties")
  @Convert(
    converter = com.meldavik.vms.db.api.FlatMapConverter.class
  )
  private Map<String,Object> eventProperties;

  /**
   * Stored as the enum ordinal, so inserting or reordering RecordFramerateEnum constants would
   * change the meaning of rows already stored.
   */
  @Enumerated(EnumType.ORDINAL)
  private com.meldavik.vms.serenity.types.RecordFramerateEnum framerate;

  /**
   * Required string identifier, separate from the numeric scheduleTriggerId key; getId returns it
   * to satisfy the base class.
   */
  private String id;

  @Column(name = "post_trigger")
  private Integer postTrigger;

  @Column(name = "pre_trigger")
  private Integer preTrigger;

  private Integer timeout;

  /**
   * Optional eager join; like schedule, it is excluded from equals, hashCode and toString, and
   * shadow clears it.
   */
  @org.hibernate.annotations.BatchSize(size = 555)
  @javax.persistence.JoinColumn(name = "time_table_id")
  @ManyToOne(fetch = FetchType.EAGER)
  private TimeTableInfo timeTable;

  /**
   * Used by the persistence provider and by shadow; it skips the constructor's null checks, so
   * every field starts null.
   */
  protected ScheduleTriggerInfo() {}

  /**
   * Rejects a null schedule, framerate or id with NullPointerException; eventInactive and action
   * are not parameters, so Builder.build assigns them afterwards.
   */
  public ScheduleTriggerInfo(
    Integer scheduleTriggerId,
    ScheduleInfo schedule,
    String event,
    Map<String,Object> eventProperties,
    com.meldavik.vms.serenity.types.RecordFramerateEnum framerate,
    String id,
    Integer postTrigger,
    Integer preTrigger,
    Integer timeout,
    TimeTableInfo timeTable
  ) {
    this.scheduleTriggerId = scheduleTriggerId;
    Preconditions.checkNotNull(schedule, "schedule (ScheduleInfo) is a required field");
    this.schedule = schedule;
    this.event = event;
    this.eventProperties = eventProperties;
    Preconditions.checkNotNull(framerate, "framerate (RecordFramerateEnum) is a required field");
    this.framerate = framerate;
    Preconditions.checkNotNull(id, "id (String) is a required field");
    this.id = id;
    this.postTrigger = postTrigger;
    this.preTrigger = preTrigger;
    this.timeout = timeout;
    this.timeTable = timeTable;
  }

  /**
   * Empty until a key is set, either explicitly or by the sequence when the entity is persisted.
   */
  public Optional<Integer> getScheduleTriggerId() {
    return Optional.ofNullable(scheduleTriggerId);
  }

  public ScheduleInfo getSchedule() {
    return schedule;
  }

  public Optional<String> getEvent() {
    return Optional.ofNullable(event);
  }

  public Optional<String> getEventInactive() {
    return Optional.ofNullable(eventInactive);
  }

  public com.meldavik.vms.serenity.types.ScheduleActionEnum getAction() {
    return action;
  }

  public Optional<Map<String,Object>> getEventProperties() {
    return Optional.ofNullable(eventProperties);
  }

  public com.meldavik.vms.serenity.types.RecordFramerateEnum getFramerate() {
    return framerate;
  }

  @Override
  public String getId() {
    return id;
  }

  public Optional<Integer> getPostTrigger() {
    return Optional.ofNullable(postTrigger);
  }

  public Optional<Integer> getPreTrigger() {
    return Optional.ofNullable(preTrigger);
  }

  public Optional<Integer> getTimeout() {
    return Optional.ofNullable(timeout);
  }

  public Optional<TimeTableInfo> getTimeTable() {
    return Optional.ofNullable(timeTable);
  }

  /**
   * Every setter follows this pattern: modified receives the current value before the field
   * changes, which would be lost if the assignment came first. Each setter returns this for
   * chaining, and unlike the constructor none of them rejects null.
   */
  public ScheduleTriggerInfo setScheduleTriggerId(Integer scheduleTriggerId) {
    modified(this.scheduleTriggerId, scheduleTriggerId, Field.SCHEDULE_TRIGGER_ID);
    this.scheduleTriggerId = scheduleTriggerId;
    return this;
  }

  public ScheduleTriggerInfo setSchedule(ScheduleInfo schedule) {
    modified(this.schedule, schedule, Field.SCHEDULE);
    this.schedule = schedule;
    return this;
  }

  public ScheduleTriggerInfo setEvent(String event) {
    modified(this.event, event, Field.ACTIVE_EVENT);
    this.event = event;
    return this;
  }

  public ScheduleTriggerInfo setEventInactive(String eventInactive) {
    modified(this.eventInactive, eventInactive, Field.INACTIVE_EVENT);
    this.eventInactive = eventInactive;
    return this;
  }

  public ScheduleTriggerInfo setAction(com.meldavik.vms.serenity.types.ScheduleActionEnum action) {
    modified(this.action, action, Field.ACTION);
    this.action = action;
    return this;
  }

  public ScheduleTriggerInfo setEventProperties(Map<String,Object> eventProperties) {
    modified(this.eventProperties, eventProperties, Field.EVENT_PROPERTIES);
    this.eventProperties = eventProperties;
    return this;
  }

  public ScheduleTriggerInfo setFramerate(com.meldavik.vms.serenity.types.RecordFramerateEnum framerate) {
    modified(this.framerate, framerate, Field.FRAMERATE);
    this.framerate = framerate;
    return this;
  }

  @Override
  public ScheduleTriggerInfo setId(String id) {
    modified(this.id, id, Field.ID);
    this.id = id;
    return this;
  }

  public ScheduleTriggerInfo setPostTrigger(Integer postTrigger) {
    modified(this.postTrigger, postTrigger, Field.POST_TRIGGER);
    this.postTrigger = postTrigger;
    return this;
  }

  public ScheduleTriggerInfo setPreTrigger(Integer preTrigger) {
    modified(this.preTrigger, preTrigger, Field.PRE_TRIGGER);
    this.preTrigger = preTrigger;
    return this;
  }

  public ScheduleTriggerInfo setTimeout(Integer timeout) {
    modified(this.timeout, timeout, Field.TIMEOUT);
    this.timeout = timeout;
    return this;
  }

  public ScheduleTriggerInfo setTimeTable(TimeTableInfo timeTable) {
    modified(this.timeTable, timeTable, Field.TIME_TABLE);
    this.timeTable = timeTable;
    return this;
  }

  /**
   * Describes each persisted property for generic code. optional is true exactly for the
   * properties whose getters return Optional, so the accessor yields an Optional for those and the
   * bare value for the rest; isJoin is true only for the two many-to-one references.
   */
  public static enum Field implements com.meldavik.vms.db.api.DbField<ScheduleTriggerInfo> {
    /**
     * The two booleans come in the order optional, then isJoin, matching the constructor's
     * parameters.
     */
    SCHEDULE_TRIGGER_ID("scheduleTriggerId", Integer.class, true, false,
        ScheduleTriggerInfo::getScheduleTriggerId,
        ScheduleTriggerInfo::setScheduleTriggerId),
    SCHEDULE("schedule", ScheduleInfo.class, false, true, ScheduleTriggerInfo::getSchedule,
        ScheduleTriggerInfo::setSchedule),
    /**
     * Named after the active_event column, while its property name is event.
     */
    ACTIVE_EVENT("event", String.class, true, false, ScheduleTriggerInfo::getEvent,
        ScheduleTriggerInfo::setEvent),
    INACTIVE_EVENT("eventInactive", String.class, true, false, ScheduleTriggerInfo::getEventInactive,
        ScheduleTriggerInfo::setEventInactive),
    ACTION("action", com.meldavik.vms.serenity.types.ScheduleActionEnum.class, false, false,
        ScheduleTriggerInfo::getAction,
        ScheduleTriggerInfo::setAction),
    EVENT_PROPERTIES("eventProperties", Map.class, true, false,
        ScheduleTriggerInfo::getEventProperties,
        ScheduleTriggerInfo::setEventProperties),
    FRAMERATE("framerate", com.meldavik.vms.serenity.types.RecordFramerateEnum.class, false, false,
        ScheduleTriggerInfo::getFramerate,
        ScheduleTriggerInfo::setFramerate),
    ID("id", String.class, false, false, ScheduleTriggerInfo::getId, ScheduleTriggerInfo::setId),
    POST_TRIGGER("postTrigger", Integer.class, true, false, ScheduleTriggerInfo::getPostTrigger,
        ScheduleTriggerInfo::setPostTrigger),
    PRE_TRIGGER("preTrigger", Integer.class, true, false, ScheduleTriggerInfo::getPreTrigger,
        ScheduleTriggerInfo::setPreTrigger),
    TIMEOUT("timeout", Integer.class, true, false, ScheduleTriggerInfo::getTimeout,
        ScheduleTriggerInfo::setTimeout),
    TIME_TABLE("timeTable", TimeTableInfo.class, true, true, ScheduleTriggerInfo::getTimeTable,
        ScheduleTriggerInfo::setTimeTable);

    private final String name;
    private final Class<?> type;
    private final Function<ScheduleTriggerInfo,Object> accessor;
    private final BiConsumer<ScheduleTriggerInfo,Object> setter;
    private final boolean optional;
    private final boolean isJoin;

    <V> Field(
      String name,
      Class<?> type,
      boolean optional,
      boolean isJoin,
      Function<ScheduleTriggerInfo,Object> accessor,
      BiConsumer<ScheduleTriggerInfo,V> setter
    ) {
      this.name = name;
      this.type = type;
      this.optional = optional;
      this.isJoin = isJoin;
      this.accessor = accessor;
      // The setter is stored under an unchecked cast to Object, so a value of the wrong type fails
      // with ClassCastException only when the setter is invoked.
      this.setter = (BiConsumer<ScheduleTriggerInfo,Object>)setter;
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
    public boolean isOptional() {
      return optional;
    }

    @Override
    public boolean isJoin() {
      return isJoin;
    }

    @Override
    public Class<ScheduleTriggerInfo> getEntityClass() {
      return ScheduleTriggerInfo.class;
    }

    public Function<ScheduleTriggerInfo,Object> getAccessor() {
      return accessor;
    }

    @Override
    public BiConsumer<ScheduleTriggerInfo,Object> getSetter() {
      return setter;
    }

  }

  /**
   * Mutable staging area for a trigger. Unlike the constructor, it carries eventInactive and
   * action, and its RECORD and NORMAL defaults mean a minimal build needs only schedule and id.
   */
  public static class Builder {
    private Integer scheduleTriggerId;
    private ScheduleInfo schedule;
    private String event;
    private String eventInactive;
    /**
     * Defaults to RECORD, the action of a trigger that names none.
     */
    private com.meldavik.vms.serenity.types.ScheduleActionEnum action = com.meldavik.vms.serenity.types.ScheduleActionEnum.RECORD;
    private Map<String,Object> eventProperties;
    /**
     * Default framerate, so a build that never sets one still passes the constructor's framerate
     * check.
     */
    private com.meldavik.vms.serenity.types.RecordFramerateEnum framerate = RecordFramerateEnum.NORMAL;
    private String id;
    private Integer postTrigger;
    private Integer preTrigger;
    private Integer timeout;
    private TimeTableInfo timeTable;

    public Builder() {}

    /**
     * Copies every property, unwrapping each Optional back to null, so build() on an unchanged
     * copy returns an entity equal to the original; schedule, timeTable and eventProperties are
     * shared by reference.
     */
    public Builder(ScheduleTriggerInfo original) {
      this.scheduleTriggerId = original.getScheduleTriggerId().orElse(null);
      this.schedule = original.getSchedule();
      this.event = original.getEvent().orElse(null);
      this.eventInactive = original.getEventInactive().orElse(null);
      // Takes the original's action as it is, so a null action there replaces the RECORD default.
      this.action = original.getAction();
      this.eventProperties = original.getEventProperties().orElse(null);
      this.framerate = original.getFramerate();
      this.id = original.getId();
      this.postTrigger = original.getPostTrigger().orElse(null);
      this.preTrigger = original.getPreTrigger().orElse(null);
      this.timeout = original.getTimeout().orElse(null);
      this.timeTable = original.getTimeTable().orElse(null);
    }

    public Builder scheduleTriggerId(Integer scheduleTriggerId) {
      this.scheduleTriggerId = scheduleTriggerId;
      return this;
    }

    public Builder schedule(ScheduleInfo schedule) {
      this.schedule = schedule;
      return this;
    }

    public Builder event(String event) {
      this.event = event;
      return this;
    }

    public Builder eventInactive(String eventInactive) {
      this.eventInactive = eventInactive;
      return this;
    }

    public Builder action(com.meldavik.vms.serenity.types.ScheduleActionEnum action) {
      this.action = action;
      return this;
    }

    public Builder eventProperties(Map<String,Object> eventProperties) {
      this.eventProperties = eventProperties;
      return this;
    }

    public Builder framerate(com.meldavik.vms.serenity.types.RecordFramerateEnum framerate) {
      this.framerate = framerate;
      return this;
    }

    public Builder id(String id) {
      this.id = id;
      return this;
    }

    public Builder postTrigger(Integer postTrigger) {
      this.postTrigger = postTrigger;
      return this;
    }

    public Builder preTrigger(Integer preTrigger) {
      this.preTrigger = preTrigger;
      return this;
    }

    public Builder timeout(Integer timeout) {
      this.timeout = timeout;
      return this;
    }

    public Builder timeTable(TimeTableInfo timeTable) {
      this.timeTable = timeTable;
      return this;
    }

    /**
     * Calls the checked constructor first, so a null schedule, framerate or id throws here; for
     * example, builder().schedule(s).build() fails because id is null.
     */
    public ScheduleTriggerInfo build() {
      ScheduleTriggerInfo info = new ScheduleTriggerInfo(
        scheduleTriggerId,
        schedule,
        event,
        eventProperties,
        framerate,
        id,
        postTrigger,
        preTrigger,
        timeout,
        timeTable
      );
      // Assigned straight onto the new instance, not through setters, so modified is not called
      // for these two during construction.
      info.eventInactive = eventInactive;
      info.action = action;
      return info;
    }
  }

  /**
   * Compares the ten scalar properties only; two triggers that differ just in schedule or
   * timeTable are equal.
   */
  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof ScheduleTriggerInfo)) return false;

    ScheduleTriggerInfo that = (ScheduleTriggerInfo)other;
    return Objects.equal(scheduleTriggerId, that.scheduleTriggerId)
        && Objects.equal(event, that.event)
        && Objects.equal(eventInactive, that.eventInactive)
        && Objects.equal(action, that.action)
        && Objects.equal(eventProperties, that.eventProperties)
        && Objects.equal(framerate, that.framerate)
        && Objects.equal(id, that.id)
        && Objects.equal(postTrigger, that.postTrigger)
        && Objects.equal(preTrigger, that.preTrigger)
        && Objects.equal(timeout, that.timeout);
  }

  /**
   * Hashes the same ten fields as equals, which keeps the two consistent; the hash changes once
   * scheduleTriggerId is filled, so an entity put in a hash set before saving may not be found
   * there after it.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(
      scheduleTriggerId,
      event,
      eventInactive,
      action,
      eventProperties,
      framerate,
      id,
      postTrigger,
      preTrigger,
      timeout
    );
  }

  /**
   * Prints the same scalars and drops the null ones; schedule and timeTable never appear.
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(ScheduleTriggerInfo.class)
        .add("scheduleTriggerId", scheduleTriggerId)
        .add("event", event)
        .add("eventInactive", eventInactive)
        .add("action", action)
        .add("eventProperties", eventProperties)
        .add("framerate", framerate)
        .add("id", id)
        .add("postTrigger", postTrigger)
        .add("preTrigger", preTrigger)
        .add("timeout", timeout)
        .omitNullValues()
        .toString();
  }

  public static Builder builder() {
    return new Builder();
  }

  public static Builder builder(ScheduleTriggerInfo copy) {
    return new Builder(copy);
  }

  /**
   * Builds a query operation that matches rows whose key equals this entity's current
   * scheduleTriggerId; the raw cast adapts whatever Operation type isEqualTo returns to
   * Operation<ScheduleTriggerInfo>.
   */
  @SuppressWarnings("unchecked")
  @Override
  public Operation<ScheduleTriggerInfo> identity() {
    return (Operation) Field.SCHEDULE_TRIGGER_ID.isEqualTo(scheduleTriggerId);
  }

  /**
   * Returns a new instance with the key and both joins cleared and every other property copied;
   * eventProperties is the same Map object, so changes to its contents show in both.
   */
  @Override
  public ScheduleTriggerInfo shadow() {
    // The no-argument constructor skips the non-null check on schedule, which the shadow leaves
    // null.
    final ScheduleTriggerInfo shadow = new ScheduleTriggerInfo();
    shadow.scheduleTriggerId = null;
    shadow.schedule = null;
    shadow.event = this.event;
    shadow.eventInactive = this.eventInactive;
    shadow.action = this.action;
    shadow.eventProperties = this.eventProperties;
    shadow.framerate = this.framerate;
    shadow.id = this.id;
    shadow.postTrigger = this.postTrigger;
    shadow.preTrigger = this.preTrigger;
    shadow.timeout = this.timeout;
    shadow.timeTable = null;
    return shadow;
  }

  /**
   * Throws IllegalArgumentException for any argument that is not a ScheduleTriggerInfo, null
   * included, because instanceof is false for null.
   */
  @Override
  public ScheduleTriggerInfo merge(EntityBase that) {
    Preconditions.checkArgument(that instanceof ScheduleTriggerInfo);
    return merge((ScheduleTriggerInfo) that);
  }

  /**
   * Passes every Field, yet the overload below acts on only nine scalars, so the key, schedule and
   * timeTable never change through merge.
   */
  public ScheduleTriggerInfo merge(ScheduleTriggerInfo that) {
    return merge(that, EnumSet.allOf(Field.class));
  }

  /**
   * Copies each selected scalar from that through its setter, so modified is called for every
   * copied field; for example, with {TIMEOUT, SCHEDULE} only timeout is copied and SCHEDULE is
   * ignored.
   */
  public ScheduleTriggerInfo merge(ScheduleTriggerInfo that, Set<Field> fieldsToMerge) {
    if (fieldsToMerge.contains(Field.ACTIVE_EVENT)) {
      this.setEvent(that.event);
    }
    if (fieldsToMerge.contains(Field.INACTIVE_EVENT)) {
      this.setEventInactive(that.eventInactive);
    }
    if (fieldsToMerge.contains(Field.ACTION)) {
      this.setAction(that.action);
    }
    if (fieldsToMerge.contains(Field.EVENT_PROPERTIES)) {
      this.setEventProperties(that.eventProperties);
    }
    if (fieldsToMerge.contains(Field.FRAMERATE)) {
      this.setFramerate(that.framerate);
    }
    // The id is copied even when it is null, because setId does not repeat the constructor's
    // check.
    if (fieldsToMerge.contains(Field.ID)) {
      this.setId(that.id);
    }
    if (fieldsToMerge.contains(Field.POST_TRIGGER)) {
      this.setPostTrigger(that.postTrigger);
    }
    if (fieldsToMerge.contains(Field.PRE_TRIGGER)) {
      this.setPreTrigger(that.preTrigger);
    }
    if (fieldsToMerge.contains(Field.TIMEOUT)) {
      this.setTimeout(that.timeout);
    }
    // Returns the merge target itself, so calls can be chained on it.
    return this;
  }

}
