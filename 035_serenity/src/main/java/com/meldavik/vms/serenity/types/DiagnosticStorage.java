/*
 * Models a temperature record that can only be read, as an immutable resource. Jackson builds it
 * from JSON through the annotated constructor, and code can build it through the nested Builder;
 * both routes end in that constructor, which rejects a null id, online, total or used. The base
 * fields (type, modification time, system id, links, embedded, limits, trash) go to the
 * superclass, which owns them. FieldEnum lets generic code reach each of the four fields by name,
 * type and getter without knowing this class. equals, hashCode and toString each combine the
 * superclass's result with the four fields.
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

public class DiagnosticStorage extends SerenityResource {
    private final String id;
    private final Boolean online;
    private final Integer total;
    private final Integer used;
    
    /**
     * String keys equal to the JSON property names on the constructor and getters, so FieldEnum
     * and callers can name a field without repeating the literal.
     */
    public static final class Field {
        public static final String ID = "id";
        public static final String ONLINE = "online";
        public static final String TOTAL = "total";
        public static final String USED = "used";
    }

    /**
     * Each constant ties one field's JSON name and Java type to a getter reference; all four carry
     * ReadWriteEnum.R.
     */
    public enum FieldEnum implements SerenityField<DiagnosticStorage> {
        ID(Field.ID, String.class, DiagnosticStorage::getId, ReadWriteEnum.R),
        ONLINE(Field.ONLINE, Boolean.class, DiagnosticStorage::isOnline, ReadWriteEnum.R),
        TOTAL(Field.TOTAL, Integer.class, DiagnosticStorage::getTotal, ReadWriteEnum.R),
        USED(Field.USED, Integer.class, DiagnosticStorage::getUsed, ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        /**
         * Applied to an instance, this returns that field's value as Object; for example, TOTAL's
         * accessor on a record whose total is 500 yields the boxed 500.
         */
        private Function<DiagnosticStorage, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<DiagnosticStorage, Object> accessor, ReadWriteEnum rw) {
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
        public Function<DiagnosticStorage, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * Shared entry point for Jackson and Builder.build(). Underscore-prefixed keys feed the base
     * resource and the rest fill this record; _links goes through LinksDeserializer instead of
     * default map handling.
     */
    @JsonCreator
    public DiagnosticStorage(
            @JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified,
            @JsonProperty("_system_id") String systemId,
            @JsonDeserialize(using = LinksDeserializer.class)
            @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash,

            @JsonProperty("id") String id,
            @JsonProperty("online") Boolean online,
            @JsonProperty("total") Integer total,
            @JsonProperty("used") Integer used
    ) {
        // Java requires the super call first, so any rejection by the superclass surfaces before
        // the checks below.
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        // The required fields are checked in declaration order, and the first null one throws
        // NullPointerException with its message; a payload missing both total and used fails on
        // total.
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        Preconditions.checkNotNull(online, "online (Boolean) is a required field");
        this.online = online;
        Preconditions.checkNotNull(total, "total (Integer) is a required field");
        this.total = total;
        Preconditions.checkNotNull(used, "used (Integer) is a required field");
        this.used = used;
    }

    /**
     * Storage device identifier
     * (Required)
     */
    @JsonProperty("id")
    public String getId() {
        return id;
    }

    /**
     * Storage system status
     * (Required)
     */
    @JsonProperty("online")
    public Boolean isOnline() {
        return online;
    }

    /**
     * Total capacity
     * (Required)
     */
    @JsonProperty("total")
    public Integer getTotal() {
        return total;
    }

    /**
     * Used capacity
     * (Required)
     */
    @JsonProperty("used")
    public Integer getUsed() {
        return used;
    }

    /**
     * Mutable collector with no validation of its own, so missing required fields show up only
     * when build() calls the constructor.
     */
    public static class Builder {
        /**
         * Starts as the storage resource type, so callers seldom set it; the setter is protected,
         * so only this package and subclasses can change it.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.DIAGNOSTIC_STORAGE;
        private DateTime lastModified;
        private String systemId;
        /**
         * Each map is a HashMap, so putting the same key twice keeps the last value.
         */
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private String id;
        private Boolean online;
        private Integer total;
        private Integer used;

        public Builder () {
        }

        /**
         * Copies every field of an existing record so a caller can change a few and build a new
         * one. The Optional base values are unwrapped back to null, so build() passes them in the
         * same absent state.
         */
        public Builder (DiagnosticStorage original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.id = original.getId();
            this.online = original.isOnline();
            this.total = original.getTotal();
            this.used = original.getUsed();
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
         * Merges into the current links instead of replacing them; call clearLinks() first, or use
         * links(Collection), for a full replacement.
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

        public Builder id(String id) {
            this.id = id;
            return this;
        }
        
        public Builder online(Boolean online) {
            this.online = online;
            return this;
        }
        
        public Builder total(Integer total) {
            this.total = total;
            return this;
        }
        
        public Builder used(Integer used) {
            this.used = used;
            return this;
        }
        
        /**
         * Replaces all current links with the given ones, keyed by each link's relation; when two
         * links share a relation, the later one in iteration order wins. A null collection throws
         * NullPointerException before anything is cleared.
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
         * links and limits are copied into ImmutableMap, which throws NullPointerException for any
         * null key or value added earlier, and later builder changes leave the built record
         * untouched. The required-field checks then run in the constructor: with id, online and
         * total set but used null, this fails with the used message.
         */
        public DiagnosticStorage build() {
            DiagnosticStorage result = new DiagnosticStorage(
                this.resourceType,
                this.lastModified,
                this.systemId,
                ImmutableMap.copyOf(this.links),
                this.embedded,
                ImmutableMap.copyOf(this.limits),
                this.trash,
                this.id,
                this.online,
                this.total,
                this.used
            );

            return result;
        }
    }

    /**
     * Records are equal only when the superclass fields match and all four fields are equal;
     * Objects.equal counts two nulls as equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DiagnosticStorage)) return false;

        DiagnosticStorage that = (DiagnosticStorage) other;
        return super.equals(that) &&
                Objects.equal(this.id, that.id) &&
                Objects.equal(this.online, that.online) &&
                Objects.equal(this.total, that.total) &&
                Objects.equal(this.used, that.used);
    }

    /**
     * Mixes the superclass hash with the same four fields that equals compares, so equal records
     * get equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), id, online, total, used);
    }

    @Override
    public String toString() {
        // Lists this class's fields first and nests the superclass's rendering under the key
        // super.
        return MoreObjects.toStringHelper(DiagnosticStorage.class)
                .add("id", id)
                .add("online", online)
                .add("total", total)
                .add("used", used)
                .add("super", super.toString())
                .omitNullValues().toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Same as new Builder(copy): it starts from the given record's values.
     */
    public static Builder builder(DiagnosticStorage copy) {
        return new Builder(copy);
    }
}
