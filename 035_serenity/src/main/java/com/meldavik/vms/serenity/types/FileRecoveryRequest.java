package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Request to recover the recording files of a volume that lie in a span of time.
 */
public class FileRecoveryRequest extends SerenityResource {

    /**
     * JSON names of the fields.
     */
    public static final class Field {
        public static final String END_TIME = "end_time";
        public static final String START_TIME = "start_time";
        public static final String VOLUME_ID = "volume_id";
    }

    private final DateTime endTime;
    private final DateTime startTime;
    private final String volumeId;

    @JsonCreator
    public FileRecoveryRequest(@JsonProperty("_type") ResourceTypeEnum resourceType,
                               @JsonProperty("_last_modified") DateTime lastModified,
                               @JsonProperty("_system_id") String systemId,
                               @JsonProperty("_tenant_id") String tenantId,
                               @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
                               @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                               @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                               @JsonProperty("_trash") Boolean trash,
                               @JsonProperty(Field.END_TIME) DateTime endTime,
                               @JsonProperty(Field.START_TIME) DateTime startTime,
                               @JsonProperty(Field.VOLUME_ID) String volumeId) {
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        this.endTime = Preconditions.checkNotNull(endTime, "endTime (DateTime) is a required field");
        this.startTime = Preconditions.checkNotNull(startTime, "startTime (DateTime) is a required field");
        this.volumeId = Preconditions.checkNotNull(volumeId, "volumeId (String) is a required field");
    }

    @JsonProperty(Field.END_TIME)
    public DateTime getEndTime() {
        return endTime;
    }

    @JsonProperty(Field.START_TIME)
    public DateTime getStartTime() {
        return startTime;
    }

    @JsonProperty(Field.VOLUME_ID)
    public String getVolumeId() {
        return volumeId;
    }

    /**
     * Checks the values against the limits of the API; a value out of bounds is a bad request.
     */
    public void validate() {
        SerenityPreconditions.checkLength(this.volumeId, 0, 1024, Field.VOLUME_ID, SerenityPreconditions.BadRequest);
    }

    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.FILE_RECOVERY_REQUEST;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private DateTime endTime;
        private DateTime startTime;
        private String volumeId;

        public Builder() {
            // Nothing
        }

        public Builder(FileRecoveryRequest original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            this.links.putAll(original.getLinks());
            this.embedded.putAll(original.getEmbedded());
            this.limits.putAll(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.endTime = original.getEndTime();
            this.startTime = original.getStartTime();
            this.volumeId = original.getVolumeId();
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

        public Builder endTime(DateTime endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder startTime(DateTime startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder volumeId(String volumeId) {
            this.volumeId = volumeId;
            return this;
        }

        public FileRecoveryRequest build() {
            return new FileRecoveryRequest(resourceType,
                    lastModified,
                    systemId,
                    tenantId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    endTime,
                    startTime,
                    volumeId);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FileRecoveryRequest)) {
            return false;
        }
        FileRecoveryRequest that = (FileRecoveryRequest) other;
        return super.equals(that)
                && Objects.equal(this.endTime, that.endTime)
                && Objects.equal(this.startTime, that.startTime)
                && Objects.equal(this.volumeId, that.volumeId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), endTime, startTime, volumeId);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(FileRecoveryRequest.class)
                .add("endTime", endTime)
                .add("startTime", startTime)
                .add("volumeId", volumeId)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(FileRecoveryRequest copy) {
        return new Builder(copy);
    }
}
