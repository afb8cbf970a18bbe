/*
 * Models a rule trigger as an immutable resource that adds a situation type and a list of resource
 * references to the common fields held by SerenityResource. Instances come either from Jackson,
 * through the annotated constructor that maps JSON property names onto its arguments, or from the
 * nested Builder, whose build method calls that same constructor. Both added fields may be null
 * and are exposed only as Optional values. FieldEnum lets generic code read each field by JSON
 * name without calling the getters by name. equals, hashCode and toString each combine the
 * superclass result with the two added fields.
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

public class RuleTrigger extends SerenityResource
{
    /**
     * Null when neither the JSON nor the builder supplied a situation type; getSituationType
     * reports that as an empty Optional.
     */
    private final String situationType;
    /**
     * Stored without a null check, so null stands for a list that was never supplied.
     */
    private final ImmutableList<ResourceRef> sourceRefs;

    /**
     * JSON property names used by the constructor annotations, the getter annotations and
     * FieldEnum, so changing one here changes all three together.
     */
    public static final class Field
    {
        public static final String SITUATION_TYPE = "situation_type";
        public static final String SOURCE_REFS = "source_refs";
    }

    /**
     * Enumeration containing all fields in this resource.
     */
    public enum FieldEnum
    implements SerenityField<RuleTrigger>
    {
        /**
         * Both constants are read-only, and each accessor is a getter that returns an Optional, so
         * callers of getAccessor receive an Optional rather than the raw field value.
         */
        SITUATION_TYPE(Field.SITUATION_TYPE, String.class, RuleTrigger::getSituationType, ReadWriteEnum.R),
        SOURCE_REFS(Field.SOURCE_REFS, ImmutableList.class, RuleTrigger::getSourceRefs, ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<RuleTrigger, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<RuleTrigger, Object> accessor, ReadWriteEnum rw)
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

        @Override
        public Function<RuleTrigger, Object> getAccessor()
        {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite()
        {
            return rw;
        }
    }

    /**
     * Jackson calls this constructor during deserialization, matching each argument to its named
     * JSON property; the Builder's build method also ends here. The underscore-prefixed values go
     * unchanged to SerenityResource.
     */
    @JsonCreator
    public RuleTrigger(@JsonProperty("_type") ResourceTypeEnum resourceType,
                       @JsonProperty("_last_modified") DateTime lastModified,
                       @JsonProperty("_system_id") String systemId,
                       @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
                       @JsonProperty("_embedded") Map<SerenityRelationEnum,SerenityResource> embedded,
                       @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                       @JsonProperty("_trash") Boolean trash,
                       @JsonProperty(Field.SITUATION_TYPE) String situationType,
                       @JsonProperty(Field.SOURCE_REFS) ImmutableList<ResourceRef> sourceRefs)
    {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        // Neither added field is checked, so a trigger with no situation type or no source
        // references is valid.
        this.situationType = situationType;
        this.sourceRefs = sourceRefs;
    }

    /**
     * The situation type of this trigger.
     *
     * @return The value, or empty if not present
     */
    @JsonProperty(Field.SITUATION_TYPE)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getSituationType()
    {
        // Wrapping at read time keeps the stored field nullable while callers only see an
        // Optional; NON_EMPTY asks Jackson to leave the property out when there is no value.
        return Optional.ofNullable(situationType);
    }

    /**
     * The list of references to state incorporated in this trigger.
     *
     * @return The value, or empty if not present
     */
    @JsonProperty(Field.SOURCE_REFS)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<ResourceRef>> getSourceRefs()
    {
        // An empty Optional means the list was never supplied, which differs from a present but
        // empty list.
        return Optional.ofNullable(sourceRefs);
    }

    /**
     * Builder for RuleTrigger objects.
     */
    public static class Builder
    {
        /**
         * Defaults to RULE_TRIGGER so a plain builder produces the right _type; the setter is
         * protected, so only subclasses and this package can change it.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.RULE_TRIGGER;
        private DateTime lastModified;
        private String systemId;
        /**
         * The three maps start empty and belong to the builder; the add, remove and clear methods
         * edit them in place until build runs.
         */
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private String situationType;
        private ImmutableList<ResourceRef> sourceRefs;

        public Builder()
        {

        }

        /**
         * Copies every field of an existing trigger so a caller can change a few and build a new
         * one. Map entries are copied into the builder's own HashMaps, so later edits on the
         * builder leave the original's maps untouched; absent Optional values turn back into null.
         */
        public Builder(RuleTrigger original) 
        {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.situationType = original.getSituationType().orElse(null);
            this.sourceRefs = original.getSourceRefs().orElse(null);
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

        public Builder addLinks(SerenityRelationEnum k, URI v) 
        {
            links.put(k, v);
            return this;
        }
        /**
         * Merges into the current links; an entry in the argument replaces an earlier one with the
         * same relation.
         */
        public Builder addLinks(Map<SerenityRelationEnum, URI> links) 
        {
            this.links.putAll(links);
            return this;
        }
        /**
         * Removing a relation that was never added does nothing.
         */
        public Builder removeLinks(SerenityRelationEnum links) 
        {
            this.links.remove(links);
            return this;
        }
        public Builder clearLinks(){
            this.links.clear();
            return this;
        }

        public Builder addEmbedded(SerenityRelationEnum k, SerenityResource v) 
        {
            embedded.put(k, v);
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
        public Builder clearEmbedded(){
            this.embedded.clear();
            return this;
        }

        public Builder addLimits(String k, SerenityResource v) 
        {
            limits.put(k, v);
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
        public Builder clearLimits(){
            this.limits.clear();
            return this;
        }

        public Builder trash(Boolean trash) 
        {
            this.trash = trash;
            return this;
        }

        public Builder situationType(String situationType) 
        {
            this.situationType = situationType;
            return this;
        }

        /**
         * Stored as given; because an ImmutableList cannot be altered, the builder and the built
         * trigger hold the same unchangeable list.
         */
        public Builder sourceRefs(ImmutableList<ResourceRef> sourceRefs) 
        {
            this.sourceRefs = sourceRefs;
            return this;
        }

        /**
         * @param links collection of links to be fed into the builder
         * @return updated Builder
         */
        public Builder links(Collection<SerenityLink> links) {
            // Unlike addLinks, this replaces the whole link map. A null collection throws
            // NullPointerException at once; otherwise the map is cleared and each link is put
            // under its relation, so the later of two links with the same relation wins. For
            // example, links with relations A, B, A leave two entries, with A mapped to the third
            // link's href.
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> {
                URI uri = this.links.put(link.getRel(), link.getHref());
            });
            return this;
        }

        /**
         * Build new RuleTrigger instance
         * @return RuleTrigger instance
         */
        public RuleTrigger build()
        {
            // ImmutableMap.copyOf rejects null keys and values, so a link or limit added with a
            // null value makes build throw NullPointerException. Because links and limits are
            // copied, reusing this builder after build leaves the links and limits of earlier
            // results unchanged.
            return new RuleTrigger(resourceType, lastModified, systemId,
                               ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash, situationType, sourceRefs);
        }
    }

    /**
     * Compare equality based on instance data, not object identity
     */
    @Override
    public boolean equals(Object other) 
    {
        if (this == other) 
        {
            return true;
        }
        if (!(other instanceof RuleTrigger)) 
        {
            return false;
        }
        RuleTrigger that = (RuleTrigger) other;
        // Superclass equality is checked first; Objects.equal treats two nulls as equal, so two
        // triggers that both lack a situation type can still match.
        return super.equals(that) &&
            Objects.equal(this.situationType, that.situationType) &&
            Objects.equal(this.sourceRefs, that.sourceRefs);
    }

    /**
     * Hash code that uses instance data, not object identity
     */
    @Override
    public int hashCode() {
        // Mixes the superclass hash with the same two fields that equals compares, so equal
        // triggers hash alike.
        return Objects.hashCode(super.hashCode(), situationType, sourceRefs);
    }

    /**
     * User-friendly descriptor of this rule trigger
     */
    @Override
    public String toString() {
        // omitNullValues leaves a null situationType or sourceRefs out of the output; the
        // superclass description appears under the super key.
        return MoreObjects.toStringHelper(RuleTrigger.class)
            .add("situationType", situationType)
            .add("sourceRefs", sourceRefs)
            .add("super", super.toString())
            .omitNullValues()
            .toString();
    }

    /**
     * Creates a Builder object to assist in the construction of a RuleTrigger object
     * @return new Builder object
     */
    public static Builder builder() 
    {
        return new Builder();
    }

    /**
     * Creates a Builder object containing previous resource content
     * @param copy resource whose content is copied
     * @return new Builder containing original object content
     */
    public static Builder builder(RuleTrigger copy) 
    {
        // Shorthand for the copying Builder constructor; the trigger passed in is only read.
        return new Builder(copy);
    }
}
