/*
 * A Jackson-mapped event resource with required situation type, source device and time, plus
 * optional generator device, id, free-form properties and source user name. The annotated
 * constructor is the single entry point: Jackson calls it when reading JSON, and Builder.build()
 * calls it for objects made in code, so its null checks apply to both paths. The annotated getters
 * drive serialization, and they wrap optional fields in Optional. FieldEnum pairs each wire name
 * with a Java type and a getter, so other code can reach fields generically. Builder collects
 * values in mutable fields and maps, can be seeded from an existing instance, and snapshots links
 * and limits when it builds.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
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
 * Api object that represents a new event.
 */
public class NewEvent extends SerenityResource {

    /**
     * The optional fields (generatorDeviceId, id, properties, sourceUserName) may hold null. The
     * constructor guarantees that situationType, sourceDeviceId and time are non-null once an
     * instance exists.
     */
    private final String generatorDeviceId;
    private final String id;
    private final Map<String, Object> properties;
    private final String situationType;
    private final String sourceDeviceId;
    private final String sourceUserName;
    private final DateTime time;

    /**
     * These constants are the JSON property names. The constructor parameters, the getter
     * annotations and FieldEnum all read them, so changing one changes the wire name in every one
     * of those places.
     */
    public static final class Field {
        public static final String GENERATOR_DEVICE_ID = "generator_device_id";
        public static final String ID = "id";
        public static final String PROPERTIES = "properties";
        public static final String SITUATION_TYPE = "situation_type";
        public static final String SOURCE_DEVICE_ID = "source_device_id";
        public static final String SOURCE_USER_NAME = "source_user_name";
        public static final String TIME = "time";
    }

    /**
     * Each constant's accessor is the public getter, so optional fields yield an Optional, not the
     * raw value. For example, PROPERTIES reports Map.class as its type, but applying its accessor
     * returns Optional<Map<String,Object>>. Every constant is marked ReadWriteEnum.R.
     */
    public enum FieldEnum implements SerenityField<NewEvent> {
        GENERATOR_DEVICE_ID(Field.GENERATOR_DEVICE_ID, String.class, NewEvent::getGeneratorDeviceId,
            ReadWriteEnum.R),
        ID(Field.ID, String.class, NewEvent::getId, ReadWriteEnum.R),
        /**
         * The raw Map.class is used because Java has no class literal for a parameterized type.
         */
        PROPERTIES(Field.PROPERTIES, Map.class, NewEvent::getProperties, ReadWriteEnum.R),
        SITUATION_TYPE(Field.SITUATION_TYPE, String.class, NewEvent::getSituationType, ReadWriteEnum.R),
        SOURCE_DEVICE_ID(Field.SOURCE_DEVICE_ID, String.class, NewEvent::getSourceDeviceId, ReadWriteEnum.R),
        SOURCE_USER_NAME(Field.SOURCE_USER_NAME, String.class, NewEvent::getSourceUserName, ReadWriteEnum.R),
        TIME(Field.TIME, DateTime.class, NewEvent::getTime, ReadWriteEnum.R)
        ;

        private String name;
        private Class<?> type;
        private Function<NewEvent, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<NewEvent, Object> accessor, ReadWriteEnum rw) {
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
        public Function<NewEvent, Object> getAccessor() {
            return this.accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return this.rw;
        }
    };

    /**
     * Builder constructor that is use by Jackson for deserialization.
     */
    @JsonCreator
    public NewEvent(
        @JsonProperty("_type") ResourceTypeEnum resourceType,
        @JsonProperty("_last_modified") DateTime lastModified,
        @JsonProperty("_system_id") String systemId,
        @JsonProperty("_links") @JsonDeserialize(using = LinksDeserializer.class) ImmutableMap<SerenityRelationEnum,URI> links,
        @JsonProperty("_embedded") Map<SerenityRelationEnum,SerenityResource> embedded,
        @JsonProperty("_limits") ImmutableMap<String,SerenityResource> limits,
        @JsonProperty("_trash") Boolean trash,
        @JsonProperty(Field.GENERATOR_DEVICE_ID) String generatorDeviceId,
        @JsonProperty(Field.ID) String id,
        @JsonProperty(Field.PROPERTIES) Map<String, Object> properties,
        @JsonProperty(Field.SITUATION_TYPE) String situationType,
        @JsonProperty(Field.SOURCE_DEVICE_ID) String sourceDeviceId,
        @JsonProperty(Field.SOURCE_USER_NAME) String sourceUserName,
        @JsonProperty(Field.TIME) DateTime time
        ) {

        // The seven underscore-prefixed metadata properties go to the superclass first, so its
        // constructor runs before any of the null checks below.
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);

        this.generatorDeviceId = generatorDeviceId;
        this.id = id;
        // The map is stored by reference, not copied, so later changes to the caller's map show
        // through this object.
        this.properties = properties;
        // checkNotNull returns its argument when it is non-null. Otherwise it throws
        // NullPointerException with the given message, and this happens for both JSON input and
        // build().
        this.situationType = Preconditions.checkNotNull(situationType, "situationType (String) is a required field");
        this.sourceDeviceId = Preconditions.checkNotNull(sourceDeviceId, "sourceDeviceId (String) is a required field");
        this.sourceUserName = sourceUserName;
        this.time = Preconditions.checkNotNull(time, "time (DateTime) is a required field");
    }

    /**
     * The getter wraps the nullable field so callers must handle absence. NON_EMPTY asks Jackson
     * to leave out the property when there is no value.
     */
    @JsonProperty(Field.GENERATOR_DEVICE_ID)
    @JsonInclude(Include.NON_EMPTY)
    public Optional<String> getGeneratorDeviceId() {
        return Optional.ofNullable(generatorDeviceId);
    }

    @JsonProperty(Field.ID)
    @JsonInclude(Include.NON_EMPTY)
    public Optional<String> getId() {
        return Optional.ofNullable(id);
    }

    @JsonProperty(Field.PROPERTIES)
    @JsonInclude(Include.NON_EMPTY)
    public Optional<Map<String,Object>> getProperties() {
        return Optional.ofNullable(properties);
    }

    /**
     * Required fields are returned directly and carry no NON_EMPTY, so they are always written
     * out.
     */
    @JsonProperty(Field.SITUATION_TYPE)
    public String getSituationType() {
        return situationType;
    }

    @JsonProperty(Field.SOURCE_DEVICE_ID)
    public String getSourceDeviceId() {
        return sourceDeviceId;
    }

    @JsonProperty(Field.SOURCE_USER_NAME)
    @JsonInclude(Include.NON_EMPTY)
    public Optional<String> getSourceUserName() {
        return Optional.ofNullable(sourceUserName);
    }

    @JsonProperty(Field.TIME)
    public DateTime getTime() {
        return time;
    }

    /**
     * This builder is used for first time construction of a new NewEvent instance.
     */
    public static class Builder {

        /**
         * Defaults to NEW_EVENT for fresh builders. The copy constructor overwrites it with the
         * original's type.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.NEW_EVENT;
        private DateTime lastModified;
        private String systemId;
        /**
         * These are mutable working maps. In build(), links and limits are copied with
         * ImmutableMap.copyOf, which throws NullPointerException on any null key or value, so
         * addLinks(rel, null) only fails at build time.
         */
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;

        private String generatorDeviceId;
        private String id;
        private Map<String,Object> properties;
        private String situationType;
        private String sourceDeviceId;
        private String sourceUserName;
        private DateTime time;

        public Builder() { }

        /**
         * Optional getters are unwrapped with orElse(null), so a field that was absent in the
         * original stays null here. The properties map is shared with the original, not copied. A
         * null original throws NullPointerException at the first getter call.
         */
        public Builder(final NewEvent original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.generatorDeviceId = original.getGeneratorDeviceId().orElse(null);
            this.id = original.getId().orElse(null);
            this.properties = original.getProperties().orElse(null);
            this.situationType = original.getSituationType();
            this.sourceDeviceId = original.getSourceDeviceId();
            this.sourceUserName = original.getSourceUserName().orElse(null);
            this.time = original.getTime();
        }

        /**
         * This is a required field
         */
        protected Builder resourceType(final ResourceTypeEnum resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        /**
         * This is an optional field. Uses Jodatime labeled as "DateTime" for dates
         * and times.
         */
        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        /**
         * This is an optional field.
         */
        public Builder systemId(final String systemId) {
            this.systemId = systemId;
            return this;
        }

        /**
         * put replaces any URI already stored under the same relation.
         */
        public Builder addLinks(SerenityRelationEnum k, URI v) {
          this.links.put(k, v);
          return this;
        }

        /**
         * Entries in the given map overwrite existing entries that have the same relation.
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

        /**
         * Resource is flagged as trash
         */
        public Builder trash(final Boolean trash) {
            this.trash = trash;
            return this;
        }

        /**
         * The Id of device that is generating the Event.
         */
        public Builder generatorDeviceId(final String generatorDeviceId) {
            this.generatorDeviceId = generatorDeviceId;
            return this;
        }

        /**
         * Unique request identifier.
         */
        public Builder id(final String id) {
            this.id = id;
            return this;
        }

        /**
         * Any additional event properties.
         */
        public Builder properties(final Map<String,Object> properties) {
            this.properties = properties;
            return this;
        }

        /**
         * This is a required field
         */
        public Builder situationType(final String situationType) {
            this.situationType = situationType;
            return this;
        }

        /**
         * This is a required field
         */
        public Builder sourceDeviceId(final String sourceDeviceId) {
            this.sourceDeviceId = sourceDeviceId;
            return this;
        }

        public Builder sourceUserName(final String sourceUserName) {
            this.sourceUserName = sourceUserName;
            return this;
        }

        /**
         * This is a required field. Uses Jodatime labeled as "DateTime" for dates
         * and times.
         */
        public Builder time(DateTime time) {
            this.time = time;
            return this;
        }

        /**
         * Build the new NewEvent object. Requires non-null for
         * situationType, sourceDeviceId, time. All
         * other fields are optional.
         * Throws NullPointerException if the situationType, sourceDeviceId, or time is null.
         */
        public NewEvent build() {
            // Arguments are positional and must match the constructor's parameter order. Several
            // of them are Strings, so swapping two would still compile and would silently put
            // values in the wrong fields. A null situationType, sourceDeviceId or time makes the
            // constructor throw NullPointerException. Because links and limits are copied,
            // changing the builder after build() does not affect those maps in the built object.
            return new NewEvent(resourceType,
                    lastModified,
                    systemId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    generatorDeviceId,
                    id,
                    properties,
                    situationType,
                    sourceDeviceId,
                    sourceUserName,
                    time
            );
        }

        /* (non-Javadoc)
         * This method is used to clear any previous links and set the provided
         * links in the builder.
         */
        public Builder links(Collection<SerenityLink> links) {
          // The null check runs before clear(), so a null collection throws and leaves the
          // existing links untouched.
          Preconditions.checkNotNull(links);
          this.links.clear();
          // When two links share a relation, the later one wins. For example, with [(self, a),
          // (self, b)] the map ends up holding self→b.
          links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
          return this;
        }
    }

    /**
     * Test object NewEvent for equality using all fields at this level and
     * the super level.
     */
    @Override
    public boolean equals(final Object other) {
        // The identity check is a shortcut. The instanceof check also accepts subclasses and
        // rejects null.
        if (this == other) {
            return true;
        }
        if (!(other instanceof NewEvent)) {
            return false;
        }
        final NewEvent that = (NewEvent) other;
        // Base-class state is compared first, and && stops at the first mismatch. Objects.equal
        // treats two nulls as equal. The properties maps are compared by content through
        // Map.equals.
        return super.equals(that) &&
            Objects.equal(generatorDeviceId, that.generatorDeviceId ) &&
            Objects.equal(id, that.id ) &&
            Objects.equal(properties, that.properties ) &&
            Objects.equal(situationType, that.situationType ) &&
            Objects.equal(sourceDeviceId, that.sourceDeviceId ) &&
            Objects.equal(sourceUserName, that.sourceUserName ) &&
            Objects.equal(time, that.time )
            ;
    }

    /* (non-Javadoc)
     * Using the same identification as the equals method. Always include
     * super content.
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // The hash combines the superclass hash with exactly the fields that equals compares, so
        // instances that are equal produce the same hash.
        return Objects.hashCode(super.hashCode(),
                generatorDeviceId,
                id,
                properties,
                situationType,
                sourceDeviceId,
                sourceUserName,
                time
           );
    }

    /* (non-Javadoc)
     * Be sure and call the super method, omit null values and do not
     * hide long form strings.
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // omitNullValues drops unset optional fields from the output, and the superclass text
        // appears under the key "super". The properties map is printed in full.
        return MoreObjects.toStringHelper(NewEvent.class)
                .add("generatorDeviceId", generatorDeviceId)
                .add("id", id)
                .add("properties", properties)
                .add("situationType", situationType)
                .add("sourceDeviceId", sourceDeviceId)
                .add("sourceUserName", sourceUserName)
                .add("time", time)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    /**
     * Creates an empty builder to build {@link NewEvent}.
     * @return created builder
     */
    public static Builder builder() {
        // The new builder starts with resourceType NEW_EVENT, empty maps and every other field
        // null, so build() throws until situationType, sourceDeviceId and time are set.
        return new Builder();
    }

    /**
     * Creates a builder to build {@link NewEvent} and initialize it with
     * the content from the original.
     * @return created builder
     */
    public static Builder builder(NewEvent copy) {
        // Returns a builder seeded from the given instance, typically used to change a few fields
        // and build a modified instance. A null argument throws NullPointerException.
        return new Builder(copy);
    }

}
