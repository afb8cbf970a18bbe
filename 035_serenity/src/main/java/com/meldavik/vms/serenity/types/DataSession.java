/*
 * An immutable data interface session resource, deserialized from JSON through the annotated
 * constructor or assembled with the nested Builder, which funnels into that same constructor. The
 * constructor requires dataInterface and id and stores every other field as given, with null
 * meaning absent. Getters wrap the optional fields in Optional so callers and serialization can
 * tell an absent value from a present one. FieldEnum and Field both name the same eight wire
 * properties. Patch carries changes to the fields that FieldEnum marks RW or W, tracking which
 * keys were touched, so an explicit null can be told apart from a field left alone.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * A data interface session.
 */
public class DataSession extends SerenityResource {
    /**
     * Describes each wire property by JSON name, value class, getter and read/write mode, which
     * lets generic code walk the fields of a session without naming them. For optional fields the
     * accessor returns the Optional produced by the getter, while type names the class held inside
     * it.
     */
    public enum FieldEnum implements SerenityField<DataSession> {
        DATA_INTERFACE        ("data_interface",         DataInterface.class,       DataSession::getDataInterface    , SerenityField.ReadWriteEnum.R),
        ID                    ("id",                     String.class,              DataSession::getId               , SerenityField.ReadWriteEnum.R),
        QUALITY               ("quality",                Integer.class,             DataSession::getQuality          , SerenityField.ReadWriteEnum.RW),
        RENDER_LAYOUT         ("render_layout",          String.class,              DataSession::getRenderLayout     , SerenityField.ReadWriteEnum.R),
        SPEED                 ("speed",                  Double.class,              DataSession::getSpeed            , SerenityField.ReadWriteEnum.RW),
        /**
         * TIME is the only write-only field here; it can be sent through Patch, and the getter
         * returns whatever value the session was built with.
         */
        TIME                  ("time",                   DateTime.class,            DataSession::getTime             , SerenityField.ReadWriteEnum.W),
        X_RESOLUTION          ("x_resolution",           Integer.class,             DataSession::getXResolution      , SerenityField.ReadWriteEnum.RW),
        Y_RESOLUTION          ("y_resolution",           Integer.class,             DataSession::getYResolution      , SerenityField.ReadWriteEnum.RW),
        ;

        private String name;
        private Class<?> type;
        private Function<DataSession, Object> accessor;
        private SerenityField.ReadWriteEnum rw;

        private FieldEnum(String name, Class<?> type, Function<DataSession, Object> accessor, SerenityField.ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }

        public String getName() { return name; }
        public Class<?> getType() { return type; }
        public Function<DataSession, Object> getAccessor() { return accessor; }
        public SerenityField.ReadWriteEnum getReadWrite() { return rw; }
    }

    public static final class Field {
        public static final String DATA_INTERFACE = "data_interface";
        public static final String ID = "id";
        public static final String QUALITY = "quality";
        public static final String RENDER_LAYOUT = "render_layout";
        public static final String SPEED = "speed";
        public static final String TIME = "time";
        public static final String X_RESOLUTION = "x_resolution";
        public static final String Y_RESOLUTION = "y_resolution";
    }

    /**
     * A data interface
     */
    private final DataInterface dataInterface;
    /**
     * A data interface
     */
    @JsonProperty(Field.DATA_INTERFACE)
    public DataInterface getDataInterface() { return dataInterface; }


    /**
     * A unique identifier of a data interface session.
     */
    private final String id;
    /**
     * A unique identifier of a data interface session.
     */
    @JsonProperty(Field.ID)
    public String getId() { return id; }


    /**
     * Requested quality level of the stream.
     */
    private final Integer quality;
    /**
     * Requested quality level of the stream.
     */
    @JsonProperty(Field.QUALITY)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public java.util.Optional<Integer> getQuality() {
        // A null field becomes an empty Optional, and NON_EMPTY asks Jackson to leave the property
        // out of the output instead of writing it as null.
        return java.util.Optional.ofNullable(quality);
    }

    /**
     * A render layout for use with the stream.
     */
    private final String renderLayout;
    /**
     * A render layout for use with the stream.
     */
    @JsonProperty(Field.RENDER_LAYOUT)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public java.util.Optional<String> getRenderLayout() {
        return java.util.Optional.ofNullable(renderLayout);
    }

    /**
     * The speed of playback.
     */
    private final Double speed;
    /**
     * The speed of playback.
     */
    @JsonProperty(Field.SPEED)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public java.util.Optional<Double> getSpeed() {
        return java.util.Optional.ofNullable(speed);
    }

    /**
     * The time within the recording.
     */
    private final DateTime time;
    /**
     * The time within the recording.
     */
    @JsonProperty(Field.TIME)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public java.util.Optional<DateTime> getTime() {
        return java.util.Optional.ofNullable(time);
    }

    /**
     * Requested horizontal resolution of the stream.
     */
    private final Integer xResolution;
    /**
     * Requested horizontal resolution of the stream.
     */
    @JsonProperty(Field.X_RESOLUTION)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public java.util.Optional<Integer> getXResolution() {
        return java.util.Optional.ofNullable(xResolution);
    }

    /**
     * Requested vertical resolution of the stream.
     */
    private final Integer yResolution;
    /**
     * Requested vertical resolution of the stream.
     */
    @JsonProperty(Field.Y_RESOLUTION)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public java.util.Optional<Integer> getYResolution() {
        return java.util.Optional.ofNullable(yResolution);
    }

    /* Constructor */
    @com.fasterxml.jackson.annotation.JsonCreator
    public DataSession(
        @com.fasterxml.jackson.annotation.JsonProperty("_type") final ResourceTypeEnum resourceType,
        @com.fasterxml.jackson.annotation.JsonProperty("_last_modified") final DateTime lastModified,
        @com.fasterxml.jackson.annotation.JsonProperty("_system_id") final String systemId,
        @com.fasterxml.jackson.databind.annotation.JsonDeserialize(using = com.meldavik.vms.serenity.LinksDeserializer.class)
        @com.fasterxml.jackson.annotation.JsonProperty("_links") final ImmutableMap<SerenityRelationEnum, java.net.URI> links,
        @com.fasterxml.jackson.annotation.JsonProperty("_embedded") final Map<SerenityRelationEnum, SerenityResource> embedded,
        @com.fasterxml.jackson.annotation.JsonProperty("_limits") final ImmutableMap<String, SerenityResource> limits,
        @com.fasterxml.jackson.annotation.JsonProperty("_trash") final Boolean trash,
        @com.fasterxml.jackson.annotation.JsonProperty("data_interface") final DataInterface dataInterface,
        @com.fasterxml.jackson.annotation.JsonProperty("id") final String id,
        @com.fasterxml.jackson.annotation.JsonProperty("quality") final Integer quality,
        @com.fasterxml.jackson.annotation.JsonProperty("render_layout") final String renderLayout,
        @com.fasterxml.jackson.annotation.JsonProperty("speed") final Double speed,
        @com.fasterxml.jackson.annotation.JsonProperty("time") final DateTime time,
        @com.fasterxml.jackson.annotation.JsonProperty("x_resolution") final Integer xResolution,
        @com.fasterxml.jackson.annotation.JsonProperty("y_resolution") final Integer yResolution
    ) {
        /* Call super constructor */
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);

        /* Required value checks */
        com.google.common.base.Preconditions.checkNotNull(dataInterface, "dataInterface (DataInterface) is a required field");
        // This line is reached only after the null check above passes; a null dataInterface,
        // whether from JSON without data_interface or from a Builder that never set one, fails
        // with NullPointerException and the message above, so no session exists without it.
        this.dataInterface = dataInterface;
        // The id gets the same treatment: a missing id fails construction, which makes getId and
        // getDataInterface the only getters here that return the bare value instead of an
        // Optional.
        com.google.common.base.Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        // Optional fields are accepted without validation, so any Integer, including zero or
        // negative quality and resolutions, is stored exactly as given.
        this.quality = quality;
        this.renderLayout = renderLayout;
        this.speed = speed;
        this.time = time;
        this.xResolution = xResolution;
        this.yResolution = yResolution;
    }

    /**
     * Mutable collector for a DataSession; nothing is checked until build(), which hands every
     * field to the constructor, so a missing id or dataInterface surfaces only there. resourceType
     * starts as DATA_SESSION, and the three maps start empty and accumulate entries across calls.
     */
    public static class Builder
    {
        private ResourceTypeEnum resourceType = ResourceTypeEnum.DATA_SESSION;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, java.net.URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private DataInterface dataInterface;
        private String id;
        private Integer quality;
        private String renderLayout;
        private Double speed;
        private DateTime time;
        private Integer xResolution;
        private Integer yResolution;

        public Builder() {}

        /**
         * Copies a session field by field, turning each empty Optional back into null, so
         * builder(s).build() recreates the same optional fields as unset rather than as explicit
         * values. The maps are merged into this builder's own HashMaps, so later add or remove
         * calls change the builder, not the original's maps.
         */
        public Builder(DataSession original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.dataInterface = original.getDataInterface();
            this.id = original.getId();
            this.quality = original.getQuality().orElse(null);
            this.renderLayout = original.getRenderLayout().orElse(null);
            this.speed = original.getSpeed().orElse(null);
            this.time = original.getTime().orElse(null);
            this.xResolution = original.getXResolution().orElse(null);
            this.yResolution = original.getYResolution().orElse(null);
        }

        /**
         * Protected, so only this package or subclasses can change the resource type away from the
         * DATA_SESSION default.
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
         * Map.put replaces any URI already stored under the same relation, so the last call for a
         * relation wins.
         */
        public Builder addLinks(SerenityRelationEnum k, java.net.URI v) {
            this.links.put(k, v);
            return this;
        }

        /**
         * putAll merges into the existing entries: matching relations are overwritten, and other
         * relations already present are kept.
         */
        public Builder addLinks(Map<SerenityRelationEnum, java.net.URI> links) {
            this.links.putAll(links);
            return this;
        }

        public Builder removeLinks(SerenityRelationEnum links) {
            this.links.remove(links);
            return this;
        }

        public Builder clearLinks() {
            this.links.clear();
            return this;
        }

        public Builder addEmbedded(SerenityRelationEnum k, SerenityResource v) {
            this.embedded.put(k, v);
            return this;
        }

        public Builder addEmbedded(Map<SerenityRelationEnum, SerenityResource> embedded) {
            this.embedded.putAll(embedded);
            return this;
        }

        public Builder removeEmbedded(SerenityRelationEnum embedded) {
            this.embedded.remove(embedded);
            return this;
        }

        public Builder clearEmbedded() {
            this.embedded.clear();
            return this;
        }

        /**
         * Limits are keyed by plain strings rather than SerenityRelationEnum; like links, a
         * repeated key overwrites the earlier resource.
         */
        public Builder addLimits(String k, SerenityResource v) {
            this.limits.put(k, v);
            return this;
        }

        public Builder addLimits(Map<String, SerenityResource> limits) {
            this.limits.putAll(limits);
            return this;
        }

        public Builder removeLimits(String limits) {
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

        public Builder dataInterface(DataInterface dataInterface) {
            this.dataInterface = dataInterface;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder quality(Integer quality) {
            this.quality = quality;
            return this;
        }

        public Builder renderLayout(String renderLayout) {
            this.renderLayout = renderLayout;
            return this;
        }

        public Builder speed(Double speed) {
            this.speed = speed;
            return this;
        }

        public Builder time(DateTime time) {
            this.time = time;
            return this;
        }

        public Builder xResolution(Integer xResolution) {
            this.xResolution = xResolution;
            return this;
        }

        public Builder yResolution(Integer yResolution) {
            this.yResolution = yResolution;
            return this;
        }

        /**
         * Replaces rather than merges: every existing link is cleared first, then each
         * SerenityLink is stored as rel to href. With two links sharing a rel, the later one in
         * iteration order wins and the displaced URI returned by put is discarded. A null
         * collection fails at checkNotNull before anything is cleared.
         */
        public Builder links(Collection<SerenityLink> links) {
            com.google.common.base.Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> {
                URI uri = this.links.put(link.getRel(), link.getHref());
            });
            return this;
        }

        /**
         * links and limits are frozen with ImmutableMap.copyOf, which throws NullPointerException
         * on a null key or value, so addLinks(rel, null) succeeds on the builder but fails here.
         * The embedded map is passed as the builder's own HashMap.
         */
        public DataSession build() {
            return new DataSession(
                this.resourceType,
                this.lastModified,
                this.systemId,
                ImmutableMap.copyOf(this.links),
                this.embedded,
                ImmutableMap.copyOf(this.limits),
                this.trash,
                this.dataInterface,
                this.id,
                this.quality,
                this.renderLayout,
                this.speed,
                this.time,
                this.xResolution,
                this.yResolution
            );
        }

    }

    /**
     * Starts with super.equals, so the base resource fields must match as well as the eight
     * session fields; comparison uses the raw nullable fields, so two sessions that both lack
     * speed compare equal on it.
     */
    public boolean equals(Object other) {
        if (this == other) { return true; }
        if (!(other instanceof DataSession)) { return false; }

        DataSession that = (DataSession) other;
        return super.equals(that) &&
            Objects.equal(this.dataInterface, that.dataInterface) &&
            Objects.equal(this.id, that.id) &&
            Objects.equal(this.quality, that.quality) &&
            Objects.equal(this.renderLayout, that.renderLayout) &&
            Objects.equal(this.speed, that.speed) &&
            Objects.equal(this.time, that.time) &&
            Objects.equal(this.xResolution, that.xResolution) &&
            Objects.equal(this.yResolution, that.yResolution);
    }

    /**
     * Mixes super.hashCode with the same fields that equals compares, so sessions that are equal
     * also produce equal hash codes.
     */
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), this.dataInterface, this.id, this.quality, this.renderLayout, this.speed, this.time, this.xResolution, this.yResolution);
    }

    /**
     * omitNullValues drops unset optional fields from the text, and the base class's string is
     * nested under the super label.
     */
    public String toString() {
        return MoreObjects.toStringHelper(DataSession.class)
            .add("dataInterface", this.dataInterface)
            .add("id", this.id)
            .add("quality", this.quality)
            .add("renderLayout", this.renderLayout)
            .add("speed", this.speed)
            .add("time", this.time)
            .add("xResolution", this.xResolution)
            .add("yResolution", this.yResolution)
            .add("super", super.toString())
            .omitNullValues()
            .toString();
    }

    /**
     * Starts an empty builder; build() on it without id and dataInterface throws.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts a builder pre-filled from an existing session, the usual way to derive a modified
     * copy.
     */
    public static Builder builder(DataSession copy) {
        return new Builder(copy);
    }

    /**
     * A change request limited to quality, speed, time and the two resolutions. The inherited key
     * set records which fields were touched, because a null value alone cannot say whether a field
     * is to be cleared or left unchanged.
     */
    public static class Patch extends SerenityPatch {
        private Integer quality;
        private Double speed;
        private DateTime time;
        private Integer xResolution;
        private Integer yResolution;

        /**
         * Jackson calls this no-argument constructor and then invokes the annotated setters once
         * for each property present in the JSON, so the key set ends up listing exactly the
         * properties the document contained, including any sent as null.
         */
        @JsonCreator
        protected Patch() {
            super(new HashSet<>());
        }

        /**
         * The keys and the values are taken independently and not cross-checked: a quality passed
         * with an empty key set is stored, but getQuality reports it as unset, and a key with a
         * null value reports the field as set to null.
         */
        public Patch(Set<String> patchKeys, Integer quality, Double speed, DateTime time, Integer xResolution, Integer yResolution) {
            super(patchKeys);
            this.quality = quality;
            this.speed = speed;
            this.time = time;
            this.xResolution = xResolution;
            this.yResolution = yResolution;
        }

        /* Patch property setters */

        @JsonProperty(Field.QUALITY)
        public Patch setQuality(Integer quality) {
            // The key is recorded before the value is stored, so setQuality(null) still marks
            // quality as set, requesting an explicit clear rather than no change.
            this.addKey(Field.QUALITY);
            this.quality = quality;
            return this;
        }

        /**
         * Same pattern as setQuality: calling this setter, even with null, marks speed as changed.
         */
        @JsonProperty(Field.SPEED)
        public Patch setSpeed(Double speed) {
            this.addKey(Field.SPEED);
            this.speed = speed;
            return this;
        }

        /**
         * Time appears only in the patch and constructor paths, matching its write-only mode in
         * FieldEnum.
         */
        @JsonProperty(Field.TIME)
        public Patch setTime(DateTime time) {
            this.addKey(Field.TIME);
            this.time = time;
            return this;
        }

        /**
         * Resolutions are tracked separately, so changing only the horizontal one leaves
         * y_resolution absent from the key set.
         */
        @JsonProperty(Field.X_RESOLUTION)
        public Patch setXResolution(Integer xResolution) {
            this.addKey(Field.X_RESOLUTION);
            this.xResolution = xResolution;
            return this;
        }

        @JsonProperty(Field.Y_RESOLUTION)
        public Patch setYResolution(Integer yResolution) {
            this.addKey(Field.Y_RESOLUTION);
            this.yResolution = yResolution;
            return this;
        }

        /* Property isSet queries and getters */
        public boolean isQualitySet() {
            // True once the quality key is present, whatever value it carries; a fresh patch
            // returns false.
            return this.isSet(Field.QUALITY);
        }

        /**
         * Pairs the stored value with its set flag: after setQuality(null) this holds null and set
         * true, while on a fresh patch it holds null and set false, which lets the two cases be
         * told apart.
         */
        public OptionallySet<Integer> getQuality() {
            return OptionallySet.of(this.quality, this.isSet(Field.QUALITY));
        }

        public boolean isSpeedSet() {
            return this.isSet(Field.SPEED);
        }

        public OptionallySet<Double> getSpeed() {
            return OptionallySet.of(this.speed, this.isSet(Field.SPEED));
        }

        public boolean isTimeSet() {
            return this.isSet(Field.TIME);
        }

        public OptionallySet<DateTime> getTime() {
            return OptionallySet.of(this.time, this.isSet(Field.TIME));
        }

        public boolean isXResolutionSet() {
            return this.isSet(Field.X_RESOLUTION);
        }

        public OptionallySet<Integer> getXResolution() {
            return OptionallySet.of(this.xResolution, this.isSet(Field.X_RESOLUTION));
        }

        public boolean isYResolutionSet() {
            return this.isSet(Field.Y_RESOLUTION);
        }

        public OptionallySet<Integer> getYResolution() {
            return OptionallySet.of(this.yResolution, this.isSet(Field.Y_RESOLUTION));
        }

        /**
         * Builds a Patch with the same key semantics: each value setter adds its field name to
         * patchKeys, and addPatchKeys can mark keys without supplying values.
         */
        public static class Builder
        {
            private Set<String> patchKeys = new HashSet<>();
            private Integer quality;
            private Double speed;
            private DateTime time;
            private Integer xResolution;
            private Integer yResolution;

            public Builder() {}

            /**
             * Copies the key set first, which includes any unknown keys the original recorded
             * through setUnknown, then copies each value, so the copy reports the same fields as
             * set.
             */
            public Builder(Patch original) {
                this.addPatchKeys(original.getPatchKeys());
                this.quality = original.getQuality().orElse(null);
                this.speed = original.getSpeed().orElse(null);
                this.time = original.getTime().orElse(null);
                this.xResolution = original.getXResolution().orElse(null);
                this.yResolution = original.getYResolution().orElse(null);
            }

            /**
             * Adds a key with no matching value; for a writable field this later reads as
             * explicitly set to null.
             */
            public Builder addPatchKeys(String patchKeys){
                this.patchKeys.add(patchKeys);
                return this;
            }

            public Builder addPatchKeys(Collection<String> patchKeys){
                this.patchKeys.addAll(patchKeys);
                return this;
            }

            /**
             * Removing a key makes its field read as unset again, even if a value was stored for
             * it.
             */
            public Builder removePatchKeys(String patchKeys){
                this.patchKeys.remove(patchKeys);
                return this;
            }

            /**
             * Clears every key while keeping the stored values, which then all read as unset.
             */
            public Builder clearPatchKeys(){
                this.patchKeys.clear();
                return this;
            }

            /**
             * Marks quality as set before storing it, so quality(null) asks for the field to be
             * cleared.
             */
            public Builder quality(Integer quality) {
                this.addPatchKeys(Field.QUALITY);
                this.quality = quality;
                return this;
            }

            public Builder speed(Double speed) {
                this.addPatchKeys(Field.SPEED);
                this.speed = speed;
                return this;
            }

            public Builder time(DateTime time) {
                this.addPatchKeys(Field.TIME);
                this.time = time;
                return this;
            }

            public Builder xResolution(Integer xResolution) {
                this.addPatchKeys(Field.X_RESOLUTION);
                this.xResolution = xResolution;
                return this;
            }

            public Builder yResolution(Integer yResolution) {
                this.addPatchKeys(Field.Y_RESOLUTION);
                this.yResolution = yResolution;
                return this;
            }

            /**
             * The builder's key set is passed straight into the Patch constructor together with
             * the five values.
             */
            public Patch build() {
                return new Patch(this.patchKeys, this.quality, this.speed, this.time, this.xResolution, this.yResolution);
            }

        }

        /**
         * Delegates to super.equals before comparing the five values, so the inherited part of the
         * patch must match as well as the values.
         */
        public boolean equals(Object other) {
            if (this == other) { return true; }
            if (!(other instanceof Patch)) { return false; }

            Patch that = (Patch) other;
            return super.equals(that) &&
                Objects.equal(this.quality, that.quality) &&
                Objects.equal(this.speed, that.speed) &&
                Objects.equal(this.time, that.time) &&
                Objects.equal(this.xResolution, that.xResolution) &&
                Objects.equal(this.yResolution, that.yResolution);
        }

        /**
         * Combines super.hashCode with the five values, keeping it consistent with equals.
         */
        public int hashCode() {
            return Objects.hashCode(super.hashCode(), this.quality, this.speed, this.time, this.xResolution, this.yResolution);
        }

        /**
         * Null values are omitted, so an explicit null and an unset field look the same here; the
         * key set appears only through the super string.
         */
        public String toString() {
            return MoreObjects.toStringHelper(Patch.class)
                .add("quality", this.quality)
                .add("speed", this.speed)
                .add("time", this.time)
                .add("xResolution", this.xResolution)
                .add("yResolution", this.yResolution)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
        }

        /**
         * Starts an empty patch builder with no keys set.
         */
        public static Builder builder() {
            return new Builder();
        }

        /**
         * Starts a patch builder pre-filled from an existing patch.
         */
        public static Builder builder(Patch copy) {
            return new Builder(copy);
        }

        /**
         * Passes all five field-name and value pairs to out in a fixed order, whether or not each
         * key was set and whether or not the value is null.
         */
        protected void serializeHelper(BiConsumer<String, Object> out) {
            out.accept(Field.QUALITY, this.quality);
            out.accept(Field.SPEED, this.speed);
            out.accept(Field.TIME, this.time);
            out.accept(Field.X_RESOLUTION, this.xResolution);
            out.accept(Field.Y_RESOLUTION, this.yResolution);
        }

        /**
         * Receives JSON properties that have no setter here, such as id, render_layout or a
         * misspelled name. Only the key is recorded and the value is dropped, so isSet reports
         * such a key as present while the patch holds no value for it.
         */
        @JsonAnySetter
        protected void setUnknown(String key, Object value) {
            this.addKey(key);
        }

    }

}
