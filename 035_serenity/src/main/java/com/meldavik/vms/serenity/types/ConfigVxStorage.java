/*
 * Models one recorder storage configuration resource as an immutable value that Jackson reads from
 * JSON through the @JsonCreator constructor and writes back through the @JsonProperty getters.
 * Field holds the JSON key strings that FieldEnum, Patch and the validation errors share, and
 * FieldEnum pairs each key with a class, a getter and a read/write mode. Changes travel as a
 * Patch, which keeps a key set of the fields a caller touched, so a field set to null differs from
 * one left out. Patch.validate range-checks the three gap filler counts. The two Builders assemble
 * a resource or a patch, and their copy constructors let a caller start from an existing object
 * and change a few fields.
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
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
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

/**
 * An instance cannot change once built: every field is final and there are no setters. Retention
 * limit and xcast must be non-null, while the other thirteen fields may be null and reach callers
 * as Optional. Changes are never made on an instance; they are described by a Patch or made on a
 * copy obtained from builder(copy).
 */
public class ConfigVxStorage extends SerenityResource {
    /**
     * Toggles failover.
     */
    private final java.lang.Boolean failoverEnabled;
    /**
     * Failover group.
     */
    private final com.google.common.collect.ImmutableList<String> failoverGroup;
    /**
     * Failover monitor list.
     */
    private final com.google.common.collect.ImmutableList<String> failoverMonitor;
    /**
     * Session timeout for manual video recording.
     */
    private final java.lang.Integer manualRecordingTimeout;
    /**
     * Video retention period.
     */
    private final java.lang.Integer retentionLimit;
    /**
     * Source for video streams.
     */
    private final com.meldavik.vms.serenity.types.StreamSourceEnum videoStreamSource;
    /**
     * XCast setting.
     */
    private final com.meldavik.vms.serenity.types.XCastEnum xcast;
    /**
     * Highest recording bitrate (Mbps) this recorder takes on while it stands in for a failed one.
     */
    private final java.lang.Integer failoverMaxRecordingBitrate;
    /**
     * Toggles filling recording gaps from the cameras' edge storage.
     */
    private final java.lang.Boolean gapFiller;
    /**
     * Times a gap is tried before it is given up.
     */
    private final java.lang.Integer gapFillerAttempts;
    /**
     * Gap downloads run at once.
     */
    private final java.lang.Integer gapFillerDownloads;
    /**
     * Seconds between searches for gaps.
     */
    private final java.lang.Integer gapFillerInterval;
    /**
     * Highest bitrate (Mbps) the recorder streams out.
     */
    private final java.lang.Integer maxOutboundBitrate;
    /**
     * Hours after which recordings are pruned to their key frames; 0 turns pruning off.
     */
    private final java.lang.Integer pruningThreshold;
    /**
     * Second source for video streams; it may not equal the first.
     */
    private final com.meldavik.vms.serenity.types.StreamSourceEnum videoStreamSource2;

    /**
     * The gap filler settings a recorder runs with while it has none of its own; a patch setting
     * one to null stores the same value.
     */
    public static final class Defaults {
        /**
         * These three lie inside the ranges Patch.validate enforces. Three attempts and 20
         * downloads both meet the lower bound of 1, and an interval of 120 seconds falls within 1
         * to 600, so a patch that writes one of these defaults back passes validation.
         */
        public static final int GAP_FILLER_ATTEMPTS = 3;
        public static final int GAP_FILLER_DOWNLOADS = 20;
        public static final int GAP_FILLER_INTERVAL = 120;

        /**
         * The private constructor keeps code outside ConfigVxStorage from creating instances, so
         * the class serves only as a holder of constants.
         */
        private Defaults() {
        }
    }

    /**
     * Field definition for serenity object.
     */
    public static final class Field {

        public static final String FAILOVER_ENABLED = "failover_enabled";
        public static final String FAILOVER_GROUP = "failover_group";
        public static final String FAILOVER_MONITOR = "failover_monitor";
        public static final String MANUAL_RECORDING_TIMEOUT = "manual_recording_timeout";
        public static final String RETENTION_LIMIT = "retention_limit";
        public static final String VIDEO_STREAM_SOURCE = "video_stream_source";
        public static final String XCAST = "xcast";
        public static final String FAILOVER_MAX_RECORDING_BITRATE = "failover_max_recording_bitrate";
        public static final String GAP_FILLER = "gap_filler";
        public static final String GAP_FILLER_ATTEMPTS = "gap_filler_attempts";
        public static final String GAP_FILLER_DOWNLOADS = "gap_filler_downloads";
        public static final String GAP_FILLER_INTERVAL = "gap_filler_interval";
        public static final String MAX_OUTBOUND_BITRATE = "max_outbound_bitrate";
        public static final String PRUNING_THRESHOLD = "pruning_threshold";
        /**
         * The key has an underscore before the 2, which the Java member names ending in Source2 do
         * not have.
         */
        public static final String VIDEO_STREAM_SOURCE_2 = "video_stream_source_2";

    }

    /**
     * Field definition for serenity object.
     */
    public static enum FieldEnum implements SerenityField<ConfigVxStorage> {

        /**
         * Each entry pairs a key from Field with a class, a getter reference and a read/write
         * mode. The accessor returns whatever the getter returns. That is an Optional for every
         * entry except RETENTION_LIMIT and XCAST, whose getters return the value itself. Type
         * always names the unwrapped class, so code that reads through the accessor must unwrap
         * the Optional before comparing the value with type.
         */
        FAILOVER_ENABLED(Field.FAILOVER_ENABLED, java.lang.Boolean.class, ConfigVxStorage::isFailoverEnabled, ReadWriteEnum.RW),
        /**
         * FAILOVER_GROUP is the only entry marked R, and the rest of the class matches that. Patch
         * has no failoverGroup field or setter, and serializeHelper never emits failover_group.
         * The group can therefore arrive through JSON or the resource Builder, but not through a
         * patch.
         */
        FAILOVER_GROUP(Field.FAILOVER_GROUP, com.google.common.collect.ImmutableList.class, ConfigVxStorage::getFailoverGroup, ReadWriteEnum.R),
        /**
         * List entries record the raw ImmutableList class, so getType does not expose the String
         * element type.
         */
        FAILOVER_MONITOR(Field.FAILOVER_MONITOR, com.google.common.collect.ImmutableList.class, ConfigVxStorage::getFailoverMonitor, ReadWriteEnum.RW),
        MANUAL_RECORDING_TIMEOUT(Field.MANUAL_RECORDING_TIMEOUT, java.lang.Integer.class, ConfigVxStorage::getManualRecordingTimeout, ReadWriteEnum.RW),
        RETENTION_LIMIT(Field.RETENTION_LIMIT, java.lang.Integer.class, ConfigVxStorage::getRetentionLimit, ReadWriteEnum.RW),
        VIDEO_STREAM_SOURCE(Field.VIDEO_STREAM_SOURCE, com.meldavik.vms.serenity.types.StreamSourceEnum.class, ConfigVxStorage::getVideoStreamSource, ReadWriteEnum.RW),
        XCAST(Field.XCAST, com.meldavik.vms.serenity.types.XCastEnum.class, ConfigVxStorage::getXcast, ReadWriteEnum.RW),
        FAILOVER_MAX_RECORDING_BITRATE(Field.FAILOVER_MAX_RECORDING_BITRATE, java.lang.Integer.class, ConfigVxStorage::getFailoverMaxRecordingBitrate, ReadWriteEnum.RW),
        GAP_FILLER(Field.GAP_FILLER, java.lang.Boolean.class, ConfigVxStorage::isGapFiller, ReadWriteEnum.RW),
        GAP_FILLER_ATTEMPTS(Field.GAP_FILLER_ATTEMPTS, java.lang.Integer.class, ConfigVxStorage::getGapFillerAttempts, ReadWriteEnum.RW),
        GAP_FILLER_DOWNLOADS(Field.GAP_FILLER_DOWNLOADS, java.lang.Integer.class, ConfigVxStorage::getGapFillerDownloads, ReadWriteEnum.RW),
        GAP_FILLER_INTERVAL(Field.GAP_FILLER_INTERVAL, java.lang.Integer.class, ConfigVxStorage::getGapFillerInterval, ReadWriteEnum.RW),
        MAX_OUTBOUND_BITRATE(Field.MAX_OUTBOUND_BITRATE, java.lang.Integer.class, ConfigVxStorage::getMaxOutboundBitrate, ReadWriteEnum.RW),
        PRUNING_THRESHOLD(Field.PRUNING_THRESHOLD, java.lang.Integer.class, ConfigVxStorage::getPruningThreshold, ReadWriteEnum.RW),
        VIDEO_STREAM_SOURCE_2(Field.VIDEO_STREAM_SOURCE_2, com.meldavik.vms.serenity.types.StreamSourceEnum.class, ConfigVxStorage::getVideoStreamSource2, ReadWriteEnum.RW);

        /**
         * Set once by the enum constructor and afterwards only read through the getters below.
         */
        private String name;
        private Class<?> type;
        private Function<ConfigVxStorage, Object> accessor;
        private ReadWriteEnum rw;

        private FieldEnum(String name, Class<?> type, Function<ConfigVxStorage, Object> accessor, ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }

        /**
         * Returns the same string as the matching Field constant, which is the JSON key.
         */
        public String getName() {
            return name;
        }

        public Class<?> getType() {
            return type;
        }

        @Override
        public Function<ConfigVxStorage, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }

    }

    /**
     * Patch for serenity object.
     */
    public static class Patch extends SerenityPatch {

        /**
         * Each field holds the value a caller gave, while whether the field belongs to the patch
         * is kept separately in the superclass key set. A null here therefore means either clear
         * this field (key present) or leave it alone (key absent), and only isSet tells the two
         * apart.
         */
        private Boolean failoverEnabled;
        private com.google.common.collect.ImmutableList<String> failoverMonitor;
        private java.lang.Integer manualRecordingTimeout;
        private java.lang.Integer retentionLimit;
        private com.meldavik.vms.serenity.types.StreamSourceEnum videoStreamSource;
        private com.meldavik.vms.serenity.types.XCastEnum xcast;
        private java.lang.Integer failoverMaxRecordingBitrate;
        private java.lang.Boolean gapFiller;
        private java.lang.Integer gapFillerAttempts;
        private java.lang.Integer gapFillerDownloads;
        private java.lang.Integer gapFillerInterval;
        private java.lang.Integer maxOutboundBitrate;
        private java.lang.Integer pruningThreshold;
        private com.meldavik.vms.serenity.types.StreamSourceEnum videoStreamSource2;

        @JsonCreator
        protected Patch() {
            super(new HashSet<>());
        }

        /**
         * Keys and values are taken independently. A value passed for a field whose key is missing
         * from patchKeys is stored, but isSet reports false for it. A key given without a value
         * marks that field as set to null. Patch.Builder.build is the shown caller.
         */
        public Patch(Set<String> patchKeys, Boolean failoverEnabled, com.google.common.collect.ImmutableList<String> failoverMonitor, java.lang.Integer manualRecordingTimeout, java.lang.Integer retentionLimit, com.meldavik.vms.serenity.types.StreamSourceEnum videoStreamSource, com.meldavik.vms.serenity.types.XCastEnum xcast,
                java.lang.Integer failoverMaxRecordingBitrate, java.lang.Boolean gapFiller, java.lang.Integer gapFillerAttempts, java.lang.Integer gapFillerDownloads, java.lang.Integer gapFillerInterval, java.lang.Integer maxOutboundBitrate, java.lang.Integer pruningThreshold, com.meldavik.vms.serenity.types.StreamSourceEnum videoStreamSource2) {
            super(patchKeys);
            this.failoverEnabled = failoverEnabled;
            this.failoverMonitor = failoverMonitor;
            this.manualRecordingTimeout = manualRecordingTimeout;
            this.retentionLimit = retentionLimit;
            this.videoStreamSource = videoStreamSource;
            this.xcast = xcast;
            this.failoverMaxRecordingBitrate = failoverMaxRecordingBitrate;
            this.gapFiller = gapFiller;
            this.gapFillerAttempts = gapFillerAttempts;
            this.gapFillerDownloads = gapFillerDownloads;
            this.gapFillerInterval = gapFillerInterval;
            this.maxOutboundBitrate = maxOutboundBitrate;
            this.pruningThreshold = pruningThreshold;
            this.videoStreamSource2 = videoStreamSource2;
        }

        /**
         * Toggles failover.
         */
        @JsonProperty("failover_enabled")
        public Patch setFailoverEnabled(Boolean failoverEnabled) {
            // The key is recorded regardless of the value, so calling a setter with null still
            // marks the field as part of the patch. Every setter below follows the same order and
            // returns this, so calls can be chained.
            addKey(Field.FAILOVER_ENABLED);
            this.failoverEnabled = failoverEnabled;
            return this;
        }

        /**
         * Failover monitor list.
         */
        @JsonProperty("failover_monitor")
        public Patch setFailoverMonitor(com.google.common.collect.ImmutableList<String> failoverMonitor) {
            addKey(Field.FAILOVER_MONITOR);
            this.failoverMonitor = failoverMonitor;
            return this;
        }

        /**
         * Session timeout for manual video recording.
         */
        @JsonProperty("manual_recording_timeout")
        public Patch setManualRecordingTimeout(java.lang.Integer manualRecordingTimeout) {
            addKey(Field.MANUAL_RECORDING_TIMEOUT);
            this.manualRecordingTimeout = manualRecordingTimeout;
            return this;
        }

        /**
         * Video retention period.
         */
        @JsonProperty("retention_limit")
        public Patch setRetentionLimit(java.lang.Integer retentionLimit) {
            addKey(Field.RETENTION_LIMIT);
            this.retentionLimit = retentionLimit;
            return this;
        }

        /**
         * Source for video streams.
         */
        @JsonProperty("video_stream_source")
        public Patch setVideoStreamSource(com.meldavik.vms.serenity.types.StreamSourceEnum videoStreamSource) {
            addKey(Field.VIDEO_STREAM_SOURCE);
            this.videoStreamSource = videoStreamSource;
            return this;
        }

        /**
         * XCast setting.
         */
        @JsonProperty("xcast")
        public Patch setXcast(com.meldavik.vms.serenity.types.XCastEnum xcast) {
            addKey(Field.XCAST);
            this.xcast = xcast;
            return this;
        }

        /**
         * Highest recording bitrate (Mbps) this recorder takes on while it stands in for a failed one.
         */
        @JsonProperty("failover_max_recording_bitrate")
        public Patch setFailoverMaxRecordingBitrate(java.lang.Integer failoverMaxRecordingBitrate) {
            addKey(Field.FAILOVER_MAX_RECORDING_BITRATE);
            this.failoverMaxRecordingBitrate = failoverMaxRecordingBitrate;
            return this;
        }

        /**
         * Toggles filling recording gaps from the cameras' edge storage.
         */
        @JsonProperty("gap_filler")
        public Patch setGapFiller(java.lang.Boolean gapFiller) {
            addKey(Field.GAP_FILLER);
            this.gapFiller = gapFiller;
            return this;
        }

        /**
         * Times a gap is tried before it is given up.
         */
        @JsonProperty("gap_filler_attempts")
        public Patch setGapFillerAttempts(java.lang.Integer gapFillerAttempts) {
            addKey(Field.GAP_FILLER_ATTEMPTS);
            this.gapFillerAttempts = gapFillerAttempts;
            return this;
        }

        /**
         * Gap downloads run at once.
         */
        @JsonProperty("gap_filler_downloads")
        public Patch setGapFillerDownloads(java.lang.Integer gapFillerDownloads) {
            addKey(Field.GAP_FILLER_DOWNLOADS);
            this.gapFillerDownloads = gapFillerDownloads;
            return this;
        }

        /**
         * Seconds between searches for gaps.
         */
        @JsonProperty("gap_filler_interval")
        public Patch setGapFillerInterval(java.lang.Integer gapFillerInterval) {
            addKey(Field.GAP_FILLER_INTERVAL);
            this.gapFillerInterval = gapFillerInterval;
            return this;
        }

        /**
         * Highest bitrate (Mbps) the recorder streams out.
         */
        @JsonProperty("max_outbound_bitrate")
        public Patch setMaxOutboundBitrate(java.lang.Integer maxOutboundBitrate) {
            addKey(Field.MAX_OUTBOUND_BITRATE);
            this.maxOutboundBitrate = maxOutboundBitrate;
            return this;
        }

        /**
         * Hours after which recordings are pruned to their key frames; 0 turns pruning off.
         */
        @JsonProperty("pruning_threshold")
        public Patch setPruningThreshold(java.lang.Integer pruningThreshold) {
            addKey(Field.PRUNING_THRESHOLD);
            this.pruningThreshold = pruningThreshold;
            return this;
        }

        /**
         * Second source for video streams; it may not equal the first.
         */
        @JsonProperty("video_stream_source_2")
        public Patch setVideoStreamSource2(com.meldavik.vms.serenity.types.StreamSourceEnum videoStreamSource2) {
            addKey(Field.VIDEO_STREAM_SOURCE_2);
            this.videoStreamSource2 = videoStreamSource2;
            return this;
        }

        /**
         * Looks only at the key set, so it returns true for a field explicitly set to null and
         * false for one stored without its key.
         */
        public boolean isFailoverEnabledSet() {
            return isSet(Field.FAILOVER_ENABLED);
        }

        public OptionallySet<Boolean> isFailoverEnabled() {
            // OptionallySet bundles the stored value with the key flag. A caller can thus tell an
            // explicit null (flag true) from a field the patch does not touch (flag false). Every
            // getter pair below follows this pattern.
            return OptionallySet.of(failoverEnabled, isSet(Field.FAILOVER_ENABLED));
        }

        public boolean isFailoverMonitorSet() {
            return isSet(Field.FAILOVER_MONITOR);
        }

        public OptionallySet<com.google.common.collect.ImmutableList<String>> getFailoverMonitor() {
            return OptionallySet.of(failoverMonitor, isSet(Field.FAILOVER_MONITOR));
        }

        public boolean isManualRecordingTimeoutSet() {
            return isSet(Field.MANUAL_RECORDING_TIMEOUT);
        }

        public OptionallySet<java.lang.Integer> getManualRecordingTimeout() {
            return OptionallySet.of(manualRecordingTimeout, isSet(Field.MANUAL_RECORDING_TIMEOUT));
        }

        public boolean isRetentionLimitSet() {
            return isSet(Field.RETENTION_LIMIT);
        }

        public OptionallySet<java.lang.Integer> getRetentionLimit() {
            return OptionallySet.of(retentionLimit, isSet(Field.RETENTION_LIMIT));
        }

        public boolean isVideoStreamSourceSet() {
            return isSet(Field.VIDEO_STREAM_SOURCE);
        }

        public OptionallySet<com.meldavik.vms.serenity.types.StreamSourceEnum> getVideoStreamSource() {
            return OptionallySet.of(videoStreamSource, isSet(Field.VIDEO_STREAM_SOURCE));
        }

        public boolean isXcastSet() {
            return isSet(Field.XCAST);
        }

        public OptionallySet<com.meldavik.vms.serenity.types.XCastEnum> getXcast() {
            return OptionallySet.of(xcast, isSet(Field.XCAST));
        }

        public boolean isFailoverMaxRecordingBitrateSet() {
            return isSet(Field.FAILOVER_MAX_RECORDING_BITRATE);
        }

        public OptionallySet<java.lang.Integer> getFailoverMaxRecordingBitrate() {
            return OptionallySet.of(failoverMaxRecordingBitrate, isSet(Field.FAILOVER_MAX_RECORDING_BITRATE));
        }

        public boolean isGapFillerSet() {
            return isSet(Field.GAP_FILLER);
        }

        /**
         * Boolean fields keep the is prefix, as on the resource, but here the getter returns an
         * OptionallySet rather than a plain boolean.
         */
        public OptionallySet<java.lang.Boolean> isGapFiller() {
            return OptionallySet.of(gapFiller, isSet(Field.GAP_FILLER));
        }

        public boolean isGapFillerAttemptsSet() {
            return isSet(Field.GAP_FILLER_ATTEMPTS);
        }

        public OptionallySet<java.lang.Integer> getGapFillerAttempts() {
            return OptionallySet.of(gapFillerAttempts, isSet(Field.GAP_FILLER_ATTEMPTS));
        }

        public boolean isGapFillerDownloadsSet() {
            return isSet(Field.GAP_FILLER_DOWNLOADS);
        }

        public OptionallySet<java.lang.Integer> getGapFillerDownloads() {
            return OptionallySet.of(gapFillerDownloads, isSet(Field.GAP_FILLER_DOWNLOADS));
        }

        public boolean isGapFillerIntervalSet() {
            return isSet(Field.GAP_FILLER_INTERVAL);
        }

        public OptionallySet<java.lang.Integer> getGapFillerInterval() {
            return OptionallySet.of(gapFillerInterval, isSet(Field.GAP_FILLER_INTERVAL));
        }

        public boolean isMaxOutboundBitrateSet() {
            return isSet(Field.MAX_OUTBOUND_BITRATE);
        }

        public OptionallySet<java.lang.Integer> getMaxOutboundBitrate() {
            return OptionallySet.of(maxOutboundBitrate, isSet(Field.MAX_OUTBOUND_BITRATE));
        }

        public boolean isPruningThresholdSet() {
            return isSet(Field.PRUNING_THRESHOLD);
        }

        public OptionallySet<java.lang.Integer> getPruningThreshold() {
            return OptionallySet.of(pruningThreshold, isSet(Field.PRUNING_THRESHOLD));
        }

        public boolean isVideoStreamSource2Set() {
            return isSet(Field.VIDEO_STREAM_SOURCE_2);
        }

        public OptionallySet<com.meldavik.vms.serenity.types.StreamSourceEnum> getVideoStreamSource2() {
            return OptionallySet.of(videoStreamSource2, isSet(Field.VIDEO_STREAM_SOURCE_2));
        }

        /**
         * Refuses, with INVALID_VALUE on the field, gap filler settings outside the limits the
         * configuration advertises: at least one attempt and one download, and an interval of 1 to
         * 600 seconds.
         */
        public void validate() {
            // Each check passes the stored value, its limits and the key from Field, plus a
            // thrower that raises INVALID_VALUE tagged with that key, so the error names the
            // offending field. Attempts and downloads get only a lower bound of 1: zero attempts
            // is refused, while 1000 downloads is accepted. The checks run attempts, then
            // downloads, then interval.
            SerenityPreconditions.checkValueInRange(gapFillerAttempts, 1L, Field.GAP_FILLER_ATTEMPTS,
                    SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, Field.GAP_FILLER_ATTEMPTS));
            SerenityPreconditions.checkValueInRange(gapFillerDownloads, 1L, Field.GAP_FILLER_DOWNLOADS,
                    SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, Field.GAP_FILLER_DOWNLOADS));
            // The interval is the only field with an upper bound. By the stated range, 600 is
            // accepted while 0 and 601 are refused, and the Defaults value of 120 lies well
            // inside.
            SerenityPreconditions.checkValueInRange(gapFillerInterval, 1L, 600L, Field.GAP_FILLER_INTERVAL,
                    SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, Field.GAP_FILLER_INTERVAL));
        }

        /**
         * Builder for ConfigVxStorage.Patch.
         */
        public static class Builder {

            /**
             * Starts empty. The field setters below add their key, and build passes this set to
             * the new Patch as its key set.
             */
            private Set<String> patchKeys = new HashSet<>();
            private Boolean failoverEnabled;
            private com.google.common.collect.ImmutableList<String> failoverMonitor;
            private java.lang.Integer manualRecordingTimeout;
            private java.lang.Integer retentionLimit;
            private com.meldavik.vms.serenity.types.StreamSourceEnum videoStreamSource;
            private com.meldavik.vms.serenity.types.XCastEnum xcast;
            private java.lang.Integer failoverMaxRecordingBitrate;
            private java.lang.Boolean gapFiller;
            private java.lang.Integer gapFillerAttempts;
            private java.lang.Integer gapFillerDownloads;
            private java.lang.Integer gapFillerInterval;
            private java.lang.Integer maxOutboundBitrate;
            private java.lang.Integer pruningThreshold;
            private com.meldavik.vms.serenity.types.StreamSourceEnum videoStreamSource2;

            public Builder() {
            }

            /**
             * Copies the original's key set first, then each value through orElse(null). The new
             * builder therefore marks the same fields as set and holds the values the original
             * set. Later setter calls add to this key set rather than replace it.
             */
            public Builder(Patch original) {
                addPatchKeys(original.getPatchKeys());
                failoverEnabled = original.isFailoverEnabled().orElse(null);
                failoverMonitor = original.getFailoverMonitor().orElse(null);
                manualRecordingTimeout = original.getManualRecordingTimeout().orElse(null);
                retentionLimit = original.getRetentionLimit().orElse(null);
                videoStreamSource = original.getVideoStreamSource().orElse(null);
                xcast = original.getXcast().orElse(null);
                failoverMaxRecordingBitrate = original.getFailoverMaxRecordingBitrate().orElse(null);
                gapFiller = original.isGapFiller().orElse(null);
                gapFillerAttempts = original.getGapFillerAttempts().orElse(null);
                gapFillerDownloads = original.getGapFillerDownloads().orElse(null);
                gapFillerInterval = original.getGapFillerInterval().orElse(null);
                maxOutboundBitrate = original.getMaxOutboundBitrate().orElse(null);
                pruningThreshold = original.getPruningThreshold().orElse(null);
                videoStreamSource2 = original.getVideoStreamSource2().orElse(null);

            }

            /**
             * Adds patch keys.
             */
            public Builder addPatchKeys(String patchKeys) {
                // Adding a key by hand without calling the matching setter marks that field as set
                // with whatever value the builder holds, which is null if none was given. The
                // built patch then carries an explicit null for that field.
                this.patchKeys.add(patchKeys);
                return this;
            }

            /**
             * Adds a collection of patch keys.
             */
            public Builder addPatchKeys(Collection<String> patchKeys) {
                // Merges into the current keys; because the set is a HashSet, a key added twice
                // appears once.
                this.patchKeys.addAll(patchKeys);
                return this;
            }

            /**
             * Removes patch keys.
             */
            public Builder removePatchKeys(String patchKeys) {
                // Removing a key leaves the stored value in place. The built patch keeps that
                // value but reports the field as not set, and Patch.equals still compares the
                // value.
                this.patchKeys.remove(patchKeys);
                return this;
            }

            /**
             * Clears all patch keys.
             */
            public Builder clearPatchKeys() {
                // Clears only the keys. Values set earlier stay in the builder and reach the built
                // patch, but unmarked.
                this.patchKeys.clear();
                return this;
            }

            /**
             * Toggles failover.
             */
            public Builder failoverEnabled(Boolean failoverEnabled) {
                // Unlike the resource Builder's setters, each patch builder setter records its
                // key, as the Patch setters do. For example, builder().xcast(null).build() yields
                // a patch whose xcast is set to null.
                addPatchKeys(Field.FAILOVER_ENABLED);
                this.failoverEnabled = failoverEnabled;
                return this;
            }

            /**
             * Failover monitor list.
             */
            public Builder failoverMonitor(com.google.common.collect.ImmutableList<String> failoverMonitor) {
                addPatchKeys(Field.FAILOVER_MONITOR);
                this.failoverMonitor = failoverMonitor;
                return this;
            }

            /**
             * Session timeout for manual video recording.
             */
            public Builder manualRecordingTimeout(java.lang.Integer manualRecordingTimeout) {
                addPatchKeys(Field.MANUAL_RECORDING_TIMEOUT);
                this.manualRecordingTimeout = manualRecordingTimeout;
                return this;
            }

            /**
             * Video retention period.
             */
            public Builder retentionLimit(java.lang.Integer retentionLimit) {
                addPatchKeys(Field.RETENTION_LIMIT);
                this.retentionLimit = retentionLimit;
                return this;
            }

            /**
             * Source for video streams.
             */
            public Builder videoStreamSource(com.meldavik.vms.serenity.types.StreamSourceEnum videoStreamSource) {
                addPatchKeys(Field.VIDEO_STREAM_SOURCE);
                this.videoStreamSource = videoStreamSource;
                return this;
            }

            /**
             * XCast setting.
             */
            public Builder xcast(com.meldavik.vms.serenity.types.XCastEnum xcast) {
                addPatchKeys(Field.XCAST);
                this.xcast = xcast;
                return this;
            }

            public Builder failoverMaxRecordingBitrate(java.lang.Integer failoverMaxRecordingBitrate) {
                addPatchKeys(Field.FAILOVER_MAX_RECORDING_BITRATE);
                this.failoverMaxRecordingBitrate = failoverMaxRecordingBitrate;
                return this;
            }

            public Builder gapFiller(java.lang.Boolean gapFiller) {
                addPatchKeys(Field.GAP_FILLER);
                this.gapFiller = gapFiller;
                return this;
            }

            /**
             * Values are not range-checked when set: a value of 0 builds without error, and only
             * validate on the built patch refuses it.
             */
            public Builder gapFillerAttempts(java.lang.Integer gapFillerAttempts) {
                addPatchKeys(Field.GAP_FILLER_ATTEMPTS);
                this.gapFillerAttempts = gapFillerAttempts;
                return this;
            }

            public Builder gapFillerDownloads(java.lang.Integer gapFillerDownloads) {
                addPatchKeys(Field.GAP_FILLER_DOWNLOADS);
                this.gapFillerDownloads = gapFillerDownloads;
                return this;
            }

            public Builder gapFillerInterval(java.lang.Integer gapFillerInterval) {
                addPatchKeys(Field.GAP_FILLER_INTERVAL);
                this.gapFillerInterval = gapFillerInterval;
                return this;
            }

            public Builder maxOutboundBitrate(java.lang.Integer maxOutboundBitrate) {
                addPatchKeys(Field.MAX_OUTBOUND_BITRATE);
                this.maxOutboundBitrate = maxOutboundBitrate;
                return this;
            }

            public Builder pruningThreshold(java.lang.Integer pruningThreshold) {
                addPatchKeys(Field.PRUNING_THRESHOLD);
                this.pruningThreshold = pruningThreshold;
                return this;
            }

            public Builder videoStreamSource2(com.meldavik.vms.serenity.types.StreamSourceEnum videoStreamSource2) {
                addPatchKeys(Field.VIDEO_STREAM_SOURCE_2);
                this.videoStreamSource2 = videoStreamSource2;
                return this;
            }

            /**
             * No checks run here; calling validate on the result applies the gap filler limits.
             * The arguments follow the Patch constructor's parameter order, so adding a field
             * means extending both in step.
             */
            public Patch build() {
                Patch patch = new Patch(patchKeys, failoverEnabled, failoverMonitor, manualRecordingTimeout, retentionLimit, videoStreamSource, xcast,
                        failoverMaxRecordingBitrate, gapFiller, gapFillerAttempts, gapFillerDownloads, gapFillerInterval, maxOutboundBitrate, pruningThreshold, videoStreamSource2);
                return patch;
            }

        }

        @Override
        public boolean equals(Object other) {
            // A reference to itself returns at once, and instanceof rejects null and other types.
            // After super.equals, each of the fourteen fields is compared. A field stored with its
            // key removed still takes part in the comparison.
            if (this == other) {
                return true;
            } else if (!(other instanceof Patch)) {
                return false;
            }
            Patch that = (Patch) other;
            return super.equals(that)
                && Objects.equal(failoverEnabled, that.failoverEnabled)
                && Objects.equal(failoverMonitor, that.failoverMonitor)
                && Objects.equal(manualRecordingTimeout, that.manualRecordingTimeout)
                && Objects.equal(retentionLimit, that.retentionLimit)
                && Objects.equal(videoStreamSource, that.videoStreamSource)
                && Objects.equal(xcast, that.xcast)
                && Objects.equal(failoverMaxRecordingBitrate, that.failoverMaxRecordingBitrate)
                && Objects.equal(gapFiller, that.gapFiller)
                && Objects.equal(gapFillerAttempts, that.gapFillerAttempts)
                && Objects.equal(gapFillerDownloads, that.gapFillerDownloads)
                && Objects.equal(gapFillerInterval, that.gapFillerInterval)
                && Objects.equal(maxOutboundBitrate, that.maxOutboundBitrate)
                && Objects.equal(pruningThreshold, that.pruningThreshold)
                && Objects.equal(videoStreamSource2, that.videoStreamSource2);

        }

        @Override
        public int hashCode() {
            // Hashes the superclass hash together with the same fields that equals compares, so
            // equal patches hash alike.
            return Objects.hashCode(super.hashCode(), failoverEnabled, failoverMonitor, manualRecordingTimeout, retentionLimit, videoStreamSource, xcast,
                    failoverMaxRecordingBitrate, gapFiller, gapFillerAttempts, gapFillerDownloads, gapFillerInterval, maxOutboundBitrate, pruningThreshold, videoStreamSource2);

        }

        @Override
        public String toString() {
            // omitNullValues drops every null field. A field explicitly patched to null and a
            // field absent from the patch therefore print the same way; the superclass string is
            // appended last under super.
            return MoreObjects.toStringHelper(Patch.class)
                .add("failoverEnabled", failoverEnabled)
                .add("failoverMonitor", failoverMonitor)
                .add("manualRecordingTimeout", manualRecordingTimeout)
                .add("retentionLimit", retentionLimit)
                .add("videoStreamSource", videoStreamSource)
                .add("xcast", xcast)
                .add("failoverMaxRecordingBitrate", failoverMaxRecordingBitrate)
                .add("gapFiller", gapFiller)
                .add("gapFillerAttempts", gapFillerAttempts)
                .add("gapFillerDownloads", gapFillerDownloads)
                .add("gapFillerInterval", gapFillerInterval)
                .add("maxOutboundBitrate", maxOutboundBitrate)
                .add("pruningThreshold", pruningThreshold)
                .add("videoStreamSource2", videoStreamSource2)
                .add("super", super.toString())
                .omitNullValues()
                .toString();

        }

        /**
         * Returns an empty builder; builder(copy) below starts from an existing patch's keys and
         * values instead.
         */
        public static ConfigVxStorage.Patch.Builder builder() {
            return new Patch.Builder();
        }

        public static ConfigVxStorage.Patch.Builder builder(Patch copy) {
            return new Patch.Builder(copy);
        }

        @Override
        protected void serializeHelper(BiConsumer<String, Object> out) {
            // Passes each of the fourteen patchable fields to out, in Field order, with its
            // current value. It does so whether or not the key is set, nulls included.
            // failover_group is not among them.
            out.accept(Field.FAILOVER_ENABLED, failoverEnabled);
            out.accept(Field.FAILOVER_MONITOR, failoverMonitor);
            out.accept(Field.MANUAL_RECORDING_TIMEOUT, manualRecordingTimeout);
            out.accept(Field.RETENTION_LIMIT, retentionLimit);
            out.accept(Field.VIDEO_STREAM_SOURCE, videoStreamSource);
            out.accept(Field.XCAST, xcast);
            out.accept(Field.FAILOVER_MAX_RECORDING_BITRATE, failoverMaxRecordingBitrate);
            out.accept(Field.GAP_FILLER, gapFiller);
            out.accept(Field.GAP_FILLER_ATTEMPTS, gapFillerAttempts);
            out.accept(Field.GAP_FILLER_DOWNLOADS, gapFillerDownloads);
            out.accept(Field.GAP_FILLER_INTERVAL, gapFillerInterval);
            out.accept(Field.MAX_OUTBOUND_BITRATE, maxOutboundBitrate);
            out.accept(Field.PRUNING_THRESHOLD, pruningThreshold);
            out.accept(Field.VIDEO_STREAM_SOURCE_2, videoStreamSource2);

        }

        @JsonAnySetter
        protected void setUnknown(String key, Object value) {
            // Any JSON property without a matching setter arrives here. Its key is recorded in the
            // key set and its value is dropped. Such a key matches no Field constant, so the typed
            // isSet methods never see it, but the key set then holds a name this class does not
            // define.
            addKey(key);

        }

    }

    /**
     * Jackson builds instances here from a JSON body, and the resource Builder calls it too. The
     * underscored properties go to the superclass, and _links is read by LinksDeserializer into a
     * map keyed by relation.
     */
    @JsonCreator
    public ConfigVxStorage(
        @JsonProperty("_type") ResourceTypeEnum resourceType,
        @JsonProperty("_last_modified") org.joda.time.DateTime lastModified,
        @JsonProperty("_system_id") String systemId,
        @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") com.google.common.collect.ImmutableMap<com.meldavik.vms.serenity.SerenityRelationEnum, java.net.URI> links,
        @JsonProperty("_embedded") Map<com.meldavik.vms.serenity.SerenityRelationEnum, SerenityResource> embedded,
        @JsonProperty("_limits") com.google.common.collect.ImmutableMap<String, SerenityResource> limits,
        @JsonProperty("_trash")  Boolean trash,
        @JsonProperty("failover_enabled") java.lang.Boolean failoverEnabled,
        @JsonProperty("failover_group") com.google.common.collect.ImmutableList<String> failoverGroup,
        @JsonProperty("failover_monitor") com.google.common.collect.ImmutableList<String> failoverMonitor,
        @JsonProperty("manual_recording_timeout") java.lang.Integer manualRecordingTimeout,
        @JsonProperty("retention_limit") java.lang.Integer retentionLimit,
        @JsonProperty("video_stream_source")  com.meldavik.vms.serenity.types.StreamSourceEnum videoStreamSource,
        @JsonProperty("xcast")  com.meldavik.vms.serenity.types.XCastEnum xcast,
        @JsonProperty("failover_max_recording_bitrate") java.lang.Integer failoverMaxRecordingBitrate,
        @JsonProperty("gap_filler") java.lang.Boolean gapFiller,
        @JsonProperty("gap_filler_attempts") java.lang.Integer gapFillerAttempts,
        @JsonProperty("gap_filler_downloads") java.lang.Integer gapFillerDownloads,
        @JsonProperty("gap_filler_interval") java.lang.Integer gapFillerInterval,
        @JsonProperty("max_outbound_bitrate") java.lang.Integer maxOutboundBitrate,
        @JsonProperty("pruning_threshold") java.lang.Integer pruningThreshold,
        @JsonProperty("video_stream_source_2") com.meldavik.vms.serenity.types.StreamSourceEnum videoStreamSource2
    ) {
        // The superclass is initialised first, so any check it makes runs before the
        // required-field checks below.
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.failoverEnabled = failoverEnabled;
        this.failoverGroup = failoverGroup;
        this.failoverMonitor = failoverMonitor;
        this.manualRecordingTimeout = manualRecordingTimeout;
        // checkNotNull throws NullPointerException with this message when retention_limit is
        // missing or null. JSON without it, or a Builder without retentionLimit, produces no
        // instance.
        this.retentionLimit = Preconditions.checkNotNull(retentionLimit, "retentionLimit (Integer) is a required field");
        this.videoStreamSource = videoStreamSource;
        // xcast is the other required field and is checked after retentionLimit. If both are
        // missing, the error names retentionLimit.
        this.xcast = Preconditions.checkNotNull(xcast, "xcast (XCastEnum) is a required field");
        // The remaining fields accept null as given and later surface as empty Optionals through
        // the getters.
        this.failoverMaxRecordingBitrate = failoverMaxRecordingBitrate;
        this.gapFiller = gapFiller;
        this.gapFillerAttempts = gapFillerAttempts;
        this.gapFillerDownloads = gapFillerDownloads;
        this.gapFillerInterval = gapFillerInterval;
        this.maxOutboundBitrate = maxOutboundBitrate;
        this.pruningThreshold = pruningThreshold;
        this.videoStreamSource2 = videoStreamSource2;

    }

    /**
     * Toggles failover.
     */
    @JsonProperty("failover_enabled")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<java.lang.Boolean> isFailoverEnabled() {
        // Optional.ofNullable turns a stored null into an empty Optional, and every optional
        // getter below does the same.
        return Optional.ofNullable(failoverEnabled);
    }

    /**
     * Failover group.
     */
    @JsonProperty("failover_group")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<com.google.common.collect.ImmutableList<String>> getFailoverGroup() {
        return Optional.ofNullable(failoverGroup);
    }

    /**
     * Failover monitor list.
     */
    @JsonProperty("failover_monitor")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<com.google.common.collect.ImmutableList<String>> getFailoverMonitor() {
        return Optional.ofNullable(failoverMonitor);
    }

    /**
     * Session timeout for manual video recording.
     */
    @JsonProperty("manual_recording_timeout")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<java.lang.Integer> getManualRecordingTimeout() {
        return Optional.ofNullable(manualRecordingTimeout);
    }

    /**
     * Video retention period.
     */
    @JsonProperty("retention_limit")
    public java.lang.Integer getRetentionLimit() {
        // Returned bare rather than wrapped, because the constructor refuses a null retention
        // limit.
        return retentionLimit;
    }

    /**
     * Source for video streams.
     */
    @JsonProperty("video_stream_source")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<com.meldavik.vms.serenity.types.StreamSourceEnum> getVideoStreamSource() {
        return Optional.ofNullable(videoStreamSource);
    }

    /**
     * XCast setting.
     */
    @JsonProperty("xcast")
    public com.meldavik.vms.serenity.types.XCastEnum getXcast() {
        // Returned bare for the same reason as the retention limit: the constructor refuses a null
        // xcast.
        return xcast;
    }

    /**
     * Highest recording bitrate (Mbps) this recorder takes on while it stands in for a failed one.
     */
    @JsonProperty("failover_max_recording_bitrate")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<java.lang.Integer> getFailoverMaxRecordingBitrate() {
        return Optional.ofNullable(failoverMaxRecordingBitrate);
    }

    /**
     * Toggles filling recording gaps from the cameras' edge storage.
     */
    @JsonProperty("gap_filler")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<java.lang.Boolean> isGapFiller() {
        return Optional.ofNullable(gapFiller);
    }

    /**
     * Times a gap is tried before it is given up.
     */
    @JsonProperty("gap_filler_attempts")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<java.lang.Integer> getGapFillerAttempts() {
        return Optional.ofNullable(gapFillerAttempts);
    }

    /**
     * Gap downloads run at once.
     */
    @JsonProperty("gap_filler_downloads")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<java.lang.Integer> getGapFillerDownloads() {
        return Optional.ofNullable(gapFillerDownloads);
    }

    /**
     * Seconds between searches for gaps.
     */
    @JsonProperty("gap_filler_interval")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<java.lang.Integer> getGapFillerInterval() {
        return Optional.ofNullable(gapFillerInterval);
    }

    /**
     * Highest bitrate (Mbps) the recorder streams out.
     */
    @JsonProperty("max_outbound_bitrate")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<java.lang.Integer> getMaxOutboundBitrate() {
        return Optional.ofNullable(maxOutboundBitrate);
    }

    /**
     * Hours after which recordings are pruned to their key frames; 0 turns pruning off.
     */
    @JsonProperty("pruning_threshold")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<java.lang.Integer> getPruningThreshold() {
        return Optional.ofNullable(pruningThreshold);
    }

    /**
     * Second source for video streams; it may not equal the first.
     */
    @JsonProperty("video_stream_source_2")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<com.meldavik.vms.serenity.types.StreamSourceEnum> getVideoStreamSource2() {
        return Optional.ofNullable(videoStreamSource2);
    }

    /**
     * Builder for ConfigVxStorage.
     */
    public static class Builder {

        /**
         * Defaults to the storage configuration type, so a fresh builder needs no call to set it.
         * Its setter is protected, which limits changing the type to the copy constructor,
         * subclasses and same-package code.
         */
        private com.meldavik.vms.serenity.types.ResourceTypeEnum resourceType = com.meldavik.vms.serenity.types.ResourceTypeEnum.CONFIG_VX_STORAGE;
        private org.joda.time.DateTime lastModified;
        private String systemId;
        /**
         * The three maps start empty and mutable, so entries can be added, removed or cleared one
         * at a time before build freezes them.
         */
        private Map<com.meldavik.vms.serenity.SerenityRelationEnum, java.net.URI> links = new HashMap<>();
        private Map<com.meldavik.vms.serenity.SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        /**
         * The fields from here on start as null. retentionLimit and xcast must be given before
         * build, or the constructor throws.
         */
        private Boolean trash;
        private java.lang.Boolean failoverEnabled;
        private com.google.common.collect.ImmutableList<String> failoverGroup;
        private com.google.common.collect.ImmutableList<String> failoverMonitor;
        private java.lang.Integer manualRecordingTimeout;
        private java.lang.Integer retentionLimit;
        private com.meldavik.vms.serenity.types.StreamSourceEnum videoStreamSource;
        private com.meldavik.vms.serenity.types.XCastEnum xcast;
        private java.lang.Integer failoverMaxRecordingBitrate;
        private java.lang.Boolean gapFiller;
        private java.lang.Integer gapFillerAttempts;
        private java.lang.Integer gapFillerDownloads;
        private java.lang.Integer gapFillerInterval;
        private java.lang.Integer maxOutboundBitrate;
        private java.lang.Integer pruningThreshold;
        private com.meldavik.vms.serenity.types.StreamSourceEnum videoStreamSource2;

        public Builder() {
        }

        /**
         * Copies every value from an existing resource, so a caller can change a few fields and
         * build a new one. Optional getters are unwrapped with orElse(null), while retentionLimit
         * and xcast are taken directly because a built instance never holds null for them.
         */
        public Builder(ConfigVxStorage original) {
            resourceType = original.getResourceType();
            lastModified = original.getLastModified().orElse(null);
            systemId = original.getSystemId().orElse(null);
            // addLinks, addEmbedded and addLimits merge into maps that are still empty at this
            // point, so the copy starts with exactly the original's entries.
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            trash = original.isTrash().orElse(null);
            failoverEnabled = original.isFailoverEnabled().orElse(null);
            failoverGroup = original.getFailoverGroup().orElse(null);
            failoverMonitor = original.getFailoverMonitor().orElse(null);
            manualRecordingTimeout = original.getManualRecordingTimeout().orElse(null);
            retentionLimit = original.getRetentionLimit();
            videoStreamSource = original.getVideoStreamSource().orElse(null);
            xcast = original.getXcast();
            failoverMaxRecordingBitrate = original.getFailoverMaxRecordingBitrate().orElse(null);
            gapFiller = original.isGapFiller().orElse(null);
            gapFillerAttempts = original.getGapFillerAttempts().orElse(null);
            gapFillerDownloads = original.getGapFillerDownloads().orElse(null);
            gapFillerInterval = original.getGapFillerInterval().orElse(null);
            maxOutboundBitrate = original.getMaxOutboundBitrate().orElse(null);
            pruningThreshold = original.getPruningThreshold().orElse(null);
            videoStreamSource2 = original.getVideoStreamSource2().orElse(null);
        }

        /**
         * Only used by the copy constructor among the shown code; ordinary callers keep the
         * default type.
         */
        protected Builder resourceType(com.meldavik.vms.serenity.types.ResourceTypeEnum resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        public Builder lastModified(org.joda.time.DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public Builder systemId(String systemId) {
            this.systemId = systemId;
            return this;
        }

        /**
         * Adds a single link to the resource.
         */
        public Builder addLinks(com.meldavik.vms.serenity.SerenityRelationEnum k, java.net.URI v) {
            // put replaces any link already stored under the same relation.
            links.put(k, v);
            return this;
        }

        /**
         * Adds all the entries in the given map.
         */
        public Builder addLinks(Map<com.meldavik.vms.serenity.SerenityRelationEnum, java.net.URI> links) {
            // putAll copies in every entry; when a relation is already present, the URI from the
            // given map wins.
            this.links.putAll(links);
            return this;
        }

        /**
         * Removes a single link to the resource.
         */
        public Builder removeLinks(com.meldavik.vms.serenity.SerenityRelationEnum links) {
            // Removing a relation that is not present leaves the map unchanged.
            this.links.remove(links);
            return this;
        }

        /**
         * Clears the entire map for the resource.
         */
        public Builder clearLinks() {
            links.clear();
            return this;
        }

        /**
         * Adds a single embedded resource or collection.
         */
        public Builder addEmbedded(com.meldavik.vms.serenity.SerenityRelationEnum k, SerenityResource v) {
            // put replaces an earlier entry stored under the same relation.
            embedded.put(k, v);
            return this;
        }

        /**
         * Adds all the entries in the given map.
         */
        public Builder addEmbedded(Map<com.meldavik.vms.serenity.SerenityRelationEnum, SerenityResource> embedded) {
            this.embedded.putAll(embedded);
            return this;
        }

        /**
         * Removes a single embedded resource or collection.
         */
        public Builder removeEmbedded(com.meldavik.vms.serenity.SerenityRelationEnum embedded) {
            this.embedded.remove(embedded);
            return this;
        }

        /**
         * Clears the entire embedded for the resource.
         */
        public Builder clearEmbedded() {
            embedded.clear();
            return this;
        }

        /**
         * Adds a single limit to the resource.
         */
        public Builder addLimits(String k, SerenityResource v) {
            // put replaces an earlier limit stored under the same name.
            limits.put(k, v);
            return this;
        }

        /**
         * Adds all the entries in the given map.
         */
        public Builder addLimits(Map<String, SerenityResource> limits) {
            this.limits.putAll(limits);
            return this;
        }

        /**
         * Removes a single limit from the resource.
         */
        public Builder removeLimits(String limits) {
            this.limits.remove(limits);
            return this;
        }

        /**
         * Clears the entire limits map for the resource.
         */
        public Builder clearLimits() {
            limits.clear();
            return this;
        }

        public Builder trash(Boolean trash) {
            this.trash = trash;
            return this;
        }

        /**
         * Toggles failover.
         */
        public Builder failoverEnabled(java.lang.Boolean failoverEnabled) {
            // The resource builder's setters only store the value. Unlike the patch builder they
            // track no keys, and nothing is checked until build reaches the constructor's two
            // required-field checks.
            this.failoverEnabled = failoverEnabled;
            return this;
        }

        /**
         * Failover group.
         */
        public Builder failoverGroup(com.google.common.collect.ImmutableList<String> failoverGroup) {
            this.failoverGroup = failoverGroup;
            return this;
        }

        /**
         * Failover monitor list.
         */
        public Builder failoverMonitor(com.google.common.collect.ImmutableList<String> failoverMonitor) {
            this.failoverMonitor = failoverMonitor;
            return this;
        }

        /**
         * Session timeout for manual video recording.
         */
        public Builder manualRecordingTimeout(java.lang.Integer manualRecordingTimeout) {
            this.manualRecordingTimeout = manualRecordingTimeout;
            return this;
        }

        /**
         * Video retention period.
         */
        public Builder retentionLimit(java.lang.Integer retentionLimit) {
            // Must be non-null by the time build runs, or the constructor throws
            // NullPointerException.
            this.retentionLimit = retentionLimit;
            return this;
        }

        /**
         * Source for video streams.
         */
        public Builder videoStreamSource(com.meldavik.vms.serenity.types.StreamSourceEnum videoStreamSource) {
            this.videoStreamSource = videoStreamSource;
            return this;
        }

        /**
         * XCast setting.
         */
        public Builder xcast(com.meldavik.vms.serenity.types.XCastEnum xcast) {
            // Must be non-null by the time build runs, or the constructor throws
            // NullPointerException.
            this.xcast = xcast;
            return this;
        }

        /**
         * Highest recording bitrate (Mbps) this recorder takes on while it stands in for a failed one.
         */
        public Builder failoverMaxRecordingBitrate(java.lang.Integer failoverMaxRecordingBitrate) {
            this.failoverMaxRecordingBitrate = failoverMaxRecordingBitrate;
            return this;
        }

        /**
         * Toggles filling recording gaps from the cameras' edge storage.
         */
        public Builder gapFiller(java.lang.Boolean gapFiller) {
            this.gapFiller = gapFiller;
            return this;
        }

        /**
         * Times a gap is tried before it is given up.
         */
        public Builder gapFillerAttempts(java.lang.Integer gapFillerAttempts) {
            this.gapFillerAttempts = gapFillerAttempts;
            return this;
        }

        /**
         * Gap downloads run at once.
         */
        public Builder gapFillerDownloads(java.lang.Integer gapFillerDownloads) {
            this.gapFillerDownloads = gapFillerDownloads;
            return this;
        }

        /**
         * Seconds between searches for gaps.
         */
        public Builder gapFillerInterval(java.lang.Integer gapFillerInterval) {
            this.gapFillerInterval = gapFillerInterval;
            return this;
        }

        /**
         * Highest bitrate (Mbps) the recorder streams out.
         */
        public Builder maxOutboundBitrate(java.lang.Integer maxOutboundBitrate) {
            this.maxOutboundBitrate = maxOutboundBitrate;
            return this;
        }

        /**
         * Hours after which recordings are pruned to their key frames; 0 turns pruning off.
         */
        public Builder pruningThreshold(java.lang.Integer pruningThreshold) {
            this.pruningThreshold = pruningThreshold;
            return this;
        }

        /**
         * Second source for video streams; it may not equal the first.
         */
        public Builder videoStreamSource2(com.meldavik.vms.serenity.types.StreamSourceEnum videoStreamSource2) {
            this.videoStreamSource2 = videoStreamSource2;
            return this;
        }

        public Builder links(Collection<SerenityLink> links) {
            // checkNotNull runs before clear, so a null collection throws and leaves the links
            // added so far untouched.
            Preconditions.checkNotNull(links);
            // Replaces rather than merges: links added earlier through addLinks are dropped.
            this.links.clear();
            // Each link is stored under its rel. When two links share a rel, the later one in
            // iteration order wins; for example, two self links leave only the second href.
            links.forEach(link -> {
                URI uri = this.links.put(link.getRel(), link.getHref());
            });
            return this;
        }

        public ConfigVxStorage build() {
            // Links and limits are frozen with ImmutableMap.copyOf, which throws
            // NullPointerException on a null key or value. A null URI added through addLinks
            // therefore fails here. The embedded map is passed as the builder's own map. The
            // constructor then enforces retentionLimit and xcast.
            ConfigVxStorage config = new ConfigVxStorage(
                resourceType,
                lastModified,
                systemId,
                ImmutableMap.copyOf(links),
                embedded,
                ImmutableMap.copyOf(limits),
                trash,
                failoverEnabled,
                failoverGroup,
                failoverMonitor,
                manualRecordingTimeout,
                retentionLimit,
                videoStreamSource,
                xcast,
                failoverMaxRecordingBitrate,
                gapFiller,
                gapFillerAttempts,
                gapFillerDownloads,
                gapFillerInterval,
                maxOutboundBitrate,
                pruningThreshold,
                videoStreamSource2
            );
            return config;
        }

    }

    @Override
    public boolean equals(Object other) {
        // A reference to itself returns at once; instanceof rejects null and other types but
        // accepts subclasses.
        if (this == other) {
            return true;
        } else if (!(other instanceof ConfigVxStorage)) {
            return false;
        }
        ConfigVxStorage that = (ConfigVxStorage) other;
        // Compares the superclass state together with every field; hashCode uses the same set, so
        // the two stay consistent.
        return super.equals(that)
            && Objects.equal(failoverEnabled, that.failoverEnabled)
            && Objects.equal(failoverGroup, that.failoverGroup)
            && Objects.equal(failoverMonitor, that.failoverMonitor)
            && Objects.equal(manualRecordingTimeout, that.manualRecordingTimeout)
            && Objects.equal(retentionLimit, that.retentionLimit)
            && Objects.equal(videoStreamSource, that.videoStreamSource)
            && Objects.equal(xcast, that.xcast)
            && Objects.equal(failoverMaxRecordingBitrate, that.failoverMaxRecordingBitrate)
            && Objects.equal(gapFiller, that.gapFiller)
            && Objects.equal(gapFillerAttempts, that.gapFillerAttempts)
            && Objects.equal(gapFillerDownloads, that.gapFillerDownloads)
            && Objects.equal(gapFillerInterval, that.gapFillerInterval)
            && Objects.equal(maxOutboundBitrate, that.maxOutboundBitrate)
            && Objects.equal(pruningThreshold, that.pruningThreshold)
            && Objects.equal(videoStreamSource2, that.videoStreamSource2);

    }

    @Override
    public int hashCode() {
        // Hashes the superclass hash together with the same fields that equals compares, so equal
        // resources hash alike.
        return Objects.hashCode(super.hashCode(), failoverEnabled, failoverGroup, failoverMonitor, manualRecordingTimeout, retentionLimit, videoStreamSource, xcast,
                failoverMaxRecordingBitrate, gapFiller, gapFillerAttempts, gapFillerDownloads, gapFillerInterval, maxOutboundBitrate, pruningThreshold, videoStreamSource2);

    }

    @Override
    public String toString() {
        // Null fields are omitted, so unset optional fields do not appear, and the superclass
        // string is appended last under super.
        return MoreObjects.toStringHelper(ConfigVxStorage.class)
            .add("failoverEnabled", failoverEnabled)
            .add("failoverGroup", failoverGroup)
            .add("failoverMonitor", failoverMonitor)
            .add("manualRecordingTimeout", manualRecordingTimeout)
            .add("retentionLimit", retentionLimit)
            .add("videoStreamSource", videoStreamSource)
            .add("xcast", xcast)
            .add("failoverMaxRecordingBitrate", failoverMaxRecordingBitrate)
            .add("gapFiller", gapFiller)
            .add("gapFillerAttempts", gapFillerAttempts)
            .add("gapFillerDownloads", gapFillerDownloads)
            .add("gapFillerInterval", gapFillerInterval)
            .add("maxOutboundBitrate", maxOutboundBitrate)
            .add("pruningThreshold", pruningThreshold)
            .add("videoStreamSource2", videoStreamSource2)
            .add("super", super.toString())
            .omitNullValues()
            .toString();

    }

    public static ConfigVxStorage.Builder builder() {
        return new Builder();
    }

    /**
     * Returns a builder already filled from an existing instance. Because instances have no
     * setters, this is how a caller derives a changed copy.
     */
    public static ConfigVxStorage.Builder builder(ConfigVxStorage copy) {
        return new Builder(copy);
    }

}
