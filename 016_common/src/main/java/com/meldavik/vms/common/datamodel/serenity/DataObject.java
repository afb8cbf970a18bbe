/*
 * Holds one data point as an immutable resource: a required data string and id, plus an optional
 * client type and owner, while the etag and links live in the SerenityResource base. Instances
 * come from JSON through the private creator or from the Builder. Builder.build passes every
 * collected value into that same creator, so both paths go through the same null checks.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.common.datamodel.Id;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;
import com.meldavik.vms.common.serenity.SerenityRelationEnum;

import java.net.URI;

/**
 * A data model for sending and retrieving data from a server which represents
 * one (and only one) data point or a set of metadata for a data point
 * 
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DataObject extends SerenityResource {

    /**
     * JSON property names used by the creator parameters, the getter annotations and the toString
     * labels. Of these, only CLIENT_TYPE, DATA, ID and OWNER are referenced in this class.
     */
    public final static class Field {
        public static final String CLIENT_TYPE = "client_type";
        public static final String DATA = "data";
        public static final String USERID = "userId";
        public static final String ID = "id";
        public static final String OWNER = "owner";
        public static final String OWNED = "owned";
    }

    /**
     * May be null, as may owner. Because of the class-level NON_NULL inclusion, a null client type
     * or owner is left out of the serialized JSON instead of being written as null.
     */
    private final String clientType;
    private final String data;
    @Id(Field.ID)
    private final String id;
    private final String owner;
    
    /**
     * Jackson creator and the only constructor. The etag goes to the base class as given, and the
     * links map first passes through checkLinks. A null data or id throws NullPointerException
     * here, so no instance, built or deserialized, holds a null data or id.
     */
    @JsonCreator
    private DataObject(@JsonProperty("etag") String etag, @JsonProperty(Field.CLIENT_TYPE) String clientType,
            @JsonProperty(Field.DATA) String data, @JsonProperty(Field.ID) String id, @JsonProperty(Field.OWNER) String owner,
            @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links) {
        super(ResourceTypeEnum.DATA_OBJECT, etag, checkLinks(links));
        Preconditions.checkNotNull(data);
        Preconditions.checkNotNull(id);
        
        this.clientType = clientType;
        this.data = data;
        this.id = id;
        this.owner = owner;
    }
    
    @JsonProperty(Field.CLIENT_TYPE)
    public String getClientType() {
        return clientType;
    }
    
    @JsonProperty(Field.DATA)
    public String getData() {
        return data;
    }
    
    @JsonProperty(Field.ID)
    public String getId() {
        return id;
    }
    
    @JsonProperty(Field.OWNER)
    public String getOwner() {
        return owner;
    }
    
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DataObject)) {
            return false;
        }
        DataObject that = (DataObject) other;

        return 
                super.equals(other) && 
                        Objects.equal(this.clientType, that.clientType) &&
                        Objects.equal(this.data, that.data) &&
                        Objects.equal(this.id, that.id) &&
                        Objects.equal(this.owner, that.owner);
    }

    /**
     * Adds the base hash to a hash over the inherited etag and links together with the four own
     * fields. Changing any of these fields on a copy changes its hash.
     */
    @Override
    public int hashCode() {
        return super.hashCode() + Objects.hashCode(etag, clientType, data, id, owner, links);
    }

    @Override
    public String toString() {
        return super.toStringHelper()
                .add(Field.CLIENT_TYPE, clientType)
                .add(Field.DATA, data)
                .add(Field.ID, id)
                .add(Field.OWNER, owner)
                .toString();
    }

    /**
     * Return a new instance of the data object builder to let you create
     * a data object builder
     * 
     * @return a new instance of the data object builder
     */
    public static Builder builder() {
        return new Builder();
    }
    
    /**
     * A builder used to construct instances of DataObject
     */
    public final static class Builder {

        private String etag;
        private String clientType;
        private String data;
        private String id;
        private String owner;
        private ImmutableMap<SerenityRelationEnum, URI> links;

        private Builder() {
        }

        /**
         * Hands the collected values straight to the private constructor. If data or id was never
         * set, this throws NullPointerException instead of returning a partial object.
         */
        public DataObject build() {
            return new DataObject(etag, clientType, data, id, owner, links);
        }

        /**
         * Refills every field from rhs, including its etag. The base links Optional is unwrapped
         * with orNull, so a source without links leaves this builder's map null. A null rhs throws
         * NullPointerException.
         */
        public Builder copy(DataObject rhs) {
            Preconditions.checkNotNull(rhs);

            this.etag = rhs.etag;
            this.clientType = rhs.clientType;
            this.data = rhs.data;
            this.links = rhs.links.orNull();
            this.owner = rhs.owner;
            this.id = rhs.id;
            return this;
        }

        public Builder etag(String etag) {
            this.etag = etag;
            return this;
        }

        public Builder clientType(String clientType) {
            this.clientType = clientType;
            return this;
        }
        
        public Builder id(String id) {
            this.id = id;
            return this;
        }
        
        public Builder owner(String owner) {
            this.owner = owner;
            return this;
        }

        public Builder data(String data) {
            this.data = data;
            return this;
        }

        /**
         * Converts the link list into the relation-to-URI map through toMap, replacing any earlier
         * links. A null list throws NullPointerException rather than clearing the links.
         */
        public Builder links(ImmutableList<SerenityLink> links) {
            Preconditions.checkNotNull(links);

            this.links = toMap(links);
            return this;
        }
    }
}
