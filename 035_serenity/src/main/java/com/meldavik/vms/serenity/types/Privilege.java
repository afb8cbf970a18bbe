/*
 * Models a privilege resource as an immutable value, plus a Patch type for partial updates of its
 * writable fields. Values come either from JSON or from a fluent Builder. JSON creation goes
 * through the annotated constructor, which hands the shared resource metadata to SerenityResource
 * and rejects a missing id or permission. Builder.build() funnels into that same constructor, so
 * its checks guard both paths. FieldEnum marks three of the five properties as writable, and those
 * three are exactly the fields that Patch and its Builder carry. Optional fields are stored as
 * nullable values and exposed as Optional.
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

/**
 * Every field is final and links and limits arrive as ImmutableMap, so an instance is not changed
 * after construction through anything declared here.
 */
public class Privilege
    extends SerenityResource
{

    /**
     * Only id and permission are guaranteed non-null after construction. The three other fields
     * may hold null and are read through Optional getters.
     */
    private final Boolean excludeRestricted;
    private final String id;
    private final PermissionIDEnum permission;
    private final Integer priority;
    private final Boolean restricted;

    /**
     * Describes each field of this resource: its JSON name, type, accessor and read/write access.
     *
     */
    public enum FieldEnum
        implements SerenityField<Privilege>
    {

        /**
         * ID and PERMISSION are read-only (R) and the other three are RW; the RW set matches the
         * fields Patch can change. Each accessor is a getter reference, so for optional fields it
         * yields an Optional while the type column names the unwrapped class.
         */
        EXCLUDE_RESTRICTED(
            "exclude_restricted",
            Boolean.class,
            Privilege::isExcludeRestricted,
            ReadWriteEnum.RW),
        ID(
            "id",
            String.class,
            Privilege::getId,
            ReadWriteEnum.R),
        PERMISSION(
            "permission",
            PermissionIDEnum.class,
            Privilege::getPermission,
            ReadWriteEnum.R),
        PRIORITY(
            "priority",
            Integer.class,
            Privilege::getPriority,
            ReadWriteEnum.RW),
        RESTRICTED(
            "restricted",
            Boolean.class,
            Privilege::isRestricted,
            ReadWriteEnum.RW);

        /**
         * Assigned only in the constructor and exposed read-only through the getters below.
         */
        private String name;
        private Class<?> type;
        private Function<Privilege, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<Privilege, Object> accessor, ReadWriteEnum rw) {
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

        public Function<Privilege, Object> getAccessor() {
            return accessor;
        }

        public ReadWriteEnum getReadWrite() {
            return rw;
        }

    }


    /**
     * JSON property names of this resource.
     *
     */
    public static final class Field {
        public static final String EXCLUDE_RESTRICTED = "exclude_restricted";
        public static final String ID = "id";
        public static final String PERMISSION = "permission";
        public static final String PRIORITY = "priority";
        public static final String RESTRICTED = "restricted";
    }

    /**
     * Partial update of the writable fields; only keys that were set are part of the patch.
     *
     */
    public static class Patch
        extends SerenityPatch
    {

        /**
         * Values stay null until set; a null alone does not mean the field is untouched, because
         * the patch keys record what was set.
         */
        private Boolean excludeRestricted;
        private Integer priority;
        private Boolean restricted;

        /**
         * No-argument creator used by Jackson. It starts with an empty key set, which the
         * annotated setters and setUnknown fill as properties are read.
         */
        @JsonCreator
        protected Patch() {
            super(new HashSet<>());
        }

        /**
         * Takes keys and values exactly as given. Nothing ties a key to a non-null value, so a key
         * can mark a field set to null, and a value can be present without its key.
         */
        public Patch(Set<String> patchKeys, Boolean excludeRestricted, Integer priority, Boolean restricted) {
            super(patchKeys);
            this.excludeRestricted = excludeRestricted;
            this.priority = priority;
            this.restricted = restricted;
        }

        @JsonProperty("exclude_restricted")
        public Patch setExcludeRestricted(Boolean excludeRestricted) {
            // The key is added before the value is stored, so a call with null still marks the
            // field as set, which lets a patch clear it.
            addKey("exclude_restricted");
            this.excludeRestricted = excludeRestricted;
            return this;
        }

        @JsonProperty("priority")
        public Patch setPriority(Integer priority) {
            addKey("priority");
            this.priority = priority;
            return this;
        }

        @JsonProperty("restricted")
        public Patch setRestricted(Boolean restricted) {
            addKey("restricted");
            this.restricted = restricted;
            return this;
        }

        public boolean isExcludeRestrictedSet() {
            return isSet("exclude_restricted");
        }

        /**
         * Pairs the stored value with its set flag, so callers can tell an explicit null from a
         * field the patch leaves alone.
         */
        public OptionallySet<Boolean> isExcludeRestricted() {
            return OptionallySet.of(excludeRestricted, isSet("exclude_restricted"));
        }

        public boolean isPrioritySet() {
            return isSet("priority");
        }

        public OptionallySet<Integer> getPriority() {
            return OptionallySet.of(priority, isSet("priority"));
        }

        public boolean isRestrictedSet() {
            return isSet("restricted");
        }

        public OptionallySet<Boolean> isRestricted() {
            return OptionallySet.of(restricted, isSet("restricted"));
        }

        public static class Builder {

            /**
             * Starts empty. The field methods add their own key, while the key methods below edit
             * this set directly without touching any value.
             */
            private Set<String> patchKeys = new HashSet<>();
            private Boolean excludeRestricted;
            private Integer priority;
            private Boolean restricted;

            public Builder() {
            }

            /**
             * Copies the original's keys first and then its three values. A field marked set with
             * a null value therefore stays marked set in the copy.
             */
            public Builder(Patch original) {
                addPatchKeys(original.getPatchKeys());
                excludeRestricted = original.isExcludeRestricted().orElse(null)
                ;
                priority = original.getPriority().orElse(null)
                ;
                restricted = original.isRestricted().orElse(null)
                ;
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
             * Removes only the key; the stored value remains and is still passed to build().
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
             * Like the Patch setters, this adds the key even when the argument is null.
             */
            public Builder excludeRestricted(Boolean excludeRestricted) {
                addPatchKeys("exclude_restricted");
                this.excludeRestricted = excludeRestricted;
                return this;
            }

            public Builder priority(Integer priority) {
                addPatchKeys("priority");
                this.priority = priority;
                return this;
            }

            public Builder restricted(Boolean restricted) {
                addPatchKeys("restricted");
                this.restricted = restricted;
                return this;
            }

            /**
             * Any writable field that was never given a value goes in as null, and it has no key
             * unless one was added through the key methods.
             */
            public Patch build() {
                return new Patch(patchKeys, excludeRestricted, priority, restricted);
            }

        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if ((other instanceof Patch) == false) {
                return false;
            }
            Patch that = ((Patch) other);
            // Short-circuits on the superclass comparison before checking the three values;
            // hashCode mixes the same parts, so equal patches hash alike.
            return ((((super.equals(that)&&Objects.equal(excludeRestricted, that.excludeRestricted))&&Objects.equal(priority, that.priority))&&Objects.equal(restricted, that.restricted)));
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(super.hashCode(), excludeRestricted, priority, restricted);
        }

        @Override
        public String toString() {
            // omitNullValues drops null values from the text, so a field explicitly set to null
            // does not show up here even though its key is set.
            return MoreObjects.toStringHelper(Patch.class).add("excludeRestricted", excludeRestricted).add("priority", priority).add("restricted", restricted).add("super", super.toString()).omitNullValues().toString();
        }

        public static Builder builder() {
            return new Builder();
        }

        public static Builder builder(Patch copy) {
            return new Builder(copy);
        }

        @Override
        protected void serializeHelper(BiConsumer<String, Object> out) {
            // Passes all three writable fields to out, null or not; nothing in this method filters
            // them by the patch keys.
            out.accept("exclude_restricted", excludeRestricted);
            out.accept("priority", priority);
            out.accept("restricted", restricted);
        }

        /**
         * Unknown properties are recorded as patch keys; their values are dropped.
         *
         */
        @JsonAnySetter
        protected void setUnknown(String key, Object value) {
            addKey(key);
        }

    }

    /**
     * Entry point for both Jackson and Builder.build(). The seven underscore-prefixed properties
     * are shared metadata, passed to SerenityResource unchanged.
     */
    @JsonCreator
    public Privilege(
        @JsonProperty("_type")
        ResourceTypeEnum resourceType,
        @JsonProperty("_last_modified")
        DateTime lastModified,
        @JsonProperty("_system_id")
        String systemId,
        @JsonDeserialize(using = LinksDeserializer.class)
        @JsonProperty("_links")
        ImmutableMap<SerenityRelationEnum, URI> links,
        @JsonProperty("_embedded")
        Map<SerenityRelationEnum, SerenityResource> embedded,
        @JsonProperty("_limits")
        ImmutableMap<String, SerenityResource> limits,
        @JsonProperty("_trash")
        Boolean trash,
        @JsonProperty("exclude_restricted")
        Boolean excludeRestricted,
        @JsonProperty("id")
        String id,
        @JsonProperty("permission")
        PermissionIDEnum permission,
        @JsonProperty("priority")
        Integer priority,
        @JsonProperty("restricted")
        Boolean restricted)
    {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.excludeRestricted = excludeRestricted;

        // A null id or permission throws NullPointerException with the given message, both when
        // reading JSON and in Builder.build(). Because id is checked first, a missing id is
        // reported even when permission is missing too.
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;

        Preconditions.checkNotNull(permission, "permission (PermissionIDEnum) is a required field");
        this.permission = permission;

        this.priority = priority;
        this.restricted = restricted;
    }

    /**
     * NON_EMPTY leaves an empty Optional out of written JSON, so an unset field is omitted rather
     * than written as null.
     */
    @JsonProperty("exclude_restricted")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isExcludeRestricted() {
        return Optional.ofNullable(excludeRestricted);
    }

    /**
     * (Required)
     *
     */
    @JsonProperty("id")
    public String getId() {
        return id;
    }

    /**
     * (Required)
     *
     */
    @JsonProperty("permission")
    public PermissionIDEnum getPermission() {
        return permission;
    }

    @JsonProperty("priority")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getPriority() {
        return Optional.ofNullable(priority);
    }

    @JsonProperty("restricted")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isRestricted() {
        return Optional.ofNullable(restricted);
    }

    public static class Builder {

        /**
         * Defaults to PRIVILEGE, so a fresh builder produces the matching resource type; only
         * subclasses or the package can override it through the protected setter.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.PRIVILEGE;
        private DateTime lastModified;
        private String systemId;
        /**
         * Mutable working maps. build() snapshots links and limits with ImmutableMap.copyOf, which
         * throws NullPointerException on a null key or value.
         */
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private Boolean excludeRestricted;
        private String id;
        private PermissionIDEnum permission;
        private Integer priority;
        private Boolean restricted;

        public Builder() {
        }

        /**
         * Copies every field of the original. The three maps are merged into this builder's own
         * empty maps, so adding or removing entries here does not change the original's maps.
         */
        public Builder(Privilege original) {
            resourceType = original.getResourceType();
            lastModified = original.getLastModified().orElse(null)
            ;
            systemId = original.getSystemId().orElse(null)
            ;
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            trash = original.isTrash().orElse(null)
            ;
            excludeRestricted = original.isExcludeRestricted().orElse(null)
            ;
            id = original.getId();
            permission = original.getPermission();
            priority = original.getPriority().orElse(null)
            ;
            restricted = original.isRestricted().orElse(null)
            ;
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

        public Builder excludeRestricted(Boolean excludeRestricted) {
            this.excludeRestricted = excludeRestricted;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder permission(PermissionIDEnum permission) {
            this.permission = permission;
            return this;
        }

        public Builder priority(Integer priority) {
            this.priority = priority;
            return this;
        }

        public Builder restricted(Boolean restricted) {
            this.restricted = restricted;
            return this;
        }

        /**
         * Replaces rather than merges: existing links are cleared first, then each link is put
         * under its rel. When two links share a rel, the later one in iteration order wins. A null
         * collection throws before anything is cleared.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach((link)-> {
                URI uri = this.links.put(link.getRel(), link.getHref());
            });
            return this;
        }

        /**
         * Throws NullPointerException from the constructor checks if id or permission was never
         * set.
         */
        public Privilege build() {
            return new Privilege(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash, excludeRestricted, id, permission, priority, restricted);
        }

    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if ((other instanceof Privilege) == false) {
            return false;
        }
        Privilege that = ((Privilege) other);
        // The superclass state and all five fields take part; hashCode uses the same parts.
        return ((((((super.equals(that)&&Objects.equal(excludeRestricted, that.excludeRestricted))&&Objects.equal(id, that.id))&&Objects.equal(permission, that.permission))&&Objects.equal(priority, that.priority))&&Objects.equal(restricted, that.restricted)));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), excludeRestricted, id, permission, priority, restricted);
    }

    @Override
    public String toString() {
        // omitNullValues keeps unset optional fields out of the text.
        return MoreObjects.toStringHelper(Privilege.class).add("excludeRestricted", excludeRestricted).add("id", id).add("permission", permission).add("priority", priority).add("restricted", restricted).add("super", super.toString()).omitNullValues().toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts from a full copy of the given privilege, so only the fields to change need to be set.
     */
    public static Builder builder(Privilege copy) {
        return new Builder(copy);
    }

}
