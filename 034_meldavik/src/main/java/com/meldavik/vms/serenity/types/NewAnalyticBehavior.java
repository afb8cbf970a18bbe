/*
 * Holds an immutable description of one analytic behavior, built on the shared SerenityResource
 * metadata. Its behavior type and object type are required. The name, id, zone, counter, enabled
 * flag, sensitivity and severity are all optional. Jackson creates instances through the annotated
 * constructor, which rejects a missing behavior or object type, and reads them back through
 * getters that wrap optional values in Optional. The nested Builder collects values from scratch
 * or copies them from an existing instance, and build calls that same constructor. Default values
 * are published through getDefaults but are never applied during construction, and range checks
 * run only when validate is called.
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
 * New Analytic Behavior
 * <p>
 * Describes an Analytic Behavior within a camera.
 * </p>
 */
public class NewAnalyticBehavior
    extends SerenityResource
{
    /**
     * the type of behavior (required)
     * 
     */
    private final AnalyticBehaviorTypeEnum behaviorType;

    /**
     * whether this behavior is enabled
     * 
     */
    private final Boolean enabled;

    /**
     * the behavior ID
     * 
     */
    private final String id;

    /**
     * the user-assigned behavior name
     * 
     */
    private final String name;

    /**
     * the object counter direction, if applicable
     * 
     */
    private final ObjectCounter objectCounter;

    /**
     * the type of object to analyze (required)
     * 
     */
    private final AnalyticObjectTypeEnum objectType;

    /**
     * description of the behavior zone, if applicable
     * 
     */
    private final ObjectZone objectZone;

    /**
     * the behavior sensitivity, 1 to 100 (Default value is 50)
     * 
     */
    private final Integer sensitivity;

    /**
     * the behavior severity, 1 to 10
     * 
     */
    private final Integer severity;

    /**
     * Default values for this object type
     * 
     */
    public final static class Defaults {

        /**
         * These defaults are exposed only through getDefaults. The constructor and Builder leave
         * enabled and sensitivity null when they are unset, so isEnabled then returns
         * Optional.empty() rather than true.
         */
        public final static Boolean ENABLED = true;

        /**
         * 50 falls inside the bounds of 1 and 100 that validate applies to sensitivity.
         */
        public final static Integer SENSITIVITY = 50;

    }

    /**
     * Field name constants
     * 
     */
    public final static class Field {

        public final static String BEHAVIOR_TYPE = "behavior_type";

        public final static String ENABLED = "enabled";

        public final static String ID = "id";

        public final static String NAME = "name";

        public final static String OBJECT_COUNTER = "object_counter";

        public final static String OBJECT_TYPE = "object_type";

        public final static String OBJECT_ZONE = "object_zone";

        public final static String SENSITIVITY = "sensitivity";

        public final static String SEVERITY = "severity";

    }

    /**
     * Enum literals for each of this class's fields
     * 
     */
    public enum FieldEnum
        implements SerenityField<NewAnalyticBehavior>
    {

        /**
         * The two required fields map to getters that return the raw enum. The other seven map to
         * Optional-returning getters, so their accessors yield Optional wrappers while getType
         * reports the unwrapped class. All nine constants carry the read-only flag R.
         */
        BEHAVIOR_TYPE(Field.BEHAVIOR_TYPE, AnalyticBehaviorTypeEnum.class, NewAnalyticBehavior::getBehaviorType, SerenityField.ReadWriteEnum.R),
        ENABLED(Field.ENABLED, Boolean.class, NewAnalyticBehavior::isEnabled, SerenityField.ReadWriteEnum.R),
        ID(Field.ID, String.class, NewAnalyticBehavior::getId, SerenityField.ReadWriteEnum.R),
        NAME(Field.NAME, String.class, NewAnalyticBehavior::getName, SerenityField.ReadWriteEnum.R),
        OBJECT_COUNTER(Field.OBJECT_COUNTER, ObjectCounter.class, NewAnalyticBehavior::getObjectCounter, SerenityField.ReadWriteEnum.R),
        OBJECT_TYPE(Field.OBJECT_TYPE, AnalyticObjectTypeEnum.class, NewAnalyticBehavior::getObjectType, SerenityField.ReadWriteEnum.R),
        OBJECT_ZONE(Field.OBJECT_ZONE, ObjectZone.class, NewAnalyticBehavior::getObjectZone, SerenityField.ReadWriteEnum.R),
        SENSITIVITY(Field.SENSITIVITY, Integer.class, NewAnalyticBehavior::getSensitivity, SerenityField.ReadWriteEnum.R),
        SEVERITY(Field.SEVERITY, Integer.class, NewAnalyticBehavior::getSeverity, SerenityField.ReadWriteEnum.R);
        private String name;
        private Class<?> type;
        private Function<NewAnalyticBehavior, Object> accessor;
        private SerenityField.ReadWriteEnum rw;

        /**
         * Enum constructors are implicitly private. Each constant's name, type, accessor and flag
         * are assigned once here and only read afterwards.
         */
        private FieldEnum(String name, Class<?> type, Function<NewAnalyticBehavior, Object> accessor, SerenityField.ReadWriteEnum rw) {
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

        public Function<NewAnalyticBehavior, Object> getAccessor() {
            return accessor;
        }

        public SerenityField.ReadWriteEnum getReadWrite() {
            return rw;
        }

    }

    /**
     * Construct a new NewAnalyticBehavior instance
     * 
     */
    @JsonCreator
    public NewAnalyticBehavior(
        @JsonProperty("_type")ResourceTypeEnum resourceType, @JsonProperty("_last_modified")DateTime lastModified, @JsonProperty("_system_id")String systemId, @JsonProperty("_tenant_id")String tenantId, @JsonDeserialize(using = LinksDeserializer.class)
        @JsonProperty("_links")ImmutableMap<SerenityRelationEnum, URI> links, @JsonProperty("_embedded")Map<SerenityRelationEnum, SerenityResource> embedded, @JsonProperty("_limits")ImmutableMap<String, SerenityResource> limits, @JsonProperty("_trash")Boolean trash, @JsonProperty("behavior_type")AnalyticBehaviorTypeEnum behaviorType, @JsonProperty("enabled")Boolean enabled, @JsonProperty("id")String id, @JsonProperty("name")String name,
        @JsonProperty("object_counter")ObjectCounter objectCounter, @JsonProperty("object_type")AnalyticObjectTypeEnum objectType, @JsonProperty("object_zone")ObjectZone objectZone, @JsonProperty("sensitivity")Integer sensitivity, @JsonProperty("severity")Integer severity)
    {
        // The superclass receives the shared metadata first, as Java requires. The null checks
        // below therefore run after that call, and a missing required value throws
        // NullPointerException with the given message.
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        // Builder.build also reaches this check, so building without ever setting behaviorType
        // fails here rather than in the builder.
        Preconditions.checkNotNull(behaviorType, "behaviorType (AnalyticBehaviorTypeEnum) is a required field");
        this.behaviorType = behaviorType;
        this.enabled = enabled;
        this.id = id;
        this.name = name;
        this.objectCounter = objectCounter;
        // objectType gets the same required-field check. Every other behavior field may be null.
        Preconditions.checkNotNull(objectType, "objectType (AnalyticObjectTypeEnum) is a required field");
        this.objectType = objectType;
        this.objectZone = objectZone;
        // Sensitivity and severity are stored without a range check. A value such as 0 or 200 is
        // kept on the instance until validate is called.
        this.sensitivity = sensitivity;
        this.severity = severity;
    }

    /**
     * Required fields are returned directly and are never null after construction. They have no
     * NON_EMPTY rule of their own, unlike the Optional getters.
     */
    @JsonProperty("behavior_type")
    public AnalyticBehaviorTypeEnum getBehaviorType() {
        return behaviorType;
    }

    /**
     * A null field yields Optional.empty(), and NON_EMPTY lets Jackson leave the property out of
     * the output. isEnabled uses the is prefix but otherwise follows the same pattern as the get
     * methods below.
     */
    @JsonProperty("enabled")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isEnabled() {
        return Optional.ofNullable(enabled);
    }

    @JsonProperty("id")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<String> getId() {
        return Optional.ofNullable(id);
    }

    @JsonProperty("name")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    @JsonProperty("object_counter")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<ObjectCounter> getObjectCounter() {
        return Optional.ofNullable(objectCounter);
    }

    /**
     * objectType is returned directly, like behaviorType, because the constructor has already
     * rejected null.
     */
    @JsonProperty("object_type")
    public AnalyticObjectTypeEnum getObjectType() {
        return objectType;
    }

    @JsonProperty("object_zone")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<ObjectZone> getObjectZone() {
        return Optional.ofNullable(objectZone);
    }

    /**
     * The raw Integer is wrapped as stored, so an out-of-range value such as 0 is returned as
     * Optional.of(0). Only validate flags such a value.
     */
    @JsonProperty("sensitivity")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getSensitivity() {
        return Optional.ofNullable(sensitivity);
    }

    @JsonProperty("severity")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getSeverity() {
        return Optional.ofNullable(severity);
    }

    /**
     * Fluent builder for NewAnalyticBehavior instances.
     * 
     */
    public static class Builder {

        /**
         * A fresh builder starts with NEW_ANALYTIC_BEHAVIOR as its type. The copy constructor
         * replaces it with the original's type, and only the protected setter can change it
         * otherwise.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.NEW_ANALYTIC_BEHAVIOR;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        /**
         * These are mutable working maps. build snapshots links and limits into ImmutableMaps, so
         * later builder edits do not reach a built instance through those two maps.
         */
        private Map<SerenityRelationEnum, java.net.URI> links = new HashMap<SerenityRelationEnum, URI>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<SerenityRelationEnum, SerenityResource>();
        private Map<String, SerenityResource> limits = new HashMap<String, SerenityResource>();
        private Boolean trash;
        /**
         * behaviorType and objectType start as null. build throws NullPointerException unless both
         * are set, or copied from an existing instance.
         */
        private AnalyticBehaviorTypeEnum behaviorType;
        private Boolean enabled;
        private String id;
        private String name;
        private ObjectCounter objectCounter;
        private AnalyticObjectTypeEnum objectType;
        private ObjectZone objectZone;
        private Integer sensitivity;
        private Integer severity;

        /**
         * Construct a new Builder used to build a NewAnalyticBehavior instance
         * 
         */
        public Builder() {
        }

        /**
         * Construct a new Builder used to build a NewAnalyticBehavior instance
         * based on a copy of an existing NewAnalyticBehavior instance.
         * 
         */
        public Builder(NewAnalyticBehavior original) {
            // Every field is copied. Optional values are unwrapped with orElse(null), and the
            // three maps are merged into the builder's own fresh maps.
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            // Required values are read directly, so a builder made from any constructed instance
            // already has both required fields and can build again without extra setters.
            this.behaviorType = original.getBehaviorType();
            this.enabled = original.isEnabled().orElse(null);
            this.id = original.getId().orElse(null);
            this.name = original.getName().orElse(null);
            this.objectCounter = original.getObjectCounter().orElse(null);
            this.objectType = original.getObjectType();
            this.objectZone = original.getObjectZone().orElse(null);
            this.sensitivity = original.getSensitivity().orElse(null);
            this.severity = original.getSeverity().orElse(null);
        }

        /**
         * This is protected, unlike the other setters, so outside the package only subclasses can
         * change the resource type.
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
         * A put overwrites any existing href for the same relation. The map overload does the same
         * entry by entry.
         */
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

        /**
         * A null passed here is not rejected until build reaches the constructor's required-field
         * check.
         */
        public Builder behaviorType(AnalyticBehaviorTypeEnum behaviorType) {
            this.behaviorType = behaviorType;
            return this;
        }

        public Builder enabled(Boolean enabled) {
            this.enabled = enabled;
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

        public Builder objectCounter(ObjectCounter objectCounter) {
            this.objectCounter = objectCounter;
            return this;
        }

        public Builder objectType(AnalyticObjectTypeEnum objectType) {
            this.objectType = objectType;
            return this;
        }

        public Builder objectZone(ObjectZone objectZone) {
            this.objectZone = objectZone;
            return this;
        }

        /**
         * There is no range check here. Sensitivity and severity are checked only by validate on
         * the built instance.
         */
        public Builder sensitivity(Integer sensitivity) {
            this.sensitivity = sensitivity;
            return this;
        }

        public Builder severity(Integer severity) {
            this.severity = severity;
            return this;
        }

        /**
         * A null collection throws before anything is cleared. Otherwise all links are replaced,
         * and a rel seen twice keeps the later href.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        /**
         * Build a new NewAnalyticBehavior instance
         * 
         */
        public NewAnalyticBehavior build() {
            // The raw nullable values are passed straight through, so the values from getDefaults
            // are not filled in. copyOf throws NullPointerException on any null key or value in
            // links or limits.
            return new NewAnalyticBehavior(
                resourceType, lastModified, systemId, tenantId, ImmutableMap.<SerenityRelationEnum, URI>copyOf(links), embedded, ImmutableMap.<String, SerenityResource>copyOf(limits), trash, behaviorType, enabled, id, name, objectCounter, objectType, objectZone, sensitivity, severity);
        }

    }

    /**
     * Compare two NewAnalyticBehavior instances for equality.
     * 
     */
    @Override
    public boolean equals(Object other) {
        // The same reference returns true at once. Otherwise the other object must be a
        // NewAnalyticBehavior or a subclass.
        if (this == other) {
            return true;
        }
        if (!(other instanceof NewAnalyticBehavior)) {
            return false;
        }
        NewAnalyticBehavior that = ((NewAnalyticBehavior) other);
        // Evaluation short-circuits from left to right: the superclass state first, then the nine
        // fields in declaration order, each compared null-safely, so the first mismatch ends the
        // comparison.
        return ((((((((((super.equals(that)&&Objects.equal(this.behaviorType, that.behaviorType))&&Objects.equal(this.enabled, that.enabled))&&Objects.equal(this.id, that.id))&&Objects.equal(this.name, that.name))&&Objects.equal(this.objectCounter, that.objectCounter))&&Objects.equal(this.objectType, that.objectType))&&Objects.equal(this.objectZone, that.objectZone))&&Objects.equal(this.sensitivity, that.sensitivity))&&Objects.equal(this.severity, that.severity)));
    }

    /**
     * Compute hash code for this NewAnalyticBehavior instance.
     * 
     */
    @Override
    public int hashCode() {
        // Covers the superclass hash and the same nine fields that equals compares, so equal
        // instances produce equal hashes.
        return Objects.hashCode(super.hashCode(), behaviorType, enabled, id, name, objectCounter, objectType, objectZone, sensitivity, severity);
    }

    /**
     * Generate a String representation for this NewAnalyticBehavior instance.
     * 
     */
    @Override
    public String toString() {
        // Every field is listed. omitNullValues drops the null ones, and the superclass text is
        // nested under the key super.
        return MoreObjects.toStringHelper(NewAnalyticBehavior.class).add("behaviorType", behaviorType).add("enabled", enabled).add("id", id).add("name", name).add("objectCounter", objectCounter).add("objectType", objectType).add("objectZone", objectZone).add("sensitivity", sensitivity).add("severity", severity).add("super", super.toString()).omitNullValues().toString();
    }

    /**
     * Build a new Builder instance
     * 
     */
    public static Builder builder() {
        // Static entry points that match the two Builder constructors: an empty builder, or one
        // preloaded from an existing instance.
        return new Builder();
    }

    /**
     * Build a new Builder instance based on an existing instance
     * 
     */
    public static Builder builder(NewAnalyticBehavior copy) {
        return new Builder(copy);
    }

    /**
     * Returns a new mutable HashMap on every call, so changing one result does not affect later
     * calls. It holds two entries keyed by FieldEnum: ENABLED mapped to true and SENSITIVITY
     * mapped to 50.
     */
    public static Map<FieldEnum, Object> getDefaults() {
        Map<FieldEnum, Object> defaults = new HashMap<>();
        defaults.put(FieldEnum.ENABLED, Defaults.ENABLED);
        defaults.put(FieldEnum.SENSITIVITY, Defaults.SENSITIVITY);
        return defaults;
    }

    /**
     * Neither the constructor nor build calls this, so the bounds apply only when a caller invokes
     * it. behaviorType, objectType, enabled, objectCounter and objectZone get no check here.
     */
    public void validate() {
        // id is given length bounds of 0 and 1024, and name is given the tighter bounds of 0 and
        // 128 on the next call. Both are reported with the BadRequest kind.
        SerenityPreconditions.checkLength(id, 0, 1024, Field.ID, SerenityPreconditions.BadRequest);
        SerenityPreconditions.checkLength(name, 0, 128, Field.NAME, SerenityPreconditions.BadRequest);
        // The range bounds are passed as long values: 1 and 100 for sensitivity, and 1 and 10 for
        // severity. For example, the default sensitivity of 50 lies within its bounds, while a
        // severity of 11 lies above its upper bound of 10.
        SerenityPreconditions.checkValueInRange(sensitivity, 1L, 100L, Field.SENSITIVITY, SerenityPreconditions.BadRequest);
        SerenityPreconditions.checkValueInRange(severity, 1L, 10L, Field.SEVERITY, SerenityPreconditions.BadRequest);
    }

}
