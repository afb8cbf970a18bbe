/*
 * Holds a read-only diagnostic retention resource whose only local value, retention, is optional,
 * on top of the common SerenityResource fields. Jackson builds it through the annotated
 * constructor, and code through the nested Builder, whose build calls that same constructor. The
 * constructor checks nothing, so a missing retention is stored as null. The getter wraps that null
 * in an Optional, while FieldEnum, equals, hashCode and toString work from the stored field.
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

/**
 * The Serenity serialization implementation of the diagnostic retention resource.
 */
public class DiagnosticRetention extends SerenityResource {
    // ============================================================================================================
    // Fields
    private final Integer retention;

    // ============================================================================================================
    // Serenity Field Metadata
    public static final class Field {
        /**
         * This constant names the JSON property that feeds the constructor parameter and
         * FieldEnum; the getter repeats the name as a literal.
         */
        public static final String RETENTION = "retention";
    }

    public enum FieldEnum implements SerenityField<DiagnosticRetention> {
        /**
         * RETENTION's accessor returns the getter's Optional<Integer>, not a bare Integer. A
         * generic reader therefore receives Optional.empty() or Optional.of(value) boxed as Object
         * and must unwrap it.
         */
        RETENTION (Field.RETENTION , Integer.class , DiagnosticRetention::getRetention , ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<DiagnosticRetention, Object> accessor;
        private ReadWriteEnum rw;
        FieldEnum(String name, Class<?> type,
                  Function<DiagnosticRetention, Object> accessor, ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }
        public String getName() {return name;}
        public Class<?> getType() {return type;}
        @Override public Function<DiagnosticRetention, Object> getAccessor() {return accessor;}
        @Override public ReadWriteEnum getReadWrite() {return rw;}
    }

    // ============================================================================================================
    // Constructor
    @JsonCreator
    public DiagnosticRetention (
        // Ancestor fields
        @JsonProperty("_type") ResourceTypeEnum resourceType ,
        @JsonProperty("_last_modified") DateTime lastModified ,
        @JsonProperty("_system_id") String systemId ,
        @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links ,
        @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded ,
        @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits ,
        @JsonProperty("_trash") Boolean trash ,
        // Local fields
        @JsonProperty(Field.RETENTION) Integer retention) {
        // Call ancestor constructor
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        // Assign local fields
        this.retention = retention;
    }

    // ============================================================================================================
    // Getters
    @JsonProperty("retention")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getRetention() {
        // A new Optional is made on each call from the possibly null field. The NON_EMPTY
        // inclusion on this getter asks Jackson to omit the property from output when the value is
        // empty.
        return Optional.ofNullable(this.retention);
    }

    // ============================================================================================================
    /**
     * Builder
     */
    public static class Builder {
        /**
         * A fresh builder already carries DIAGNOSTIC_RETENTION as its type, and the protected
         * setter keeps ordinary callers from changing it. retention starts null, which build
         * accepts.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.DIAGNOSTIC_RETENTION;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private Integer retention;
        public Builder() {}
        public Builder(DiagnosticRetention original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            // orElse(null) turns an empty retention back into null, so copying a resource without
            // retention also builds one without it.
            this.retention = original.getRetention().orElse(null);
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
        /**
         * Any Integer is stored as given, including zero, negatives and null. Passing null clears
         * a value copied from an original.
         */
        public Builder retention(Integer retention) {this.retention = retention; return this;}
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> {URI uri = this.links.put(link.getRel(), link.getHref());});
            return this;
        }
        /**
         * Example: builder().build() succeeds with just the default type and empty maps, since no
         * local field is required. getRetention() on the result is empty. ImmutableMap.copyOf
         * still rejects null entries in links or limits.
         */
        public DiagnosticRetention build() {
            return new DiagnosticRetention(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded,
                ImmutableMap.copyOf(limits), trash, retention);
        }
    }

    // ============================================================================================================
    // Overrides

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DiagnosticRetention)) {
            return false;
        }
        DiagnosticRetention that = (DiagnosticRetention) other;
        // Objects.equal treats two absent retentions as equal, while an absent value and 0 differ.
        return super.equals(that) &&
            Objects.equal(this.retention, that.retention);
    }

    @Override
    public int hashCode() {
        // This hashes the superclass hash together with retention, including a null retention,
        // mirroring equals so equal instances hash alike.
        return Objects.hashCode(super.hashCode(), retention);
    }

    @Override
    public String toString() {
        // omitNullValues drops retention from the text when it is absent, leaving only the super
        // entry in that case.
        return MoreObjects.toStringHelper(DiagnosticRetention.class)
            .add("retention", retention)
            .add("super", super.toString())
            .omitNullValues().toString();
    }

    // ============================================================================================================
    // Builders

    public static Builder builder() {return new Builder();}
    /**
     * This starts a builder prefilled from copy, the usual way to derive a changed instance, since
     * the class has no setters.
     */
    public static Builder builder(DiagnosticRetention copy) {return new Builder(copy);}
}
