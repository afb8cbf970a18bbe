/*
 * Immutable JSON-mapped resource for an MJPEG data session. Jackson builds it through the
 * annotated constructor and writes it back through the annotated getters, both keyed by the wire
 * names in Field. The seven underscore-prefixed properties go to SerenityResource and the other
 * six are held here. Builder collects values in mutable fields and maps, and build() passes them
 * to that same constructor, so JSON reads and code share one entry point. FieldEnum exposes the
 * same six properties by name, type and getter, for code that walks fields generically.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * Immutable resource carrying quality, time, x/y resolution, overlays and the full frame rate
 * flag on top of the common SerenityResource fields. Every one of its own fields may be null;
 * getters wrap them in Optional instead of failing.
 */
public class NewMjpegDataSession extends SerenityResource {

    /**
     * Each own field stays null when its JSON property or builder value is missing. Nothing here
     * checks ranges, so quality and the resolutions may hold any Integer, including zero or a
     * negative value.
     */
    private final Integer quality;
    private final DateTime time;
    private final Integer xResolution;
    private final Integer yResolution;
    private final ImmutableList<OverlayTypeEnum> overlays;
    private final Boolean fullFrameRate;

    /**
     * Wire names shared by the constructor parameters, the getters' JsonProperty annotations and
     * FieldEnum, so changing one constant changes the JSON key in all three places.
     */
    public static final class Field {
        public final static String QUALITY = "quality";
        public final static String TIME = "time";
        public final static String X_RESOLUTION = "x_resolution";
        public final static String Y_RESOLUTION = "y_resolution";
        public final static String OVERLAYS = "overlays";
        public final static String FULL_FRAME_RATE = "full_frame_rate";
    }

    /**
     * Reflective view of the own fields: wire name, value type, accessor and access mode. All are
     * marked R, so code driven by this enum treats them as read-only.
     */
    public enum FieldEnum implements SerenityField<NewMjpegDataSession> {
        /**
         * Each accessor is the public getter, so applying it yields an Optional rather than the
         * raw value named by the type column. For example, QUALITY's accessor gives Optional[80]
         * on a session with quality 80, and Optional.empty on a session without quality.
         */
        QUALITY(Field.QUALITY, Integer.class, NewMjpegDataSession::getQuality, SerenityField.ReadWriteEnum.R),
        TIME(Field.TIME, DateTime.class, NewMjpegDataSession::getTime, SerenityField.ReadWriteEnum.R),
        X_RESOLUTION(Field.X_RESOLUTION, Integer.class, NewMjpegDataSession::getXResolution, SerenityField.ReadWriteEnum.R),
        Y_RESOLUTION(Field.Y_RESOLUTION, Integer.class, NewMjpegDataSession::getYResolution, SerenityField.ReadWriteEnum.R),
        /**
         * The type is the raw ImmutableList class, so the element type OverlayTypeEnum is not
         * recorded here.
         */
        OVERLAYS(Field.OVERLAYS, ImmutableList.class, NewMjpegDataSession::getOverlays, SerenityField.ReadWriteEnum.R),
        FULL_FRAME_RATE(Field.FULL_FRAME_RATE, Boolean.class, NewMjpegDataSession::isFullFrameRate, SerenityField.ReadWriteEnum.R);
    
        private String name;
        private Class<?> type;
        private Function<NewMjpegDataSession, Object> accessor;
        private SerenityField.ReadWriteEnum rw;
    
        private FieldEnum(String name, Class<?> type, Function<NewMjpegDataSession, Object> accessor, SerenityField.ReadWriteEnum rw) {
          this.name = name;
          this.type = type;
          this.accessor = accessor;
          this.rw = rw;
        }
    
        public String getName() {
          return this.name;
        }
    
        public Class<?> getType() {
          return this.type;
        }
    
        @Override
        public Function<NewMjpegDataSession, Object> getAccessor() {
          return this.accessor;
        }
        
        @Override
        public SerenityField.ReadWriteEnum getReadWrite() {
            return this.rw;
        }
    }

    /**
     * Jackson calls this constructor with every property, and a missing own property arrives as
     * null. The common seven go to the superclass, with _links read through LinksDeserializer. The
     * own six are stored as given with no checks, so JSON holding only _type yields a session
     * whose six own getters all return empty.
     */
    @JsonCreator
    public NewMjpegDataSession(@JsonProperty("_type") ResourceTypeEnum resourceType, 
            @JsonProperty("_last_modified") DateTime lastModified,
            @JsonProperty("_system_id") String systemId,
            @JsonDeserialize(using=LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash,
            @JsonProperty(Field.QUALITY) Integer quality,
            @JsonProperty(Field.TIME) DateTime time,
            @JsonProperty(Field.X_RESOLUTION) Integer xResolution,
            @JsonProperty(Field.Y_RESOLUTION) Integer yResolution,
            @JsonProperty(Field.OVERLAYS) ImmutableList<OverlayTypeEnum> overlays,
            @JsonProperty(Field.FULL_FRAME_RATE) Boolean fullFrameRate) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.quality = quality;
        this.time = time;
        this.xResolution = xResolution;
        this.yResolution = yResolution;
        this.overlays = overlays;
        this.fullFrameRate = fullFrameRate;
    }

    /**
     * NON_EMPTY asks Jackson to leave the property out on output when it holds no value. The other
     * Optional getters below follow the same pattern.
     */
    @JsonProperty(Field.QUALITY)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getQuality() {
        return Optional.ofNullable(quality);
    }

    @JsonProperty(Field.TIME)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<DateTime> getTime() {
        return Optional.ofNullable(time);
    }

    @JsonProperty(Field.X_RESOLUTION)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getXResolution() {
        return Optional.ofNullable(xResolution);
    }

    @JsonProperty(Field.Y_RESOLUTION)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getYResolution() {
        return Optional.ofNullable(yResolution);
    }

    /**
     * What is drawn over the frames (e.g. the time).
     */
    @JsonProperty(Field.OVERLAYS)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<OverlayTypeEnum>> getOverlays() {
        return Optional.ofNullable(overlays);
    }

    /**
     * Whether every frame is sent; otherwise the frame rate may be reduced.
     */
    @JsonProperty(Field.FULL_FRAME_RATE)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isFullFrameRate() {
        return Optional.ofNullable(fullFrameRate);
    }

    /**
     * Each build() call creates a new session from the builder's current values, so one builder
     * can produce several sessions. Setters return this for chaining, and every own value starts
     * as null.
     */
    public static class Builder {
        /**
         * The default lets build() set the right _type without a call. The copy constructor
         * overwrites it with the original's type.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.NEW_MJPEG_DATA_SESSION;
        private DateTime lastModified;
        private String systemId;
        /**
         * build() copies links and limits into ImmutableMaps, so later builder changes do not
         * reach a session already built. ImmutableMap.copyOf rejects null keys and values, so a
         * null added to either map makes build() throw NullPointerException.
         */
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private Integer quality;
        private DateTime time;
        private Integer xResolution;
        private Integer yResolution;
        private ImmutableList<OverlayTypeEnum> overlays;
        private Boolean fullFrameRate;

        public Builder() {

        }

        /**
         * Carries over every value from original, unwrapping each Optional back to null. Link,
         * embedded and limit entries are merged into the fresh maps through putAll. Calling single
         * setters afterwards then gives a modified copy.
         */
        public Builder(NewMjpegDataSession original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.quality = original.getQuality().orElse(null);
            this.time = original.getTime().orElse(null);
            this.xResolution = original.getXResolution().orElse(null);
            this.yResolution = original.getYResolution().orElse(null);
            this.overlays = original.getOverlays().orElse(null);
            this.fullFrameRate = original.isFullFrameRate().orElse(null);
            
        }

        /**
         * Protected, so only same-package code and subclasses can replace the default resource
         * type.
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

        public Builder addLinks(SerenityRelationEnum k, URI v) {
            this.links.put(k, v);
            return this;
        }

        /**
         * putAll overwrites any entry with the same relation and keeps the rest. Removing a key
         * that is absent changes nothing.
         */
        public Builder addLinks(Map<SerenityRelationEnum, URI> links) {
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

        
        /**
         * Own-field setters store the value as given. Passing null clears the value, and the built
         * session's getter then returns empty.
         */
        public Builder quality(Integer quality) {
            this.quality = quality;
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

        public Builder overlays(ImmutableList<OverlayTypeEnum> overlays) {
            this.overlays = overlays;
            return this;
        }

        public Builder fullFrameRate(Boolean fullFrameRate) {
            this.fullFrameRate = fullFrameRate;
            return this;
        }

        /**
         * Replaces the current links rather than merging: the map is cleared first, then each link
         * is keyed by its relation. When two links share a rel, only the later one's href in
         * iteration order is kept. An empty collection leaves no links, and a null collection
         * fails the check with NullPointerException.
         */
        public Builder links(Collection<SerenityLink> links) {
    
            Preconditions.checkNotNull(links);
    
            this.links.clear();
    
            links.forEach(link -> {
                URI uri = this.links.put(link.getRel(), link.getHref());
            });
    
            return this;
    
        }

        /**
         * Called with no setters, this yields this resource type, empty link and limit maps, and
         * empty Optionals for all six own fields.
         */
        public NewMjpegDataSession build() {
            return new NewMjpegDataSession(
                    resourceType,
                    lastModified,
                    systemId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    quality,
                    time,
                    xResolution,
                    yResolution,
                    overlays,
                    fullFrameRate
                    );
        }

    }

    /**
     * Equality adds the own fields to the superclass check, and null equals null. It uses
     * instanceof, so a subclass instance can compare equal from this side.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof NewMjpegDataSession))
            return false;
        NewMjpegDataSession that = (NewMjpegDataSession) other;
        // super.equals runs first, so a mismatch in the common fields ends the check before any
        // own field is compared.
        return super.equals(that) && Objects.equal(this.quality, that.quality)
                && Objects.equal(this.time, that.time) 
                && Objects.equal(this.xResolution, that.xResolution)
                && Objects.equal(this.yResolution, that.yResolution)
                && Objects.equal(this.overlays, that.overlays)
                && Objects.equal(this.fullFrameRate, that.fullFrameRate);
    }

    @Override
    public int hashCode() {
        // Mixes the superclass hash with the same fields used by equals, keeping equal objects on
        // equal hashes.
        return Objects.hashCode(super.hashCode(), quality, time, xResolution, yResolution, overlays, fullFrameRate);
    }

    @Override
    public String toString() {
        // omitNullValues drops null fields from the text. A session with only quality set prints
        // quality plus the nested superclass text under "super".
        return MoreObjects.toStringHelper(NewMjpegDataSession.class).add("quality", quality)
                .add("time", time)
                .add("xResolution", xResolution)
                .add("yResolution", yResolution)
                .add("overlays", overlays)
                .add("fullFrameRate", fullFrameRate)
                .add("super", super.toString()).omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Shortcut for the copy constructor, for example builder(s).quality(50).build() for a variant
     * of s with a new quality.
     */
    public static Builder builder(NewMjpegDataSession copy) {
        return new Builder(copy);
    }


}
