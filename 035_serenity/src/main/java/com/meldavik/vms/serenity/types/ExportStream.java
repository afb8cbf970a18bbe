package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.joda.time.DateTime;

/**
 * How far an export is prepared for streaming and, once ready, where each of its clips streams
 * from.
 */
public class ExportStream extends SerenityResource {

    /**
     * JSON names of the fields.
     */
    public static final class Field {
        public static final String CLIPS = "clips";
        public static final String PERCENT_COMPLETE = "percent_complete";
        public static final String REMAINING = "remaining";
        public static final String STATUS = "status";
        public static final String STATUS_REASON = "status_reason";
    }

    private final ImmutableList<ExportStreamClip> clips;
    private final Double percentComplete;
    private final Integer remaining;
    private final ExportStreamStatusEnum status;
    private final ExportStreamStatusReasonEnum statusReason;

    @JsonCreator
    public ExportStream(@JsonProperty("_type") ResourceTypeEnum resourceType,
                        @JsonProperty("_last_modified") DateTime lastModified,
                        @JsonProperty("_system_id") String systemId,
                        @JsonProperty("_tenant_id") String tenantId,
                        @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
                        @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                        @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                        @JsonProperty("_trash") Boolean trash,
                        @JsonProperty(Field.CLIPS) ImmutableList<ExportStreamClip> clips,
                        @JsonProperty(Field.PERCENT_COMPLETE) Double percentComplete,
                        @JsonProperty(Field.REMAINING) Integer remaining,
                        @JsonProperty(Field.STATUS) ExportStreamStatusEnum status,
                        @JsonProperty(Field.STATUS_REASON) ExportStreamStatusReasonEnum statusReason) {
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        this.clips = clips;
        this.percentComplete = percentComplete;
        this.remaining = remaining;
        this.status = Preconditions.checkNotNull(status, "status (ExportStreamStatusEnum) is a required field");
        this.statusReason = statusReason;
    }

    /**
     * The clips, once the stream is ready.
     */
    @JsonProperty(Field.CLIPS)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<ExportStreamClip>> getClips() {
        return Optional.ofNullable(clips);
    }

    /**
     * How much of the preparation is done, in percent.
     */
    @JsonProperty(Field.PERCENT_COMPLETE)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Double> getPercentComplete() {
        return Optional.ofNullable(percentComplete);
    }

    /**
     * Seconds the preparation is expected to take still.
     */
    @JsonProperty(Field.REMAINING)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getRemaining() {
        return Optional.ofNullable(remaining);
    }

    @JsonProperty(Field.STATUS)
    public ExportStreamStatusEnum getStatus() {
        return status;
    }

    /**
     * Why the stream failed or where it comes from.
     */
    @JsonProperty(Field.STATUS_REASON)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ExportStreamStatusReasonEnum> getStatusReason() {
        return Optional.ofNullable(statusReason);
    }

    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.EXPORT_STREAM;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private List<ExportStreamClip> clips;
        private Double percentComplete;
        private Integer remaining;
        private ExportStreamStatusEnum status;
        private ExportStreamStatusReasonEnum statusReason;

        public Builder() {
            // Nothing
        }

        public Builder(ExportStream original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            this.links.putAll(original.getLinks());
            this.embedded.putAll(original.getEmbedded());
            this.limits.putAll(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.clips = original.getClips().map(ArrayList::new).orElse(null);
            this.percentComplete = original.getPercentComplete().orElse(null);
            this.remaining = original.getRemaining().orElse(null);
            this.status = original.getStatus();
            this.statusReason = original.getStatusReason().orElse(null);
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

        public Builder addClips(ExportStreamClip clips) {
            if (this.clips == null) {
                this.clips = new ArrayList<>();
            }
            this.clips.add(clips);
            return this;
        }

        public Builder addClips(Collection<ExportStreamClip> clips) {
            if (this.clips == null) {
                this.clips = new ArrayList<>();
            }
            this.clips.addAll(clips);
            return this;
        }

        public Builder clips(Collection<? extends ExportStreamClip> clips) {
            this.clips = clips == null ? null : new ArrayList<>(clips);
            return this;
        }

        public Builder clearClips() {
            this.clips = null;
            return this;
        }

        public Builder percentComplete(Double percentComplete) {
            this.percentComplete = percentComplete;
            return this;
        }

        public Builder remaining(Integer remaining) {
            this.remaining = remaining;
            return this;
        }

        public Builder status(ExportStreamStatusEnum status) {
            this.status = status;
            return this;
        }

        public Builder statusReason(ExportStreamStatusReasonEnum statusReason) {
            this.statusReason = statusReason;
            return this;
        }

        public ExportStream build() {
            return new ExportStream(resourceType,
                    lastModified,
                    systemId,
                    tenantId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    clips == null ? null : ImmutableList.copyOf(clips),
                    percentComplete,
                    remaining,
                    status,
                    statusReason);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ExportStream)) {
            return false;
        }
        ExportStream that = (ExportStream) other;
        return super.equals(that)
                && Objects.equal(this.clips, that.clips)
                && Objects.equal(this.percentComplete, that.percentComplete)
                && Objects.equal(this.remaining, that.remaining)
                && Objects.equal(this.status, that.status)
                && Objects.equal(this.statusReason, that.statusReason);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), clips, percentComplete, remaining, status, statusReason);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(ExportStream.class)
                .add("clips", clips)
                .add("percentComplete", percentComplete)
                .add("remaining", remaining)
                .add("status", status)
                .add("statusReason", statusReason)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(ExportStream copy) {
        return new Builder(copy);
    }
}
