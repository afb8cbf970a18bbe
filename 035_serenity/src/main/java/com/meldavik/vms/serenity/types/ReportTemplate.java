package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.EmbedDeserializer;
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.RelsDeserializer;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityRel;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * A saved report template: the type of report, its fields and filters, the time it covers, and
 * when it recurs.
 */
public class ReportTemplate extends SerenityResource {

    /**
     * JSON names of the fields.
     */
    public static final class Field {
        public static final String DURATION = "duration";
        public static final String END_TIME = "end_time";
        public static final String FIELDS = "fields";
        public static final String FILTERS = "filters";
        public static final String FORMAT = "format";
        public static final String ID = "id";
        public static final String INTERVAL = "interval";
        public static final String LANGUAGE = "language";
        public static final String NAME = "name";
        public static final String RECUR = "recur";
        public static final String OWNER = "owner";
        public static final String RECUR_TIME = "recur_time";
        public static final String STORAGE_LOCATION = "storage_location";
        public static final String TYPE = "type";
    }

    public enum FieldEnum implements SerenityField<ReportTemplate> {

        DURATION(Field.DURATION, Integer.class, ReportTemplate::getDuration, ReadWriteEnum.RW),

        END_TIME(Field.END_TIME, DateTime.class, ReportTemplate::getEndTime, ReadWriteEnum.RW),

        FIELDS(Field.FIELDS, ImmutableList.class, ReportTemplate::getFields, ReadWriteEnum.RW),

        FILTERS(Field.FILTERS, ImmutableList.class, ReportTemplate::getFilters, ReadWriteEnum.RW),

        FORMAT(Field.FORMAT, ReportFormatEnum.class, ReportTemplate::getFormat, ReadWriteEnum.R),

        ID(Field.ID, String.class, ReportTemplate::getId, ReadWriteEnum.R),

        INTERVAL(Field.INTERVAL, TimeIntervalEnum.class, ReportTemplate::getInterval, ReadWriteEnum.RW),

        LANGUAGE(Field.LANGUAGE, LanguageEnum.class, ReportTemplate::getLanguage, ReadWriteEnum.RW),

        NAME(Field.NAME, String.class, ReportTemplate::getName, ReadWriteEnum.RW),

        RECUR(Field.RECUR, ImmutableList.class, ReportTemplate::getRecur, ReadWriteEnum.RW),

        OWNER(Field.OWNER, String.class, ReportTemplate::getOwner, ReadWriteEnum.R),

        RECUR_TIME(Field.RECUR_TIME, String.class, ReportTemplate::getRecurTime, ReadWriteEnum.RW),

        STORAGE_LOCATION(Field.STORAGE_LOCATION, NetworkStorageInfo.class, ReportTemplate::getStorageLocation, ReadWriteEnum.RW),

        TYPE(Field.TYPE, ReportTypeEnum.class, ReportTemplate::getType, ReadWriteEnum.R),

        ;

        private final String name;

        private final Class<?> type;

        private final Function<ReportTemplate, Object> accessor;

        private final ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<ReportTemplate, Object> accessor, ReadWriteEnum rw) {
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
        public Function<ReportTemplate, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * Reads "_links" keyed by the relations any resource may carry (BaseRel), or the shared ones.
     */
    public static class RelDeserializer extends RelsDeserializer<BaseRel> {
        private static final long serialVersionUID = 1L;

        public RelDeserializer() {
            super(BaseRel.util);
        }
    }

    public static class EmbedRelDeserializer extends EmbedDeserializer<BaseRel> {
        private static final long serialVersionUID = 1L;

        public EmbedRelDeserializer() {
            super(BaseRel.util);
        }
    }

    /**
     * Partial update of the writable fields. The patch key set records which fields were supplied,
     * so a field explicitly set to null differs from a field that was left out.
     */
    public static class Patch extends SerenityPatch {

        private Integer duration;

        private DateTime endTime;

        private ImmutableList<ReportField> fields;

        private ImmutableList<ReportFilter> filters;

        private TimeIntervalEnum interval;

        private LanguageEnum language;

        private String name;

        private ImmutableList<DayOfWeekEnum> recur;

        private String recurTime;

        private NetworkStorageInfo storageLocation;

        @JsonCreator
        protected Patch() {
            super(new HashSet<>());
        }

        public Patch(Set<String> patchKeys, Integer duration, DateTime endTime, ImmutableList<ReportField> fields, ImmutableList<ReportFilter> filters, TimeIntervalEnum interval, LanguageEnum language, String name, ImmutableList<DayOfWeekEnum> recur, String recurTime, NetworkStorageInfo storageLocation) {
            super(patchKeys);
            this.duration = duration;
            this.endTime = endTime;
            this.fields = fields;
            this.filters = filters;
            this.interval = interval;
            this.language = language;
            this.name = name;
            this.recur = recur;
            this.recurTime = recurTime;
            this.storageLocation = storageLocation;
        }

        @JsonProperty(Field.DURATION)
        public Patch setDuration(Integer duration) {
            addKey(Field.DURATION);
            this.duration = duration;
            return this;
        }

        @JsonProperty(Field.END_TIME)
        public Patch setEndTime(DateTime endTime) {
            addKey(Field.END_TIME);
            this.endTime = endTime;
            return this;
        }

        @JsonProperty(Field.FIELDS)
        public Patch setFields(ImmutableList<ReportField> fields) {
            addKey(Field.FIELDS);
            this.fields = fields;
            return this;
        }

        @JsonProperty(Field.FILTERS)
        public Patch setFilters(ImmutableList<ReportFilter> filters) {
            addKey(Field.FILTERS);
            this.filters = filters;
            return this;
        }

        @JsonProperty(Field.INTERVAL)
        public Patch setInterval(TimeIntervalEnum interval) {
            addKey(Field.INTERVAL);
            this.interval = interval;
            return this;
        }

        @JsonProperty(Field.LANGUAGE)
        public Patch setLanguage(LanguageEnum language) {
            addKey(Field.LANGUAGE);
            this.language = language;
            return this;
        }

        @JsonProperty(Field.NAME)
        public Patch setName(String name) {
            addKey(Field.NAME);
            this.name = name;
            return this;
        }

        @JsonProperty(Field.RECUR)
        public Patch setRecur(ImmutableList<DayOfWeekEnum> recur) {
            addKey(Field.RECUR);
            this.recur = recur;
            return this;
        }

        @JsonProperty(Field.RECUR_TIME)
        public Patch setRecurTime(String recurTime) {
            addKey(Field.RECUR_TIME);
            this.recurTime = recurTime;
            return this;
        }

        @JsonProperty(Field.STORAGE_LOCATION)
        public Patch setStorageLocation(NetworkStorageInfo storageLocation) {
            addKey(Field.STORAGE_LOCATION);
            this.storageLocation = storageLocation;
            return this;
        }

        public boolean isDurationSet() {
            return isSet(Field.DURATION);
        }

        public OptionallySet<Integer> getDuration() {
            return OptionallySet.of(duration, isSet(Field.DURATION));
        }

        public boolean isEndTimeSet() {
            return isSet(Field.END_TIME);
        }

        public OptionallySet<DateTime> getEndTime() {
            return OptionallySet.of(endTime, isSet(Field.END_TIME));
        }

        public boolean isFieldsSet() {
            return isSet(Field.FIELDS);
        }

        public OptionallySet<ImmutableList<ReportField>> getFields() {
            return OptionallySet.of(fields, isSet(Field.FIELDS));
        }

        public boolean isFiltersSet() {
            return isSet(Field.FILTERS);
        }

        public OptionallySet<ImmutableList<ReportFilter>> getFilters() {
            return OptionallySet.of(filters, isSet(Field.FILTERS));
        }

        public boolean isIntervalSet() {
            return isSet(Field.INTERVAL);
        }

        public OptionallySet<TimeIntervalEnum> getInterval() {
            return OptionallySet.of(interval, isSet(Field.INTERVAL));
        }

        public boolean isLanguageSet() {
            return isSet(Field.LANGUAGE);
        }

        public OptionallySet<LanguageEnum> getLanguage() {
            return OptionallySet.of(language, isSet(Field.LANGUAGE));
        }

        public boolean isNameSet() {
            return isSet(Field.NAME);
        }

        public OptionallySet<String> getName() {
            return OptionallySet.of(name, isSet(Field.NAME));
        }

        public boolean isRecurSet() {
            return isSet(Field.RECUR);
        }

        public OptionallySet<ImmutableList<DayOfWeekEnum>> getRecur() {
            return OptionallySet.of(recur, isSet(Field.RECUR));
        }

        public boolean isRecurTimeSet() {
            return isSet(Field.RECUR_TIME);
        }

        public OptionallySet<String> getRecurTime() {
            return OptionallySet.of(recurTime, isSet(Field.RECUR_TIME));
        }

        public boolean isStorageLocationSet() {
            return isSet(Field.STORAGE_LOCATION);
        }

        public OptionallySet<NetworkStorageInfo> getStorageLocation() {
            return OptionallySet.of(storageLocation, isSet(Field.STORAGE_LOCATION));
        }

        /**
         * Checks the values supplied; an unset or null field passes. A bad value is answered with
         * INVALID_VALUE naming the field.
         */
        public void validate() {
            SerenityPreconditions.checkValueInRange(this.duration, 1L, Field.DURATION, SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, Field.DURATION));
            SerenityPreconditions.checkLength(this.name, 1, 64, Field.NAME, SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, Field.NAME));
        }

        public static class Builder {

            private Set<String> patchKeys = new HashSet<>();

            private Integer duration;

            private DateTime endTime;

            private ImmutableList<ReportField> fields;

            private ImmutableList<ReportFilter> filters;

            private TimeIntervalEnum interval;

            private LanguageEnum language;

            private String name;

            private ImmutableList<DayOfWeekEnum> recur;

            private String recurTime;

            private NetworkStorageInfo storageLocation;

            public Builder() {
                // Nothing
            }

            public Builder(Patch original) {
                this.patchKeys.addAll(original.getPatchKeys());
                this.duration = original.getDuration().orElse(null);
                this.endTime = original.getEndTime().orElse(null);
                this.fields = original.getFields().orElse(null);
                this.filters = original.getFilters().orElse(null);
                this.interval = original.getInterval().orElse(null);
                this.language = original.getLanguage().orElse(null);
                this.name = original.getName().orElse(null);
                this.recur = original.getRecur().orElse(null);
                this.recurTime = original.getRecurTime().orElse(null);
                this.storageLocation = original.getStorageLocation().orElse(null);
            }

            public Builder duration(Integer duration) {
                this.patchKeys.add(Field.DURATION);
                this.duration = duration;
                return this;
            }

            public Builder endTime(DateTime endTime) {
                this.patchKeys.add(Field.END_TIME);
                this.endTime = endTime;
                return this;
            }

            public Builder fields(ImmutableList<ReportField> fields) {
                this.patchKeys.add(Field.FIELDS);
                this.fields = fields;
                return this;
            }

            public Builder filters(ImmutableList<ReportFilter> filters) {
                this.patchKeys.add(Field.FILTERS);
                this.filters = filters;
                return this;
            }

            public Builder interval(TimeIntervalEnum interval) {
                this.patchKeys.add(Field.INTERVAL);
                this.interval = interval;
                return this;
            }

            public Builder language(LanguageEnum language) {
                this.patchKeys.add(Field.LANGUAGE);
                this.language = language;
                return this;
            }

            public Builder name(String name) {
                this.patchKeys.add(Field.NAME);
                this.name = name;
                return this;
            }

            public Builder recur(ImmutableList<DayOfWeekEnum> recur) {
                this.patchKeys.add(Field.RECUR);
                this.recur = recur;
                return this;
            }

            public Builder recurTime(String recurTime) {
                this.patchKeys.add(Field.RECUR_TIME);
                this.recurTime = recurTime;
                return this;
            }

            public Builder storageLocation(NetworkStorageInfo storageLocation) {
                this.patchKeys.add(Field.STORAGE_LOCATION);
                this.storageLocation = storageLocation;
                return this;
            }

            public Patch build() {
                return new Patch(patchKeys, duration, endTime, fields, filters, interval, language, name, recur, recurTime, storageLocation);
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
                    && Objects.equal(this.storageLocation, that.storageLocation);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(super.hashCode(), duration, endTime, fields, filters, interval, language, name, recur, recurTime, storageLocation);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(Patch.class)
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
                    .add("super", super.toString())
                    .omitNullValues()
                    .toString();
        }

        public static Builder builder() {
            return new Builder();
        }

        public static Builder builder(Patch copy) {
            return new Builder(copy);
        }

        @Override
        protected void serializeHelper(BiConsumer<String, Object> out) {
            out.accept(Field.DURATION, this.duration);
            out.accept(Field.END_TIME, this.endTime);
            out.accept(Field.FIELDS, this.fields);
            out.accept(Field.FILTERS, this.filters);
            out.accept(Field.INTERVAL, this.interval);
            out.accept(Field.LANGUAGE, this.language);
            out.accept(Field.NAME, this.name);
            out.accept(Field.RECUR, this.recur);
            out.accept(Field.RECUR_TIME, this.recurTime);
            out.accept(Field.STORAGE_LOCATION, this.storageLocation);
        }

        /**
         * An unknown property is recorded as a patch key, so patch validation can refuse it; its
         * value is dropped.
         */
        @JsonAnySetter
        protected void setUnknown(String key, Object value) {
            addKey(key);
        }
    }

    private final Integer duration;
    private final DateTime endTime;
    private final ImmutableList<ReportField> fields;
    private final ImmutableList<ReportFilter> filters;
    private final ReportFormatEnum format;
    private final String id;
    private final TimeIntervalEnum interval;
    private final LanguageEnum language;
    private final String name;
    private final ImmutableList<DayOfWeekEnum> recur;
    private final String owner;
    private final String recurTime;
    private final NetworkStorageInfo storageLocation;
    private final ReportTypeEnum type;

    @JsonCreator
    public ReportTemplate(@JsonProperty("_type") ResourceTypeEnum resourceType,
                          @JsonProperty("_last_modified") DateTime lastModified,
                          @JsonProperty("_system_id") String systemId,
                          @JsonProperty("_tenant_id") String tenantId,
                          @JsonDeserialize(using = RelDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRel, URI> links,
                          @JsonDeserialize(using = EmbedRelDeserializer.class) @JsonProperty("_embedded") Map<SerenityRel, SerenityResource> embedded,
                          @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                          @JsonProperty("_trash") Boolean trash,
                          @JsonProperty(Field.DURATION) Integer duration,
                          @JsonProperty(Field.END_TIME) DateTime endTime,
                          @JsonProperty(Field.FIELDS) ImmutableList<ReportField> fields,
                          @JsonProperty(Field.FILTERS) ImmutableList<ReportFilter> filters,
                          @JsonProperty(Field.FORMAT) ReportFormatEnum format,
                          @JsonProperty(Field.ID) String id,
                          @JsonProperty(Field.INTERVAL) TimeIntervalEnum interval,
                          @JsonProperty(Field.LANGUAGE) LanguageEnum language,
                          @JsonProperty(Field.NAME) String name,
                          @JsonProperty(Field.RECUR) ImmutableList<DayOfWeekEnum> recur,
                          @JsonProperty(Field.OWNER) String owner,
                          @JsonProperty(Field.RECUR_TIME) String recurTime,
                          @JsonProperty(Field.STORAGE_LOCATION) NetworkStorageInfo storageLocation,
                          @JsonProperty(Field.TYPE) ReportTypeEnum type) {
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        this.duration = duration;
        this.endTime = endTime;
        this.fields = Preconditions.checkNotNull(fields, "fields (ImmutableList<ReportField>) is a required field");
        this.filters = filters;
        this.format = format;
        this.id = Preconditions.checkNotNull(id, "id (String) is a required field");
        this.interval = interval;
        this.language = language;
        this.name = Preconditions.checkNotNull(name, "name (String) is a required field");
        this.recur = recur;
        this.owner = owner;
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

    @JsonProperty(Field.FORMAT)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ReportFormatEnum> getFormat() {
        return Optional.ofNullable(format);
    }

    @JsonProperty(Field.ID)
    public String getId() {
        return id;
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
     * Upn of the user the template belongs to.
     */
    @JsonProperty(Field.OWNER)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getOwner() {
        return Optional.ofNullable(owner);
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

    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.REPORT_TEMPLATE;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRel, URI> links = new HashMap<>();
        private Map<SerenityRel, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private Integer duration;
        private DateTime endTime;
        private List<ReportField> fields = new ArrayList<>();
        private List<ReportFilter> filters;
        private ReportFormatEnum format;
        private String id;
        private TimeIntervalEnum interval;
        private LanguageEnum language;
        private String name;
        private List<DayOfWeekEnum> recur;
        private String owner;
        private String recurTime;
        private NetworkStorageInfo storageLocation;
        private ReportTypeEnum type;

        public Builder() {
            // Nothing
        }

        public Builder(ReportTemplate original) {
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
            this.format = original.getFormat().orElse(null);
            this.id = original.getId();
            this.interval = original.getInterval().orElse(null);
            this.language = original.getLanguage().orElse(null);
            this.name = original.getName();
            this.recur = original.getRecur().map(ArrayList::new).orElse(null);
            this.owner = original.getOwner().orElse(null);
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

        public Builder format(ReportFormatEnum format) {
            this.format = format;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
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

        public Builder owner(String owner) {
            this.owner = owner;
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

        public ReportTemplate build() {
            return new ReportTemplate(resourceType,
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
                    format,
                    id,
                    interval,
                    language,
                    name,
                    recur == null ? null : ImmutableList.copyOf(recur),
                    owner,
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
        if (!(other instanceof ReportTemplate)) {
            return false;
        }
        ReportTemplate that = (ReportTemplate) other;
        return super.equals(that)
                && Objects.equal(this.duration, that.duration)
                && Objects.equal(this.endTime, that.endTime)
                && Objects.equal(this.fields, that.fields)
                && Objects.equal(this.filters, that.filters)
                && Objects.equal(this.format, that.format)
                && Objects.equal(this.id, that.id)
                && Objects.equal(this.interval, that.interval)
                && Objects.equal(this.language, that.language)
                && Objects.equal(this.name, that.name)
                && Objects.equal(this.recur, that.recur)
                && Objects.equal(this.owner, that.owner)
                && Objects.equal(this.recurTime, that.recurTime)
                && Objects.equal(this.storageLocation, that.storageLocation)
                && Objects.equal(this.type, that.type);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), duration, endTime, fields, filters, format, id, interval, language, name, recur, owner, recurTime, storageLocation, type);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(ReportTemplate.class)
                .add("duration", duration)
                .add("endTime", endTime)
                .add("fields", fields)
                .add("filters", filters)
                .add("format", format)
                .add("id", id)
                .add("interval", interval)
                .add("language", language)
                .add("name", name)
                .add("recur", recur)
                .add("owner", owner)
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

    public static Builder builder(ReportTemplate copy) {
        return new Builder(copy);
    }
}
