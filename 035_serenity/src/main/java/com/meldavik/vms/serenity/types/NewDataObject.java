/*
 * An immutable resource that adds a client type and a data string to the shared fields of
 * SerenityResource. JSON is read through the annotated constructor and written back through the
 * getters' JsonProperty names. Builder collects values and passes them to the same constructor in
 * build(), which rejects a null clientType or data. FieldEnum lets generic code fetch either field
 * by its JSON key.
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

public class NewDataObject extends SerenityResource {

    /**
     * Both are required and never null once constructed, whether built from JSON or through
     * Builder.
     */
    private final String clientType;
    private final String data;

    public static final class Field {
        public static final String CLIENT_TYPE = "client_type";
        public static final String DATA = "data";
    }

    /**
     * Each entry links a JSON key to String.class and a getter marked ReadWriteEnum.R; applying
     * getAccessor() to an instance yields that field's value.
     */
    public enum FieldEnum implements SerenityField<NewDataObject> {
        CLIENT_TYPE(Field.CLIENT_TYPE, String.class, NewDataObject::getClientType, ReadWriteEnum.R),
        DATA(Field.DATA, String.class, NewDataObject::getData, ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<NewDataObject, Object> accessor;
        private ReadWriteEnum rw;

        private FieldEnum(String name, Class<?> type, Function<NewDataObject, Object> accessor, ReadWriteEnum rw) {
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
        public Function<NewDataObject, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }
    /**
     * The underscore keys feed the base class; when client_type or data is absent from the JSON,
     * Jackson by default passes null and the check throws NullPointerException.
     */
    @JsonCreator
    public NewDataObject(
            @JsonProperty("_type")
            final ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified")
            final DateTime lastModified,
            @JsonProperty("_system_id")
            final String systemId,
            @JsonDeserialize(using = LinksDeserializer.class)
            @JsonProperty("_links")
            final ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded")
            final Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits")
            final ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash")
            final Boolean trash,
            @JsonProperty("client_type")
            final String clientType,
            @JsonProperty("data")
            final String data
    ) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        // clientType is checked before data, so if both are null the message names clientType.
        Preconditions.checkNotNull(clientType, "clientType (String) is a required field");
        this.clientType = clientType;
        Preconditions.checkNotNull(data, "data (String) is a required field");
        this.data = data;
    }

    @JsonProperty("client_type")
    public String getClientType() {
        return clientType;
    }

    @JsonProperty("data")
    public String getData() {
        return data;
    }

    public static class Builder {

        /**
         * Defaults to NEW_DATA_OBJECT; a copy keeps the original's type instead.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.NEW_DATA_OBJECT;
        private DateTime lastModified;
        private String systemId;
        /**
         * Mutable while building; build() turns links and limits into ImmutableMaps and passes
         * embedded through as this map.
         */
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private String clientType;
        private String data;

        public Builder() {
        }

        /**
         * Absent Optional values become null, and map entries are copied into fresh HashMaps, so
         * edits to this builder do not change the original object's maps.
         */
        public Builder(NewDataObject original) {
            this.resourceType = original.getResourceType();
            lastModified = original.getLastModified().orElse(null);
            systemId = original.getSystemId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            trash = original.isTrash().orElse(null);
            clientType = original.getClientType();
            data = original.getData();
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

        /**
         * Later values overwrite earlier ones for the same relation.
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

        /**
         * Null keys or values are allowed here but cause ImmutableMap.copyOf in build() to throw.
         */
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

        public Builder clientType(String clientType) {
            this.clientType = clientType;
            return this;
        }

        public Builder data(String data) {
            this.data = data;
            return this;
        }

        /**
         * Clears all links before adding, so the result holds only the given collection; for
         * duplicate rels the last href in iteration order remains.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        /**
         * Throws NullPointerException if clientType or data was not set, or if links or limits
         * contain null keys or values.
         */
        public NewDataObject build() {
            return new NewDataObject(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash, clientType, data);
        }

    }

    /**
     * Base fields are compared first through super.equals, then clientType and data.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NewDataObject)) {
            return false;
        }
        NewDataObject that = (NewDataObject) other;

        return super.equals(that)
                && Objects.equal(clientType, that.clientType)
                && Objects.equal(data, that.data);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, keeping the hash consistent with it.
        return Objects.hashCode(super.hashCode(), clientType, data);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(NewDataObject.class)
                .add("clientType", clientType)
                .add("data", data)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    /**
     * A fresh builder needs clientType and data before build() succeeds.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Copies every field of the given object, so a single setter call followed by build() yields a
     * changed copy.
     */
    public static Builder builder(NewDataObject copy) {
        return new Builder(copy);
    }

}
