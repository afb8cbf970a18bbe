/*
 * Holds one row of the schedule_trigger table as a JPA entity: a schedule reference, date range,
 * daily time window, recurrence kind with its set of integers, event name and properties, pre/post
 * trigger and timeout values, and a frame rate. Instances come from the nested Builder or from the
 * persistence provider through the protected no-arg constructor. The Builder fills in defaults and
 * passes everything to the checking constructor. The Field enum describes each property for the
 * DbField query layer, pairing its name and type with a getter, and identity() uses it to match a
 * row by its generated key. Nullable properties are read back as Optional, while required ones are
 * returned directly.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.db.api.FlatMapConverter;
import com.meldavik.vms.db.api.LocalTimeConverter;
import com.meldavik.vms.serenity.types.RecordFramerateEnum;
import com.meldavik.vms.serenity.types.RecurrenceTypeEnum;
import com.meldavik.vms.util.expressions.Operation;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;

@Entity
@Table(name = "schedule_trigger")
public class ScheduleTriggerInfo extends EntityWithId
{
    /**
     * Describes each persisted property for DbField-based queries: its property name, Java type,
     * whether its getter returns an Optional, and a getter reference. The optional flag matches
     * the getter for every constant here, so applying an optional constant's accessor yields an
     * Optional and a required one yields the bare value. For example, TIMEOUT gives an
     * Optional<Integer>, while FRAMERATE gives the enum constant itself.
     */
    public enum Field implements DbField<ScheduleTriggerInfo>
    {
        // @formatter:off
        SCHEDULE_TRIGGER_ID("scheduleTriggerId", Integer.class, true, ScheduleTriggerInfo::getScheduleTriggerId),
        SCHEDULE("schedule", ScheduleInfo.class, false, ScheduleTriggerInfo::getSchedule),
        DAILY_END_TIME("dailyEndTime", LocalTime.class, true, ScheduleTriggerInfo::getDailyEndTime),
        DAILY_START_TIME("dailyStartTime", LocalTime.class, true, ScheduleTriggerInfo::getDailyStartTime),
        END_DATE("endDate", DateTime.class, true, ScheduleTriggerInfo::getEndDate),
        /**
         * The name is the Java property event, not the active_event column it is stored in.
         */
        ACTIVE_EVENT("event", String.class, true, ScheduleTriggerInfo::getEvent),
        /**
         * Generic types are erased here, so EVENT_PROPERTIES reports a raw Map and RECURSCHEDULE a
         * raw Set, without element types.
         */
        EVENT_PROPERTIES("eventProperties", Map.class, true, ScheduleTriggerInfo::getEventProperties),
        FRAMERATE("framerate", RecordFramerateEnum.class, false, ScheduleTriggerInfo::getFramerate),
        ID("id", String.class, false, ScheduleTriggerInfo::getId),
        POST_TRIGGER("postTrigger", Integer.class, true, ScheduleTriggerInfo::getPostTrigger),
        PRE_TRIGGER("preTrigger", Integer.class, true, ScheduleTriggerInfo::getPreTrigger),
        /**
         * The accessor returns the read-only view from getRecurSchedule, so code applying it
         * cannot change the set.
         */
        RECURSCHEDULE("recurSchedule", java.util.Set.class, false, ScheduleTriggerInfo::getRecurSchedule),
        RECURRENCE("recurrence", RecurrenceTypeEnum.class, false, ScheduleTriggerInfo::getRecurrence),
        START_DATE("startDate", DateTime.class, true, ScheduleTriggerInfo::getStartDate),
        TIMEOUT("timeout", Integer.class, true, ScheduleTriggerInfo::getTimeout),
        ;
        // @formatter:on

        private final String name;
        private final Class<?> type;
        private final Function<ScheduleTriggerInfo, Object> accessor;
        private final boolean optional;

        private Field(String name, Class<?> type, boolean optional, Function<ScheduleTriggerInfo, Object> accessor)
        {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.accessor = accessor;
        }

        public String getName()
        {
            return name;
        }

        @Override
        public Class<?> getType()
        {
            return type;
        }

        @Override
        public boolean isOptional()
        {
            return optional;
        }

        @Override
        public Class<ScheduleTriggerInfo> getEntityClass()
        {
            return ScheduleTriggerInfo.class;
        }

        /**
         * Applying this function to an entity reads the live field through the public getter,
         * wrapped in an Optional or not as isOptional reports.
         */
        public Function<ScheduleTriggerInfo, Object> getAccessor()
        {
            return accessor;
        }
    }

    /**
     * Collects values for a new entity and checks nothing until build(), where the constructor
     * rejects a missing schedule or id. framerate, recurrence and recurSchedule start with
     * defaults, so a trigger built with only schedule and id set gets NORMAL, DAILY and an empty
     * set.
     */
    public static class Builder
    {
        private Integer scheduleTriggerId;
        private ScheduleInfo schedule;
        private LocalTime dailyEndTime;
        private LocalTime dailyStartTime;
        private DateTime endDate;
        private String event;
        private Map<String, Object> eventProperties;
        private RecordFramerateEnum framerate = RecordFramerateEnum.NORMAL;
        private String id;
        private Integer postTrigger;
        private Integer preTrigger;
        /**
         * build() hands this set to the entity without copying it, so recurSchedule calls made on
         * this builder after build() also change every entity already built from it.
         */
        private Set<Integer> recurSchedule = new HashSet<>();
        private RecurrenceTypeEnum recurrence = RecurrenceTypeEnum.DAILY;
        private DateTime startDate;
        private Integer timeout;

        public Builder()
        {
        }

        /**
         * Seeds the builder from an existing trigger, unwrapping each Optional back to null so
         * that absent values stay absent. The result can be adjusted and built into a separate
         * instance.
         */
        public Builder(ScheduleTriggerInfo original)
        {
            this.scheduleTriggerId = original.getScheduleTriggerId().orElse(null);
            this.schedule = original.getSchedule();
            this.dailyEndTime = original.getDailyEndTime().orElse(null);
            this.dailyStartTime = original.getDailyStartTime().orElse(null);
            this.endDate = original.getEndDate().orElse(null);
            this.event = original.getEvent().orElse(null);
            // The map itself is shared with the original, not copied, so changes to its entries
            // show up in both objects.
            this.eventProperties = original.getEventProperties().orElse(null);
            this.framerate = original.getFramerate();
            this.id = original.getId();
            this.postTrigger = original.getPostTrigger().orElse(null);
            this.preTrigger = original.getPreTrigger().orElse(null);
            // Adds the original's elements to this builder's own HashSet instead of taking over
            // the original's set, so later add or remove calls here leave the original untouched.
            // The key is copied too, so the built object stays equal to the original until
            // something changes.
            addRecurSchedule(original.getRecurSchedule());
            this.recurrence = original.getRecurrence();
            this.startDate = original.getStartDate().orElse(null);
            this.timeout = original.getTimeout().orElse(null);
        }

        public Builder scheduleTriggerId(Integer val)
        {
            this.scheduleTriggerId = val;
            return this;
        }

        public Builder schedule(ScheduleInfo val)
        {
            this.schedule = val;
            return this;
        }

        public Builder dailyEndTime(LocalTime val)
        {
            this.dailyEndTime = val;
            return this;
        }

        public Builder dailyStartTime(LocalTime val)
        {
            this.dailyStartTime = val;
            return this;
        }

        public Builder endDate(DateTime val)
        {
            this.endDate = val;
            return this;
        }

        public Builder event(String val)
        {
            this.event = val;
            return this;
        }

        public Builder eventProperties(Map<String, Object> val)
        {
            this.eventProperties = val;
            return this;
        }

        public Builder framerate(RecordFramerateEnum val)
        {
            this.framerate = val;
            return this;
        }

        public Builder id(String val)
        {
            this.id = val;
            return this;
        }

        public Builder postTrigger(Integer val)
        {
            this.postTrigger = val;
            return this;
        }

        public Builder preTrigger(Integer val)
        {
            this.preTrigger = val;
            return this;
        }

        /**
         * Duplicates are ignored because the target is a HashSet; adding 3 twice still leaves one
         * element.
         */
        public Builder addRecurSchedule(Integer val)
        {
            recurSchedule.add(val);
            return this;
        }

        /**
         * Copies each element of val into the set; a null collection makes addAll throw
         * NullPointerException.
         */
        public Builder addRecurSchedule(Collection<Integer> val)
        {
            recurSchedule.addAll(val);
            return this;
        }

        public Builder removeRecurSchedule(Integer val)
        {
            recurSchedule.remove(val);
            return this;
        }

        public Builder clearRecurSchedule()
        {
            recurSchedule.clear();
            return this;
        }

        public Builder recurrence(RecurrenceTypeEnum val)
        {
            this.recurrence = val;
            return this;
        }

        public Builder startDate(DateTime val)
        {
            this.startDate = val;
            return this;
        }

        public Builder timeout(Integer val)
        {
            this.timeout = val;
            return this;
        }

        /**
         * Delegates every check to the public constructor, which throws NullPointerException
         * naming the first missing field among schedule, framerate, id, recurSchedule and
         * recurrence. With the defaults, only schedule and id can be missing, unless
         * framerate(null) or recurrence(null) was called.
         */
        public ScheduleTriggerInfo build()
        {
            return new ScheduleTriggerInfo(scheduleTriggerId,
                                           schedule,
                                           dailyEndTime,
                                           dailyStartTime,
                                           endDate,
                                           event,
                                           eventProperties,
                                           framerate,
                                           id,
                                           postTrigger,
                                           preTrigger,
                                           recurSchedule,
                                           recurrence,
                                           startDate,
                                           timeout);
        }
    }

    /**
     * The primary key is drawn from a database sequence; allocationSize 1 means the provider takes
     * one sequence value per insert instead of reserving a block. It stays null until assigned by
     * the builder, a setter or the provider on insert, and until then getScheduleTriggerId is
     * empty.
     */
    @Id
    @Column(name = "schedule_trigger_id")
    @SequenceGenerator(name = "schedule_trigger_schedule_trigger_id_seq", sequenceName = "schedule_trigger_schedule_trigger_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "schedule_trigger_schedule_trigger_id_seq")
    private Integer scheduleTriggerId;

    /**
     * Loaded whenever the trigger is loaded, with the foreign key held in the schedule_id column.
     * It is left out of equals, hashCode and toString.
     */
    @JoinColumn(name = "schedule_id")
    @ManyToOne(fetch = FetchType.EAGER)
    private ScheduleInfo schedule;

    @Column(name = "daily_end_time")
    @Convert(converter = LocalTimeConverter.class)
    private LocalTime dailyEndTime;

    @Column(name = "daily_start_time")
    @Convert(converter = LocalTimeConverter.class)
    private LocalTime dailyStartTime;

    @Column(name = "end_date")
    @Convert(converter = DateTimeConverter.class)
    private DateTime endDate;

    @Column(name = "active_event")
    private String event;

    /**
     * Written to and read from a single column through FlatMapConverter rather than a separate
     * table.
     */
    @Column(name = "event_properties")
    @Convert(converter = FlatMapConverter.class)
    private Map<String, Object> eventProperties;

    @Enumerated(EnumType.ORDINAL)
    private RecordFramerateEnum framerate;

    private String id;

    @Column(name = "post_trigger")
    private Integer postTrigger;

    @Column(name = "pre_trigger")
    private Integer preTrigger;

    /**
     * Kept in the side table schedule_trigger_recur_schedule, one row per element in its value
     * column, linked by schedule_trigger_id and loaded along with the trigger.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "schedule_trigger_recur_schedule",
                     joinColumns = @JoinColumn(name = "schedule_trigger_id"))
    @Column(name = "value")
    private Set<Integer> recurSchedule;

    /**
     * Stored by constant name, unlike framerate, so reordering RecurrenceTypeEnum is harmless.
     * Renaming a constant leaves old rows holding a name that no longer matches any constant.
     */
    @Enumerated(EnumType.STRING)
    private RecurrenceTypeEnum recurrence;

    @Column(name = "start_date")
    @Convert(converter = DateTimeConverter.class)
    private DateTime startDate;

    private Integer timeout;

    /**
     * Needed by JPA to instantiate rows. Every field, including recurSchedule, stays null until
     * the provider fills it, and none of the public constructor's checks run.
     */
    protected ScheduleTriggerInfo()
    {
    }

    /**
     * Checks all five required values and stores nullable values as passed. recurSchedule is kept
     * by reference, so the caller's set becomes the entity's set.
     */
    public ScheduleTriggerInfo(Integer scheduleTriggerId,
                               ScheduleInfo schedule,
                               LocalTime dailyEndTime,
                               LocalTime dailyStartTime,
                               DateTime endDate,
                               String event,
                               Map<String, Object> eventProperties,
                               RecordFramerateEnum framerate,
                               String id,
                               Integer postTrigger,
                               Integer preTrigger,
                               Set<Integer> recurSchedule,
                               RecurrenceTypeEnum recurrence,
                               DateTime startDate,
                               Integer timeout)
    {
        this.scheduleTriggerId = scheduleTriggerId;
        // Each check runs just before its assignment, so the first null in parameter order decides
        // the exception message.
        Preconditions.checkNotNull(schedule, "schedule (ScheduleInfo) is a required field");
        this.schedule = schedule;
        this.dailyEndTime = dailyEndTime;
        this.dailyStartTime = dailyStartTime;
        this.endDate = endDate;
        this.event = event;
        this.eventProperties = eventProperties;
        Preconditions.checkNotNull(framerate, "framerate (RecordFramerateEnum) is a required field");
        this.framerate = framerate;
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        this.postTrigger = postTrigger;
        this.preTrigger = preTrigger;
        Preconditions.checkNotNull(recurSchedule, "recurSchedule (Set<Integer>) is a required field");
        this.recurSchedule = recurSchedule;
        Preconditions.checkNotNull(recurrence, "recurrence (RecurrenceTypeEnum) is a required field");
        this.recurrence = recurrence;
        this.startDate = startDate;
        this.timeout = timeout;
    }

    /**
     * Empty until the row gets its sequence value, unless a key was supplied through the builder
     * or the setter.
     */
    public Optional<Integer> getScheduleTriggerId()
    {
        return Optional.ofNullable(scheduleTriggerId);
    }

    public ScheduleInfo getSchedule()
    {
        return schedule;
    }

    public Optional<LocalTime> getDailyEndTime()
    {
        return Optional.ofNullable(dailyEndTime);
    }

    public Optional<LocalTime> getDailyStartTime()
    {
        return Optional.ofNullable(dailyStartTime);
    }

    public Optional<DateTime> getEndDate()
    {
        return Optional.ofNullable(endDate);
    }

    public Optional<String> getEvent()
    {
        return Optional.ofNullable(event);
    }

    /**
     * Returns the stored map itself inside the Optional, so edits to it change this entity.
     */
    public Optional<Map<String, Object>> getEventProperties()
    {
        return Optional.ofNullable(eventProperties);
    }

    public RecordFramerateEnum getFramerate()
    {
        return this.framerate;
    }

    /**
     * Reports the String id column, not the numeric primary key held in scheduleTriggerId.
     */
    @Override
    public String getId()
    {
        return this.id;
    }

    public Optional<Integer> getPostTrigger()
    {
        return Optional.ofNullable(postTrigger);
    }

    public Optional<Integer> getPreTrigger()
    {
        return Optional.ofNullable(preTrigger);
    }

    /**
     * A read-only view over the live set: it reflects later add, remove and clear calls, but
     * callers must use those methods to change the set.
     */
    public Set<Integer> getRecurSchedule()
    {
        return Collections.unmodifiableSet(recurSchedule);
    }

    public RecurrenceTypeEnum getRecurrence()
    {
        return this.recurrence;
    }

    public Optional<DateTime> getStartDate()
    {
        return Optional.ofNullable(startDate);
    }

    public Optional<Integer> getTimeout()
    {
        return Optional.ofNullable(timeout);
    }

    /**
     * Setters assign directly and return this for chaining. Unlike the constructor, they do not
     * reject null for required fields such as framerate or id.
     */
    public ScheduleTriggerInfo setScheduleTriggerId(Integer scheduleTriggerId)
    {
        this.scheduleTriggerId = scheduleTriggerId;
        return this;
    }

    public ScheduleTriggerInfo setSchedule(ScheduleInfo schedule)
    {
        this.schedule = schedule;
        return this;
    }

    public ScheduleTriggerInfo setDailyEndTime(LocalTime dailyEndTime)
    {
        this.dailyEndTime = dailyEndTime;
        return this;
    }

    public ScheduleTriggerInfo setDailyStartTime(LocalTime dailyStartTime)
    {
        this.dailyStartTime = dailyStartTime;
        return this;
    }

    public ScheduleTriggerInfo setEndDate(DateTime endDate)
    {
        this.endDate = endDate;
        return this;
    }

    public ScheduleTriggerInfo setEvent(String event)
    {
        this.event = event;
        return this;
    }

    public ScheduleTriggerInfo setEventProperties(Map<String, Object> eventProperties)
    {
        this.eventProperties = eventProperties;
        return this;
    }

    public ScheduleTriggerInfo setFramerate(RecordFramerateEnum framerate)
    {
        this.framerate = framerate;
        return this;
    }

    public ScheduleTriggerInfo setId(String id)
    {
        this.id = id;
        return this;
    }

    public ScheduleTriggerInfo setPostTrigger(Integer postTrigger)
    {
        this.postTrigger = postTrigger;
        return this;
    }

    public ScheduleTriggerInfo setPreTrigger(Integer preTrigger)
    {
        this.preTrigger = preTrigger;
        return this;
    }

    /**
     * Changes the set the entity holds, which is persisted to schedule_trigger_recur_schedule. A
     * builder that built this entity shares the same set.
     */
    public ScheduleTriggerInfo addRecurSchedule(Integer recurSchedule)
    {
        this.recurSchedule.add(recurSchedule);
        return this;
    }

    public ScheduleTriggerInfo addRecurSchedule(Collection<Integer> recurSchedule)
    {
        this.recurSchedule.addAll(recurSchedule);
        return this;
    }

    public ScheduleTriggerInfo removeRecurSchedule(Integer recurSchedule)
    {
        this.recurSchedule.remove(recurSchedule);
        return this;
    }

    public ScheduleTriggerInfo clearRecurSchedule()
    {
        this.recurSchedule.clear();
        return this;
    }

    public ScheduleTriggerInfo setRecurrence(RecurrenceTypeEnum recurrence)
    {
        this.recurrence = recurrence;
        return this;
    }

    public ScheduleTriggerInfo setStartDate(DateTime startDate)
    {
        this.startDate = startDate;
        return this;
    }

    public ScheduleTriggerInfo setTimeout(Integer timeout)
    {
        this.timeout = timeout;
        return this;
    }

    /**
     * Equality covers every persisted property except schedule, so two triggers differing only in
     * their ScheduleInfo compare equal. A trigger with a null key and a saved copy with key 7 are
     * not equal, because scheduleTriggerId is compared too.
     */
    @Override
    public boolean equals(Object other)
    {
        if (this == other)
        {
            return true;
        }
        // instanceof also admits subclasses, so a subclass instance holding the same values
        // compares equal.
        if (!(other instanceof ScheduleTriggerInfo))
        {
            return false;
        }
        ScheduleTriggerInfo that = (ScheduleTriggerInfo) other;
        // @formatter:off
        return Objects.equal(this.scheduleTriggerId, that.scheduleTriggerId) &&
               Objects.equal(this.dailyEndTime, that.dailyEndTime) &&
               Objects.equal(this.dailyStartTime, that.dailyStartTime) &&
               Objects.equal(this.endDate, that.endDate) &&
               Objects.equal(this.event, that.event) &&
               Objects.equal(this.eventProperties, that.eventProperties) &&
               Objects.equal(this.framerate, that.framerate) &&
               Objects.equal(this.id, that.id) &&
               Objects.equal(this.postTrigger, that.postTrigger) &&
               Objects.equal(this.preTrigger, that.preTrigger) &&
               Objects.equal(this.recurSchedule, that.recurSchedule) &&
               Objects.equal(this.recurrence, that.recurrence) &&
               Objects.equal(this.startDate, that.startDate) &&
               Objects.equal(this.timeout, that.timeout);
        // @formatter:on
    }

    /**
     * Hashes exactly the fields that equals compares, so equal objects get equal hashes. The
     * fields are mutable, so changing one after the entity is placed in a hash-based collection
     * leaves it filed under the old hash.
     */
    @Override
    public int hashCode()
    {
        // @formatter:off
        return Objects.hashCode(scheduleTriggerId,
                                dailyEndTime,
                                dailyStartTime,
                                endDate,
                                event,
                                eventProperties,
                                framerate,
                                id,
                                postTrigger,
                                preTrigger,
                                recurSchedule,
                                recurrence,
                                startDate,
                                timeout);
        // @formatter:on
    }

    /**
     * Lists the same fields as equals, skipping schedule, and omitNullValues drops absent ones, so
     * an unsaved trigger prints without scheduleTriggerId.
     */
    @Override
    public String toString()
    {
        // @formatter:off
        return MoreObjects.toStringHelper(ScheduleTriggerInfo.class)
                          .add("scheduleTriggerId", scheduleTriggerId)
                          .add("dailyEndTime", dailyEndTime)
                          .add("dailyStartTime", dailyStartTime)
                          .add("endDate", endDate)
                          .add("event", event)
                          .add("eventProperties", eventProperties)
                          .add("framerate", framerate)
                          .add("id", id)
                          .add("postTrigger", postTrigger)
                          .add("preTrigger", preTrigger)
                          .add("recurSchedule", recurSchedule)
                          .add("recurrence", recurrence)
                          .add("startDate", startDate)
                          .add("timeout", timeout)
                          .omitNullValues()
                          .toString();
        // @formatter:on
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Returns a builder pre-filled from copy; building it without changes yields an object equal
     * to copy but with its own recurSchedule set.
     */
    public static Builder builder(ScheduleTriggerInfo copy)
    {
        return new Builder(copy);
    }

    /**
     * Matches this trigger by its generated key, not by the String id, using the isEqualTo
     * operation that Field gets from DbField.
     */
    @Override
    public Operation<ScheduleTriggerInfo> identity()
    {
        return ScheduleTriggerInfo.Field.SCHEDULE_TRIGGER_ID.isEqualTo(scheduleTriggerId);
    }
}
