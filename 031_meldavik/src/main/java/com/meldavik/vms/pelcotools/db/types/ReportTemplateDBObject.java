package com.meldavik.vms.pelcotools.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.pelcotools.grpc.ReportSchema;
import com.meldavik.vms.util.expressions.Operation;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;
import org.joda.time.DateTime;

@Entity
@Table(name = "report_template")
@BatchSize(size = 555)
public class ReportTemplateDBObject extends EntityWithId {

    /**
     * Each constant gives a column name, a Java type, an optional flag and a join flag. The join
     * flag is true for the two child sets, the schedule and the site. FILTERS and FIELDS have no
     * setter, which leaves getSetter() returning null for them, so they can only be changed
     * through the add, remove, clear and set methods.
     */
    public static enum Field implements DbField<ReportTemplateDBObject> {

        TEMPLATE_ID("templateId", Long.class, true, false,
                ReportTemplateDBObject::getTemplateId,
                ReportTemplateDBObject::setTemplateId),
        ID("id", String.class, false, false,
                ReportTemplateDBObject::getId,
                ReportTemplateDBObject::setId),
        REPORT_TYPE("reportType", ReportSchema.Type.class, false, false,
                ReportTemplateDBObject::getReportType,
                ReportTemplateDBObject::setReportType),
        TITLE("title", String.class, false, false,
                ReportTemplateDBObject::getTitle,
                ReportTemplateDBObject::setTitle),
        START_TIME("startTime", DateTime.class, true, false,
                ReportTemplateDBObject::getStartTime,
                ReportTemplateDBObject::setStartTime),
        DURATION("duration", Long.class, true, false,
                ReportTemplateDBObject::getDuration,
                ReportTemplateDBObject::setDuration),
        INTERVAL("interval", Long.class, true, false,
                ReportTemplateDBObject::getInterval,
                ReportTemplateDBObject::setInterval),
        REPORT_FORMAT("reportFormat", ReportSchema.ReportFormatType.class, false, false,
                ReportTemplateDBObject::getReportFormat,
                ReportTemplateDBObject::setReportFormat),
        FILTERS("filters", Set.class, false, true,
                ReportTemplateDBObject::getFilters,
                null),
        FIELDS("fields", Set.class, false, true,
                ReportTemplateDBObject::getFields,
                null),
        SCHEDULE("schedule", ReportScheduleDBObject.class, true, true,
                ReportTemplateDBObject::getSchedule,
                ReportTemplateDBObject::setSchedule),
        SITE("site", SiteDbObject.class, true, true,
                ReportTemplateDBObject::getSite,
                ReportTemplateDBObject::setSite),;

        private final String name;
        private final Class<?> type;
        private final Function<ReportTemplateDBObject, Object> accessor;
        private final BiConsumer<ReportTemplateDBObject, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        private Field(String name, Class<?> type, boolean optional, boolean isJoin,
                Function<ReportTemplateDBObject, Object> accessor,
                BiConsumer<ReportTemplateDBObject, ?> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            // This is an unchecked cast that widens each typed setter so it accepts Object.
            // Passing a value of the wrong type through getSetter() fails with ClassCastException
            // only when the setter is actually called.
            this.setter = (BiConsumer<ReportTemplateDBObject, Object>) setter;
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
        public boolean isOptional() {
            return optional;
        }

        @Override
        public boolean isJoin() {
            return isJoin;
        }

        @Override
        public Class<ReportTemplateDBObject> getEntityClass() {
            return ReportTemplateDBObject.class;
        }

        @Override
        public Function<ReportTemplateDBObject, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<ReportTemplateDBObject, Object> getSetter() {
            return setter;
        }
    }

    @Column(name = "template_id")
    @Id
    @SequenceGenerator(
            name="report_template_template_id_seq",
            sequenceName="report_template_template_id_seq",
            allocationSize=1
    )
    @GeneratedValue(
        strategy=GenerationType.SEQUENCE,
        generator="report_template_template_id_seq"
    )
    private Long templateId;
    private String id;
    @Column(name = "report_type")
    @Enumerated(EnumType.STRING)
    private ReportSchema.Type reportType;
    private String title;
    @Column(name = "start_time")
    @Convert(converter = DateTimeConverter.class)
    private DateTime startTime;
    private Long duration;
    private Long interval;
    @Column(name = "report_format")
    @Enumerated(EnumType.STRING)
    private ReportSchema.ReportFormatType reportFormat;
    /**
     * Eager fetching of two sets plus a one-to-one relation means every template load also pulls
     * in all of its children. The batch size of 555 groups those loads across many templates.
     */
    @BatchSize(size = 555)
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.REMOVE,
            orphanRemoval = true, mappedBy = "template")
    private Set<ReportFilterDBObject> filters;
    @BatchSize(size = 555)
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.REMOVE,
            orphanRemoval = true, mappedBy = "template")
    private Set<ReportFieldDBObject> fields;
    /**
     * The schedule is deleted together with the template, and also when it is replaced through
     * setSchedule, because orphanRemoval is set.
     */
    @BatchSize(size = 555)
    @OneToOne(fetch = FetchType.EAGER, cascade = CascadeType.REMOVE,
            orphanRemoval = true, mappedBy = "template",
            optional = true)
    private ReportScheduleDBObject schedule;
    @BatchSize(size = 555)
    @JoinColumn(name = "site_id")
    @ManyToOne(fetch = FetchType.EAGER)
    private SiteDbObject site;

    /**
     * Use the builder. Only intended to be used internally.
     */
    protected ReportTemplateDBObject() {
        // This is the no-argument constructor JPA needs when loading rows. It leaves every field
        // null, including both sets, until the persistence layer fills them in.
        super();
    }

    /**
     * Constructor for class ReportTemplateDBObject. Only intended to be used internally.
     * @param templateId (Optional)
     * @param id (Required)
     * @param reportType (Required)
     * @param title (Required)
     * @param startTime (Optional)
     * @param duration (Optional)
     * @param interval (Optional)
     * @param reportFormat (Required)
     * @param filters (Required)
     * @param fields (Required)
     * @param schedule (Optional)
     * @param site (Optional)
     */
    public ReportTemplateDBObject(Long templateId, String id, ReportSchema.Type reportType, String title, DateTime startTime, Long duration, Long interval, ReportSchema.ReportFormatType reportFormat, Set<ReportFilterDBObject> filters, Set<ReportFieldDBObject> fields, ReportScheduleDBObject schedule, SiteDbObject site) {
        this.templateId = templateId;
        // Only the values marked Required are checked. The setters below perform no null checks,
        // so this rule holds only at construction time.
        Preconditions.checkNotNull(id, "id (" + String.class.getSimpleName() + ") is a required field");
        this.id = id;
        Preconditions.checkNotNull(reportType, "reportType (" + ReportSchema.Type.class.getSimpleName() + ") is a required field");
        this.reportType = reportType;
        Preconditions.checkNotNull(title, "title (" + String.class.getSimpleName() + ") is a required field");
        this.title = title;
        this.startTime = startTime;
        this.duration = duration;
        this.interval = interval;
        Preconditions.checkNotNull(reportFormat, "reportFormat (" + ReportSchema.ReportFormatType.class.getSimpleName() + ") is a required field");
        this.reportFormat = reportFormat;
        Preconditions.checkNotNull(filters, "filters (" + Set.class.getSimpleName() + "<" + ReportFilterDBObject.class.getSimpleName() + ">) is a required field");
        this.filters = filters;
        Preconditions.checkNotNull(fields, "fields (" + Set.class.getSimpleName() + "<" + ReportFieldDBObject.class.getSimpleName() + ">) is a required field");
        this.fields = fields;
        this.schedule = schedule;
        this.site = site;

    }

    /**
     * Get the templateId of this ReportTemplateDBObject.
     * @return (Optional)
     */
    public Optional<Long> getTemplateId() {
        return Optional.ofNullable(templateId);
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Get the reportType of this ReportTemplateDBObject.
     * @return (Required)
     */
    public ReportSchema.Type getReportType() {
        return reportType;
    }

    /**
     * Get the title of this ReportTemplateDBObject.
     * @return (Required)
     */
    public String getTitle() {
        return title;
    }

    /**
     * Get the startTime of this ReportTemplateDBObject.
     * @return (Optional)
     */
    public Optional<DateTime> getStartTime() {
        return Optional.ofNullable(startTime);
    }

    /**
     * Get the duration of this ReportTemplateDBObject.
     * @return (Optional)
     */
    public Optional<Long> getDuration() {
        return Optional.ofNullable(duration);
    }

    /**
     * Get the interval of this ReportTemplateDBObject.
     * @return (Optional)
     */
    public Optional<Long> getInterval() {
        return Optional.ofNullable(interval);
    }

    /**
     * Get the reportFormat of this ReportTemplateDBObject.
     * @return (Required)
     */
    public ReportSchema.ReportFormatType getReportFormat() {
        return reportFormat;
    }

    /**
     * Get the filters of this ReportTemplateDBObject.
     * @return (Required)
     */
    public Set<ReportFilterDBObject> getFilters() {
        // The caller gets a read-only view of the live set, and later changes made through
        // addFilters and the other mutators show up in it. If filters is null, as on a shadow,
        // this throws.
        return Collections.unmodifiableSet(filters);
    }

    /**
     * Get the fields of this ReportTemplateDBObject.
     * @return (Required)
     */
    public Set<ReportFieldDBObject> getFields() {
        // The caller gets a read-only view of the live set, and it throws if fields is null, for
        // example on a shadow.
        return Collections.unmodifiableSet(fields);
    }

    /**
     * Get the schedule of this ReportTemplateDBObject.
     * @return (Optional)
     */
    public Optional<ReportScheduleDBObject> getSchedule() {
        return Optional.ofNullable(schedule);
    }

    /**
     * Get the site of this ReportTemplateDBObject.
     * @return (Optional)
     */
    public Optional<SiteDbObject> getSite() {
        return Optional.ofNullable(site);
    }

    /**
     * Set the templateId of this ReportTemplateDBObject.
     * @param templateId (Optional)
     * @return This instance, for chaining.
     */
    public ReportTemplateDBObject setTemplateId(Long templateId) {
        modified(this.templateId, templateId, Field.TEMPLATE_ID);
        this.templateId = templateId;
        return this;
    }

    @Override
    public ReportTemplateDBObject setId(String id) {
        modified(this.id, id, Field.ID);
        this.id = id;
        return this;
    }

    /**
     * Set the reportType of this ReportTemplateDBObject.
     * @param reportType (Required)
     * @return This instance, for chaining.
     */
    public ReportTemplateDBObject setReportType(ReportSchema.Type reportType) {
        modified(this.reportType, reportType, Field.REPORT_TYPE);
        this.reportType = reportType;
        return this;
    }

    /**
     * Set the title of this ReportTemplateDBObject.
     * @param title (Required)
     * @return This instance, for chaining.
     */
    public ReportTemplateDBObject setTitle(String title) {
        modified(this.title, title, Field.TITLE);
        this.title = title;
        return this;
    }

    /**
     * Set the startTime of this ReportTemplateDBObject.
     * @param startTime (Optional)
     * @return This instance, for chaining.
     */
    public ReportTemplateDBObject setStartTime(DateTime startTime) {
        modified(this.startTime, startTime, Field.START_TIME);
        this.startTime = startTime;
        return this;
    }

    /**
     * Set the duration of this ReportTemplateDBObject.
     * @param duration (Optional)
     * @return This instance, for chaining.
     */
    public ReportTemplateDBObject setDuration(Long duration) {
        modified(this.duration, duration, Field.DURATION);
        this.duration = duration;
        return this;
    }

    /**
     * Set the interval of this ReportTemplateDBObject.
     * @param interval (Optional)
     * @return This instance, for chaining.
     */
    public ReportTemplateDBObject setInterval(Long interval) {
        modified(this.interval, interval, Field.INTERVAL);
        this.interval = interval;
        return this;
    }

    /**
     * Set the reportFormat of this ReportTemplateDBObject.
     * @param reportFormat (Required)
     * @return This instance, for chaining.
     */
    public ReportTemplateDBObject setReportFormat(ReportSchema.ReportFormatType reportFormat) {
        modified(this.reportFormat, reportFormat, Field.REPORT_FORMAT);
        this.reportFormat = reportFormat;
        return this;
    }

    /**
     * Add a filters to this ReportTemplateDBObject.
     * @param filters (Required)
     * @return This instance, for chaining.
     */
    public ReportTemplateDBObject addFilters(ReportFilterDBObject filters) {
        // These mutators call the single-argument modified because the set is changed in place, so
        // there is no old or new value to compare. The field is marked modified even when add or
        // remove leaves the set unchanged.
        modified(Field.FILTERS);
        this.filters.add(filters);
        return this;
    }

    /**
     * Add all filters to this ReportTemplateDBObject.
     * @param filters (Required)
     * @return This instance, for chaining.
     */
    public ReportTemplateDBObject addFilters(Collection<ReportFilterDBObject> filters) {
        modified(Field.FILTERS);
        this.filters.addAll(filters);
        return this;
    }

    /**
     * Remove the entry for filters from this
     * ReportTemplateDBObject.
     * @param filters (Required)
     * @return This instance, for chaining.
     */
    public ReportTemplateDBObject removeFilters(ReportFilterDBObject filters) {
        modified(Field.FILTERS);
        this.filters.remove(filters);
        return this;
    }

    /**
     * Clear the entire filters collection from this ReportTemplateDBObject.
     * @return This instance, for chaining.
     */
    public ReportTemplateDBObject clearFilters() {
        modified(Field.FILTERS);
        this.filters.clear();
        return this;
    }

    /**
     * Set the filters of this ReportTemplateDBObject.
     * @param filters (Required)
     * @return This instance, for chaining.
     */
    public ReportTemplateDBObject setFilters(Set<ReportFilterDBObject> filters) {
        // The new set replaces the old one by reference, and there is no null check even though
        // the set is documented as required. The builder passes its own HashSet into the
        // constructor in the same way.
        modified(this.filters, filters, Field.FILTERS);
        this.filters = filters;
        return this;
    }

    /**
     * Add a fields to this ReportTemplateDBObject.
     * @param fields (Required)
     * @return This instance, for chaining.
     */
    public ReportTemplateDBObject addFields(ReportFieldDBObject fields) {
        modified(Field.FIELDS);
        this.fields.add(fields);
        return this;
    }

    /**
     * Add all fields to this ReportTemplateDBObject.
     * @param fields (Required)
     * @return This instance, for chaining.
     */
    public ReportTemplateDBObject addFields(Collection<ReportFieldDBObject> fields) {
        modified(Field.FIELDS);
        this.fields.addAll(fields);
        return this;
    }

    /**
     * Remove the entry for fields from this
     * ReportTemplateDBObject.
     * @param fields (Required)
     * @return This instance, for chaining.
     */
    public ReportTemplateDBObject removeFields(ReportFieldDBObject fields) {
        modified(Field.FIELDS);
        this.fields.remove(fields);
        return this;
    }

    /**
     * Clear the entire fields collection from this ReportTemplateDBObject.
     * @return This instance, for chaining.
     */
    public ReportTemplateDBObject clearFields() {
        modified(Field.FIELDS);
        this.fields.clear();
        return this;
    }

    /**
     * Set the fields of this ReportTemplateDBObject.
     * @param fields (Required)
     * @return This instance, for chaining.
     */
    public ReportTemplateDBObject setFields(Set<ReportFieldDBObject> fields) {
        // The new set replaces the old one by reference, and there is no null check. A null set
        // makes getFields and addFields throw.
        modified(this.fields, fields, Field.FIELDS);
        this.fields = fields;
        return this;
    }

    /**
     * Set the schedule of this ReportTemplateDBObject.
     * @param schedule (Optional)
     * @return This instance, for chaining.
     */
    public ReportTemplateDBObject setSchedule(ReportScheduleDBObject schedule) {
        modified(this.schedule, schedule, Field.SCHEDULE);
        this.schedule = schedule;
        return this;
    }

    /**
     * Set the site of this ReportTemplateDBObject.
     * @param site (Optional)
     * @return This instance, for chaining.
     */
    public ReportTemplateDBObject setSite(SiteDbObject site) {
        modified(this.site, site, Field.SITE);
        this.site = site;
        return this;
    }

    /**
     * Builder for ReportTemplateDBObject. Use this to create new class instances.
     */
    public static class Builder {

        private Long templateId;
        private String id;
        private ReportSchema.Type reportType;
        private String title;
        private DateTime startTime;
        private Long duration;
        private Long interval;
        private ReportSchema.ReportFormatType reportFormat;
        /**
         * Both sets start empty, so build() passes the required-collection checks even when
         * nothing was added. The built object keeps this exact set instance, so calling build()
         * twice gives two objects that share the same filters and the same fields.
         */
        private Set<ReportFilterDBObject> filters = new HashSet<>();
        private Set<ReportFieldDBObject> fields = new HashSet<>();
        private ReportScheduleDBObject schedule;
        private SiteDbObject site;

        public Builder() {
        }

        /**
         * Extension constructor for ReportTemplateDBObject. Copies field values from another instance to this one.
         * @param original Instance to copy fields from.
         */
        public Builder(ReportTemplateDBObject original) {
            // The original key is kept. Clearing templateId before build() is what makes the
            // result a new row instead of a copy of the existing one.
            this.templateId = original.getTemplateId().orElse(null);
            this.id = original.getId();
            this.reportType = original.getReportType();
            this.title = original.getTitle();
            this.startTime = original.getStartTime().orElse(null);
            this.duration = original.getDuration().orElse(null);
            this.interval = original.getInterval().orElse(null);
            this.reportFormat = original.getReportFormat();
            // The children are copied into the builder's own HashSet. The copy can therefore be
            // changed without affecting the original collections, but it still refers to the same
            // child objects.
            this.addFilters(original.getFilters());
            this.addFields(original.getFields());
            this.schedule = original.getSchedule().orElse(null);
            this.site = original.getSite().orElse(null);
        }

        /**
         * Optional. Default : null.
         * @param templateId
         * @return This instance, for chaining.
         */
        public Builder templateId(Long templateId) {
            this.templateId = templateId;
            return this;
        }

        /**
         * Required.
         * @param id
         * @return This instance, for chaining.
         */
        public Builder id(String id) {
            this.id = id;
            return this;
        }

        /**
         * Required.
         * @param reportType
         * @return This instance, for chaining.
         */
        public Builder reportType(ReportSchema.Type reportType) {
            this.reportType = reportType;
            return this;
        }

        /**
         * Required.
         * @param title
         * @return This instance, for chaining.
         */
        public Builder title(String title) {
            this.title = title;
            return this;
        }

        /**
         * Optional. Default : null.
         * @param startTime
         * @return This instance, for chaining.
         */
        public Builder startTime(DateTime startTime) {
            this.startTime = startTime;
            return this;
        }

        /**
         * Optional. Default : null.
         * @param duration
         * @return This instance, for chaining.
         */
        public Builder duration(Long duration) {
            this.duration = duration;
            return this;
        }

        /**
         * Optional. Default : null.
         * @param interval
         * @return This instance, for chaining.
         */
        public Builder interval(Long interval) {
            this.interval = interval;
            return this;
        }

        /**
         * Required.
         * @param reportFormat
         * @return This instance, for chaining.
         */
        public Builder reportFormat(ReportSchema.ReportFormatType reportFormat) {
            this.reportFormat = reportFormat;
            return this;
        }

        /**
         * Add to filters to this ReportTemplateDBObject builder. Required.
         * @param filters
         * @return This instance, for chaining.
         */
        public Builder addFilters(ReportFilterDBObject filters) {
            this.filters.add(filters);
            return this;
        }

        /**
         * Add all filters to this ReportTemplateDBObject.
         * @param filters
         * @return This instance, for chaining.
         */
        public Builder addFilters(Collection<ReportFilterDBObject> filters) {
            this.filters.addAll(filters);
            return this;
        }

        /**
         * Remove this element from the filters collection of this ReportTemplateDBObject builder.
         * @param filters
         * @return This instance, for chaining.
         */
        public Builder removeFilters(
                ReportFilterDBObject filters) {
            this.filters.remove(filters);
            return this;
        }

        /**
         * Remove all elements from the filters collection of this
         * ReportTemplateDBObject builder.
         * @return This instance, for chaining.
         */
        public Builder clearFilters() {
            this.filters.clear();
            return this;
        }

        /**
         * Add to fields to this ReportTemplateDBObject builder. Required.
         * @param fields
         * @return This instance, for chaining.
         */
        public Builder addFields(ReportFieldDBObject fields) {
            this.fields.add(fields);
            return this;
        }

        /**
         * Add all fields to this ReportTemplateDBObject.
         * @param fields
         * @return This instance, for chaining.
         */
        public Builder addFields(Collection<ReportFieldDBObject> fields) {
            this.fields.addAll(fields);
            return this;
        }

        /**
         * Remove this element from the fields collection of this ReportTemplateDBObject builder.
         * @param fields
         * @return This instance, for chaining.
         */
        public Builder removeFields(
                ReportFieldDBObject fields) {
            this.fields.remove(fields);
            return this;
        }

        /**
         * Remove all elements from the fields collection of this
         * ReportTemplateDBObject builder.
         * @return This instance, for chaining.
         */
        public Builder clearFields() {
            this.fields.clear();
            return this;
        }

        /**
         * Optional. Default : null.
         * @param schedule
         * @return This instance, for chaining.
         */
        public Builder schedule(ReportScheduleDBObject schedule) {
            this.schedule = schedule;
            return this;
        }

        /**
         * Optional. Default : null.
         * @param site
         * @return This instance, for chaining.
         */
        public Builder site(SiteDbObject site) {
            this.site = site;
            return this;
        }

        /**
         * Build a new ReportTemplateDBObject.
         * @return The new ReportTemplateDBObject.
         */
        public ReportTemplateDBObject build() {
            // Null checks for id, reportType, title, reportFormat, filters and fields happen here,
            // in the constructor, and fail with NullPointerException. The builder setters
            // themselves accept null.
            return new ReportTemplateDBObject(templateId, id, reportType, title, startTime, duration, interval, reportFormat, filters, fields, schedule, site);
        }

    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof ReportTemplateDBObject)) {
            return false;
        }

        ReportTemplateDBObject that = (ReportTemplateDBObject) other;
        // Equality and hashCode use the same eight scalar values, which keeps the two consistent.
        // Filters, fields, schedule and site are excluded, so templates that differ only in their
        // related rows compare equal. Because templateId is included, an unsaved copy never equals
        // its saved original.
        return Objects.equal(this.templateId, that.templateId)
                && Objects.equal(this.id, that.id)
                && Objects.equal(this.reportType, that.reportType)
                && Objects.equal(this.title, that.title)
                && Objects.equal(this.startTime, that.startTime)
                && Objects.equal(this.duration, that.duration)
                && Objects.equal(this.interval, that.interval)
                && Objects.equal(this.reportFormat, that.reportFormat);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(templateId, id, reportType, title, startTime, duration, interval, reportFormat);
    }

    @Override
    public String toString() {
        // The site is printed but the collections and schedule are not, which keeps eager child
        // sets out of log output. Null values are omitted, so unset optional values do not appear.
        return MoreObjects.toStringHelper(ReportTemplateDBObject.class)
                .add("templateId", templateId)
                .add("id", id)
                .add("reportType", reportType)
                .add("title", title)
                .add("startTime", startTime)
                .add("duration", duration)
                .add("interval", interval)
                .add("reportFormat", reportFormat)
                .add("site", site)
                .omitNullValues().toString();
    }

    /**
     * Get a Builder for ReportTemplateDBObject.
     */
    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(ReportTemplateDBObject copy) {
        return new Builder(copy);
    }

    public Operation<ReportTemplateDBObject> identity() {
        // Matches on the sequence-generated templateId only, so two objects with equal content but
        // different keys do not match. If templateId is null, which is the case before the first
        // save, the operation compares against null.
        return (Operation) Field.TEMPLATE_ID.isEqualTo(this.templateId);
    }

    @Override
    public ReportTemplateDBObject shadow() {
        // The shadow copies only the scalar, mergeable values. The key, both collections, the
        // schedule and the site are left null, so a shadow must not be passed to getFilters or
        // getFields: Collections.unmodifiableSet throws on a null set.
        ReportTemplateDBObject shadow = new ReportTemplateDBObject();
        shadow.templateId = null;
        shadow.id = this.id;
        shadow.reportType = this.reportType;
        shadow.title = this.title;
        shadow.startTime = this.startTime;
        shadow.duration = this.duration;
        shadow.interval = this.interval;
        shadow.reportFormat = this.reportFormat;
        shadow.filters = null;
        shadow.fields = null;
        shadow.schedule = null;
        shadow.site = null;
        return shadow;
    }

    @Override
    public ReportTemplateDBObject merge(EntityBase that) {
        // A non-template entity fails with IllegalArgumentException here instead of a
        // ClassCastException from the cast below.
        Preconditions.checkArgument(that instanceof ReportTemplateDBObject);
        return merge((ReportTemplateDBObject) that);
    }

    public ReportTemplateDBObject merge(ReportTemplateDBObject that) {
        // Merging with every Field selected still copies only the scalar values, as described in
        // the three-argument merge.
        return merge(that, EnumSet.allOf(Field.class));
    }

    public ReportTemplateDBObject merge(ReportTemplateDBObject that,
            Set<Field> fieldsToMerge) {

        // Merge all non-immutable fields.
        if (fieldsToMerge.contains(Field.ID)) {
            // The values are read straight from the fields of that, not through its getters, so
            // null optional values replace this object's values. Each setter records the change
            // through modified before it assigns.
            this.setId(that.id);
        }
        if (fieldsToMerge.contains(Field.REPORT_TYPE)) {
            this.setReportType(that.reportType);
        }
        if (fieldsToMerge.contains(Field.TITLE)) {
            this.setTitle(that.title);
        }
        if (fieldsToMerge.contains(Field.START_TIME)) {
            this.setStartTime(that.startTime);
        }
        if (fieldsToMerge.contains(Field.DURATION)) {
            this.setDuration(that.duration);
        }
        if (fieldsToMerge.contains(Field.INTERVAL)) {
            this.setInterval(that.interval);
        }
        if (fieldsToMerge.contains(Field.REPORT_FORMAT)) {
            this.setReportFormat(that.reportFormat);
        }
        return this;
    }
}
