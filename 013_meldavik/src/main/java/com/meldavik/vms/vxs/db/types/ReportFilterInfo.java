package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.util.expressions.Operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * One filter of a report template: the report covers only the resources of this type whose ids are listed. A
 * template holds at most one filter per resource type.
 */
@Entity
@Table(name = "report_filter")
@BatchSize(size = 555)
public class ReportFilterInfo extends EntityBase {

    public enum Field implements DbField<ReportFilterInfo> {
        REPORT_FILTER_ID("reportFilterId", Long.class, true, false, ReportFilterInfo::getReportFilterId, ReportFilterInfo::setReportFilterId),
        PARENT("parent", ReportTemplateInfo.class, false, true, ReportFilterInfo::getParent, ReportFilterInfo::setParent),
        TYPE("type", ResourceTypeEnum.class, false, false, ReportFilterInfo::getType, ReportFilterInfo::setType),
        IDS("ids", List.class, false, true, ReportFilterInfo::getIds, ReportFilterInfo::setIds);

        private final String name;
        private final Class<?> type;
        private final Function<ReportFilterInfo, Object> accessor;
        private final BiConsumer<ReportFilterInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        @SuppressWarnings("unchecked")
        <V> Field(String name, Class<?> type, boolean optional, boolean isJoin,
                  Function<ReportFilterInfo, Object> accessor, BiConsumer<ReportFilterInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<ReportFilterInfo, Object>) setter;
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
        public Class<ReportFilterInfo> getEntityClass() {
            return ReportFilterInfo.class;
        }

        public Function<ReportFilterInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<ReportFilterInfo, Object> getSetter() {
            return setter;
        }
    }

    @Id
    @SequenceGenerator(name = "report_filter_report_filter_id_seq", sequenceName = "report_filter_report_filter_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "report_filter_report_filter_id_seq")
    @Column(name = "report_filter_id")
    private Long reportFilterId;

    @BatchSize(size = 555)
    @JoinColumn(name = "report_template_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private ReportTemplateInfo parent;

    @javax.persistence.Convert(converter = Converters.ResourceTypeEnumConverter.class)
    private ResourceTypeEnum type;

    /**
     * The ids of the resources the report is limited to.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "report_filter_resource", joinColumns = @JoinColumn(name = "report_filter_id"))
    @Column(name = "resource_id")
    private List<String> ids;

    protected ReportFilterInfo() {
    }

    public ReportFilterInfo(Long reportFilterId, ReportTemplateInfo parent, ResourceTypeEnum type, List<String> ids) {
        this.reportFilterId = reportFilterId;
        this.parent = Preconditions.checkNotNull(parent, "parent (ReportTemplateInfo) is a required field");
        this.type = Preconditions.checkNotNull(type, "type (ResourceTypeEnum) is a required field");
        this.ids = Preconditions.checkNotNull(ids, "ids (List<String>) is a required field");
    }

    public Optional<Long> getReportFilterId() {
        return Optional.ofNullable(reportFilterId);
    }

    public ReportTemplateInfo getParent() {
        return parent;
    }

    public ResourceTypeEnum getType() {
        return type;
    }

    public List<String> getIds() {
        return Collections.unmodifiableList(ids);
    }

    public ReportFilterInfo setReportFilterId(Long reportFilterId) {
        modified(this.reportFilterId, reportFilterId, Field.REPORT_FILTER_ID);
        this.reportFilterId = reportFilterId;
        return this;
    }

    public ReportFilterInfo setParent(ReportTemplateInfo parent) {
        modified(this.parent, parent, Field.PARENT);
        this.parent = parent;
        return this;
    }

    public ReportFilterInfo setType(ResourceTypeEnum type) {
        modified(this.type, type, Field.TYPE);
        this.type = type;
        return this;
    }

    /**
     * Replaces the ids in the stored list, so the collection the entity was loaded with stays the one persisted.
     */
    public ReportFilterInfo setIds(List<String> ids) {
        modified(this.ids, ids, Field.IDS);
        List<String> newIds = new ArrayList<>(ids);
        this.ids.clear();
        this.ids.addAll(newIds);
        return this;
    }

    public static class Builder {
        private Long reportFilterId;
        private ReportTemplateInfo parent;
        private ResourceTypeEnum type;
        private List<String> ids = new ArrayList<>();

        public Builder() {
        }

        public Builder(ReportFilterInfo original) {
            this.reportFilterId = original.getReportFilterId().orElse(null);
            this.parent = original.getParent();
            this.type = original.getType();
            this.ids.addAll(original.getIds());
        }

        public Builder reportFilterId(Long reportFilterId) {
            this.reportFilterId = reportFilterId;
            return this;
        }

        public Builder parent(ReportTemplateInfo parent) {
            this.parent = parent;
            return this;
        }

        public Builder type(ResourceTypeEnum type) {
            this.type = type;
            return this;
        }

        public Builder ids(List<String> ids) {
            this.ids = new ArrayList<>(ids);
            return this;
        }

        public ReportFilterInfo build() {
            return new ReportFilterInfo(reportFilterId, parent, type, ids);
        }
    }

    /**
     * The parent and the ids are left out, so comparing loads nothing lazy.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ReportFilterInfo)) {
            return false;
        }
        ReportFilterInfo that = (ReportFilterInfo) other;
        return Objects.equal(this.reportFilterId, that.reportFilterId) &&
                Objects.equal(this.type, that.type);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(reportFilterId, type);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(ReportFilterInfo.class)
                .add("reportFilterId", reportFilterId)
                .add("type", type)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(ReportFilterInfo copy) {
        return new Builder(copy);
    }

    @Override
    public Operation<ReportFilterInfo> identity() {
        return Field.REPORT_FILTER_ID.isEqualTo(reportFilterId);
    }

    @Override
    public ReportFilterInfo shadow() {
        ReportFilterInfo shadow = new ReportFilterInfo();
        shadow.type = this.type;
        shadow.ids = this.ids == null ? null : new ArrayList<>(this.ids);
        return shadow;
    }

    @Override
    public ReportFilterInfo merge(EntityBase that) {
        Preconditions.checkArgument(that instanceof ReportFilterInfo);
        return merge((ReportFilterInfo) that);
    }

    public ReportFilterInfo merge(ReportFilterInfo that) {
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Copies the type and ids; the key and parent are never merged.
     */
    public ReportFilterInfo merge(ReportFilterInfo that, Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.TYPE)) {
            this.setType(that.type);
        }
        if (fieldsToMerge.contains(Field.IDS)) {
            this.setIds(that.ids);
        }
        return this;
    }
}
