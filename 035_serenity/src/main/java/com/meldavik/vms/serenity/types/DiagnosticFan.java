/*
 * Models one fan's diagnostic reading as an immutable resource with a required id, a required ok
 * flag and an optional rpm. Jackson builds it through the annotated constructor, which passes the
 * underscore-prefixed properties to SerenityResource and rejects a missing id or ok. FieldEnum
 * lets code look up each property's JSON name, value type, getter and read-write flag by constant.
 * Builder gathers the same values from scratch or from an existing fan, and build() calls the same
 * constructor, so its checks apply to hand-built objects too. equals, hashCode and toString
 * combine the superclass result with the three fan fields.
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
 * Serenity DiagnosticFan 
 * 
 *
 * <p>
 * DiagnosticFan:
 * <ul>
 *   <li><b>id:</b> id of the fan. 
 *   <li><b>ok:</b> Whether the fan is operating normally. 
 *   <li><b>rpm:</b> Fan speed in rotations per minute, if present. 
 * </ul>
 *
 */

public class DiagnosticFan
    extends SerenityResource
{
    /** Serenity property names. */
    public static final class Field
    {
        public static final String ID = "id";
        public static final String OK = "ok";
        public static final String RPM = "rpm";
    }

    /** Enum of fields and associated reflection information. */
    public enum FieldEnum implements SerenityField<DiagnosticFan>
    {
        /**
         * All three constants are read-only. OK uses isOk as its accessor, because that getter
         * follows the boolean naming style.
         */
        ID(Field.ID, String.class, DiagnosticFan::getId, SerenityField.ReadWriteEnum.R),
        OK(Field.OK, Boolean.class, DiagnosticFan::isOk, SerenityField.ReadWriteEnum.R),
        RPM(Field.RPM, Integer.class, DiagnosticFan::getRpm, SerenityField.ReadWriteEnum.R)
        ;

        private String name;
        private Class<?> type;
        private Function<DiagnosticFan, Object> accessor;
        private ReadWriteEnum rw;

        /**
         * Each constant's values are fixed when the enum is initialised and are only read
         * afterwards.
         */
        private FieldEnum(String name, Class<?> type, Function<DiagnosticFan, Object> accessor, ReadWriteEnum rw)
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

        public Function<DiagnosticFan, Object> getAccessor()
        {
            return accessor;
        }

        public ReadWriteEnum getReadWrite()
        {
            return rw;
        }
    }

    /**
     * id and ok are guaranteed non-null after construction, while rpm may be null.
     */
    private final String id; 
    private final Boolean ok; 
    private final Integer rpm; 

    /**
     * JSON properties missing from the input reach this constructor as null. A payload lacking id
     * or ok therefore fails with NullPointerException instead of creating a partial fan.
     */
    @JsonCreator
    public DiagnosticFan(
            @JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified,
            @JsonProperty("_system_id") String systemId,
            @JsonDeserialize(using=LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash,

            @JsonProperty(Field.ID) String id,
            @JsonProperty(Field.OK) Boolean ok,
            @JsonProperty(Field.RPM) Integer rpm
        )
    {
        // The superclass must be initialised before these local checks can run.
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        
        // For example, a builder with only ok(true) set fails here with "id (String) is a required
        // field".
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        
        // The check is on the Boolean object, so false is accepted and only a missing flag is
        // rejected.
        Preconditions.checkNotNull(ok, "ok (Boolean) is a required field");
        this.ok = ok;
        
        // rpm is optional and is stored as given.
        this.rpm = rpm;
        
    }

    /** id of the fan.  */
    @JsonProperty(Field.ID)
    public String getId()
    {
        return id;
    }

    /** Whether the fan is operating normally.  */
    @JsonProperty(Field.OK)
    public Boolean isOk()
    {
        // The value returned here is never null, since the constructor rejects null.
        return ok;
    }

    /** Fan speed in rotations per minute, if present.  */
    @JsonProperty(Field.RPM)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getRpm()
    {
        // Absent rpm becomes an empty Optional. NON_EMPTY lets Jackson leave the property out on
        // output in that case.
        return Optional.ofNullable(rpm);
    }


    /**
    * Builder for the immutable {@link DiagnosticFan}
    */
    public static class Builder
    {
        /**
         * The type defaults to DIAGNOSTIC_FAN. Only subclasses or same-package code can change it
         * through the protected setter.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.DIAGNOSTIC_FAN;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        
        private String id; 
        private Boolean ok; 
        private Integer rpm; 

        public Builder()
        {
        }
        
        /**
         * id and ok are copied directly because they are never null on a built fan. rpm and the
         * superclass optionals are unwrapped to null so that absence is preserved.
         */
        public Builder(DiagnosticFan original)
        {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            
            this.id = original.getId();
            this.ok = original.isOk();
            this.rpm = original.getRpm().orElse(null);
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
         * A second put for the same relation overwrites the first URI.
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

        /**
         * A key that is not present is simply ignored.
         */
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

        /**
         * Leaving this unset, or passing null, makes build() fail, because ok is required.
         */
        public Builder ok(Boolean ok)
        {
            this.ok = ok;
            return this;
        }

        public Builder rpm(Integer rpm)
        {
            this.rpm = rpm;
            return this;
        }

        /* 
         * Link helper
        */ 
        public Builder links(Collection<SerenityLink> links)
        {
            // A null collection fails here, before any existing link is removed.
            Preconditions.checkNotNull(links);
            // The map is cleared first, so the collection's links fully replace whatever was added
            // before.
            this.links.clear();
            // Links are keyed by rel. If two links share a rel, the last one iterated keeps its
            // href.
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        public DiagnosticFan build()
        {
            // links and limits are snapshotted with ImmutableMap.copyOf, which throws
            // NullPointerException on a null key or value. The builder can be reused after this
            // call.
            return new DiagnosticFan(
            resourceType,
            lastModified,
            systemId,
            ImmutableMap.copyOf(links),
            embedded,
            ImmutableMap.copyOf(limits),
            trash,
            id,
            ok,
            rpm
            );
         }
    }

    @Override
    public boolean equals(Object other)
    {

        if (this == other)
        {
            return true;
        }

        if (!(other instanceof DiagnosticFan))
        {
            return false;
        }

        DiagnosticFan that = (DiagnosticFan) other;

        // Fans are equal when the superclass state, id, ok and rpm all match. Two fans that both
        // lack rpm compare equal on that field.
        return super.equals(that) 
        && 
            Objects.equal(this.id, that.id)
        && 
            Objects.equal(this.ok, that.ok)
        && 
            Objects.equal(this.rpm, that.rpm)
        ;
    }
    
    @Override
    public int hashCode()
    {
        // This hashes exactly the fields equals compares, plus the superclass hash, so hash-based
        // collections behave consistently.
        return java.util.Objects.hash(super.hashCode()
        , id 
        , ok 
        , rpm 
        );
    }

    @Override
    public String toString()
    {
        // Null entries are skipped, so a fan without rpm prints only id, ok and the superclass
        // text.
        return MoreObjects.toStringHelper(DiagnosticFan.class)
        .add(Field.ID, id)
        .add(Field.OK, ok)
        .add(Field.RPM, rpm)
        .add("super", super.toString())
        .omitNullValues()
        .toString();
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Copies the given fan into a new builder, for example to change rpm and then call build() for
     * a new instance.
     */
    public static Builder builder(DiagnosticFan copy)
    {
        return new Builder(copy);
    }
}
