/*
 * Holds a resource of type NEW_DATA_OBJECT that carries two required strings: a client type and a
 * data value. Jackson deserialization and the Builder both go through the same private
 * constructor, so both paths run the same null checks. The getters use the same JSON keys as the
 * creator parameters, so a value written out is read back under the same key.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;

public class NewDataObject extends SerenityResource {

    private final String clientType;
    private final String data;

    @JsonCreator
    private NewDataObject(@JsonProperty(NewDataObject.Field.CLIENT_TYPE) String _clientType,
                          @JsonProperty(NewDataObject.Field.DATA) String _data) {

        // Passes null in the slot where NewExport passes its etag, so this resource never gets
        // that value from JSON or from the Builder.
        super(ResourceTypeEnum.NEW_DATA_OBJECT, null);

        // If either argument is null, a NullPointerException is thrown before any object exists.
        // For example, builder().data("x").build() with no clientType call fails here.
        clientType = Preconditions.checkNotNull(_clientType);
        data = Preconditions.checkNotNull(_data);
    }

    @JsonProperty(NewDataObject.Field.CLIENT_TYPE)
    public String getClientType() {
        return clientType;
    }

    @JsonProperty(NewDataObject.Field.DATA)
    public String getData() {
        return data;
    }

    @Override
    public boolean equals(Object other) {

        if (this == other) {
            return true;
        }

        if (!(other instanceof NewDataObject)) {
            return false;
        }

        NewDataObject that = (NewDataObject)other;
        // The superclass state is compared too, so two objects with the same two strings still
        // differ if their base state differs.
        return super.equals(other) && Objects.equal(clientType, that.clientType) &&
                Objects.equal(data, that.data);
    }

    @Override
    public int hashCode() {
        // Adds the base hash to the hash of both fields, so objects that are equal under equals
        // get equal hashes.
        return super.hashCode() + Objects.hashCode(clientType, data);
    }

    @Override
    public String toString() {
        return super.toStringHelper()
                .add(NewDataObject.Field.CLIENT_TYPE, clientType)
                .add(NewDataObject.Field.DATA, data)
                .toString();
    }

    public static NewDataObject.Builder builder() {
        return new NewDataObject.Builder();
    }

    /**
     * These constants are the JSON keys shared by the creator, the getters and toString, so
     * renaming a key here changes all three together.
     */
    public static final class Field {
        public static final String CLIENT_TYPE = "client_type";
        public static final String DATA = "data";
    }

    public static final class Builder {

        private String clientType;
        private String data;

        /**
         * Private, so builder() is the only way to get a Builder.
         */
        private Builder() {

        }

        public NewDataObject build() {
            return new NewDataObject(clientType, data);
        }

        public NewDataObject.Builder clientType(final String clientType) {
            this.clientType = clientType;
            return this;
        }

        public NewDataObject.Builder data(final String data) {
            this.data = data;
            return this;
        }
    }
}
