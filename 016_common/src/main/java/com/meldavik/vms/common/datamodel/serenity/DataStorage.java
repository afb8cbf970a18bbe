/*
 * Models a data storage resource as an immutable value that Jackson reads and writes as JSON. It
 * carries an id, an optional name and a required storage type on top of the etag, links and
 * embedded resources kept by SerenityResource. Instances come either from JSON through the private
 * creator or from the Builder, and build passes through the same constructor, so the non-null type
 * check applies on both paths. Builder.copy followed by setters yields a modified copy. When no
 * links are given, build fills in a self link derived from the id.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.common.datamodel.Id;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;
import com.meldavik.vms.common.serenity.SerenityLinkBuilder;
import com.meldavik.vms.common.serenity.SerenityRelationEnum;

import java.net.URI;

public class DataStorage extends SerenityResource {

    /**
     * The id is not checked for null here, unlike the type.
     */
    @Id(Field.ID)
    private final String id;
    private final Optional<String> name;
    private final DataStorageTypeEnum typeEnum;

    /**
     * Property names used by the Jackson annotations below; DataStoragePatch reuses NAME so both
     * classes write the name under the same key.
     */
    public static final class Field {
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String TYPE = "type";
    }

    @JsonCreator
    private DataStorage(@JsonProperty("etag") String etag,
                        @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
                        @JsonProperty("id") String id,
                        @JsonProperty("name") String name,
                        @JsonProperty("type") DataStorageTypeEnum type,
                        @JsonProperty("_embedded") EmbeddedContainer embedded) {
        // Links go through checkLinks before reaching the superclass, and the resource type is
        // fixed to DATA_STORAGE whatever the input holds.
        super(ResourceTypeEnum.DATA_STORAGE, etag, checkLinks(links), embedded);
        this.id = id;
        // A null or missing name becomes an absent Optional rather than null.
        this.name = Optional.fromNullable(name);
        // A null or missing type throws NullPointerException here, which fails deserialization and
        // Builder.build alike.
        this.typeEnum =  Preconditions.checkNotNull(type);
    }

    /**
     * JsonInclude with its default setting keeps id and type in the output even when their values
     * are null.
     */
    @JsonProperty(Field.ID)
    @JsonInclude
    public String getId() {
        return id;
    }

    @JsonProperty(Field.NAME)
    public Optional<String> getName() {
        return name;
    }

    @JsonProperty(Field.TYPE)
    @JsonInclude
    public DataStorageTypeEnum getType() {
        return this.typeEnum;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof DataStorage)) {
            return false;
        }

        DataStorage that = (DataStorage) other;

        // Equality also requires the superclass state to match; hashCode below adds the superclass
        // hash to the hash of the same three fields, so equal objects get equal hashes.
        return super.equals(other)
                && Objects.equal(id, that.id)
                && Objects.equal(name, that.name)
                && Objects.equal(typeEnum, that.typeEnum);
    }

    @Override
    public int hashCode() {
        return super.hashCode() + Objects.hashCode(id, name, typeEnum);
    }

    @Override
    public String toString() {
        return toStringHelper()
                .add(Field.ID, id)
                .add(Field.NAME, name)
                .add(Field.TYPE, typeEnum)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private String etag;
        private String id;
        private DataStorageTypeEnum typeEnum;
        private String name;
        private ImmutableMap<SerenityRelationEnum, URI> links;
        private ImmutableMap<SerenityRelationEnum, SerenityResource> embedded;

        private Builder() {
        }

        /**
         * Reads etag, links and embedded from the superclass and unwraps the Optionals to null, so
         * a copy whose source had no links gets the default self link again in build.
         */
        public Builder copy(DataStorage toCopy) {
            this.etag = toCopy.etag;
            this.links = toCopy.links.orNull();
            this.id = toCopy.id;
            this.name = toCopy.name.orNull();
            this.typeEnum = toCopy.typeEnum;
            this.embedded = toCopy.embedded.orNull();
            return this;
        }

        public DataStorage build() {
            // Applies only when no links were set: the map then holds one SELF entry built from
            // the id, so id should be set before build is called.
            if (links == null) {
                links = ImmutableMap.of(SerenityRelationEnum.SELF,
                        SerenityLinkBuilder.buildDataSourceSelfLink(id).getHref());
            }
            // The embedded map is wrapped in a new EmbeddedContainer even when it is null.
            return new DataStorage(etag, links, id, name, typeEnum,
                    new EmbeddedContainer(embedded));
        }


        public Builder links(ImmutableList<SerenityLink> links) {
            // A null list is rejected at once; SerenityResource.toMap turns the list into the
            // relation-to-URI map the constructor takes.
            this.links = SerenityResource.toMap(Preconditions.checkNotNull(links));
            return this;
        }

        public Builder embedded(ImmutableMap<SerenityRelationEnum,SerenityResource> embedded) {
            this.embedded = embedded;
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

        public Builder type(DataStorageTypeEnum typeEnum) {
            this.typeEnum = typeEnum;
            return this;
        }
    }
}
