/*
 * Models a relay trigger resource: the common SerenityResource fields plus one optional state,
 * read from and written to JSON through Jackson. Instances are immutable and come either from
 * Jackson through the annotated constructor or from the Builder, which can also start from an
 * existing instance. Patch carries a partial update and records the name of every field that was
 * set, so a state explicitly set to null differs from one left out. FieldEnum describes the state
 * field's name, type, accessor and read-write mode for code that handles fields generically.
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

public class RelayTrigger extends SerenityResource {
    /**
     * May be null, because neither the constructor nor the Builder requires a state.
     */
    private final RelayStateEnum state;

    public static final class Field {
        public static final String STATE = "state";
    }

    /**
     * Field descriptors for RelayTrigger, one constant per field, each pairing the JSON name with
     * its type, getter and read-write mode.
     */
    public enum FieldEnum implements SerenityField<RelayTrigger> {

        /**
         * The accessor is getState, so it yields an Optional<RelayStateEnum> rather than a bare
         * RelayStateEnum, even though the declared type is RelayStateEnum.class.
         */
        STATE(Field.STATE, RelayStateEnum.class, RelayTrigger::getState, SerenityField.ReadWriteEnum.RW);

        private String name;
        private Class<?> type;
        private Function<RelayTrigger, Object> accessor;
        private SerenityField.ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, java.util.function.Function<RelayTrigger, Object> accessor, SerenityField.ReadWriteEnum rw) {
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
        public Function<RelayTrigger, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * A partial update in which the set of recorded keys, not the state value, decides what counts
     * as set. For JSON {"state": null}, Jackson calls setState(null), so the key is recorded and
     * the update means "set state to null". For {}, no key is recorded and the state is treated as
     * untouched.
     */
    public static class Patch extends SerenityPatch {
        private RelayStateEnum state;

        /**
         * Jackson starts from an empty key set and adds a key for every property it meets, through
         * setState or setUnknown.
         */
        @JsonCreator
        protected Patch() {
            super(new HashSet<>());
        }

        public Patch(Set<String> patchKeys, RelayStateEnum state) {
            super(patchKeys);
            this.state = state;
        }

        @JsonProperty(value = Field.STATE)
        public Patch setState(RelayStateEnum state) {
            // The key is added before the value is stored, so a null state still counts as set.
            this.addKey(Field.STATE);
            this.state = state;
            return this;
        }

        public boolean isStateSet() {
            return isSet(Field.STATE);
        }

        /**
         * Pairs the stored value with whether the "state" key was recorded, which lets callers
         * tell an explicit null from an absent field.
         */
        public OptionallySet<RelayStateEnum> getState() {
            return OptionallySet.of(state, isSet(Field.STATE));
        }

        public static class Builder {
            private Set<String> patchKeys = new HashSet<>();
            private RelayStateEnum state;

            public Builder() {
            }

            /**
             * Copies the original's recorded keys and its state value, so build() on an unchanged
             * copy gives an equal Patch.
             */
            public Builder(Patch original) {
                this.addPatchKeys(original.getPatchKeys());
                this.state = original.getState().orElse(null);
            }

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

            /**
             * Clears only the keys. A state value already stored stays in the builder but is no
             * longer reported as set once built, because getState checks the keys.
             */
            public Builder clearPatchKeys() {
                this.patchKeys.clear();
                return this;
            }

            /**
             * Like Patch.setState, this records the key as well as the value. A key added only
             * through addPatchKeys marks state as set with a null value.
             */
            public Builder state(RelayStateEnum state) {
                this.addPatchKeys(Field.STATE);
                this.state = state;
                return this;
            }

            /**
             * The builder's own key set is handed to the Patch constructor.
             */
            public Patch build() {
                return new Patch(patchKeys, state);
            }
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Patch)) {
                return false;
            }
            Patch that = (Patch) other;
            return super.equals(that)
                    && Objects.equal(state, that.state);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(super.hashCode(), state);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(Patch.class)
                    .add(Field.STATE, state)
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

        @Override
        protected void serializeHelper(BiConsumer<String, Object> out) {
            // Hands over the state under its JSON name even when it is null. Which keys actually
            // get written is left to the caller.
            out.accept(Field.STATE, state);
        }

        /**
         * Jackson sends every unmapped JSON property here. The key is recorded as set and the
         * value is dropped.
         */
        @JsonAnySetter
        protected void setUnknown(String key, Object ignored) {
            this.addKey(key);
        }
    }

    /**
     * Jackson fills this constructor. The underscore-prefixed properties go to SerenityResource,
     * and a missing "state" arrives as null, which is accepted.
     */
    @JsonCreator
    public RelayTrigger(
            @JsonProperty(value = "_type") ResourceTypeEnum resourceType,
            @JsonProperty(value = "_last_modified") DateTime lastModified,
            @JsonProperty(value = "_system_id") String systemId,
            @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty(value = "_links") ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty(value = "_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty(value = "_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty(value = "_trash") Boolean trash,
            @JsonProperty(value = Field.STATE) RelayStateEnum state) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);

        this.state = state;

    }

    /**
     * NON_EMPTY leaves "state" out of the JSON output when the Optional is empty, so a null state
     * is never written as "state": null.
     */
    @JsonProperty(value = Field.STATE)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<RelayStateEnum> getState() {
        return Optional.ofNullable(state);
    }

    public static class Builder {
        /**
         * A fresh builder carries the RELAY_TRIGGER type. The resourceType setter is protected, so
         * only subclasses or code in the same package can change it.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.RELAY_TRIGGER;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private RelayStateEnum state;

        public Builder() {
        }

        /**
         * Copies every field of the original. The map-valued fields are merged into this builder's
         * own HashMaps, so later add or remove calls leave the original's maps alone.
         */
        public Builder(RelayTrigger original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.state = original.getState().orElse(null);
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

        public Builder state(RelayStateEnum state) {
            this.state = state;
            return this;
        }

        /**
         * Replaces all links with the given ones, each keyed by its rel. A null collection fails
         * at the check before anything is cleared. When two links share a rel, the later href
         * overwrites the earlier one, so rel A with /x followed by rel A with /y leaves only A
         * mapped to /y.
         */
        public Builder links(Collection<SerenityLink> oldLinks) {
            Preconditions.checkNotNull(oldLinks);

            links.clear();

            oldLinks.forEach(l -> {
                URI uri = links.put(l.getRel(), l.getHref());
            });

            return this;
        }

        public RelayTrigger build() {
            // ImmutableMap.copyOf rejects null keys and values, so a null added through addLinks
            // or addLimits surfaces here as a NullPointerException. The embedded map is passed as
            // the builder's own HashMap.
            return new RelayTrigger(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash, state);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RelayTrigger)) {
            return false;
        }
        RelayTrigger that = (RelayTrigger) other;
        // Two triggers are equal when the inherited fields and the state both match. The
        // instanceof test lets a subclass instance compare equal to a RelayTrigger.
        return super.equals(that)
                && Objects.equal(state, that.state);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), state);
    }

    @Override
    public String toString() {
        // omitNullValues drops the state entry when state is null. The superclass text is always
        // included.
        return MoreObjects.toStringHelper(RelayTrigger.class)
                .add(Field.STATE, state)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(RelayTrigger copy) {
        return new Builder(copy);
    }
}
