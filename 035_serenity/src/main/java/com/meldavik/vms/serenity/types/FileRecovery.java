package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.EmbedDeserializer;
import com.meldavik.vms.serenity.RelsDeserializer;
import com.meldavik.vms.serenity.SerenityRel;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.joda.time.DateTime;

/**
 * State of the recovery of recording files the database lost track of; its trigger link starts a
 * recovery and its halt link stops one.
 */
public class FileRecovery extends SerenityResource {

    /**
     * JSON names of the fields.
     */
    public static final class Field {
        public static final String FILES_RECOVERED = "files_recovered";
        public static final String STATUS = "status";
        public static final String STATUS_MESSAGE = "status_message";
    }

    /**
     * The relations this resource links to, besides the shared ones (self, edit ...).
     */
    public enum Rel implements SerenityRel {
        TRIGGER("/meldavik/rel/trigger", ResourceTypeEnum.FILE_RECOVERY_REQUEST, CrudOperationEnum.CREATE),
        HALT("/meldavik/rel/halt", ResourceTypeEnum.NONE, CrudOperationEnum.UPDATE);

        static final EnumUtil<Rel> util = new EnumUtil<>(values());

        private final String rel;
        private final ResourceTypeEnum relType;
        private final CrudOperationEnum crud;

        Rel(String rel, ResourceTypeEnum relType, CrudOperationEnum crud) {
            this.rel = rel;
            this.relType = relType;
            this.crud = crud;
        }

        @Override
        public String toString() {
            return rel;
        }

        @Override
        public ResourceTypeEnum getRelationResourceType() {
            return relType;
        }

        @Override
        public CrudOperationEnum getCrudOperationEnum() {
            return crud;
        }

        public static Optional<Rel> fromString(String value) {
            return util.toEnum(value);
        }
    }

    public static class RelDeserializer extends RelsDeserializer<Rel> {
        private static final long serialVersionUID = 1L;

        public RelDeserializer() {
            super(Rel.util);
        }
    }

    public static class EmbedRelDeserializer extends EmbedDeserializer<Rel> {
        private static final long serialVersionUID = 1L;

        public EmbedRelDeserializer() {
            super(Rel.util);
        }
    }

    private final Integer filesRecovered;
    private final FileRecoveryStatusEnum status;
    private final String statusMessage;

    @JsonCreator
    public FileRecovery(@JsonProperty("_type") ResourceTypeEnum resourceType,
                        @JsonProperty("_last_modified") DateTime lastModified,
                        @JsonProperty("_system_id") String systemId,
                        @JsonProperty("_tenant_id") String tenantId,
                        @JsonDeserialize(using = RelDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRel, URI> links,
                        @JsonDeserialize(using = EmbedRelDeserializer.class) @JsonProperty("_embedded") Map<SerenityRel, SerenityResource> embedded,
                        @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                        @JsonProperty("_trash") Boolean trash,
                        @JsonProperty(Field.FILES_RECOVERED) Integer filesRecovered,
                        @JsonProperty(Field.STATUS) FileRecoveryStatusEnum status,
                        @JsonProperty(Field.STATUS_MESSAGE) String statusMessage) {
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        this.filesRecovered = filesRecovered;
        this.status = status;
        this.statusMessage = statusMessage;
    }

    @JsonProperty(Field.FILES_RECOVERED)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getFilesRecovered() {
        return Optional.ofNullable(filesRecovered);
    }

    @JsonProperty(Field.STATUS)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<FileRecoveryStatusEnum> getStatus() {
        return Optional.ofNullable(status);
    }

    @JsonProperty(Field.STATUS_MESSAGE)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getStatusMessage() {
        return Optional.ofNullable(statusMessage);
    }

    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.FILE_RECOVERY;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRel, URI> links = new HashMap<>();
        private Map<SerenityRel, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private Integer filesRecovered;
        private FileRecoveryStatusEnum status;
        private String statusMessage;

        public Builder() {
            // Nothing
        }

        public Builder(FileRecovery original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            this.links.putAll(original.getLinks());
            this.embedded.putAll(original.getEmbedded());
            this.limits.putAll(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.filesRecovered = original.getFilesRecovered().orElse(null);
            this.status = original.getStatus().orElse(null);
            this.statusMessage = original.getStatusMessage().orElse(null);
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

        public Builder addLinks(SerenityRel key, URI value) {
            this.links.put(key, value);
            return this;
        }

        public Builder addLinks(Map<? extends SerenityRel, URI> links) {
            this.links.putAll(links);
            return this;
        }

        public Builder removeLinks(SerenityRel key) {
            this.links.remove(key);
            return this;
        }

        public Builder clearLinks() {
            this.links.clear();
            return this;
        }

        public Builder addEmbedded(SerenityRel key, SerenityResource value) {
            this.embedded.put(key, value);
            return this;
        }

        public Builder addEmbedded(Map<? extends SerenityRel, ? extends SerenityResource> embedded) {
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

        public Builder filesRecovered(Integer filesRecovered) {
            this.filesRecovered = filesRecovered;
            return this;
        }

        public Builder status(FileRecoveryStatusEnum status) {
            this.status = status;
            return this;
        }

        public Builder statusMessage(String statusMessage) {
            this.statusMessage = statusMessage;
            return this;
        }

        public FileRecovery build() {
            return new FileRecovery(resourceType,
                    lastModified,
                    systemId,
                    tenantId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    filesRecovered,
                    status,
                    statusMessage);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FileRecovery)) {
            return false;
        }
        FileRecovery that = (FileRecovery) other;
        return super.equals(that)
                && Objects.equal(this.filesRecovered, that.filesRecovered)
                && Objects.equal(this.status, that.status)
                && Objects.equal(this.statusMessage, that.statusMessage);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), filesRecovered, status, statusMessage);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(FileRecovery.class)
                .add("filesRecovered", filesRecovered)
                .add("status", status)
                .add("statusMessage", statusMessage)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(FileRecovery copy) {
        return new Builder(copy);
    }
}
