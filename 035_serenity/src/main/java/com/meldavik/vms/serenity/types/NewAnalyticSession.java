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
 * Request to create an analytic session on an analytic server device. The id is chosen by the
 * server when absent; device and data source ids may be left out where the server decides them.
 */
public class NewAnalyticSession extends SerenityResource {

    /**
     * JSON names of the fields.
     */
    public static final class Field {
        public static final String ID = "id";
        public static final String DATA_ENCODING_ID = "data_encoding_id";
        public static final String DATA_SOURCE_ID = "data_source_id";
        public static final String DEVICE_ID = "device_id";
        public static final String SOURCE = "source";
    }

    public enum FieldEnum implements SerenityField<NewAnalyticSession> {

        ID(Field.ID, String.class, NewAnalyticSession::getId, ReadWriteEnum.R),

        DATA_ENCODING_ID(Field.DATA_ENCODING_ID, String.class, NewAnalyticSession::getDataEncodingId, ReadWriteEnum.R),

        DATA_SOURCE_ID(Field.DATA_SOURCE_ID, String.class, NewAnalyticSession::getDataSourceId, ReadWriteEnum.R),

        DEVICE_ID(Field.DEVICE_ID, String.class, NewAnalyticSession::getDeviceId, ReadWriteEnum.R),

        SOURCE(Field.SOURCE, URI.class, NewAnalyticSession::getSource, ReadWriteEnum.R),

        ;

        private final String name;

        private final Class<?> type;

        private final Function<NewAnalyticSession, Object> accessor;

        private final ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<NewAnalyticSession, Object> accessor, ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Class<?> getType() {
            return type;
        }

        @Override
        public Function<NewAnalyticSession, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    private final String id;
    private final String dataEncodingId;
    private final String dataSourceId;
    private final String deviceId;
    private final URI source;

    @JsonCreator
    public NewAnalyticSession(@JsonProperty("_type") ResourceTypeEnum resourceType,
                              @JsonProperty("_last_modified") DateTime lastModified,
                              @JsonProperty("_system_id") String systemId,
                              @JsonProperty("_tenant_id") String tenantId,
                              @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
                              @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                              @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                              @JsonProperty("_trash") Boolean trash,
                              @JsonProperty(Field.ID) String id,
                              @JsonProperty(Field.DATA_ENCODING_ID) String dataEncodingId,
                              @JsonProperty(Field.DATA_SOURCE_ID) String dataSourceId,
                              @JsonProperty(Field.DEVICE_ID) String deviceId,
                              @JsonProperty(Field.SOURCE) URI source) {
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        this.id = id;
        this.dataEncodingId = dataEncodingId;
        this.dataSourceId = dataSourceId;
        this.deviceId = deviceId;
        this.source = source;
    }

    @JsonProperty(Field.ID)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getId() {
        return Optional.ofNullable(id);
    }

    @JsonProperty(Field.DATA_ENCODING_ID)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getDataEncodingId() {
        return Optional.ofNullable(dataEncodingId);
    }

    @JsonProperty(Field.DATA_SOURCE_ID)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getDataSourceId() {
        return dataSourceId;
    }

    @JsonProperty(Field.DEVICE_ID)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getDeviceId() {
        return deviceId;
    }

    @JsonProperty(Field.SOURCE)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<URI> getSource() {
        return Optional.ofNullable(source);
    }

    /**
     * Checks the values against the limits of the API; a value out of bounds is a bad request.
     */
    public void validate() {
        SerenityPreconditions.checkLength(this.id, 0, 1024, Field.ID, SerenityPreconditions.BadRequest);
        SerenityPreconditions.checkLength(this.dataEncodingId, 0, 1024, Field.DATA_ENCODING_ID, SerenityPreconditions.BadRequest);
        SerenityPreconditions.checkLength(this.dataSourceId, 0, 1024, Field.DATA_SOURCE_ID, SerenityPreconditions.BadRequest);
        SerenityPreconditions.checkLength(this.deviceId, 0, 1024, Field.DEVICE_ID, SerenityPreconditions.BadRequest);
    }

    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.NEW_ANALYTIC_SESSION;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private String id;
        private String dataEncodingId;
        private String dataSourceId;
        private String deviceId;
        private URI source;

        public Builder() {
            // Nothing
        }

        public Builder(NewAnalyticSession original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            this.links.putAll(original.getLinks());
            this.embedded.putAll(original.getEmbedded());
            this.limits.putAll(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.id = original.getId().orElse(null);
            this.dataEncodingId = original.getDataEncodingId().orElse(null);
            this.dataSourceId = original.getDataSourceId();
            this.deviceId = original.getDeviceId();
            this.source = original.getSource().orElse(null);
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

        public Builder trash(Boolean trash) {
            this.trash = trash;
            return this;
        }

        public Builder addLinks(SerenityRelationEnum key, URI value) {
            this.links.put(key, value);
            return this;
        }

        public Builder addLinks(Map<? extends SerenityRelationEnum, URI> links) {
            this.links.putAll(links);
            return this;
        }

        public Builder removeLinks(SerenityRelationEnum key) {
            this.links.remove(key);
            return this;
        }

        public Builder clearLinks() {
            this.links.clear();
            return this;
        }

        /**
         * Replaces every existing link. With two links of the same rel, the later one wins.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        public Builder addEmbedded(SerenityRelationEnum key, SerenityResource value) {
            this.embedded.put(key, value);
            return this;
        }

        public Builder addEmbedded(Map<? extends SerenityRelationEnum, ? extends SerenityResource> embedded) {
            this.embedded.putAll(embedded);
            return this;
        }

        public Builder clearEmbedded() {
            this.embedded.clear();
            return this;
        }

        public Builder addLimits(String key, SerenityResource value) {
            this.limits.put(key, value);
            return this;
        }

        public Builder addLimits(Map<String, ? extends SerenityResource> limits) {
            this.limits.putAll(limits);
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder dataEncodingId(String dataEncodingId) {
            this.dataEncodingId = dataEncodingId;
            return this;
        }

        public Builder dataSourceId(String dataSourceId) {
            this.dataSourceId = dataSourceId;
            return this;
        }

        public Builder deviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder source(URI source) {
            this.source = source;
            return this;
        }

        public NewAnalyticSession build() {
            return new NewAnalyticSession(resourceType,
                    lastModified,
                    systemId,
                    tenantId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    id,
                    dataEncodingId,
                    dataSourceId,
                    deviceId,
                    source);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NewAnalyticSession)) {
            return false;
        }
        NewAnalyticSession that = (NewAnalyticSession) other;
        return super.equals(that)
                && Objects.equal(this.id, that.id)
                && Objects.equal(this.dataEncodingId, that.dataEncodingId)
                && Objects.equal(this.dataSourceId, that.dataSourceId)
                && Objects.equal(this.deviceId, that.deviceId)
                && Objects.equal(this.source, that.source);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), id, dataEncodingId, dataSourceId, deviceId, source);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(NewAnalyticSession.class)
                .add("id", id)
                .add("dataEncodingId", dataEncodingId)
                .add("dataSourceId", dataSourceId)
                .add("deviceId", deviceId)
                .add("source", source)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(NewAnalyticSession copy) {
        return new Builder(copy);
    }
}
