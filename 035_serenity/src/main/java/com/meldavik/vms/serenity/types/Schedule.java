/*
 * Models one schedule resource as an immutable value that Jackson builds from JSON through the
 * annotated constructor and writes back through the annotated getters. The constructor insists on
 * action, id and schedule triggers, while all-data-sources and name may be null and surface as
 * Optional. Schedule.Builder assembles or copies a whole instance. The nested Patch holds only the
 * three writable fields plus the set of field keys that were explicitly given, so a field sent as
 * null can be told apart from one not sent. FieldEnum ties each JSON name to its getter and marks
 * which fields are writable.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonAnySetter;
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
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * All five own fields are final and assigned only in the constructor. equals, hashCode and
 * toString each cover the same five fields plus the superclass state.
 */
public class Schedule extends SerenityResource {

    private final ScheduleActionEnum action;

    private final Boolean allDataSources;

    private final String id;

    private final String name;

    private final ImmutableList<ScheduleTrigger> scheduleTriggers;

    /**
     * JSON property names shared by the Jackson annotations, FieldEnum, the Patch key tracking and
     * most toString labels, so changing a value here changes the wire name in all of those places.
     */
    public static final class Field {
        public static final String ACTION = "action";
        public static final String ALL_DATA_SOURCES = "all_data_sources";
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String SCHEDULE_TRIGGERS = "schedule_triggers";
    }

    /**
     * Each constant pairs a JSON name with a declared type, a getter on Schedule and an access
     * mode. ID and SCHEDULE_TRIGGERS are read-only (R), and Patch has no setters for them. For
     * ALL_DATA_SOURCES and NAME the accessor returns an Optional rather than the raw Boolean or
     * String.
     */
    public enum FieldEnum implements SerenityField<Schedule> {
        ACTION(Field.ACTION, ScheduleActionEnum.class,
                Schedule::getAction, ReadWriteEnum.RW),
        ALL_DATA_SOURCES(Field.ALL_DATA_SOURCES, Boolean.class,
                Schedule::isAllDataSources, ReadWriteEnum.RW),
        ID(Field.ID, String.class,
                Schedule::getId, ReadWriteEnum.R),
        NAME(Field.NAME, String.class,
                Schedule::getName, ReadWriteEnum.RW),
        SCHEDULE_TRIGGERS(Field.SCHEDULE_TRIGGERS, ImmutableList.class,
                Schedule::getScheduleTriggers, ReadWriteEnum.R),
        ;
        private String name;
        private Class<?> type;
        private Function<Schedule, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<Schedule, Object> accessor, ReadWriteEnum rw) {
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
        public Function<Schedule, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * Partial update carrying the three writable fields. Each setter adds its field key, so the
     * key set, not whether a value is null, decides what counts as sent.
     */
    public static class Patch extends SerenityPatch {

        private ScheduleActionEnum action;

        private Boolean allDataSources;

        private String name;

        /**
         * Jackson's entry point: it starts with an empty key set, and each incoming JSON property
         * then passes through an annotated setter or setUnknown, which adds its key.
         */
        @JsonCreator
        protected Patch() {
            super(new HashSet<>());
        }

        /**
         * Values and keys arrive separately and nothing here checks that they agree: a key may
         * come with a null value, or a value may be passed without its key.
         */
        public Patch(Set<String> patchKeys, ScheduleActionEnum action, Boolean allDataSources, String name) {

            super(patchKeys);
            this.action = action;
            this.allDataSources = allDataSources;
            this.name = name;

        }

        /**
         * The key is added whatever the value is, so an explicit JSON null for action still counts
         * as set, which is distinct from the property being absent.
         */
        @JsonProperty(Field.ACTION)
        public Patch setAction(ScheduleActionEnum action) {
            addKey(Field.ACTION);
            this.action = action;
            return this;
        }

        @JsonProperty(Field.ALL_DATA_SOURCES)
        public Patch setAllDataSources(Boolean allDataSources) {
            addKey(Field.ALL_DATA_SOURCES);
            this.allDataSources = allDataSources;
            return this;
        }

        @JsonProperty(Field.NAME)
        public Patch setName(String name) {
            addKey(Field.NAME);
            this.name = name;
            return this;
        }

        public boolean isActionSet() {
            return isSet(Field.ACTION);
        }

        /**
         * Pairs the stored value with whether its key is present. A null value alone cannot tell
         * "sent as null" from "not sent", and the flag can.
         */
        public OptionallySet<ScheduleActionEnum> getAction() {
            return OptionallySet.of(action, isSet(Field.ACTION));
        }

        public boolean isAllDataSourcesSet() {
            return isSet(Field.ALL_DATA_SOURCES);
        }

        public OptionallySet<Boolean> isAllDataSources() {
            return OptionallySet.of(allDataSources, isSet(Field.ALL_DATA_SOURCES));
        }

        public boolean isNameSet() {
            return isSet(Field.NAME);
        }

        public OptionallySet<String> getName() {
            return OptionallySet.of(name, isSet(Field.NAME));
        }

        /**
         * Gathers keys and values before building. The value setters add their key just as Patch's
         * own setters do, while the patch-key methods change only the key set and leave values
         * alone.
         */
        public static class Builder {

            private Set<String> patchKeys = new HashSet<>();

            private ScheduleActionEnum action;

            private Boolean allDataSources;

            private String name;

            public Builder() {

            }

            /**
             * Copies the original's key set and reads each value through orElse(null), so the
             * builder starts from the same keys and values and can then be adjusted.
             */
            public Builder(Patch original) {
                addPatchKeys(original.getPatchKeys());
                action = original.getAction().orElse(null);
                allDataSources = original.isAllDataSources().orElse(null);
                name = original.getName().orElse(null);

            }

            public Builder addPatchKeys(String patchKeys) {
                this.patchKeys.add(patchKeys);
                return this;
            }

            public Builder addPatchKeys(Collection<String> patchKeys) {
                this.patchKeys.addAll(patchKeys);
                return this;
            }

            /**
             * Drops only the key and leaves the stored value in place, so build still passes that
             * value but without its key.
             */
            public Builder removePatchKeys(String patchKeys) {
                this.patchKeys.remove(patchKeys);
                return this;
            }

            public Builder clearPatchKeys() {
                this.patchKeys.clear();
                return this;
            }

            public Builder action(ScheduleActionEnum action) {
                addPatchKeys(Field.ACTION);
                this.action = action;
                return this;
            }

            public Builder allDataSources(Boolean allDataSources) {
                addPatchKeys(Field.ALL_DATA_SOURCES);
                this.allDataSources = allDataSources;
                return this;
            }

            public Builder name(String name) {
                addPatchKeys(Field.NAME);
                this.name = name;
                return this;
            }

            /**
             * Passes all three values whatever keys are present, together with this builder's key
             * set.
             */
            public Patch build() {
                return new Patch(patchKeys, action, allDataSources, name);
            }
        }

        /**
         * Compares superclass state first, then the three values. hashCode mixes the same inputs,
         * so equal patches hash alike.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Patch)) {
                return false;
            }
            Patch that = (Patch)other;
            return super.equals(that)
                    && Objects.equal(action, that.action)
                    && Objects.equal(allDataSources, that.allDataSources)
                    && Objects.equal(name, that.name);

        }

        @Override
        public int hashCode() {
            return Objects.hashCode(super.hashCode(), action, allDataSources, name);

        }

        /**
         * omitNullValues drops null fields, so a field explicitly set to null prints the same as
         * one never sent. The superclass text is appended as its own "super" entry.
         */
        @Override
        public String toString() {
            return MoreObjects.toStringHelper(Patch.class)
                    .add(Field.ACTION, action)
                    .add("allDataSources", allDataSources)
                    .add(Field.NAME, name)
                    .add("super", super.toString())
                    .omitNullValues()
                    .toString();
        }

        public static Builder builder() {
            return new Builder();
        }

        public static Builder builder(Patch copy) {
            return new Builder(copy);
        }

        /**
         * Hands all three name/value pairs to out, including null ones and ones whose key was
         * never added.
         */
        @Override
        protected void serializeHelper(BiConsumer<String, Object> out) {
            out.accept(Field.ACTION, action);
            out.accept(Field.ALL_DATA_SOURCES, allDataSources);
            out.accept(Field.NAME, name);
        }

        /**
         * An unrecognised JSON property is still recorded as a key, but its value is dropped
         * because no field holds it.
         */
        @JsonAnySetter
        protected void setUnknown(String key, Object value) {
            addKey(key);
        }

    }

    /**
     * super must run first, so the null checks follow it. A missing action, id or
     * schedule_triggers makes checkNotNull throw NullPointerException with the given message,
     * which aborts deserialization. allDataSources and name may be null.
     */
    @JsonCreator
    public Schedule(@JsonProperty("_type") ResourceTypeEnum resourceType,
                    @JsonProperty("_last_modified") DateTime lastModified,
                    @JsonProperty("_system_id") String systemId,
                    @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
                    @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                    @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                    @JsonProperty("_trash") Boolean trash,
                    @JsonProperty("action") ScheduleActionEnum action,
                    @JsonProperty("all_data_sources") Boolean allDataSources,
                    @JsonProperty("id") String id,
                    @JsonProperty("name") String name,
                    @JsonProperty("schedule_triggers") ImmutableList<ScheduleTrigger> scheduleTriggers) {

        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        Preconditions.checkNotNull(action, "action (ScheduleActionEnum) is a required field");

        this.action = action;
        this.allDataSources = allDataSources;

        Preconditions.checkNotNull(id, "id (String) is a required field");

        this.id = id;
        this.name = name;

        Preconditions.checkNotNull(scheduleTriggers, "scheduleTriggers (ImmutableList<ScheduleTrigger>) is a required field");

        this.scheduleTriggers = scheduleTriggers;

    }

    @JsonProperty(Field.ACTION)
    public ScheduleActionEnum getAction() {
        return action;
    }

    /**
     * A null value becomes Optional.empty. NON_EMPTY asks Jackson to leave the property out when
     * writing instead of emitting null.
     */
    @JsonProperty(Field.ALL_DATA_SOURCES)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isAllDataSources() {
        return Optional.ofNullable(allDataSources);
    }

    @JsonProperty(Field.ID)
    public String getId() {
        return id;
    }

    @JsonProperty(Field.NAME)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    @JsonProperty(Field.SCHEDULE_TRIGGERS)
    public ImmutableList<ScheduleTrigger> getScheduleTriggers() {
        return scheduleTriggers;
    }

    /**
     * Mutable counterpart used to assemble or copy a Schedule. resourceType defaults to SCHEDULE
     * and the collection fields start empty and non-null, so only action and id must be supplied
     * before build succeeds.
     */
    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.SCHEDULE;

        private DateTime lastModified;

        private String systemId;

        private Map<SerenityRelationEnum, URI> links = new HashMap<>();

        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();

        private Map<String, SerenityResource> limits = new HashMap<>();

        private Boolean trash;

        private ScheduleActionEnum action;

        private Boolean allDataSources;

        private String id;

        private String name;

        private List<ScheduleTrigger> scheduleTriggers = new ArrayList<>();

        public Builder() {

        }

        /**
         * Copies every field of original. Links, embedded, limits and triggers are merged into
         * this builder's fresh collections, and empty Optionals are unwrapped back to null.
         */
        public Builder(Schedule original) {
            resourceType = original.getResourceType();
            lastModified = original.getLastModified().orElse(null);
            systemId = original.getSystemId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            trash = original.isTrash().orElse(null);
            action = original.getAction();
            allDataSources = original.isAllDataSources().orElse(null);
            id = original.getId();
            name = original.getName().orElse(null);
            addScheduleTriggers(original.getScheduleTriggers());

        }

        /**
         * Protected, so callers outside this package or a subclass keep the default SCHEDULE type
         * unless they copy an existing instance.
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

        public Builder addLinks(SerenityRelationEnum k, URI v) {
            this.links.put(k, v);
            return this;
        }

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

        public Builder action(ScheduleActionEnum action) {
            this.action = action;
            return this;
        }

        public Builder allDataSources(Boolean allDataSources) {
            this.allDataSources = allDataSources;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder addScheduleTriggers(ScheduleTrigger scheduleTriggers) {
            this.scheduleTriggers.add(scheduleTriggers);
            return this;
        }

        public Builder addScheduleTriggers(Collection<ScheduleTrigger> scheduleTriggers) {
            this.scheduleTriggers.addAll(scheduleTriggers);
            return this;
        }

        /**
         * Removes only the first element equal to the argument, as List.remove(Object) does. Any
         * later duplicates stay.
         */
        public Builder removeScheduleTriggers(ScheduleTrigger scheduleTriggers) {
            this.scheduleTriggers.remove(scheduleTriggers);
            return this;
        }

        public Builder clearScheduleTriggers() {
            this.scheduleTriggers.clear();
            return this;
        }

        /**
         * Replaces rather than merges: existing links are cleared first, and when two links share
         * a rel the later one in iteration order wins. A null collection fails at once with
         * NullPointerException.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        /**
         * ImmutableMap.copyOf and ImmutableList.copyOf throw NullPointerException on any null key,
         * value or element, so a null trigger added earlier fails here. A missing action or id
         * fails in the constructor instead. embedded is passed as the builder's own HashMap, not
         * an immutable copy.
         */
        public Schedule build() {
            return new Schedule(resourceType, lastModified, systemId, ImmutableMap.copyOf(links),
                        embedded, ImmutableMap.copyOf(limits), trash, action, allDataSources, id, name,
                        ImmutableList.copyOf(scheduleTriggers));

        }
    }

    /**
     * Covers all five own fields plus superclass state. hashCode below uses the same set, which
     * keeps the two consistent.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Schedule)) {
            return false;
        }
        Schedule that = (Schedule)other;
        return super.equals(that)
                    && Objects.equal(action, that.action)
                    && Objects.equal(allDataSources, that.allDataSources)
                    && Objects.equal(id, that.id)
                    && Objects.equal(name, that.name)
                    && Objects.equal(scheduleTriggers, that.scheduleTriggers);

    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), action, allDataSources, id, name, scheduleTriggers);

    }

    /**
     * A null allDataSources or name is left out of the text rather than shown as null.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(Schedule.class)
                    .add(Field.ACTION, action)
                    .add("allDataSources", allDataSources)
                    .add(Field.ID, id)
                    .add(Field.NAME, name)
                    .add("scheduleTriggers", scheduleTriggers)
                    .add("super", super.toString())
                    .omitNullValues()
                    .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts a builder pre-filled from copy. Because Schedule is immutable, this is how a changed
     * instance is made.
     */
    public static Builder builder(Schedule copy) {
        return new Builder(copy);
    }
}
