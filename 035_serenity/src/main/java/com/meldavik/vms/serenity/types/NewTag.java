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

/**
 * A named tag referring to a list of resources
 * 
 */
public class NewTag extends SerenityResource {
    
    private final String name;
    
    private final ImmutableList<ResourceRef> resourceRefs;
    

    /**
     * Strings defining fields within {@link NewTag} objects
     */
    public static final class Field {
        
        public static final String NAME = "name";
        public static final String RESOURCE_REFS = "resource_refs";        
    }

    /**
     * Enumeration used to provide fields for creating filters and selectors
     */
    public enum FieldEnum implements SerenityField<NewTag> {
        
        NAME(Field.NAME, String.class, NewTag::getName, SerenityField.ReadWriteEnum.R),
        /**
         * The declared type is ImmutableList, but the accessor yields an Optional wrapping the
         * list, so filter code gets an Optional and not the list itself.
         */
        RESOURCE_REFS(Field.RESOURCE_REFS, com.google.common.collect.ImmutableList.class, NewTag::getResourceRefs, SerenityField.ReadWriteEnum.R);
        
        private String name;
        private Class<?> type;
        private Function<NewTag, Object> accessor;
        private SerenityField.ReadWriteEnum rw;

      FieldEnum(String name, Class<?> type, Function<NewTag, Object> accessor, SerenityField.ReadWriteEnum rw) {
        this.name = name;
        this.type = type;
        this.accessor = accessor;
        this.rw = rw;
      }

      public String getName() {
        return this.name;
      }

      public Class<?> getType() {
        return this.type;
      }

      @Override
      public Function<NewTag, Object> getAccessor() {
        return this.accessor;        
      }

      @Override
      public ReadWriteEnum getReadWrite() {
        return this.rw;
      }
      
   }


    @JsonCreator
    public NewTag(
            @JsonProperty("_type") final ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") final DateTime lastModified,
            @JsonProperty("_system_id") final String systemId,

            @JsonProperty("_links")
            @JsonDeserialize(using=LinksDeserializer.class)
                    final ImmutableMap<SerenityRelationEnum, URI> links,

            @JsonProperty("_embedded") final Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") final ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") final Boolean trash,

            @JsonProperty(Field.NAME) final String name,
            @JsonProperty(Field.RESOURCE_REFS) final ImmutableList<ResourceRef> resourceRefs) {

        // The base constructor runs before the name check, so whatever the base constructor
        // rejects fails first and a missing name is only reported once the common fields are
        // accepted.
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);        

        // Name is the only required field of this type; a null name fails here with a
        // NullPointerException, whether it comes from JSON or from Builder.build() without a
        // name() call.
        Preconditions.checkNotNull(name, "name (String) is a required field");


        this.name = name;

        // Resource refs may be null and are stored as given; a null list and an empty list are
        // different values for equals and hashCode.
        this.resourceRefs = resourceRefs;

    }

    @JsonProperty(Field.NAME)
    public String getName() {
        return name;
    }

    @JsonProperty(Field.RESOURCE_REFS)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<ResourceRef>> getResourceRefs() { 
        // Absent refs come back as an empty Optional, never null; with NON_EMPTY an empty Optional
        // is left out of the JSON, so a null list is not written back out.
        return Optional.ofNullable(this.resourceRefs);
    }


    /**
     * Builder class creates {@link NewTag} objects
     */
    public static class Builder {
        /**
         * Defaults to NEW_TAG so a builder made with no arguments produces the right _type; the
         * copying constructor takes the type from the original instead.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.NEW_TAG;
        private DateTime lastModified;
        private String systemId;

        private Map<SerenityRelationEnum, URI> links = new HashMap<>();

        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();

        private Map<String, SerenityResource> limits = new HashMap<>();

        private Boolean trash;

        private String name;

        private ImmutableList<ResourceRef> resourceRefs;


        public Builder() {

        }

        /**
         * Create a builder from an existing {@link NewTag}
         * 
         * @param original NewTag to copy values from
         */
        public Builder(final NewTag original) {

            this.resourceType = original.getResourceType();
            // Optional getters are unwrapped to null so that build() hands the constructor the
            // same absent values the original was created with.
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);

            // The maps are copied entry by entry into this builder's own HashMaps, so later add
            // and remove calls never touch the original tag.
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());

            this.trash = original.isTrash().orElse(null);

            this.name = original.getName();

            this.resourceRefs = original.getResourceRefs().orElse(null);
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

        /**
         * Add a link rel and href pair to this object
         * 
         * @param k link rel as defined by {@link SerenityRelationEnum}
         * @param v link href as a {@link URI}
         * @return this builder for chaining
         */
        public Builder addLinks(SerenityRelationEnum k, URI v) {
            this.links.put(k, v);
            return this;
        }

        /**
         * Add all link pairs in a Map to this object
         * 
         * @param links
         * @return this builder for chaining
         */
        public Builder addLinks(Map<SerenityRelationEnum, URI> links) {
            this.links.putAll(links);
            return this;
        }

        /**
         * Remove a link pair from this object
         * 
         * @param links link rel as defined by {@link SerenityRelationEnum}
         * @return this builder for chaining
         */
        public Builder removeLinks(SerenityRelationEnum links) {
            this.links.remove(links);
            return this;
        }

        /**
         * Remove all link pairs from this object
         * 
         * @return this builder for chaining
         */
        public Builder clearLinks() {
            this.links.clear();
            return this;
        }

        /**
         * Add an embedded pair to this object
         * 
         * @param k
         * @param v
         * @return this builder for chaining
         */
        public Builder addEmbedded(SerenityRelationEnum k, SerenityResource v) {
            this.embedded.put(k, v);
            return this;
        }

        /**
         * Add all embedded pairs in a Map to this object
         * 
         * @param embedded
         * @return this builder for chaining
         */
        public Builder addEmbedded(Map<SerenityRelationEnum, SerenityResource> embedded) {
            this.embedded.putAll(embedded);
            return this;
        }

        /**
         * Remove an embedded pair from this object
         * 
         * @param embedded
         * @return this builder for chaining
         */
        public Builder removeEmbedded(SerenityRelationEnum embedded) {
            this.embedded.remove(embedded);
            return this;
        }

        /**
         * Remove all embedded pairs from this object
         * 
         * @return this builder for chaining
         */
        public Builder clearEmbedded() {
            this.embedded.clear();
            return this;
        }

        /**
         * Add a limit to this object
         * 
         * @param k
         * @param v
         * @return this builder for chaining
         */
        public Builder addLimits(String k, SerenityResource v) {
            this.limits.put(k, v);
            return this;
        }

        /**
         * Add all limits in a Map to this object
         * 
         * @param limits
         * @return this builder for chaining
         */
        public Builder addLimits(Map<String, SerenityResource> limits) {
            this.limits.putAll(limits);
            return this;
        }

        /**
         * Remove a limit from this object
         * 
         * @param limits
         * @return this builder for chaining
         */
        public Builder removeLimits(String limits) {
            this.limits.remove(limits);
            return this;
        }

        /**
         * Remove all limits from this object
         * 
         * @return this builder for chaining
         */
        public Builder clearLimits() {
            this.limits.clear();
            return this;
        }

        public Builder trash(Boolean trash) {
            this.trash = trash;
            return this;
        }


        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder resourceRefs(ImmutableList<ResourceRef> resourceRefs) {
            this.resourceRefs = resourceRefs;
            return this;
        }

        /**
         * Add all links in a {@link SerenityLink} Collection to this object, replacing any values previously
         * in the links map
         * 
         * @param links A {@link SerenityLink} Collection
         * @return this builder for chaining
         */
        public Builder links(final Collection<SerenityLink> links) {
            // A null collection is rejected before clear(), so a failed call leaves the existing
            // links in place.
            Preconditions.checkNotNull(links);

            // Clearing first makes this a replacement, unlike addLinks; if two links share a rel,
            // the later one in iteration order wins.
            this.links.clear();

            links.forEach(link ->  {
                this.links.put(link.getRel(), link.getHref());
            });

            return this;
        }

        /**
         * Create {@link NewTag} object from the builder
         * 
         * @return a populated {@link NewTag} object
         */
        public NewTag build() {
            // Links and limits are frozen with ImmutableMap.copyOf, which throws on a null key or
            // value, so a null added through addLinks or addLimits only fails here; embedded is
            // passed as the builder's live HashMap.
            return new NewTag(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded,
                    ImmutableMap.copyOf(limits), trash, 
                    name, resourceRefs
            );
        }
    }


    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NewTag)) {
            return false;
        }
        final NewTag that = (NewTag) other;
        // The instanceof check lets a subclass instance compare equal to a NewTag on these fields;
        // super.equals covers the shared resource fields.
        return super.equals(that) 
                && Objects.equal(this.name, that.name)
                && Objects.equal(this.resourceRefs, that.resourceRefs);
    }

    @Override
    public int hashCode() {

        // The base hash is folded in first so that objects equal under equals, which includes
        // super.equals, also get equal hash codes.
        return Objects.hashCode(super.hashCode(),
                name, resourceRefs);
    }

    @Override
    public String toString() {
        // omitNullValues drops an absent resourceRefs entry from the text instead of printing it
        // as null.
        return MoreObjects.toStringHelper(NewTag.class)
                .add("name", name)
                .add("resourceRefs", resourceRefs)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(final NewTag copy) {
        return new Builder(copy);
    }



}
