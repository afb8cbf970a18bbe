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
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;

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
 * Schedule trigger.
 * Provides details of an event used as a schedule trigger.
 */
public class ScheduleTrigger extends SerenityResource {
    private final String event;
    private final Map<String, Object> eventProperties;
    private final RecordFramerateEnum framerate;
    private final String id;
    private final Integer postTrigger;
    private final Integer preTrigger;
    private final Integer timeout;
    private final String timetableId;
    private final String eventInactive;
    private final ScheduleActionEnum action;

    /**
     * List of fields
     */
    public static final class Field {
        /**
         * (Factory Event) System defined event_name field; only valid for system defined events;
         * see System Event Types for more information
         */
        public static final String EVENT = "event";

        /**
         * Event properties is a correlation map for configurable value expected from camera fired event.
         * In most cases this field is useless, but occasionally it will be used to further refine the
         * trigger and limit it to a camera in motion model. See device model for a list of properties
         * associated to the event.
         */
        public static final String EVENT_PROPERTIES = "event_properties";

        /**
         * The stream to record on.
         */
        public static final String FRAMERATE = "framerate";

        /**
         * A string uniquely identifying this trigger object.
         */
        public static final String ID = "id";

        /**
         * Durating time extension of the scheduled playback of the video stream (but not with audio)
         * (seconds).
         */
        public static final String POST_TRIGGER = "post_trigger";

        /**
         * Durating time extension of the scheduled playback of the video stream (but not with audio)
         * (seconds).
         */
        public static final String PRE_TRIGGER = "pre_trigger";

        /**
         * Trigger timeout (seconds) is used to wait for cameras motion to stop before triggering the
         * recording. In short,. a camera starts detecting motion and sends an event. The trigger is
         * scheduled to record for... example 30 secs. If motion continues on the camera, after the 30
         * secs are up another is scheduled to record. However, the timeout is used to wait for the
         * camera motion to stop before retriggering the recording event. So if motion is continuous
         * and the timeout is exceeded by 1 second, the current recording of 30 secs actually records
         * 31 seconds.
         */
        public static final String TIMEOUT = "timeout";

        /**
         * ID of the timetable to apply to this recording.
         */
        public static final String TIMETABLE_ID = "timetable_id";

        /**
         * (Optional) Event that ends a recording the event named in event started.
         */
        public static final String EVENT_INACTIVE = "event_inactive";

        /**
         * What the trigger does: record, or record the source of the event.
         */
        public static final String ACTION = "action";
    }

    /**
     * Enum of fields
     */
    public enum FieldEnum implements SerenityField<ScheduleTrigger> {
        /**
         * (Factory Event) System defined event_name field; only valid for system defined events;
         * see System Event Types for more information
         */
        EVENT("event", String.class, ScheduleTrigger::getEvent, ReadWriteEnum.RW),

        /**
         * Event properties is a correlation map for configurable value expected from camera fired event.
         * In most cases this field is useless, but occasionally it will be used to further refine the
         * trigger and limit it to a camera in motion model. See device model for a list of properties
         * associated to the event.
         */
        EVENT_PROPERTIES("event_properties", Map.class, ScheduleTrigger::getEventProperties, ReadWriteEnum.RW),

        /**
         * The stream to record on.
         */
        FRAMERATE("framerate", RecordFramerateEnum.class, ScheduleTrigger::getFramerate, ReadWriteEnum.RW),

        /**
         * A string uniquely identifying this trigger object.
         */
        ID("id", String.class, ScheduleTrigger::getId, ReadWriteEnum.R),

        /**
         * Durating time extension of the scheduled playback of the video stream (but not with audio)
         * (seconds).
         */
        POST_TRIGGER("post_trigger", Integer.class, ScheduleTrigger::getPostTrigger, ReadWriteEnum.RW),

        /**
         * Durating time extension of the scheduled playback of the video stream (but not with audio)
         * (seconds).
         */
        PRE_TRIGGER("pre_trigger", Integer.class, ScheduleTrigger::getPreTrigger, ReadWriteEnum.RW),

        /**
         * Trigger timeout (seconds) is used to wait for cameras motion to stop before triggering the
         * recording. In short,. a camera starts detecting motion and sends an event. The trigger is
         * scheduled to record for... example 30 secs. If motion continues on the camera, after the 30
         * secs are up another is scheduled to record. However, the timeout is used to wait for the
         * camera motion to stop before retriggering the recording event. So if motion is continuous
         * and the timeout is exceeded by 1 second, the current recording of 30 secs actually records
         * 31 seconds.
         */
        TIMEOUT("timeout", Integer.class, ScheduleTrigger::getTimeout, ReadWriteEnum.RW),

        /**
         * ID of the timetable to apply to this recording.
         */
        TIMETABLE_ID("timetable_id", String.class, ScheduleTrigger::getTimetableId, ReadWriteEnum.RW),

        EVENT_INACTIVE("event_inactive", String.class, ScheduleTrigger::getEventInactive, ReadWriteEnum.RW),

        ACTION("action", ScheduleActionEnum.class, ScheduleTrigger::getAction, ReadWriteEnum.R);


        /**
         * Field name
         */
        private String name;

        /**
         * Field type
         */
        private Class<?> type;

        /**
         * Field accessor
         */
        private Function<ScheduleTrigger, Object> accessor;

        /**
         * Field read/write
         */
        private ReadWriteEnum rw;

        /**
         * Name is the JSON property name and matches the Field constant; the accessor gives
         * generic code read access to the value without reflection.
         */
        FieldEnum(String name, Class<?> type, Function<ScheduleTrigger, Object> accessor, ReadWriteEnum rw) {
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
        public Function<ScheduleTrigger, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * Shared class representing the attributes optionally sent by the caller
     */
    public static class Patch extends SerenityPatch {
        /**
         * No id field: the id is read-only (ReadWriteEnum.R) and is never part of a patch.
         */
        private String event;
        private Map<String, Object> eventProperties;
        private RecordFramerateEnum framerate;
        private Integer postTrigger;
        private Integer preTrigger;
        private Integer timeout;
        private String timetableId;
        private String eventInactive;

        /**
         * Jackson uses this constructor and then calls the annotated setters, each of which
         * records its key; a property absent from the JSON therefore stays unset rather than being
         * treated as null.
         */
        @JsonCreator
        protected Patch() {
            super(new HashSet<>());
        }

        public Patch(Set<String> patchKeys, String event, Map<String, Object> eventProperties,
                     RecordFramerateEnum framerate, Integer postTrigger, Integer preTrigger, Integer timeout,
                     String timetableId, String eventInactive) {
            super(patchKeys);
            this.event = event;
            this.eventProperties = eventProperties;
            this.framerate = framerate;
            this.postTrigger = postTrigger;
            this.preTrigger = preTrigger;
            this.timeout = timeout;
            this.timetableId = timetableId;
            this.eventInactive = eventInactive;
        }

        @JsonProperty(Field.EVENT)
        public Patch setEvent(String event) {
            // The key is recorded even when the value is null, which is how a patch distinguishes
            // "clear this field" from "leave it alone". The other setters follow the same rule.
            addKey(Field.EVENT);
            this.event = event;
            return this;
        }

        @JsonProperty(Field.EVENT_PROPERTIES)
        public Patch setEventProperties(Map<String, Object> eventProperties) {
            addKey(Field.EVENT_PROPERTIES);
            this.eventProperties = eventProperties;
            return this;
        }

        @JsonProperty(Field.FRAMERATE)
        public Patch setFramerate(RecordFramerateEnum framerate) {
            addKey(Field.FRAMERATE);
            this.framerate = framerate;
            return this;
        }

        @JsonProperty(Field.POST_TRIGGER)
        public Patch setPostTrigger(Integer postTrigger) {
            addKey(Field.POST_TRIGGER);
            this.postTrigger = postTrigger;
            return this;
        }

        @JsonProperty(Field.PRE_TRIGGER)
        public Patch setPreTrigger(Integer preTrigger) {
            addKey(Field.PRE_TRIGGER);
            this.preTrigger = preTrigger;
            return this;
        }

        @JsonProperty(Field.TIMEOUT)
        public Patch setTimeout(Integer timeout) {
            addKey(Field.TIMEOUT);
            this.timeout = timeout;
            return this;
        }

        @JsonProperty(Field.TIMETABLE_ID)
        public Patch setTimetableId(String timetableId) {
            addKey(Field.TIMETABLE_ID);
            this.timetableId = timetableId;
            return this;
        }

        @JsonProperty(Field.EVENT_INACTIVE)
        public Patch setEventInactive(String eventInactive) {
            addKey(Field.EVENT_INACTIVE);
            this.eventInactive = eventInactive;
            return this;
        }

        public boolean isEventSet() {
            return isSet(Field.EVENT);
        }

        public OptionallySet<String> getEvent() {
            // OptionallySet pairs the stored value with whether its key was set, so a null value
            // with a set key means an explicit null.
            return OptionallySet.of(event, isSet(Field.EVENT));
        }

        public boolean isEventPropertiesSet() {
            return isSet(Field.EVENT_PROPERTIES);
        }

        public OptionallySet<Map<String, Object>> getEventProperties() {
            return OptionallySet.of(eventProperties, isSet(Field.EVENT_PROPERTIES));
        }

        public boolean isFramerateSet() {
            return isSet(Field.FRAMERATE);
        }

        public OptionallySet<RecordFramerateEnum> getFramerate() {
            return OptionallySet.of(framerate, isSet(Field.FRAMERATE));
        }

        public boolean isPostTriggerSet() {
            return isSet(Field.POST_TRIGGER);
        }

        public OptionallySet<Integer> getPostTrigger() {
            return OptionallySet.of(postTrigger, isSet(Field.POST_TRIGGER));
        }

        public boolean isPreTriggerSet() {
            return isSet(Field.PRE_TRIGGER);
        }

        public OptionallySet<Integer> getPreTrigger() {
            return OptionallySet.of(preTrigger, isSet(Field.PRE_TRIGGER));
        }

        public boolean isTimeoutSet() {
            return isSet(Field.TIMEOUT);
        }

        public OptionallySet<Integer> getTimeout() {
            return OptionallySet.of(timeout, isSet(Field.TIMEOUT));
        }

        public boolean isTimetableIdSet() {
            return isSet(Field.TIMETABLE_ID);
        }

        public OptionallySet<String> getTimetableId() {
            return OptionallySet.of(timetableId, isSet(Field.TIMETABLE_ID));
        }

        public boolean isEventInactiveSet() {
            return isSet(Field.EVENT_INACTIVE);
        }

        public OptionallySet<String> getEventInactive() {
            return OptionallySet.of(eventInactive, isSet(Field.EVENT_INACTIVE));
        }

        public static class Builder {
            private Set<String> patchKeys = new HashSet<>();
            private String event;
            private Map<String, Object> eventProperties;
            private RecordFramerateEnum framerate;
            private Integer postTrigger;
            private Integer preTrigger;
            private Integer timeout;
            private String timetableId;
            private String eventInactive;

            public Builder() {
            }

            /**
             * Copies the key set first, then the values; the values come from
             * OptionallySet.orElse(null), so an unset field copies as null and stays unset because
             * its key was not copied.
             */
            public Builder(Patch original) {
                addPatchKeys(original.getPatchKeys());
                this.event = original.getEvent().orElse(null);
                this.eventProperties = original.getEventProperties().orElse(null);
                this.framerate = original.getFramerate().orElse(null);
                this.postTrigger = original.getPostTrigger().orElse(null);
                this.preTrigger = original.getPreTrigger().orElse(null);
                this.timeout = original.getTimeout().orElse(null);
                this.timetableId = original.getTimetableId().orElse(null);
                this.eventInactive = original.getEventInactive().orElse(null);
            }

            /**
             * Adds a key without a value; the resulting patch reports that field as set with a
             * null value unless a setter also supplies one.
             */
            public Builder addPatchKeys(String patchKeys) {
                this.patchKeys.add(patchKeys);
                return this;
            }

            public Builder addPatchKeys(Collection<String> patchKeys) {
                this.patchKeys.addAll(patchKeys);
                return this;
            }

            /**
             * Removing a key after setting a value keeps the value in the builder but makes the
             * built patch report the field as unset.
             */
            public Builder removePatchKeys(String patchKeys) {
                this.patchKeys.remove(patchKeys);
                return this;
            }

            public Builder clearPatchKeys() {
                this.patchKeys.clear();
                return this;
            }

            /**
             * (optional) Event to trigger at
             *
             * @param event (Factory Event) System defined event_name field; only valid for system defined events;
             *              see System Event Types for more information
             * @return this builder to be chained
             */
            public Builder event(String event) {
                // Builder setters mark the key as set, so calling event(null) produces an explicit
                // null in the patch rather than an absent field.
                addPatchKeys(Field.EVENT);
                this.event = event;
                return this;
            }

            /**
             * (optional) Event properties correlation
             *
             * @param eventProperties Event properties is a correlation map for configurable value expected from camera fired event.
             *                        In most cases this field is useless, but occasionally it will be used to further refine the
             *                        trigger and limit it to a camera in motion model. See device model for a list of properties
             *                        associated to the event.
             * @return this builder to be chained
             */
            public Builder eventProperties(Map<String, Object> eventProperties) {
                addPatchKeys(Field.EVENT_PROPERTIES);
                this.eventProperties = eventProperties;
                return this;
            }

            /**
             * (optional) Framerate to record with
             *
             * @param framerate The stream to record on.
             * @return this builder to be chained
             */
            public Builder framerate(RecordFramerateEnum framerate) {
                addPatchKeys(Field.FRAMERATE);
                this.framerate = framerate;
                return this;
            }

            /**
             * (optional) Post-trigger duration in seconds
             *
             * @param postTrigger post-trigger duration
             * @return this builder to be chained
             */
            public Builder postTrigger(Integer postTrigger) {
                addPatchKeys(Field.POST_TRIGGER);
                this.postTrigger = postTrigger;
                return this;
            }

            /**
             * (optional) Pre-trigger duration in seconds
             *
             * @param preTrigger pre-trigger duration
             * @return this builder to be chained
             */
            public Builder preTrigger(Integer preTrigger) {
                addPatchKeys(Field.PRE_TRIGGER);
                this.preTrigger = preTrigger;
                return this;
            }

            /**
             * (optional) Trigger timeout in seconds
             *
             * @param timeout Timeout
             * @return this builder to be chained
             */
            public Builder timeout(Integer timeout) {
                addPatchKeys(Field.TIMEOUT);
                this.timeout = timeout;
                return this;
            }

            /**
             * (optional) ID of the timetable to apply to this recording
             *
             * @param timetableId timetable_id
             * @return this builder to be chained
             */
            public Builder timetableId(String timetableId) {
                addPatchKeys(Field.TIMETABLE_ID);
                this.timetableId = timetableId;
                return this;
            }

            public Builder eventInactive(String eventInactive) {
                addPatchKeys(Field.EVENT_INACTIVE);
                this.eventInactive = eventInactive;
                return this;
            }

            /**
             * Build new Patch object
             *
             * @return new Patch
             */
            public Patch build() {
                // The builder's own key set is passed on, so a later change to the builder could
                // be seen by a patch already built from it.
                return new Patch(patchKeys, event, eventProperties, framerate, postTrigger, preTrigger, timeout,
                        timetableId, eventInactive);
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
            // Two patches are equal only if their key sets match too, so an explicit null and an
            // unset field compare as different.
            return super.equals(that)
                    && Objects.equal(this.event, that.event)
                    && Objects.equal(this.eventProperties, that.eventProperties)
                    && Objects.equal(this.framerate, that.framerate)
                    && Objects.equal(this.postTrigger, that.postTrigger)
                    && Objects.equal(this.preTrigger, that.preTrigger)
                    && Objects.equal(this.timeout, that.timeout)
                    && Objects.equal(this.timetableId, that.timetableId)
                    && Objects.equal(this.eventInactive, that.eventInactive);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(super.hashCode(),
                    this.event,
                    this.eventProperties,
                    this.framerate,
                    this.postTrigger,
                    this.preTrigger,
                    this.timeout,
                    this.timetableId,
                    this.eventInactive);
        }

        @Override
        public String toString() {
            // omitNullValues hides both unset and explicitly null fields, so toString cannot tell
            // them apart; use the key set for that.
            return MoreObjects.toStringHelper(Patch.class)
                    .add("event", this.event)
                    .add("eventProperties", this.eventProperties)
                    .add("framerate", this.framerate)
                    .add("postTrigger", this.postTrigger)
                    .add("preTrigger", this.preTrigger)
                    .add("timeout", this.timeout)
                    .add("timetableId", this.timetableId)
                    .add("eventInactive", this.eventInactive)
                    .add("super", super.toString())
                    .omitNullValues()
                    .toString();
        }

        public static Builder builder() {
            return new Builder();
        }

        public static Builder builder(final Patch copy) {
            return new Builder(copy);
        }

        /**
         * Patch fields are all nullable because an unset field carries no value; the checks run on
         * whatever is stored, so a field set explicitly to null goes through the same range check
         * as an absent one. The id is not checked because a patch cannot carry it; it is
         * read-only.
         */
        public void validate() {
            // Inclusive bounds as used throughout: 0 and 300 pass, 301 is rejected with
            // INVALID_VALUE naming post_trigger.
            SerenityPreconditions.checkValueInRange(this.postTrigger, 0, 300, Field.POST_TRIGGER,
                    SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, Field.POST_TRIGGER));

            // Pre-trigger has the tighter limit of 30 seconds, for example 31 is rejected while
            // post_trigger would accept it.
            SerenityPreconditions.checkValueInRange(this.preTrigger, 0, 30, Field.PRE_TRIGGER,
                    SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, Field.PRE_TRIGGER));

            SerenityPreconditions.checkValueInRange(this.timeout, 0, 300, Field.TIMEOUT,
                    SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, Field.TIMEOUT));

            // A timetable id of length 0 is allowed by this range, so an empty string passes
            // validation.
            SerenityPreconditions.checkLength(this.timetableId, 0, 1024, Field.TIMETABLE_ID,
                    SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, Field.TIMETABLE_ID));

        }

        /**
         * Every field is emitted, including unset ones with null values; deciding what actually
         * goes out is left to the superclass's handling of the key set.
         */
        @Override
        protected void serializeHelper(BiConsumer<String, Object> out) {
            out.accept(Field.EVENT, this.event);
            out.accept(Field.EVENT_PROPERTIES, this.eventProperties);
            out.accept(Field.FRAMERATE, this.framerate);
            out.accept(Field.POST_TRIGGER, this.postTrigger);
            out.accept(Field.PRE_TRIGGER, this.preTrigger);
            out.accept(Field.TIMEOUT, this.timeout);
            out.accept(Field.TIMETABLE_ID, this.timetableId);
            out.accept(Field.EVENT_INACTIVE, this.eventInactive);
        }

        /**
         * Unknown properties are recorded as set keys; their values are dropped.
         */
        @JsonAnySetter
        protected void setUnknown(String key, Object value) {
            // Recording the key keeps an unknown property visible in the patch key set, so callers
            // can detect it, while its value is discarded and never reaches serializeHelper.
            addKey(key);
        }
        

    }

    @JsonCreator
    public ScheduleTrigger(
            @JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified,
            @JsonProperty("_system_id") String systemId,
            @JsonProperty("_tenant_id") String tenantId,
            @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash,
            @JsonProperty(Field.EVENT) String event,
            @JsonProperty(Field.EVENT_PROPERTIES) Map<String, Object> eventProperties,
            @JsonProperty(Field.FRAMERATE) RecordFramerateEnum framerate,
            @JsonProperty(Field.ID) String id,
            @JsonProperty(Field.POST_TRIGGER) Integer postTrigger,
            @JsonProperty(Field.PRE_TRIGGER) Integer preTrigger,
            @JsonProperty(Field.TIMEOUT) Integer timeout,
            @JsonProperty(Field.TIMETABLE_ID) String timetableId,
            @JsonProperty(Field.EVENT_INACTIVE) String eventInactive,
            @JsonProperty(Field.ACTION) ScheduleActionEnum action
    ) {
        // Required fields are null-checked here, so a missing framerate, id, postTrigger,
        // preTrigger or timeout fails with NullPointerException during JSON deserialization or
        // Builder.build(), before any range validation runs. Event, eventProperties and
        // timetableId may stay null and surface as empty Optionals.
        super(resourceType,lastModified,systemId,tenantId,links,embedded,limits,trash);
        this.event = event;
        this.eventProperties = eventProperties;
        Preconditions.checkNotNull(framerate,"framerate (RecordFramerateEnum) is a required field");
        this.framerate = framerate;
        Preconditions.checkNotNull(id,"id (String) is a required field");
        this.id = id;
        Preconditions.checkNotNull(postTrigger,"postTrigger (Integer) is a required field");
        this.postTrigger = postTrigger;
        Preconditions.checkNotNull(preTrigger,"preTrigger (Integer) is a required field");
        this.preTrigger = preTrigger;
        Preconditions.checkNotNull(timeout,"timeout (Integer) is a required field");
        this.timeout = timeout;
        this.timetableId = timetableId;
        this.eventInactive = eventInactive;
        this.action = action;
    }

    /**
     * (Optional) (Factory Event) System defined event_name field; only valid for system defined events; see System
     * Event Types for more information
     *
     * @see FieldEnum#EVENT
     * @see Field#EVENT
     */
    @JsonProperty(Field.EVENT)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getEvent() {
        // The getter returns Optional and is marked NON_EMPTY, so a null event is left out of
        // serialized JSON instead of appearing as null. getEventProperties and getTimetableId do
        // the same.
        return Optional.ofNullable(event);
    }

    /**
     * (Optional) Event properties is a correlation map for configurable value expected from camera fired event. In most
     * cases this field is useless, but occasionally it will be used to further refine the trigger and limit it to a
     * camera in motion model. See device model for a list of properties associated to the event.
     *
     * @see FieldEnum#EVENT_PROPERTIES
     * @see Field#EVENT_PROPERTIES
     */
    @JsonProperty(Field.EVENT_PROPERTIES)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Map<String, Object>> getEventProperties() {
        // NON_EMPTY also drops an empty map, so an empty eventProperties is serialized the same as
        // an absent one.
        return Optional.ofNullable(eventProperties);
    }

    /**
     * (Required) The stream to record on.
     *
     * @return framerate
     * @see FieldEnum#FRAMERATE
     * @see Field#FRAMERATE
     */
    @JsonProperty(Field.FRAMERATE)
    public RecordFramerateEnum getFramerate() {
        return framerate;
    }

    /**
     * (Required) A string uniquely identifying this trigger object.
     *
     * @return id
     * @see FieldEnum#ID
     * @see Field#ID
     */
    @JsonProperty(Field.ID)
    public String getId() {
        return id;
    }

    /**
     * (Required) Durating time extension of the scheduled playback of the video stream (but not with audio)
     * (seconds).
     *
     * @return postTrigger
     * @see FieldEnum#POST_TRIGGER
     * @see Field#POST_TRIGGER
     */
    @JsonProperty(Field.POST_TRIGGER)
    public Integer getPostTrigger() {
        return postTrigger;
    }

    /**
     * (Required) Durating time extension of the scheduled playback of the video stream (but not with audio)
     * (seconds).
     *
     * @return preTrigger
     * @see FieldEnum#PRE_TRIGGER
     * @see Field#PRE_TRIGGER
     */
    @JsonProperty(Field.PRE_TRIGGER)
    public Integer getPreTrigger() {
        return preTrigger;
    }

    /**
     * (Required) Trigger timeout (seconds) is used to wait for cameras motion to stop before triggering the
     * recording. In short,. a camera starts detecting motion and sends an event. The trigger is scheduled to record
     * for... example 30 secs. If motion continues on the camera, after the 30 secs are up another is scheduled to
     * record. However, the timeout is used to wait for the camera motion to stop before retriggering the recording
     * event. So if motion is continuous and the timeout is exceeded by 1 second, the current recording of 30 secs
     * actually records 31 seconds.
     *
     * @return timeout
     * @see FieldEnum#TIMEOUT
     * @see Field#TIMEOUT
     */
    @JsonProperty(Field.TIMEOUT)
    public Integer getTimeout() {
        return timeout;
    }

    /**
     * (Optional) ID of the timetable to apply to this recording.
     *
     * @return timetableId
     * @see FieldEnum#TIMETABLE_ID
     * @see Field#TIMETABLE_ID
     */
    @JsonProperty(Field.TIMETABLE_ID)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getTimetableId() {
        return Optional.ofNullable(timetableId);
    }

    /**
     * (Optional) Event that ends a recording the event named in event started.
     */
    @JsonProperty(Field.EVENT_INACTIVE)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getEventInactive() {
        return Optional.ofNullable(eventInactive);
    }

    /**
     * What the trigger does: record, or record the source of the event.
     */
    @JsonProperty(Field.ACTION)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ScheduleActionEnum> getAction() {
        return Optional.ofNullable(action);
    }

    /**
     * Builder class allow creation of new ScheduleTrigger objects
     */
    public static class Builder {
        /**
         * Defaults to the schedule trigger type, so a builder does not need it set; it can only be
         * changed through the protected setter.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.SCHEDULE_TRIGGER;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRelationEnum, URI> links;
        {
            // The maps start empty rather than null so that add, remove and clear work before
            // anything has been set, and build() can copy them without a null check.
            links = new HashMap<>();
        }
        private Map<SerenityRelationEnum, SerenityResource> embedded;
        {
            embedded = new HashMap<>();
        }
        private Map<String, SerenityResource> limits;
        {
            limits = new HashMap<>();
        }
        private Boolean trash;
        private String event;
        private Map<String, Object> eventProperties;
        private RecordFramerateEnum framerate;
        private String id;
        private Integer postTrigger;
        private Integer preTrigger;
        private Integer timeout;
        private String timetableId;
        private String eventInactive;
        private ScheduleActionEnum action;

        public Builder() {
        }

        /**
         * The required fields are copied directly, but the optional ones are unwrapped to null, so
         * rebuilding a copy unchanged gives an equal object.
         */
        public Builder(ScheduleTrigger original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            // These merge into the maps that already start empty, so a copy starts with exactly
            // the original's links, embedded resources and limits.
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.event = original.getEvent().orElse(null);
            this.eventProperties = original.getEventProperties().orElse(null);
            this.framerate = original.getFramerate();
            this.id = original.getId();
            this.postTrigger = original.getPostTrigger();
            this.preTrigger = original.getPreTrigger();
            this.timeout = original.getTimeout();
            this.timetableId = original.getTimetableId().orElse(null);
            this.eventInactive = original.getEventInactive().orElse(null);
            this.action = original.getAction().orElse(null);
        }

        /**
         * Sets resourceType of Builder
         *
         * @param resourceType represents the Serenity Resource class
         * @return this builder to be chained
         */
        protected Builder resourceType(ResourceTypeEnum resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        /**
         * (optional) Set lastModified of Builder
         *
         * @param lastModified last modified time of the object. Can be useful for caching.
         * @return this builder to be chained
         */
        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        /**
         * Set systemId of Builder
         *
         * @param systemId system id
         * @return this builder to be chained
         */
        public Builder systemId(String systemId) {
            this.systemId = systemId;
            return this;
        }

        /**
         * Set tenantId of Builder
         *
         * @param tenantId tenant id
         * @return this builder to be chained
         */
        public Builder tenantId(String tenantId) {
            this.tenantId = tenantId;
            return this;
        }

        /**
         * Add a single key:value to links
         *
         * @param key rel type key to add
         * @param value link URI value
         * @return this builder to be chained
         */
        public Builder addLinks(SerenityRelationEnum key, URI value) {
            this.links.put(key, value);
            return this;
        }

        /**
         * (optional) Puts all the entries from the specified links into the Map of links. Any rel type that is present
         * in both the iteration and the links map will have it's URI value replaced with the most recently processed
         * key-value pair.
         *
         * @param links Entries to be inserted into the Map
         * @return this builder to be chained
         */
        public Builder addLinks(Map<SerenityRelationEnum, URI> links) {
            this.links.putAll(links);
            return this;
        }

        /**
         * (optional) If set, removes the link for the provided rel type name.
         *
         * @param links value to be used for the map key
         * @return this builder to be chained
         */
        public Builder removeLinks(SerenityRelationEnum links) {
            this.links.remove(links);
            return this;
        }

        /**
         * (optional) empties the current links.
         *
         * @return this builder to be chained
         */
        public Builder clearLinks() {
            this.links.clear();
            return this;
        }

        /**
         * Add a single key:value to embedded
         *
         * @param key rel type key to add
         * @param value embedded resource
         * @return this builder to be chained
         */
        public Builder addEmbedded(SerenityRelationEnum key, SerenityResource value) {
            this.embedded.put(key, value);
            return this;
        }

        /**
         * (optional) Puts all the entries from the specified embedded into the Map of embedded. Any rel type that is
         * present in both the iteration and the embedded map will have it's value replaced with the most recently
         * processed key-value pair.
         *
         * @param embedded Entries to be inserted into the Map
         * @return this builder to be chained
         */
        public Builder addEmbedded(Map<SerenityRelationEnum, SerenityResource> embedded) {
            this.embedded.putAll(embedded);
            return this;
        }

        /**
         * (optional) If set, removes the embedded resource for the provided rel type name.
         *
         * @param embedded value to be used for the map key
         * @return this builder to be chained
         */
        public Builder removeEmbedded(SerenityRelationEnum embedded) {
            this.embedded.remove(embedded);
            return this;
        }

        /**
         * (optional) empties the current embedded.
         *
         * @return this builder to be chained
         */
        public Builder clearEmbedded() {
            this.embedded.clear();
            return this;
        }

        /**
         * Add a single key:value to limits
         *
         * @param key limit name to add
         * @param value limit resource
         * @return this builder to be chained
         */
        public Builder addLimits(String key, SerenityResource value) {
            this.limits.put(key, value);
            return this;
        }

        /**
         * (optional) Puts all the entries from the specified limits into the Map of limits. Any limit that is present
         * in both the iteration and the limits map will have it's value replaced with the most recently processed
         * key-value pair.
         *
         * @param limits Entries to be inserted into the Map
         * @return this builder to be chained
         */
        public Builder addLimits(Map<String, SerenityResource> limits) {
            this.limits.putAll(limits);
            return this;
        }

        /**
         * (optional) If set, removes the limit for the provided name.
         *
         * @param limits value to be used for the map key
         * @return this builder to be chained
         */
        public Builder removeLimits(String limits) {
            this.limits.remove(limits);
            return this;
        }

        /**
         * (optional) empties the current limits.
         *
         * @return this builder to be chained
         */
        public Builder clearLimits() {
            this.limits.clear();
            return this;
        }


        /**
         * Whether this object has been softly deleted
         *
         * @param trash whether the object has been soft deleted
         * @return this builder to be chained
         */
        public Builder trash(Boolean trash) {
            this.trash = trash;
            return this;
        }
        /**
         * (optional) (Factory Event) System defined event_name field; only valid for system defined events; see System
         * Event Types for more information
         *
         * @param event to set
         * @return this builder to be chained
         */
        public Builder event(String event) {
            this.event = event;
            return this;
        }

        /**
         * (optional) Event properties is a correlation map for configurable value expected from camera fired event. In most
         * cases this field is useless, but occasionally it will be used to further refine the trigger and limit it to a
         * camera in motion model. See device model for a list of properties associated to the event.
         *
         * @param eventProperties to set
         * @return this builder to be chained
         */
        public Builder eventProperties(Map<String, Object> eventProperties) {
            this.eventProperties = eventProperties;
            return this;
        }

        /**
         * (required) The stream to record on.
         *
         * @param framerate to set
         * @return this builder to be chained
         */
        public Builder framerate(RecordFramerateEnum framerate) {
            this.framerate = framerate;
            return this;
        }

        /**
         * (required) A string uniquely identifying this trigger object.
         *
         * @param id to set
         * @return this builder to be chained
         */
        public Builder id(String id) {
            this.id = id;
            return this;
        }

        /**
         * (required) Durating time extension of the scheduled playback of the video stream (but not with audio) (seconds).
         *
         * @param postTrigger to set
         * @return this builder to be chained
         */
        public Builder postTrigger(Integer postTrigger) {
            this.postTrigger = postTrigger;
            return this;
        }

        /**
         * (required) Durating time extension of the scheduled playback of the video stream (but not with audio) (seconds).
         *
         * @param preTrigger to set
         * @return this builder to be chained
         */
        public Builder preTrigger(Integer preTrigger) {
            this.preTrigger = preTrigger;
            return this;
        }

        /**
         * (required) Trigger timeout (seconds) is used to wait for cameras motion to stop before triggering the recording.
         * In short,. a camera starts detecting motion and sends an event. The trigger is scheduled to record for... example
         * 30 secs. If motion continues on the camera, after the 30 secs are up another is scheduled to record. However, the
         * timeout is used to wait for the camera motion to stop before retriggering the recording event. So if motion is
         * continuous and the timeout is exceeded by 1 second, the current recording of 30 secs actually records 31 seconds.
         *
         * @param timeout to set
         * @return this builder to be chained
         */
        public Builder timeout(Integer timeout) {
            this.timeout = timeout;
            return this;
        }

        /**
         * (optional) ID of the timetable to apply to this recording.
         *
         * @param timetableId to set
         * @return this builder to be chained
         */
        public Builder timetableId(String timetableId) {
            this.timetableId = timetableId;
            return this;
        }

        public Builder eventInactive(String eventInactive) {
            this.eventInactive = eventInactive;
            return this;
        }

        public Builder action(ScheduleActionEnum action) {
            this.action = action;
            return this;
        }

        /**
         * Replaces all links with the given ones, keyed by their rel type.
         *
         * @param links links to set
         * @return this builder to be chained
         */
        public Builder links(Collection<SerenityLink> links) {
            // Null is rejected before clearing, so a failed call leaves the existing links intact.
            // Replacement is complete: a link whose rel is repeated in the collection keeps the
            // last href.
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        /**
         * Links and limits are copied into immutable maps here, so later builder changes do not
         * reach the built object; embedded is passed as the builder's own map and is not copied.
         * Missing required fields fail in the constructor with NullPointerException.
         */
        public ScheduleTrigger build() {
            return new ScheduleTrigger(resourceType,
                    lastModified,
                    systemId,
                    tenantId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    event,
                    eventProperties,
                    framerate,
                    id,
                    postTrigger,
                    preTrigger,
                    timeout,
                    timetableId,
                    eventInactive,
                    action
                    );
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ScheduleTrigger)) {
            return false;
        }
        ScheduleTrigger that = (ScheduleTrigger) other;
        // Equality includes the base resource fields through super.equals as well as every field
        // of this class, the id among them.
        return super.equals(that)
                && Objects.equal(this.event, that.event)
                && Objects.equal(this.eventProperties, that.eventProperties)
                && Objects.equal(this.framerate, that.framerate)
                && Objects.equal(this.id, that.id)
                && Objects.equal(this.postTrigger, that.postTrigger)
                && Objects.equal(this.preTrigger, that.preTrigger)
                && Objects.equal(this.timeout, that.timeout)
                && Objects.equal(this.timetableId, that.timetableId)
                && Objects.equal(this.eventInactive, that.eventInactive)
                && Objects.equal(this.action, that.action);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(),
                this.event,
                this.eventProperties,
                this.framerate,
                this.id,
                this.postTrigger,
                this.preTrigger,
                this.timeout,
                this.timetableId,
                this.eventInactive,
                this.action);
    }

    @Override
    public String toString() {
        // Null fields are omitted, so optional fields that are unset do not appear in the output.
        return MoreObjects.toStringHelper(ScheduleTrigger.class)
                .add("event", this.event)
                .add("eventProperties", this.eventProperties)
                .add("framerate", this.framerate)
                .add("id", this.id)
                .add("postTrigger", this.postTrigger)
                .add("preTrigger", this.preTrigger)
                .add("timeout", this.timeout)
                .add("timetableId", this.timetableId)
                .add("eventInactive", this.eventInactive)
                .add("action", this.action)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(final ScheduleTrigger copy) {
        return new Builder(copy);
    }


    /**
     * Checks the lengths and value ranges of the fields, rejecting violations as bad requests.
     */
    public void validate() {
      // Ranges here match Patch.validate: postTrigger and timeout 0 to 300 seconds, preTrigger 0
      // to 30 seconds, id and timetableId at most 1024 characters. Changing a bound in one place
      // without the other lets a patch accept a value the full resource rejects, or the reverse.
      SerenityPreconditions.checkLength(this.id, 0, 1024, Field.ID, SerenityPreconditions.BadRequest);

      SerenityPreconditions.checkValueInRange(this.postTrigger, 0, 300, Field.POST_TRIGGER, SerenityPreconditions.BadRequest);

      SerenityPreconditions.checkValueInRange(this.preTrigger, 0, 30, Field.PRE_TRIGGER, SerenityPreconditions.BadRequest);

      SerenityPreconditions.checkValueInRange(this.timeout, 0, 300, Field.TIMEOUT, SerenityPreconditions.BadRequest);

      SerenityPreconditions.checkLength(this.timetableId, 0, 1024, Field.TIMETABLE_ID, SerenityPreconditions.BadRequest);

    }



}
