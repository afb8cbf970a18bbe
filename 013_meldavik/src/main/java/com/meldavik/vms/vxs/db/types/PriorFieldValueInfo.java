package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.util.expressions.Operation;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Convert;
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
import org.joda.time.DateTime;

/**
 * A value a field of a data source held before it was changed, with the time it was replaced, so that older clips show, for example, the name the data source had then.
 */
@Entity
@Table(name = "prior_field_value")
@BatchSize(size = 555)
public class PriorFieldValueInfo extends EntityBase {

    public enum Field implements DbField<PriorFieldValueInfo> {
        PRIOR_FIELD_VALUE_ID("priorFieldValueId", Long.class, true, false, PriorFieldValueInfo::getPriorFieldValueId, PriorFieldValueInfo::setPriorFieldValueId),
        DATA_SOURCE("dataSource", DataSourceInfo.class, false, true, PriorFieldValueInfo::getDataSource, PriorFieldValueInfo::setDataSource),
        FIELD_NAME("fieldName", String.class, false, false, PriorFieldValueInfo::getFieldName, PriorFieldValueInfo::setFieldName),
        VALUE("value", String.class, true, false, PriorFieldValueInfo::getValue, PriorFieldValueInfo::setValue),
        MODIFIED_AT("modifiedAt", DateTime.class, false, false, PriorFieldValueInfo::getModifiedAt, PriorFieldValueInfo::setModifiedAt);

        private final String name;
        private final Class<?> type;
        private final Function<PriorFieldValueInfo, Object> accessor;
        private final BiConsumer<PriorFieldValueInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        @SuppressWarnings("unchecked")
        <V> Field(String name, Class<?> type, boolean optional, boolean isJoin,
                  Function<PriorFieldValueInfo, Object> accessor, BiConsumer<PriorFieldValueInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<PriorFieldValueInfo, Object>) setter;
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
        public Class<PriorFieldValueInfo> getEntityClass() {
            return PriorFieldValueInfo.class;
        }

        public Function<PriorFieldValueInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<PriorFieldValueInfo, Object> getSetter() {
            return setter;
        }
    }

    @Id
    @SequenceGenerator(name = "prior_field_value_prior_field_value_id_seq", sequenceName = "prior_field_value_prior_field_value_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "prior_field_value_prior_field_value_id_seq")
    @Column(name = "prior_field_value_id")
    private Long priorFieldValueId;

    @BatchSize(size = 555)
    @JoinColumn(name = "data_source_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private DataSourceInfo dataSource;

    @Column(name = "field_name")
    private String fieldName;

    private String value;

    @Column(name = "modified_at")
    @Convert(converter = DateTimeConverter.class)
    private DateTime modifiedAt;

    protected PriorFieldValueInfo() {
    }

    /**
     * dataSource, fieldName, modifiedAt are required.
     */
    public PriorFieldValueInfo(Long priorFieldValueId, DataSourceInfo dataSource, String fieldName, String value, DateTime modifiedAt) {
        this.priorFieldValueId = priorFieldValueId;
        this.dataSource = Preconditions.checkNotNull(dataSource, "dataSource (DataSourceInfo) is a required field");
        this.fieldName = Preconditions.checkNotNull(fieldName, "fieldName (String) is a required field");
        this.value = value;
        this.modifiedAt = Preconditions.checkNotNull(modifiedAt, "modifiedAt (DateTime) is a required field");
    }

    public Optional<Long> getPriorFieldValueId() {
        return Optional.ofNullable(priorFieldValueId);
    }

    public DataSourceInfo getDataSource() {
        return dataSource;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Optional<String> getValue() {
        return Optional.ofNullable(value);
    }

    public DateTime getModifiedAt() {
        return modifiedAt;
    }

    public PriorFieldValueInfo setPriorFieldValueId(Long priorFieldValueId) {
        modified(this.priorFieldValueId, priorFieldValueId, Field.PRIOR_FIELD_VALUE_ID);
        this.priorFieldValueId = priorFieldValueId;
        return this;
    }

    public PriorFieldValueInfo setDataSource(DataSourceInfo dataSource) {
        modified(this.dataSource, dataSource, Field.DATA_SOURCE);
        this.dataSource = dataSource;
        return this;
    }

    public PriorFieldValueInfo setFieldName(String fieldName) {
        modified(this.fieldName, fieldName, Field.FIELD_NAME);
        this.fieldName = fieldName;
        return this;
    }

    public PriorFieldValueInfo setValue(String value) {
        modified(this.value, value, Field.VALUE);
        this.value = value;
        return this;
    }

    public PriorFieldValueInfo setModifiedAt(DateTime modifiedAt) {
        modified(this.modifiedAt, modifiedAt, Field.MODIFIED_AT);
        this.modifiedAt = modifiedAt;
        return this;
    }

    public static class Builder {
        private Long priorFieldValueId;
        private DataSourceInfo dataSource;
        private String fieldName;
        private String value;
        private DateTime modifiedAt;

        public Builder() {
        }

        public Builder(PriorFieldValueInfo original) {
            this.priorFieldValueId = original.getPriorFieldValueId().orElse(null);
            this.dataSource = original.getDataSource();
            this.fieldName = original.getFieldName();
            this.value = original.getValue().orElse(null);
            this.modifiedAt = original.getModifiedAt();
        }

        public Builder priorFieldValueId(Long priorFieldValueId) {
            this.priorFieldValueId = priorFieldValueId;
            return this;
        }

        public Builder dataSource(DataSourceInfo dataSource) {
            this.dataSource = dataSource;
            return this;
        }

        public Builder fieldName(String fieldName) {
            this.fieldName = fieldName;
            return this;
        }

        public Builder value(String value) {
            this.value = value;
            return this;
        }

        public Builder modifiedAt(DateTime modifiedAt) {
            this.modifiedAt = modifiedAt;
            return this;
        }

        public PriorFieldValueInfo build() {
            return new PriorFieldValueInfo(priorFieldValueId, dataSource, fieldName, value, modifiedAt);
        }
    }

    /**
     * Relations are left out, so comparing loads nothing lazy.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PriorFieldValueInfo)) {
            return false;
        }
        PriorFieldValueInfo that = (PriorFieldValueInfo) other;
        return Objects.equal(this.priorFieldValueId, that.priorFieldValueId) &&
                Objects.equal(this.fieldName, that.fieldName) &&
                Objects.equal(this.value, that.value) &&
                Objects.equal(this.modifiedAt, that.modifiedAt);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(priorFieldValueId, fieldName, value, modifiedAt);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(PriorFieldValueInfo.class)
                .add("priorFieldValueId", priorFieldValueId)
                .add("fieldName", fieldName)
                .add("value", value)
                .add("modifiedAt", modifiedAt)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(PriorFieldValueInfo copy) {
        return new Builder(copy);
    }

    @Override
    public Operation<PriorFieldValueInfo> identity() {
        return Field.PRIOR_FIELD_VALUE_ID.isEqualTo(priorFieldValueId);
    }

    /**
     * A detached copy of the columns, without key or relations.
     */
    @Override
    public PriorFieldValueInfo shadow() {
        PriorFieldValueInfo shadow = new PriorFieldValueInfo();
        shadow.fieldName = this.fieldName;
        shadow.value = this.value;
        shadow.modifiedAt = this.modifiedAt;
        return shadow;
    }

    @Override
    public PriorFieldValueInfo merge(EntityBase that) {
        Preconditions.checkArgument(that instanceof PriorFieldValueInfo);
        return merge((PriorFieldValueInfo) that);
    }

    public PriorFieldValueInfo merge(PriorFieldValueInfo that) {
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Copies the columns named; the key and relations are never merged.
     */
    public PriorFieldValueInfo merge(PriorFieldValueInfo that, Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.FIELD_NAME)) {
            this.setFieldName(that.fieldName);
        }
        if (fieldsToMerge.contains(Field.VALUE)) {
            this.setValue(that.value);
        }
        if (fieldsToMerge.contains(Field.MODIFIED_AT)) {
            this.setModifiedAt(that.modifiedAt);
        }
        return this;
    }
}
