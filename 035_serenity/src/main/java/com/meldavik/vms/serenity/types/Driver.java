/*
 * Driver models one driver resource as an immutable value with four required text fields (name,
 * type, vendor and version) on top of the common resource data held by SerenityResource. Jackson
 * builds instances through the annotated constructor, reading the underscore-prefixed common
 * properties and the four plain ones, and writes them back through the annotated getters.
 * Driver.Builder gathers the same values, including editable link, embedded and limit maps, and
 * passes them to that same constructor in build(), so both paths share its null checks. FieldEnum
 * describes each field by name, Java type and getter for code that walks fields generically.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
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
import java.util.function.Function;

import org.joda.time.DateTime;

public class Driver extends SerenityResource {
    private final String name;
    private final String type;
    private final String vendor;
    private final String version;
    /**
     * The JSON property names live here in one place; the getter annotations, FieldEnum and
     * toString all read them, so renaming a constant changes the name everywhere at once.
     */
    public static final class Field {
        public static final String NAME = "name";
        public static final String TYPE = "type";
        public static final String VENDOR = "vendor";
        public static final String VERSION = "version";
    }
    /**
     * Each constant ties a property name to its declared Java type, a getter reference and a
     * ReadWriteEnum value, so callers can read any field with getAccessor().apply(driver) without
     * naming the getter.
     */
    public enum FieldEnum implements SerenityField<Driver> {
        NAME(Field.NAME,String.class, Driver::getName, ReadWriteEnum.R),
        TYPE(Field.TYPE,String.class, Driver::getType, ReadWriteEnum.R),
        VENDOR(Field.VENDOR,String.class, Driver::getVendor, ReadWriteEnum.R),
        VERSION(Field.VERSION,String.class, Driver::getVersion, ReadWriteEnum.R),
        ;
        private String name;
        private Class<?> type;
        private Function<Driver, Object> accessor;
        private ReadWriteEnum rw;
        private FieldEnum(String name, Class<?> type, Function<Driver, Object> accessor, ReadWriteEnum rw) {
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
        public Function<Driver, Object> getAccessor() {
            return this.accessor;
        }
        public ReadWriteEnum getReadWrite() {
            return this.rw;
        }
    }
    /**
     * The super constructor runs first, so the common fields are handled before any check here.
     * Each of the four strings is then required, and a null one throws NullPointerException with
     * the given message; this is also how Builder.build() reports a field that was never set.
     */
    @JsonCreator
    public Driver(@JsonProperty("_type") ResourceTypeEnum resourceType, @JsonProperty("_last_modified") DateTime lastModified, @JsonProperty("_system_id") String systemId, @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum,URI> links, @JsonProperty("_embedded") Map<SerenityRelationEnum,SerenityResource> embedded, @JsonProperty("_limits") ImmutableMap<String,SerenityResource> limits, @JsonProperty("_trash") Boolean trash, @JsonProperty("name") String name, @JsonProperty("type") String type, @JsonProperty("vendor") String vendor, @JsonProperty("version") String version) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        Preconditions.checkNotNull(name, "name (String) is a required field");
        this.name = name;
        Preconditions.checkNotNull(type, "type (String) is a required field");
        this.type = type;
        Preconditions.checkNotNull(vendor, "vendor (String) is a required field");
        this.vendor = vendor;
        Preconditions.checkNotNull(version, "version (String) is a required field");
        this.version = version;
    }
    @JsonProperty(Field.NAME)
    public String getName() {
        return this.name;
    }
    @JsonProperty(Field.TYPE)
    public String getType() {
        return this.type;
    }
    @JsonProperty(Field.VENDOR)
    public String getVendor() {
        return this.vendor;
    }
    @JsonProperty(Field.VERSION)
    public String getVersion() {
        return this.version;
    }
    /**
     * Mutable holder for the constructor arguments; nothing is validated until build(), so fields
     * may be set in any order and left null until then.
     */
    public static class Builder {
        /**
         * Defaults to DRIVER so a fresh builder needs no type; the copy constructor replaces it
         * with the original's type.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.DRIVER;
        private DateTime lastModified;
        private String systemId;
        /**
         * Each builder owns its own HashMaps, so the add, remove and clear methods never touch the
         * maps of a Driver the builder was copied from.
         */
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private String name;
        private String type;
        private String vendor;
        private String version;
        public Builder() {
        }
        /**
         * Optional-valued getters are unwrapped to null so an absent value stays absent after
         * build(); maps are merged into this builder's own maps with putAll rather than shared.
         */
        public Builder(Driver original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.name = original.getName();
            this.type = original.getType();
            this.vendor = original.getVendor();
            this.version = original.getVersion();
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
        /**
         * HashMap.put: adding a relation that is already present replaces its URI.
         */
        public Builder addLinks(SerenityRelationEnum k, URI v){
            this.links.put(k, v);
            return this;
        }
        /**
         * Merges rather than replaces: a relation already in the builder takes the incoming URI
         * and others stay; call clearLinks first to replace the whole set.
         */
        public Builder addLinks(Map<SerenityRelationEnum, URI> links){
            this.links.putAll(links);
            return this;
        }
        /**
         * Removing a relation that is not present does nothing.
         */
        public Builder removeLinks(SerenityRelationEnum links){
            this.links.remove(links);
            return this;
        }
        public Builder clearLinks(){
            this.links.clear();
            return this;
        }
        public Builder addEmbedded(SerenityRelationEnum k, SerenityResource v){
            this.embedded.put(k, v);
            return this;
        }
        public Builder addEmbedded(Map<SerenityRelationEnum, SerenityResource> embedded){
            this.embedded.putAll(embedded);
            return this;
        }
        public Builder removeEmbedded(SerenityRelationEnum embedded){
            this.embedded.remove(embedded);
            return this;
        }
        public Builder clearEmbedded(){
            this.embedded.clear();
            return this;
        }
        public Builder addLimits(String k, SerenityResource v){
            this.limits.put(k, v);
            return this;
        }
        public Builder addLimits(Map<String, SerenityResource> limits){
            this.limits.putAll(limits);
            return this;
        }
        public Builder removeLimits(String limits){
            this.limits.remove(limits);
            return this;
        }
        public Builder clearLimits(){
            this.limits.clear();
            return this;
        }
        public Builder trash(Boolean trash) {
            this.trash = trash;
            return this;
        }
        public Builder name(String name) {
            this.name = name;
            return this;
        }
        public Builder type(String type) {
            this.type = type;
            return this;
        }
        public Builder vendor(String vendor) {
            this.vendor = vendor;
            return this;
        }
        public Builder version(String version) {
            this.version = version;
            return this;
        }
        /**
         * Replaces every existing link with the given ones, keyed by relation; if two links share
         * a relation, the later one in iteration order wins. A null collection throws
         * NullPointerException before anything is cleared.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> { URI uri = this.links.put(link.getRel(), link.getHref()); } );
            return this;
        }
        /**
         * Links and limits are frozen with ImmutableMap.copyOf, which rejects null keys or values
         * with NullPointerException; the constructor then rejects a null name, type, vendor or
         * version. Example: builder().name("a").type("b").vendor("c").build() fails because
         * version is still null.
         */
        public Driver build() {
            return new Driver(this.resourceType, this.lastModified, this.systemId, ImmutableMap.copyOf(this.links), this.embedded, ImmutableMap.copyOf(this.limits), this.trash, this.name, this.type, this.vendor, this.version);
        }
    }
    /**
     * Equal only when the common resource state compared by super.equals matches and all four
     * fields match; Objects.equal compares each pair null-safely.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) { return true; }
        if (!(other instanceof Driver)) { return false; }
        Driver that = (Driver) other;
        return super.equals(that)
            && Objects.equal(this.name, that.name)
            && Objects.equal(this.type, that.type)
            && Objects.equal(this.vendor, that.vendor)
            && Objects.equal(this.version, that.version);
    }
    /**
     * Folds in super.hashCode() and the same four fields that equals compares, so equal drivers
     * hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode()
            , this.name
            , this.type
            , this.vendor
            , this.version
        );
    }
    /**
     * omitNullValues drops any entry whose value is null; the superclass text is nested under the
     * key super.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(Driver.class)
            .add(Field.NAME, this.name)
            .add(Field.TYPE, this.type)
            .add(Field.VENDOR, this.vendor)
            .add(Field.VERSION, this.version)
            .add("super", super.toString())
            .omitNullValues()
            .toString();
    }
    public static Builder builder() {
        return new Builder();
    }
    /**
     * Starts a builder pre-filled from copy, for producing a changed Driver while the original
     * stays as it is.
     */
    public static Builder builder(Driver copy) {
        return new Builder(copy);
    }
}
