/*
 * Describes a situation to create: a required type plus alerting settings (acknowledgement,
 * auto-acknowledge, logging, notification ids, notify, audible notify, severity, snooze intervals)
 * and an optional source device. The private constructor is used by Jackson and by
 * Builder.build(). It replaces each setting left null with the value from SituationDefaults.
 * Severity travels as an integer: the constructor turns it into an EventSeverityEnum through
 * getSeverityEnum, and serializeSeverity turns it back when writing JSON. Builder keeps the enum
 * and converts it to its integer in build(), so builder input and JSON input go through the same
 * lookup.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;

public class NewSituation extends SerenityResource {
    /**
     * Required; the constructor throws NullPointerException when it is null.
     */
    private final SituationType situationType;
    private final Boolean ackNeeded;
    /**
     * Taken from SituationDefaults.getAutoAckInSeconds() when no value is given.
     */
    private final Integer autoAck;
    private final Boolean log;
    private final ImmutableList<String> notificationIds;
    private final Boolean notify;
    private final Boolean audibleNotify;
    private final EventSeverityEnum severity;
    /**
     * Absent when no source device was given; unlike the other settings it has no default.
     */
    private final Optional<String> sourceDeviceId;
    private final ImmutableList<Integer> snoozeIntervals;

    public static final class Field {
        public static final String ACK_NEEDED = "ack_needed";
        public static final String AUTO_ACK = "auto_ack";
        public static final String TYPE = "type";
        public static final String LOG = "log";
        public static final String NOTIFICATION_IDS = "notification_ids";
        public static final String NOTIFY = "notify";
        public static final String AUDIBLE_NOTIFY = "audible_notify";
        public static final String SEVERITY = "severity";
        public static final String SOURCE_DEVICE_ID = "source_device_id";
        public static final String SNOOZE_INTERVALS = "snooze_intervals";
    }

    /**
     * Example: JSON holding only a type yields ackNeeded, autoAck, log, notificationIds, notify,
     * audibleNotify, severity and snoozeIntervals from SituationDefaults, and an absent
     * sourceDeviceId.
     */
    @JsonCreator
    private NewSituation(
            @JsonProperty(Field.TYPE) SituationType situationType,
            @JsonProperty(Field.ACK_NEEDED) Boolean ackNeeded,
            @JsonProperty(Field.AUTO_ACK) Integer autoAck,
            @JsonProperty(Field.LOG) Boolean log,
            @JsonProperty(Field.NOTIFICATION_IDS) ImmutableList<String> notificationIds,
            @JsonProperty(Field.NOTIFY) Boolean notify,
            @JsonProperty(Field.AUDIBLE_NOTIFY) Boolean audibleNotify,
            @JsonProperty(Field.SEVERITY) Integer severity,
            @JsonProperty(Field.SNOOZE_INTERVALS) ImmutableList<Integer> snoozeIntervals,
            @JsonProperty(Field.SOURCE_DEVICE_ID) String sourceDeviceId) {
        super(ResourceTypeEnum.NEW_SITUATION, null);

        this.situationType = Preconditions.checkNotNull(situationType);
        // Optional.or supplies the default only when the input is null; an explicit false or 0 is
        // kept as given.
        this.ackNeeded = Optional.fromNullable(ackNeeded).or(SituationDefaults.isAckNeeded());
        this.autoAck = Optional.fromNullable(autoAck).or(SituationDefaults.getAutoAckInSeconds());
        this.log = Optional.fromNullable(log).or(SituationDefaults.isLogEnabled());
        this.notificationIds = Optional.fromNullable(notificationIds).or(SituationDefaults.getNotificationIds());
        this.notify = Optional.fromNullable(notify).or(SituationDefaults.isNotifyEnabled());
        this.audibleNotify = Optional.fromNullable(audibleNotify).or(SituationDefaults.isAudibleNotifyEnabled());
        // Severity needs more than a default because the integer must match an enum constant; see
        // getSeverityEnum.
        this.severity = getSeverityEnum(severity);
        this.snoozeIntervals = Optional.fromNullable(snoozeIntervals).or(SituationDefaults.getSnoozeIntervalsInSeconds());
        this.sourceDeviceId = Optional.fromNullable(sourceDeviceId);
    }

    @JsonProperty(Field.ACK_NEEDED)
    public Boolean getAckNeeded() {
        return ackNeeded;
    }

    @JsonProperty(Field.AUTO_ACK)
    public Integer getAutoAck() {
        return autoAck;
    }

    @JsonProperty(Field.TYPE)
    public SituationType getSituationType() {
        return situationType;
    }

    @JsonProperty(Field.LOG)
    public Boolean getLog() {
        return log;
    }

    @JsonProperty(Field.NOTIFICATION_IDS)
    public ImmutableList<String> getNotificationIds() {
        return notificationIds;
    }

    @JsonProperty(Field.NOTIFY)
    public Boolean getNotify() {
        return notify;
    }

    @JsonProperty(Field.AUDIBLE_NOTIFY)
    public Boolean isAudibleNotifyEnabled() {
        return audibleNotify;
    }

    /**
     * Not a JSON property; the serialized severity comes from serializeSeverity instead.
     */
    public EventSeverityEnum getEventSeverityEnum() {
        return severity;
    }

    /**
     * Private but annotated, so Jackson writes severity as the enum's integer value, the same form
     * the constructor reads back.
     */
    @JsonProperty(Field.SEVERITY)
    private Integer serializeSeverity() {
        return severity.intValue();
    }

    @JsonProperty(Field.SNOOZE_INTERVALS)
    public ImmutableList<Integer> getSnoozeIntervals() {
        return snoozeIntervals;
    }

    @JsonProperty(Field.SOURCE_DEVICE_ID)
    public Optional<String> getSourceDeviceId() {
        return sourceDeviceId;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NewSituation)) {
            return false;
        }
        NewSituation that = (NewSituation) other;

        return super.equals(other) &&
                Objects.equal(this.ackNeeded, that.ackNeeded) &&
                Objects.equal(this.autoAck, that.autoAck) &&
                Objects.equal(this.situationType, that.situationType) &&
                Objects.equal(this.log, that.log) &&
                Objects.equal(this.notificationIds, that.notificationIds) &&
                Objects.equal(this.notify, that.notify) &&
                Objects.equal(this.audibleNotify, that.audibleNotify) &&
                Objects.equal(this.severity, that.severity) &&
                Objects.equal(this.snoozeIntervals, that.snoozeIntervals) &&
                Objects.equal(this.sourceDeviceId, that.sourceDeviceId);
    }

    @Override
    public int hashCode() {
        // Adds the parent's hash to a hash of all ten fields, the same ones equals compares.
        return super.hashCode() + Objects.hashCode(ackNeeded, autoAck, situationType, log, notificationIds, notify, audibleNotify, severity, snoozeIntervals, sourceDeviceId);
    }

    @Override
    public String toString() {
        return super.toStringHelper()
                .add(Field.ACK_NEEDED, ackNeeded)
                .add(Field.AUTO_ACK, autoAck)
                .add(Field.TYPE, situationType)
                .add(Field.LOG, log)
                .add(Field.NOTIFICATION_IDS, notificationIds)
                .add(Field.NOTIFY, notify)
                .add(Field.AUDIBLE_NOTIFY, audibleNotify)
                .add(Field.SEVERITY, severity)
                .add(Field.SNOOZE_INTERVALS, snoozeIntervals)
                .add(Field.SOURCE_DEVICE_ID, sourceDeviceId)
                .toString();
    }

    /**
     * Null maps to SituationDefaults.getSeverity(). A non-null integer is looked up with
     * EventSeverityEnum.fromInteger. When no constant matches, the lookup is absent and
     * checkArgument throws IllegalArgumentException, so an unmatched severity in JSON fails the
     * whole deserialization.
     */
    private static EventSeverityEnum getSeverityEnum(Integer severity) {
        Optional<Integer> severityOptional = Optional.fromNullable(severity);
        if (severityOptional.isPresent()) {
            Optional<EventSeverityEnum> severityEnum = EventSeverityEnum.fromInteger(severity);
            Preconditions.checkArgument(severityEnum.isPresent());
            return severityEnum.get();
        } else {
            return SituationDefaults.getSeverity();
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Holds raw, unchecked values; defaults and checks are applied only when build() runs the
     * constructor.
     */
    public static final class Builder {
        private Boolean ackNeeded;
        private Integer autoAck;
        private SituationType situationType;
        private Boolean log;
        private ImmutableList<String> notificationIds;
        private Boolean notify;
        private Boolean audibleNotify;
        private EventSeverityEnum severity;
        private String sourceDeviceId;
        private ImmutableList<Integer> snoozeIntervals;

        private Builder() {
        }

        /**
         * Copies every field from an existing situation, including the defaults it received, so a
         * rebuilt copy keeps those values instead of taking the defaults again. sourceDeviceId is
         * unwrapped with orNull() because the builder stores a plain String.
         */
        public Builder copy(NewSituation copyFrom) {
            this.ackNeeded = copyFrom.ackNeeded;
            this.autoAck = copyFrom.autoAck;
            this.situationType = copyFrom.situationType;
            this.log = copyFrom.log;
            this.notificationIds = copyFrom.notificationIds;
            this.notify = copyFrom.notify;
            this.audibleNotify = copyFrom.audibleNotify;
            this.severity = copyFrom.severity;
            this.sourceDeviceId = copyFrom.sourceDeviceId.orNull();
            this.snoozeIntervals = copyFrom.snoozeIntervals;
            return this;
        }

        /**
         * The stored enum is converted to its integer because the constructor accepts only that
         * form; a null enum stays null, so the constructor picks the default severity. Throws
         * NullPointerException when situationType was never set.
         */
        public NewSituation build() {
            return new NewSituation(
                    situationType,
                    ackNeeded,
                    autoAck,
                    log,
                    notificationIds,
                    notify,
                    audibleNotify,
                    severity != null ? severity.intValue() : null,
                    snoozeIntervals,
                    sourceDeviceId
            );
        }

        public Builder ackNeeded(Boolean ackNeeded) {
            this.ackNeeded = ackNeeded;
            return this;
        }

        public Builder autoAck(Integer autoAck) {
            this.autoAck = autoAck;
            return this;
        }

        public Builder situationType(SituationType situationType) {
            this.situationType = situationType;
            return this;
        }

        public Builder log(Boolean log) {
            this.log = log;
            return this;
        }

        public Builder notificationIds(ImmutableList<String> notificationIds) {
            this.notificationIds = notificationIds;
            return this;
        }

        public Builder notify(Boolean notify) {
            this.notify = notify;
            return this;
        }

        public Builder audibleNotify(Boolean audibleNotify) {
            this.audibleNotify = audibleNotify;
            return this;
        }

        /**
         * The enum given here reaches the built situation only after its intValue() is matched
         * again by getSeverityEnum.
         */
        public Builder eventSeverityEnum(EventSeverityEnum severity) {
            this.severity = severity;
            return this;
        }

        /**
         * Null leaves the snooze intervals to SituationDefaults.getSnoozeIntervalsInSeconds() at
         * build time.
         */
        public Builder snoozeIntervals(ImmutableList<Integer> snoozeIntervals) {
            this.snoozeIntervals = snoozeIntervals;
            return this;
        }

        /**
         * A null argument leaves sourceDeviceId absent in the built situation.
         */
        public Builder sourceDeviceId(String sourceDeviceId) {
            this.sourceDeviceId = sourceDeviceId;
            return this;
        }
    }
}
