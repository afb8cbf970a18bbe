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
 * Request for the counts of object line counters of a data source from a start time, per interval;
 * without an end time the counts run up to now.
 */
public class LineCountingRequest extends SerenityResource {

    /**
     * JSON names of the fields.
     */
    public static final class Field {
        public static final String COUNTERS = "counters";
        public static final String END_TIME = "end_time";
        public static final String INTERVAL = "interval";
        public static final String START_TIME = "start_time";
    }

    private final ImmutableList<ResourceRef> counters;
    private final DateTime endTime;
    private final TimeIntervalEnum interval;
    private final DateTime startTime;

    @JsonCreator
    public LineCountingRequest(@JsonProperty("_type") ResourceTypeEnum resourceType,
                               @JsonProperty("_last_modified") DateTime lastModified,
                               @JsonProperty("_system_id") String systemId,
                               @JsonProperty("_tenant_id") String tenantId,
                               @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
                               @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                               @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                               @JsonProperty("_trash") Boolean trash,
                               @JsonProperty(Field.COUNTERS) ImmutableList<ResourceRef> counters,
                               @JsonProperty(Field.END_TIME) DateTime endTime,
                               @JsonProperty(Field.INTERVAL) TimeIntervalEnum interval,
                               @JsonProperty(Field.START_TIME) DateTime startTime) {
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        this.counters = Preconditions.checkNotNull(counters, "counters (ImmutableList<ResourceRef>) is a required field");
        this.endTime = endTime;
        this.interval = interval;
        this.startTime = Preconditions.checkNotNull(startTime, "startTime (DateTime) is a required field");
    }

    /**
     * The analytic behaviors counted.
     */
    @JsonProperty(Field.COUNTERS)
    public ImmutableList<ResourceRef> getCounters() {
        return counters;
    }

    @JsonProperty(Field.END_TIME)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<DateTime> getEndTime() {
        return Optional.ofNullable(endTime);
    }

    /**
     * Length of each interval; a month when absent.
     */
    @JsonProperty(Field.INTERVAL)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<TimeIntervalEnum> getInterval() {
        return Optional.ofNullable(interval);
    }

    @JsonProperty(Field.START_TIME)
    public DateTime getStartTime() {
        return startTime;
    }

    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.LINE_COUNTING_REQUEST;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private List<ResourceRef> counters = new ArrayList<>();
        private DateTime endTime;
        private TimeIntervalEnum interval;
        private DateTime startTime;

        public Builder() {
            // Nothing
        }

        public Builder(LineCountingRequest original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            this.links.putAll(original.getLinks());
            this.embedded.putAll(original.getEmbedded());
            this.limits.putAll(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.counters = original.getCounters() == null ? null : new ArrayList<>(original.getCounters());
            this.endTime = original.getEndTime().orElse(null);
            this.interval = original.getInterval().orElse(null);
            this.startTime = original.getStartTime();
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

        public Builder addCounters(ResourceRef counters) {
            if (this.counters == null) {
                this.counters = new ArrayList<>();
            }
            this.counters.add(counters);
            return this;
        }

        public Builder addCounters(Collection<ResourceRef> counters) {
            if (this.counters == null) {
                this.counters = new ArrayList<>();
            }
            this.counters.addAll(counters);
            return this;
        }

        public Builder counters(Collection<? extends ResourceRef> counters) {
            this.counters = counters == null ? null : new ArrayList<>(counters);
            return this;
        }

        public Builder clearCounters() {
            this.counters = new ArrayList<>();
            return this;
        }

        public Builder endTime(DateTime endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder interval(TimeIntervalEnum interval) {
            this.interval = interval;
            return this;
        }

        public Builder startTime(DateTime startTime) {
            this.startTime = startTime;
            return this;
        }

        public LineCountingRequest build() {
            return new LineCountingRequest(resourceType,
                    lastModified,
                    systemId,
                    tenantId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    counters == null ? null : ImmutableList.copyOf(counters),
                    endTime,
                    interval,
                    startTime);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LineCountingRequest)) {
            return false;
        }
        LineCountingRequest that = (LineCountingRequest) other;
        return super.equals(that)
                && Objects.equal(this.counters, that.counters)
                && Objects.equal(this.endTime, that.endTime)
                && Objects.equal(this.interval, that.interval)
                && Objects.equal(this.startTime, that.startTime);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), counters, endTime, interval, startTime);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(LineCountingRequest.class)
                .add("counters", counters)
                .add("endTime", endTime)
                .add("interval", interval)
                .add("startTime", startTime)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(LineCountingRequest copy) {
        return new Builder(copy);
    }
}
