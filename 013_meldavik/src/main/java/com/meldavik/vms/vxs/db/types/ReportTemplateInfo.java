package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.serenity.types.DayOfWeekEnum;
import com.meldavik.vms.serenity.types.LanguageEnum;
import com.meldavik.vms.serenity.types.ReportTypeEnum;
import com.meldavik.vms.serenity.types.TimeIntervalEnum;
import com.meldavik.vms.util.expressions.Operation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.ElementCollection;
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
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.joda.time.DateTime;

/**
 * Persisted report template: the kind of report, the fields and filters it is made with, who owns it, and when and
 * where a recurring report is written. Its fields and filters are rows of their own whose parent is the template;
 * deleting the template deletes them. A template with no recur days does not recur.
 */
@Entity
@Table(name = "report_template")
@BatchSize(size = 555)
public class ReportTemplateInfo extends EntityWithId {

    /**
     * Column metadata used by the generic db layer; the boolean arguments are optional and isJoin.
     */
    public enum Field implements DbField<ReportTemplateInfo> {
        REPORT_TEMPLATE_ID("reportTemplateId", Long.class, true, false, ReportTemplateInfo::getReportTemplateId, ReportTemplateInfo::setReportTemplateId),
        ID("id", String.class, false, false, ReportTemplateInfo::getId, ReportTemplateInfo::setId),
        NAME("name", String.class, false, false, ReportTemplateInfo::getName, ReportTemplateInfo::setName),
        TYPE("type", ReportTypeEnum.class, false, false, ReportTemplateInfo::getType, ReportTemplateInfo::setType),
        /**
         * The user who made the template.
         */
        OWNER("owner", UserInfo.class, true, true, ReportTemplateInfo::getOwner, ReportTemplateInfo::setOwner),
        LANGUAGE("language", LanguageEnum.class, false, false, ReportTemplateInfo::getLanguage, ReportTemplateInfo::setLanguage),
        INTERVAL("interval", TimeIntervalEnum.class, true, false, ReportTemplateInfo::getInterval, ReportTemplateInfo::setInterval),
        DURATION("duration", Integer.class, true, false, ReportTemplateInfo::getDuration, ReportTemplateInfo::setDuration),
        END_TIME("endTime", DateTime.class, true, false, ReportTemplateInfo::getEndTime, ReportTemplateInfo::setEndTime),
        RECUR("recur", List.class, false, true, ReportTemplateInfo::getRecur, ReportTemplateInfo::setRecur),
        RECUR_TIME("recurTime", String.class, true, false, ReportTemplateInfo::getRecurTime, ReportTemplateInfo::setRecurTime),
        STORAGE_PATH("storagePath", String.class, true, false, ReportTemplateInfo::getStoragePath, ReportTemplateInfo::setStoragePath),
        STORAGE_USERNAME("storageUsername", String.class, true, false, ReportTemplateInfo::getStorageUsername, ReportTemplateInfo::setStorageUsername),
        STORAGE_PASSWORD("storagePassword", String.class, true, false, ReportTemplateInfo::getStoragePassword, ReportTemplateInfo::setStoragePassword),
        /**
         * The collection fields have no setter; their rows name this template as parent.
         */
        FIELDS("fields", Set.class, false, true, ReportTemplateInfo::getFields, null),
        FILTERS("filters", Set.class, false, true, ReportTemplateInfo::getFilters, null),
        LAST_MODIFIED("lastModified", DateTime.class, false, false, ReportTemplateInfo::getLastModified, ReportTemplateInfo::setLastModified);

        private final String name;
        private final Class<?> type;
        private final Function<ReportTemplateInfo, Object> accessor;
        private final BiConsumer<ReportTemplateInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        @SuppressWarnings("unchecked")
        <V> Field(String name, Class<?> type, boolean optional, boolean isJoin,
                  Function<ReportTemplateInfo, Object> accessor, BiConsumer<ReportTemplateInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<ReportTemplateInfo, Object>) setter;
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
        public Class<ReportTemplateInfo> getEntityClass() {
            return ReportTemplateInfo.class;
        }

        public Function<ReportTemplateInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<ReportTemplateInfo, Object> getSetter() {
            return setter;
        }
    }

    @Id
    @SequenceGenerator(name = "report_template_report_template_id_seq", sequenceName = "report_template_report_template_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "report_template_report_template_id_seq")
    @Column(name = "report_template_id")
    private Long reportTemplateId;

    private String id;

    private String name;

    @Enumerated(EnumType.STRING)
    private ReportTypeEnum type;

    @BatchSize(size = 555)
    @JoinColumn(name = "owner_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private UserInfo owner;

    @Enumerated(EnumType.STRING)
    private LanguageEnum language;

    @Column(name = "time_interval")
    @Enumerated(EnumType.STRING)
    private TimeIntervalEnum interval;

    private Integer duration;

    @Column(name = "end_time")
    @Convert(converter = DateTimeConverter.class)
    private DateTime endTime;

    /**
     * The days of the week a recurring report is made, in the order given.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "report_template_recur", joinColumns = @JoinColumn(name = "report_template_id"))
    @Column(name = "day")
    @Enumerated(EnumType.STRING)
    private List<DayOfWeekEnum> recur;

    @Column(name = "recur_time")
    private String recurTime;

    @Column(name = "storage_path")
    private String storagePath;

    @Column(name = "storage_username")
    private String storageUsername;

    /**
     * Kept encrypted, as the caller hands it in.
     */
    @Column(name = "storage_password")
    private String storagePassword;

    @BatchSize(size = 555)
    @Fetch(FetchMode.SELECT)
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.REMOVE, orphanRemoval = true, mappedBy = "parent")
    private Set<ReportFieldInfo> fields;

    @BatchSize(size = 555)
    @Fetch(FetchMode.SELECT)
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.REMOVE, orphanRemoval = true, mappedBy = "parent")
    private Set<ReportFilterInfo> filters;

    @Column(name = "last_modified")
    @Convert(converter = DateTimeConverter.class)
    private DateTime lastModified;

    /**
     * Only for frameworks and shadow().
     */
    protected ReportTemplateInfo() {
    }

    /**
     * id, name, type, language, recur, fields, filters and lastModified are required.
     */
    @SuppressWarnings("squid:S00107")
    public ReportTemplateInfo(Long reportTemplateId, String id, String name, ReportTypeEnum type, UserInfo owner,
                              LanguageEnum language, TimeIntervalEnum interval, Integer duration, DateTime endTime,
                              List<DayOfWeekEnum> recur, String recurTime, String storagePath, String storageUsername,
                              String storagePassword, Set<ReportFieldInfo> fields, Set<ReportFilterInfo> filters,
                              DateTime lastModified) {
        this.reportTemplateId = reportTemplateId;
        this.id = Preconditions.checkNotNull(id, "id (String) is a required field");
        this.name = Preconditions.checkNotNull(name, "name (String) is a required field");
        this.type = Preconditions.checkNotNull(type, "type (ReportTypeEnum) is a required field");
        this.owner = owner;
        this.language = Preconditions.checkNotNull(language, "language (LanguageEnum) is a required field");
        this.interval = interval;
        this.duration = duration;
        this.endTime = endTime;
        this.recur = Preconditions.checkNotNull(recur, "recur (List<DayOfWeekEnum>) is a required field");
        this.recurTime = recurTime;
        this.storagePath = storagePath;
        this.storageUsername = storageUsername;
        this.storagePassword = storagePassword;
        this.fields = Preconditions.checkNotNull(fields, "fields (Set<ReportFieldInfo>) is a required field");
        this.filters = Preconditions.checkNotNull(filters, "filters (Set<ReportFilterInfo>) is a required field");
        this.lastModified = Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
    }

    public Optional<Long> getReportTemplateId() {
        return Optional.ofNullable(reportTemplateId);
    }

    @Override
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ReportTypeEnum getType() {
        return type;
    }

    public Optional<UserInfo> getOwner() {
        return Optional.ofNullable(owner);
    }

    public LanguageEnum getLanguage() {
        return language;
    }

    public Optional<TimeIntervalEnum> getInterval() {
        return Optional.ofNullable(interval);
    }

    public Optional<Integer> getDuration() {
        return Optional.ofNullable(duration);
    }

    public Optional<DateTime> getEndTime() {
        return Optional.ofNullable(endTime);
    }

    public List<DayOfWeekEnum> getRecur() {
        return Collections.unmodifiableList(recur);
    }

    public Optional<String> getRecurTime() {
        return Optional.ofNullable(recurTime);
    }

    public Optional<String> getStoragePath() {
        return Optional.ofNullable(storagePath);
    }

    public Optional<String> getStorageUsername() {
        return Optional.ofNullable(storageUsername);
    }

    /**
     * The encrypted password.
     */
    public Optional<String> getStoragePassword() {
        return Optional.ofNullable(storagePassword);
    }

    public Set<ReportFieldInfo> getFields() {
        return Collections.unmodifiableSet(fields);
    }

    public Set<ReportFilterInfo> getFilters() {
        return Collections.unmodifiableSet(filters);
    }

    public DateTime getLastModified() {
        return lastModified;
    }

    public ReportTemplateInfo setReportTemplateId(Long reportTemplateId) {
        modified(this.reportTemplateId, reportTemplateId, Field.REPORT_TEMPLATE_ID);
        this.reportTemplateId = reportTemplateId;
        return this;
    }

    @Override
    public ReportTemplateInfo setId(String id) {
        modified(this.id, id, Field.ID);
        this.id = id;
        return this;
    }

    public ReportTemplateInfo setName(String name) {
        modified(this.name, name, Field.NAME);
        this.name = name;
        return this;
    }

    public ReportTemplateInfo setType(ReportTypeEnum type) {
        modified(this.type, type, Field.TYPE);
        this.type = type;
        return this;
    }

    public ReportTemplateInfo setOwner(UserInfo owner) {
        modified(this.owner, owner, Field.OWNER);
        this.owner = owner;
        return this;
    }

    public ReportTemplateInfo setLanguage(LanguageEnum language) {
        modified(this.language, language, Field.LANGUAGE);
        this.language = language;
        return this;
    }

    public ReportTemplateInfo setInterval(TimeIntervalEnum interval) {
        modified(this.interval, interval, Field.INTERVAL);
        this.interval = interval;
        return this;
    }

    public ReportTemplateInfo setDuration(Integer duration) {
        modified(this.duration, duration, Field.DURATION);
        this.duration = duration;
        return this;
    }

    public ReportTemplateInfo setEndTime(DateTime endTime) {
        modified(this.endTime, endTime, Field.END_TIME);
        this.endTime = endTime;
        return this;
    }

    /**
     * Replaces the days in the stored list, so the collection the entity was loaded with stays the one persisted.
     */
    public ReportTemplateInfo setRecur(List<DayOfWeekEnum> recur) {
        modified(this.recur, recur, Field.RECUR);
        List<DayOfWeekEnum> days = new ArrayList<>(recur);
        this.recur.clear();
        this.recur.addAll(days);
        return this;
    }

    public ReportTemplateInfo setRecurTime(String recurTime) {
        modified(this.recurTime, recurTime, Field.RECUR_TIME);
        this.recurTime = recurTime;
        return this;
    }

    public ReportTemplateInfo setStoragePath(String storagePath) {
        modified(this.storagePath, storagePath, Field.STORAGE_PATH);
        this.storagePath = storagePath;
        return this;
    }

    public ReportTemplateInfo setStorageUsername(String storageUsername) {
        modified(this.storageUsername, storageUsername, Field.STORAGE_USERNAME);
        this.storageUsername = storageUsername;
        return this;
    }

    public ReportTemplateInfo setStoragePassword(String storagePassword) {
        modified(this.storagePassword, storagePassword, Field.STORAGE_PASSWORD);
        this.storagePassword = storagePassword;
        return this;
    }

    @Override
    public ReportTemplateInfo setLastModified(DateTime lastModified) {
        modified(this.lastModified, lastModified, Field.LAST_MODIFIED);
        this.lastModified = lastModified;
        return this;
    }

    /**
     * Mutable builder. The id defaults to a new random UUID, language to English and the collections to empty.
     */
    public static class Builder {
        private Long reportTemplateId;
        private String id = UUID.randomUUID().toString();
        private String name;
        private ReportTypeEnum type;
        private UserInfo owner;
        private LanguageEnum language = LanguageEnum.ENGLISH;
        private TimeIntervalEnum interval;
        private Integer duration;
        private DateTime endTime;
        private List<DayOfWeekEnum> recur = new ArrayList<>();
        private String recurTime;
        private String storagePath;
        private String storageUsername;
        private String storagePassword;
        private Set<ReportFieldInfo> fields = new HashSet<>();
        private Set<ReportFilterInfo> filters = new HashSet<>();
        private DateTime lastModified = DateTime.now();

        public Builder() {
        }

        public Builder(ReportTemplateInfo original) {
            this.reportTemplateId = original.getReportTemplateId().orElse(null);
            this.id = original.getId();
            this.name = original.getName();
            this.type = original.getType();
            this.owner = original.getOwner().orElse(null);
            this.language = original.getLanguage();
            this.interval = original.getInterval().orElse(null);
            this.duration = original.getDuration().orElse(null);
            this.endTime = original.getEndTime().orElse(null);
            this.addRecur(original.getRecur());
            this.recurTime = original.getRecurTime().orElse(null);
            this.storagePath = original.getStoragePath().orElse(null);
            this.storageUsername = original.getStorageUsername().orElse(null);
            this.storagePassword = original.getStoragePassword().orElse(null);
            this.fields.addAll(original.getFields());
            this.filters.addAll(original.getFilters());
            this.lastModified = original.getLastModified();
        }

        public Builder reportTemplateId(Long reportTemplateId) {
            this.reportTemplateId = reportTemplateId;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder type(ReportTypeEnum type) {
            this.type = type;
            return this;
        }

        public Builder owner(UserInfo owner) {
            this.owner = owner;
            return this;
        }

        public Builder language(LanguageEnum language) {
            this.language = language;
            return this;
        }

        public Builder interval(TimeIntervalEnum interval) {
            this.interval = interval;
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

        public Builder addRecur(Collection<DayOfWeekEnum> recur) {
            this.recur.addAll(recur);
            return this;
        }

        public Builder recurTime(String recurTime) {
            this.recurTime = recurTime;
            return this;
        }

        public Builder storagePath(String storagePath) {
            this.storagePath = storagePath;
            return this;
        }

        public Builder storageUsername(String storageUsername) {
            this.storageUsername = storageUsername;
            return this;
        }

        public Builder storagePassword(String storagePassword) {
            this.storagePassword = storagePassword;
            return this;
        }

        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public ReportTemplateInfo build() {
            return new ReportTemplateInfo(reportTemplateId, id, name, type, owner, language, interval, duration, endTime,
                    recur, recurTime, storagePath, storageUsername, storagePassword, fields, filters, lastModified);
        }
    }

    /**
     * Compares the scalar columns only; owner and the collections are left out so comparing loads nothing lazy.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ReportTemplateInfo)) {
            return false;
        }
        ReportTemplateInfo that = (ReportTemplateInfo) other;
        return Objects.equal(this.reportTemplateId, that.reportTemplateId) &&
                Objects.equal(this.id, that.id) &&
                Objects.equal(this.name, that.name) &&
                Objects.equal(this.type, that.type) &&
                Objects.equal(this.language, that.language) &&
                Objects.equal(this.interval, that.interval) &&
                Objects.equal(this.duration, that.duration) &&
                Objects.equal(this.endTime, that.endTime) &&
                Objects.equal(this.recurTime, that.recurTime) &&
                Objects.equal(this.storagePath, that.storagePath) &&
                Objects.equal(this.storageUsername, that.storageUsername) &&
                Objects.equal(this.storagePassword, that.storagePassword) &&
                Objects.equal(this.lastModified, that.lastModified);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(reportTemplateId, id, name, type, language, interval, duration, endTime, recurTime,
                storagePath, storageUsername, storagePassword, lastModified);
    }

    /**
     * The storage password is never printed.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(ReportTemplateInfo.class)
                .add("reportTemplateId", reportTemplateId)
                .add("id", id)
                .add("name", name)
                .add("type", type)
                .add("language", language)
                .add("interval", interval)
                .add("duration", duration)
                .add("endTime", endTime)
                .add("recurTime", recurTime)
                .add("storagePath", storagePath)
                .add("storageUsername", storageUsername)
                .add("lastModified", lastModified)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(ReportTemplateInfo copy) {
        return new Builder(copy);
    }

    @Override
    public Operation<ReportTemplateInfo> identity() {
        return Field.REPORT_TEMPLATE_ID.isEqualTo(reportTemplateId);
    }

    /**
     * A detached copy of the scalar columns, with the recur days copied; no key, owner or rows.
     */
    @Override
    public ReportTemplateInfo shadow() {
        ReportTemplateInfo shadow = new ReportTemplateInfo();
        shadow.id = this.id;
        shadow.name = this.name;
        shadow.type = this.type;
        shadow.language = this.language;
        shadow.interval = this.interval;
        shadow.duration = this.duration;
        shadow.endTime = this.endTime;
        shadow.recur = this.recur == null ? null : new ArrayList<>(this.recur);
        shadow.recurTime = this.recurTime;
        shadow.storagePath = this.storagePath;
        shadow.storageUsername = this.storageUsername;
        shadow.storagePassword = this.storagePassword;
        shadow.lastModified = this.lastModified;
        return shadow;
    }

    @Override
    public ReportTemplateInfo merge(EntityBase that) {
        Preconditions.checkArgument(that instanceof ReportTemplateInfo);
        return merge((ReportTemplateInfo) that);
    }

    public ReportTemplateInfo merge(ReportTemplateInfo that) {
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Copies the scalar columns and recur days named; the key, owner and rows are never merged.
     */
    public ReportTemplateInfo merge(ReportTemplateInfo that, Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.ID)) {
            this.setId(that.id);
        }
        if (fieldsToMerge.contains(Field.NAME)) {
            this.setName(that.name);
        }
        if (fieldsToMerge.contains(Field.TYPE)) {
            this.setType(that.type);
        }
        if (fieldsToMerge.contains(Field.LANGUAGE)) {
            this.setLanguage(that.language);
        }
        if (fieldsToMerge.contains(Field.INTERVAL)) {
            this.setInterval(that.interval);
        }
        if (fieldsToMerge.contains(Field.DURATION)) {
            this.setDuration(that.duration);
        }
        if (fieldsToMerge.contains(Field.END_TIME)) {
            this.setEndTime(that.endTime);
        }
        if (fieldsToMerge.contains(Field.RECUR)) {
            this.setRecur(that.recur);
        }
        if (fieldsToMerge.contains(Field.RECUR_TIME)) {
            this.setRecurTime(that.recurTime);
        }
        if (fieldsToMerge.contains(Field.STORAGE_PATH)) {
            this.setStoragePath(that.storagePath);
        }
        if (fieldsToMerge.contains(Field.STORAGE_USERNAME)) {
            this.setStorageUsername(that.storageUsername);
        }
        if (fieldsToMerge.contains(Field.STORAGE_PASSWORD)) {
            this.setStoragePassword(that.storagePassword);
        }
        if (fieldsToMerge.contains(Field.LAST_MODIFIED)) {
            this.setLastModified(that.lastModified);
        }
        return this;
    }
}
