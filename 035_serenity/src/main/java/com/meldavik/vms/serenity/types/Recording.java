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
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.joda.time.DateTime;

/**
 * A recording started on request (by a user or a rule) rather than by a schedule: what it records
 * and how it ends, after a time limit or when an event arrives.
 */
public class Recording extends SerenityResource {

    /**
     * JSON names of the fields.
     */
    public static final class Field {
        public static final String DATA_SOURCE_ID = "data_source_id";
        public static final String END_EVENT = "end_event";
        public static final String END_EVENT_SOURCE = "end_event_source";
        public static final String FRAMERATE = "framerate";
        public static final String ID = "id";
        public static final String MAX_RECORDING_TIME = "max_recording_time";
        public static final String NAME = "name";
        public static final String OWNER = "owner";
        public static final String POST_RECORD = "post_record";
        public static final String PRE_RECORD = "pre_record";
        public static final String RECORD_TYPE = "record_type";
        public static final String START_TIME = "start_time";
    }

    private final String dataSourceId;
    private final String endEvent;
    private final ResourceRef endEventSource;
    private final RecordFramerateEnum framerate;
    private final String id;
    private final Integer maxRecordingTime;
    private final String name;
    private final String owner;
    private final Integer postRecord;
    private final Integer preRecord;
    private final RecordType recordType;
    private final DateTime startTime;

    @JsonCreator
    public Recording(@JsonProperty("_type") ResourceTypeEnum resourceType,
                     @JsonProperty("_last_modified") DateTime lastModified,
                     @JsonProperty("_system_id") String systemId,
                     @JsonProperty("_tenant_id") String tenantId,
                     @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
                     @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                     @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                     @JsonProperty("_trash") Boolean trash,
                     @JsonProperty(Field.DATA_SOURCE_ID) String dataSourceId,
                     @JsonProperty(Field.END_EVENT) String endEvent,
                     @JsonProperty(Field.END_EVENT_SOURCE) ResourceRef endEventSource,
                     @JsonProperty(Field.FRAMERATE) RecordFramerateEnum framerate,
                     @JsonProperty(Field.ID) String id,
                     @JsonProperty(Field.MAX_RECORDING_TIME) Integer maxRecordingTime,
                     @JsonProperty(Field.NAME) String name,
                     @JsonProperty(Field.OWNER) String owner,
                     @JsonProperty(Field.POST_RECORD) Integer postRecord,
                     @JsonProperty(Field.PRE_RECORD) Integer preRecord,
                     @JsonProperty(Field.RECORD_TYPE) RecordType recordType,
                     @JsonProperty(Field.START_TIME) DateTime startTime) {
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        this.dataSourceId = Preconditions.checkNotNull(dataSourceId, "dataSourceId (String) is a required field");
        this.endEvent = endEvent;
        this.endEventSource = endEventSource;
        this.framerate = framerate;
        this.id = Preconditions.checkNotNull(id, "id (String) is a required field");
        this.maxRecordingTime = maxRecordingTime;
        this.name = name;
        this.owner = Preconditions.checkNotNull(owner, "owner (String) is a required field");
        this.postRecord = postRecord;
        this.preRecord = preRecord;
        this.recordType = recordType;
        this.startTime = startTime;
    }

    @JsonProperty(Field.DATA_SOURCE_ID)
    public String getDataSourceId() {
        return dataSourceId;
    }

    /**
     * Situation type whose arrival ends the recording.
     */
    @JsonProperty(Field.END_EVENT)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getEndEvent() {
        return Optional.ofNullable(endEvent);
    }

    /**
     * Resource the ending event must come from.
     */
    @JsonProperty(Field.END_EVENT_SOURCE)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ResourceRef> getEndEventSource() {
        return Optional.ofNullable(endEventSource);
    }

    @JsonProperty(Field.FRAMERATE)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<RecordFramerateEnum> getFramerate() {
        return Optional.ofNullable(framerate);
    }

    @JsonProperty(Field.ID)
    public String getId() {
        return id;
    }

    /**
     * Seconds after which the recording ends.
     */
    @JsonProperty(Field.MAX_RECORDING_TIME)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getMaxRecordingTime() {
        return Optional.ofNullable(maxRecordingTime);
    }

    @JsonProperty(Field.NAME)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    /**
     * Who started the recording.
     */
    @JsonProperty(Field.OWNER)
    public String getOwner() {
        return owner;
    }

    /**
     * Seconds recorded after the end.
     */
    @JsonProperty(Field.POST_RECORD)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getPostRecord() {
        return Optional.ofNullable(postRecord);
    }

    /**
     * Seconds recorded before the start.
     */
    @JsonProperty(Field.PRE_RECORD)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getPreRecord() {
        return Optional.ofNullable(preRecord);
    }

    @JsonProperty(Field.RECORD_TYPE)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<RecordType> getRecordType() {
        return Optional.ofNullable(recordType);
    }

    @JsonProperty(Field.START_TIME)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<DateTime> getStartTime() {
        return Optional.ofNullable(startTime);
    }

    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.RECORDING;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private String dataSourceId;
        private String endEvent;
        private ResourceRef endEventSource;
        private RecordFramerateEnum framerate;
        private String id;
        private Integer maxRecordingTime;
        private String name;
        private String owner;
        private Integer postRecord;
        private Integer preRecord;
        private RecordType recordType;
        private DateTime startTime;

        public Builder() {
            // Nothing
        }

        public Builder(Recording original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            this.links.putAll(original.getLinks());
            this.embedded.putAll(original.getEmbedded());
            this.limits.putAll(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.dataSourceId = original.getDataSourceId();
            this.endEvent = original.getEndEvent().orElse(null);
            this.endEventSource = original.getEndEventSource().orElse(null);
            this.framerate = original.getFramerate().orElse(null);
            this.id = original.getId();
            this.maxRecordingTime = original.getMaxRecordingTime().orElse(null);
            this.name = original.getName().orElse(null);
            this.owner = original.getOwner();
            this.postRecord = original.getPostRecord().orElse(null);
            this.preRecord = original.getPreRecord().orElse(null);
            this.recordType = original.getRecordType().orElse(null);
            this.startTime = original.getStartTime().orElse(null);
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

        public Builder dataSourceId(String dataSourceId) {
            this.dataSourceId = dataSourceId;
            return this;
        }

        public Builder endEvent(String endEvent) {
            this.endEvent = endEvent;
            return this;
        }

        public Builder endEventSource(ResourceRef endEventSource) {
            this.endEventSource = endEventSource;
            return this;
        }

        public Builder framerate(RecordFramerateEnum framerate) {
            this.framerate = framerate;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder maxRecordingTime(Integer maxRecordingTime) {
            this.maxRecordingTime = maxRecordingTime;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder owner(String owner) {
            this.owner = owner;
            return this;
        }

        public Builder postRecord(Integer postRecord) {
            this.postRecord = postRecord;
            return this;
        }

        public Builder preRecord(Integer preRecord) {
            this.preRecord = preRecord;
            return this;
        }

        public Builder recordType(RecordType recordType) {
            this.recordType = recordType;
            return this;
        }

        public Builder startTime(DateTime startTime) {
            this.startTime = startTime;
            return this;
        }

        public Recording build() {
            return new Recording(resourceType,
                    lastModified,
                    systemId,
                    tenantId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    dataSourceId,
                    endEvent,
                    endEventSource,
                    framerate,
                    id,
                    maxRecordingTime,
                    name,
                    owner,
                    postRecord,
                    preRecord,
                    recordType,
                    startTime);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Recording)) {
            return false;
        }
        Recording that = (Recording) other;
        return super.equals(that)
                && Objects.equal(this.dataSourceId, that.dataSourceId)
                && Objects.equal(this.endEvent, that.endEvent)
                && Objects.equal(this.endEventSource, that.endEventSource)
                && Objects.equal(this.framerate, that.framerate)
                && Objects.equal(this.id, that.id)
                && Objects.equal(this.maxRecordingTime, that.maxRecordingTime)
                && Objects.equal(this.name, that.name)
                && Objects.equal(this.owner, that.owner)
                && Objects.equal(this.postRecord, that.postRecord)
                && Objects.equal(this.preRecord, that.preRecord)
                && Objects.equal(this.recordType, that.recordType)
                && Objects.equal(this.startTime, that.startTime);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), dataSourceId, endEvent, endEventSource, framerate, id, maxRecordingTime, name, owner, postRecord, preRecord, recordType, startTime);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(Recording.class)
                .add("dataSourceId", dataSourceId)
                .add("endEvent", endEvent)
                .add("endEventSource", endEventSource)
                .add("framerate", framerate)
                .add("id", id)
                .add("maxRecordingTime", maxRecordingTime)
                .add("name", name)
                .add("owner", owner)
                .add("postRecord", postRecord)
                .add("preRecord", preRecord)
                .add("recordType", recordType)
                .add("startTime", startTime)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(Recording copy) {
        return new Builder(copy);
    }
}
