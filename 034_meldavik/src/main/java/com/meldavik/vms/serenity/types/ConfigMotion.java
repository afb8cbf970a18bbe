/*
 * Models a motion configuration resource on top of the shared SerenityResource metadata, with
 * three optional values (mode, sensitivity, threshold) and a Patch type for partial updates.
 * Jackson creates instances through the annotated constructor and writes them out through the
 * Optional getters. The Builder does the same construction in code and can start from an existing
 * instance. Patch keeps a key set, held by SerenityPatch, of the fields that were supplied, so a
 * key set to null differs from a key never mentioned. FieldEnum gives each value's JSON name,
 * declared type, accessor and read/write flag to code that works through the SerenityField
 * interface.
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
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;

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

public class ConfigMotion extends SerenityResource {

    /**
     * Each of the three values may be null; the getters wrap them in Optional instead of exposing
     * null.
     */
    private final MotionModeEnum mode;
    private final Integer sensitivity;
    private final Integer threshold;

    /**
     * JSON property names used by the Jackson annotations, FieldEnum and both Builders; the Patch
     * setters and isSet calls use matching string literals, so renaming a constant means changing
     * those literals too.
     */
    public static final class Field {
        public static final String MODE = "mode";
        public static final String SENSITIVITY = "sensitivity";
        public static final String THRESHOLD = "threshold";
    }

    /**
     * Each constant pairs a JSON name with a declared type, a getter and RW access. The accessor
     * returns the getter's Optional wrapper, for example Optional.of(5) for a sensitivity of 5,
     * while getType reports the unwrapped class Integer.
     */
    public enum FieldEnum implements SerenityField<ConfigMotion> {
        MODE(Field.MODE, MotionModeEnum.class, ConfigMotion::getMode, ReadWriteEnum.RW),
        SENSITIVITY(Field.SENSITIVITY, Integer.class, ConfigMotion::getSensitivity, ReadWriteEnum.RW),
        THRESHOLD(Field.THRESHOLD, Integer.class, ConfigMotion::getThreshold, ReadWriteEnum.RW),
        ;

        private String name;
        private Class<?> type;
        private Function<ConfigMotion, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<ConfigMotion, Object> accessor, ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Class<?> getType() {
            return type;
        }

        @Override
        public Function<ConfigMotion, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }

    }


    /**
     * Partial update: a value counts only if its key is in the patch-key set kept by
     * SerenityPatch.
     */
    public static class Patch extends SerenityPatch {

        private MotionModeEnum mode;
        private Integer sensitivity;
        private Integer threshold;

        /**
         * No-argument creator for Jackson: it starts with an empty key set, and each JSON property
         * that arrives then goes through a setter below, which records its key.
         */
        @JsonCreator
        protected Patch() {
            super(new HashSet<>());
        }

        /**
         * The given keys decide which values count as set; a value whose key is absent is still
         * stored but is reported as unset by the getters.
         */
        public Patch(Set<String> patchKeys, MotionModeEnum mode, Integer sensitivity, Integer threshold) {
            super(patchKeys);
            this.mode = mode;
            this.sensitivity = sensitivity;
            this.threshold = threshold;
        }

        /**
         * The key is recorded before the value is stored, so a body of {"mode": null} marks mode
         * as set to null instead of leaving it untouched.
         */
        @JsonProperty(Field.MODE)
        public Patch setMode(MotionModeEnum mode) {
            this.addKey("mode");
            this.mode = mode;
            return this;
        }

        @JsonProperty(Field.SENSITIVITY)
        public Patch setSensitivity(Integer sensitivity) {
            this.addKey("sensitivity");
            this.sensitivity = sensitivity;
            return this;
        }

        @JsonProperty(Field.THRESHOLD)
        public Patch setThreshold(Integer threshold) {
            this.addKey("threshold");
            this.threshold = threshold;
            return this;
        }

        public boolean isModeSet() {
            return isSet("mode");
        }

        /**
         * Pairs the stored value with whether its key was recorded; callers check the set flag to
         * tell an explicit null from an omitted field.
         */
        public OptionallySet<MotionModeEnum> getMode() {
            return OptionallySet.of(this.mode, isSet("mode"));
        }

        public boolean isSensitivitySet() {
            return isSet("sensitivity");
        }

        public OptionallySet<Integer> getSensitivity() {
            return OptionallySet.of(this.sensitivity, isSet("sensitivity"));
        }

        public boolean isThresholdSet() {
            return isSet("threshold");
        }

        public OptionallySet<Integer> getThreshold() {
            return OptionallySet.of(this.threshold, isSet("threshold"));
        }

        /**
         * Builds a Patch in code. Each value setter also adds its key, and the key-set methods
         * change which values count without touching the values.
         */
        public static class Builder {
            private Set<String> patchKeys = new HashSet<>();
            private MotionModeEnum mode;
            private Integer sensitivity;
            private Integer threshold;

            public Builder() {}

            /**
             * Copies the original's recorded keys, then each value through its OptionallySet, so
             * whether a field counts as set carries over through the key set, not through the
             * values.
             */
            public Builder(Patch original) {
                this.addPatchKeys(original.getPatchKeys());
                this.mode = original.getMode().orElse(null);
                this.sensitivity = original.getSensitivity().orElse(null);
                this.threshold = original.getThreshold().orElse(null);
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
             * Removes a Patch key from the Set of already set values.
             */
            public Builder removePatchKeys(String patchKeys) {
                // Only the key is removed; the stored value stays and still reaches build(), but
                // the resulting Patch reports that field as unset.
                this.patchKeys.remove(patchKeys);
                return this;
            }

            /**
             * Clears out all Patch Keys.
             */
            public Builder clearPatchKeys() {
                this.patchKeys.clear();
                return this;
            }

            /**
             * Adds the key even when mode is null, so builder().mode(null).build() gives a patch
             * that sets mode to null.
             */
            public Builder mode(MotionModeEnum mode) {
                addPatchKeys(Field.MODE);
                this.mode = mode;
                return this;
            }

            public Builder sensitivity(Integer sensitivity) {
                addPatchKeys(Field.SENSITIVITY);
                this.sensitivity = sensitivity;
                return this;
            }

            public Builder threshold(Integer threshold) {
                addPatchKeys(Field.THRESHOLD);
                this.threshold = threshold;
                return this;
            }

            /**
             * Passes the builder's key set to the Patch constructor; values that were never given
             * stay null.
             */
            public Patch build() {
                return new Patch(this.patchKeys, this.mode, this.sensitivity, this.threshold);
            }
        }

        /**
         * Two patches are equal only when SerenityPatch's equality holds and all three values
         * match; a value whose key is unset still takes part in the comparison.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Patch)) return false;
            Patch that = (Patch) other;
            return super.equals(that) &&
                    Objects.equal(this.mode, that.mode) &&
                    Objects.equal(this.sensitivity, that.sensitivity) &&
                    Objects.equal(this.threshold, that.threshold);
        }

        @Override
        public int hashCode() {
            // Mixes the superclass hash with the three values, the same fields that equals
            // compares.
            return Objects.hashCode(super.hashCode(), mode, sensitivity, threshold);
        }

        @Override
        public String toString() {
            // omitNullValues drops null values, so an explicit null and an unset field print the
            // same; the inherited text is appended under super.
            return MoreObjects.toStringHelper(Patch.class)
                    .add("mode", this.mode)
                    .add("sensitivity", this.sensitivity)
                    .add("threshold", this.threshold)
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
         * Passes every value to the consumer under its JSON name, null or not and set or not; this
         * method does not check the key set.
         */
        @Override
        protected void serializeHelper(BiConsumer<String, Object> out) {
            out.accept(Field.MODE, this.mode);
            out.accept(Field.SENSITIVITY, this.sensitivity);
            out.accept(Field.THRESHOLD, this.threshold);
        }

        /**
         * Catches JSON properties that have no matching setter: the key is recorded as set, but
         * the value is dropped, so the patch remembers the field was sent without keeping its
         * content.
         */
        @JsonAnySetter
        protected void setUnknown(String key, Object value) {
            this.addKey(key);
        }

    }

    /**
     * Jackson creator: the underscore-prefixed properties go to SerenityResource (links through
     * LinksDeserializer), and the three motion values are stored as given, null included.
     */
    @JsonCreator
    public ConfigMotion(
        @JsonProperty("_type") ResourceTypeEnum resourceType,
        @JsonProperty("_last_modified") DateTime lastModified,
        @JsonProperty("_system_id") String systemId,
        @JsonProperty("_tenant_id") String tenantId,
        @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
        @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
        @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
        @JsonProperty("_trash") Boolean trash,
        @JsonProperty(Field.MODE) MotionModeEnum mode,
        @JsonProperty(Field.SENSITIVITY) Integer sensitivity,
        @JsonProperty(Field.THRESHOLD) Integer threshold
    ) {
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        this.mode = mode;
        this.sensitivity = sensitivity;
        this.threshold = threshold;
    }

    /**
     * NON_EMPTY asks Jackson to leave out values it treats as empty, so an absent mode is not
     * written.
     */
    @JsonProperty(Field.MODE)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<MotionModeEnum> getMode() {
        return Optional.ofNullable(this.mode);
    }

    @JsonProperty(Field.SENSITIVITY)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getSensitivity() {
        return Optional.ofNullable(this.sensitivity);
    }

    @JsonProperty(Field.THRESHOLD)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getThreshold() {
        return Optional.ofNullable(this.threshold);
    }

    /**
     * Mutable builder for ConfigMotion; the resource type starts as CONFIG_MOTION, the maps start
     * empty and every other value starts null.
     */
    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.CONFIG_MOTION;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private MotionModeEnum mode;
        private Integer sensitivity;
        private Integer threshold;

        public Builder() {}

        /**
         * Copies every field of original; orElse(null) turns each absent Optional back into the
         * null that the constructor accepts.
         */
        public Builder(ConfigMotion original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.mode = original.getMode().orElse(null);
            this.sensitivity = original.getSensitivity().orElse(null);
            this.threshold = original.getThreshold().orElse(null);
        }

        /**
         * You will not normally need to do this. Most {@link SerenityResource}s have a fixed {@link SerenityResource#getResourceType()}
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
         * Adds or replaces one link; a second call with the same relation keeps only the later
         * URI.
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

        public Builder mode(MotionModeEnum mode) {
            this.mode = mode;
            return this;
        }

        public Builder sensitivity(Integer sensitivity) {
            this.sensitivity = sensitivity;
            return this;
        }

        public Builder threshold(Integer threshold) {
            this.threshold = threshold;
            return this;
        }

        /**
         * Replaces all links instead of merging: the map is cleared, then each link's relation
         * maps to its href, so with two links of the same relation the later one wins. A null
         * collection fails at checkNotNull before anything is cleared.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        /**
         * links and limits are copied into ImmutableMap snapshots, so builder changes made after
         * build() don't reach those maps in the result; ImmutableMap.copyOf throws if any key or
         * value is null.
         */
        public ConfigMotion build() {
            return new ConfigMotion(
                resourceType,
                lastModified,
                systemId,
                tenantId,
                ImmutableMap.copyOf(links),
                embedded,
                ImmutableMap.copyOf(limits),
                trash,
                mode,
                sensitivity,
                threshold
            );
        }
    }

    /**
     * Equal only to another ConfigMotion whose inherited fields are equal by
     * SerenityResource.equals and whose mode, sensitivity and threshold all match.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ConfigMotion)) return false;
        ConfigMotion that = (ConfigMotion) other;
        return super.equals(that) &&
                Objects.equal(this.mode, that.mode) &&
                Objects.equal(this.sensitivity, that.sensitivity) &&
                Objects.equal(this.threshold, that.threshold);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), mode, sensitivity, threshold);
    }

    @Override
    public String toString() {
        // Null values are left out of the text, and the inherited fields appear under super.
        return MoreObjects.toStringHelper(ConfigMotion.class)
                .add("mode", this.mode)
                .add("sensitivity", this.sensitivity)
                .add("threshold", this.threshold)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Gives a builder pre-filled from copy, for making a changed instance while copy itself stays
     * as it is.
     */
    public static Builder builder(ConfigMotion copy) {
        return new Builder(copy);
    }
}
