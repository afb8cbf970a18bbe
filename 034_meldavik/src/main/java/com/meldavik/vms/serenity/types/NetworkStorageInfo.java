/*
 * Holds an immutable record of network storage access details (password, path and username) on top
 * of the shared SerenityResource metadata. Jackson creates instances through the annotated
 * constructor and writes them out through the Optional-returning getters. Other code creates or
 * edits instances through the nested Builder. Its copy constructor loads every field from an
 * existing instance, so a caller can change one value and call build. FieldEnum gives generic code
 * each field's JSON name, declared type, getter and access flag. Length bounds are checked only
 * when validate is called; construction itself accepts any values.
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
 * Network storage information
 * <p>
 * The password is left out of the string representation.
 * </p>
 */
public class NetworkStorageInfo
    extends SerenityResource
{
    /**
     * the password for the network storage
     * 
     */
    private final String password;

    /**
     * the full path to the network storage
     * 
     */
    private final String path;

    /**
     * the user name used to access the network storage
     * 
     */
    private final String username;

    /**
     * Field name constants
     * 
     */
    public final static class Field {

        public final static String PASSWORD = "password";

        public final static String PATH = "path";

        public final static String USERNAME = "username";

    }

    /**
     * Enum literals for each of this class's fields
     * 
     */
    public enum FieldEnum
        implements SerenityField<NetworkStorageInfo>
    {

        /**
         * Each constant pairs a JSON name, a declared type, a getter and the read-only flag R. The
         * getters return Optional<String>, so applying an accessor yields an Optional wrapper
         * rather than the String class that getType reports.
         */
        PASSWORD(Field.PASSWORD, String.class, NetworkStorageInfo::getPassword, SerenityField.ReadWriteEnum.R),
        PATH(Field.PATH, String.class, NetworkStorageInfo::getPath, SerenityField.ReadWriteEnum.R),
        USERNAME(Field.USERNAME, String.class, NetworkStorageInfo::getUsername, SerenityField.ReadWriteEnum.R);
        private String name;
        private Class<?> type;
        private Function<NetworkStorageInfo, Object> accessor;
        private SerenityField.ReadWriteEnum rw;

        /**
         * Enum constructors are implicitly private. These four values are set once per constant
         * here and only read back afterwards through the SerenityField getters below.
         */
        private FieldEnum(String name, Class<?> type, Function<NetworkStorageInfo, Object> accessor, SerenityField.ReadWriteEnum rw) {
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

        public Function<NetworkStorageInfo, Object> getAccessor() {
            return accessor;
        }

        public SerenityField.ReadWriteEnum getReadWrite() {
            return rw;
        }

    }

    /**
     * Construct a new NetworkStorageInfo instance
     * 
     */
    @JsonCreator
    public NetworkStorageInfo(
        @JsonProperty("_type")ResourceTypeEnum resourceType, @JsonProperty("_last_modified")DateTime lastModified, @JsonProperty("_system_id")String systemId, @JsonProperty("_tenant_id")String tenantId, @JsonDeserialize(using = LinksDeserializer.class)
        @JsonProperty("_links")ImmutableMap<SerenityRelationEnum, URI> links, @JsonProperty("_embedded")Map<SerenityRelationEnum, SerenityResource> embedded, @JsonProperty("_limits")ImmutableMap<String, SerenityResource> limits, @JsonProperty("_trash")Boolean trash, @JsonProperty("password")String password, @JsonProperty("path")String path, @JsonProperty("username")String username)
    {
        // Java requires the superclass call first. It receives the eight shared resource
        // attributes, while the three storage fields are stored exactly as given, with no null or
        // length check, so any of them may be null.
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        this.password = password;
        this.path = path;
        this.username = username;
    }

    /**
     * A null field comes back as Optional.empty(), and NON_EMPTY tells Jackson it may leave the
     * property out of the output when no value is present. The path and username getters follow
     * the same pattern.
     */
    @JsonProperty("password")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<String> getPassword() {
        return Optional.ofNullable(password);
    }

    @JsonProperty("path")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<String> getPath() {
        return Optional.ofNullable(path);
    }

    @JsonProperty("username")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<String> getUsername() {
        return Optional.ofNullable(username);
    }

    /**
     * Fluent builder for NetworkStorageInfo instances.
     * 
     */
    public static class Builder {

        /**
         * A builder made with the no-argument constructor starts with this type. The copy
         * constructor overwrites it with the original's type. Only subclasses or same-package code
         * can change it, through the protected setter.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.NETWORK_STORAGE_INFO;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        /**
         * These are mutable working maps. build snapshots links and limits into ImmutableMaps, so
         * builder edits made after build do not reach the built instance through those two maps.
         */
        private Map<SerenityRelationEnum, java.net.URI> links = new HashMap<SerenityRelationEnum, URI>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<SerenityRelationEnum, SerenityResource>();
        private Map<String, SerenityResource> limits = new HashMap<String, SerenityResource>();
        private Boolean trash;
        private String password;
        private String path;
        private String username;

        /**
         * Construct a new Builder used to build a NetworkStorageInfo instance
         * 
         */
        public Builder() {
        }

        /**
         * Construct a new Builder used to build a NetworkStorageInfo instance
         * based on a copy of an existing NetworkStorageInfo instance.
         * 
         */
        public Builder(NetworkStorageInfo original) {
            // Optional getters are unwrapped with orElse(null), which returns each value to the
            // nullable form the builder fields and constructor use. The three maps are merged with
            // putAll into the builder's own fresh maps, so the builder holds its own map objects
            // rather than the original's.
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.password = original.getPassword().orElse(null);
            this.path = original.getPath().orElse(null);
            this.username = original.getUsername().orElse(null);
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

        public Builder tenantId(String tenantId) {
            this.tenantId = tenantId;
            return this;
        }

        /**
         * A single put overwrites any existing value for the same relation. The map overload does
         * the same entry by entry through putAll.
         */
        public Builder addLinks(SerenityRelationEnum k, URI v) {
            this.links.put(k, v);
            return this;
        }

        public Builder addLinks(Map<SerenityRelationEnum, URI> links) {
            this.links.putAll(links);
            return this;
        }

        /**
         * Removing a relation that is absent leaves the map unchanged and still returns the
         * builder for chaining.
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

        public Builder trash(Boolean trash) {
            this.trash = trash;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public Builder links(Collection<SerenityLink> links) {
            // The null check runs before clear, so a null collection throws NullPointerException
            // and leaves the existing links in place.
            Preconditions.checkNotNull(links);
            this.links.clear();
            // This replaces the links rather than merging them: earlier entries are dropped. If
            // two links share a rel, the later one in iteration order wins; for example, rel X
            // with hrefs a and then b keeps b.
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        /**
         * Build a new NetworkStorageInfo instance
         * 
         */
        public NetworkStorageInfo build() {
            // ImmutableMap.copyOf throws NullPointerException on a null key or value. A null added
            // to links or limits through addLinks or addLimits therefore fails here rather than at
            // the put.
            return new NetworkStorageInfo(
                resourceType, lastModified, systemId, tenantId, ImmutableMap.<SerenityRelationEnum, URI>copyOf(links), embedded, ImmutableMap.<String, SerenityResource>copyOf(limits), trash, password, path, username);
        }

    }

    /**
     * Compare two NetworkStorageInfo instances for equality.
     * 
     */
    @Override
    public boolean equals(Object other) {
        // The same reference returns true at once. Otherwise the other object must be a
        // NetworkStorageInfo or a subclass, and it must match on the superclass state and all
        // three fields, each compared null-safely by Objects.equal.
        if (this == other) {
            return true;
        }
        if (!(other instanceof NetworkStorageInfo)) {
            return false;
        }
        NetworkStorageInfo that = ((NetworkStorageInfo) other);
        return ((((super.equals(that)&&Objects.equal(this.password, that.password))&&Objects.equal(this.path, that.path))&&Objects.equal(this.username, that.username)));
    }

    /**
     * Compute hash code for this NetworkStorageInfo instance.
     * 
     */
    @Override
    public int hashCode() {
        // Combines the superclass hash with the same three fields that equals compares, so equal
        // instances produce equal hashes.
        return Objects.hashCode(super.hashCode(), password, path, username);
    }

    /**
     * Generate a String representation for this NetworkStorageInfo instance.
     * 
     */
    @Override
    public String toString() {
        // password is never added here, so it does not appear in the text. omitNullValues drops a
        // null path or username, and the superclass text is nested under the key super.
        return MoreObjects.toStringHelper(NetworkStorageInfo.class).add("path", path).add("username", username).add("super", super.toString()).omitNullValues().toString();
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
    public static Builder builder(NetworkStorageInfo copy) {
        return new Builder(copy);
    }

    /**
     * Neither the constructor nor build calls this, so the bounds apply only when a caller invokes
     * it. username has no check here.
     */
    public void validate() {
        // password and path are each given length bounds of 0 and 1024, reported under the field's
        // JSON name with the BadRequest kind.
        SerenityPreconditions.checkLength(password, 0, 1024, Field.PASSWORD, SerenityPreconditions.BadRequest);
        SerenityPreconditions.checkLength(path, 0, 1024, Field.PATH, SerenityPreconditions.BadRequest);
    }

}
