package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.serenity.types.MotionModeEnum;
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

/**
 * How motion is detected for a data source.
 */
@Entity
@Table(name = "analytics_config")
@BatchSize(size = 555)
public class AnalyticsConfigInfo extends EntityBase {

    @Id
    @SequenceGenerator(name = "analytics_config_analytics_config_id_seq", sequenceName = "analytics_config_analytics_config_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "analytics_config_analytics_config_id_seq")
    @Column(name = "analytics_config_id")
    private Long analyticsConfigId;

    @BatchSize(size = 555)
    @JoinColumn(name = "data_source_id")
    @ManyToOne(fetch = FetchType.EAGER)
    private DataSourceInfo dataSource;

    /**
     * Who detects motion for the data source: the camera itself, or the recorder from the video.
     */
    @Column(name = "motion_mode")
    @Convert(converter = Converters.MotionModeEnumConverter.class)
    private MotionModeEnum motionMode;

    /**
     * Motion detection sensitivity, 1 (least) to 100 (most); a new configuration starts in the middle.
     */
    @Column(name = "motion_sensitivity")
    private Integer motionSensitivity;

    public enum Field implements DbField<AnalyticsConfigInfo> {
        ANALYTICS_CONFIG_ID("analyticsConfigId", Long.class, true, false, AnalyticsConfigInfo::getAnalyticsConfigId, AnalyticsConfigInfo::setAnalyticsConfigId),
        DATA_SOURCE("dataSource", DataSourceInfo.class, false, true, AnalyticsConfigInfo::getDataSource, AnalyticsConfigInfo::setDataSource),
        MOTION_MODE("motionMode", MotionModeEnum.class, false, false, AnalyticsConfigInfo::getMotionMode, AnalyticsConfigInfo::setMotionMode),
        MOTION_SENSITIVITY("motionSensitivity", Integer.class, false, false, AnalyticsConfigInfo::getMotionSensitivity, AnalyticsConfigInfo::setMotionSensitivity);

        private final String name;
        private final Class<?> type;
        private final Function<AnalyticsConfigInfo, Object> accessor;
        private final BiConsumer<AnalyticsConfigInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        /**
         * Fields without a setter (the collections, changed through the add/remove/set methods) pass null.
         * The setter cast is unchecked: a value of another type fails when the setter runs.
         */
        @SuppressWarnings("unchecked")
        private <V> Field(String name, Class<?> type, boolean optional, boolean isJoin,
                Function<AnalyticsConfigInfo, Object> accessor, BiConsumer<AnalyticsConfigInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<AnalyticsConfigInfo, Object>) setter;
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
        public Class<AnalyticsConfigInfo> getEntityClass() {
            return AnalyticsConfigInfo.class;
        }

        @Override
        public Function<AnalyticsConfigInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<AnalyticsConfigInfo, Object> getSetter() {
            return setter;
        }
    }

    /**
     * For the persistence provider and shadow(): every field starts null.
     */
    protected AnalyticsConfigInfo() {
    }

    /**
     * Every argument but the optional ones (analyticsConfigId) must be non-null, or a NullPointerException names it.
     * Collections are kept as passed, not copied.
     */
    public AnalyticsConfigInfo(Long analyticsConfigId, DataSourceInfo dataSource, MotionModeEnum motionMode, Integer motionSensitivity) {
        this.analyticsConfigId = analyticsConfigId;
        Preconditions.checkNotNull(dataSource, "dataSource (DataSourceInfo) is a required field");
        this.dataSource = dataSource;
        Preconditions.checkNotNull(motionMode, "motionMode (MotionModeEnum) is a required field");
        this.motionMode = motionMode;
        Preconditions.checkNotNull(motionSensitivity, "motionSensitivity (Integer) is a required field");
        this.motionSensitivity = motionSensitivity;
    }

    public Optional<Long> getAnalyticsConfigId() {
        return Optional.ofNullable(analyticsConfigId);
    }

    public DataSourceInfo getDataSource() {
        return dataSource;
    }

    public MotionModeEnum getMotionMode() {
        return motionMode;
    }

    public Integer getMotionSensitivity() {
        return motionSensitivity;
    }

    public AnalyticsConfigInfo setAnalyticsConfigId(Long analyticsConfigId) {
        modified(this.analyticsConfigId, analyticsConfigId, Field.ANALYTICS_CONFIG_ID);
        this.analyticsConfigId = analyticsConfigId;
        return this;
    }

    public AnalyticsConfigInfo setDataSource(DataSourceInfo dataSource) {
        modified(this.dataSource, dataSource, Field.DATA_SOURCE);
        this.dataSource = dataSource;
        return this;
    }

    public AnalyticsConfigInfo setMotionMode(MotionModeEnum motionMode) {
        modified(this.motionMode, motionMode, Field.MOTION_MODE);
        this.motionMode = motionMode;
        return this;
    }

    public AnalyticsConfigInfo setMotionSensitivity(Integer motionSensitivity) {
        modified(this.motionSensitivity, motionSensitivity, Field.MOTION_SENSITIVITY);
        this.motionSensitivity = motionSensitivity;
        return this;
    }

    public static class Builder {
        private Long analyticsConfigId;
        private DataSourceInfo dataSource;
        private MotionModeEnum motionMode = MotionModeEnum.CAMERA;
        private Integer motionSensitivity = 50;

        public Builder() {
        }

        /**
         * Copies the original's values; its collections are copied element by element into this builder's own.
         */
        public Builder(AnalyticsConfigInfo original) {
            analyticsConfigId = original.getAnalyticsConfigId().orElse(null);
            dataSource = original.dataSource;
            motionMode = original.motionMode;
            motionSensitivity = original.motionSensitivity;
        }

        public Builder analyticsConfigId(Long analyticsConfigId) {
            this.analyticsConfigId = analyticsConfigId;
            return this;
        }

        public Builder dataSource(DataSourceInfo dataSource) {
            this.dataSource = dataSource;
            return this;
        }

        public Builder motionMode(MotionModeEnum motionMode) {
            this.motionMode = motionMode;
            return this;
        }

        public Builder motionSensitivity(Integer motionSensitivity) {
            this.motionSensitivity = motionSensitivity;
            return this;
        }

        /**
         * The builder's collections are handed to the entity. Throws NullPointerException when a required field is
         * missing.
         */
        public AnalyticsConfigInfo build() {
            return new AnalyticsConfigInfo(analyticsConfigId, dataSource, motionMode, motionSensitivity);
        }
    }

    /**
     * Compares the key and the column values; relations and collections are left out, so comparing never loads them.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AnalyticsConfigInfo)) {
            return false;
        }
        AnalyticsConfigInfo that = (AnalyticsConfigInfo) other;
        return Objects.equal(analyticsConfigId, that.analyticsConfigId)
                && Objects.equal(motionMode, that.motionMode)
                && Objects.equal(motionSensitivity, that.motionSensitivity);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(analyticsConfigId, motionMode, motionSensitivity);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(AnalyticsConfigInfo.class)
                .add("analyticsConfigId", analyticsConfigId)
                .add("motionMode", motionMode)
                .add("motionSensitivity", motionSensitivity)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(AnalyticsConfigInfo copy) {
        return new Builder(copy);
    }

    /**
     * Identity is the database key.
     */
    @Override
    public Operation<AnalyticsConfigInfo> identity() {
        return Field.ANALYTICS_CONFIG_ID.isEqualTo(analyticsConfigId);
    }

    /**
     * A detached copy of the key, the column values and the references to related entities, taken before
     * changes. The collections are left null: the shadow is read, never changed.
     */
    @Override
    public AnalyticsConfigInfo shadow() {
        AnalyticsConfigInfo shadow = new AnalyticsConfigInfo();
        shadow.analyticsConfigId = analyticsConfigId;
        shadow.dataSource = dataSource;
        shadow.motionMode = motionMode;
        shadow.motionSensitivity = motionSensitivity;
        return shadow;
    }

    @Override
    public AnalyticsConfigInfo merge(EntityBase that) {
        Preconditions.checkArgument(that instanceof AnalyticsConfigInfo);
        return merge((AnalyticsConfigInfo) that);
    }

    public AnalyticsConfigInfo merge(AnalyticsConfigInfo that) {
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Copies the listed fields of that entity through the setters, so the changed ones count as modified. The key
     * and the collections are never copied.
     */
    public AnalyticsConfigInfo merge(AnalyticsConfigInfo that, Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.DATA_SOURCE)) {
            setDataSource(that.dataSource);
        }
        if (fieldsToMerge.contains(Field.MOTION_MODE)) {
            setMotionMode(that.motionMode);
        }
        if (fieldsToMerge.contains(Field.MOTION_SENSITIVITY)) {
            setMotionSensitivity(that.motionSensitivity);
        }
        return this;
    }
}
