/*
 * Models a Config resource: the shared resource fields handled by SerenityResource plus an
 * optional list of ConfigInterface entries. Jackson builds instances through the annotated
 * constructor, and Builder assembles them in code, copying the link and limit maps into
 * ImmutableMap at build time. Patch carries a partial update in which a set of patch keys records
 * which fields were explicitly given, so an explicit null can be told apart from an absent field.
 * FieldEnum lets generic code read a field through its accessor and see whether it is read-write,
 * and both Config and Patch base equality on the superclass state plus interfaces.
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
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.joda.time.DateTime;

public class Config extends SerenityResource {

    /**
     * Null when the JSON or builder supplied no list; getInterfaces wraps it in an Optional rather
     * than exposing null.
     */
    private final ImmutableList<ConfigInterface> interfaces;

    /**
     * Static class to hold list of fields for constants.
     */
    public static final class Field {
        /**
         * One string serves as the JSON property name, the patch key, the serializeHelper key and
         * the FieldEnum name, so those four paths stay in step.
         */
        public static final String INTERFACES = "interfaces";
    }

    /**
     * Contains enums for the field names and types of Config.
     */
    public enum FieldEnum implements SerenityField<Config> {
        /**
         * The accessor is Config::getInterfaces, so it yields an Optional wrapping the list, while
         * the declared type is ImmutableList.
         */
        INTERFACES(Field.INTERFACES, ImmutableList.class, Config::getInterfaces, ReadWriteEnum.RW),
        ;

        private String name;
        private Class<?> type;
        private Function<Config, Object> accessor;
        private ReadWriteEnum rw;

        /**
         * Each constant fixes its name, type, accessor and read-write flag once, at enum
         * initialisation.
         */
        FieldEnum(String name, Class<?> type, Function<Config, Object> accessor, ReadWriteEnum rw) {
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
        public Function<Config, Object> getAccessor() {
            return this.accessor;
        }
        @Override
        public ReadWriteEnum getReadWrite() {
            return this.rw;
        }
    }

    /**
     * Sub-class of {@link SerenityPatch SerenityPatch} to be used when
     * patching a Config.
     */
    public static class Patch extends SerenityPatch {

        private ImmutableList<ConfigInterface> interfaces;

        /**
         * Jackson uses this constructor with an empty key set; each property setter it then calls
         * adds its own key.
         */
        @JsonCreator
        protected Patch() {
            super(new HashSet<>());
        }

        /**
         * The value is stored whatever the keys say; only the key set decides whether
         * getInterfaces reports the field as set.
         */
        public Patch(Set<String> patchKeys,
                ImmutableList<ConfigInterface> interfaces) {
            super(patchKeys);
            this.interfaces = interfaces;
        }

        /**
         * The key is recorded even when the value is null, so a JSON property given as null still
         * counts as set, while an absent property does not.
         */
        @JsonProperty(Field.INTERFACES)
        public Patch setInterfaces(ImmutableList<ConfigInterface> interfaces) {
            this.addKey(Field.INTERFACES);
            this.interfaces = interfaces;
            return this;
        }

        public boolean isInterfacesSet() {
            return this.isSet(Field.INTERFACES);
        }

        /**
         * Pairs the stored value with the set flag; for example Builder().interfaces(null).build()
         * reports set with a null value, while a patch from the no-arg constructor reports not
         * set.
         */
        public OptionallySet<ImmutableList<ConfigInterface>> getInterfaces() {
            return OptionallySet.of(interfaces, this.isSet(Field.INTERFACES));
        }

        /**
         * Builder to complete a PATCH for a {@link com.meldavik.vms.serenity.types.Config Config}.
         */
        public static class Builder {

            /**
             * Working key set, separate from any original patch, so builder edits never reach the
             * patch it was copied from.
             */
            private Set<String> patchKeys;
            private ImmutableList<ConfigInterface> interfaces;

            public Builder() {
                this.patchKeys = new HashSet<>();
            }

            /**
             * Keys are added into a fresh HashSet, so removing or clearing keys later leaves the
             * original patch's key set as it was.
             */
            public Builder(Patch original) {
                this.patchKeys = new HashSet<>();
                this.addPatchKeys(original.getPatchKeys());
                this.interfaces = original.getInterfaces().orElse(null);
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
             * Removing INTERFACES makes the built patch treat interfaces as unset even if a value
             * was stored.
             */
            public Builder removePatchKeys(String patchKeys) {
                this.patchKeys.remove(patchKeys);
                return this;
            }

            public Builder clearPatchKeys() {
                this.patchKeys.clear();
                return this;
            }

            /**
             * The key is added along with the value, unlike Config.Builder.interfaces, which only
             * stores the value.
             */
            public Builder interfaces(ImmutableList<ConfigInterface> interfaces) {
                this.addPatchKeys(Field.INTERFACES);
                this.interfaces = interfaces;
                return this;
            }

            /**
             * Keys and value are passed as they stand; nothing checks that they agree, so a key
             * may be present with a null value or a value kept without its key.
             */
            public Patch build() {
                return new Patch(patchKeys, interfaces);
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

            Patch that = (Patch)other;

            // Combines superclass equality with the interfaces comparison; Objects.equal counts
            // two null lists as equal.
            return super.equals(that) &&
                    Objects.equal(this.interfaces, that.interfaces);
        }

        @Override
        public int hashCode() {
            // Uses the same parts as equals so that equal patches hash alike.
            return Objects.hashCode(super.hashCode(), this.interfaces);
        }

        @Override
        public String toString() {
            // omitNullValues drops the interfaces entry from the text when no list is held.
            return MoreObjects.toStringHelper(Patch.class)
                    .add("interfaces", this.interfaces)
                    .add("super", super.toString())
                    .omitNullValues().toString();
        }

        public static Builder builder() {
            return new Builder();
        }

        public static Builder builder(Patch copy) {
            return new Builder(copy);
        }

        @Override
        protected void serializeHelper(BiConsumer<String, Object> out) {
            // Hands over the value under its field key even when it is null.
            out.accept(Config.Field.INTERFACES, interfaces);
        }

        /**
         * Accepts unknown properties from Jackson and records them as patch keys.
         */
        @JsonAnySetter
        protected void setUnknown(String key, Object value) {
            // The value is discarded and only the key is recorded, so an unrecognised property
            // still shows up in the patch keys.
            this.addKey(key);
        }
    }

    /**
     * Underscore-prefixed properties feed the superclass; interfaces stays null when the JSON
     * omits it.
     */
    @JsonCreator
    public Config(
            @JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified,
            @JsonProperty("_system_id") String systemId,
            @JsonDeserialize(using = LinksDeserializer.class)
            @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash,
            @JsonProperty(Field.INTERFACES) ImmutableList<ConfigInterface> interfaces) {
        // The superclass takes all shared fields before this class stores its own list.
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);

        this.interfaces = interfaces;
    }

    /**
     * NON_EMPTY asks Jackson to leave the property out of output when it holds no value.
     */
    @JsonProperty(Field.INTERFACES)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<ConfigInterface>> getInterfaces() {
        return Optional.ofNullable(interfaces);
    }

    /**
     * The builder class is used to create a new instance of the class it is nested in. This
     * follows the builder design pattern.
     */
    public static class Builder {

        private ResourceTypeEnum resourceType;
        private DateTime lastModified;
        private String systemId;
        /**
         * Mutable working maps; build copies links and limits into immutable maps.
         */
        private Map<SerenityRelationEnum, URI> links;
        private Map<SerenityRelationEnum, SerenityResource> embedded;
        private Map<String, SerenityResource> limits;
        private Boolean trash;
        private ImmutableList<ConfigInterface> interfaces;

        /**
         * A fresh builder defaults the type to CONFIG, while lastModified, systemId, trash and
         * interfaces start null.
         */
        public Builder() {
            this.resourceType = ResourceTypeEnum.CONFIG;
            this.links = new HashMap<>();
            this.embedded = new HashMap<>();
            this.limits = new HashMap<>();
        }

        /**
         * The type is taken from the original instead of being set to CONFIG, and its Optional
         * fields are unwrapped back to null when absent.
         */
        public Builder(Config original) {
            this.links = new HashMap<>();
            this.embedded = new HashMap<>();
            this.limits = new HashMap<>();
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.interfaces = original.getInterfaces().orElse(null);
        }

        /**
         * Protected, so outside callers cannot change the type set by either constructor.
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
         * A put on an existing relation replaces its URI.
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

        public Builder interfaces(ImmutableList<ConfigInterface> interfaces) {
            this.interfaces = interfaces;
            return this;
        }

        /**
         * Replaces every current link, not merging; for two links with the same rel the later one
         * wins, and a null collection fails fast with NullPointerException.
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
         * ImmutableMap.copyOf throws NullPointerException on any null key or value, so a null URI
         * or limit entry surfaces here; the embedded map is passed as it stands.
         */
        public Config build() {
            return new Config(resourceType, lastModified, systemId, ImmutableMap.copyOf(links),
                    embedded, ImmutableMap.copyOf(limits), trash, interfaces
            );
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Config)) {
            return false;
        }

        Config that = (Config)other;

        // The cast selects the superclass comparison of shared fields, which is then combined with
        // the interfaces comparison.
        return super.equals((SerenityResource)that) &&
                Objects.equal(this.interfaces, that.interfaces);
    }

    @Override
    public int hashCode() {
        // Hashes the same parts that equals compares.
        return Objects.hashCode(super.hashCode(), this.interfaces);
    }

    @Override
    public String toString() {
        // omitNullValues drops interfaces from the text when it is null.
        return MoreObjects.toStringHelper(Config.class)
                .add("interfaces", this.interfaces)
                .add("super", super.toString())
                .omitNullValues().toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts a builder preloaded with every value of the given Config, so it can be changed and
     * rebuilt.
     */
    public static Builder builder(Config copy) {
        return new Builder(copy);
    }
}
