package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * Immutable resource describing one analytic behavior. The constructor rejects a null
 * behaviorType, id or objectType with a NullPointerException, so those three getters return plain
 * values while every other field is exposed as an Optional.
 */
public class AnalyticBehavior extends SerenityResource {

    // Static class to provide access to field names for this resource
    public final static class Field {
        /**
         * <p>The type of behavior.</p>
         * 
         */
        public final static String BEHAVIOR_TYPE = "behavior_type";

        /**
         * <p>Flag indicating whether the behavior of the rule stage is enabled or
         * disabled.</p>
         * 
         */
        public final static String ENABLED = "enabled";

        /**
         * <p>A unique identifier that is formatted as a GUID (string
         * formatted).</p>
         * 
         */
        public final static String ID = "id";

        /**
         * <p>The name of the behavior.</p>
         * 
         */
        public final static String NAME = "name";

        /**
         * <p>Specifies the characteristics of the Object Counter.</p>
         * 
         */
        public final static String OBJECT_COUNTER = "object_counter";

        /**
         * <p>Specifies the object types to include for the analytic (for example,
         * humans or vehicles).</p>
         * 
         */
        public final static String OBJECT_TYPE = "object_type";

        /**
         * <p>Specifies the characteristics of the Object-In-Zone.</p>
         * 
         */
        public final static String OBJECT_ZONE = "object_zone";

        /**
         * <p>Sensitivity of the analytic. Range is from 1 to 100. Higher values
         * mean higher detection rates.</p>
         * 
         */
        public final static String SENSITIVITY = "sensitivity";

        /**
         * <p>Minimum severity of alarms to include. Higher values denote higher
         * severity. Range is from 1 to 10.</p>
         * 
         */
        public final static String SEVERITY = "severity";
    }

    // Enum class of all fields for this resource. Used to provide access into the
    // bean via accessor functions.
    public enum FieldEnum implements SerenityField<AnalyticBehavior> {
        /**
         * <p>The type of behavior.</p>
         * 
         */
        BEHAVIOR_TYPE(Field.BEHAVIOR_TYPE, AnalyticBehaviorTypeEnum.class, AnalyticBehavior::getBehaviorType, ReadWriteEnum.R),
        /**
         * <p>Flag indicating whether the behavior of the rule stage is enabled or
         * disabled.</p>
         * 
         */
        ENABLED(Field.ENABLED, Boolean.class, AnalyticBehavior::isEnabled, ReadWriteEnum.RW),
        /**
         * <p>A unique identifier that is formatted as a GUID (string
         * formatted).</p>
         * 
         */
        ID(Field.ID, String.class, AnalyticBehavior::getId, ReadWriteEnum.R),
        /**
         * <p>The name of the behavior.</p>
         * 
         */
        NAME(Field.NAME, String.class, AnalyticBehavior::getName, ReadWriteEnum.RW),
        /**
         * <p>Specifies the characteristics of the Object Counter.</p>
         * 
         */
        OBJECT_COUNTER(Field.OBJECT_COUNTER, ObjectCounter.class, AnalyticBehavior::getObjectCounter, ReadWriteEnum.RW),
        /**
         * <p>Specifies the object types to include for the analytic (for example,
         * humans or vehicles).</p>
         * 
         */
        OBJECT_TYPE(Field.OBJECT_TYPE, AnalyticObjectTypeEnum.class, AnalyticBehavior::getObjectType, ReadWriteEnum.RW),
        /**
         * <p>Specifies the characteristics of the Object-In-Zone.</p>
         * 
         */
        OBJECT_ZONE(Field.OBJECT_ZONE, ObjectZone.class, AnalyticBehavior::getObjectZone, ReadWriteEnum.RW),
        /**
         * <p>Sensitivity of the analytic. Range is from 1 to 100. Higher values
         * mean higher detection rates.</p>
         * 
         */
        SENSITIVITY(Field.SENSITIVITY, Integer.class, AnalyticBehavior::getSensitivity, ReadWriteEnum.RW),
        /**
         * <p>Minimum severity of alarms to include. Higher values denote higher
         * severity. Range is from 1 to 10.</p>
         * 
         */
        SEVERITY(Field.SEVERITY, Integer.class, AnalyticBehavior::getSeverity, ReadWriteEnum.RW);

        private String name;
        private Class<?> type;
        // Function to extract the field value
        private Function<AnalyticBehavior, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<AnalyticBehavior, Object> accessor, ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }

        public String getName() {
            return name;
        }

        public Class<?> getType(){
            return type;
        }

        public Function<AnalyticBehavior, Object> getAccessor() {
            return this.accessor;
        }

        public ReadWriteEnum getReadWrite() {
            return this.rw;
        }
    }

    /**
     * <p>Class for patching of fields defined in {@link AnalyticBehavior AnalyticBehavior}.</p>
     */
    public static class Patch extends SerenityPatch {
        private Boolean enabled;
        private String name;
        private ObjectCounter objectCounter;
        private AnalyticObjectTypeEnum objectType;
        private ObjectZone objectZone;
        private Integer sensitivity;
        private Integer severity;

        @JsonCreator
        protected Patch() {
            super(new HashSet<>());
        }

        public Patch(Set<String> patchKeys, Boolean enabled, String name, ObjectCounter objectCounter, AnalyticObjectTypeEnum objectType, ObjectZone objectZone, Integer sensitivity, Integer severity) {
            super(patchKeys);
            this.enabled = enabled;
            this.name = name;
            this.objectCounter = objectCounter;
            this.objectType = objectType;
            this.objectZone = objectZone;
            this.sensitivity = sensitivity;
            this.severity = severity;
        }

        /**
         * <p>Flag indicating whether the behavior of the rule stage is enabled or
         * disabled.</p>
         * 
         */
        @JsonProperty("enabled")
        public Patch setEnabled(Boolean enabled) {
            // Marking the key before storing the value means a null argument still counts as set,
            // which requests that the stored value be cleared.
            addKey("enabled");
            this.enabled = enabled;
            return this;
        }

        /**
         * <p>The name of the behavior.</p>
         * 
         */
        @JsonProperty("name")
        public Patch setName(String name) {
            addKey("name");
            this.name = name;
            return this;
        }

        /**
         * <p>Specifies the characteristics of the Object Counter.</p>
         * 
         */
        @JsonProperty("object_counter")
        public Patch setObjectCounter(ObjectCounter objectCounter) {
            addKey("object_counter");
            this.objectCounter = objectCounter;
            return this;
        }

        /**
         * <p>Specifies the object types to include for the analytic (for example,
         * humans or vehicles).</p>
         * 
         */
        @JsonProperty("object_type")
        public Patch setObjectType(AnalyticObjectTypeEnum objectType) {
            addKey("object_type");
            this.objectType = objectType;
            return this;
        }

        /**
         * <p>Specifies the characteristics of the Object-In-Zone.</p>
         * 
         */
        @JsonProperty("object_zone")
        public Patch setObjectZone(ObjectZone objectZone) {
            addKey("object_zone");
            this.objectZone = objectZone;
            return this;
        }

        /**
         * <p>Sensitivity of the analytic. Range is from 1 to 100. Higher values
         * mean higher detection rates.</p>
         * 
         */
        @JsonProperty("sensitivity")
        public Patch setSensitivity(Integer sensitivity) {
            addKey("sensitivity");
            this.sensitivity = sensitivity;
            return this;
        }

        /**
         * <p>Minimum severity of alarms to include. Higher values denote higher
         * severity. Range is from 1 to 10.</p>
         * 
         */
        @JsonProperty("severity")
        public Patch setSeverity(Integer severity) {
            addKey("severity");
            this.severity = severity;
            return this;
        }

        /**
         * <p>Flag indicating whether the behavior of the rule stage is enabled or
         * disabled.</p>
         * 
         */
        public boolean isEnabledSet() {
            return isSet("enabled");
        }

        /**
         * <p>Flag indicating whether the behavior of the rule stage is enabled or
         * disabled.</p>
         * 
         */
        public OptionallySet<Boolean> isEnabled() {
            return OptionallySet.of(enabled, isSet("enabled"));
        }

        /**
         * <p>The name of the behavior.</p>
         * 
         */
        public boolean isNameSet() {
            return isSet("name");
        }

        /**
         * <p>The name of the behavior.</p>
         * 
         */
        public OptionallySet<String> getName() {
            return OptionallySet.of(name, isSet("name"));
        }

        /**
         * <p>Specifies the characteristics of the Object Counter.</p>
         * 
         */
        public boolean isObjectCounterSet() {
            return isSet("object_counter");
        }

        /**
         * <p>Specifies the characteristics of the Object Counter.</p>
         * 
         */
        public OptionallySet<ObjectCounter> getObjectCounter() {
            return OptionallySet.of(objectCounter, isSet("object_counter"));
        }

        /**
         * <p>Specifies the object types to include for the analytic (for example,
         * humans or vehicles).</p>
         * 
         */
        public boolean isObjectTypeSet() {
            return isSet("object_type");
        }

        /**
         * <p>Specifies the object types to include for the analytic (for example,
         * humans or vehicles).</p>
         * 
         */
        public OptionallySet<AnalyticObjectTypeEnum> getObjectType() {
            return OptionallySet.of(objectType, isSet("object_type"));
        }

        /**
         * <p>Specifies the characteristics of the Object-In-Zone.</p>
         * 
         */
        public boolean isObjectZoneSet() {
            return isSet("object_zone");
        }

        /**
         * <p>Specifies the characteristics of the Object-In-Zone.</p>
         * 
         */
        public OptionallySet<ObjectZone> getObjectZone() {
            return OptionallySet.of(objectZone, isSet("object_zone"));
        }

        /**
         * <p>Sensitivity of the analytic. Range is from 1 to 100. Higher values
         * mean higher detection rates.</p>
         * 
         */
        public boolean isSensitivitySet() {
            return isSet("sensitivity");
        }

        /**
         * <p>Sensitivity of the analytic. Range is from 1 to 100. Higher values
         * mean higher detection rates.</p>
         * 
         */
        public OptionallySet<Integer> getSensitivity() {
            return OptionallySet.of(sensitivity, isSet("sensitivity"));
        }

        /**
         * <p>Minimum severity of alarms to include. Higher values denote higher
         * severity. Range is from 1 to 10.</p>
         * 
         */
        public boolean isSeveritySet() {
            return isSet("severity");
        }

        /**
         * <p>Minimum severity of alarms to include. Higher values denote higher
         * severity. Range is from 1 to 10.</p>
         * 
         */
        public OptionallySet<Integer> getSeverity() {
            return OptionallySet.of(severity, isSet("severity"));
        }

        public static class Builder {

            private Set<String> patchKeys = new HashSet<>();
            private Boolean enabled;
            private String name;
            private ObjectCounter objectCounter;
            private AnalyticObjectTypeEnum objectType;
            private ObjectZone objectZone;
            private Integer sensitivity;
            private Integer severity;

            public Builder() {

            }

            /**
             * Copies the patch keys as well as the values, so fields left unset in the original
             * stay unset here rather than becoming explicit nulls.
             */
            public Builder(Patch original) {
                this.addPatchKeys(original.getPatchKeys());
                this.enabled = original.isEnabled().orElse(null);
                this.name = original.getName().orElse(null);
                this.objectCounter = original.getObjectCounter().orElse(null);
                this.objectType = original.getObjectType().orElse(null);
                this.objectZone = original.getObjectZone().orElse(null);
                this.sensitivity = original.getSensitivity().orElse(null);
                this.severity = original.getSeverity().orElse(null);
            }

            /**
             * These key helpers change the key set without changing any value. Removing a key
             * after setting a value leaves the value stored but marks it not set.
             */
            public Builder addPatchKeys(String patchKeys) {
                this.patchKeys.add(patchKeys);
                return this;
            }

            public Builder addPatchKeys(Collection<String> patchKeys) {
                this.patchKeys.addAll(patchKeys);
                return this;
            }

            public Builder removePatchKeys(String patchKeys) {
                this.patchKeys.remove(patchKeys);
                return this;
            }

            public Builder clearPatchKeys() {
                this.patchKeys.clear();
                return this;
            }


            /**
             * <p>Flag indicating whether the behavior of the rule stage is enabled or
             * disabled.</p>
             * 
             */
            public Builder enabled(Boolean enabled) {
                // Every builder setter marks its key, even when the value is null, so name(null)
                // builds a patch that clears the name.
                this.addPatchKeys("enabled");
                this.enabled = enabled;
                return this;
            }

            /**
             * <p>The name of the behavior.</p>
             * 
             */
            public Builder name(String name) {
                this.addPatchKeys("name");
                this.name = name;
                return this;
            }

            /**
             * <p>Specifies the characteristics of the Object Counter.</p>
             * 
             */
            public Builder objectCounter(ObjectCounter objectCounter) {
                this.addPatchKeys("object_counter");
                this.objectCounter = objectCounter;
                return this;
            }

            /**
             * <p>Specifies the object types to include for the analytic (for example,
             * humans or vehicles).</p>
             * 
             */
            public Builder objectType(AnalyticObjectTypeEnum objectType) {
                this.addPatchKeys("object_type");
                this.objectType = objectType;
                return this;
            }

            /**
             * <p>Specifies the characteristics of the Object-In-Zone.</p>
             * 
             */
            public Builder objectZone(ObjectZone objectZone) {
                this.addPatchKeys("object_zone");
                this.objectZone = objectZone;
                return this;
            }

            /**
             * <p>Sensitivity of the analytic. Range is from 1 to 100. Higher values
             * mean higher detection rates.</p>
             * 
             */
            public Builder sensitivity(Integer sensitivity) {
                this.addPatchKeys("sensitivity");
                this.sensitivity = sensitivity;
                return this;
            }

            /**
             * <p>Minimum severity of alarms to include. Higher values denote higher
             * severity. Range is from 1 to 10.</p>
             * 
             */
            public Builder severity(Integer severity) {
                this.addPatchKeys("severity");
                this.severity = severity;
                return this;
            }

            public Patch build() {
                return new Patch(patchKeys, enabled, name, objectCounter, objectType, objectZone, sensitivity, severity);
            }

        }

        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }

            if (!(other instanceof Patch)) {
                return false;
            }

            final Patch that = (Patch)other;
            // Patches are equal only when their key sets match, checked in super.equals, and all
            // values match. Setting a field to null therefore differs from never setting it.
            return super.equals(that) &&
            Objects.equal(enabled, that.enabled) &&
            Objects.equal(name, that.name) &&
            Objects.equal(objectCounter, that.objectCounter) &&
            Objects.equal(objectType, that.objectType) &&
            Objects.equal(objectZone, that.objectZone) &&
            Objects.equal(sensitivity, that.sensitivity) &&
            Objects.equal(severity, that.severity);
        }

        public int hashCode() {
            return Objects.hashCode(super.hashCode(), enabled, name, objectCounter, objectType, objectZone, sensitivity, severity);
        }

        public String toString() {
            return MoreObjects.toStringHelper(Patch.class)
                .add("enabled", enabled)
                .add("name", name)
                .add("objectCounter", objectCounter)
                .add("objectType", objectType)
                .add("objectZone", objectZone)
                .add("sensitivity", sensitivity)
                .add("severity", severity)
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
         * Same limits as the resource, except that failures are reported as INVALID_VALUE for the
         * named field. Behavior type and id are absent because a patch cannot change them;
         * FieldEnum marks both read-only.
         */
        public void validate() {
            SerenityPreconditions.checkLength(this.name, 0, 128, "name", SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, "name"));
            SerenityPreconditions.checkValueInRange(this.sensitivity, 1, 100, "sensitivity", SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, "sensitivity"));
            SerenityPreconditions.checkValueInRange(this.severity, 1, 10, "severity", SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, "severity"));
        }

        /**
         * Writes every field, including unset ones. The base class is expected to filter them by
         * patch key.
         */
        @Override
        protected void serializeHelper(BiConsumer<String, Object> out) {
            out.accept("enabled", this.enabled);
            out.accept("name", this.name);
            out.accept("object_counter", this.objectCounter);
            out.accept("object_type", this.objectType);
            out.accept("object_zone", this.objectZone);
            out.accept("sensitivity", this.sensitivity);
            out.accept("severity", this.severity);
        }

        /**
         * Unknown JSON fields are recorded as keys, but their values are dropped. This keeps the
         * key set faithful to the request, so later checks can see that an unsupported field was
         * sent.
         */
        @JsonAnySetter
        protected void setUnknown(String key, Object value) {
            this.addKey(key);            
        }

    }

    private final AnalyticBehaviorTypeEnum behaviorType;
    private final Boolean enabled;
    private final String id;
    private final String name;
    private final ObjectCounter objectCounter;
    private final AnalyticObjectTypeEnum objectType;
    private final ObjectZone objectZone;
    private final Integer sensitivity;
    private final Integer severity;

    /**
     * Jackson entry point. The underscore-prefixed properties belong to the SerenityResource base
     * and go straight to super before any field of this class is checked. Links are read through
     * LinksDeserializer, not the default map deserializer.
     */
    @JsonCreator
    public AnalyticBehavior(@JsonProperty("_type") ResourceTypeEnum resourceType, @JsonProperty("_last_modified") DateTime lastModified, @JsonProperty("_system_id") String systemId, @JsonProperty("_tenant_id") String tenantId, @JsonDeserialize(using =com.meldavik.vms.serenity.LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links, @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded, @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits, @JsonProperty("_trash") Boolean trash, @JsonProperty("behavior_type") AnalyticBehaviorTypeEnum behaviorType, @JsonProperty("enabled") Boolean enabled, @JsonProperty("id") String id, @JsonProperty("name") String name, @JsonProperty("object_counter") ObjectCounter objectCounter, @JsonProperty("object_type") AnalyticObjectTypeEnum objectType, @JsonProperty("object_zone") ObjectZone objectZone, @JsonProperty("sensitivity") Integer sensitivity, @JsonProperty("severity") Integer severity) {
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        // The required checks run in field order, so a payload missing both behavior_type and id
        // reports only behavior_type.
        Preconditions.checkNotNull(behaviorType, "behaviorType (AnalyticBehaviorTypeEnum) is a required field");
        this.behaviorType = behaviorType;
        this.enabled = enabled;
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        this.name = name;
        this.objectCounter = objectCounter;
        Preconditions.checkNotNull(objectType, "objectType (AnalyticObjectTypeEnum) is a required field");
        this.objectType = objectType;
        this.objectZone = objectZone;
        this.sensitivity = sensitivity;
        this.severity = severity;
    }

    /**
     * <p>The type of behavior.</p>
     */
    @JsonProperty("behavior_type")
    public AnalyticBehaviorTypeEnum getBehaviorType() {
        return behaviorType;
    }

    /**
     * <p>Flag indicating whether the behavior of the rule stage is enabled or
     * disabled.</p>
     */
    @JsonProperty("enabled")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isEnabled() {
        return Optional.ofNullable(enabled);
    }

    /**
     * <p>A unique identifier that is formatted as a GUID (string
     * formatted).</p>
     */
    @JsonProperty("id")
    public String getId() {
        return id;
    }

    /**
     * <p>The name of the behavior.</p>
     */
    @JsonProperty("name")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    /**
     * <p>Specifies the characteristics of the Object Counter.</p>
     */
    @JsonProperty("object_counter")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<ObjectCounter> getObjectCounter() {
        return Optional.ofNullable(objectCounter);
    }

    /**
     * <p>Specifies the object types to include for the analytic (for example,
     * humans or vehicles).</p>
     */
    @JsonProperty("object_type")
    public AnalyticObjectTypeEnum getObjectType() {
        return objectType;
    }

    /**
     * <p>Specifies the characteristics of the Object-In-Zone.</p>
     */
    @JsonProperty("object_zone")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<ObjectZone> getObjectZone() {
        return Optional.ofNullable(objectZone);
    }

    /**
     * <p>Sensitivity of the analytic. Range is from 1 to 100. Higher values
     * mean higher detection rates.</p>
     */
    @JsonProperty("sensitivity")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getSensitivity() {
        return Optional.ofNullable(sensitivity);
    }

    /**
     * <p>Minimum severity of alarms to include. Higher values denote higher
     * severity. Range is from 1 to 10.</p>
     */
    @JsonProperty("severity")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getSeverity() {
        return Optional.ofNullable(severity);
    }

    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.ANALYTIC_BEHAVIOR;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private AnalyticBehaviorTypeEnum behaviorType;
        private Boolean enabled;
        private String id;
        private String name;
        private ObjectCounter objectCounter;
        private AnalyticObjectTypeEnum objectType;
        private ObjectZone objectZone;
        private Integer sensitivity;
        private Integer severity;

        public Builder() {

        }

        /**
         * Copies every field, including the base resource fields, so build() on an unchanged copy
         * yields an equal resource. Absent Optionals become null again, which is the builder's
         * unset state.
         */
        public Builder(AnalyticBehavior original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.behaviorType = original.getBehaviorType();
            this.enabled = original.isEnabled().orElse(null);
            this.id = original.getId();
            this.name = original.getName().orElse(null);
            this.objectCounter = original.getObjectCounter().orElse(null);
            this.objectType = original.getObjectType();
            this.objectZone = original.getObjectZone().orElse(null);
            this.sensitivity = original.getSensitivity().orElse(null);
            this.severity = original.getSeverity().orElse(null);
        }

        /**
         * Protected so callers cannot change the resource type from its ANALYTIC_BEHAVIOR default,
         * while subclasses and the copy constructor still can.
         */
        protected Builder resourceType(ResourceTypeEnum resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        /**
         * <p>A timestamp for when this resource was last modified.</p>
         * 
         */
        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        /**
         * <p>An ID that is unique to the system to which the resource
         * belongs.</p>
         * 
         */
        public Builder systemId(String systemId) {
            this.systemId = systemId;
            return this;
        }

        /**
         * <p>An ID that is unique to the data tenant to which the resource
         * belongs.</p>
         * 
         */
        public Builder tenantId(String tenantId) {
            this.tenantId = tenantId;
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

        /**
         * <p>Flag indicating whether the resource is in the trash.</p>
         * 
         */
        public Builder trash(Boolean trash) {
            this.trash = trash;
            return this;
        }

        /**
         * <p>The type of behavior.</p>
         * 
         */
        public Builder behaviorType(AnalyticBehaviorTypeEnum behaviorType) {
            this.behaviorType = behaviorType;
            return this;
        }

        /**
         * <p>Flag indicating whether the behavior of the rule stage is enabled or
         * disabled.</p>
         * 
         */
        public Builder enabled(Boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        /**
         * <p>A unique identifier that is formatted as a GUID (string
         * formatted).</p>
         * 
         */
        public Builder id(String id) {
            this.id = id;
            return this;
        }

        /**
         * <p>The name of the behavior.</p>
         * 
         */
        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /**
         * <p>Specifies the characteristics of the Object Counter.</p>
         * 
         */
        public Builder objectCounter(ObjectCounter objectCounter) {
            this.objectCounter = objectCounter;
            return this;
        }

        /**
         * <p>Specifies the object types to include for the analytic (for example,
         * humans or vehicles).</p>
         * 
         */
        public Builder objectType(AnalyticObjectTypeEnum objectType) {
            this.objectType = objectType;
            return this;
        }

        /**
         * <p>Specifies the characteristics of the Object-In-Zone.</p>
         * 
         */
        public Builder objectZone(ObjectZone objectZone) {
            this.objectZone = objectZone;
            return this;
        }

        /**
         * <p>Sensitivity of the analytic. Range is from 1 to 100. Higher values
         * mean higher detection rates.</p>
         * 
         */
        public Builder sensitivity(Integer sensitivity) {
            this.sensitivity = sensitivity;
            return this;
        }

        /**
         * <p>Minimum severity of alarms to include. Higher values denote higher
         * severity. Range is from 1 to 10.</p>
         * 
         */
        public Builder severity(Integer severity) {
            this.severity = severity;
            return this;
        }

        /**
         * Replaces every link, not merges. Each SerenityLink becomes one rel-to-href entry, and
         * when two links share a rel the later one wins. A null collection fails fast before
         * anything is cleared.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> {
                this.links.put(link.getRel(), link.getHref());
            });
            return this;
        }

        /**
         * Links and limits are copied into ImmutableMaps, so later changes to this builder do not
         * reach a built resource. The embedded map is passed as the builder's own HashMap without
         * a copy. Building does not call validate(); ranges are checked only when validate() is
         * called.
         */
        public AnalyticBehavior build() {
            return new AnalyticBehavior(
                resourceType,
                lastModified,
                systemId,
                tenantId,
                ImmutableMap.copyOf(links),
                embedded,
                ImmutableMap.copyOf(limits),
                trash,
                behaviorType,
                enabled,
                id,
                name,
                objectCounter,
                objectType,
                objectZone,
                sensitivity,
                severity);
        }

    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof AnalyticBehavior)) {
            return false;
        }

        final AnalyticBehavior that = (AnalyticBehavior)other;
        return super.equals(that) &&
        Objects.equal(behaviorType, that.behaviorType) &&
        Objects.equal(enabled, that.enabled) &&
        Objects.equal(id, that.id) &&
        Objects.equal(name, that.name) &&
        Objects.equal(objectCounter, that.objectCounter) &&
        Objects.equal(objectType, that.objectType) &&
        Objects.equal(objectZone, that.objectZone) &&
        Objects.equal(sensitivity, that.sensitivity) &&
        Objects.equal(severity, that.severity);
    }

    public int hashCode() {
        return Objects.hashCode(super.hashCode(), behaviorType, enabled, id, name, objectCounter, objectType, objectZone, sensitivity, severity);
    }

    public String toString() {
        return MoreObjects.toStringHelper(AnalyticBehavior.class)
            .add("behaviorType", behaviorType)
            .add("enabled", enabled)
            .add("id", id)
            .add("name", name)
            .add("objectCounter", objectCounter)
            .add("objectType", objectType)
            .add("objectZone", objectZone)
            .add("sensitivity", sensitivity)
            .add("severity", severity)
            .add("super", super.toString())
            .omitNullValues()
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(AnalyticBehavior copy) {
        return new Builder(copy);
    }

    /**
     * Returns a fresh mutable map on each call, so callers may change it freely. Only ENABLED and
     * SENSITIVITY have defaults; the other fields have none here.
     */
    public static Map<FieldEnum, Object> getDefaults() {
        Map<FieldEnum, Object> defaults = new HashMap<>();
        defaults.put(FieldEnum.ENABLED, Defaults.ENABLED);
        defaults.put(FieldEnum.SENSITIVITY, Defaults.SENSITIVITY);
        return defaults;
    }

    public final static class Defaults {
        public final static Boolean ENABLED = true; 
        public final static Integer SENSITIVITY = 50; 
    }

    /**
     * Range and length checks for a full resource. Each failure maps to BadRequest. The id limit
     * of 1024 applies only here; a Patch cannot carry an id. Null values pass through the check
     * helpers as shown, such as an unset sensitivity.
     */
    public void validate() {
        SerenityPreconditions.checkLength(this.id, 0, 1024, "id", SerenityPreconditions.BadRequest);
        SerenityPreconditions.checkLength(this.name, 0, 128, "name", SerenityPreconditions.BadRequest);
        // Sensitivity must lie in 1 to 100. The default of 50 sits inside this range.
        SerenityPreconditions.checkValueInRange(this.sensitivity, 1, 100, "sensitivity", SerenityPreconditions.BadRequest);
        // Severity must lie in 1 to 10, a narrower range than sensitivity.
        SerenityPreconditions.checkValueInRange(this.severity, 1, 10, "severity", SerenityPreconditions.BadRequest);
    }

}
