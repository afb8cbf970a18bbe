/*
 * Models an auto activation resource as an immutable value on top of the metadata kept by
 * SerenityResource: type, last-modified time, system id, links, embedded resources, limits and
 * trash flag. Jackson creates instances through the annotated constructor. Code creates them
 * through Builder, whose build() calls the same constructor, so the null checks on count, id and
 * licenseServer apply on both paths. FieldEnum describes each own field in a generic way, and
 * equals, hashCode and toString combine the superclass results with the three own fields.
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

public class AutoActivation extends SerenityResource{

    /**
     * All three are required and checked non-null in the constructor, so their getters return them
     * directly instead of wrapping them in Optional.
     */
    private final Integer count;
    private final String id;
    private final URI licenseServer;

    /**
     * JSON property names shared by the constructor, the getters and FieldEnum, so changing a
     * constant here changes the wire name in all of them at once.
     */
    public static final class Field {
        public static final String COUNT = "count";
        public static final String ID = "id";
        public static final String LICENSE_SERVER = "license_server";
    }

    /**
     * Each constant ties a field's JSON name, its Java value class, a getter reference used to
     * read it from any instance, and its read/write flag; every entry here is R, so no field of
     * this resource is marked as changeable.
     */
    public static enum FieldEnum implements SerenityField<AutoActivation> {
        COUNT(Field.COUNT, Integer.class, AutoActivation::getCount, SerenityField.ReadWriteEnum.R),
        ID(Field.ID, String.class, AutoActivation::getId, SerenityField.ReadWriteEnum.R),
        LICENSE_SERVER(Field.LICENSE_SERVER, URI.class, AutoActivation::getLicenseServer, SerenityField.ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<AutoActivation, Object> accessor;
        private SerenityField.ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<AutoActivation, Object> accessor, SerenityField.ReadWriteEnum rw) {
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
        public Function<AutoActivation, Object> getAccessor() {
            return accessor;
        }
        public SerenityField.ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * The seven underscore-prefixed properties go to the superclass, with _links read through
     * LinksDeserializer. The super call must come first, so the own-field checks run after it, in
     * order: a payload lacking count fails with a NullPointerException naming count before id or
     * licenseServer are looked at.
     */
    @JsonCreator
    public AutoActivation(@JsonProperty("_type") ResourceTypeEnum type,
                          @JsonProperty("_last_modified") DateTime lastModified,
                          @JsonProperty("_system_id") String systemId,
                          @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
                          @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                          @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                          @JsonProperty("_trash") Boolean trash,
                          @JsonProperty(Field.COUNT) Integer count,
                          @JsonProperty(Field.ID) String id,
                          @JsonProperty(Field.LICENSE_SERVER) URI licenseServer) {
        super(type, lastModified, systemId, links, embedded, limits, trash);
        Preconditions.checkNotNull(count, "count (Integer) is a required field");
        this.count = count;
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        Preconditions.checkNotNull(licenseServer, "licenseServer (URI) is a required field");
        this.licenseServer = licenseServer;
    }

    /**
     * The auto activation count
     *
     * @return the count
     */
    @JsonProperty(Field.COUNT)
    public Integer getCount() {
        return count;
    }

    /**
     * An auto activation ID.
     *
     * @return the id
     */
    @JsonProperty(Field.ID)
    public String getId() {
        return id;
    }

    /**
     * The License Server used for auto activation
     *
     * @return the licenseServer
     */
    @JsonProperty(Field.LICENSE_SERVER)
    public URI getLicenseServer() {
        return licenseServer;
    }

    /**
     * Mutable collector for all ten constructor arguments; resourceType defaults to
     * AUTO_ACTIVATION and the maps start empty, so build() works without touching them.
     */
    public static class Builder {
        private ResourceTypeEnum resourceType = ResourceTypeEnum.AUTO_ACTIVATION;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private  Integer count;
        private  String id;
        private  URI licenseServer;
        public Builder() {}
        /**
         * Turns the Optional metadata back into nulls and adds the maps into this builder's own
         * HashMaps, so builder(a) then build() reproduces a's values while later edits change only
         * the builder.
         */
        public Builder(AutoActivation original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.count = original.getCount();
            this.id = original.getId();
            this.licenseServer = original.getLicenseServer();
        }

        /**
         * Protected, so only code in this package or subclasses can replace the default type.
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
         * putAll keeps existing entries and overwrites only those whose relation also appears in
         * the argument.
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
        public Builder count(Integer count) {
            this.count = count;
            return this;
        }
        public Builder id(String id) {
            this.id = id;
            return this;
        }
        public Builder licenseServer(URI licenseServer) {
            this.licenseServer = licenseServer;
            return this;
        }
        /**
         * Replaces rather than merges: existing links are cleared first, then each link is stored
         * under its rel, so when two links share a rel the one iterated later wins. A null
         * collection fails at once at the check.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }
        /**
         * ImmutableMap.copyOf throws NullPointerException on any null key or value in links or
         * limits, and a missing count, id or licenseServer surfaces here as the constructor's
         * NullPointerException.
         */
        public AutoActivation build() {
            return new AutoActivation(resourceType,
                            lastModified,
                            systemId,
                            ImmutableMap.copyOf(links),
                            embedded,
                            ImmutableMap.copyOf(limits),
                            trash,
                            this.count,
                            this.id,
                            this.licenseServer);
        }
    }

    /**
     * instanceof rather than an exact class comparison, with superclass equality checked first;
     * Objects.equal treats two nulls as equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) { return true; }
        if (!(other instanceof AutoActivation)) { return false; }
        AutoActivation that = (AutoActivation) other;
        return super.equals(that) &&
            Objects.equal(this.count, that.count) &&
            Objects.equal(this.id, that.id) &&
            Objects.equal(this.licenseServer, that.licenseServer);
    }

    /**
     * Mixes the superclass hash with the same three fields that equals compares, so equal
     * instances get equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
                super.hashCode(),
                this.count,
                this.id,
                this.licenseServer);
    }

    /**
     * The three own fields are never null after construction, so omitNullValues never drops them;
     * the superclass text is nested under the key super.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(AutoActivation.class)
            .add("count", this.count)
            .add("id", this.id)
            .add("licenseServer", this.licenseServer)
            .add("super", super.toString())
            .omitNullValues()
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(AutoActivation copy) {
        return new Builder(copy);
    }
}
