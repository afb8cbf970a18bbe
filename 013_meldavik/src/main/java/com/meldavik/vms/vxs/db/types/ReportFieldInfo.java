package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.serenity.types.ReportFieldTypeEnum;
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
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;

/**
 * One field of a report template: which column of the report it is, the name it is shown under (the report's own
 * name when unset) and whether the report includes it. A template holds at most one row per field type.
 */
@Entity
@Table(name = "report_field")
@BatchSize(size = 555)
public class ReportFieldInfo extends EntityBase {

    public enum Field implements DbField<ReportFieldInfo> {
        REPORT_FIELD_ID("reportFieldId", Long.class, true, false, ReportFieldInfo::getReportFieldId, ReportFieldInfo::setReportFieldId),
        PARENT("parent", ReportTemplateInfo.class, false, true, ReportFieldInfo::getParent, ReportFieldInfo::setParent),
        TYPE("type", ReportFieldTypeEnum.class, false, false, ReportFieldInfo::getType, ReportFieldInfo::setType),
        NAME("name", String.class, true, false, ReportFieldInfo::getName, ReportFieldInfo::setName),
        ENABLED("enabled", Boolean.class, false, false, ReportFieldInfo::isEnabled, ReportFieldInfo::setEnabled);

        private final String name;
        private final Class<?> type;
        private final Function<ReportFieldInfo, Object> accessor;
        private final BiConsumer<ReportFieldInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        @SuppressWarnings("unchecked")
        <V> Field(String name, Class<?> type, boolean optional, boolean isJoin,
                  Function<ReportFieldInfo, Object> accessor, BiConsumer<ReportFieldInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<ReportFieldInfo, Object>) setter;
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
        public Class<ReportFieldInfo> getEntityClass() {
            return ReportFieldInfo.class;
        }

        public Function<ReportFieldInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<ReportFieldInfo, Object> getSetter() {
            return setter;
        }
    }

    @Id
    @SequenceGenerator(name = "report_field_report_field_id_seq", sequenceName = "report_field_report_field_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "report_field_report_field_id_seq")
    @Column(name = "report_field_id")
    private Long reportFieldId;

    @BatchSize(size = 555)
    @JoinColumn(name = "report_template_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private ReportTemplateInfo parent;

    @Enumerated(EnumType.STRING)
    private ReportFieldTypeEnum type;

    private String name;

    private Boolean enabled;

    protected ReportFieldInfo() {
    }

    public ReportFieldInfo(Long reportFieldId, ReportTemplateInfo parent, ReportFieldTypeEnum type, String name, Boolean enabled) {
        this.reportFieldId = reportFieldId;
        this.parent = Preconditions.checkNotNull(parent, "parent (ReportTemplateInfo) is a required field");
        this.type = Preconditions.checkNotNull(type, "type (ReportFieldTypeEnum) is a required field");
        this.name = name;
        this.enabled = Preconditions.checkNotNull(enabled, "enabled (Boolean) is a required field");
    }

    public Optional<Long> getReportFieldId() {
        return Optional.ofNullable(reportFieldId);
    }

    public ReportTemplateInfo getParent() {
        return parent;
    }

    public ReportFieldTypeEnum getType() {
        return type;
    }

    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    public Boolean isEnabled() {
        return enabled;
    }

    public ReportFieldInfo setReportFieldId(Long reportFieldId) {
        modified(this.reportFieldId, reportFieldId, Field.REPORT_FIELD_ID);
        this.reportFieldId = reportFieldId;
        return this;
    }

    public ReportFieldInfo setParent(ReportTemplateInfo parent) {
        modified(this.parent, parent, Field.PARENT);
        this.parent = parent;
        return this;
    }

    public ReportFieldInfo setType(ReportFieldTypeEnum type) {
        modified(this.type, type, Field.TYPE);
        this.type = type;
        return this;
    }

    public ReportFieldInfo setName(String name) {
        modified(this.name, name, Field.NAME);
        this.name = name;
        return this;
    }

    public ReportFieldInfo setEnabled(Boolean enabled) {
        modified(this.enabled, enabled, Field.ENABLED);
        this.enabled = enabled;
        return this;
    }

    /**
     * enabled defaults to true.
     */
    public static class Builder {
        private Long reportFieldId;
        private ReportTemplateInfo parent;
        private ReportFieldTypeEnum type;
        private String name;
        private Boolean enabled = true;

        public Builder() {
        }

        public Builder(ReportFieldInfo original) {
            this.reportFieldId = original.getReportFieldId().orElse(null);
            this.parent = original.getParent();
            this.type = original.getType();
            this.name = original.getName().orElse(null);
            this.enabled = original.isEnabled();
        }

        public Builder reportFieldId(Long reportFieldId) {
            this.reportFieldId = reportFieldId;
            return this;
        }

        public Builder parent(ReportTemplateInfo parent) {
            this.parent = parent;
            return this;
        }

        public Builder type(ReportFieldTypeEnum type) {
            this.type = type;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder enabled(Boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public ReportFieldInfo build() {
            return new ReportFieldInfo(reportFieldId, parent, type, name, enabled);
        }
    }

    /**
     * The parent is left out, so comparing loads nothing lazy.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ReportFieldInfo)) {
            return false;
        }
        ReportFieldInfo that = (ReportFieldInfo) other;
        return Objects.equal(this.reportFieldId, that.reportFieldId) &&
                Objects.equal(this.type, that.type) &&
                Objects.equal(this.name, that.name) &&
                Objects.equal(this.enabled, that.enabled);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(reportFieldId, type, name, enabled);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(ReportFieldInfo.class)
                .add("reportFieldId", reportFieldId)
                .add("type", type)
                .add("name", name)
                .add("enabled", enabled)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(ReportFieldInfo copy) {
        return new Builder(copy);
    }

    @Override
    public Operation<ReportFieldInfo> identity() {
        return Field.REPORT_FIELD_ID.isEqualTo(reportFieldId);
    }

    @Override
    public ReportFieldInfo shadow() {
        ReportFieldInfo shadow = new ReportFieldInfo();
        shadow.type = this.type;
        shadow.name = this.name;
        shadow.enabled = this.enabled;
        return shadow;
    }

    @Override
    public ReportFieldInfo merge(EntityBase that) {
        Preconditions.checkArgument(that instanceof ReportFieldInfo);
        return merge((ReportFieldInfo) that);
    }

    public ReportFieldInfo merge(ReportFieldInfo that) {
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Copies type, name and enabled; the key and parent are never merged.
     */
    public ReportFieldInfo merge(ReportFieldInfo that, Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.TYPE)) {
            this.setType(that.type);
        }
        if (fieldsToMerge.contains(Field.NAME)) {
            this.setName(that.name);
        }
        if (fieldsToMerge.contains(Field.ENABLED)) {
            this.setEnabled(that.enabled);
        }
        return this;
    }
}
