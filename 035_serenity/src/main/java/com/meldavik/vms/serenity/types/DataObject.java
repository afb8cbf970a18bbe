/*
 * Models one data resource: a required client type, string payload and id, plus an optional owner,
 * on top of the common resource fields that the constructor passes to SerenityResource. Jackson
 * reads instances through the annotated constructor and writes them through the annotated getters.
 * FieldEnum ties each JSON key to a getter and a read/write flag, and only DATA is marked RW.
 * Patch describes a partial update of that one writable field and records which keys were
 * supplied. Both builders are mutable; DataObject.Builder.build() runs the checking constructor,
 * so clientType, data and id must be set first or build() throws NullPointerException.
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

public class DataObject extends SerenityResource {
    /**
     * The constructor rejects null for clientType, data and id; owner is the only field that may
     * hold null.
     */
    private final String clientType;
    private final String data;
    private final String id;
    private final String owner;

    /**
     * JSON key strings, shared by FieldEnum, the constructor annotations and Patch key tracking,
     * so the key added when a field is set matches the key later looked up.
     */
    public static final class Field {

        public static final String CLIENT_TYPE = "client_type";
        public static final String DATA = "data";
        public static final String ID = "id";
        public static final String OWNER = "owner";

    }

    /**
     * Each constant ties a JSON key to its declared class, a getter of this class and a read/write
     * flag.
     */
    public enum FieldEnum implements SerenityField<DataObject> {
        CLIENT_TYPE(Field.CLIENT_TYPE, String.class, DataObject::getClientType, ReadWriteEnum.R),
        DATA(Field.DATA, String.class, DataObject::getData, ReadWriteEnum.RW),
        ID(Field.ID, String.class, DataObject::getId, ReadWriteEnum.R),
        /**
         * Only DATA is RW, and data is the only value Patch can carry.
         */
        OWNER(Field.OWNER, String.class, DataObject::getOwner, ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<DataObject,Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(final String name, Class<?> type, Function<DataObject,Object> accessor, ReadWriteEnum rw) {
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
        public Function<DataObject,Object> getAccessor() {
            return this.accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return this.rw;
        }

    }

    /**
     * A partial update holding a value for data and the set of keys that were supplied, so a field
     * left out can be told apart from one set to null.
     */
    public static class Patch extends SerenityPatch {
        private String data;

        @JsonCreator
        protected Patch() {
            // Jackson starts from an empty key set and fills it through setData and setUnknown,
            // one call per property in the JSON.
            super(new HashSet<>());
        }

        public Patch(
            Set<String> patchKeys,
            String data
        ) {
            // The keys are taken as given and the data key is not added here, so whether data
            // counts as set depends on the supplied set, not on whether data is null.
            super(patchKeys);
            this.data = data;
        }

        @JsonProperty("data")
        public Patch setData(String data) {
            // The key is recorded before the value, so setData(null) still marks data as supplied.
            addKey(Field.DATA);
            this.data = data;
            return this;
        }

        public boolean isDataSet() {
            return isSet(Field.DATA);
        }

        public OptionallySet<String> getData() {
            // Pairs the stored value with the set flag, which lets a caller tell an explicit null
            // from a field that was never sent.
            return OptionallySet.of(data, isSet(Field.DATA));
        }

        // Unknown properties are still recorded as patch keys
        @JsonAnySetter
        protected void setUnknown(final String key, final Object value) {
            // The value is dropped; only the key is kept in the patch key set.
            addKey(key);
        }

        @Override
        protected void serializeHelper(BiConsumer<String, Object> out) {
            // Writes data under its JSON key whatever its value, including null.
            out.accept("data", data);
        }

        public static class Builder {
            private Set<String> patchKeys = new HashSet<>();
            private String data;

            public Builder() {
            }

            /**
             * Copies every key of the original plus its data value into this builder's own set, so
             * later edits here leave the original untouched.
             */
            public Builder(Patch original) {
                addPatchKeys(original.getPatchKeys());
                data = original.getData().orElse(null);
            }

            public Builder addPatchKeys(String key) {
                patchKeys.add(key);
                return this;
            }

            public Builder addPatchKeys(Collection<String> keys) {
                patchKeys.addAll(keys);
                return this;
            }

            public Builder removePatchKeys(String key) {
                patchKeys.remove(key);
                return this;
            }

            public Builder clearPatchKeys() {
                patchKeys.clear();
                return this;
            }

            /**
             * Like Patch.setData, this adds the data key, so data(null) still yields a patch where
             * data counts as set.
             */
            public Builder data(String data) {
                addPatchKeys(Field.DATA);
                this.data = data;
                return this;
            }

            /**
             * Hands over this builder's key set and current data; build() can be called more than
             * once.
             */
            public DataObject.Patch build() {
                return new Patch(
                    patchKeys,
                    data
                );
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
            // Two patches are equal only if the base class finds them equal and their data values
            // match, null matching null.
            return super.equals(that) && Objects.equal(data, that.data);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(super.hashCode(), data);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(Patch.class).add("data", data).add("super", super.toString())
                    .omitNullValues().toString();
        }

        public static DataObject.Patch.Builder builder() {
            return new Builder();
        }

        public static DataObject.Patch.Builder builder(Patch copy) {
            return new Builder(copy);
        }

    }

    /**
     * Jackson calls this with each JSON property mapped by name; _links goes through
     * LinksDeserializer, and a missing property arrives as null.
     */
    @JsonCreator
    public DataObject(
        @JsonProperty("_type") ResourceTypeEnum resourceType,
        @JsonProperty("_last_modified")  DateTime lastModified,
        @JsonProperty("_system_id") String systemId,
        @JsonProperty("_links")
        @JsonDeserialize(using = LinksDeserializer.class)
        ImmutableMap<SerenityRelationEnum, URI> links,
        @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
        @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
        @JsonProperty("_trash") Boolean trash,
        @JsonProperty("client_type") String clientType,
        @JsonProperty("data") String data,
        @JsonProperty("id") String id,
        @JsonProperty("owner") String owner

    ) {

        super(
            resourceType,
            lastModified,
            systemId,
            links,
            embedded,
            limits,
            trash
        );
        // The base fields are handed on first, then each required field is checked in order, so a
        // null clientType fails with its message before data or id are checked.
        Preconditions.checkNotNull(clientType, "clientType (String) is a required field");
        this.clientType = clientType;

        Preconditions.checkNotNull(data, "data (String) is a required field");
        this.data = data;

        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;

        // No check here; getOwner wraps the value in an Optional.
        this.owner = owner;
    }
    @JsonProperty("client_type")
    public String getClientType() {
        return clientType;
    }
    @JsonProperty("data")
    public String getData() {
        return data;
    }
    @JsonProperty("id")
    public String getId() {
        return id;
    }
    /**
     * NON_EMPTY leaves owner out of the JSON when the Optional is empty.
     */
    @JsonProperty("owner")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getOwner() {
        return Optional.ofNullable(owner);
    }

    public static Builder builder() {
        return new Builder();

    }

    public static Builder builder(DataObject copy) {
        return new Builder(copy);
    }

    public static class Builder {
        /**
         * Defaults to DATA_OBJECT; the setter is protected, so outside callers outside the package
         * keep this value or one copied from an original.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.DATA_OBJECT;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private String clientType;
        private String data;
        private String id;
        private String owner;

        public Builder() {
        }

        /**
         * Unwraps the original's optional values to null and copies map entries into this
         * builder's own HashMaps, so edits to the builder do not reach the original's maps.
         */
        public Builder(DataObject original) {
            resourceType = original.getResourceType();
            lastModified = original.getLastModified().orElse(null);
            systemId = original.getSystemId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            trash = original.isTrash().orElse(null);
            clientType = original.getClientType();
            data = original.getData();
            id = original.getId();
            owner = original.getOwner().orElse(null);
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
            links.put(k, v);
            return this;
        }

        public Builder addLinks(Map<SerenityRelationEnum, URI> elements) {
            links.putAll(elements);
            return this;
        }

        public Builder removeLinks(SerenityRelationEnum k) {
            links.remove(k);
            return this;
        }

        public Builder clearLinks() {
            links.clear();
            return this;
        }

        public Builder addEmbedded(SerenityRelationEnum k, SerenityResource v) {
            embedded.put(k, v);
            return this;
        }

        public Builder addEmbedded(Map<SerenityRelationEnum, SerenityResource> elements) {
            embedded.putAll(elements);
            return this;
        }

        public Builder removeEmbedded(SerenityRelationEnum k) {
            embedded.remove(k);
            return this;
        }

        public Builder clearEmbedded() {
            embedded.clear();
            return this;
        }

        public Builder addLimits(String k, SerenityResource v) {
            limits.put(k, v);
            return this;
        }

        public Builder addLimits(Map<String, SerenityResource> elements) {
            limits.putAll(elements);
            return this;
        }

        public Builder removeLimits(String k) {
            limits.remove(k);
            return this;
        }

        public Builder clearLimits() {
            limits.clear();
            return this;
        }

        public Builder trash(Boolean trash) {
            this.trash = trash;
            return this;
        }

        public Builder clientType(String clientType) {
            this.clientType = clientType;
            return this;
        }

        public Builder data(String data) {
            this.data = data;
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

	    /**
	     * Replaces all links gathered so far, and a later link with the same relation overwrites
	     * an earlier one: links A, then B, both with the same relation, leave only B's href. A
	     * null collection throws NullPointerException.
	     */
	    public Builder links(Collection<SerenityLink> links) {
		    Preconditions.checkNotNull(links);
		    this.links.clear();

		    links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
		    return this;
	    }

         /**
          * Links and limits are copied into ImmutableMaps, which reject null keys and values;
          * embedded is passed as the builder's own map and is not copied here. The constructor
          * then checks the required fields.
          */
         public DataObject build() {
            return new DataObject(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded,
                    ImmutableMap.copyOf(limits), trash, clientType, data, id, owner);
         }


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
        // Compares the base fields and all four own fields, with owner compared as the raw
        // nullable value.
        return super.equals(that) && Objects.equal(clientType, that.clientType) && Objects.equal(data, that.data)
                && Objects.equal(id, that.id) && Objects.equal(owner, that.owner);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal objects give equal hash codes.
        return Objects.hashCode(super.hashCode(), clientType, data, id, owner);
    }

    @Override
    public String toString() {
        // omitNullValues drops an absent owner from the text.
        return MoreObjects.toStringHelper(DataObject.class).add("clientType", clientType).add("data", data)
                .add("id", id).add("owner", owner).add("super", super.toString()).omitNullValues().toString();
    }

}
