/*
 * Models a temperature reading that can only be read, as an immutable resource. It requires
 * degrees and id, and the high and low thresholds are optional. Jackson builds it from JSON
 * through the annotated constructor, and code builds it through the nested Builder; both paths end
 * in that constructor, where only degrees and id are checked for null. Absent thresholds are
 * stored as null and returned to callers as empty Optionals, and the Builder's copy constructor
 * turns them back into null so a copied record rebuilds equal. FieldEnum gives generic code name,
 * type and getter access to the four fields, and equals, hashCode and toString combine them with
 * the superclass's.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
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

public class DiagnosticTemp extends SerenityResource {
    private final Integer degrees;
    private final String id;
    private final Integer thresholdHigh;
    private final Integer thresholdLow;
    
    /**
     * JSON keys shared by the constructor, getters and FieldEnum; the thresholds use snake_case
     * names, while the Java fields use camelCase.
     */
    public static final class Field {
        public static final String DEGREES = "degrees";
        public static final String ID = "id";
        public static final String THRESHOLD_HIGH = "threshold_high";
        public static final String THRESHOLD_LOW = "threshold_low";
    }

    /**
     * Each constant pairs a JSON name and declared type with a getter reference; all four are
     * tagged ReadWriteEnum.R.
     */
    public enum FieldEnum implements SerenityField<DiagnosticTemp> {
        DEGREES(Field.DEGREES, Integer.class, DiagnosticTemp::getDegrees, ReadWriteEnum.R),
        ID(Field.ID, String.class, DiagnosticTemp::getId, ReadWriteEnum.R),
        THRESHOLD_HIGH(Field.THRESHOLD_HIGH, Integer.class, DiagnosticTemp::getThresholdHigh, ReadWriteEnum.R),
        THRESHOLD_LOW(Field.THRESHOLD_LOW, Integer.class, DiagnosticTemp::getThresholdLow, ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        /**
         * Applied to an instance, this yields the getter's result as Object; DEGREES on a reading
         * of 42 returns the boxed 42.
         */
        private Function<DiagnosticTemp, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<DiagnosticTemp, Object> accessor, ReadWriteEnum rw) {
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
        public Function<DiagnosticTemp, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * Used both by Jackson and by Builder.build(). Underscore-prefixed keys go to the base
     * resource, and _links passes through LinksDeserializer.
     */
    @JsonCreator
    public DiagnosticTemp(
            @JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified,
            @JsonProperty("_system_id") String systemId,
            @JsonDeserialize(using = LinksDeserializer.class)
            @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash,

            @JsonProperty("degrees") Integer degrees,
            @JsonProperty("id") String id,
            @JsonProperty("threshold_high") Integer thresholdHigh,
            @JsonProperty("threshold_low") Integer thresholdLow
    ) {
        // The super call runs first, so the base resource validates its arguments before this
        // class checks its own.
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        // Only degrees and id are enforced here, in that order, and a null one throws
        // NullPointerException with its message. The thresholds are stored as given, so JSON
        // without threshold_high yields a null field.
        Preconditions.checkNotNull(degrees, "degrees (Integer) is a required field");
        this.degrees = degrees;
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        this.thresholdHigh = thresholdHigh;
        this.thresholdLow = thresholdLow;
    }

    /**
     * Temperature in degrees
     * (Required)
     */
    @JsonProperty("degrees")
    public Integer getDegrees() {
        return degrees;
    }

    /**
     * (Required)
     */
    @JsonProperty("id")
    public String getId() {
        return id;
    }

    /**
     * High threshold
     */
    @JsonProperty("threshold_high")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getThresholdHigh() {
        // Wraps the possibly-null field on every call, so callers never receive null; NON_EMPTY
        // lets Jackson leave out an empty Optional when serializing.
        return Optional.ofNullable(thresholdHigh);
    }

    /**
     * Low threshold
     */
    @JsonProperty("threshold_low")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getThresholdLow() {
        return Optional.ofNullable(thresholdLow);
    }

    /**
     * Mutable collector; setters accept null freely, and the degrees and id checks happen only
     * when build() reaches the constructor.
     */
    public static class Builder {
        /**
         * Defaults to the temperature resource type; the protected setter limits changes to this
         * package and subclasses.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.DIAGNOSTIC_TEMP;
        private DateTime lastModified;
        private String systemId;
        /**
         * HashMap-backed, so repeated keys overwrite and null keys or values are accepted until
         * build() copies them.
         */
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private Integer degrees;
        private String id;
        private Integer thresholdHigh;
        private Integer thresholdLow;

        public Builder () {
        }

        /**
         * Clones an existing reading for modification. Optional base values and the two thresholds
         * are unwrapped with orElse(null), so a reading without threshold_low rebuilds with a null
         * field and compares equal to the original.
         */
        public Builder (DiagnosticTemp original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.degrees = original.getDegrees();
            this.id = original.getId();
            this.thresholdHigh = original.getThresholdHigh().orElse(null);
            this.thresholdLow = original.getThresholdLow().orElse(null);
        }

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
         * Adds to the current links instead of replacing them; clearLinks() or links(Collection)
         * gives a full replacement.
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

        public Builder degrees(Integer degrees) {
            this.degrees = degrees;
            return this;
        }
        
        public Builder id(String id) {
            this.id = id;
            return this;
        }
        
        /**
         * Passing null clears a threshold, and it then reads back as an empty Optional.
         */
        public Builder thresholdHigh(Integer thresholdHigh) {
            this.thresholdHigh = thresholdHigh;
            return this;
        }
        
        public Builder thresholdLow(Integer thresholdLow) {
            this.thresholdLow = thresholdLow;
            return this;
        }
        
        /**
         * Drops the existing links and adds one entry per link, keyed by relation; duplicate
         * relations keep the later link. A null argument throws NullPointerException before
         * clearing.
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
         * ImmutableMap.copyOf snapshots links and limits and throws on any null key or value in
         * them. The constructor then enforces degrees and id, so a builder with only degrees(21)
         * set fails on id.
         */
        public DiagnosticTemp build() {
            DiagnosticTemp result = new DiagnosticTemp(
                this.resourceType,
                this.lastModified,
                this.systemId,
                ImmutableMap.copyOf(this.links),
                this.embedded,
                ImmutableMap.copyOf(this.limits),
                this.trash,
                this.degrees,
                this.id,
                this.thresholdHigh,
                this.thresholdLow
            );

            return result;
        }
    }

    /**
     * The superclass fields and all four fields must match; two absent thresholds are equal
     * because Objects.equal treats two nulls as equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DiagnosticTemp)) return false;

        DiagnosticTemp that = (DiagnosticTemp) other;
        return super.equals(that) &&
                Objects.equal(this.degrees, that.degrees) &&
                Objects.equal(this.id, that.id) &&
                Objects.equal(this.thresholdHigh, that.thresholdHigh) &&
                Objects.equal(this.thresholdLow, that.thresholdLow);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, null thresholds included, so equal readings
        // hash the same.
        return Objects.hashCode(super.hashCode(), degrees, id, thresholdHigh, thresholdLow);
    }

    @Override
    public String toString() {
        // omitNullValues drops absent thresholds from the output; a reading with only a high
        // threshold shows degrees, id, thresholdHigh and super.
        return MoreObjects.toStringHelper(DiagnosticTemp.class)
                .add("degrees", degrees)
                .add("id", id)
                .add("thresholdHigh", thresholdHigh)
                .add("thresholdLow", thresholdLow)
                .add("super", super.toString())
                .omitNullValues().toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Shortcut for new Builder(copy): it prefills every field from the given reading.
     */
    public static Builder builder(DiagnosticTemp copy) {
        return new Builder(copy);
    }
}
