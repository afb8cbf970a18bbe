/*
 * Maps one row of the report_template table to a JPA entity, with typed, null-checked
 * construction, a fluent Builder and change-reporting setters. Every scalar setter passes the old
 * value, the new value and its Field constant to the inherited modified method before assigning,
 * while the collection mutators report only the Field. The Field enum lists each column or
 * association with its getter and setter so generic code can read and write properties without
 * naming methods. Filters, fields and schedule are loaded eagerly through their own "template"
 * mapping, and site through the site_id column. shadow and merge copy the scalar columns between
 * instances, and merge writes through the setters so each copied value is reported.
 */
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
   * Each constant records the property name, its Java type, whether null is allowed, whether it is
   * an association rather than a plain column, and its getter and setter; FILTERS and FIELDS have
   * a null setter, so generic code must check getSetter before calling it.
   */
  public enum Field implements DbField<ReportTemplateDBObject> {
    TEMPLATE_ID("templateId", Long.class, true, false, ReportTemplateDBObject::getTemplateId, ReportTemplateDBObject::setTemplateId),
    ID("id", String.class, false, false, ReportTemplateDBObject::getId, ReportTemplateDBObject::setId),
    REPORT_TYPE("reportType", ReportSchema.Type.class, false, false, ReportTemplateDBObject::getReportType, ReportTemplateDBObject::setReportType),
    TITLE("title", String.class, false, false, ReportTemplateDBObject::getTitle, ReportTemplateDBObject::setTitle),
    START_TIME("startTime", DateTime.class, true, false, ReportTemplateDBObject::getStartTime, ReportTemplateDBObject::setStartTime),
    DURATION("duration", Long.class, true, false, ReportTemplateDBObject::getDuration, ReportTemplateDBObject::setDuration),
    REPORT_FORMAT("reportFormat", ReportSchema.ReportFormatType.class, false, false, ReportTemplateDBObject::getReportFormat, ReportTemplateDBObject::setReportFormat),
    FILTERS("filters", Set.class, false, true, ReportTemplateDBObject::getFilters, null),
    FIELDS("fields", Set.class, false, true, ReportTemplateDBObject::getFields, null),
    SCHEDULE("schedule", ReportScheduleDBObject.class, true, true, ReportTemplateDBObject::getSchedule, ReportTemplateDBObject::setSchedule),
    SITE("site", SiteDbObject.class, true, true, ReportTemplateDBObject::getSite, ReportTemplateDBObject::setSite);

    /**
     * Property name as written in the entity, e.g. "templateId", not the column name
     * "template_id".
     */
    private final String name;
    private final Class<?> type;
    private final Function<ReportTemplateDBObject, Object> accessor;
    private final BiConsumer<ReportTemplateDBObject, Object> setter;
    /**
     * True exactly for the properties the entity constructor leaves unchecked: TEMPLATE_ID,
     * START_TIME, DURATION, SCHEDULE and SITE.
     */
    private final boolean optional;
    /**
     * True for FILTERS, FIELDS, SCHEDULE and SITE, the four association properties; the rest are
     * columns of this table.
     */
    private final boolean isJoin;

    <V> Field(String name, Class<?> type, boolean optional, boolean isJoin, Function<ReportTemplateDBObject, Object> accessor,
          BiConsumer<ReportTemplateDBObject, V> setter) {
      // The type parameter V lets typed setter references such as setTitle(String) be passed in;
      // the cast below widens them to accept Object, so a value of the wrong type fails with
      // ClassCastException only when the setter runs.
      this.name = name;
      this.type = type;
      this.optional = optional;
      this.isJoin = isJoin;
      this.accessor = accessor;
      //noinspection unchecked
      this.setter = (BiConsumer<ReportTemplateDBObject, Object>) setter;
    }

    public String getName() {
      return name;
    }

    public Class<?> getType() {
      return type;
    }

    public boolean isOptional() {
      return optional;
    }

    public boolean isJoin() {
      return isJoin;
    }

    public Class<ReportTemplateDBObject> getEntityClass() {
      return ReportTemplateDBObject.class;
    }

    public Function<ReportTemplateDBObject, Object> getAccessor() {
      return accessor;
    }

    public BiConsumer<ReportTemplateDBObject, Object> getSetter() {
      return setter;
    }
  }

  /**
   * Values come from report_template_template_id_seq one at a time (allocationSize 1); templateId
   * stays null until the database assigns it, which is why getTemplateId returns Optional.
   */
  @Id
  @SequenceGenerator(name = "report_template_template_id_seq", sequenceName = "report_template_template_id_seq", allocationSize = 1)
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "report_template_template_id_seq")
  @Column(name = "template_id")
  private Long templateId;

  @SuppressWarnings({"NullableProblems", "NotNull"})
  private String id;

  @Column(name = "report_type")
  @Enumerated(EnumType.STRING)
  @SuppressWarnings({"NullableProblems", "NotNull"})
  private ReportSchema.Type reportType;

  @SuppressWarnings({"NullableProblems", "NotNull"})
  private String title;

  @Column(name = "start_time")
  @Convert(converter = DateTimeConverter.class)
  private DateTime startTime;

  private Long duration;

  @Column(name = "report_format")
  @Enumerated(EnumType.STRING)
  @SuppressWarnings({"NullableProblems", "NotNull"})
  private ReportSchema.ReportFormatType reportFormat;

  /**
   * The REMOVE cascade and orphan removal mean deleting the template deletes its filters, and a
   * filter dropped from this set is deleted too.
   */
  @BatchSize(size = 555)
  @SuppressWarnings({"NullableProblems", "NotNull"})
  @OneToMany(
      fetch = FetchType.EAGER,
      cascade = CascadeType.REMOVE,
      orphanRemoval = true,
      mappedBy = "template")
  private Set<ReportFilterDBObject> filters;

  @BatchSize(size = 555)
  @SuppressWarnings({"NullableProblems", "NotNull"})
  @OneToMany(
      fetch = FetchType.EAGER,
      cascade = CascadeType.REMOVE,
      orphanRemoval = true,
      mappedBy = "template")
  private Set<ReportFieldDBObject> fields;

  /**
   * Optional one-to-one owned by the schedule side through its "template" property; it is removed
   * together with the template.
   */
  @BatchSize(size = 555)
  @OneToOne(
      fetch = FetchType.EAGER,
      cascade = CascadeType.REMOVE,
      orphanRemoval = true,
      mappedBy = "template",
      optional = true)
  private ReportScheduleDBObject schedule;

  /**
   * Many-to-one with no cascade, so saving or deleting a template never saves or deletes its site.
   */
  @BatchSize(size = 555)
  @JoinColumn(name = "site_id")
  @ManyToOne(fetch = FetchType.EAGER)
  private SiteDbObject site;

  /**
   * No-argument constructor kept protected for JPA and for shadow; it skips every null check, so
   * all fields start null.
   */
  protected ReportTemplateDBObject() {
  }

  /**
   * Throws NullPointerException with the given message if id, reportType, title, reportFormat,
   * filters or fields is null; the sets are stored as passed, not copied.
   */
  public ReportTemplateDBObject(Long templateId,
                                String id,
                                ReportSchema.Type reportType,
                                String title,
                                DateTime startTime,
                                Long duration,
                                ReportSchema.ReportFormatType reportFormat,
                                Set<ReportFilterDBObject> filters,
                                Set<ReportFieldDBObject> fields,
                                ReportScheduleDBObject schedule,
                                SiteDbObject site) {
    this.templateId = templateId;
    Preconditions.checkNotNull(id, "id (String) is a required field");
    this.id = id;
    Preconditions.checkNotNull(reportType, "reportType (Type) is a required field");
    this.reportType = reportType;
    Preconditions.checkNotNull(title, "title (String) is a required field");
    this.title = title;
    this.startTime = startTime;
    this.duration = duration;
    Preconditions.checkNotNull(reportFormat, "reportFormat (ReportFormatType) is a required field");
    this.reportFormat = reportFormat;
    Preconditions.checkNotNull(filters, "filters (Set<ReportFilterDBObject>) is a required field");
    this.filters = filters;
    Preconditions.checkNotNull(fields, "fields (Set<ReportFieldDBObject>) is a required field");
    this.fields = fields;
    this.schedule = schedule;
    this.site = site;
  }

  /**
   * Empty until a sequence value has been assigned.
   */
  public Optional<Long> getTemplateId() {
    return Optional.ofNullable(templateId);
  }

  @Override
  public String getId() {
    return id;
  }

  public ReportSchema.Type getReportType() {
    return reportType;
  }

  public String getTitle() {
    return title;
  }

  public Optional<DateTime> getStartTime() {
    return Optional.ofNullable(startTime);
  }

  public Optional<Long> getDuration() {
    return Optional.ofNullable(duration);
  }

  public ReportSchema.ReportFormatType getReportFormat() {
    return reportFormat;
  }

  /**
   * Returns a read-only view over the live set, so later add or remove calls show through it; on
   * an instance whose filters are null, as after shadow, this call throws NullPointerException.
   */
  public Set<ReportFilterDBObject> getFilters() {
    return Collections.unmodifiableSet((filters));
  }

  public Set<ReportFieldDBObject> getFields() {
    return Collections.unmodifiableSet((fields));
  }

  public Optional<ReportScheduleDBObject> getSchedule() {
    return Optional.ofNullable(schedule);
  }

  public Optional<SiteDbObject> getSite() {
    return Optional.ofNullable(site);
  }

  /**
   * Each setter calls modified with the old and new values before assigning; swapping the two
   * lines would pass the new value as the old one.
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

  public ReportTemplateDBObject setReportType(ReportSchema.Type reportType) {
    modified(this.reportType, reportType, Field.REPORT_TYPE);
    this.reportType = reportType;
    return this;
  }

  public ReportTemplateDBObject setTitle(String title) {
    modified(this.title, title, Field.TITLE);
    this.title = title;
    return this;
  }

  public ReportTemplateDBObject setStartTime(DateTime startTime) {
    modified(this.startTime, startTime, Field.START_TIME);
    this.startTime = startTime;
    return this;
  }

  public ReportTemplateDBObject setDuration(Long duration) {
    modified(this.duration, duration, Field.DURATION);
    this.duration = duration;
    return this;
  }

  public ReportTemplateDBObject setReportFormat(ReportSchema.ReportFormatType reportFormat) {
    modified(this.reportFormat, reportFormat, Field.REPORT_FORMAT);
    this.reportFormat = reportFormat;
    return this;
  }

  /**
   * Collection mutators report only FILTERS, with no old or new value, and report it even when
   * add, remove or clear leaves the set unchanged.
   */
  public ReportTemplateDBObject addFilters(ReportFilterDBObject filters) {
    modified(Field.FILTERS);
    this.filters.add(filters);
    return this;
  }

  public ReportTemplateDBObject addFilters(Collection<ReportFilterDBObject> filters) {
    modified(Field.FILTERS);
    this.filters.addAll(filters);
    return this;
  }

  public ReportTemplateDBObject removeFilters(ReportFilterDBObject filters) {
    modified(Field.FILTERS);
    this.filters.remove(filters);
    return this;
  }

  public ReportTemplateDBObject clearFilters() {
    modified(Field.FILTERS);
    this.filters.clear();
    return this;
  }

  /**
   * Replaces the set reference itself; the passed set becomes the entity's own and is not copied.
   */
  public ReportTemplateDBObject setFilters(Set<ReportFilterDBObject> filters) {
    modified(this.filters, filters, Field.FILTERS);
    this.filters = filters;
    return this;
  }

  public ReportTemplateDBObject addFields(ReportFieldDBObject fields) {
    modified(Field.FIELDS);
    this.fields.add(fields);
    return this;
  }

  public ReportTemplateDBObject addFields(Collection<ReportFieldDBObject> fields) {
    modified(Field.FIELDS);
    this.fields.addAll(fields);
    return this;
  }

  public ReportTemplateDBObject removeFields(ReportFieldDBObject fields) {
    modified(Field.FIELDS);
    this.fields.remove(fields);
    return this;
  }

  public ReportTemplateDBObject clearFields() {
    modified(Field.FIELDS);
    this.fields.clear();
    return this;
  }

  public ReportTemplateDBObject setFields(Set<ReportFieldDBObject> fields) {
    modified(this.fields, fields, Field.FIELDS);
    this.fields = fields;
    return this;
  }

  public ReportTemplateDBObject setSchedule(ReportScheduleDBObject schedule) {
    modified(this.schedule, schedule, Field.SCHEDULE);
    this.schedule = schedule;
    return this;
  }

  public ReportTemplateDBObject setSite(SiteDbObject site) {
    modified(this.site, site, Field.SITE);
    this.site = site;
    return this;
  }

  /**
   * Fluent builder whose filter and field sets start as empty HashSets, so build never fails on
   * them, while id, reportType, title and reportFormat must be set or build throws
   * NullPointerException.
   */
  public static class Builder {
    private Long templateId;
    private String id;
    private ReportSchema.Type reportType;
    private String title;
    private DateTime startTime;
    private Long duration;
    private ReportSchema.ReportFormatType reportFormat;
    private Set<ReportFilterDBObject> filters = new HashSet<>();
    private Set<ReportFieldDBObject> fields = new HashSet<>();
    private ReportScheduleDBObject schedule;
    private SiteDbObject site;

    public Builder() {
    }

    /**
     * Copies every property of original; filters and fields are added into this builder's fresh
     * sets, so later builder changes do not touch the original's sets.
     */
    public Builder(ReportTemplateDBObject original) {
      this.templateId = original.getTemplateId().orElse(null);
      this.id = original.getId();
      this.reportType = original.getReportType();
      this.title = original.getTitle();
      this.startTime = original.getStartTime().orElse(null);
      this.duration = original.getDuration().orElse(null);
      this.reportFormat = original.getReportFormat();
      addFilters(original.getFilters());
      addFields(original.getFields());
      this.schedule = original.getSchedule().orElse(null);
      this.site = original.getSite().orElse(null);
    }

    public Builder templateId(Long templateId) {
      this.templateId = templateId;
      return this;
    }

    public Builder id(String id) {
      this.id = id;
      return this;
    }

    public Builder reportType(ReportSchema.Type reportType) {
      this.reportType = reportType;
      return this;
    }

    public Builder title(String title) {
      this.title = title;
      return this;
    }

    public Builder startTime(DateTime startTime) {
      this.startTime = startTime;
      return this;
    }

    public Builder duration(Long duration) {
      this.duration = duration;
      return this;
    }

    public Builder reportFormat(ReportSchema.ReportFormatType reportFormat) {
      this.reportFormat = reportFormat;
      return this;
    }

    public Builder addFilters(ReportFilterDBObject filters) {
      this.filters.add(filters);
      return this;
    }

    public Builder addFilters(Collection<ReportFilterDBObject> filters) {
      this.filters.addAll(filters);
      return this;
    }

    public Builder removeFilters(ReportFilterDBObject filters) {
      this.filters.remove(filters);
      return this;
    }

    public Builder clearFilters() {
      this.filters.clear();
      return this;
    }

    public Builder addFields(ReportFieldDBObject fields) {
      this.fields.add(fields);
      return this;
    }

    public Builder addFields(Collection<ReportFieldDBObject> fields) {
      this.fields.addAll(fields);
      return this;
    }

    public Builder removeFields(ReportFieldDBObject fields) {
      this.fields.remove(fields);
      return this;
    }

    public Builder clearFields() {
      this.fields.clear();
      return this;
    }

    public Builder schedule(ReportScheduleDBObject schedule) {
      this.schedule = schedule;
      return this;
    }

    public Builder site(SiteDbObject site) {
      this.site = site;
      return this;
    }

    /**
     * Hands this builder's own filter and field sets to the entity, so adding or removing through
     * the builder after build also changes the built entity.
     */
    public ReportTemplateDBObject build() {
      return new ReportTemplateDBObject(templateId, id, reportType, title, startTime, duration, reportFormat, filters, fields, schedule, site);
    }
  }

  /**
   * Compares only templateId and the six scalar columns; filters, fields, schedule and site are
   * ignored, so two templates differing only in filters are equal, while an unsaved copy with null
   * templateId differs from its saved original.
   */
  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof ReportTemplateDBObject)) return false;
    ReportTemplateDBObject that = (ReportTemplateDBObject) other;
    return Objects.equal(this.templateId, that.templateId)
        && Objects.equal(this.id, that.id)
        && Objects.equal(this.reportType, that.reportType)
        && Objects.equal(this.title, that.title)
        && Objects.equal(this.startTime, that.startTime)
        && Objects.equal(this.duration, that.duration)
        && Objects.equal(this.reportFormat, that.reportFormat);
  }

  /**
   * Uses the same seven properties as equals, keeping the two consistent.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(templateId, id, reportType, title, startTime, duration, reportFormat);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(ReportTemplateDBObject.class)
        .add("templateId", templateId)
        .add("id", id)
        .add("reportType", reportType)
        .add("title", title)
        .add("startTime", startTime)
        .add("duration", duration)
        .add("reportFormat", reportFormat)
        .add("site", site)
        .omitNullValues()
        .toString();
  }

  public static Builder builder() {
    return new Builder();
  }

  public static Builder builder(ReportTemplateDBObject copy) {
    return new Builder(copy);
  }

  /**
   * Builds a query condition that matches rows by templateId alone.
   */
  public Operation<ReportTemplateDBObject> identity() {
    return Field.TEMPLATE_ID.isEqualTo(templateId);
  }

  @Override
  public ReportTemplateDBObject shadow() {
    ReportTemplateDBObject shadow = new ReportTemplateDBObject();
    shadow.templateId = null;
    shadow.id = this.id;
    shadow.reportType = this.reportType;
    shadow.title = this.title;
    shadow.startTime = this.startTime;
    shadow.duration = this.duration;
    shadow.reportFormat = this.reportFormat;
    shadow.filters = null;
    shadow.fields = null;
    shadow.schedule = null;
    shadow.site = null;
    return shadow;
  }

  @Override
  public ReportTemplateDBObject merge(EntityBase that) {
    Preconditions.checkArgument(that instanceof ReportTemplateDBObject);
    return merge((ReportTemplateDBObject) that);
  }

  public ReportTemplateDBObject merge(ReportTemplateDBObject that) {
    // Merges with every Field selected; the TEMPLATE_ID, FILTERS, FIELDS, SCHEDULE and SITE
    // constants have no branch below, so they are ignored.
    return merge(that, EnumSet.allOf(Field.class));
  }

  // Only plain columns are merged; the id, collections, schedule and site are left untouched.
  public ReportTemplateDBObject merge(ReportTemplateDBObject that, Set<Field> fieldsToMerge) {
    // Each copy goes through the matching setter, so modified sees old and new values; e.g.
    // merge(that, EnumSet.of(Field.TITLE, Field.SITE)) changes only the title. The values are
    // copied without null checks, so a null id or title from that is stored as is.
    if (fieldsToMerge.contains(Field.ID)) this.setId(that.id);
    if (fieldsToMerge.contains(Field.REPORT_TYPE)) this.setReportType(that.reportType);
    if (fieldsToMerge.contains(Field.TITLE)) this.setTitle(that.title);
    if (fieldsToMerge.contains(Field.START_TIME)) this.setStartTime(that.startTime);
    if (fieldsToMerge.contains(Field.DURATION)) this.setDuration(that.duration);
    if (fieldsToMerge.contains(Field.REPORT_FORMAT)) this.setReportFormat(that.reportFormat);
    return this;
  }

}
