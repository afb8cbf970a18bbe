/*
 * Models a collection of rules as an immutable resource made of the common SerenityResource
 * fields, an optional collection header and a required, non-null list of Rule values. Jackson
 * builds instances through the annotated constructor. The nested Builder collects rules in a
 * mutable list, and its build method freezes them into an ImmutableList and derives a header from
 * the rule count when none was set. FieldEnum lets generic code read both fields by JSON name.
 * equals, hashCode and toString combine the superclass result with the header and the rule list.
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 *  Rules resource
 */
public class Rules extends SerenityResource
{
    /**
     * May be null after deserialization, because nothing fills it in on that path; the Builder
     * path always passes a header, derived if none was set.
     */
    private final CollectionHeader collectionHeader;
    /**
     * Never null once constructed, since the constructor rejects null; the getter therefore
     * returns it directly instead of wrapping it in an Optional.
     */
    private final ImmutableList<Rule> rules;

    public static final class Field
    {
        public static final String COLLECTION_HEADER = "collection_header";
        public static final String RULES = "rules";
    }

    /**
     * Enumeration containing all fields in this collection.
     */
    public enum FieldEnum
    implements SerenityField<Rules>
    {
        COLLECTION_HEADER(Field.COLLECTION_HEADER, CollectionHeader.class, Rules::getCollectionHeader, ReadWriteEnum.R),
        /**
         * Registered with the raw ImmutableList.class because a class literal cannot carry the
         * Rule type argument. Its accessor returns the list itself, while the COLLECTION_HEADER
         * accessor returns an Optional.
         */
        RULES(Field.RULES, ImmutableList.class, Rules::getRules, ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<Rules, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<Rules, Object> accessor, ReadWriteEnum rw)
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
        public Function<Rules, Object> getAccessor()
        {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite()
        {
            return rw;
        }
    }

    @JsonCreator
    public Rules(@JsonProperty("_type") ResourceTypeEnum resourceType,
                       @JsonProperty("_last_modified") DateTime lastModified,
                       @JsonProperty("_system_id") String systemId,
                       @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
                       @JsonProperty("_embedded") Map<SerenityRelationEnum,SerenityResource> embedded,
                       @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                       @JsonProperty("_trash") Boolean trash,
                       @JsonProperty(Field.COLLECTION_HEADER) CollectionHeader collectionHeader,
                       @JsonProperty(Field.RULES) ImmutableList<Rule> rules)
    {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.collectionHeader = collectionHeader;
        // Construction throws NullPointerException with this message when rules is null, so JSON
        // without a rules property cannot produce a Rules; an empty array is accepted.
        this.rules = Preconditions.checkNotNull(rules, "rules (ImmutableList<Rule>) is a required field");
    }

    /**
     * The collectionHeader property helps navigate the collection.
     *
     * @return The value, or empty if not present
     */
    @JsonProperty(Field.COLLECTION_HEADER)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<CollectionHeader> getCollectionHeader()
    {
        return Optional.ofNullable(collectionHeader);
    }

    /**
     * The set of rules.
     *
     * @return The rules
     */
    @JsonProperty(Field.RULES)
    public ImmutableList<Rule> getRules()
    {
        return rules;
    }

    /**
     * Builder for Rules objects.
     */
    public static class Builder
    {
        /**
         * Defaults to RULES so a plain builder produces the right _type.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.RULES;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private CollectionHeader collectionHeader;
        /**
         * Mutable and ordered, and duplicates are kept; build copies it, so the builder can keep
         * changing after build.
         */
        private List<Rule> rules = new ArrayList<>();

        public Builder()
        {

        }

        /**
         * The original's header is copied along with its rules, so it stops matching the rule
         * count if rules are then added or removed. For example, copying 3 rules with totalItems 3
         * and adding one gives 4 rules but totalItems 3; calling collectionHeader(null) before
         * build makes build derive totalItems 4 instead.
         */
        public Builder(Rules original) 
        {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.collectionHeader = original.getCollectionHeader().orElse(null);
            // getRules never returns null, so the addAll call here always has a list to copy.
            this.addRules(original.getRules());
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

        public Builder collectionHeader(CollectionHeader collectionHeader) 
        {
            this.collectionHeader = collectionHeader;
            return this;
        }

        /**
         * Appends at the end; adding the same rule twice stores it twice, and both copies count
         * toward a derived totalItems.
         */
        public Builder addRules(Rule rules) 
        {
            this.rules.add(rules);
            return this;
        }
        /**
         * Appends in the argument's iteration order.
         */
        public Builder addRules(Collection<Rule> rules) 
        {
            this.rules.addAll(rules);
            return this;
        }
        /**
         * List.remove(Object) drops only the first element equal to the argument; later duplicates
         * stay, and a rule that is not in the list leaves it unchanged.
         */
        public Builder removeRules(Rule rules) 
        {
            this.rules.remove(rules);
            return this;
        }
        public Builder clearRules(){
            this.rules.clear();
            return this;
        }

        /**
         * @param links collection of links to be fed into the builder
         * @return updated Builder
         */
        public Builder links(Collection<SerenityLink> links) {
            // Replaces rather than merges: a null collection throws at once, the map is cleared,
            // and a later link with the same relation overwrites an earlier one.
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> {
                URI uri = this.links.put(link.getRel(), link.getHref());
            });
            return this;
        }

        /**
         * Build new Rules instance
         * @return Rules instance
         */
        public Rules build()
        {
            // Without an explicit header, derive one from the current rule count
            CollectionHeader collectionHeader = this.collectionHeader;
            if (collectionHeader == null) {
                // The derived header assumes the whole list is on one page starting at index 0.
                // For example, three added rules give totalItems 3 and startIndex 0.
                collectionHeader = CollectionHeader.builder()
                                                   .totalItems(this.rules.size())
                                                   .startIndex(0)
                                                   .build();
            }
            // ImmutableList.copyOf throws NullPointerException on a null element, so a null passed
            // to addRules fails here rather than when it was added; ImmutableMap.copyOf likewise
            // rejects null link or limit values.
            return new Rules(resourceType, lastModified, systemId,
                               ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash, collectionHeader, ImmutableList.copyOf(rules));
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
        if (!(other instanceof Rules)) 
        {
            return false;
        }
        Rules that = (Rules) other;
        // ImmutableList equality is element by element in order, so the same rules in a different
        // order make two collections unequal.
        return super.equals(that) &&
            Objects.equal(this.collectionHeader, that.collectionHeader) &&
            Objects.equal(this.rules, that.rules);
    }

    /**
     * Hash code that uses instance data, not object identity
     */
    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal collections hash alike.
        return Objects.hashCode(super.hashCode(), collectionHeader, rules);
    }

    /**
     * User-friendly descriptor of this rules collection
     */
    @Override
    public String toString() {
        // Only a null header is left out; rules is never null, so every rule in the collection
        // always appears in the output.
        return MoreObjects.toStringHelper(Rules.class)
            .add("collectionHeader", collectionHeader)
            .add("rules", rules)
            .add("super", super.toString())
            .omitNullValues()
            .toString();
    }

    /**
     * Creates a Builder object to assist in the construction of a Rules object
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
    public static Builder builder(Rules copy) 
    {
        // Shorthand for the copying Builder constructor; the collection passed in is only read.
        return new Builder(copy);
    }

}
