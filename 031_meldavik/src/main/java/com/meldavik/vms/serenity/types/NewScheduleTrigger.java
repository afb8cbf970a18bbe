/*
 * Holds one scheduled recording trigger as a JSON resource. Jackson builds it through the
 * @JsonCreator constructor and writes it back through the annotated Optional getters, which leave
 * out unset fields. The Builder gathers values, either from scratch or copied from an existing
 * instance, and build() passes them to that same constructor, so both paths produce identical
 * objects. FieldEnum exposes each field's JSON name, type and getter for generic access.
 * Construction applies no range checks; callers must call validate() to reject out-of-range ids,
 * timings and timetable references.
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
import com.meldavik.vms.serenity.validation.SerenityPreconditions;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * Any of these fields may be null, meaning the value was not set; the getters expose that as an
 * empty Optional instead of null.
 */
public class NewScheduleTrigger extends SerenityResource {
    private final String event;
    private final Map<String, Object> eventProperties;
    private final RecordFramerateEnum framerate;
    private final String id;
    private final Integer postTrigger;
    private final Integer preTrigger;
    private final Integer timeout;
    private final String timetableId;
    private final String eventInactive;

    /**
     * JSON property names, shared by the constructor and getter annotations, FieldEnum, toString
     * labels and the field names passed to the validate() checks, so renaming one here changes all
     * of them together.
     */
    public static final class Field {
        public static final String EVENT = "event";
        public static final String EVENT_PROPERTIES = "event_properties";
        public static final String FRAMERATE = "framerate";
        public static final String ID = "id";
        public static final String POST_TRIGGER = "post_trigger";
        public static final String PRE_TRIGGER = "pre_trigger";
        public static final String TIMEOUT = "timeout";
        public static final String TIMETABLE_ID = "timetable_id";
        public static final String EVENT_INACTIVE = "event_inactive";
    }

    /**
     * Every entry is marked read-only (R). Each accessor returns the getter's Optional wrapper,
     * not the raw field value, so generic code reading a field through getAccessor() must unwrap
     * it. EVENT_PROPERTIES reports the raw Map.class as its type, without key or value types.
     */
    public enum FieldEnum implements SerenityField<NewScheduleTrigger> {
        EVENT(Field.EVENT, String.class, NewScheduleTrigger::getEvent, SerenityField.ReadWriteEnum.R),
        EVENT_PROPERTIES(Field.EVENT_PROPERTIES, Map.class, NewScheduleTrigger::getEventProperties,
                SerenityField.ReadWriteEnum.R),
        FRAMERATE(Field.FRAMERATE, RecordFramerateEnum.class, NewScheduleTrigger::getFramerate,
                SerenityField.ReadWriteEnum.R),
        ID(Field.ID, String.class, NewScheduleTrigger::getId, SerenityField.ReadWriteEnum.R),
        POST_TRIGGER(Field.POST_TRIGGER, Integer.class, NewScheduleTrigger::getPostTrigger,
                SerenityField.ReadWriteEnum.R),
        PRE_TRIGGER(Field.PRE_TRIGGER, Integer.class, NewScheduleTrigger::getPreTrigger,
                SerenityField.ReadWriteEnum.R),
        TIMEOUT(Field.TIMEOUT, Integer.class, NewScheduleTrigger::getTimeout, SerenityField.ReadWriteEnum.R),
        TIMETABLE_ID(Field.TIMETABLE_ID, String.class, NewScheduleTrigger::getTimetableId,
                SerenityField.ReadWriteEnum.R),
        EVENT_INACTIVE(Field.EVENT_INACTIVE, String.class, NewScheduleTrigger::getEventInactive,
                SerenityField.ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<NewScheduleTrigger, Object> accessor;
        private SerenityField.ReadWriteEnum rw;

        /**
         * Stores the JSON name, declared type, getter reference and access mode that the
         * SerenityField methods below return unchanged.
         */
        FieldEnum(String name, Class<?> type, Function<NewScheduleTrigger, Object> accessor,
                SerenityField.ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }

        @Override
        public String getName() {
            return this.name;
        }

        @Override
        public Class<?> getType() {
            return this.type;
        }

        @Override
        public Function<NewScheduleTrigger, Object> getAccessor() {
            return this.accessor;
        }

        @Override
        public SerenityField.ReadWriteEnum getReadWrite() {
            return this.rw;
        }
    }

    /**
     * Mutable collector for a NewScheduleTrigger. Links, embedded resources and limits live in
     * HashMaps, so adding a second value for the same key replaces the first; scalar setters
     * simply overwrite.
     */
    public static class Builder {
        private ResourceTypeEnum resourceType;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private String event;
        private Map<String, Object> eventProperties;
        private RecordFramerateEnum framerate;
        private String id;
        private Integer postTrigger;
        private Integer preTrigger;
        private Integer timeout;
        private String timetableId;
        private String eventInactive;

        /**
         * A fresh builder starts with the NEW_SCHEDULE_TRIGGER resource type, empty maps and every
         * other field null.
         */
        public Builder() {
            this.resourceType = ResourceTypeEnum.NEW_SCHEDULE_TRIGGER;
        }

        /**
         * Each Optional getter is unwrapped back to null, so an unset field in the original stays
         * unset in the copy. The three maps are merged entry by entry into this builder's own
         * HashMaps, so later add or remove calls on the builder change only those HashMaps and
         * never the maps held by the original.
         */
        public Builder(NewScheduleTrigger original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElseGet(() -> null);
            this.systemId = original.getSystemId().orElseGet(() -> null);
            this.tenantId = original.getTenantId().orElseGet(() -> null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElseGet(() -> null);
            this.event = original.getEvent().orElseGet(() -> null);
            this.eventProperties = original.getEventProperties().orElseGet(() -> null);
            this.framerate = original.getFramerate().orElseGet(() -> null);
            this.id = original.getId().orElseGet(() -> null);
            this.postTrigger = original.getPostTrigger().orElseGet(() -> null);
            this.preTrigger = original.getPreTrigger().orElseGet(() -> null);
            this.timeout = original.getTimeout().orElseGet(() -> null);
            this.timetableId = original.getTimetableId().orElseGet(() -> null);
            this.eventInactive = original.getEventInactive().orElseGet(() -> null);
        }

        /**
         * Protected, so only subclasses and same-package code can change the resource type that
         * the constructors set.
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

        public Builder tenantId(String tenantId) {
            this.tenantId = tenantId;
            return this;
        }

        /**
         * A second call with the same relation overwrites the earlier URI for it.
         */
        public Builder addLinks(SerenityRelationEnum k, URI v) {
            this.links.put(k, v);
            return this;
        }

        /**
         * Merges into the existing links instead of replacing them; use clearLinks() first or
         * links(Collection) for a full replacement.
         */
        public Builder addLinks(Map<SerenityRelationEnum, URI> links) {
            this.links.putAll(links);
            return this;
        }

        /**
         * Removing a relation that is not present leaves the map unchanged.
         */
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

        /**
         * Keys are plain strings here, unlike the enum keys used for links and embedded resources.
         */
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

        public Builder event(String event) {
            this.event = event;
            return this;
        }

        public Builder eventProperties(Map<String, Object> eventProperties) {
            this.eventProperties = eventProperties;
            return this;
        }

        public Builder framerate(RecordFramerateEnum framerate) {
            this.framerate = framerate;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder postTrigger(Integer postTrigger) {
            this.postTrigger = postTrigger;
            return this;
        }

        public Builder preTrigger(Integer preTrigger) {
            this.preTrigger = preTrigger;
            return this;
        }

        public Builder timeout(Integer timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder timetableId(String timetableId) {
            this.timetableId = timetableId;
            return this;
        }

        public Builder eventInactive(String eventInactive) {
            this.eventInactive = eventInactive;
            return this;
        }

        /**
         * Replaces, not merges: existing links are cleared first, and a null collection is
         * rejected by checkNotNull before anything is cleared. If two links share a relation, the
         * later href wins; for example links with rels self/a then self/b leave only self mapped
         * to b.
         */
        public Builder links(Collection<SerenityLink> links){
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        /**
         * Links and limits are copied into ImmutableMaps, so later builder changes do not reach
         * the built object; Guava's copyOf rejects null keys or values. The embedded map is passed
         * as the builder's own HashMap, without that copy.
         */
        public NewScheduleTrigger build() {
            return new NewScheduleTrigger(
                    resourceType, lastModified, systemId, tenantId, ImmutableMap.copyOf(links), embedded, ImmutableMap
                            .copyOf(limits),
                    trash,
                    event,
                    eventProperties,
                    framerate,
                    id,
                    postTrigger,
                    preTrigger,
                    timeout,
                    timetableId,
                    eventInactive);
        }
    }

    /**
     * Jackson entry point: underscore-prefixed properties carry the base resource fields, links
     * are read by LinksDeserializer, and a property missing from the JSON arrives as null.
     */
    @JsonCreator
    public NewScheduleTrigger(
            @JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified,
            @JsonProperty("_system_id") String systemId,
            @JsonProperty("_tenant_id") String tenantId,
            @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash,
            @JsonProperty(Field.EVENT) String event,
            @JsonProperty(Field.EVENT_PROPERTIES) Map<String, Object> eventProperties,
            @JsonProperty(Field.FRAMERATE) RecordFramerateEnum framerate,
            @JsonProperty(Field.ID) String id,
            @JsonProperty(Field.POST_TRIGGER) Integer postTrigger,
            @JsonProperty(Field.PRE_TRIGGER) Integer preTrigger,
            @JsonProperty(Field.TIMEOUT) Integer timeout,
            @JsonProperty(Field.TIMETABLE_ID) String timetableId,
            @JsonProperty(Field.EVENT_INACTIVE) String eventInactive) {
        // The base fields go to SerenityResource; only the nine trigger-specific fields are stored
        // here.
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        this.event = event;
        this.eventProperties = eventProperties;
        this.framerate = framerate;
        this.id = id;
        this.postTrigger = postTrigger;
        this.preTrigger = preTrigger;
        this.timeout = timeout;
        this.timetableId = timetableId;
        this.eventInactive = eventInactive;
    }

    /**
     * Data type: String
     */
    @JsonProperty(Field.EVENT)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<String> getEvent() {
        return Optional.ofNullable(event);
    }

    /**
     * Data type: Map[String, Object]
     */
    @JsonProperty(Field.EVENT_PROPERTIES)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<Map<String, Object>> getEventProperties() {
        // With NON_EMPTY, an empty map is left out of the JSON just like an unset one, so the two
        // cannot be told apart after serialization.
        return Optional.ofNullable(eventProperties);
    }

    /**
     * Data type: RecordFramerateEnum
     */
    @JsonProperty(Field.FRAMERATE)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<RecordFramerateEnum> getFramerate() {
        return Optional.ofNullable(framerate);
    }

    /**
     * Data type: String
     */
    @JsonProperty(Field.ID)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<String> getId() {
        // An empty string is omitted on output under NON_EMPTY, the same as an unset id.
        return Optional.ofNullable(id);
    }

    /**
     * Data type: Integer
     */
    @JsonProperty(Field.POST_TRIGGER)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getPostTrigger() {
        return Optional.ofNullable(postTrigger);
    }

    /**
     * Data type: Integer
     */
    @JsonProperty(Field.PRE_TRIGGER)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getPreTrigger() {
        return Optional.ofNullable(preTrigger);
    }

    /**
     * Data type: Integer
     */
    @JsonProperty(Field.TIMEOUT)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getTimeout() {
        return Optional.ofNullable(timeout);
    }

    /**
     * Data type: String
     */
    @JsonProperty(Field.TIMETABLE_ID)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<String> getTimetableId() {
        return Optional.ofNullable(timetableId);
    }

    /**
     * (Optional) Event that ends a recording the event named in event started.
     */
    @JsonProperty(Field.EVENT_INACTIVE)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getEventInactive() {
        return Optional.ofNullable(eventInactive);
    }


    @Override
    public boolean equals(Object other) {
        // Identity short-circuit; the instanceof test also returns false for null.
        if (this == other) {
            return true;
        } else if (!(other instanceof NewScheduleTrigger)) {
            return false;
        }

        NewScheduleTrigger that = (NewScheduleTrigger) other;
        // Base fields are compared by the superclass first, then each trigger field with Guava's
        // null-safe Objects.equal, so two unset values count as equal.
        return super.equals(that)
                && Objects.equal(this.event, that.event)
                        && Objects.equal(this.eventProperties, that.eventProperties)
                        && Objects.equal(this.framerate, that.framerate)
                        && Objects.equal(this.id, that.id)
                        && Objects.equal(this.postTrigger, that.postTrigger)
                        && Objects.equal(this.preTrigger, that.preTrigger)
                        && Objects.equal(this.timeout, that.timeout)
                        && Objects.equal(this.timetableId, that.timetableId)
                        && Objects.equal(this.eventInactive, that.eventInactive);
    }

    @Override
    public int hashCode() {
        // Combines the superclass hash with exactly the fields equals compares, so equal objects
        // always produce equal hashes.
        return Objects.hashCode(super.hashCode(),
                this.event,
                this.eventProperties,
                this.framerate,
                this.id,
                this.postTrigger,
                this.preTrigger,
                this.timeout,
                this.timetableId,
                this.eventInactive);
    }

    @Override
    public String toString() {
        // omitNullValues drops unset fields from the text; labels mix JSON names (event,
        // framerate, id, timeout) with camelCase names, and the superclass's own string is
        // appended last under "super".
        return MoreObjects.toStringHelper(NewScheduleTrigger.class)
                .add(Field.EVENT, this.event)
                .add("eventProperties", this.eventProperties)
                .add(Field.FRAMERATE, this.framerate)
                .add(Field.ID, this.id)
                .add("postTrigger", this.postTrigger)
                .add("preTrigger", this.preTrigger)
                .add(Field.TIMEOUT, this.timeout)
                .add("timetableId", this.timetableId)
                .add("eventInactive", this.eventInactive)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    /**
     * Same as new Builder(): resource type preset, everything else empty.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts a builder pre-filled from an existing trigger, for changing a few fields of an
     * otherwise identical copy.
     */
    public static Builder builder(NewScheduleTrigger copy) {
        return new Builder(copy);
    }

    /**
     * Checks only id, postTrigger, preTrigger, timeout and timetableId; event, eventProperties,
     * framerate and eventInactive are not examined. Each failing check is reported with the
     * BadRequest kind and its JSON field name. For example, a preTrigger of 45 lies outside 0 to
     * 30 and fails, while a postTrigger of 45 lies within 0 to 300 and passes.
     */
    public void validate() {
        // id length is bounded between 0 and 1024 characters.
        SerenityPreconditions.checkLength(this.id, 0, 1024, Field.ID, SerenityPreconditions.BadRequest);
        SerenityPreconditions.checkValueInRange(this.postTrigger, 0, 300, Field.POST_TRIGGER,
                SerenityPreconditions.BadRequest);
        SerenityPreconditions.checkValueInRange(this.preTrigger, 0, 30, Field.PRE_TRIGGER,
                SerenityPreconditions.BadRequest);
        // timeout shares postTrigger's 0 to 300 bound, which is ten times the preTrigger limit.
        SerenityPreconditions.checkValueInRange(this.timeout, 0, 300, Field.TIMEOUT, SerenityPreconditions.BadRequest);
        // timetableId gets the same 0 to 1024 length bound as id.
        SerenityPreconditions.checkLength(this.timetableId, 0, 1024, Field.TIMETABLE_ID,
                SerenityPreconditions.BadRequest);
    }
}
