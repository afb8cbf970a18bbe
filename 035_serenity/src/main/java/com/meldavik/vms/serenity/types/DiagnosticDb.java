/*
 * Models a database operation reported by diagnostics as an immutable resource. Jackson builds it
 * through the annotated constructor, which passes the underscore-prefixed properties to
 * SerenityResource and keeps id, status and an optional progress value. FieldEnum lets code look
 * up each property's JSON name, value type, getter and read-write flag by constant. Builder
 * collects the same values in mutable form, either from scratch or copied from an existing
 * instance. Its build() calls that same constructor, so the required-field checks run for parsed
 * and hand-built objects alike. equals, hashCode and toString each combine the superclass result
 * with the three local fields.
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
 * <p/>
 * Serenity DiagnosticDb 
 * 
 *
 * <p>
 * DiagnosticDb:
 * <ul>
 *   <li><b>id:</b> id of the db operation. 
 *   <li><b>status:</b> Current status of the db operation. 
 *   <li><b>status_progress:</b> Progress of the current operation (if applicable). 
 * </ul>
 *
 */

public class DiagnosticDb
    extends SerenityResource
{
    /** Serenity property names. */
    public static final class Field
    {
        public static final String ID = "id";
        public static final String STATUS = "status";
        public static final String STATUS_PROGRESS = "status_progress";
    }

    /** Enum of fields and associated reflection information. */
    public enum FieldEnum implements SerenityField<DiagnosticDb>
    {
        /**
         * All three constants are marked R (read). The accessors are method references to the
         * getters below, so a constant's accessor returns exactly what the matching getter
         * returns.
         */
        ID(Field.ID, String.class, DiagnosticDb::getId, SerenityField.ReadWriteEnum.R),
        STATUS(Field.STATUS, DbStatusEnum.class, DiagnosticDb::getStatus, SerenityField.ReadWriteEnum.R),
        STATUS_PROGRESS(Field.STATUS_PROGRESS, Integer.class, DiagnosticDb::getStatusProgress, SerenityField.ReadWriteEnum.R)
        ;

        private String name;
        private Class<?> type;
        private Function<DiagnosticDb, Object> accessor;
        private ReadWriteEnum rw;

        /**
         * Enum constructors run once per constant at class initialisation, and nothing in the enum
         * changes these values afterwards.
         */
        private FieldEnum(String name, Class<?> type, Function<DiagnosticDb, Object> accessor, ReadWriteEnum rw)
        {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }

        public String getName()
        {
            return name;
        }

        public Class<?> getType()
        {
            return type;
        }

        public Function<DiagnosticDb, Object> getAccessor()
        {
            return accessor;
        }

        public ReadWriteEnum getReadWrite()
        {
            return rw;
        }
    }

    /**
     * After construction, id and status are non-null. statusProgress may be null, and its getter
     * turns that into an empty Optional.
     */
    private final String id; 
    private final DbStatusEnum status; 
    private final Integer statusProgress; 

    @JsonCreator
    public DiagnosticDb(
            @JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified,
            @JsonProperty("_system_id") String systemId,
            @JsonDeserialize(using=LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash,

            @JsonProperty(Field.ID) String id,
            @JsonProperty(Field.STATUS) DbStatusEnum status,
            @JsonProperty(Field.STATUS_PROGRESS) Integer statusProgress
        )
    {
        // The superclass must be initialised first, so its own handling of the shared properties
        // happens before the local required-field checks.
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        
        // Guava's checkNotNull throws NullPointerException with this message. For example,
        // building with only id("op1") set fails here on the next check with "status
        // (DbStatusEnum) is a required field".
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        
        Preconditions.checkNotNull(status, "status (DbStatusEnum) is a required field");
        this.status = status;
        
        // Progress is optional and is stored as given, with null meaning no progress is reported.
        this.statusProgress = statusProgress;
        
    }

    /** id of the db operation.  */
    @JsonProperty(Field.ID)
    public String getId()
    {
        return id;
    }

    /** Current status of the db operation.  */
    @JsonProperty(Field.STATUS)
    public DbStatusEnum getStatus()
    {
        return status;
    }

    /** Progress of the current operation (if applicable).  */
    @JsonProperty(Field.STATUS_PROGRESS)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getStatusProgress()
    {
        // Wrapping at read time keeps the field itself nullable for equals, hashCode and toString.
        // The NON_EMPTY annotation lets Jackson drop the property when the value counts as empty.
        return Optional.ofNullable(statusProgress);
    }


    /**
    * Builder for the immutable {@link DiagnosticDb}
    */
    public static class Builder
    {
        /**
         * The resource type defaults to DIAGNOSTIC_DB, so callers of the public builder never need
         * to set it. Only subclasses or same-package code can change it through the protected
         * setter.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.DIAGNOSTIC_DB;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        
        private String id; 
        private DbStatusEnum status; 
        private Integer statusProgress; 

        public Builder()
        {
        }
        
        /**
         * The copy constructor unwraps each Optional getter back to null, so a value absent on the
         * original stays absent on the copy. The three maps are merged into this builder's fresh
         * HashMaps through the add methods, so later edits touch only the builder's maps.
         */
        public Builder(DiagnosticDb original)
        {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            
            this.id = original.getId();
            this.status = original.getStatus();
            this.statusProgress = original.getStatusProgress().orElse(null);
        }

        protected Builder resourceType(ResourceTypeEnum resourceType)
        {
            this.resourceType = resourceType;
            return this;
        }

        public Builder lastModified(DateTime lastModified)
        {
            this.lastModified = lastModified;
            return this;
        }
        
        public Builder systemId(String systemId)
        {
            this.systemId = systemId;
            return this;
        }

        /**
         * HashMap.put replaces any earlier URI for the same relation, so adding a relation twice
         * keeps only the last one.
         */
        public Builder addLinks(SerenityRelationEnum k, URI v)
        {
            this.links.put(k, v);
            return this;
        }

        public Builder addLinks(Map<SerenityRelationEnum, URI> links)
        {
            this.links.putAll(links);
            return this;
        }

        /**
         * Removing a relation that is not present leaves the map unchanged.
         */
        public Builder removeLinks(SerenityRelationEnum links)
        {
            this.links.remove(links);
            return this;
        }

        public Builder clearLinks()
        {
            this.links.clear();
            return this;
        }

        public Builder addEmbedded(SerenityRelationEnum k, SerenityResource v)
        {
            this.embedded.put(k, v);
            return this;
        }

        public Builder addEmbedded(Map<SerenityRelationEnum, SerenityResource> embedded)
        {
            this.embedded.putAll(embedded);
            return this;
        }

        public Builder removeEmbedded(SerenityRelationEnum embedded)
        {
            this.embedded.remove(embedded);
            return this;
        }

        public Builder clearEmbedded()
        {
            this.embedded.clear();
            return this;
        }

        public Builder addLimits(String k, SerenityResource v)
        {
            this.limits.put(k, v);
            return this;
        }

        public Builder addLimits(Map<String, SerenityResource> limits)
        {
            this.limits.putAll(limits);
            return this;
        }

        public Builder removeLimits(String limits)
        {
            this.limits.remove(limits);
            return this;
        }

        public Builder clearLimits()
        {
            this.limits.clear();
            return this;
        }
        
        public Builder trash(Boolean trash)
        {
            this.trash = trash;
            return this;
        }
        
        public Builder id(String id)
        {
            this.id = id;
            return this;
        }

        public Builder status(DbStatusEnum status)
        {
            this.status = status;
            return this;
        }

        public Builder statusProgress(Integer statusProgress)
        {
            this.statusProgress = statusProgress;
            return this;
        }

        /* 
         * Link helper
        */ 
        public Builder links(Collection<SerenityLink> links)
        {
            // A null collection fails at once with NullPointerException, before the existing links
            // are cleared.
            Preconditions.checkNotNull(links);
            // Clearing first makes this helper replace the links instead of merging them, unlike
            // addLinks.
            this.links.clear();
            // Each link is stored under its rel. If two links share a rel, the later one in
            // iteration order wins, because put overwrites.
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        public DiagnosticDb build()
        {
            // ImmutableMap.copyOf takes a snapshot of links and limits, so the builder can keep
            // being edited and reused after build(). Guava's copyOf throws NullPointerException on
            // a null key or value. A missing id or status surfaces here as the constructor's
            // NullPointerException.
            return new DiagnosticDb(
            resourceType,
            lastModified,
            systemId,
            ImmutableMap.copyOf(links),
            embedded,
            ImmutableMap.copyOf(limits),
            trash,
            id,
            status,
            statusProgress
            );
         }
    }

    /**
     * Two objects are equal only when the superclass state and id, status and statusProgress all
     * match. Objects.equal treats two nulls as equal, so two instances without progress compare as
     * equal on that field.
     */
    @Override
    public boolean equals(Object other)
    {

        if (this == other)
        {
            return true;
        }

        if (!(other instanceof DiagnosticDb))
        {
            return false;
        }

        DiagnosticDb that = (DiagnosticDb) other;

        return super.equals(that) 
        && 
            Objects.equal(this.id, that.id)
        && 
            Objects.equal(this.status, that.status)
        && 
            Objects.equal(this.statusProgress, that.statusProgress)
        ;
    }
    
    @Override
    public int hashCode()
    {
        // The fields hashed here are the same ones equals compares, plus the superclass hash, so
        // equal objects always get equal hash codes.
        return java.util.Objects.hash(super.hashCode()
        , id 
        , status 
        , statusProgress 
        );
    }

    @Override
    public String toString()
    {
        // omitNullValues drops absent entries, so an instance without progress prints no
        // statusProgress entry at all. That entry's label is the Java field name, not the JSON key
        // status_progress.
        return MoreObjects.toStringHelper(DiagnosticDb.class)
        .add(Field.ID, id)
        .add(Field.STATUS, status)
        .add("statusProgress", statusProgress)
        .add("super", super.toString())
        .omitNullValues()
        .toString();
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * The returned builder starts as a copy of the given instance. This is the way to derive a
     * changed instance, for example copying and then calling status(...) before build().
     */
    public static Builder builder(DiagnosticDb copy)
    {
        return new Builder(copy);
    }
}
