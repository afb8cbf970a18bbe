/*
 * Maps one row of the report_schedule table to a Hibernate entity that links a report template to
 * its timing (scheduled time, recurrence count and recurrence type), an optional export path and
 * optional network credentials. The nested Field enum describes each column by name, Java type,
 * whether it may be null, whether it is a join, and a getter/setter pair, so generic code can read
 * and write columns without knowing this class. Instances come from the checked constructor or the
 * Builder. Every setter reports the old and new value to the inherited modified hook before
 * assigning. shadow and merge copy column values between instances, and identity builds a query
 * condition on the primary key.
 */
package com.meldavik.vms.pelcotools.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.pelcotools.grpc.ScheduleInfo;
import com.meldavik.vms.util.expressions.Operation;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;

@Entity
@Table(name = "report_schedule")
@BatchSize(size = 555)
public class ReportScheduleDBObject extends EntityWithId {

    /**
     * The primary key is drawn from a database sequence with allocation size 1, so each insert
     * takes exactly the next sequence value and no ids are reserved in memory. It stays null until
     * the row is persisted, which is why the getter returns an Optional.
     */
    @Id
    @SequenceGenerator(name = "report_schedule_schedule_id_seq",
            sequenceName = "report_schedule_schedule_id_seq",
            allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "report_schedule_schedule_id_seq")
    @Column(name = "schedule_id")
    private Long scheduleId;
    private String id;
    @Column(name = "scheduled_time")
    private Integer scheduledTime;
    private Integer recur;
    @Column(name = "recur_type")
    @Enumerated(EnumType.STRING)
    private ScheduleInfo.RecurType recurType;
    @Column(name = "export_path")
    private String exportPath;
    @Column(name = "network_username")
    private String networkUsername;
    @Column(name = "network_password")
    private String networkPassword;
    /**
     * The template row is fetched lazily through the template_id column, and it is batch-fetched
     * 555 at a time like the entity itself.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @BatchSize(size = 555)
    @JoinColumn(name = "template_id")
    private ReportTemplateDBObject template;

    /**
     * Each constant's optional flag is true exactly for the columns the public constructor lets be
     * null: SCHEDULE_ID, EXPORT_PATH, NETWORK_USERNAME and NETWORK_PASSWORD. TEMPLATE is the only
     * join. Getters of optional columns return an Optional, so the accessor for those constants
     * yields an Optional and not the raw value.
     */
    public static enum Field implements DbField<ReportScheduleDBObject> {
        SCHEDULE_ID("scheduleId", Long.class, true, false, ReportScheduleDBObject::getScheduleId, ReportScheduleDBObject::setScheduleId),
        ID("id", String.class, false, false, ReportScheduleDBObject::getId, ReportScheduleDBObject::setId),
        SCHEDULED_TIME("scheduledTime", Integer.class, false, false, ReportScheduleDBObject::getScheduledTime, ReportScheduleDBObject::setScheduledTime),
        RECUR("recur", Integer.class, false, false, ReportScheduleDBObject::getRecur, ReportScheduleDBObject::setRecur),
        RECUR_TYPE("recurType", ScheduleInfo.RecurType.class, false, false, ReportScheduleDBObject::getRecurType, ReportScheduleDBObject::setRecurType),
        EXPORT_PATH("exportPath", String.class, true, false, ReportScheduleDBObject::getExportPath, ReportScheduleDBObject::setExportPath),
        NETWORK_USERNAME("networkUsername", String.class, true, false, ReportScheduleDBObject::getNetworkUsername, ReportScheduleDBObject::setNetworkUsername),
        NETWORK_PASSWORD("networkPassword", String.class, true, false, ReportScheduleDBObject::getNetworkPassword, ReportScheduleDBObject::setNetworkPassword),
        TEMPLATE("template", ReportTemplateDBObject.class, false, true, ReportScheduleDBObject::getTemplate, ReportScheduleDBObject::setTemplate);

        private final String name;
        private final Class<?> type;
        private final Function<ReportScheduleDBObject, Object> accessor;
        private final BiConsumer<ReportScheduleDBObject, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

    <V> Field(String name, Class<?> type, boolean optional, boolean isJoin,
        Function<ReportScheduleDBObject, Object> accessor,
        BiConsumer<ReportScheduleDBObject, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            // The unchecked cast lets setters typed to one column (for example Integer) be stored
            // under one uniform type. Passing a value of the wrong class through getSetter fails
            // with a ClassCastException only when the setter runs.
            this.setter = (BiConsumer<ReportScheduleDBObject, Object>) setter;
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

        public Class<ReportScheduleDBObject> getEntityClass() {
            return ReportScheduleDBObject.class;
        }

        public Function<ReportScheduleDBObject, Object> getAccessor() {
            return accessor;
        }

        public BiConsumer<ReportScheduleDBObject, Object> getSetter() {
            return setter;
        }
    }

    /**
     * Hibernate and shadow use this no-argument constructor. It skips every null check, so fields
     * stay null until they are assigned.
     */
    protected ReportScheduleDBObject() {}

    /**
     * id, scheduledTime, recur, recurType and template must be non-null, or Preconditions throws a
     * NullPointerException carrying the field's message. scheduleId, exportPath, networkUsername
     * and networkPassword may be null. Fields are assigned in parameter order, so a failed check
     * can leave earlier fields set on an object that is never returned.
     */
    public ReportScheduleDBObject(Long scheduleId, String id, Integer scheduledTime, Integer recur, ScheduleInfo.RecurType recurType, String exportPath, String networkUsername, String networkPassword, ReportTemplateDBObject template) {
        this.scheduleId = scheduleId;
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        Preconditions.checkNotNull(scheduledTime, "scheduledTime (Integer) is a required field");
        this.scheduledTime = scheduledTime;
        Preconditions.checkNotNull(recur, "recur (Integer) is a required field");
        this.recur = recur;
        Preconditions.checkNotNull(recurType, "recurType (RecurType) is a required field");
        this.recurType = recurType;
        this.exportPath = exportPath;
        this.networkUsername = networkUsername;
        this.networkPassword = networkPassword;
        Preconditions.checkNotNull(template, "template (ReportTemplateDBObject) is a required field");
        this.template = template;
    }

    public Optional<Long> getScheduleId() {
        return Optional.ofNullable(scheduleId);
    }

    @Override
    public String getId() {
        return id;
    }

    public Integer getScheduledTime() {
        return scheduledTime;
    }

    public Integer getRecur() {
        return recur;
    }

    public ScheduleInfo.RecurType getRecurType() {
        return recurType;
    }

    public Optional<String> getExportPath() {
        return Optional.ofNullable(exportPath);
    }

    public Optional<String> getNetworkUsername() {
        return Optional.ofNullable(networkUsername);
    }

    public Optional<String> getNetworkPassword() {
        return Optional.ofNullable(networkPassword);
    }

    public ReportTemplateDBObject getTemplate() {
        return template;
    }

    /**
     * Each setter passes the current value to modified before overwriting it, so the call must
     * stay ahead of the assignment. Setters check nothing and accept null, even for columns the
     * constructor requires. They return this so calls can be chained.
     */
    public ReportScheduleDBObject setScheduleId(Long scheduleId) {
        modified(this.scheduleId, scheduleId, Field.SCHEDULE_ID);
        this.scheduleId = scheduleId;
        return this;
    }

    @Override
    public ReportScheduleDBObject setId(String id) {
        modified(this.id, id, Field.ID);
        this.id = id;
        return this;
    }

    public ReportScheduleDBObject setScheduledTime(Integer scheduledTime) {
        modified(this.scheduledTime, scheduledTime, Field.SCHEDULED_TIME);
        this.scheduledTime = scheduledTime;
        return this;
    }

    public ReportScheduleDBObject setRecur(Integer recur) {
        modified(this.recur, recur, Field.RECUR);
        this.recur = recur;
        return this;
    }

    public ReportScheduleDBObject setRecurType(ScheduleInfo.RecurType recurType) {
        modified(this.recurType, recurType, Field.RECUR_TYPE);
        this.recurType = recurType;
        return this;
    }

    public ReportScheduleDBObject setExportPath(String exportPath) {
        modified(this.exportPath, exportPath, Field.EXPORT_PATH);
        this.exportPath = exportPath;
        return this;
    }

    public ReportScheduleDBObject setNetworkUsername(String networkUsername) {
        modified(this.networkUsername, networkUsername, Field.NETWORK_USERNAME);
        this.networkUsername = networkUsername;
        return this;
    }

    public ReportScheduleDBObject setNetworkPassword(String networkPassword) {
        modified(this.networkPassword, networkPassword, Field.NETWORK_PASSWORD);
        this.networkPassword = networkPassword;
        return this;
    }

    public ReportScheduleDBObject setTemplate(ReportTemplateDBObject template) {
        modified(this.template, template, Field.TEMPLATE);
        this.template = template;
        return this;
    }

    /**
     * The Builder holds plain mutable copies of every column and checks nothing until build.
     */
    public static class Builder {
        private Long scheduleId;
        private String id;
        private Integer scheduledTime;
        private Integer recur;
        private ScheduleInfo.RecurType recurType;
        private String exportPath;
        private String networkUsername;
        private String networkPassword;
        private ReportTemplateDBObject template;

        public Builder() {}

        /**
         * Optional getters are unwrapped back to null, so the copy keeps absent values absent. The
         * template reference itself is shared with the original, not cloned.
         */
        public Builder(ReportScheduleDBObject original) {
            scheduleId = original.getScheduleId().orElse(null);
            id = original.getId();
            scheduledTime = original.getScheduledTime();
            recur = original.getRecur();
            recurType = original.getRecurType();
            exportPath = original.getExportPath().orElse(null);
            networkUsername = original.getNetworkUsername().orElse(null);
            networkPassword = original.getNetworkPassword().orElse(null);
            template = original.getTemplate();
        }

        public Builder scheduleId(Long scheduleId) {
            this.scheduleId = scheduleId;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder scheduledTime(Integer scheduledTime) {
            this.scheduledTime = scheduledTime;
            return this;
        }

        public Builder recur(Integer recur) {
            this.recur = recur;
            return this;
        }

        public Builder recurType(ScheduleInfo.RecurType recurType) {
            this.recurType = recurType;
            return this;
        }

        public Builder exportPath(String exportPath) {
            this.exportPath = exportPath;
            return this;
        }

        public Builder networkUsername(String networkUsername) {
            this.networkUsername = networkUsername;
            return this;
        }

        public Builder networkPassword(String networkPassword) {
            this.networkPassword = networkPassword;
            return this;
        }

        public Builder template(ReportTemplateDBObject template) {
            this.template = template;
            return this;
        }

        /**
         * build goes through the public constructor, so a missing required value surfaces here as
         * a NullPointerException and not when the setter was called.
         */
        public ReportScheduleDBObject build() {
            return new ReportScheduleDBObject(scheduleId, id, scheduledTime, recur, recurType, exportPath, networkUsername, networkPassword, template);
        }
    }

    /**
     * Equality compares the eight column values and leaves out template. Two schedules that differ
     * only in their template are therefore equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof ReportScheduleDBObject)) {
            return false;
        }
        ReportScheduleDBObject that = (ReportScheduleDBObject) other;
        return Objects.equal(scheduleId, that.scheduleId)
                && Objects.equal(id, that.id)
                && Objects.equal(scheduledTime, that.scheduledTime)
                && Objects.equal(recur, that.recur)
                && Objects.equal(recurType, that.recurType)
                && Objects.equal(exportPath, that.exportPath)
                && Objects.equal(networkUsername, that.networkUsername)
                && Objects.equal(networkPassword, that.networkPassword);
    }

    /**
     * hashCode uses the same eight fields as equals, which keeps the two consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(scheduleId, id, scheduledTime, recur, recurType, exportPath, networkUsername, networkPassword);
    }

    /**
     * networkPassword and template are left out of the string, and omitNullValues drops any null
     * field. For example, a schedule with no export path prints no exportPath entry at all.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(ReportScheduleDBObject.class)
                .add("scheduleId", scheduleId)
                .add("id", id)
                .add("scheduledTime", scheduledTime)
                .add("recur", recur)
                .add("recurType", recurType)
                .add("exportPath", exportPath)
                .add("networkUsername", networkUsername)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(ReportScheduleDBObject copy) {
        return new Builder(copy);
    }

    /**
     * Builds a condition matching rows whose primary key equals this instance's scheduleId. The
     * raw cast adapts the result of isEqualTo to the Operation type this method returns.
     */
    public Operation<ReportScheduleDBObject> identity() {
        return (Operation) Field.SCHEDULE_ID.isEqualTo(scheduleId);
    }

    /**
     * The shadow copies all column values except the primary key and the template, which are both
     * left null. It is created through the unchecked constructor, so the missing template raises
     * no error.
     */
    @Override
    public ReportScheduleDBObject shadow() {
        ReportScheduleDBObject shadow = new ReportScheduleDBObject();
        shadow.scheduleId = null;
        shadow.id = id;
        shadow.scheduledTime = scheduledTime;
        shadow.recur = recur;
        shadow.recurType = recurType;
        shadow.exportPath = exportPath;
        shadow.networkUsername = networkUsername;
        shadow.networkPassword = networkPassword;
        shadow.template = null;
        return shadow;
    }

    /**
     * A null argument or one of another entity type fails instanceof and throws
     * IllegalArgumentException.
     */
    @Override
    public ReportScheduleDBObject merge(EntityBase that) {
        Preconditions.checkArgument(that instanceof ReportScheduleDBObject);
        return merge((ReportScheduleDBObject) that);
    }

    /**
     * With every Field selected, this copies all columns that merge supports from that.
     */
    public ReportScheduleDBObject merge(ReportScheduleDBObject that) {
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Copies the selected columns from that into this instance through the setters, so modified
     * sees each change. SCHEDULE_ID and TEMPLATE are never copied, even when they are in the set.
     * For example, the set {RECUR, EXPORT_PATH} changes only recur and exportPath, and an empty
     * set leaves the object unchanged.
     */
    public ReportScheduleDBObject merge(ReportScheduleDBObject that, Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.ID)) {
            setId(that.id);
        }
        if (fieldsToMerge.contains(Field.SCHEDULED_TIME)) {
            setScheduledTime(that.scheduledTime);
        }
        if (fieldsToMerge.contains(Field.RECUR)) {
            setRecur(that.recur);
        }
        if (fieldsToMerge.contains(Field.RECUR_TYPE)) {
            setRecurType(that.recurType);
        }
        if (fieldsToMerge.contains(Field.EXPORT_PATH)) {
            setExportPath(that.exportPath);
        }
        if (fieldsToMerge.contains(Field.NETWORK_USERNAME)) {
            setNetworkUsername(that.networkUsername);
        }
        if (fieldsToMerge.contains(Field.NETWORK_PASSWORD)) {
            setNetworkPassword(that.networkPassword);
        }
        // Returns this same instance, now holding the merged values, not a new object.
        return this;
    }
}
