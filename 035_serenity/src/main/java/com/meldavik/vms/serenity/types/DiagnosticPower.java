/*
 * Holds a read-only diagnostic power resource whose local values are an id and a Boolean ok flag,
 * on top of the common SerenityResource fields. Jackson builds it through the annotated
 * constructor, and code through the nested Builder, whose build calls that same constructor, so
 * both routes share its null checks. FieldEnum publishes the two fields with wire name, type and
 * getter for generic readers. equals, hashCode and toString extend the superclass versions with id
 * and ok.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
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
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * The Serenity serialization implementation of the diagnostic power resource.
 */
public class DiagnosticPower extends SerenityResource {
    // ============================================================================================================
    // Fields
    private final String id;
    private final Boolean ok;

    // ============================================================================================================
    // Serenity Field Metadata
    public static final class Field {
        public static final String ID = "id";
        public static final String OK = "ok";
    }

    public enum FieldEnum implements SerenityField<DiagnosticPower> {
        ID (Field.ID , String.class , DiagnosticPower::getId , ReadWriteEnum.R),
        /**
         * OK maps the wire name ok to isOk rather than to a get-prefixed getter. Generic readers
         * reach it through the stored accessor, so that naming difference does not matter to them.
         */
        OK (Field.OK , Boolean.class , DiagnosticPower::isOk , ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<DiagnosticPower, Object> accessor;
        private ReadWriteEnum rw;
        FieldEnum(String name, Class<?> type,
                  Function<DiagnosticPower, Object> accessor, ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }
        public String getName() {return name;}
        public Class<?> getType() {return type;}
        @Override public Function<DiagnosticPower, Object> getAccessor() {return accessor;}
        @Override public ReadWriteEnum getReadWrite() {return rw;}
    }

    // ============================================================================================================
    // Constructor
    @JsonCreator
    public DiagnosticPower (
        // Ancestor fields
        @JsonProperty("_type") ResourceTypeEnum resourceType ,
        @JsonProperty("_last_modified") DateTime lastModified ,
        @JsonProperty("_system_id") String systemId ,
        @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links ,
        @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded ,
        @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits ,
        @JsonProperty("_trash") Boolean trash ,
        // Local fields
        @JsonProperty(Field.ID) String id ,
        @JsonProperty(Field.OK) Boolean ok) {
        // Call ancestor constructor
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        // Assign local fields
        this.id = Preconditions.checkNotNull(id,
            "id (String) is a required field");
        // A false flag is valid, but a null ok, whether from the Builder or from JSON without the
        // property, throws NullPointerException naming the field. id is checked first, so when
        // both are missing the message names id.
        this.ok = Preconditions.checkNotNull(ok,
            "ok (Boolean) is a required field");
    }

    // ============================================================================================================
    // Getters
    @JsonProperty("id")
    public String getId() {
        return this.id;
    }
    @JsonProperty("ok")
    public Boolean isOk() {
        // The flag is never null after construction, so unboxing it in a condition cannot throw.
        return this.ok;
    }

    // ============================================================================================================
    /**
     * Builder
     */
    public static class Builder {
        /**
         * ok starts unset rather than false, so build fails until it is given explicitly. A caller
         * wanting false must still call ok(false).
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.DIAGNOSTIC_POWER;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private String id;
        private Boolean ok;
        public Builder() {}
        /**
         * lastModified, systemId and trash come back through orElse(null), which restores the
         * unset state when the original had none. id and ok are copied as-is because they are
         * always present.
         */
        public Builder(DiagnosticPower original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.id = original.getId();
            this.ok = original.isOk();
        }
        protected Builder resourceType(ResourceTypeEnum resourceType) {this.resourceType = resourceType; return this;}
        public Builder lastModified(DateTime lastModified) {this.lastModified = lastModified; return this;}
        public Builder systemId(String systemId) {this.systemId = systemId; return this;}
        public Builder addLinks(SerenityRelationEnum k, URI v) {links.put(k, v); return this;}
        public Builder addLinks(Map<SerenityRelationEnum, URI> links) {this.links.putAll(links); return this;}
        public Builder removeLinks(SerenityRelationEnum links) {this.links.remove(links); return this;}
        public Builder clearLinks() {links.clear(); return this;}
        public Builder addEmbedded(SerenityRelationEnum k, SerenityResource v) {embedded.put(k, v); return this;}
        public Builder addEmbedded(Map<SerenityRelationEnum, SerenityResource> embedded) {this.embedded.putAll(embedded); return this;}
        public Builder removeEmbedded(SerenityRelationEnum embedded) {this.embedded.remove(embedded); return this;}
        public Builder clearEmbedded() {embedded.clear(); return this;}
        public Builder addLimits(String k, SerenityResource v) {limits.put(k, v); return this;}
        public Builder addLimits(Map<String, SerenityResource> limits) {this.limits.putAll(limits); return this;}
        public Builder removeLimits(String limits) {this.limits.remove(limits); return this;}
        public Builder clearLimits() {limits.clear(); return this;}
        public Builder trash(Boolean trash) {this.trash = trash; return this;}
        public Builder id(String id) {this.id = id; return this;}
        public Builder ok(Boolean ok) {this.ok = ok; return this;}
        /**
         * The whole link map is rebuilt from the collection, keyed by each link's rel. A null
         * collection throws before anything is cleared, so the earlier links survive that failure.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> {URI uri = this.links.put(link.getRel(), link.getHref());});
            return this;
        }
        /**
         * Example: builder().id("p1").ok(true).build() succeeds with empty links, embedded and
         * limits. Leaving out id or ok makes the constructor throw.
         */
        public DiagnosticPower build() {
            return new DiagnosticPower(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded,
                ImmutableMap.copyOf(limits), trash, id, ok);
        }
    }

    // ============================================================================================================
    // Overrides

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DiagnosticPower)) {
            return false;
        }
        DiagnosticPower that = (DiagnosticPower) other;
        // Ancestor fields decide first, and a DiagnosticPower whose id matches but whose ok is
        // TRUE versus FALSE is unequal. A different resource class never matches, because the
        // instanceof check returns false before any field is read.
        return super.equals(that) &&
            Objects.equal(this.id, that.id) &&
            Objects.equal(this.ok, that.ok);
    }

    @Override
    public int hashCode() {
        // This mixes the superclass hash with id and ok, matching the fields equals compares, so
        // equal instances hash alike.
        return Objects.hashCode(super.hashCode(), id, ok);
    }

    @Override
    public String toString() {
        // Neither local field can be null after construction, so id and ok always appear, followed
        // by the superclass text under super.
        return MoreObjects.toStringHelper(DiagnosticPower.class)
            .add("id", id)
            .add("ok", ok)
            .add("super", super.toString())
            .omitNullValues().toString();
    }

    // ============================================================================================================
    // Builders

    public static Builder builder() {return new Builder();}
    public static Builder builder(DiagnosticPower copy) {return new Builder(copy);}
}
