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
 * Representation of a new schedule resource.
 */
public class NewSchedule extends SerenityResource {
    private final ScheduleActionEnum action;
    private final Boolean allDataSources;
    private final String id;
    private final String name;
    private final ImmutableList<NewScheduleTrigger> scheduleTriggers;

    /**
     * Fields associated with this type
     */
    public static final class Field {
        public static final String ACTION = "action";
        public static final String ALL_DATA_SOURCES = "all_data_sources";
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String SCHEDULE_TRIGGERS = "schedule_triggers";
    }


    /**
     * Fields values as Named Objects for easy template sharing
     */
    public enum FieldEnum implements SerenityField<NewSchedule> {
        ACTION(Field.ACTION, ScheduleActionEnum.class, NewSchedule::getAction, ReadWriteEnum.R),
        /**
         * Like ID and NAME, this accessor returns an Optional rather than the bare value, so code
         * reading fields through getAccessor() has to unwrap it.
         */
        ALL_DATA_SOURCES(Field.ALL_DATA_SOURCES, Boolean.class, NewSchedule::isAllDataSources, ReadWriteEnum.R),
        ID(Field.ID, String.class, NewSchedule::getId, ReadWriteEnum.R),
        NAME(Field.NAME, String.class, NewSchedule::getName, ReadWriteEnum.R),
        /**
         * Recorded as the raw ImmutableList class, so the element type is not available from
         * getType().
         */
        SCHEDULE_TRIGGERS(Field.SCHEDULE_TRIGGERS, ImmutableList.class, NewSchedule::getScheduleTriggers, ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<NewSchedule,Object> accessor;
        private ReadWriteEnum rw;

        <T> FieldEnum(String name, Class<?> type, Function<NewSchedule,Object> accessor,
                ReadWriteEnum rw) {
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
        public Function<NewSchedule,Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * Constructor used for json deserialization
     */
    @JsonCreator
    public NewSchedule(
            @JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified,
            @JsonProperty("_system_id") String systemId,
    @JsonDeserialize(using=LinksDeserializer.class)@JsonProperty("_links")ImmutableMap<SerenityRelationEnum, URI> links,
    @JsonProperty("_embedded")Map<SerenityRelationEnum, SerenityResource> embedded,
    @JsonProperty("_limits")ImmutableMap<String, SerenityResource> limits,
    @JsonProperty("_trash")Boolean trash,
    @JsonProperty("action") ScheduleActionEnum action,
    @JsonProperty("all_data_sources") Boolean allDataSources,
    @JsonProperty("id") String id,
    @JsonProperty("name") String name,
    @JsonProperty("schedule_triggers") ImmutableList<NewScheduleTrigger> scheduleTriggers) {

        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        // Jackson calls this constructor too, so a JSON body without "action" fails here with a
        // NullPointerException, the same as build() when action() was never called.
        this.action = Preconditions.checkNotNull(action, "action (ScheduleActionEnum) is a required field");
        this.allDataSources = allDataSources;
        this.id = id;
        this.name = name;
        // Required like action; a payload that omits "schedule_triggers" is rejected, while an
        // empty list is accepted, and build() always supplies at least an empty list.
        this.scheduleTriggers = Preconditions.checkNotNull(scheduleTriggers, "scheduleTriggers (ImmutableList<NewScheduleTrigger>) is a required field");
    }

    @JsonProperty("action")
    public ScheduleActionEnum getAction() {
        return action;
    }

    /**
     * NON_EMPTY with an Optional getter leaves the property out of the output when the value is
     * null. The field is left out entirely rather than written as null.
     */
    @JsonProperty("all_data_sources")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isAllDataSources() {
        return Optional.ofNullable(allDataSources);
    }

    @JsonProperty("id")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getId() {
        return Optional.ofNullable(id);
    }

    @JsonProperty("name")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    /**
     * Not marked NON_EMPTY, so an empty trigger list is still written as an empty array, which
     * keeps the output readable by the constructor's required check.
     */
    @JsonProperty("schedule_triggers")
    public ImmutableList<NewScheduleTrigger> getScheduleTriggers() {
        return scheduleTriggers;
    }


    /**
     * Builder to easily construct new objects
     */
    public static class Builder  {
        /**
         * Defaults to NEW_SCHEDULE, so callers normally never set the type. The protected setter
         * below exists for subclasses.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.NEW_SCHEDULE;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum,URI> links = new HashMap<>();
        private Map<SerenityRelationEnum,SerenityResource> embedded = new HashMap<>();
        private Map<String,SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private ScheduleActionEnum action;
        private Boolean allDataSources;
        private String id;
        private String name;
        /**
         * Starts empty, so build() without any trigger added still passes the required check with
         * an empty list.
         */
        private List<NewScheduleTrigger> scheduleTriggers = new ArrayList<>();

        /**
         * Creates an empty builder.
         */
        public Builder() {}

        /**
         * Copy constructor to create a builder from an existing object
         */
        public Builder(NewSchedule original){
            this.resourceType = original.getResourceType();
            // The getters return Optional, so absent values are unwrapped back to null. A builder
            // made from an object and built again without changes yields an equal object.
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            // Goes through the add methods, so the builder holds its own mutable maps instead of
            // the original's immutable ones.
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.action = original.getAction();
            this.allDataSources = original.isAllDataSources().orElse(null);
            this.id = original.getId().orElse(null);
            this.name = original.getName().orElse(null);
            // Adds rather than replaces, so the copy starts with exactly the original's triggers
            // only because the list is empty at this point.
            this.addScheduleTriggers(original.getScheduleTriggers());
        }

        /**
         * @private Don't call directly
         */
        protected Builder resourceType(ResourceTypeEnum resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        /**
         * (OPTIONAL) Defaults to null if not set.
         */
        public Builder lastModified(DateTime lastModified){
            this.lastModified = lastModified;
            return this;
        }

        /**
         * (OPTIONAL) Defaults to null if not set.
         */
        public Builder systemId(String systemId){
            this.systemId = systemId;
            return this;
        }

        /**
         * (OPTIONAL) Adds an entry to the Map
         */
        public Builder addLinks(SerenityRelationEnum k, URI v){
            // A null key or value is stored here, but ImmutableMap.copyOf in build() will then
            // throw.
            this.links.put(k, v);
            return this;
        }

        /**
         * (OPTIONAL) Defaults to an empty Map if not set.
         */
        public Builder addLinks(Map<SerenityRelationEnum,URI> links){
            // Entries with keys already present are overwritten by the incoming map.
            this.links.putAll(links);
            return this;
        }

        /**
         * (OPTIONAL) Removes an item from the Map by SerenityRelationEnum
         */
        public Builder removeLinks(SerenityRelationEnum links){
            this.links.remove(links);
            return this;
        }

        /**
         * (OPTIONAL) Clear all the data from the Map
         */
        public Builder clearLinks(){
            this.links.clear();
            return this;
        }

        /**
         * (OPTIONAL) Adds an entry to the Map
         */
        public Builder addEmbedded(SerenityRelationEnum k, SerenityResource v){
            this.embedded.put(k, v);
            return this;
        }

        /**
         * (OPTIONAL) Defaults to an empty Map if not set.
         */
        public Builder addEmbedded(Map<SerenityRelationEnum,SerenityResource> embedded){
            this.embedded.putAll(embedded);
            return this;
        }

        /**
         * (OPTIONAL) Removes an item from the Map by SerenityRelationEnum
         */
        public Builder removeEmbedded(SerenityRelationEnum embedded){
            this.embedded.remove(embedded);
            return this;
        }

        /**
         * (OPTIONAL) Clear all the data from the Map
         */
        public Builder clearEmbedded(){
            this.embedded.clear();
            return this;
        }

        /**
         * (OPTIONAL) Adds an entry to the Map
         */
        public Builder addLimits(String k, SerenityResource v){
            // Same as links: a null key or value is held until build(), where ImmutableMap.copyOf
            // rejects it.
            this.limits.put(k, v);
            return this;
        }

        /**
         * (OPTIONAL) Defaults to an empty Map if not set.
         */
        public Builder addLimits(Map<String,SerenityResource> limits){
            this.limits.putAll(limits);
            return this;
        }

        /**
         * (OPTIONAL) Removes an item from the Map by String
         */
        public Builder removeLimits(String limits){
            this.limits.remove(limits);
            return this;
        }

        /**
         * (OPTIONAL) Clear all the data from the Map
         */
        public Builder clearLimits(){
            this.limits.clear();
            return this;
        }

        /**
         * (OPTIONAL) Defaults to null if not set.
         */
        public Builder trash(Boolean trash){
            this.trash = trash;
            return this;
        }

        /**
         * (REQUIRED) Must be set before build().
         */
        public Builder action(ScheduleActionEnum action){
            this.action = action;
            return this;
        }

        /**
         * (OPTIONAL) Defaults to null if not set.
         */
        public Builder allDataSources(Boolean allDataSources){
            this.allDataSources = allDataSources;
            return this;
        }

        /**
         * (OPTIONAL) Defaults to null if not set.
         */
        public Builder id(String id){
            this.id = id;
            return this;
        }

        /**
         * (OPTIONAL) Defaults to null if not set.
         */
        public Builder name(String name){
            this.name = name;
            return this;
        }

        /**
         * (OPTIONAL) Defaults to an empty List if not set.
         */
        public Builder addScheduleTriggers(NewScheduleTrigger scheduleTriggers){
            // A null element is accepted here, but ImmutableList.copyOf in build() rejects nulls
            // and would then throw.
            this.scheduleTriggers.add(scheduleTriggers);
            return this;
        }

        /**
         * (OPTIONAL) Defaults to an empty List if not set.
         */
        public Builder addScheduleTriggers(Collection<NewScheduleTrigger> scheduleTriggers){
            // Appends to any triggers already present. Call clearScheduleTriggers() first to
            // replace them.
            this.scheduleTriggers.addAll(scheduleTriggers);
            return this;
        }

        /**
         * (OPTIONAL) Remove an item from the List
         */
        public Builder removeScheduleTriggers(NewScheduleTrigger scheduleTriggers){
            // Removes only the first element equal to the argument; duplicates added earlier stay.
            this.scheduleTriggers.remove(scheduleTriggers);
            return this;
        }

        /**
         * (OPTIONAL) Clear all the data from the List
         */
        public Builder clearScheduleTriggers(){
            this.scheduleTriggers.clear();
            return this;
        }

        /**
         * (OPTIONAL) Replaces all the links.
         *
         * @param links Collection of all new links
         */
        public Builder links(Collection<SerenityLink> links) {
            // Rejects a null collection before clear(), so a failed call leaves the existing links
            // in place.
            Preconditions.checkNotNull(links);
            this.links.clear();
            // Each link is stored under its rel, so two links with the same rel keep only the last
            // href. The earlier clear() makes this a full replacement rather than a merge.
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        /**
         * Build the new object with the current state
         */
        public NewSchedule build(){
            // Links, limits and schedule triggers are copied into immutable collections, so later
            // builder calls cannot change a built object. The embedded map is handed over as the
            // builder's own HashMap, so the resource and the builder share it after build().
            return new NewSchedule(
                resourceType,
                lastModified,
                systemId,
                ImmutableMap.copyOf(links),
                embedded,
                ImmutableMap.copyOf(limits),
                trash,
                action,
                allDataSources,
                id,
                name,
                ImmutableList.copyOf(scheduleTriggers));
        }
    }

    /**
     * Generated equals method
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NewSchedule)) {
            return false;
        }
        NewSchedule that = (NewSchedule) other;
        // Equality includes the inherited resource state from super, so two schedules with the
        // same fields but different links or system ids are not equal.
        return super.equals(that)
        && Objects.equal(action, that.action)
        && Objects.equal(allDataSources, that.allDataSources)
        && Objects.equal(id, that.id)
        && Objects.equal(name, that.name)
        && Objects.equal(scheduleTriggers, that.scheduleTriggers);
    }

    /**
     * Generated hashCode method
     */
    @Override
    public int hashCode() {
        // Built from the same values as equals, including super.hashCode(), so equal objects hash
        // alike.
        return Objects.hashCode(super.hashCode(), action, allDataSources, id, name, scheduleTriggers);
    }

    /**
     * Generated toString method
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(NewSchedule.class)
            .add("action", action)
            .add("allDataSources", allDataSources)
            .add("id", id)
            .add("name", name)
            .add("scheduleTriggers", scheduleTriggers)
            .add("super", super.toString())
            .omitNullValues()
            .toString();
    }

    /**
     * Static method to obtain the builder, very similar to new()
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Static method to obtain a builder using an existing NewSchedule
     */
    public static Builder builder(NewSchedule copy) {
        return new Builder(copy);
    }

}
