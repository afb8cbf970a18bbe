/*
 * Models a situation resource that Jackson reads from and writes to JSON under snake_case names,
 * along with a partial-update form of it. The outer class is immutable. Its JsonCreator
 * constructor rejects null for the required fields, and the getters wrap the optional fields in
 * Optional. Field holds the wire names that the annotations, FieldEnum, the patch setters and the
 * key checks all share, and FieldEnum pairs each name with a class, an accessor and a read/write
 * flag. Patch keeps, beside each value, a record of whether its key was set, so a field sent as
 * null differs from one left out. Builder and Patch.Builder assemble instances fluently and can
 * start from a copy of an existing instance.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;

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

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Instances come either from Jackson through the annotated constructor or from Builder. Equality,
 * hashing and toString cover all eighteen own fields plus the superclass state.
 */
public class Situation extends SerenityResource {

    /**
     * Nine fields are required: the constructor rejects null for ackNeeded, audibleNotify,
     * autoAck, log, notificationIds, notify, severity, snoozeIntervals and type, and their getters
     * return the raw value. The other nine may hold null and reach callers only as Optional.
     */
    private final Boolean ackNeeded;
    private final Integer audibleLoopDelay;
    private final Boolean audibleNotify;
    private final Integer audiblePlayCount;
    private final Integer autoAck;
    private final Boolean expandBanner;
    private final Boolean log;
    private final String name;
    private final ImmutableList<String> notificationIds;
    private final Boolean notify;
    private final Boolean popupBanner;
    private final String servicePropertyId;
    private final String serviceType;
    private final Integer severity;
    private final ImmutableList<Integer> snoozeIntervals;
    private final String sourceDeviceId;
    private final ImmutableList<DeviceTypeEnum> sourceDeviceTypes;
    private final String type;

    @JsonCreator
    public Situation(@JsonProperty("_type") ResourceTypeEnum resourceType,
                     @JsonProperty("_last_modified") DateTime lastModified,
                     @JsonProperty("_system_id") String systemId,
                     @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
                     @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                     @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                     @JsonProperty("_trash") Boolean trash,
                     @JsonProperty(Situation.Field.ACK_NEEDED) Boolean ackNeeded,
                     @JsonProperty(Situation.Field.AUDIBLE_LOOP_DELAY) Integer audibleLoopDelay,
                     @JsonProperty(Situation.Field.AUDIBLE_NOTIFY) Boolean audibleNotify,
                     @JsonProperty(Situation.Field.AUDIBLE_PLAY_COUNT) Integer audiblePlayCount,
                     @JsonProperty(Situation.Field.AUTO_ACK) Integer autoAck,
                     @JsonProperty(Situation.Field.EXPAND_BANNER) Boolean expandBanner,
                     @JsonProperty(Situation.Field.LOG) Boolean log,
                     @JsonProperty(Situation.Field.NAME) String name,
                     @JsonProperty(Situation.Field.NOTIFICATION_IDS) ImmutableList<String> notificationIds,
                     @JsonProperty(Situation.Field.NOTIFY) Boolean notify,
                     @JsonProperty(Situation.Field.POPUP_BANNER) Boolean popupBanner,
                     @JsonProperty(Situation.Field.SERVICE_PROPERTY_ID) String servicePropertyId,
                     @JsonProperty(Situation.Field.SERVICE_TYPE) String serviceType,
                     @JsonProperty(Situation.Field.SEVERITY) Integer severity,
                     @JsonProperty(Situation.Field.SNOOZE_INTERVALS) ImmutableList<Integer> snoozeIntervals,
                     @JsonProperty(Situation.Field.SOURCE_DEVICE_ID) String sourceDeviceId,
                     @JsonProperty(Situation.Field.SOURCE_DEVICE_TYPES) ImmutableList<DeviceTypeEnum> sourceDeviceTypes,
                     @JsonProperty(Situation.Field.TYPE) String type) {
        // Java requires the super call first. The checks below then run in declaration order, so
        // when several required fields are null the message names the earliest one. For example, a
        // builder given only type fails on ackNeeded.
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.ackNeeded = checkNotNull(ackNeeded, "ackNeeded (Boolean) is a required field");
        // Optional fields are stored unchecked. Null here means absent, and the matching getter
        // turns it into Optional.empty().
        this.audibleLoopDelay = audibleLoopDelay;
        this.audibleNotify = checkNotNull(audibleNotify, "audibleNotify (Boolean) is a required field");
        this.audiblePlayCount = audiblePlayCount;
        this.autoAck = checkNotNull(autoAck, "autoAck (Integer) is a required field");
        this.expandBanner = expandBanner;
        this.log = checkNotNull(log, "log (Boolean) is a required field");
        this.name = name;
        // Both lists are required but may be empty. Builder starts them as empty lists, so a
        // Situation built through Builder never fails on these two.
        this.notificationIds = checkNotNull(notificationIds, "notificationIds (ImmutableList<String>) is a required field");
        this.notify = checkNotNull(notify, "notify (Boolean) is a required field");
        this.popupBanner = popupBanner;
        this.servicePropertyId = servicePropertyId;
        this.serviceType = serviceType;
        this.severity = checkNotNull(severity, "severity (Integer) is a required field");
        this.snoozeIntervals = checkNotNull(snoozeIntervals, "snoozeIntervals (ImmutableList<Integer>) is a required field");
        this.sourceDeviceId = sourceDeviceId;
        this.sourceDeviceTypes = sourceDeviceTypes;
        this.type = checkNotNull(type, "type (String) is a required field");
    }

    @JsonProperty(Situation.Field.ACK_NEEDED)
    public Boolean isAckNeeded() {
        return ackNeeded;
    }

    /**
     * Optional getters wrap the field with Optional.ofNullable, so callers never receive null.
     * JsonInclude.NON_EMPTY lets Jackson drop the property when the Optional is empty.
     */
    @JsonProperty(Situation.Field.AUDIBLE_LOOP_DELAY)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getAudibleLoopDelay() {
        return Optional.ofNullable(audibleLoopDelay);
    }

    @JsonProperty(Situation.Field.AUDIBLE_NOTIFY)
    public Boolean isAudibleNotify() {
        return audibleNotify;
    }

    @JsonProperty(Situation.Field.AUDIBLE_PLAY_COUNT)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getAudiblePlayCount() {
        return Optional.ofNullable(audiblePlayCount);
    }

    @JsonProperty(Situation.Field.AUTO_ACK)
    public Integer getAutoAck() {
        return autoAck;
    }

    @JsonProperty(Situation.Field.EXPAND_BANNER)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isExpandBanner() {
        return Optional.ofNullable(expandBanner);
    }

    @JsonProperty(Situation.Field.LOG)
    public Boolean isLog() {
        return log;
    }

    /**
     * The 64-character cap lives only in Patch.validate. This getter returns whatever the
     * constructor received, including a longer name read from JSON.
     */
    @JsonProperty(Situation.Field.NAME)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    /**
     * Read-only in FieldEnum and absent from Patch, so only Builder or JSON input can give it a
     * value.
     */
    @JsonProperty(Situation.Field.NOTIFICATION_IDS)
    public ImmutableList<String> getNotificationIds() {
        return notificationIds;
    }

    @JsonProperty(Situation.Field.NOTIFY)
    public Boolean isNotify() {
        return notify;
    }

    @JsonProperty(Situation.Field.POPUP_BANNER)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isPopupBanner() {
        return Optional.ofNullable(popupBanner);
    }

    /**
     * Like serviceType, sourceDeviceId and type, this field is marked R in FieldEnum and has no
     * Patch setter.
     */
    @JsonProperty(Situation.Field.SERVICE_PROPERTY_ID)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<String> getServicePropertyId() {
        return Optional.ofNullable(servicePropertyId);
    }

    @JsonProperty(Situation.Field.SERVICE_TYPE)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<String> getServiceType() {
        return Optional.ofNullable(serviceType);
    }

    @JsonProperty(Situation.Field.SEVERITY)
    public Integer getSeverity() {
        return severity;
    }

    /**
     * An ordered list that may hold duplicates. Builder fills it in the order its add methods are
     * called.
     */
    @JsonProperty(Situation.Field.SNOOZE_INTERVALS)
    public ImmutableList<Integer> getSnoozeIntervals() {
        return snoozeIntervals;
    }

    @JsonProperty(Situation.Field.SOURCE_DEVICE_ID)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<String> getSourceDeviceId() {
        return Optional.ofNullable(sourceDeviceId);
    }

    /**
     * The kinds of device a situation of this type can be raised for (the device a per-device
     * situation names); absent when any device can.
     */
    @JsonProperty(Situation.Field.SOURCE_DEVICE_TYPES)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<DeviceTypeEnum>> getSourceDeviceTypes() {
        return Optional.ofNullable(sourceDeviceTypes);
    }

    /**
     * Required and read-only. It is separate from the _type resourceType handed to the superclass,
     * which Builder defaults to SITUATION.
     */
    @JsonProperty(Situation.Field.TYPE)
    public String getType() {
        return type;
    }

    /**
     * Single source of the JSON property names: the constructor and getter annotations, FieldEnum,
     * the Patch setters, addKey and isSet all use these constants. serializeHelper repeats the
     * same strings as literals, so renaming a constant here needs a matching edit there.
     */
    public static final class Field {

        public static final String ACK_NEEDED = "ack_needed";
        public static final String AUDIBLE_LOOP_DELAY = "audible_loop_delay";
        public static final String AUDIBLE_NOTIFY = "audible_notify";
        public static final String AUDIBLE_PLAY_COUNT = "audible_play_count";
        public static final String AUTO_ACK = "auto_ack";
        public static final String EXPAND_BANNER = "expand_banner";
        public static final String LOG = "log";
        public static final String NAME = "name";
        public static final String NOTIFICATION_IDS = "notification_ids";
        public static final String NOTIFY = "notify";
        public static final String POPUP_BANNER = "popup_banner";
        public static final String SERVICE_PROPERTY_ID = "service_property_id";
        public static final String SERVICE_TYPE = "service_type";
        public static final String SEVERITY = "severity";
        public static final String SNOOZE_INTERVALS = "snooze_intervals";
        public static final String SOURCE_DEVICE_ID = "source_device_id";
        public static final String SOURCE_DEVICE_TYPES = "source_device_types";
        public static final String TYPE = "type";

    }

    /**
     * Gives generic code a per-field description of Situation: the JSON name, a declared class, a
     * getter that reads the value, and whether the field may be written. The twelve RW entries are
     * exactly the fields Patch can carry, and the five R entries have no Patch setter.
     */
    public enum FieldEnum implements SerenityField<Situation> {

        /**
         * For optional fields the accessor is the Optional-returning getter, so the Function
         * yields an Optional rather than an instance of the declared class. For list fields the
         * declared class is raw ImmutableList, without the element type.
         */
        ACK_NEEDED(Situation.Field.ACK_NEEDED, Boolean.class, Situation::isAckNeeded, ReadWriteEnum.RW),
        AUDIBLE_LOOP_DELAY(Situation.Field.AUDIBLE_LOOP_DELAY, Integer.class, Situation::getAudibleLoopDelay, ReadWriteEnum.RW),
        AUDIBLE_NOTIFY(Situation.Field.AUDIBLE_NOTIFY, Boolean.class, Situation::isAudibleNotify, ReadWriteEnum.RW),
        AUDIBLE_PLAY_COUNT(Situation.Field.AUDIBLE_PLAY_COUNT, Integer.class, Situation::getAudiblePlayCount, ReadWriteEnum.RW),
        AUTO_ACK(Situation.Field.AUTO_ACK, Integer.class, Situation::getAutoAck, ReadWriteEnum.RW),
        EXPAND_BANNER(Situation.Field.EXPAND_BANNER, Boolean.class, Situation::isExpandBanner, ReadWriteEnum.RW),
        LOG(Situation.Field.LOG, Boolean.class, Situation::isLog, ReadWriteEnum.RW),
        NAME(Situation.Field.NAME, String.class, Situation::getName, ReadWriteEnum.RW),
        NOTIFICATION_IDS(Situation.Field.NOTIFICATION_IDS, ImmutableList.class, Situation::getNotificationIds, ReadWriteEnum.R),
        NOTIFY(Situation.Field.NOTIFY, Boolean.class, Situation::isNotify, ReadWriteEnum.RW),
        POPUP_BANNER(Situation.Field.POPUP_BANNER, Boolean.class, Situation::isPopupBanner, ReadWriteEnum.RW),
        SERVICE_PROPERTY_ID(Situation.Field.SERVICE_PROPERTY_ID, String.class, Situation::getServicePropertyId, ReadWriteEnum.R),
        SERVICE_TYPE(Situation.Field.SERVICE_TYPE, String.class, Situation::getServiceType, ReadWriteEnum.R),
        SEVERITY(Situation.Field.SEVERITY, Integer.class, Situation::getSeverity, ReadWriteEnum.RW),
        SNOOZE_INTERVALS(Situation.Field.SNOOZE_INTERVALS, ImmutableList.class, Situation::getSnoozeIntervals, ReadWriteEnum.RW),
        SOURCE_DEVICE_ID(Situation.Field.SOURCE_DEVICE_ID, String.class, Situation::getSourceDeviceId, ReadWriteEnum.R),
        TYPE(Situation.Field.TYPE, String.class, Situation::getType, ReadWriteEnum.R),
        ;

        private String name;
        private Class<?> type;
        /**
         * Method references such as Situation::isAckNeeded fit Function<Situation, Object> because
         * every getter returns a reference type.
         */
        private Function<Situation, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<Situation, Object> accessor, ReadWriteEnum rw) {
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
        public Function<Situation, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * A partial update of the writable fields. Each value sits beside a key set kept by
     * SerenityPatch: a setter records its key, and the getters report a value as set only when
     * that key is present. So setName(null) is reported as set with a null value, while never
     * calling setName is reported as not set.
     */
    public static class Patch extends SerenityPatch {

        /**
         * Plain mutable fields. Null alone cannot tell unset from set-to-null, which is why every
         * read goes through the key set.
         */
        private Boolean ackNeeded;
        private Integer audibleLoopDelay;
        private Boolean audibleNotify;
        private Integer audiblePlayCount;
        private Integer autoAck;
        private Boolean expandBanner;
        private Boolean log;
        private String name;
        private Boolean notify;
        private Boolean popupBanner;
        private Integer severity;
        private ImmutableList<Integer> snoozeIntervals;

        @JsonCreator
        protected Patch() {
            super(new HashSet<>());
        }

        /**
         * Used by Builder.build. Keys and values are taken as given and not cross-checked: a value
         * passed without its key is later reported as not set, and a key whose value is null is
         * reported as set, holding null.
         */
        public Patch(Set<String> patchKeys, Boolean ackNeeded, Integer audibleLoopDelay, Boolean audibleNotify,
                     Integer audiblePlayCount, Integer autoAck, Boolean expandBanner, Boolean log, String name,
                     Boolean notify, Boolean popupBanner, Integer severity,
                     ImmutableList<Integer> snoozeIntervals) {
            super(patchKeys);
            this.ackNeeded = ackNeeded;
            this.audibleLoopDelay = audibleLoopDelay;
            this.audibleNotify = audibleNotify;
            this.audiblePlayCount = audiblePlayCount;
            this.autoAck = autoAck;
            this.expandBanner = expandBanner;
            this.log = log;
            this.name = name;
            this.notify = notify;
            this.popupBanner = popupBanner;
            this.severity = severity;
            this.snoozeIntervals = snoozeIntervals;
        }

        /**
         * Every setter records its key before storing the value and returns this, so calls chain.
         * Calling a setter twice keeps the later value.
         */
        @JsonProperty(Situation.Field.ACK_NEEDED)
        public Situation.Patch setAckNeeded(Boolean ackNeeded) {
            addKey(Situation.Field.ACK_NEEDED);
            this.ackNeeded = ackNeeded;
            return this;
        }

        @JsonProperty(Situation.Field.AUDIBLE_LOOP_DELAY)
        public Situation.Patch setAudibleLoopDelay(Integer audibleLoopDelay) {
            addKey(Situation.Field.AUDIBLE_LOOP_DELAY);
            this.audibleLoopDelay = audibleLoopDelay;
            return this;
        }

        @JsonProperty(Situation.Field.AUDIBLE_NOTIFY)
        public Situation.Patch setAudibleNotify(Boolean audibleNotify) {
            addKey(Situation.Field.AUDIBLE_NOTIFY);
            this.audibleNotify = audibleNotify;
            return this;
        }

        @JsonProperty(Situation.Field.AUDIBLE_PLAY_COUNT)
        public Situation.Patch setAudiblePlayCount(Integer audiblePlayCount) {
            addKey(Situation.Field.AUDIBLE_PLAY_COUNT);
            this.audiblePlayCount = audiblePlayCount;
            return this;
        }

        @JsonProperty(Situation.Field.AUTO_ACK)
        public Situation.Patch setAutoAck(Integer autoAck) {
            addKey(Situation.Field.AUTO_ACK);
            this.autoAck = autoAck;
            return this;
        }

        @JsonProperty(Situation.Field.EXPAND_BANNER)
        public Situation.Patch setExpandBanner(Boolean expandBanner) {
            addKey(Situation.Field.EXPAND_BANNER);
            this.expandBanner = expandBanner;
            return this;
        }

        @JsonProperty(Situation.Field.LOG)
        public Situation.Patch setLog(Boolean log) {
            addKey(Situation.Field.LOG);
            this.log = log;
            return this;
        }

        @JsonProperty(Situation.Field.NAME)
        public Situation.Patch setName(String name) {
            addKey(Situation.Field.NAME);
            this.name = name;
            return this;
        }

        @JsonProperty(Situation.Field.NOTIFY)
        public Situation.Patch setNotify(Boolean notify) {
            addKey(Situation.Field.NOTIFY);
            this.notify = notify;
            return this;
        }

        @JsonProperty(Situation.Field.POPUP_BANNER)
        public Situation.Patch setPopupBanner(Boolean popupBanner) {
            addKey(Situation.Field.POPUP_BANNER);
            this.popupBanner = popupBanner;
            return this;
        }

        @JsonProperty(Situation.Field.SEVERITY)
        public Situation.Patch setSeverity(Integer severity) {
            addKey(Situation.Field.SEVERITY);
            this.severity = severity;
            return this;
        }

        @JsonProperty(Situation.Field.SNOOZE_INTERVALS)
        public Situation.Patch setSnoozeIntervals(ImmutableList<Integer> snoozeIntervals) {
            addKey(Situation.Field.SNOOZE_INTERVALS);
            this.snoozeIntervals = snoozeIntervals;
            return this;
        }

        /**
         * Each field has two readers. The boolean form asks only whether the key was recorded, and
         * the OptionallySet form bundles the stored value with that same flag.
         */
        public boolean isAckNeededSet() {
            return isSet(Situation.Field.ACK_NEEDED);
        }

        /**
         * The value is paired with isSet rather than with a null test, so a field set to null and
         * a field never touched give different results.
         */
        public OptionallySet<Boolean> isAckNeeded() {
            return OptionallySet.of(this.ackNeeded, isSet(Situation.Field.ACK_NEEDED));
        }

        public boolean isAudibleLoopDelaySet() {
            return isSet(Situation.Field.AUDIBLE_LOOP_DELAY);
        }

        public OptionallySet<Integer> getAudibleLoopDelay() {
            return OptionallySet.of(this.audibleLoopDelay, isSet(Situation.Field.AUDIBLE_LOOP_DELAY));
        }

        public boolean isAudibleNotifySet() {
            return isSet(Situation.Field.AUDIBLE_NOTIFY);
        }

        public OptionallySet<Boolean> isAudibleNotify() {
            return OptionallySet.of(this.audibleNotify, isSet(Situation.Field.AUDIBLE_NOTIFY));
        }

        public boolean isAudiblePlayCountSet() {
            return isSet(Situation.Field.AUDIBLE_PLAY_COUNT);
        }

        public OptionallySet<Integer> getAudiblePlayCount() {
            return OptionallySet.of(this.audiblePlayCount, isSet(Situation.Field.AUDIBLE_PLAY_COUNT));
        }

        public boolean isAutoAckSet() {
            return isSet(Situation.Field.AUTO_ACK);
        }

        public OptionallySet<Integer> getAutoAck() {
            return OptionallySet.of(this.autoAck, isSet(Situation.Field.AUTO_ACK));
        }

        public boolean isExpandBannerSet() {
            return isSet(Situation.Field.EXPAND_BANNER);
        }

        public OptionallySet<Boolean> isExpandBanner() {
            return OptionallySet.of(this.expandBanner, isSet(Situation.Field.EXPAND_BANNER));
        }

        public boolean isLogSet() {
            return isSet(Situation.Field.LOG);
        }

        public OptionallySet<Boolean> isLog() {
            return OptionallySet.of(this.log, isSet(Situation.Field.LOG));
        }

        public boolean isNameSet() {
            return isSet(Situation.Field.NAME);
        }

        public OptionallySet<String> getName() {
            return OptionallySet.of(this.name, isSet(Situation.Field.NAME));
        }

        public boolean isNotifySet() {
            return isSet(Situation.Field.NOTIFY);
        }

        public OptionallySet<Boolean> isNotify() {
            return OptionallySet.of(this.notify, isSet(Situation.Field.NOTIFY));
        }

        public boolean isPopupBannerSet() {
            return isSet(Situation.Field.POPUP_BANNER);
        }

        public OptionallySet<Boolean> isPopupBanner() {
            return OptionallySet.of(this.popupBanner, isSet(Situation.Field.POPUP_BANNER));
        }

        public boolean isSeveritySet() {
            return isSet(Situation.Field.SEVERITY);
        }

        public OptionallySet<Integer> getSeverity() {
            return OptionallySet.of(this.severity, isSet(Situation.Field.SEVERITY));
        }

        public boolean isSnoozeIntervalsSet() {
            return isSet(Situation.Field.SNOOZE_INTERVALS);
        }

        public OptionallySet<ImmutableList<Integer>> getSnoozeIntervals() {
            return OptionallySet.of(this.snoozeIntervals, isSet(Situation.Field.SNOOZE_INTERVALS));
        }

        /**
         * super.equals runs first and decides for the state held by SerenityPatch. After that, all
         * twelve values must match under null-safe Objects.equal.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Situation.Patch)) {
                return false;
            }
            Situation.Patch that = (Situation.Patch) other;
            return super.equals(that)
                    && Objects.equal(this.ackNeeded, that.ackNeeded)
                    && Objects.equal(this.audibleLoopDelay, that.audibleLoopDelay)
                    && Objects.equal(this.audibleNotify, that.audibleNotify)
                    && Objects.equal(this.audiblePlayCount, that.audiblePlayCount)
                    && Objects.equal(this.autoAck, that.autoAck)
                    && Objects.equal(this.expandBanner, that.expandBanner)
                    && Objects.equal(this.log, that.log)
                    && Objects.equal(this.name, that.name)
                    && Objects.equal(this.notify, that.notify)
                    && Objects.equal(this.popupBanner, that.popupBanner)
                    && Objects.equal(this.severity, that.severity)
                    && Objects.equal(this.snoozeIntervals, that.snoozeIntervals);
        }

        /**
         * Hashes the same inputs that equals compares, in the same order, keeping the equals and
         * hashCode contract. A new field has to be added to both.
         */
        @Override
        public int hashCode() {
            return Objects.hashCode(
                    super.hashCode(),
                    this.ackNeeded,
                    this.audibleLoopDelay,
                    this.audibleNotify,
                    this.audiblePlayCount,
                    this.autoAck,
                    this.expandBanner,
                    this.log,
                    this.name,
                    this.notify,
                    this.popupBanner,
                    this.severity,
                    this.snoozeIntervals
            );
        }

        /**
         * omitNullValues drops null fields, so in these field entries a field explicitly set to
         * null looks the same as one never set. The superclass text is appended last under super.
         */
        @Override
        public String toString() {
            return MoreObjects.toStringHelper(Situation.Patch.class)
                    .add("ackNeeded", this.ackNeeded)
                    .add("audibleLoopDelay", this.audibleLoopDelay)
                    .add("audibleNotify", this.audibleNotify)
                    .add("audiblePlayCount", this.audiblePlayCount)
                    .add("autoAck", this.autoAck)
                    .add("expandBanner", this.expandBanner)
                    .add("log", this.log)
                    .add("name", this.name)
                    .add("notify", this.notify)
                    .add("popupBanner", this.popupBanner)
                    .add("severity", this.severity)
                    .add("snoozeIntervals", this.snoozeIntervals)
                    .add("super", super.toString())
                    .omitNullValues()
                    .toString();
        }

        /**
         * Mutable staging area for a Patch. Each value method records its key just as the Patch
         * setters do, and build hands the key set and values to the public constructor.
         */
        public static class Builder {

            private Set<String> patchKeys = new HashSet<>();
            private Boolean ackNeeded;
            private Integer audibleLoopDelay;
            private Boolean audibleNotify;
            private Integer audiblePlayCount;
            private Integer autoAck;
            private Boolean expandBanner;
            private Boolean log;
            private String name;
            private Boolean notify;
            private Boolean popupBanner;
            private Integer severity;
            private ImmutableList<Integer> snoozeIntervals;

            public Builder() {
            }

            /**
             * Copies the original's keys first, then each value through orElse(null). The values
             * are assigned directly rather than through the value methods, so only the keys the
             * original had end up marked.
             */
            public Builder(Situation.Patch original) {
                addPatchKeys(original.getPatchKeys());
                this.ackNeeded = original.isAckNeeded().orElse(null);
                this.audibleLoopDelay = original.getAudibleLoopDelay().orElse(null);
                this.audibleNotify = original.isAudibleNotify().orElse(null);
                this.audiblePlayCount = original.getAudiblePlayCount().orElse(null);
                this.autoAck = original.getAutoAck().orElse(null);
                this.expandBanner = original.isExpandBanner().orElse(null);
                this.log = original.isLog().orElse(null);
                this.name = original.getName().orElse(null);
                this.notify = original.isNotify().orElse(null);
                this.popupBanner = original.isPopupBanner().orElse(null);
                this.severity = original.getSeverity().orElse(null);
                this.snoozeIntervals = original.getSnoozeIntervals().orElse(null);
            }

            /**
             * Low-level key editing. These methods change which fields count as set without
             * touching the stored values.
             */
            public Situation.Patch.Builder addPatchKeys(String patchKeys) {
                this.patchKeys.add(patchKeys);
                return this;
            }

            public Situation.Patch.Builder addPatchKeys(Collection<String> patchKeys) {
                this.patchKeys.addAll(patchKeys);
                return this;
            }

            /**
             * Removing a key leaves its value stored, and the built patch then reports that field
             * as not set even though the value is passed along. For example, name("x") followed by
             * removePatchKeys("name") yields isNameSet() false.
             */
            public Situation.Patch.Builder removePatchKeys(String patchKeys) {
                this.patchKeys.remove(patchKeys);
                return this;
            }

            /**
             * Clears every key but no values, so a build after this reports all fields as not set
             * until value methods are called again.
             */
            public Situation.Patch.Builder clearPatchKeys() {
                this.patchKeys.clear();
                return this;
            }

            /* Patch field:ack_needed builder */
            public Situation.Patch.Builder ackNeeded(Boolean ackNeeded) {
                // The key is added before the value, as in the Patch setters, so passing null
                // still marks the field as set.
                addPatchKeys(Situation.Field.ACK_NEEDED);
                this.ackNeeded = ackNeeded;
                return this;
            }

            /* Patch field:audible_loop_delay builder */
            public Situation.Patch.Builder audibleLoopDelay(Integer audibleLoopDelay) {
                addPatchKeys(Situation.Field.AUDIBLE_LOOP_DELAY);
                this.audibleLoopDelay = audibleLoopDelay;
                return this;
            }

            /* Patch field:audible_notify builder */
            public Situation.Patch.Builder audibleNotify(Boolean audibleNotify) {
                addPatchKeys(Situation.Field.AUDIBLE_NOTIFY);
                this.audibleNotify = audibleNotify;
                return this;
            }

            /* Patch field:audible_play_count builder */
            public Situation.Patch.Builder audiblePlayCount(Integer audiblePlayCount) {
                addPatchKeys(Situation.Field.AUDIBLE_PLAY_COUNT);
                this.audiblePlayCount = audiblePlayCount;
                return this;
            }

            /* Patch field:auto_ack builder */
            public Situation.Patch.Builder autoAck(Integer autoAck) {
                addPatchKeys(Situation.Field.AUTO_ACK);
                this.autoAck = autoAck;
                return this;
            }

            /* Patch field:expand_banner builder */
            public Situation.Patch.Builder expandBanner(Boolean expandBanner) {
                addPatchKeys(Situation.Field.EXPAND_BANNER);
                this.expandBanner = expandBanner;
                return this;
            }

            /* Patch field:log builder */
            public Situation.Patch.Builder log(Boolean log) {
                addPatchKeys(Situation.Field.LOG);
                this.log = log;
                return this;
            }

            /* Patch field:name builder */
            public Situation.Patch.Builder name(String name) {
                addPatchKeys(Situation.Field.NAME);
                this.name = name;
                return this;
            }

            /* Patch field:notify builder */
            public Situation.Patch.Builder notify(Boolean notify) {
                addPatchKeys(Situation.Field.NOTIFY);
                this.notify = notify;
                return this;
            }

            /* Patch field:popup_banner builder */
            public Situation.Patch.Builder popupBanner(Boolean popupBanner) {
                addPatchKeys(Situation.Field.POPUP_BANNER);
                this.popupBanner = popupBanner;
                return this;
            }

            /* Patch field:severity builder */
            public Situation.Patch.Builder severity(Integer severity) {
                addPatchKeys(Situation.Field.SEVERITY);
                this.severity = severity;
                return this;
            }

            /* Patch field:snooze_intervals builder */
            public Situation.Patch.Builder snoozeIntervals(ImmutableList<Integer> snoozeIntervals) {
                // The list reference is stored as given. Unlike Situation.Builder, this builder
                // does not default it to an empty list, so an untouched field stays null.
                addPatchKeys(Situation.Field.SNOOZE_INTERVALS);
                this.snoozeIntervals = snoozeIntervals;
                return this;
            }

            /**
             * Passes the key set and the twelve values in the constructor's parameter order. No
             * validation runs here, so callers who need the name length check call validate on the
             * result.
             */
            public Situation.Patch build() {
                return new Situation.Patch(
                        this.patchKeys,
                        this.ackNeeded,
                        this.audibleLoopDelay,
                        this.audibleNotify,
                        this.audiblePlayCount,
                        this.autoAck,
                        this.expandBanner,
                        this.log,
                        this.name,
                        this.notify,
                        this.popupBanner,
                        this.severity,
                        this.snoozeIntervals
                );
            }

        }

        /**
         * Entry points: builder() starts empty, and builder(copy) starts from an existing patch's
         * keys and values.
         */
        public static Situation.Patch.Builder builder() {
            return new Situation.Patch.Builder();
        }

        public static Situation.Patch.Builder builder(Situation.Patch copy) {
            return new Situation.Patch.Builder(copy);
        }

        /**
         * Refuses, with INVALID_VALUE on the field, a name longer than 64 characters.
         */
        public void validate() {
            SerenityPreconditions.checkLength(name, 0, 64, "name", SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, "name"));
        }

        /**
         * Hands all twelve writable fields to out as JSON name and value pairs, null values
         * included, in declaration order. The names are literals that must stay equal to the Field
         * constants.
         */
        @Override
        protected void serializeHelper(BiConsumer<String, Object> out) {
            out.accept("ack_needed", ackNeeded);
            out.accept("audible_loop_delay", audibleLoopDelay);
            out.accept("audible_notify", audibleNotify);
            out.accept("audible_play_count", audiblePlayCount);
            out.accept("auto_ack", autoAck);
            out.accept("expand_banner", expandBanner);
            out.accept("log", log);
            out.accept("name", name);
            out.accept("notify", notify);
            out.accept("popup_banner", popupBanner);
            out.accept("severity", severity);
            out.accept("snooze_intervals", snoozeIntervals);
        }

        /**
         * Jackson routes here any JSON property that has no matching setter. The key is recorded
         * but the value is discarded, so input such as {"type":"x"} adds "type" to the patch keys
         * with no value attached.
         */
        @JsonAnySetter
        protected void setUnknown(String key, Object value) {
            addKey(key);
        }
    }

    /**
     * Compares superclass state first, then all eighteen own fields with null-safe Objects.equal.
     * Because the check is instanceof, a subclass instance can pass the type test.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Situation)) {
            return false;
        }
        Situation that = (Situation) other;
        return super.equals(that)
                && Objects.equal(this.ackNeeded, that.ackNeeded)
                && Objects.equal(this.audibleLoopDelay, that.audibleLoopDelay)
                && Objects.equal(this.audibleNotify, that.audibleNotify)
                && Objects.equal(this.audiblePlayCount, that.audiblePlayCount)
                && Objects.equal(this.autoAck, that.autoAck)
                && Objects.equal(this.expandBanner, that.expandBanner)
                && Objects.equal(this.log, that.log)
                && Objects.equal(this.name, that.name)
                && Objects.equal(this.notificationIds, that.notificationIds)
                && Objects.equal(this.notify, that.notify)
                && Objects.equal(this.popupBanner, that.popupBanner)
                && Objects.equal(this.servicePropertyId, that.servicePropertyId)
                && Objects.equal(this.serviceType, that.serviceType)
                && Objects.equal(this.severity, that.severity)
                && Objects.equal(this.snoozeIntervals, that.snoozeIntervals)
                && Objects.equal(this.sourceDeviceId, that.sourceDeviceId)
                && Objects.equal(this.sourceDeviceTypes, that.sourceDeviceTypes)
                && Objects.equal(this.type, that.type);
    }

    /**
     * Mixes the same eighteen fields and superclass hash that equals compares, through Guava's
     * Objects.hashCode. Any new field belongs in both methods.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
                super.hashCode(),
                this.ackNeeded,
                this.audibleLoopDelay,
                this.audibleNotify,
                this.audiblePlayCount,
                this.autoAck,
                this.expandBanner,
                this.log,
                this.name,
                this.notificationIds,
                this.notify,
                this.popupBanner,
                this.servicePropertyId,
                this.serviceType,
                this.severity,
                this.snoozeIntervals,
                this.sourceDeviceId,
                this.sourceDeviceTypes,
                this.type
        );
    }

    /**
     * Null fields are omitted, so absent optional fields do not appear at all. Superclass state
     * comes last under super.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(Situation.class)
                .add("ackNeeded", this.ackNeeded)
                .add("audibleLoopDelay", this.audibleLoopDelay)
                .add("audibleNotify", this.audibleNotify)
                .add("audiblePlayCount", this.audiblePlayCount)
                .add("autoAck", this.autoAck)
                .add("expandBanner", this.expandBanner)
                .add("log", this.log)
                .add("name", this.name)
                .add("notificationIds", this.notificationIds)
                .add("notify", this.notify)
                .add("popupBanner", this.popupBanner)
                .add("servicePropertyId", this.servicePropertyId)
                .add("serviceType", this.serviceType)
                .add("severity", this.severity)
                .add("snoozeIntervals", this.snoozeIntervals)
                .add("sourceDeviceId", this.sourceDeviceId)
                .add("sourceDeviceTypes", this.sourceDeviceTypes)
                .add("type", this.type)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    /**
     * Mutable counterpart of Situation. Collections start empty and can be grown entry by entry or
     * wholesale, and build turns them into immutable copies. The required scalar fields must be
     * set before build, or the constructor throws.
     */
    public static class Builder {

        /**
         * Defaults to SITUATION. Callers outside this package and its subclasses can change it
         * only by starting from a copied Situation.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.SITUATION;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private Boolean ackNeeded;
        private Integer audibleLoopDelay;
        private Boolean audibleNotify;
        private Integer audiblePlayCount;
        private Integer autoAck;
        private Boolean expandBanner;
        private Boolean log;
        private String name;
        /**
         * Both required lists start empty, unlike sourceDeviceTypes, so build always passes a list
         * and the constructor's checks on them succeed.
         */
        private List<String> notificationIds = new ArrayList<>();
        private Boolean notify;
        private Boolean popupBanner;
        private String servicePropertyId;
        private String serviceType;
        private Integer severity;
        private List<Integer> snoozeIntervals = new ArrayList<>();
        private String sourceDeviceId;
        /**
         * Already immutable and allowed to stay null, which build passes through as an absent
         * field.
         */
        private ImmutableList<DeviceTypeEnum> sourceDeviceTypes;
        private String type;

        public Builder() {
        }

        /**
         * Copies every field of original. Maps and lists are added into this builder's own fresh
         * collections, so later add or remove calls here leave original untouched. Required fields
         * are read directly, and optional ones are unwrapped with orElse(null).
         */
        public Builder(Situation original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.ackNeeded = original.isAckNeeded();
            this.audibleLoopDelay = original.getAudibleLoopDelay().orElse(null);
            this.audibleNotify = original.isAudibleNotify();
            this.audiblePlayCount = original.getAudiblePlayCount().orElse(null);
            this.autoAck = original.getAutoAck();
            this.expandBanner = original.isExpandBanner().orElse(null);
            this.log = original.isLog();
            this.name = original.getName().orElse(null);
            addNotificationIds(original.getNotificationIds());
            this.notify = original.isNotify();
            this.popupBanner = original.isPopupBanner().orElse(null);
            this.servicePropertyId = original.getServicePropertyId().orElse(null);
            this.serviceType = original.getServiceType().orElse(null);
            this.severity = original.getSeverity();
            addSnoozeIntervals(original.getSnoozeIntervals());
            this.sourceDeviceId = original.getSourceDeviceId().orElse(null);
            this.sourceDeviceTypes = original.getSourceDeviceTypes().orElse(null);
            this.type = original.getType();
        }

        /**
         * Protected so ordinary callers keep the SITUATION default.
         */
        protected Situation.Builder resourceType(ResourceTypeEnum resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        public Situation.Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public Situation.Builder systemId(String systemId) {
            this.systemId = systemId;
            return this;
        }

        /**
         * HashMap accepts a null key or value here, but build's ImmutableMap.copyOf rejects nulls,
         * so such an entry makes build throw NullPointerException.
         */
        public Situation.Builder addLinks(SerenityRelationEnum k, URI v) {
            this.links.put(k, v);
            return this;
        }

        /**
         * putAll overwrites existing entries that share a relation, and passing a null map throws
         * NullPointerException from HashMap.putAll.
         */
        public Situation.Builder addLinks(Map<SerenityRelationEnum, URI> links) {
            this.links.putAll(links);
            return this;
        }

        /**
         * Removing a relation that is not present does nothing.
         */
        public Situation.Builder removeLinks(SerenityRelationEnum links) {
            this.links.remove(links);
            return this;
        }

        public Situation.Builder clearLinks() {
            this.links.clear();
            return this;
        }

        /**
         * Embedded entries reach the constructor as this builder's own map rather than through
         * ImmutableMap.copyOf, so the null rule for links is not applied to them here.
         */
        public Situation.Builder addEmbedded(SerenityRelationEnum k, SerenityResource v) {
            this.embedded.put(k, v);
            return this;
        }

        public Situation.Builder addEmbedded(Map<SerenityRelationEnum, SerenityResource> embedded) {
            this.embedded.putAll(embedded);
            return this;
        }

        public Situation.Builder removeEmbedded(SerenityRelationEnum embedded) {
            this.embedded.remove(embedded);
            return this;
        }

        public Situation.Builder clearEmbedded() {
            this.embedded.clear();
            return this;
        }

        /**
         * The same null rule as for links applies: build copies limits with ImmutableMap.copyOf,
         * which rejects null keys and values.
         */
        public Situation.Builder addLimits(String k, SerenityResource v) {
            this.limits.put(k, v);
            return this;
        }

        public Situation.Builder addLimits(Map<String, SerenityResource> limits) {
            this.limits.putAll(limits);
            return this;
        }

        public Situation.Builder removeLimits(String limits) {
            this.limits.remove(limits);
            return this;
        }

        public Situation.Builder clearLimits() {
            this.limits.clear();
            return this;
        }

        public Situation.Builder trash(Boolean trash) {
            this.trash = trash;
            return this;
        }

        public Situation.Builder ackNeeded(Boolean ackNeeded) {
            this.ackNeeded = ackNeeded;
            return this;
        }

        public Situation.Builder audibleLoopDelay(Integer audibleLoopDelay) {
            this.audibleLoopDelay = audibleLoopDelay;
            return this;
        }

        public Situation.Builder audibleNotify(Boolean audibleNotify) {
            this.audibleNotify = audibleNotify;
            return this;
        }

        public Situation.Builder audiblePlayCount(Integer audiblePlayCount) {
            this.audiblePlayCount = audiblePlayCount;
            return this;
        }

        public Situation.Builder autoAck(Integer autoAck) {
            this.autoAck = autoAck;
            return this;
        }

        public Situation.Builder expandBanner(Boolean expandBanner) {
            this.expandBanner = expandBanner;
            return this;
        }

        public Situation.Builder log(Boolean log) {
            this.log = log;
            return this;
        }

        public Situation.Builder name(String name) {
            this.name = name;
            return this;
        }

        /**
         * Appends and keeps duplicates. A null id is accepted here but makes build throw, because
         * ImmutableList.copyOf rejects null elements.
         */
        public Situation.Builder addNotificationIds(String notificationIds) {
            this.notificationIds.add(notificationIds);
            return this;
        }

        public Situation.Builder addNotificationIds(Collection<String> notificationIds) {
            this.notificationIds.addAll(notificationIds);
            return this;
        }

        /**
         * Removes only the first equal entry. For example, [a, b, a] becomes [b, a] after removing
         * a.
         */
        public Situation.Builder removeNotificationIds(String notificationIds) {
            this.notificationIds.remove(notificationIds);
            return this;
        }

        public Situation.Builder clearNotificationIds() {
            this.notificationIds.clear();
            return this;
        }

        public Situation.Builder notify(Boolean notify) {
            this.notify = notify;
            return this;
        }

        public Situation.Builder popupBanner(Boolean popupBanner) {
            this.popupBanner = popupBanner;
            return this;
        }

        public Situation.Builder servicePropertyId(String servicePropertyId) {
            this.servicePropertyId = servicePropertyId;
            return this;
        }

        public Situation.Builder serviceType(String serviceType) {
            this.serviceType = serviceType;
            return this;
        }

        public Situation.Builder severity(Integer severity) {
            this.severity = severity;
            return this;
        }

        /**
         * Appends in call order and keeps duplicates. As with notificationIds, a null element
         * makes build fail.
         */
        public Situation.Builder addSnoozeIntervals(Integer snoozeIntervals) {
            this.snoozeIntervals.add(snoozeIntervals);
            return this;
        }

        public Situation.Builder addSnoozeIntervals(Collection<Integer> snoozeIntervals) {
            this.snoozeIntervals.addAll(snoozeIntervals);
            return this;
        }

        /**
         * The parameter is an Integer, so List.remove(Object) runs and removes the first equal
         * value, not the element at that index. For example, [5, 10, 5] minus 5 gives [10, 5], and
         * removing 1 from that leaves it unchanged.
         */
        public Situation.Builder removeSnoozeIntervals(Integer snoozeIntervals) {
            this.snoozeIntervals.remove(snoozeIntervals);
            return this;
        }

        public Situation.Builder clearSnoozeIntervals() {
            this.snoozeIntervals.clear();
            return this;
        }

        public Situation.Builder sourceDeviceId(String sourceDeviceId) {
            this.sourceDeviceId = sourceDeviceId;
            return this;
        }

        /**
         * A null collection leaves the field absent.
         */
        public Situation.Builder sourceDeviceTypes(Collection<DeviceTypeEnum> sourceDeviceTypes) {
            // ImmutableList.copyOf takes a snapshot of the caller's collection, so later changes
            // to that collection do not reach the builder. Null elements are rejected here with
            // NullPointerException rather than at build.
            this.sourceDeviceTypes = sourceDeviceTypes == null ? null : ImmutableList.copyOf(sourceDeviceTypes);
            return this;
        }

        public Situation.Builder type(String type) {
            this.type = type;
            return this;
        }

        /**
         * Replaces all links with the given ones, keyed by each link's rel. When two links share a
         * rel, the later one in iteration order wins: rel self with hrefs A then B stores B. A
         * null collection fails at checkNotNull, before anything is cleared.
         */
        public Situation.Builder links(Collection<SerenityLink> links) {
            checkNotNull(links);
            this.links.clear();
            links.forEach((SerenityLink link) -> {
                URI uri = this.links.put(link.getRel(), link.getHref());
            });
            return this;
        }

        /**
         * Fails with the constructor's NullPointerException if ackNeeded, audibleNotify, autoAck,
         * log, notify, severity or type is still null. Links, limits and both lists are copied
         * into immutable forms, so later builder changes do not reach the built Situation.
         */
        public Situation build() {
            return new Situation(
                    this.resourceType,
                    this.lastModified,
                    this.systemId,
                    ImmutableMap.copyOf(this.links),
                    this.embedded,
                    ImmutableMap.copyOf(this.limits),
                    this.trash,
                    this.ackNeeded,
                    this.audibleLoopDelay,
                    this.audibleNotify,
                    this.audiblePlayCount,
                    this.autoAck,
                    this.expandBanner,
                    this.log,
                    this.name,
                    ImmutableList.copyOf(this.notificationIds),
                    this.notify,
                    this.popupBanner,
                    this.servicePropertyId,
                    this.serviceType,
                    this.severity,
                    ImmutableList.copyOf(this.snoozeIntervals),
                    this.sourceDeviceId,
                    this.sourceDeviceTypes,
                    this.type
            );
        }
    }

    /**
     * Entry points: builder() starts from the defaults, and builder(copy) starts from every field
     * of an existing Situation.
     */
    public static Situation.Builder builder() {
        return new Situation.Builder();
    }

    public static Situation.Builder builder(Situation copy) {
        return new Situation.Builder(copy);
    }
}
