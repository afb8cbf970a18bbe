/*
 * Models a Situation: a Serenity resource of type SITUATION that must have at least one link, plus
 * alerting settings such as acknowledgement, auto-acknowledgement, logging, notification targets,
 * severity and snooze intervals. Instances come from Jackson through the private annotated
 * constructor or from the Builder, whose build passes its values to that same constructor, so both
 * paths run the same checks. Every setting except the etag and source device id must be non-null,
 * and severity travels as an integer that must map to an EventSeverityEnum. Instances are
 * immutable; Builder.copy followed by setters produces a modified copy.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;
import com.meldavik.vms.common.serenity.SerenityRelationEnum;

import java.net.URI;

/**
 * Serenity representation of a Situation resource.
 *
 */
public class Situation extends SerenityResource {

    /**
     * JSON field names used by the constructor annotations and by toString.
     */
    public final static class Field {
        public final static String ACK_NEEDED = "ack_needed";
        public final static String AUTO_ACK = "auto_ack";
        public final static String TYPE = "type";
        public final static String ID = "id";
        public final static String LOG = "log";
        public final static String NOTIFICATION_IDS = "notification_ids";
        public final static String NOTIFY = "notify";
        public final static String AUDIBLE_NOTIFY = "audible_notify";
        public final static String SEVERITY = "severity";
        public final static String SNOOZE_INTERVALS = "snooze_intervals";
        public final static String SOURCE_DEVICE_ID = "source_device_id";
        public final static String Q_FILTER = "q";
    }

    private final Boolean ackNeeded;
    private final Integer autoAck;

    private final SituationType situationType;
    private final Boolean log;
    private final ImmutableList<String> notificationIds;
    private final Boolean notify;
    private final Boolean audibleNotify;
    private final EventSeverityEnum severity;
    private final ImmutableList<Integer> snoozeIntervals;

    /**
     * Absent when the input had no source device id; besides the etag, this is the only setting
     * that may be missing.
     */
    private final Optional<String> sourceDeviceId;


    /**
     * checkLinks runs inside the super call, so a null or empty link map is rejected before the
     * base class stores anything. Severity is checked before any Situation field is set. A missing
     * required value fails with NullPointerException, and an unknown severity fails with
     * IllegalArgumentException.
     */
    @JsonCreator
    private Situation(
            @JsonProperty("etag")                    String            etag,
            @JsonProperty("_links")                  ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("ack_needed")              Boolean           ackNeeded,
            @JsonProperty("auto_ack")                Integer           autoAck,
            @JsonProperty("type")                    SituationType     type,
            @JsonProperty("log")                     Boolean           log,
            @JsonProperty("notification_ids")        ImmutableList<String>       notificationIds,
            @JsonProperty("notify")                  Boolean           notify,
            @JsonProperty("audible_notify")          Boolean           audibleNotify,
            @JsonProperty("severity")                Integer           severity,
            @JsonProperty("snooze_intervals")        ImmutableList<Integer>      snoozeIntervals,
            @JsonProperty("source_device_id")        String            sourceDeviceId) {
        
        super(ResourceTypeEnum.SITUATION, etag, checkLinks(links));

        Preconditions.checkNotNull(severity);
        // When fromInteger returns absent, the next check rejects the value with
        // IllegalArgumentException.
        final Optional<EventSeverityEnum> severityOptional = EventSeverityEnum.fromInteger(severity);
        Preconditions.checkArgument(severityOptional.isPresent());


        this.ackNeeded = Preconditions.checkNotNull(ackNeeded);
        this.autoAck = Preconditions.checkNotNull(autoAck);
        this.situationType = Preconditions.checkNotNull(type);
        this.log = Preconditions.checkNotNull(log);
        this.notificationIds = Preconditions.checkNotNull(notificationIds);
        this.notify = Preconditions.checkNotNull(notify);
        this.audibleNotify = Preconditions.checkNotNull(audibleNotify);
        this.severity = severityOptional.get();
        this.snoozeIntervals = Preconditions.checkNotNull(snoozeIntervals);
        this.sourceDeviceId = Optional.fromNullable(sourceDeviceId);
    }

    @JsonProperty("ack_needed")
    public Boolean getAckNeeded() {
        return ackNeeded;
    }

    @JsonProperty("auto_ack")
    public Integer getAutoAck() {
        return autoAck;
    }

    @JsonProperty("type")
    public SituationType getSituationType() {
        return situationType;
    }

    /**
     * True when the type string starts with the custom prefix from SituationDefaults. For example
     * "external/vendor/doorOpen" qualifies, and SituationType only admits such strings in the
     * three-part external form.
     */
    public boolean isCustomExternalType() {
        return situationType.getType().startsWith(SituationDefaults.getCustomTypePrefix());
    }

    @JsonProperty("log")
    public Boolean getLog() {
        return log;
    }

    @JsonProperty("notification_ids")
    public ImmutableList<String> getNotificationIds() {
        return notificationIds;
    }

    @JsonProperty("notify")
    public Boolean getNotify() {
        return notify;
    }

    @JsonProperty("audible_notify")
    public Boolean isAudibleNotifyEnabled() {
        return audibleNotify;
    }
    
    @JsonProperty("source_device_id")
    public Optional<String> getSourceDeviceId() {
        return sourceDeviceId;
    }

    /**
     * Exposes the enum form; the integer form is produced only for serialization.
     */
    public EventSeverityEnum getEventSeverityEnum() {
        return severity;
    }

    /**
     * Jackson writes severity as its integer value, matching the Integer that the constructor
     * reads back.
     */
    @JsonProperty("severity")
    private Integer serializeSeverity() {
        return severity.intValue();
    }

    /**
     * Snooze intervals are integer values specified in number of seconds. That is to say, if a snooze interval is the value 60,
     * that corresponds to a snooze time of 1 minute. If the snooze interval is 300, then the snooze time is 5 minutes.
     *
     * @return list of snooze times in number of seconds.
     */
    @JsonProperty("snooze_intervals")
    public ImmutableList<Integer> getSnoozeIntervals() {
        return snoozeIntervals;
    }

    /**
     * super.equals compares type, limits and links, so etag and embedded resources play no part in
     * equality here either.
     */
    @Override
    public boolean equals(Object other) {

        if (this == other) {
            return true;
        }

        if (! (other instanceof Situation)) {
            return false;
        }

        Situation that = (Situation) other;

        return super.equals(other)
                && Objects.equal(this.ackNeeded, that.ackNeeded)
                && Objects.equal(this.autoAck, that.autoAck)
                && Objects.equal(this.situationType, that.situationType)
                && Objects.equal(this.log, that.log)
                && Objects.equal(this.notificationIds, that.notificationIds)
                && Objects.equal(this.notify, that.notify)
                && Objects.equal(this.audibleNotify, that.audibleNotify)
                && Objects.equal(this.severity, that.severity)
                && Objects.equal(this.snoozeIntervals, that.snoozeIntervals)
                && Objects.equal(this.sourceDeviceId, that.sourceDeviceId);
    }

    /**
     * Adds the base hash to the hash of the same fields that equals compares, so equal objects
     * hash alike.
     */
    @Override
    public int hashCode() {
        return super.hashCode() + Objects.hashCode(ackNeeded,
                autoAck,
                situationType,
                log,
                notificationIds,
                notify,
                audibleNotify,
                severity,
                snoozeIntervals,
                sourceDeviceId);
    }

    /**
     * Starts from the base helper, so type, limits, links and embedded appear before the Situation
     * fields.
     */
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

    public static Builder builder() {
        return new Builder();
    }

    /**
     *
     * A builder that can help with creation of {@link Situation} objects.
     */
    public final static class Builder {
        /**
         * Set only by copy; the Builder has no etag setter, so a fresh builder produces a
         * Situation with a null etag.
         */
        private String etag;
        /**
         * Held in map form: links converts a list, and build fails unless the map ends up non-null
         * and non-empty.
         */
        private ImmutableMap<SerenityRelationEnum, URI> links;

        // None of the following can be null when used for creating Situation objects... null-checking happens in the Situation constructor.
        private Boolean ackNeeded;
        private Integer autoAck;
        private SituationType type;
        private Boolean log;
        private ImmutableList<String> notificationIds;
        private Boolean notify;
        private Boolean audibleNotify;
        /**
         * Kept as the enum; build converts it to the integer the constructor expects.
         */
        private EventSeverityEnum severity;
        private ImmutableList<Integer> snoozeIntervals;

        // Optional; may be left as null.
        private String sourceDeviceId;

        /**
         * Private; get instances through Situation.builder().
         */
        private Builder() {}

        /**
         * Copy all values from an existing {@link Situation} object.
         * @param copyFrom  An existing object from which all values will be copied.
         * @return  The present state of this builder.
         */
        public Builder copy(Situation copyFrom) {
            // Reads etag straight from the inherited protected field and unwraps the Optionals
            // back to nullable values. A Situation always has links, so the copied map is
            // non-null, while an absent source device id becomes null again.
            this.etag = copyFrom.etag;
            this.links = copyFrom.links.orNull();
            this.ackNeeded = copyFrom.ackNeeded;
            this.autoAck = copyFrom.autoAck;
            this.type = copyFrom.situationType;
            this.log = copyFrom.log;
            this.notificationIds = copyFrom.notificationIds;
            this.notify = copyFrom.notify;
            this.audibleNotify = copyFrom.audibleNotify;
            this.severity = copyFrom.severity;
            this.snoozeIntervals = copyFrom.snoozeIntervals;
            this.sourceDeviceId = copyFrom.sourceDeviceId.orNull();
            return this;
        }

        /**
         * A null severity is passed on as null, so the constructor's null check reports it instead
         * of intValue failing here. All validation happens in that constructor, so an incomplete
         * builder throws from build.
         */
        public Situation build() {
            return new Situation(etag, links, ackNeeded, autoAck, type, log, notificationIds, notify, audibleNotify, (severity != null) ? severity.intValue() : null, snoozeIntervals, sourceDeviceId);
        }

        public Builder links(ImmutableList<SerenityLink> links) {
            // A null list is rejected at once, and relations repeated in the list make toMap
            // throw. An empty list is accepted here but rejected at build.
            this.links = SerenityResource.toMap(Preconditions.checkNotNull(links));
            return this;
        }

        public Builder ackNeeded(Boolean ackNeeded) {
            this.ackNeeded = ackNeeded;
            return this;
        }

        public Builder autoAck(Integer autoAck) {
            this.autoAck = autoAck;
            return this;
        }

        public Builder type(SituationType type) {
            this.type = type;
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

        public Builder eventSeverityEnum(EventSeverityEnum severity) {
            this.severity = severity;
            return this;
        }

        public Builder snoozeIntervals(ImmutableList<Integer> snoozeIntervals) {
            this.snoozeIntervals = snoozeIntervals;
            return this;
        }

        /**
         * May be left null; the constructor wraps it as an absent Optional.
         */
        public Builder sourceDeviceId(String sourceDeviceId) {
            this.sourceDeviceId = sourceDeviceId;
            return this;
        }
    }
}
