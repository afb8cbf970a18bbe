/*
 * Holds a situation patch of seven optional settings: ack_needed, auto_ack, log, notify,
 * audible_notify, severity and snooze_intervals. Jackson passes severity as an integer, and the
 * private constructor turns it into an EventSeverityEnum through checkSeverity, failing on an
 * integer that does not map. Every other field becomes absent when missing or null. The Builder
 * holds severity as the enum and converts it back to an integer in build, so both paths share that
 * one check. Only toString is overridden, so equals and hashCode stay those of Object.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

/**
 * Patch situation resource
 */
public class PatchSituation {

    private final Optional<Boolean> ackNeeded;

    private final Optional<Integer> autoAck;

    private final Optional<Boolean> log;

    private final Optional<Boolean> notify;

    private final Optional<Boolean> audibleNotify;

    /**
     * Held as the enum, although the JSON and the creator supply an integer.
     */
    private final Optional<EventSeverityEnum> severity;

    /**
     * Absent when not given; an empty list stays present, and the values are not checked.
     */
    private final Optional<ImmutableList<Integer>> snoozeIntervals;

    /**
     * Private, so Jackson and Builder.build are the only ways to create an instance.
     */
    @JsonCreator
    private PatchSituation(@JsonProperty("ack_needed") Boolean ackNeeded, @JsonProperty("auto_ack") Integer autoAck,
                           @JsonProperty("log") Boolean log, @JsonProperty("notify") Boolean notify,
                           @JsonProperty("audible_notify") Boolean audibleNotify,
                           @JsonProperty("severity") Integer severity,
                           @JsonProperty("snooze_intervals") ImmutableList<Integer> snoozeIntervals) {
        this.ackNeeded = Optional.fromNullable(ackNeeded);
        this.autoAck = Optional.fromNullable(autoAck);
        this.log = Optional.fromNullable(log);
        this.notify = Optional.fromNullable(notify);
        // Throws IllegalArgumentException for an integer that fromInteger does not map; null
        // yields absent.
        this.severity = checkSeverity(severity);
        this.snoozeIntervals = Optional.fromNullable(snoozeIntervals);
        this.audibleNotify = Optional.fromNullable(audibleNotify);
    }

    @JsonProperty("ack_needed")
    public Optional<Boolean> getAckNeeded() {
        return ackNeeded;
    }

    @JsonProperty("auto_ack")
    public Optional<Integer> getAutoAck() {
        return autoAck;
    }

    @JsonProperty("log")
    public Optional<Boolean> getLog() {
        return log;
    }

    @JsonProperty("notify")
    public Optional<Boolean> getNotify() {
        return notify;
    }

    @JsonProperty("audible_notify")
    public Optional<Boolean> isAudibleNotifyEnabled() {
        return audibleNotify;
    }

    @JsonProperty("severity")
    public Optional<EventSeverityEnum> getSeverity() {
        return severity;
    }

    @JsonProperty("snooze_intervals")
    public Optional<ImmutableList<Integer>> getSnoozeIntervals() {
        return snoozeIntervals;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("ack_needed", ackNeeded).add("auto_ack", autoAck).add("log", log)
                .add("notify", notify).add("audible_notify", audibleNotify).add("severity", severity)
                .add("snooze_intervals", snoozeIntervals).toString();
    }

    public static Builder builder() {

        return new Builder();

    }

    // Absent when not given; a given value must map to a known severity
    private static Optional<EventSeverityEnum> checkSeverity(Integer severity) {

        if (severity != null) {
            Optional<EventSeverityEnum> optionalSeverity = EventSeverityEnum.fromInteger(severity);
            Preconditions.checkArgument(optionalSeverity.isPresent());
            // The stored enum is exactly the one fromInteger chose for the integer.
            return optionalSeverity;
        }

        return Optional.absent();
    }

    /**
     * Every setter accepts null to leave that field absent, and a later call replaces an earlier
     * value.
     */
    public static class Builder {

        private Boolean ackNeeded;

        private Integer autoAck;

        private Boolean log;

        private Boolean notify;

        private Boolean audibleNotify;

        /**
         * Kept as the enum; build turns it into an integer with intValue, and the constructor maps
         * it back with fromInteger, so a Builder severity passes the same check as one from JSON.
         */
        private EventSeverityEnum severity;

        private ImmutableList<Integer> snoozeIntervals;

        private Builder() {

        }

        public PatchSituation build() {

            // A null severity is passed as null and becomes absent; the other fields pass through
            // unchanged and become absent when null.
            return new PatchSituation(ackNeeded, autoAck, log, notify, audibleNotify,
                    (severity != null) ? severity.intValue() : null, snoozeIntervals);
        }

        public Builder ackNeeded(Boolean ackNeeded) {
            this.ackNeeded = ackNeeded;
            return this;
        }

        public Builder autoAck(Integer autoAck) {
            this.autoAck = autoAck;
            return this;
        }

        public Builder log(Boolean log) {
            this.log = log;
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

        public Builder severity(EventSeverityEnum severity) {
            this.severity = severity;
            return this;
        }

        public Builder snoozeIntervals(ImmutableList<Integer> snoozeIntervals) {
            this.snoozeIntervals = snoozeIntervals;
            return this;
        }

    }

}
