/*
 * Models a collection of relay outputs: a required immutable list of RelayOutput items and an
 * optional collection header, on top of the common envelope handled by SerenityResource. Jackson
 * creates it through the annotated constructor. Builder gathers items in a mutable list and, when
 * no header was given, derives one from the item count before calling that same constructor.
 * FieldEnum marks both fields read-only.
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
 * Class RelayOutputs for type relay_outputs
 */
public  class RelayOutputs extends SerenityResource
{
    /**
     * Field mapping for Java field names to Serenity JSON field names.
     */
    public final static class Field
    {
        /**
         * Key constants matching the names used in FieldEnum and in the JSON annotations.
         */
        public final static String COLLECTION_HEADER = "collection_header";
        public final static String RELAY_OUTPUTS = "relay_outputs";
    }

    /**
     * Serenity JSON field names with metadata.
     */
    public enum FieldEnum implements SerenityField<RelayOutputs> {
    
        /**
         * Both fields are read-only; RELAY_OUTPUTS records the raw ImmutableList class, so this
         * metadata does not carry the element type.
         */
        COLLECTION_HEADER("collection_header", CollectionHeader.class, RelayOutputs::getCollectionHeader, ReadWriteEnum.R),
        RELAY_OUTPUTS("relay_outputs", ImmutableList.class, RelayOutputs::getRelayOutputs, ReadWriteEnum.R);
        

        private String name;
        private Class<?> type;
        private Function<RelayOutputs, Object> accessor;
        private ReadWriteEnum rw;

        private FieldEnum(String name, Class<?> type, Function<RelayOutputs, Object> accessor, ReadWriteEnum rw)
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
        public Function<RelayOutputs, Object> getAccessor()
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
     * relayOutputs is never null after construction, though it may be empty; collectionHeader may
     * be null when the JSON had none.
     */
    private final CollectionHeader collectionHeader;
    private final ImmutableList<RelayOutput> relayOutputs;


    @JsonCreator
    public RelayOutputs(@JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified, 
            @JsonProperty("_system_id") String systemId,
            @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum,URI> links,
            @JsonProperty("_embedded") Map<SerenityRelationEnum,SerenityResource> embedded, 
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash, 
             @JsonProperty("collection_header") 
             CollectionHeader collectionHeader,
             @JsonProperty("relay_outputs") 
             ImmutableList<RelayOutput> relayOutputs) { 
        super (resourceType, lastModified, systemId, links, embedded, limits, trash);


        this.collectionHeader = collectionHeader;

        // A missing relay_outputs property, or a null list from a caller, throws
        // NullPointerException with this message.
        this.relayOutputs = Preconditions.checkNotNull(relayOutputs, "relayOutputs (ImmutableList<RelayOutput>) is a required field");
 
    }

    
        @JsonProperty("collection_header") @JsonInclude(JsonInclude.Include.NON_EMPTY)
        public Optional<CollectionHeader> getCollectionHeader() { return Optional.ofNullable(collectionHeader); }
    
        /**
         * Unlike the header, this property has no inclusion rule, so an empty list is not
         * suppressed by an annotation here.
         */
        @JsonProperty("relay_outputs") 
        public ImmutableList<RelayOutput> getRelayOutputs() { return relayOutputs; }
    



    /**
     * Builder for immutable RelayOutputs instances.
     * Instances of this class are mutable.
     */
    public static class Builder
    {
        /**
         * Defaults to RELAY_OUTPUTS; only this package and subclasses can change it.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.RELAY_OUTPUTS;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum,URI> links = new HashMap<>();
        private Map<SerenityRelationEnum,SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        
        private CollectionHeader collectionHeader;
        /**
         * An ArrayList, so items keep insertion order and duplicates are allowed.
         */
        private List<RelayOutput> relayOutputs = new ArrayList<>();
        

        public Builder()
        {
        }

        /**
         * Copies the original's header too, so adding items here does not update totalItems. For
         * example, copying a two-item collection, adding one item and building still gives
         * totalItems 2 unless collectionHeader(null) is called first.
         */
        public Builder(RelayOutputs original)
        {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);

            this.collectionHeader = original.getCollectionHeader().orElse(null);
            addRelayOutputs(original.getRelayOutputs());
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
            this.links.put(k, v);
            return this;
        }

        public Builder addLinks(Map<SerenityRelationEnum,URI> links)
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

        public Builder addEmbedded(Map<SerenityRelationEnum,SerenityResource> embedded)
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

        public Builder addLimits(Map<String,SerenityResource> limits)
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
        
        public Builder collectionHeader(CollectionHeader collectionHeader)
        {
            this.collectionHeader = collectionHeader;
            return this;
        }

        public Builder addRelayOutputs(RelayOutput relayOutputs)
        {
            this.relayOutputs.add(relayOutputs);
            return this;
        }
        public Builder addRelayOutputs(Collection<RelayOutput> relayOutputs)
        {
            this.relayOutputs.addAll(relayOutputs);
            return this;
        }
        /**
         * List.remove drops only the first element equal under RelayOutput.equals and leaves any
         * later duplicates.
         */
        public Builder removeRelayOutputs(RelayOutput relayOutputs)
        {
            this.relayOutputs.remove(relayOutputs);
            return this;
        }
        public Builder clearRelayOutputs()
        {
            this.relayOutputs.clear();
            return this;
        }


        /**
         * Replaces all links, with a later link winning on a shared rel; a null collection throws
         * before the old links are cleared.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
    
            this.links.clear(); // Clear out old values
    
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }


        public RelayOutputs build()
        {
            // The default header is kept in a local, so the builder's field stays null and each
            // build() recomputes it from the current list: three items give totalItems 3 and
            // startIndex 0, and after a fourth is added the next build gives 4.
            CollectionHeader collectionHeader = this.collectionHeader;
            if (collectionHeader == null) {
                collectionHeader = CollectionHeader.builder().totalItems(relayOutputs.size()).startIndex(0).build();
            }
            // ImmutableList.copyOf and ImmutableMap.copyOf throw NullPointerException on a null
            // item, key or value, for example after addRelayOutputs(null).
            return new RelayOutputs(resourceType, 
                    lastModified, 
                    systemId, 
                    ImmutableMap.copyOf(links), 
                    embedded, 
                    ImmutableMap.copyOf(limits), 
                    trash, 
                collectionHeader,
                ImmutableList.copyOf(relayOutputs)
            );
        }
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other) return true;

        if (!(other instanceof RelayOutputs)) return false;

        RelayOutputs that = (RelayOutputs) other;

        return super.equals(that)
               && Objects.equal(collectionHeader, that.collectionHeader)
               && Objects.equal(relayOutputs, that.relayOutputs);
    }

    /**
     * Hashes the parent state, header and list, the same parts that equals compares; both depend
     * on item order.
     */
    @Override
    public int hashCode()
    {
        return Objects.hashCode(super.hashCode()
                                ,collectionHeader
                                ,relayOutputs
        );
    }

    @Override
    public String toString()
    {
        // A null header is left out of the text, but every item in the list is printed.
        return MoreObjects.toStringHelper(RelayOutputs.class)
                                  .add("collectionHeader", collectionHeader)
                                  .add("relayOutputs", relayOutputs)
                          .add("super", super.toString())
                          .omitNullValues()
                          .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(RelayOutputs copy) {
        return new Builder(copy);
    }
}
