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
 * A named time table made of weekly time ranges.
 * 
 */
public class NewTimeTable extends SerenityResource {
    
    private final String id;

    private final String name;
    
    private final ImmutableList<TimeRange> weeklyTimeRanges;
    

    /**
     * Strings defining fields within {@link NewTimeTable} objects
     */
    public static final class Field {
        
        public static final String NAME = "name";
        public static final String WEEKLY_TIME_RANGES = "weekly_time_ranges";        
    }

    /**
     * Enumeration used to provide fields for creating filters and selectors
     */
    public enum FieldEnum implements SerenityField<NewTimeTable> {
        
        NAME(Field.NAME, String.class, NewTimeTable::getName, SerenityField.ReadWriteEnum.R),
        /**
         * The type is given as ImmutableList, but the accessor returns an Optional around it, so
         * filter code that uses the accessor must unwrap the Optional itself.
         */
        WEEKLY_TIME_RANGES(Field.WEEKLY_TIME_RANGES, com.google.common.collect.ImmutableList.class, NewTimeTable::getWeeklyTimeRanges, SerenityField.ReadWriteEnum.R);
        
        private String name;
        private Class<?> type;
        private Function<NewTimeTable, Object> accessor;
        private SerenityField.ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<NewTimeTable, Object> accessor, ReadWriteEnum rw) {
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
       public Function<NewTimeTable, Object> getAccessor() {
           return this.accessor;
       }

       @Override
       public ReadWriteEnum getReadWrite() {
         return this.rw;
       }
      
    }


    @JsonCreator
    public NewTimeTable(
            @JsonProperty("_type") final ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") final DateTime lastModified,
            @JsonProperty("_system_id") final String systemId,

            @JsonProperty("_links")
            @JsonDeserialize(using=LinksDeserializer.class)
                    final ImmutableMap<SerenityRelationEnum, URI> links,

            @JsonProperty("_embedded") final Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") final ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") final Boolean trash,

            @JsonProperty("id") final String id,
            @JsonProperty(Field.NAME) final String name,
            @JsonProperty(Field.WEEKLY_TIME_RANGES) final ImmutableList<TimeRange> weeklyTimeRanges) {

        // The base constructor runs before the name check, so whatever the base constructor
        // rejects fails first and a missing name is only reported once the common fields are
        // accepted.
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);        

        // Name is the only required field; a null name fails with a NullPointerException both when
        // reading JSON and in Builder.build() if name() was never set.
        Preconditions.checkNotNull(name, "name (String) is a required field");


        this.id = id;
        this.name = name;

        // Weekly time ranges are optional and stored as given; null and an empty list are distinct
        // for equals and hashCode.
        this.weeklyTimeRanges = weeklyTimeRanges;

    }

    /**
     * The id the new time table is to have, as a core gives its recorders its own time tables'
     * ids; without one the server makes an id.
     */
    @JsonProperty("id")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getId() {
        return Optional.ofNullable(id);
    }

    /**
     * Get the name of the time table.
     * 
     * @return name of the time table as a String
     */
    @JsonProperty(Field.NAME)
    public String getName() {
        return name;
    }

    /**
     * Get the weekly time ranges of the time table
     * 
     * @return weekly time ranges 
     */
    @JsonProperty(Field.WEEKLY_TIME_RANGES)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<TimeRange>> getWeeklyTimeRanges() { 
        // A null list becomes an empty Optional; NON_EMPTY then leaves the property out of the
        // JSON, so callers never receive a null from this getter.
        return Optional.ofNullable(this.weeklyTimeRanges);
    }


    /**
     * Builder class creates {@link NewTimeTable} objects
     */
    public static class Builder {
        /**
         * Defaults to NEW_TIME_TABLE so a builder made with no arguments produces this _type; the
         * copying constructor takes the original's type instead.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.NEW_TIME_TABLE;
        private DateTime lastModified;
        private String systemId;

        private Map<SerenityRelationEnum, URI> links = new HashMap<>();

        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();

        private Map<String, SerenityResource> limits = new HashMap<>();

        private Boolean trash;

        private String id;

        private String name;

        private ImmutableList<TimeRange> weeklyTimeRanges;


        public Builder() {

        }

        /**
         * Create a builder from an existing {@link NewTimeTable}
         * 
         * @param original Original NewTimeTable to base builder upon
         */
        public Builder(final NewTimeTable original) {

            this.resourceType = original.getResourceType();
            // Optional values are turned back into null, matching what the constructor expects for
            // absent fields, so an unchanged copy builds an equal object.
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);

            // The entries are copied into this builder's own maps, so edits made through the
            // builder leave the original time table untouched.
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());

            this.trash = original.isTrash().orElse(null);

            this.id = original.getId().orElse(null);
            this.name = original.getName();

            this.weeklyTimeRanges = original.getWeeklyTimeRanges().orElse(null);
        }

        /**
         * This is protected, so only subclasses and classes in the same package can change the
         * _type this builder produces.
         */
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
         * @param links Map of {@link SerenityRelationEnum} to HREF {@link URI}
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
         * @param k embedded entity key
         * @param v embedded entity value
         * @return this builder for chaining
         */
        public Builder addEmbedded(SerenityRelationEnum k, SerenityResource v) {
            this.embedded.put(k, v);
            return this;
        }

        /**
         * Add all embedded pairs in a Map to this object
         * 
         * @param embedded embedded entities to add
         * @return this builder for chaining
         */
        public Builder addEmbedded(Map<SerenityRelationEnum, SerenityResource> embedded) {
            this.embedded.putAll(embedded);
            return this;
        }

        /**
         * Remove an embedded pair from this object
         * 
         * @param embedded embedded entity key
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


        public Builder id(String id) {
            this.id = id;
            return this;
        }

        /**
         * Set the name of the new time table.
         * 
         * @param name New time table name.
         * @return this builder for chaining
         */
        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder weeklyTimeRanges(ImmutableList<TimeRange> weeklyTimeRanges) {
            this.weeklyTimeRanges = weeklyTimeRanges;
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
            // A null collection is rejected before the links are cleared, so the builder keeps its
            // current links if the call fails.
            Preconditions.checkNotNull(links);

            // Clearing first makes this a full replacement, unlike addLinks; if the same rel
            // appears twice, the last link in iteration order is kept.
            this.links.clear();

            links.forEach(link ->  {
                this.links.put(link.getRel(), link.getHref());
            });

            return this;
        }

        /**
         * Create {@link NewTimeTable} object from the builder
         * 
         * @return a populated {@link NewTimeTable} object
         */
        public NewTimeTable build() {
            // ImmutableMap.copyOf freezes links and limits, and throws on any null key or value
            // added earlier; embedded is passed as the builder's mutable map, so its contents stay
            // open to change by later builder calls.
            return new NewTimeTable(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded,
                    ImmutableMap.copyOf(limits), trash, 
                    id, name, weeklyTimeRanges
            );
        }
    }


    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NewTimeTable)) {
            return false;
        }
        final NewTimeTable that = (NewTimeTable) other;
        // The instanceof check allows subclass instances to compare equal; super.equals compares
        // the shared resource fields before name and weekly time ranges.
        return super.equals(that) 
                && Objects.equal(this.id, that.id)
                && Objects.equal(this.name, that.name)
                && Objects.equal(this.weeklyTimeRanges, that.weeklyTimeRanges);
    }

    @Override
    public int hashCode() {

        // The base class hash is included so that hashCode stays consistent with equals, which
        // also calls super.equals.
        return Objects.hashCode(super.hashCode(),
                id, name, weeklyTimeRanges);
    }

    @Override
    public String toString() {
        // omitNullValues hides an unset weeklyTimeRanges rather than printing it as null.
        return MoreObjects.toStringHelper(NewTimeTable.class)
                .add("id", id)
                .add("name", name)
                .add("weeklyTimeRanges", weeklyTimeRanges)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(final NewTimeTable copy) {
        return new Builder(copy);
    }



}
