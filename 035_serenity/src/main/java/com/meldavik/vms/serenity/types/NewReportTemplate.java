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
import com.meldavik.vms.serenity.validation.SerenityPreconditions;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.joda.time.DateTime;

/**
 * Request to save a new report template.
 */
public class NewReportTemplate extends SerenityResource {

    /**
     * JSON names of the fields.
     */
    public static final class Field {
        public static final String DURATION = "duration";
        public static final String END_TIME = "end_time";
        public static final String FIELDS = "fields";
        public static final String FILTERS = "filters";
        public static final String INTERVAL = "interval";
        public static final String LANGUAGE = "language";
        public static final String NAME = "name";
        public static final String RECUR = "recur";
        public static final String RECUR_TIME = "recur_time";
        public static final String STORAGE_LOCATION = "storage_location";
        public static final String TYPE = "type";
    }

    private final Integer duration;
    private final DateTime endTime;
    private final ImmutableList<ReportField> fields;
    private final ImmutableList<ReportFilter> filters;
    private final TimeIntervalEnum interval;
    private final LanguageEnum language;
    private final String name;
    private final ImmutableList<DayOfWeekEnum> recur;
    private final String recurTime;
    private final NetworkStorageInfo storageLocation;
    private final ReportTypeEnum type;

    @JsonCreator
    public NewReportTemplate(@JsonProperty("_type") ResourceTypeEnum resourceType,
                             @JsonProperty("_last_modified") DateTime lastModified,
                             @JsonProperty("_system_id") String systemId,
                             @JsonProperty("_tenant_id") String tenantId,
                             @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
                             @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                             @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                             @JsonProperty("_trash") Boolean trash,
                             @JsonProperty(Field.DURATION) Integer duration,
                             @JsonProperty(Field.END_TIME) DateTime endTime,
                             @JsonProperty(Field.FIELDS) ImmutableList<ReportField> fields,
                             @JsonProperty(Field.FILTERS) ImmutableList<ReportFilter> filters,
                             @JsonProperty(Field.INTERVAL) TimeIntervalEnum interval,
                             @JsonProperty(Field.LANGUAGE) LanguageEnum language,
                             @JsonProperty(Field.NAME) String name,
                             @JsonProperty(Field.RECUR) ImmutableList<DayOfWeekEnum> recur,
                             @JsonProperty(Field.RECUR_TIME) String recurTime,
                             @JsonProperty(Field.STORAGE_LOCATION) NetworkStorageInfo storageLocation,
                             @JsonProperty(Field.TYPE) ReportTypeEnum type) {
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        this.duration = duration;
        this.endTime = endTime;
        this.fields = Preconditions.checkNotNull(fields, "fields (ImmutableList<ReportField>) is a required field");
        this.filters = filters;
        this.interval = interval;
        this.language = language;
        this.name = Preconditions.checkNotNull(name, "name (String) is a required field");
        this.recur = recur;
        this.recurTime = recurTime;
        this.storageLocation = storageLocation;
        this.type = Preconditions.checkNotNull(type, "type (ReportTypeEnum) is a required field");
    }

    /**
     * Days the report covers, back from its end time.
     */
    @JsonProperty(Field.DURATION)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getDuration() {
        return Optional.ofNullable(duration);
    }

    /**
     * End of the time the report covers; now when absent.
     */
    @JsonProperty(Field.END_TIME)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<DateTime> getEndTime() {
        return Optional.ofNullable(endTime);
    }

    @JsonProperty(Field.FIELDS)
    public ImmutableList<ReportField> getFields() {
        return fields;
    }

    @JsonProperty(Field.FILTERS)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<ReportFilter>> getFilters() {
        return Optional.ofNullable(filters);
    }

    @JsonProperty(Field.INTERVAL)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<TimeIntervalEnum> getInterval() {
        return Optional.ofNullable(interval);
    }

    @JsonProperty(Field.LANGUAGE)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<LanguageEnum> getLanguage() {
        return Optional.ofNullable(language);
    }

    @JsonProperty(Field.NAME)
    public String getName() {
        return name;
    }

    /**
     * Days the report is made on; it is made on request only when absent.
     */
    @JsonProperty(Field.RECUR)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<DayOfWeekEnum>> getRecur() {
        return Optional.ofNullable(recur);
    }

    /**
     * Time of day a recurring report is made.
     */
    @JsonProperty(Field.RECUR_TIME)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getRecurTime() {
        return Optional.ofNullable(recurTime);
    }

    /**
     * Share recurring reports are written to.
     */
    @JsonProperty(Field.STORAGE_LOCATION)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<NetworkStorageInfo> getStorageLocation() {
        return Optional.ofNullable(storageLocation);
    }

    @JsonProperty(Field.TYPE)
    public ReportTypeEnum getType() {
        return type;
    }

    /**
     * Checks the values against the limits of the API; a value out of bounds is a bad request.
     */
    public void validate() {
        SerenityPreconditions.checkValueInRange(this.duration, 1L, Field.DURATION, SerenityPreconditions.BadRequest);
        SerenityPreconditions.checkLength(this.name, 1, 64, Field.NAME, SerenityPreconditions.BadRequest);
    }

    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.NEW_REPORT_TEMPLATE;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private Integer duration;
        private DateTime endTime;
        private List<ReportField> fields = new ArrayList<>();
        private List<ReportFilter> filters;
        private TimeIntervalEnum interval;
        private LanguageEnum language;
        private String name;
        private List<DayOfWeekEnum> recur;
        private String recurTime;
        private NetworkStorageInfo storageLocation;
        private ReportTypeEnum type;

        public Builder() {
            // Nothing
        }

        public Builder(NewReportTemplate original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            this.links.putAll(original.getLinks());
            this.embedded.putAll(original.getEmbedded());
            this.limits.putAll(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.duration = original.getDuration().orElse(null);
            this.endTime = original.getEndTime().orElse(null);
            this.fields = original.getFields() == null ? null : new ArrayList<>(original.getFields());
            this.filters = original.getFilters().map(ArrayList::new).orElse(null);
            this.interval = original.getInterval().orElse(null);
            this.language = original.getLanguage().orElse(null);
            this.name = original.getName();
            this.recur = original.getRecur().map(ArrayList::new).orElse(null);
            this.recurTime = original.getRecurTime().orElse(null);
            this.storageLocation = original.getStorageLocation().orElse(null);
            this.type = original.getType();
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

        public Builder duration(Integer duration) {
            this.duration = duration;
            return this;
        }

        public Builder endTime(DateTime endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder addFields(ReportField fields) {
            if (this.fields == null) {
                this.fields = new ArrayList<>();
            }
            this.fields.add(fields);
            return this;
        }

        public Builder addFields(Collection<ReportField> fields) {
            if (this.fields == null) {
                this.fields = new ArrayList<>();
            }
            this.fields.addAll(fields);
            return this;
        }

        public Builder fields(Collection<? extends ReportField> fields) {
            this.fields = fields == null ? null : new ArrayList<>(fields);
            return this;
        }

        public Builder clearFields() {
            this.fields = new ArrayList<>();
            return this;
        }

        public Builder addFilters(ReportFilter filters) {
            if (this.filters == null) {
                this.filters = new ArrayList<>();
            }
            this.filters.add(filters);
            return this;
        }

        public Builder addFilters(Collection<ReportFilter> filters) {
            if (this.filters == null) {
                this.filters = new ArrayList<>();
            }
            this.filters.addAll(filters);
            return this;
        }

        public Builder filters(Collection<? extends ReportFilter> filters) {
            this.filters = filters == null ? null : new ArrayList<>(filters);
            return this;
        }

        public Builder clearFilters() {
            this.filters = null;
            return this;
        }

        public Builder interval(TimeIntervalEnum interval) {
            this.interval = interval;
            return this;
        }

        public Builder language(LanguageEnum language) {
            this.language = language;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder addRecur(DayOfWeekEnum recur) {
            if (this.recur == null) {
                this.recur = new ArrayList<>();
            }
            this.recur.add(recur);
            return this;
        }

        public Builder addRecur(Collection<DayOfWeekEnum> recur) {
            if (this.recur == null) {
                this.recur = new ArrayList<>();
            }
            this.recur.addAll(recur);
            return this;
        }

        public Builder recur(Collection<? extends DayOfWeekEnum> recur) {
            this.recur = recur == null ? null : new ArrayList<>(recur);
            return this;
        }

        public Builder clearRecur() {
            this.recur = null;
            return this;
        }

        public Builder recurTime(String recurTime) {
            this.recurTime = recurTime;
            return this;
        }

        public Builder storageLocation(NetworkStorageInfo storageLocation) {
            this.storageLocation = storageLocation;
            return this;
        }

        public Builder type(ReportTypeEnum type) {
            this.type = type;
            return this;
        }

        public NewReportTemplate build() {
            return new NewReportTemplate(resourceType,
                    lastModified,
                    systemId,
                    tenantId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    duration,
                    endTime,
                    fields == null ? null : ImmutableList.copyOf(fields),
                    filters == null ? null : ImmutableList.copyOf(filters),
                    interval,
                    language,
                    name,
                    recur == null ? null : ImmutableList.copyOf(recur),
                    recurTime,
                    storageLocation,
                    type);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NewReportTemplate)) {
            return false;
        }
        NewReportTemplate that = (NewReportTemplate) other;
        return super.equals(that)
                && Objects.equal(this.duration, that.duration)
                && Objects.equal(this.endTime, that.endTime)
                && Objects.equal(this.fields, that.fields)
                && Objects.equal(this.filters, that.filters)
                && Objects.equal(this.interval, that.interval)
                && Objects.equal(this.language, that.language)
                && Objects.equal(this.name, that.name)
                && Objects.equal(this.recur, that.recur)
                && Objects.equal(this.recurTime, that.recurTime)
                && Objects.equal(this.storageLocation, that.storageLocation)
                && Objects.equal(this.type, that.type);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), duration, endTime, fields, filters, interval, language, name, recur, recurTime, storageLocation, type);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(NewReportTemplate.class)
                .add("duration", duration)
                .add("endTime", endTime)
                .add("fields", fields)
                .add("filters", filters)
                .add("interval", interval)
                .add("language", language)
                .add("name", name)
                .add("recur", recur)
                .add("recurTime", recurTime)
                .add("storageLocation", storageLocation)
                .add("type", type)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(NewReportTemplate copy) {
        return new Builder(copy);
    }
}
