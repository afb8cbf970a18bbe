/*
 * Holds one map marker as a JPA row of the marker table. A marker has a position on a drawing, an
 * optional name, layer and direction, and eagerly loaded links to a data source, a reference
 * drawing, a resource reference, an access point, an alarm input and its own drawing. The nested
 * Field enum pairs each persisted property with its getter, setter, type and optional/join flags,
 * so generic database code can read and write a marker field by field. Each setter reports the old
 * value, the new value and the Field to the inherited modified hook before assigning. Builder
 * assembles new or copied instances, while shadow and merge copy scalar values between markers but
 * not their links.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.EntityWithId;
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
 * Information needed to be able to display a marker on the map
 *
 */
@Entity
@Table(name = "marker")
@BatchSize(size = 555)
public class MarkerInfo extends EntityWithId {
    public enum Field implements DbField<MarkerInfo> {
        MARKER_ID("markerId", Long.class, true, false, MarkerInfo::getMarkerId, MarkerInfo::setMarkerId),
        ID("id", String.class, false, false, MarkerInfo::getId, MarkerInfo::setId),
        NAME("name", String.class, true, false, MarkerInfo::getName, MarkerInfo::setName),
        LAYER_NAME("layerName", String.class, true, false, MarkerInfo::getLayerName, MarkerInfo::setLayerName),
        DIRECTION("direction", Double.class, true, false, MarkerInfo::getDirection, MarkerInfo::setDirection),
        X("x", Double.class, false, false, MarkerInfo::getX, MarkerInfo::setX),
        Y("y", Double.class, false, false, MarkerInfo::getY, MarkerInfo::setY),
        DATA_SOURCE("dataSource", DataSourceInfo.class, true, true, MarkerInfo::getDataSource, MarkerInfo::setDataSource),
        REF_DRAWING("refDrawing", DrawingInfo.class, true, true, MarkerInfo::getRefDrawing, MarkerInfo::setRefDrawing),
        REFERENCE("reference", ResourceRefInfo.class, true, true, MarkerInfo::getReference, MarkerInfo::setReference),
        ACCESS_POINT("accessPoint", AccessPointInfo.class, true, true, MarkerInfo::getAccessPoint, MarkerInfo::setAccessPoint),
        ALARM_INPUT("alarmInput", AlarmInputInfo.class, true, true, MarkerInfo::getAlarmInput, MarkerInfo::setAlarmInput),
        DRAWING("drawing", DrawingInfo.class, true, true, MarkerInfo::getDrawing, MarkerInfo::setDrawing),
        LAST_MODIFIED("lastModified", DateTime.class, false, false, MarkerInfo::getLastModified, MarkerInfo::setLastModified);

        private final String name;
        private final Class<?> type;
        private final Function<MarkerInfo, Object> accessor;
        private final BiConsumer<MarkerInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        <V> Field(String name, Class<?> type, boolean optional, boolean isJoin, Function<MarkerInfo, Object> accessor, BiConsumer<MarkerInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<MarkerInfo, Object>) setter;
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
        public Class<MarkerInfo> getEntityClass() {
            return MarkerInfo.class;
        }

        /**
         * Yields the getter's result unchanged. For optional fields such as NAME that is an
         * Optional, empty when unset, while the setter from getSetter expects the bare value, so
         * code copying through accessor and setter must unwrap first.
         */
        public Function<MarkerInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<MarkerInfo, Object> getSetter() {
            return setter;
        }
    }

    /** Internal DB Id for marker*/
    @Id
    @SequenceGenerator(name="marker_marker_id_seq",
                       sequenceName="marker_marker_id_seq",
                       allocationSize=1)
    @GeneratedValue(strategy=GenerationType.SEQUENCE,
                    generator="marker_marker_id_seq")
    @Column( name="marker_id" )
    private Long markerId;

    /** Id of marker in the drawing */
    private String id;

    /** Optional human readable name */
    private String name;

    /** Optional layer name */
    @Column(name = "layer_name")
    private String layerName;

    /** Optional direction of marker */
    private Double direction;

    /** X Position of marker on the drawing*/
    private Double x;

    /** Y Position of marker on the drawing*/
    private Double y;

    /** Optional DataSource for a marker */
    @ManyToOne(fetch=FetchType.EAGER) @BatchSize(size = 555)
    @JoinColumn(name = "data_source_id")
    private DataSourceInfo dataSource;

    /** Optional reference drawing for a marker */
    @ManyToOne(fetch=FetchType.EAGER) @BatchSize(size = 555)
    @JoinColumn(name = "ref_drawing_id", referencedColumnName = "drawing_id")
    private DrawingInfo refDrawing;

    /** Optional reference to the resource a marker stands for, whatever its type */
    @ManyToOne(fetch=FetchType.EAGER) @BatchSize(size = 555)
    @JoinColumn(name = "resource_ref_id")
    private ResourceRefInfo reference;

    /** Optional access point for a marker */
    @ManyToOne(fetch=FetchType.EAGER) @BatchSize(size = 555)
    @JoinColumn(name = "access_point_id")
    private AccessPointInfo accessPoint;

    /** Optional alarm input for a marker */
    @ManyToOne(fetch=FetchType.EAGER) @BatchSize(size = 555)
    @JoinColumn(name = "alarm_input_id")
    private AlarmInputInfo alarmInput;

    /** Drawing where marker is located */
    @ManyToOne(fetch=FetchType.EAGER) @BatchSize(size = 555)
    @JoinColumn(name = "drawing_id")
    private DrawingInfo drawing;

    /** When this marker was last modified in the database */
    @Column(name = "last_modified")
    @Convert( converter = DateTimeConverter.class )
    private DateTime lastModified;


    /**
     * Needed by JPA to instantiate rows. It skips the null checks of the public constructor, and
     * shadow uses it to fill a copy field by field.
     */
    protected MarkerInfo() {}

    @SuppressWarnings("squid:S00107")
    public MarkerInfo(Long markerId, String id, String name, String layerName, Double direction, Double x, Double y, DataSourceInfo dataSource, DrawingInfo refDrawing, AccessPointInfo accessPoint, AlarmInputInfo alarmInput, DrawingInfo drawing, DateTime lastModified) {
        this.markerId = markerId;
        // A null id, x, y or lastModified throws NullPointerException carrying the given message.
        // The reference link is not a parameter; Builder.build sets it after construction.
        this.id = Preconditions.checkNotNull(id, "id (String) is a required field");
        this.name = name;
        this.layerName = layerName;
        this.direction = direction;
        this.x = Preconditions.checkNotNull(x, "x (Double) is a required field");
        this.y = Preconditions.checkNotNull(y, "y (Double) is a required field");
        this.dataSource = dataSource;
        this.refDrawing = refDrawing;
        this.accessPoint = accessPoint;
        this.alarmInput = alarmInput;
        this.drawing = drawing;
        this.lastModified = Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
    }

    /**
     * Empty until a key is given explicitly or the sequence generator assigns one when JPA first
     * persists the marker.
     */
    public Optional<Long> getMarkerId() {
        return Optional.ofNullable(markerId);
    }

    @Override
    public String getId() {
        return id;
    }

    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    public Optional<String> getLayerName() {
        return Optional.ofNullable(layerName);
    }

    public Optional<Double> getDirection() {
        return Optional.ofNullable(direction);
    }

    /**
     * A required value returned bare rather than as Optional. It can still be null on an instance
     * made by the no-arg constructor or after setX(null).
     */
    public Double getX() {
        return x;
    }

    public Double getY() {
        return y;
    }

    public Optional<DataSourceInfo> getDataSource() {
        return Optional.ofNullable(dataSource);
    }

    public Optional<DrawingInfo> getRefDrawing() {
        return Optional.ofNullable(refDrawing);
    }

    public Optional<ResourceRefInfo> getReference() {
        return Optional.ofNullable(reference);
    }

    public Optional<AccessPointInfo> getAccessPoint() {
        return Optional.ofNullable(accessPoint);
    }

    public Optional<AlarmInputInfo> getAlarmInput() {
        return Optional.ofNullable(alarmInput);
    }

    public Optional<DrawingInfo> getDrawing() {
        return Optional.ofNullable(drawing);
    }

    public DateTime getLastModified() {
        return lastModified;
    }

    /**
     * Each setter passes the current value before overwriting it, so modified sees both the old
     * and the new value; swapping the two steps would report the new value twice. Setters return
     * this for chaining and accept null, even for required fields.
     */
    public MarkerInfo setMarkerId(Long markerId) {
        modified(this.markerId, markerId, Field.MARKER_ID);
        this.markerId = markerId;
        return this;
    }

    @Override
    public MarkerInfo setId(String id) {
        modified(this.id, id, Field.ID);
        this.id = id;
        return this;
    }

    public MarkerInfo setName(String name) {
        modified(this.name, name, Field.NAME);
        this.name = name;
        return this;
    }

    public MarkerInfo setLayerName(String layerName) {
        modified(this.layerName, layerName, Field.LAYER_NAME);
        this.layerName = layerName;
        return this;
    }

    public MarkerInfo setDirection(Double direction) {
        modified(this.direction, direction, Field.DIRECTION);
        this.direction = direction;
        return this;
    }

    public MarkerInfo setX(Double x) {
        modified(this.x, x, Field.X);
        this.x = x;
        return this;
    }

    public MarkerInfo setY(Double y) {
        modified(this.y, y, Field.Y);
        this.y = y;
        return this;
    }

    public MarkerInfo setDataSource(DataSourceInfo dataSource) {
        modified(this.dataSource, dataSource, Field.DATA_SOURCE);
        this.dataSource = dataSource;
        return this;
    }

    public MarkerInfo setRefDrawing(DrawingInfo refDrawing) {
        modified(this.refDrawing, refDrawing, Field.REF_DRAWING);
        this.refDrawing = refDrawing;
        return this;
    }

    public MarkerInfo setReference(ResourceRefInfo reference) {
        modified(this.reference, reference, Field.REFERENCE);
        this.reference = reference;
        return this;
    }

    public MarkerInfo setAccessPoint(AccessPointInfo accessPoint) {
        modified(this.accessPoint, accessPoint, Field.ACCESS_POINT);
        this.accessPoint = accessPoint;
        return this;
    }

    public MarkerInfo setAlarmInput(AlarmInputInfo alarmInput) {
        modified(this.alarmInput, alarmInput, Field.ALARM_INPUT);
        this.alarmInput = alarmInput;
        return this;
    }

    public MarkerInfo setDrawing(DrawingInfo drawing) {
        modified(this.drawing, drawing, Field.DRAWING);
        this.drawing = drawing;
        return this;
    }

    @Override
    public MarkerInfo setLastModified(DateTime lastModified) {
        modified(this.lastModified, lastModified, Field.LAST_MODIFIED);
        this.lastModified = lastModified;
        return this;
    }

    /**
     * A mutable staging copy of the marker's fields. Nothing is checked until build, where the
     * public constructor enforces the required ones.
     */
    public static class Builder {


        private Long markerId;


        private String id;


        private String name;


        private String layerName;


        private Double direction;


        private Double x;


        private Double y;


        private DataSourceInfo dataSource;


        private DrawingInfo refDrawing;


        private ResourceRefInfo reference;


        private AccessPointInfo accessPoint;


        private AlarmInputInfo alarmInput;


        private DrawingInfo drawing;


        private DateTime lastModified;

        /**
         * lastModified defaults to the current time, so a fresh builder needs only id, x and y
         * before build succeeds.
         */
        public Builder() {
            this.lastModified = DateTime.now();
        }

        /**
         * Unwraps each Optional getter to null so the builder holds the same raw state as the
         * original. No builder method sets reference, so copying an existing marker is the only
         * way a builder gets one.
         */
        public Builder(MarkerInfo original) {
            this.markerId = original.getMarkerId().orElse(null);
            this.id = original.getId();
            this.name = original.getName().orElse(null);
            this.layerName = original.getLayerName().orElse(null);
            this.direction = original.getDirection().orElse(null);
            this.x = original.getX();
            this.y = original.getY();
            this.dataSource = original.getDataSource().orElse(null);
            this.refDrawing = original.getRefDrawing().orElse(null);
            this.reference = original.getReference().orElse(null);
            this.accessPoint = original.getAccessPoint().orElse(null);
            this.alarmInput = original.getAlarmInput().orElse(null);
            this.drawing = original.getDrawing().orElse(null);
            this.lastModified = original.getLastModified();
        }

        public Builder markerId(Long markerId) {
            this.markerId = markerId;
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

        public Builder layerName(String layerName) {
            this.layerName = layerName;
            return this;
        }

        public Builder direction(Double direction) {
            this.direction = direction;
            return this;
        }

        public Builder x(Double x) {
            this.x = x;
            return this;
        }

        public Builder y(Double y) {
            this.y = y;
            return this;
        }

        public Builder dataSource(DataSourceInfo dataSource) {
            this.dataSource = dataSource;
            return this;
        }

        public Builder refDrawing(DrawingInfo refDrawing) {
            this.refDrawing = refDrawing;
            return this;
        }

        public Builder accessPoint(AccessPointInfo accessPoint) {
            this.accessPoint = accessPoint;
            return this;
        }

        public Builder alarmInput(AlarmInputInfo alarmInput) {
            this.alarmInput = alarmInput;
            return this;
        }

        public Builder drawing(DrawingInfo drawing) {
            this.drawing = drawing;
            return this;
        }

        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        /**
         * Throws NullPointerException if id, x, y or lastModified is null; markerId and all links
         * may be null.
         */
        public MarkerInfo build() {
            MarkerInfo built = new MarkerInfo(
                markerId,
                id,
                name,
                layerName,
                direction,
                x,
                y,
                dataSource,
                refDrawing,
                accessPoint,
                alarmInput,
                drawing,
                lastModified
            );
            // reference is written straight to the field because the constructor has no parameter
            // for it. This bypasses setReference, so modified is not called for it, just as the
            // constructor calls it for no other value.
            built.reference = reference;
            return built;
        }
    }

    /**
     * Compares only the key and the scalar values. The six linked entities are ignored, so markers
     * on different drawings with equal scalars are equal. hashCode uses the same eight values,
     * which keeps the two methods consistent.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof MarkerInfo)) return false;
        MarkerInfo that = (MarkerInfo) other;
        return Objects.equal(this.markerId, that.markerId)
            && Objects.equal(this.id, that.id)
            && Objects.equal(this.name, that.name)
            && Objects.equal(this.layerName, that.layerName)
            && Objects.equal(this.direction, that.direction)
            && Objects.equal(this.x, that.x)
            && Objects.equal(this.y, that.y)
            && Objects.equal(this.lastModified, that.lastModified);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(markerId, id, name, layerName, direction, x, y, lastModified);
    }

    /**
     * Shows the same eight scalar values, dropping any that are null, and never the linked
     * entities.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(MarkerInfo.class)
            .add("markerId", markerId)
            .add("id", id)
            .add("name", name)
            .add("layerName", layerName)
            .add("direction", direction)
            .add("x", x)
            .add("y", y)
            .add("lastModified", lastModified)
            .omitNullValues()
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Same as new Builder(copy): every field, reference included, starts from copy.
     */
    public static Builder builder(MarkerInfo copy) {
        return new Builder(copy);
    }

    /**
     * Builds the predicate "MARKER_ID equals this marker's key" that selects this row. The raw
     * cast adapts the result of isEqualTo to Operation<MarkerInfo>.
     */
    @Override
    public Operation<MarkerInfo> identity() {
        return (Operation) Field.MARKER_ID.isEqualTo(markerId);
    }

    /**
     * Copies only the scalar values and leaves markerId and all six links null, so the shadow
     * points at no row and no related rows. Fields are assigned directly, so modified is never
     * called and the required-field checks do not apply.
     */
    @Override
    public MarkerInfo shadow() {
        MarkerInfo shadow = new MarkerInfo();
        shadow.markerId = null;
        shadow.id = id;
        shadow.name = name;
        shadow.layerName = layerName;
        shadow.direction = direction;
        shadow.x = x;
        shadow.y = y;
        shadow.dataSource = null;
        shadow.refDrawing = null;
        shadow.reference = null;
        shadow.accessPoint = null;
        shadow.alarmInput = null;
        shadow.drawing = null;
        shadow.lastModified = lastModified;
        return shadow;
    }

    /**
     * Accepts only another MarkerInfo. Any other type, or null, fails checkArgument with
     * IllegalArgumentException.
     */
    @Override
    public MarkerInfo merge(EntityBase that) {
        Preconditions.checkArgument(that instanceof MarkerInfo);
        return merge((MarkerInfo) that);
    }

    /**
     * Selects every Field. In effect this copies the seven scalar fields that the three-argument
     * merge handles.
     */
    public MarkerInfo merge(MarkerInfo that) {
        return merge(that, EnumSet.allOf(MarkerInfo.Field.class));
    }

    /**
     * Copies from that only the requested fields among id, name, layerName, direction, x, y and
     * lastModified, going through the setters so each change is reported to modified. MARKER_ID
     * and the link fields are never copied, even when they are in the set. Example: with {NAME,
     * X}, this takes that's name and x and keeps its own id, y and everything else. Values are
     * copied as they are, null included.
     */
    public MarkerInfo merge(MarkerInfo that, Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.ID)) {
            this.setId(that.id);
        }
        if (fieldsToMerge.contains(Field.NAME)) {
            this.setName(that.name);
        }
        if (fieldsToMerge.contains(Field.LAYER_NAME)) {
            this.setLayerName(that.layerName);
        }
        if (fieldsToMerge.contains(Field.DIRECTION)) {
            this.setDirection(that.direction);
        }
        if (fieldsToMerge.contains(Field.X)) {
            this.setX(that.x);
        }
        if (fieldsToMerge.contains(Field.Y)) {
            this.setY(that.y);
        }
        if (fieldsToMerge.contains(Field.LAST_MODIFIED)) {
            this.setLastModified(that.lastModified);
        }
        return this;
    }
}
