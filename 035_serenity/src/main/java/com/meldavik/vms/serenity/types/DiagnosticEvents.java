/*
 * Models the event-processing rate reported by diagnostics as an immutable resource whose only
 * local property, event_rate, is optional. Jackson builds it through the annotated constructor,
 * which passes the underscore-prefixed properties to SerenityResource. FieldEnum gives code the
 * JSON name, type, getter and read-write flag of that one property. Builder collects the values in
 * mutable form, either from scratch or from an existing instance, and build() calls the same
 * constructor. equals, hashCode and toString each combine the superclass result with eventRate.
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
 * Serenity DiagnosticEvents 
 * 
 *
 * <p>
 * DiagnosticEvents:
 * <ul>
 *   <li><b>event_rate:</b> Rate of events being processed on the VMS. 
 * </ul>
 *
 */

public class DiagnosticEvents
    extends SerenityResource
{
    /** Serenity property names. */
    public static final class Field
    {
        public static final String EVENT_RATE = "event_rate";
    }

    /** Enum of fields and associated reflection information. */
    public enum FieldEnum implements SerenityField<DiagnosticEvents>
    {
        /**
         * The only constant is read-only. Its accessor is the getter below, so it returns the same
         * value that getter returns.
         */
        EVENT_RATE(Field.EVENT_RATE, Integer.class, DiagnosticEvents::getEventRate, SerenityField.ReadWriteEnum.R)
        ;

        private String name;
        private Class<?> type;
        private Function<DiagnosticEvents, Object> accessor;
        private ReadWriteEnum rw;

        private FieldEnum(String name, Class<?> type, Function<DiagnosticEvents, Object> accessor, ReadWriteEnum rw)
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

        public Function<DiagnosticEvents, Object> getAccessor()
        {
            return accessor;
        }

        public ReadWriteEnum getReadWrite()
        {
            return rw;
        }
    }

    /**
     * May be null, since the constructor sets it without a check. The getter exposes it as an
     * Optional.
     */
    private final Integer eventRate; 

    /**
     * No local property is required, so any payload the superclass accepts produces an instance,
     * including one with no event_rate.
     */
    @JsonCreator
    public DiagnosticEvents(
            @JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified,
            @JsonProperty("_system_id") String systemId,
            @JsonDeserialize(using=LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash,

            @JsonProperty(Field.EVENT_RATE) Integer eventRate
        )
    {
        // The superclass is initialised before the local field, as Java requires.
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        
        this.eventRate = eventRate;
    }

    /** Rate of events being processed on the VMS.  */
    @JsonProperty(Field.EVENT_RATE)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getEventRate()
    {
        // The NON_EMPTY annotation lets Jackson leave the property out when the value counts as
        // empty, so a missing rate is not written back as an explicit value.
        return Optional.ofNullable(eventRate);
    }


    /**
    * Builder for the immutable {@link DiagnosticEvents}
    */
    public static class Builder
    {
        /**
         * The builder starts with the DIAGNOSTIC_EVENTS type, so a plain builder().build() yields
         * an instance of the right resource type with every other value null or empty.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.DIAGNOSTIC_EVENTS;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        
        private Integer eventRate; 

        public Builder()
        {
        }
        
        /**
         * Each Optional getter is unwrapped to null, so absence carries over to the copy
         * unchanged. The maps are merged into this builder's own HashMaps through the add methods.
         */
        public Builder(DiagnosticEvents original)
        {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            
            this.eventRate = original.getEventRate().orElse(null);
        }

        /**
         * Protected, so only subclasses or code in this package can override the default type.
         */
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
         * A repeated relation key replaces the earlier URI.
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
         * Removing a key that is not present changes nothing.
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
        
        /**
         * Passing null clears a previously set rate, and the built object will then report an
         * empty Optional.
         */
        public Builder eventRate(Integer eventRate)
        {
            this.eventRate = eventRate;
            return this;
        }

        /* 
         * Link helper
        */ 
        public Builder links(Collection<SerenityLink> links)
        {
            // A null collection throws NullPointerException here, leaving the current links
            // untouched.
            Preconditions.checkNotNull(links);
            // The map is emptied before refilling, so this call replaces all links rather than
            // adding to them.
            this.links.clear();
            // A later link with an already-seen rel overwrites the earlier one.
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        public DiagnosticEvents build()
        {
            // ImmutableMap.copyOf snapshots links and limits at this moment, so the builder stays
            // usable for further builds. Guava's copyOf rejects null keys or values with
            // NullPointerException.
            return new DiagnosticEvents(
            resourceType,
            lastModified,
            systemId,
            ImmutableMap.copyOf(links),
            embedded,
            ImmutableMap.copyOf(limits),
            trash,
            eventRate
            );
         }
    }

    /**
     * Equality requires equal superclass state and an equal eventRate. Objects.equal treats two
     * null rates as equal.
     */
    @Override
    public boolean equals(Object other)
    {

        if (this == other)
        {
            return true;
        }

        if (!(other instanceof DiagnosticEvents))
        {
            return false;
        }

        DiagnosticEvents that = (DiagnosticEvents) other;

        return super.equals(that) 
        && 
            Objects.equal(this.eventRate, that.eventRate)
        ;
    }
    
    @Override
    public int hashCode()
    {
        // This hashes the superclass hash together with eventRate, which matches what equals
        // compares.
        return java.util.Objects.hash(super.hashCode()
        , eventRate 
        );
    }

    @Override
    public String toString()
    {
        // With omitNullValues, a null rate is omitted from the output. The label is the Java name
        // eventRate rather than the JSON key event_rate.
        return MoreObjects.toStringHelper(DiagnosticEvents.class)
        .add("eventRate", eventRate)
        .add("super", super.toString())
        .omitNullValues()
        .toString();
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Starts a builder pre-filled from the given instance, so a changed copy can be made without
     * touching the original.
     */
    public static Builder builder(DiagnosticEvents copy)
    {
        return new Builder(copy);
    }
}
