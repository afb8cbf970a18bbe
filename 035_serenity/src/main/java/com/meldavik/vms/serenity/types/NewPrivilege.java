/*
 * Defines an immutable resource made of a required permission id and an optional integer priority,
 * on top of the common fields handled by SerenityResource. Jackson builds it through the annotated
 * constructor from keys such as "permission" and "priority", and writes it through the annotated
 * getters, where an absent priority is left out. The nested Builder stages values in mutable
 * fields and maps and passes them to that constructor in build(). FieldEnum lists both fields for
 * generic code through SerenityField. equals, hashCode and toString combine the superclass result
 * with both fields.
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

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

public class NewPrivilege extends SerenityResource {
    /**
     * Holds the two JSON keys as constants shared by FieldEnum and the getter annotations.
     */
    public static final class Field {

        public static final String PERMISSION = "permission";
        public static final String PRIORITY = "priority";

    }

    public enum FieldEnum implements SerenityField<NewPrivilege> {

        /**
         * Describes the permission as a PermissionIDEnum read through getPermission.
         */
        PERMISSION(Field.PERMISSION, PermissionIDEnum.class, NewPrivilege::getPermission, ReadWriteEnum.R),
        /**
         * The declared type is Integer, but the accessor is getPriority, so the object it yields
         * is an Optional wrapping the priority rather than a bare Integer.
         */
        PRIORITY(Field.PRIORITY, Integer.class, NewPrivilege::getPriority, ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<NewPrivilege, Object> accessor;
        private ReadWriteEnum rw;

        private FieldEnum(String name, Class<?> type, Function<NewPrivilege, Object> accessor, ReadWriteEnum rw) {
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
        public Function<NewPrivilege, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * Required, so never null after construction.
     */
    private final PermissionIDEnum permission;
    /**
     * May be null, which stands for no priority; getPriority wraps it before exposing it.
     */
    private final Integer priority;

    /**
     * Creates an instance of {@link NewPrivilege}
     * 
     * @param resourceType
     * @param lastModified
     * @param systemId
     * @param links
     * @param embedded
     * @param limits
     * @param trash
     * @param permission
     * @param priority
     */
    @JsonCreator
    public NewPrivilege(
            @JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified,
            @JsonProperty("_system_id") String systemId,
            @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash,
            @JsonProperty("permission") PermissionIDEnum permission,
            @JsonProperty("priority") Integer priority) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        // Only the permission is checked; a null priority passes through unchanged.
        Preconditions.checkNotNull(permission, "permission (PermissionIDEnum) is a required field");
        this.permission = permission;
        this.priority = priority;
    }

    @JsonProperty(Field.PERMISSION)
    public PermissionIDEnum getPermission() {
        return permission;
    }

    /**
     * NON_EMPTY leaves the key out of the output when the value is empty, and Jackson counts an
     * absent Optional as empty, so a null priority produces no "priority" key.
     */
    @JsonProperty(Field.PRIORITY)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getPriority() {
        // A priority of 0 gives Optional.of(0), which is still written out; only null gives
        // Optional.empty().
        return Optional.ofNullable(priority);
    }

    public static class Builder {

        /**
         * Defaults to NEW_PRIVILEGE, so callers need not set the type tag.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.NEW_PRIVILEGE;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        /**
         * Starts null; build() throws unless permission(...) has been called.
         */
        private PermissionIDEnum permission;
        /**
         * Starts null, which builds an instance with no priority.
         */
        private Integer priority;

        /**
         * Creates an empty {@link Builder}
         */
        public Builder() {
        }

        /**
         * Creates a {@link Builder} based on other
         * 
         * @param other
         */
        public Builder(NewPrivilege other) {
            this.resourceType = other.getResourceType();
            this.lastModified = other.getLastModified().orElse(null);
            this.systemId = other.getSystemId().orElse(null);
            // The builder's maps are new and empty here, so these merges copy the source's
            // entries.
            this.addLinks(other.getLinks());
            this.addEmbedded(other.getEmbedded());
            this.addLimits(other.getLimits());
            this.trash = other.isTrash().orElse(null);
            this.permission = other.getPermission();
            // orElse(null) turns the Optional back into the nullable field, so a source without a
            // priority gives a builder without one.
            this.priority = other.getPriority().orElse(null);
        }

        /**
         * Protected, so only this package or a subclass can change the type tag.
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

        /**
         * Entries from the argument replace existing entries with the same relation.
         */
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

        /**
         * Limits with a name that is already present are overwritten by the incoming ones.
         */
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
         * Not checked here; a null permission fails only when build() runs the constructor.
         */
        public Builder permission(PermissionIDEnum permission) {
            this.permission = permission;
            return this;
        }

        /**
         * Passing null removes a priority that was set earlier.
         */
        public Builder priority(Integer priority) {
            this.priority = priority;
            return this;
        }

        /**
         * Replaces all current links; a null collection is rejected, and for duplicate rels the
         * last href wins.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(l -> this.links.put(l.getRel(), l.getHref()));
            return this;
        }

        /**
         * Links and limits are copied into immutable maps, which throw on null keys or values, and
         * the constructor then rejects a missing permission.
         */
        public NewPrivilege build() {
            return new NewPrivilege(
                this.resourceType, this.lastModified, this.systemId, ImmutableMap.copyOf(this.links),
                this.embedded, ImmutableMap.copyOf(this.limits), this.trash, this.permission, this.priority
            );
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (!(o instanceof NewPrivilege)) { return false; }
        NewPrivilege other = (NewPrivilege) o;
        // Compares the raw nullable priority, so two instances with no priority are equal on that
        // field, and null differs from 0.
        return super.equals(other) && Objects.equal(this.permission, other.permission) && Objects.equal(this.priority, other.priority);
    }

    @Override
    public int hashCode() {
        // Hashes the same three values that equals compares, so equal instances hash alike.
        return Objects.hashCode(super.hashCode(), this.permission, this.priority);
    }

    @Override
    public String toString() {
        // omitNullValues drops the priority entry when it is null; the permission is never null,
        // so it always appears.
        return MoreObjects.toStringHelper(NewPrivilege.class)
            .add("permission", this.permission)
            .add("priority", this.priority)
            .add("super", super.toString())
            .omitNullValues()
            .toString();
    }

    /**
     * Returns a builder with empty maps and no permission or priority set.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns a builder preloaded from other, including its priority, or null when it has none.
     */
    public static Builder builder(NewPrivilege other) {
        return new Builder(other);
    }
}
