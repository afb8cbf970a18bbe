/*
 * Holds one monitor cell resource as an immutable value: Jackson builds it through the annotated
 * constructor, and the getters wrap nullable fields in Optional so absent values are left out of
 * JSON output. The nested Builder collects values in mutable fields and maps, then hands them to
 * that same constructor, where the index check runs. Patch is a separate change object that
 * records which property names were set, so a property explicitly set to null is told apart from
 * one that was left out. FieldEnum pairs each wire name with its Java type, a getter reference and
 * a read/write flag. Equality, hashing and toString combine these fields with the SerenityResource
 * superclass state.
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
import com.meldavik.vms.serenity.SerenityRelationEnum;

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
 * Passes the seven common resource fields to SerenityResource and adds five cell-specific fields,
 * all final.
 */
public class MonitorCell extends SerenityResource {

    /**
     * Nullable; a null here surfaces as an empty Optional from getDataSourceId.
     */
    private final String dataSourceId;

    /**
     * The only cell field the constructor requires to be non-null.
     */
    private final Integer index;

    private final Double speed;

    private final DateTime time;

    private final DateTime timeAnchor;

    /**
     * Used both by Jackson when reading JSON and by Builder.build; the "_links" value is converted
     * by LinksDeserializer before it reaches this constructor.
     */
    @JsonCreator
    public MonitorCell(
            @JsonProperty("_type") ResourceTypeEnum resourceType, @JsonProperty("_last_modified") DateTime lastModified, 
            @JsonProperty("_system_id") String systemId, @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum,URI> links, 
            @JsonProperty("_embedded") Map<SerenityRelationEnum,SerenityResource> embedded, @JsonProperty("_limits") ImmutableMap<String,SerenityResource> limits, 
            @JsonProperty("_trash") Boolean trash, @JsonProperty("data_source_id") String dataSourceId, 
            @JsonProperty("index") Integer index, @JsonProperty("speed") Double speed, 
            @JsonProperty("time") DateTime time, @JsonProperty("time_anchor") DateTime timeAnchor) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.dataSourceId = dataSourceId;
        // A JSON body without "index", or a Builder on which index() was never called, fails here
        // with a NullPointerException carrying this message; for example new Builder().build()
        // throws.
        this.index = Preconditions.checkNotNull(index, "index (Integer) is a required field");
        this.speed = speed;
        this.time = time;
        this.timeAnchor = timeAnchor;
    }

    /**
     * Represents a backing  data source for this cell. If this is empty, the cell is purely blank.
     *  This is for historical streams, which are no longer available.
     */
    @JsonProperty("data_source_id")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getDataSourceId() {
        // Optional.ofNullable turns a stored null into an empty Optional, and NON_EMPTY then
        // leaves "data_source_id" out of the serialized JSON.
        return Optional.ofNullable(dataSourceId);
    }

    /**
     * The monitor cell index. This is a u8.
     */
    @JsonProperty("index")
    public Integer getIndex() {
        // Returned unwrapped because the constructor check and the final field mean it cannot be
        // null.
        return index;
    }

    /**
     * Speed of playback for time-anchored media. A value of zero indicates a paused stream.
     */
    @JsonProperty("speed")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Double> getSpeed() {
        // A stored 0.0 comes back as a present Optional, so a paused stream is distinguishable
        // from a cell with no speed at all.
        return Optional.ofNullable(speed);
    }

    /**
     * The time of the media. Note this may be "live" wall-clock time (when time_anchor is empty)
     */
    @JsonProperty("time")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<DateTime> getTime() {
        return Optional.ofNullable(time);
    }

    /**
     * A time anchor for recorded playback. As time advances, a fixed offset (originally
     *  set to zero) is kept between \'now\' and the latest playback position.
     */
    @JsonProperty("time_anchor")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<DateTime> getTimeAnchor() {
        return Optional.ofNullable(timeAnchor);
    }

    /**
     * Builder for MonitorCell
     */
    public static class Builder {

        /**
         * Defaults to MONITOR_CELL, so a fresh builder yields a correctly typed cell without
         * calling resourceType(); the copy constructor overwrites it with the original's type.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.MONITOR_CELL;

        private DateTime lastModified;

        private String systemId;

        /**
         * Mutable during building; build() copies it with ImmutableMap.copyOf, which throws on a
         * null key or value, so later builder edits do not change an already built cell's links.
         */
        private Map<SerenityRelationEnum,URI> links = new HashMap<>();

        private Map<SerenityRelationEnum,SerenityResource> embedded = new HashMap<>();

        /**
         * Copied into an ImmutableMap by build(), with the same null rejection as links.
         */
        private Map<String,SerenityResource> limits = new HashMap<>();

        private Boolean trash;

        private String dataSourceId;

        private Integer index;

        private Double speed;

        private DateTime time;

        private DateTime timeAnchor;

        public Builder() {
            // Empty builder
        }

        /**
         * Unwraps each Optional with orElse(null), so a field that is absent on the original stays
         * unset in the builder rather than becoming a default value.
         */
        public Builder(MonitorCell original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            // Merged with putAll into this builder's own fresh map, so edits to the builder's maps
            // do not touch the original's map objects.
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.dataSourceId = original.getDataSourceId().orElse(null);
            this.index = original.getIndex();
            this.speed = original.getSpeed().orElse(null);
            this.time = original.getTime().orElse(null);
            this.timeAnchor = original.getTimeAnchor().orElse(null);
        }

        /**
         * Protected, so only subclasses or same-package code can build a cell with a different
         * resource type.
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

        /**
         * put replaces any URI already stored for the same relation.
         */
        public Builder addLinks(final SerenityRelationEnum k, final URI v) {
            this.links.put(k, v);
            return this;
        }

        /**
         * putAll lets entries from the argument overwrite existing entries that share a relation.
         */
        public Builder addLinks(final Map<SerenityRelationEnum,URI> links) {
            this.links.putAll(links);
            return this;
        }

        /**
         * Removing a relation that is not present leaves the map unchanged.
         */
        public Builder removeLinks(final SerenityRelationEnum links) {
            this.links.remove(links);
            return this;
        }

        public Builder clearLinks() {
            this.links.clear();
            return this;
        }

        public Builder addEmbedded(final SerenityRelationEnum k, final SerenityResource v) {
            this.embedded.put(k, v);
            return this;
        }

        public Builder addEmbedded(final Map<SerenityRelationEnum,SerenityResource> embedded) {
            this.embedded.putAll(embedded);
            return this;
        }

        public Builder removeEmbedded(final SerenityRelationEnum embedded) {
            this.embedded.remove(embedded);
            return this;
        }

        public Builder clearEmbedded() {
            this.embedded.clear();
            return this;
        }

        /**
         * Replaces any resource already stored under the same key.
         */
        public Builder addLimits(final String k, final SerenityResource v) {
            this.limits.put(k, v);
            return this;
        }

        public Builder addLimits(final Map<String,SerenityResource> limits) {
            this.limits.putAll(limits);
            return this;
        }

        public Builder removeLimits(final String limits) {
            this.limits.remove(limits);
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
         * Represents a backing  data source for this cell. If this is empty, the cell is purely blank.
         *  This is for historical streams, which are no longer available.
         */
        public Builder dataSourceId(String dataSourceId) {
            this.dataSourceId = dataSourceId;
            return this;
        }

        /**
         * The monitor cell index. This is a u8.
         */
        public Builder index(Integer index) {
            this.index = index;
            return this;
        }

        /**
         * Speed of playback for time-anchored media. A value of zero indicates a paused stream.
         */
        public Builder speed(Double speed) {
            this.speed = speed;
            return this;
        }

        /**
         * The time of the media. Note this may be "live" wall-clock time (when time_anchor is empty)
         */
        public Builder time(DateTime time) {
            this.time = time;
            return this;
        }

        /**
         * A time anchor for recorded playback. As time advances, a fixed offset (originally
         *  set to zero) is kept between \'now\' and the latest playback position.
         */
        public Builder timeAnchor(DateTime timeAnchor) {
            this.timeAnchor = timeAnchor;
            return this;
        }

        /**
         * Replaces every existing link rather than adding to them; the null check runs before
         * clear(), so a null argument throws and leaves the current links intact.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            // Each link becomes rel to href; if two links share a rel, the later one in iteration
            // order wins, e.g. hrefs a then b for one rel leave only b.
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        /**
         * Performs no validation of its own; the required-index check and the null checks of
         * ImmutableMap.copyOf on links and limits all happen during this call.
         */
        public MonitorCell build() {
            return new MonitorCell(resourceType, lastModified, systemId, ImmutableMap.copyOf(links),
                    embedded, ImmutableMap.copyOf(limits), trash,
                    dataSourceId, index, speed, time, timeAnchor);
        }
    }

    /**
     * String constants equal to the JSON property names used in the annotations above, for callers
     * that refer to fields by name.
     */
    public static final class Field {

        public static final String DATA_SOURCE_ID = "data_source_id";

        public static final String INDEX = "index";

        public static final String SPEED = "speed";

        public static final String TIME = "time";

        public static final String TIME_ANCHOR = "time_anchor";

    }

    /**
     * Only data_source_id, speed and time can be patched; index and time_anchor have no setters
     * here, matching their R flag in FieldEnum.
     */
    public static class Patch extends SerenityPatch {

        private String dataSourceId;

        private Double speed;

        private DateTime time;

        /**
         * Jackson starts from an empty key set and then calls the annotated setters, each of which
         * records its key, so the set ends up naming the properties present in the JSON, explicit
         * nulls included.
         */
        @JsonCreator
        protected Patch() {
            super(new HashSet<>());
        }

        /**
         * Takes the key set as given; a field whose name is missing from patchKeys is reported as
         * unset by the getters even if a value was passed.
         */
        public Patch(Set<String> patchKeys, String dataSourceId, Double speed, DateTime time) {
            super(patchKeys);
            this.dataSourceId = dataSourceId;
            this.speed = speed;
            this.time = time;
        }

        /**
         * Represents a backing  data source for this cell. If this is empty, the cell is purely blank.
         *  This is for historical streams, which are no longer available.
         */
        @JsonProperty("data_source_id")
        public Patch setDataSourceId(String dataSourceId) {
            // The key is recorded before the value is stored, so setDataSourceId(null) still
            // counts as set, unlike never calling it.
            addKey("data_source_id");
            this.dataSourceId = dataSourceId;
            return this;
        }

        /**
         * Speed of playback for time-anchored media. A value of zero indicates a paused stream.
         */
        @JsonProperty("speed")
        public Patch setSpeed(Double speed) {
            addKey("speed");
            this.speed = speed;
            return this;
        }

        /**
         * The time of the media. Note this may be "live" wall-clock time (when time_anchor is empty)
         */
        @JsonProperty("time")
        public Patch setTime(DateTime time) {
            addKey("time");
            this.time = time;
            return this;
        }

        public boolean isDataSourceIdSet() {
            return isSet("data_source_id");
        }

        /**
         * Pairs the stored value with whether its key was recorded, so callers can tell "set to
         * null" from "not set".
         */
        public OptionallySet<String> getDataSourceId() {
            return OptionallySet.of(dataSourceId, isSet("data_source_id"));
        }

        public boolean isSpeedSet() {
            return isSet("speed");
        }

        public OptionallySet<Double> getSpeed() {
            return OptionallySet.of(speed, isSet("speed"));
        }

        public boolean isTimeSet() {
            return isSet("time");
        }

        public OptionallySet<DateTime> getTime() {
            return OptionallySet.of(time, isSet("time"));
        }

        /**
         * Each value setter also records its key, in the same way as the Patch setters.
         */
        public static class Builder {

            private Set<String> patchKeys = new HashSet<>();

            private String dataSourceId;

            private Double speed;

            private DateTime time;

            public Builder() {
                // Empty builder
            }

            /**
             * Copies the recorded keys first, then each value through orElse(null).
             */
            public Builder(Patch original) {
                this.addPatchKeys(original.getPatchKeys());
                this.dataSourceId = original.getDataSourceId().orElse(null);
                this.speed = original.getSpeed().orElse(null);
                this.time = original.getTime().orElse(null);
            }

            /**
             * Backed by a HashSet, so adding a key twice has no extra effect.
             */
            public Builder addPatchKeys(final String patchKeys) {
                this.patchKeys.add(patchKeys);
                return this;
            }

            public Builder addPatchKeys(final Collection<String> patchKeys) {
                this.patchKeys.addAll(patchKeys);
                return this;
            }

            /**
             * Removing a key keeps the stored value, but the built Patch will report that field as
             * unset.
             */
            public Builder removePatchKeys(final String patchKeys) {
                this.patchKeys.remove(patchKeys);
                return this;
            }

            public Builder clearPatchKeys() {
                this.patchKeys.clear();
                return this;
            }

            /**
             * Represents a backing  data source for this cell. If this is empty, the cell is purely blank.
             *  This is for historical streams, which are no longer available.
             */
            public Builder dataSourceId(String dataSourceId) {
                addPatchKeys("data_source_id");
                this.dataSourceId = dataSourceId;
                return this;
            }

            /**
             * Speed of playback for time-anchored media. A value of zero indicates a paused stream.
             */
            public Builder speed(Double speed) {
                addPatchKeys("speed");
                this.speed = speed;
                return this;
            }

            /**
             * The time of the media. Note this may be "live" wall-clock time (when time_anchor is empty)
             */
            public Builder time(DateTime time) {
                addPatchKeys("time");
                this.time = time;
                return this;
            }

            /**
             * An empty builder yields a patch with no keys, so every field reads as unset.
             */
            public Patch build() {
                return new Patch(patchKeys, dataSourceId, speed, time);
            }
        }

        /**
         * instanceof lets subclass instances compare equal, and super.equals adds whatever
         * SerenityPatch compares to the three field comparisons.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Patch)) {
                return false;
            }
            Patch that = (Patch) other;
            return super.equals(that)
                && Objects.equal(this.dataSourceId, that.dataSourceId)
                && Objects.equal(this.speed, that.speed)
                && Objects.equal(this.time, that.time);
        }

        @Override
        public int hashCode() {
            // Built from the same state as equals, so equal patches hash equally.
            return Objects.hashCode(super.hashCode(), dataSourceId, speed, time);
        }

        @Override
        public String toString() {
            // omitNullValues drops null fields, so in this text a field set to null looks the same
            // as one that was never set.
            return MoreObjects.toStringHelper(Patch.class)
                    .add("dataSourceId", dataSourceId)
                    .add("speed", speed)
                    .add("time", time)
                    .add("super", super.toString())
                    .omitNullValues()
                    .toString();
        }

        public static Builder builder() {
            return new Builder();
        }

        public static Builder builder(Patch copy) {
            return new Builder(copy);
        }

        /**
         * Emits all three names with their current values, nulls included, without checking isSet
         * itself.
         */
        @Override
        protected void serializeHelper(BiConsumer<String, Object> out) {
            out.accept("data_source_id", dataSourceId);
            out.accept("speed", speed);
            out.accept("time", time);
        }

        /**
         * Catches JSON properties with no matching setter: the key is recorded but its value is
         * discarded, e.g. {"index":3} marks "index" as set while no index value is kept.
         */
        @JsonAnySetter
        protected void setUnknown(String key, Object value) {
            this.addKey(key);
        }
    }

    /**
     * INDEX's accessor returns a plain Integer, while the other accessors return the Optional from
     * their getters, not the unwrapped value; getType reports the element type in both cases.
     */
    public enum FieldEnum implements SerenityField<MonitorCell> {

        /**
         * RW marks the three fields Patch can change; R marks index and time_anchor, which Patch
         * cannot set.
         */
        DATA_SOURCE_ID("data_source_id", String.class, MonitorCell::getDataSourceId, ReadWriteEnum.RW),
        INDEX("index", Integer.class, MonitorCell::getIndex, ReadWriteEnum.R),
        SPEED("speed", Double.class, MonitorCell::getSpeed, ReadWriteEnum.RW),
        TIME("time", DateTime.class, MonitorCell::getTime, ReadWriteEnum.RW),
        TIME_ANCHOR("time_anchor", DateTime.class, MonitorCell::getTimeAnchor, ReadWriteEnum.R);

        private String name;

        private Class<?> type;

        private Function<MonitorCell,Object> accessor;

        private ReadWriteEnum rw;

        /**
         * Each constant stores its arguments unchanged; the getters below return them.
         */
        private FieldEnum(String name, Class<?> type, Function<MonitorCell,Object> accessor, ReadWriteEnum rw) {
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
        public Function<MonitorCell,Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * Compares the superclass state first and then all five cell fields, using null-safe
     * Objects.equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MonitorCell)) {
            return false;
        }
        MonitorCell that = (MonitorCell) other;
        return super.equals(that)
            && Objects.equal(this.dataSourceId, that.dataSourceId)
            && Objects.equal(this.index, that.index)
            && Objects.equal(this.speed, that.speed)
            && Objects.equal(this.time, that.time)
            && Objects.equal(this.timeAnchor, that.timeAnchor);
    }

    @Override
    public int hashCode() {
        // Combines the superclass hash with the same five fields that equals compares, so equal
        // cells hash equally.
        return Objects.hashCode(super.hashCode(), dataSourceId, index, speed, time, timeAnchor);
    }

    @Override
    public String toString() {
        // omitNullValues lists only the non-null fields, followed by the superclass string under
        // "super".
        return MoreObjects.toStringHelper(MonitorCell.class)
                .add("dataSourceId", dataSourceId)
                .add("index", index)
                .add("speed", speed)
                .add("time", time)
                .add("timeAnchor", timeAnchor)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The copy must be non-null, since the copy constructor calls getters on it right away.
     */
    public static Builder builder(MonitorCell copy) {
        return new Builder(copy);
    }
}
