/*
 * Maps one row of the data_source_interface table to a JPA entity, linked lazily to a required
 * DataSourceInfo parent and an optional DataSourceAssignmentInfo. The nested Field enum describes
 * each persisted property by name, type, optionality, join flag and a getter/setter pair, so
 * generic code can read and write properties without knowing this class. Every setter reports the
 * old and new value to the inherited change tracking before assigning. The overridden modified
 * hook also marks the parent's DATA_INTERFACES as changed. Builder and the full constructor create
 * instances and enforce the required fields, while shadow and merge copy value fields between
 * instances and leave out the id and both links.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.serenity.types.StreamFormatEnum;
import com.meldavik.vms.util.expressions.Operation;

import java.net.URI;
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
 * <p>
 * A stream interface of a DataSource, with its encoding parameters and URIs.
 * </p>
 */
@Entity
@Table(name = "data_source_interface")
@BatchSize(size = 555)
public class DataInterfaceInfo extends EntityBase {
    /**
     * Database field identifiers.
     */
    public static enum Field implements DbField<DataInterfaceInfo> {
        /**
         * Constructor arguments are property name, value type, optional flag, join flag, accessor
         * and setter. The name is the Java property name, not the column, so RESOLUTION_X is
         * "frameWidth" while its column is resolution_x. The five constants flagged as not
         * optional (TRANSCODED, NUMBER, BITRATE, CODEC, PARENT) are exactly the ones the full
         * constructor null-checks, and only PARENT and STORAGE_ASSIGNMENT are joins.
         */
        DATA_INTERFACE_ID("dataInterfaceId", Long.class, true, false, DataInterfaceInfo::getDataInterfaceId, DataInterfaceInfo::setDataInterfaceId),
        TRANSCODED("transcoded", Boolean.class, false, false, DataInterfaceInfo::isTranscoded, DataInterfaceInfo::setTranscoded),
        DATA_ENCODING_ID("dataEncodingId", String.class, true, false, DataInterfaceInfo::getDataEncodingId, DataInterfaceInfo::setDataEncodingId),
        NUMBER("number", Integer.class, false, false, DataInterfaceInfo::getNumber, DataInterfaceInfo::setNumber),
        BITRATE("bitRate", Integer.class, false, false, DataInterfaceInfo::getBitRate, DataInterfaceInfo::setBitRate),
        FRAMERATE("frameRate", Double.class, true, false, DataInterfaceInfo::getFrameRate, DataInterfaceInfo::setFrameRate),
        CODEC("codec", StreamFormatEnum.class, false, false, DataInterfaceInfo::getCodec, DataInterfaceInfo::setCodec),
        RESOLUTION_X("frameWidth", Integer.class, true, false, DataInterfaceInfo::getFrameWidth, DataInterfaceInfo::setFrameWidth),
        RESOLUTION_Y("frameHeight", Integer.class, true, false, DataInterfaceInfo::getFrameHeight, DataInterfaceInfo::setFrameHeight),
        UNICAST_URI("unicastUri", URI.class, true, false, DataInterfaceInfo::getUnicastUri, DataInterfaceInfo::setUnicastUri),
        MULTICAST_URI("multicastUri", URI.class, true, false, DataInterfaceInfo::getMulticastUri, DataInterfaceInfo::setMulticastUri),
        WSS_URI("websocketStreamingUri", URI.class, true, false, DataInterfaceInfo::getWebsocketStreamingUri, DataInterfaceInfo::setWebsocketStreamingUri),
        PARENT("parent", DataSourceInfo.class, false, true, DataInterfaceInfo::getParent, DataInterfaceInfo::setParent),
        STORAGE_ASSIGNMENT("storageAssignment", DataSourceAssignmentInfo.class, true, true, DataInterfaceInfo::getStorageAssignment, DataInterfaceInfo::setStorageAssignment);

        private final String name;
        private final Class<?> type;
        /**
         * For optional properties the accessor is the Optional-returning getter, so it yields an
         * Optional (for example Optional.empty() for a null frameRate) while the matching setter
         * takes the bare value; a caller that copies a value through accessor and then setter must
         * unwrap it first.
         */
        private final Function<DataInterfaceInfo, Object> accessor;
        private final BiConsumer<DataInterfaceInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        /**
         * V lets each setter method reference keep its own parameter type, such as Integer for
         * setNumber, before it is widened to Object.
         */
        private <V> Field(final String name, final Class<?> type,
                final boolean optional, final boolean isJoin,
                final Function<DataInterfaceInfo, Object> accessor, final BiConsumer<DataInterfaceInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            // The cast is unchecked, so the value type is not verified here: handing a String to
            // the NUMBER setter compiles and fails with ClassCastException only when the setter
            // runs.
            this.setter = (BiConsumer<DataInterfaceInfo, Object>) setter;
        }

        @Override
        public String getName() {
            return this.name;
        }

        @Override
        public Class<?> getType() {
            return this.type;
        }

        @Override
        public boolean isOptional() {
            return this.optional;
        }

        @Override
        public boolean isJoin() {
            return this.isJoin;
        }

        @Override
        public Class<DataInterfaceInfo> getEntityClass() {
            return DataInterfaceInfo.class;
        }

        public Function<DataInterfaceInfo, Object> getAccessor() {
            return this.accessor;
        }

        @Override
        public BiConsumer<DataInterfaceInfo, Object> getSetter() {
            return this.setter;
        }
    }

    /**
     * With allocationSize 1, every insert takes its id straight from the database sequence, with
     * no block reserved in memory; the field is null until an id is assigned by persisting or set
     * explicitly.
     */
    @Id
    @SequenceGenerator(name="data_source_interface_data_interface_id_seq", sequenceName="data_source_interface_data_interface_id_seq", allocationSize = 1)
    @GeneratedValue(strategy=GenerationType.SEQUENCE, generator="data_source_interface_data_interface_id_seq")
    @Column(name = "data_interface_id")
    private Long dataInterfaceId;

    private Boolean transcoded;

    @Column(name = "data_encoding_id")
    private String dataEncodingId;

    private Integer number;

    @Column(name = "bitrate")
    private Integer bitRate;

    @Column(name = "framerate")
    private Double frameRate;

    /**
     * Stored as the constant's name, so renaming a StreamFormatEnum constant changes what is
     * written, and rows saved under the old name no longer read back.
     */
    @Enumerated(EnumType.STRING)
    private StreamFormatEnum codec;

    @Column(name = "resolution_x")
    private Integer frameWidth;

    @Column(name = "resolution_y")
    private Integer frameHeight;

    @Column(name = "unicast_uri")
    private URI unicastUri;

    @Column(name = "multicast_uri")
    private URI multicastUri;

    @Column(name = "wss_uri")
    private URI websocketStreamingUri;

    /**
     * Loaded lazily, so this field can hold an uninitialized proxy until it is first used inside a
     * session; equals, hashCode and toString never read it, so they do not trigger loading.
     */
    @BatchSize(size = 555)
    @JoinColumn(name = "data_source_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private DataSourceInfo parent;

    /**
     * Nullable link, also lazy; getStorageAssignment wraps it in Optional.
     */
    @BatchSize(size = 555)
    @JoinColumn(name = "data_source_assignment_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private DataSourceAssignmentInfo storageAssignment;

    /**
     * Used for JPA instantiation and by shadow; it runs no null checks, so every field stays null
     * until filled.
     */
    protected DataInterfaceInfo() {}

    /**
     * Throws NullPointerException with the given message when transcoded, number, bitRate, codec
     * or parent is null. The id, the encoding id, frame rate, resolution, the three URIs and the
     * storage assignment may all be null, for example the id of a row not yet saved.
     */
    public DataInterfaceInfo(final Long dataInterfaceId, final Boolean transcoded, final String dataEncodingId, final Integer number, final Integer bitRate, final Double frameRate, final StreamFormatEnum codec, final Integer frameWidth, final Integer frameHeight, final URI unicastUri, final URI multicastUri, final URI websocketStreamingUri, final DataSourceInfo parent, final DataSourceAssignmentInfo storageAssignment) {
        this.dataInterfaceId = dataInterfaceId;
        this.transcoded = Preconditions.checkNotNull(transcoded, "transcoded (Boolean) is a required field");
        this.dataEncodingId = dataEncodingId;
        this.number = Preconditions.checkNotNull(number, "number (Integer) is a required field");
        this.bitRate = Preconditions.checkNotNull(bitRate, "bitRate (Integer) is a required field");
        this.frameRate = frameRate;
        this.codec = Preconditions.checkNotNull(codec, "codec (StreamFormatEnum) is a required field");
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.unicastUri = unicastUri;
        this.multicastUri = multicastUri;
        this.websocketStreamingUri = websocketStreamingUri;
        this.parent = Preconditions.checkNotNull(parent, "parent (DataSourceInfo) is a required field");
        this.storageAssignment = storageAssignment;
    }

    /**
     * Nullable columns are exposed as Optional, and required ones as raw values. A raw value is
     * guaranteed non-null only for instances built through the full constructor and not changed
     * since.
     */
    public Optional<Long> getDataInterfaceId() {
        return Optional.ofNullable(dataInterfaceId);
    }

    public Boolean isTranscoded() {
        return transcoded;
    }

    public Optional<String> getDataEncodingId() {
        return Optional.ofNullable(dataEncodingId);
    }

    public Integer getNumber() {
        return number;
    }

    public Integer getBitRate() {
        return bitRate;
    }

    public Optional<Double> getFrameRate() {
        return Optional.ofNullable(frameRate);
    }

    public StreamFormatEnum getCodec() {
        return codec;
    }

    public Optional<Integer> getFrameWidth() {
        return Optional.ofNullable(frameWidth);
    }

    public Optional<Integer> getFrameHeight() {
        return Optional.ofNullable(frameHeight);
    }

    public Optional<URI> getUnicastUri() {
        return Optional.ofNullable(unicastUri);
    }

    public Optional<URI> getMulticastUri() {
        return Optional.ofNullable(multicastUri);
    }

    public Optional<URI> getWebsocketStreamingUri() {
        return Optional.ofNullable(websocketStreamingUri);
    }

    public DataSourceInfo getParent() {
        return parent;
    }

    public Optional<DataSourceAssignmentInfo> getStorageAssignment() {
        return Optional.ofNullable(storageAssignment);
    }

    /**
     * Each setter passes the current and the new value to the inherited modified before
     * overwriting the field, so the previous value is still in place during that call. None of the
     * setters null-checks, so required fields are enforced only at construction; returning this
     * allows chaining.
     */
    public DataInterfaceInfo setDataInterfaceId(Long dataInterfaceId) {
        modified(this.dataInterfaceId, dataInterfaceId, Field.DATA_INTERFACE_ID);
        this.dataInterfaceId = dataInterfaceId;
        return this;
    }

    public DataInterfaceInfo setTranscoded(Boolean transcoded) {
        modified(this.transcoded, transcoded, Field.TRANSCODED);
        this.transcoded = transcoded;
        return this;
    }

    public DataInterfaceInfo setDataEncodingId(String dataEncodingId) {
        modified(this.dataEncodingId, dataEncodingId, Field.DATA_ENCODING_ID);
        this.dataEncodingId = dataEncodingId;
        return this;
    }

    public DataInterfaceInfo setNumber(Integer number) {
        modified(this.number, number, Field.NUMBER);
        this.number = number;
        return this;
    }

    public DataInterfaceInfo setBitRate(Integer bitRate) {
        modified(this.bitRate, bitRate, Field.BITRATE);
        this.bitRate = bitRate;
        return this;
    }

    public DataInterfaceInfo setFrameRate(Double frameRate) {
        modified(this.frameRate, frameRate, Field.FRAMERATE);
        this.frameRate = frameRate;
        return this;
    }

    public DataInterfaceInfo setCodec(StreamFormatEnum codec) {
        modified(this.codec, codec, Field.CODEC);
        this.codec = codec;
        return this;
    }

    public DataInterfaceInfo setFrameWidth(Integer frameWidth) {
        modified(this.frameWidth, frameWidth, Field.RESOLUTION_X);
        this.frameWidth = frameWidth;
        return this;
    }

    public DataInterfaceInfo setFrameHeight(Integer frameHeight) {
        modified(this.frameHeight, frameHeight, Field.RESOLUTION_Y);
        this.frameHeight = frameHeight;
        return this;
    }

    public DataInterfaceInfo setUnicastUri(URI unicastUri) {
        modified(this.unicastUri, unicastUri, Field.UNICAST_URI);
        this.unicastUri = unicastUri;
        return this;
    }

    public DataInterfaceInfo setMulticastUri(URI multicastUri) {
        modified(this.multicastUri, multicastUri, Field.MULTICAST_URI);
        this.multicastUri = multicastUri;
        return this;
    }

    public DataInterfaceInfo setWebsocketStreamingUri(URI websocketStreamingUri) {
        modified(this.websocketStreamingUri, websocketStreamingUri, Field.WSS_URI);
        this.websocketStreamingUri = websocketStreamingUri;
        return this;
    }

    public DataInterfaceInfo setParent(DataSourceInfo parent) {
        modified(this.parent, parent, Field.PARENT);
        this.parent = parent;
        return this;
    }

    public DataInterfaceInfo setStorageAssignment(DataSourceAssignmentInfo storageAssignment) {
        modified(this.storageAssignment, storageAssignment, Field.STORAGE_ASSIGNMENT);
        this.storageAssignment = storageAssignment;
        return this;
    }


    /**
     * Builds instances of {@link DataInterfaceInfo}.
     */
    public static class Builder {
        /**
         * transcoded and bitRate start at false and 0, so they may be omitted. number, codec and
         * parent have no default, so build() throws NullPointerException until all three are set.
         */
        private Long dataInterfaceId;
        private Boolean transcoded = false;
        private String dataEncodingId;
        private Integer number;
        private Integer bitRate = 0;
        private Double frameRate;
        private StreamFormatEnum codec;
        private Integer frameWidth;
        private Integer frameHeight;
        private URI unicastUri;
        private URI multicastUri;
        private URI websocketStreamingUri;
        private DataSourceInfo parent;
        private DataSourceAssignmentInfo storageAssignment;

        public Builder() {}

        /**
         * Copies every property of an existing instance, turning empty Optionals back into null.
         * The id is copied too, so build() returns an object equal to the source unless something
         * is changed. Parent and storage assignment are the same object references, not copies.
         */
        public Builder(final DataInterfaceInfo copy) {
            this.dataInterfaceId = copy.getDataInterfaceId().orElse(null);
            this.transcoded = copy.isTranscoded();
            this.dataEncodingId = copy.getDataEncodingId().orElse(null);
            this.number = copy.getNumber();
            this.bitRate = copy.getBitRate();
            this.frameRate = copy.getFrameRate().orElse(null);
            this.codec = copy.getCodec();
            this.frameWidth = copy.getFrameWidth().orElse(null);
            this.frameHeight = copy.getFrameHeight().orElse(null);
            this.unicastUri = copy.getUnicastUri().orElse(null);
            this.multicastUri = copy.getMulticastUri().orElse(null);
            this.websocketStreamingUri = copy.getWebsocketStreamingUri().orElse(null);
            this.parent = copy.getParent();
            this.storageAssignment = copy.getStorageAssignment().orElse(null);
        }

        public Builder dataInterfaceId(final Long dataInterfaceId) {
            this.dataInterfaceId = dataInterfaceId;
            return this;
        }

        public Builder transcoded(final Boolean transcoded) {
            this.transcoded = transcoded;
            return this;
        }

        public Builder dataEncodingId(final String dataEncodingId) {
            this.dataEncodingId = dataEncodingId;
            return this;
        }

        public Builder number(final Integer number) {
            this.number = number;
            return this;
        }

        public Builder bitRate(final Integer bitRate) {
            this.bitRate = bitRate;
            return this;
        }

        public Builder frameRate(final Double frameRate) {
            this.frameRate = frameRate;
            return this;
        }

        public Builder codec(final StreamFormatEnum codec) {
            this.codec = codec;
            return this;
        }

        public Builder frameWidth(final Integer frameWidth) {
            this.frameWidth = frameWidth;
            return this;
        }

        public Builder frameHeight(final Integer frameHeight) {
            this.frameHeight = frameHeight;
            return this;
        }

        public Builder unicastUri(final URI unicastUri) {
            this.unicastUri = unicastUri;
            return this;
        }

        public Builder multicastUri(final URI multicastUri) {
            this.multicastUri = multicastUri;
            return this;
        }

        public Builder websocketStreamingUri(final URI websocketStreamingUri) {
            this.websocketStreamingUri = websocketStreamingUri;
            return this;
        }

        public Builder parent(final DataSourceInfo parent) {
            this.parent = parent;
            return this;
        }

        public Builder storageAssignment(final DataSourceAssignmentInfo storageAssignment) {
            this.storageAssignment = storageAssignment;
            return this;
        }

        /**
         * Passes the collected values in constructor order, so the required-field checks run here
         * and an incomplete builder fails at build(), not at the setter calls. Example:
         * builder().number(1).codec(c).parent(p).build() yields transcoded false and bitRate 0.
         */
        public DataInterfaceInfo build() {
            return new DataInterfaceInfo(
                    dataInterfaceId,
                    transcoded,
                    dataEncodingId,
                    number,
                    bitRate,
                    frameRate,
                    codec,
                    frameWidth,
                    frameHeight,
                    unicastUri,
                    multicastUri,
                    websocketStreamingUri,
                    parent,
                    storageAssignment);
        }
    }

    /**
     * Entity equality is based on the field values, excluding the parent and storage assignment.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DataInterfaceInfo)) {
            return false;
        }
        final DataInterfaceInfo that = (DataInterfaceInfo) other;
        // Compares the id and the eleven value fields with null-safe equality. Two unsaved
        // instances whose ids are both null and whose values match are equal, and so are instances
        // that differ only in parent or storage assignment.
        return Objects.equal(this.dataInterfaceId, that.dataInterfaceId)
                && Objects.equal(this.transcoded, that.transcoded)
                && Objects.equal(this.dataEncodingId, that.dataEncodingId)
                && Objects.equal(this.number, that.number)
                && Objects.equal(this.bitRate, that.bitRate)
                && Objects.equal(this.frameRate, that.frameRate)
                && Objects.equal(this.codec, that.codec)
                && Objects.equal(this.frameWidth, that.frameWidth)
                && Objects.equal(this.frameHeight, that.frameHeight)
                && Objects.equal(this.unicastUri, that.unicastUri)
                && Objects.equal(this.multicastUri, that.multicastUri)
                && Objects.equal(this.websocketStreamingUri, that.websocketStreamingUri);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the twelve fields that equals compares, keeping the two consistent.
        // Because the id and all values take part, changing any of them through a setter changes
        // the hash, so an instance must not be mutated while it is held in a hash-based set or
        // used as a map key.
        return Objects.hashCode(
                this.dataInterfaceId,
                this.transcoded,
                this.dataEncodingId,
                this.number,
                this.bitRate,
                this.frameRate,
                this.codec,
                this.frameWidth,
                this.frameHeight,
                this.unicastUri,
                this.multicastUri,
                this.websocketStreamingUri);
    }

    @Override
    public String toString() {
        // Prints the same twelve fields and drops those that are null, so an unsaved interface
        // prints without dataInterfaceId; the two links are left out, so printing never touches
        // the lazy associations.
        return MoreObjects.toStringHelper(DataInterfaceInfo.class)
                .add("dataInterfaceId", dataInterfaceId)
                .add("transcoded", transcoded)
                .add("dataEncodingId", dataEncodingId)
                .add("number", number)
                .add("bitRate", bitRate)
                .add("frameRate", frameRate)
                .add("codec", codec)
                .add("frameWidth", frameWidth)
                .add("frameHeight", frameHeight)
                .add("unicastUri", unicastUri)
                .add("multicastUri", multicastUri)
                .add("websocketStreamingUri", websocketStreamingUri)
                .omitNullValues().toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starting point for editing a copy: builder(existing).codec(c).build() returns a new instance
     * with the same id and links and only the codec changed, while existing itself stays as it
     * was.
     */
    public static Builder builder(final DataInterfaceInfo copy) {
        return new Builder(copy);
    }

    /**
     * Hook method called from field mutators; also marks the interfaces of the parent DataSourceInfo as modified.
     */
    @Override
    public void modified(final Enum field) {
        // Notifies the parent first, so it records its interface collection as changed. When
        // parent is null, as on a shadow or an instance from the no-arg constructor, only this
        // entity is marked.
        if (parent != null) {
            parent.modified(DataSourceInfo.Field.DATA_INTERFACES);
        }

        // Runs after the parent notification, so both entities are marked by the time the call
        // returns.
        super.modified(field);
    }

    @Override
    public Operation<DataInterfaceInfo> identity() {
        // Identifies the row by primary key alone, using the id held at the time of the call. The
        // raw cast fits whatever isEqualTo returns to the declared Operation<DataInterfaceInfo>.
        return (Operation) Field.DATA_INTERFACE_ID.isEqualTo(dataInterfaceId);
    }

    @Override
    public DataInterfaceInfo shadow() {
        // The no-arg constructor lets the null parent through without the required-field check.
        // Fields are written directly rather than through setters, so no change is recorded and no
        // parent is notified.
        final DataInterfaceInfo shadow = new DataInterfaceInfo();

        // Clearing the id and both links leaves a detached value copy. It equals its source only
        // when the source's id is also null, since equals compares the id.
        shadow.dataInterfaceId = null;
        shadow.transcoded = transcoded;
        shadow.dataEncodingId = dataEncodingId;
        shadow.number = number;
        shadow.bitRate = bitRate;
        shadow.frameRate = frameRate;
        shadow.codec = codec;
        shadow.frameWidth = frameWidth;
        shadow.frameHeight = frameHeight;
        shadow.unicastUri = unicastUri;
        shadow.multicastUri = multicastUri;
        shadow.websocketStreamingUri = websocketStreamingUri;
        shadow.parent = null;
        shadow.storageAssignment = null;

        return shadow;
    }

    @Override
    public DataInterfaceInfo merge(final EntityBase that) {
        // Any argument that is not a DataInterfaceInfo, null included, throws
        // IllegalArgumentException before the cast.
        Preconditions.checkArgument(that instanceof DataInterfaceInfo);
        return merge((DataInterfaceInfo) that);
    }

    public DataInterfaceInfo merge(final DataInterfaceInfo that) {
        // Passes every constant, but the three-argument merge has no branch for DATA_INTERFACE_ID,
        // PARENT or STORAGE_ASSIGNMENT, so only the eleven value fields are copied.
        return merge(that, EnumSet.allOf(DataInterfaceInfo.Field.class));
    }

    /**
     * Copies each selected value field from that into this through the setters, so every copy is
     * reported to modified and reaches the parent. Nulls are copied as they are: merging from an
     * instance whose frameRate is null clears this frameRate. Example: merge(other,
     * EnumSet.of(Field.CODEC, Field.PARENT)) changes only the codec, because no branch handles
     * PARENT. A null that fails with NullPointerException at its first selected field, and an
     * empty set leaves this unchanged.
     */
    public DataInterfaceInfo merge(final DataInterfaceInfo that, final Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.TRANSCODED)) {
            this.setTranscoded(that.transcoded);
        }

        if (fieldsToMerge.contains(Field.DATA_ENCODING_ID)) {
            this.setDataEncodingId(that.dataEncodingId);
        }

        if (fieldsToMerge.contains(Field.NUMBER)) {
            this.setNumber(that.number);
        }

        if (fieldsToMerge.contains(Field.BITRATE)) {
            this.setBitRate(that.bitRate);
        }

        if (fieldsToMerge.contains(Field.FRAMERATE)) {
            this.setFrameRate(that.frameRate);
        }

        if (fieldsToMerge.contains(Field.CODEC)) {
            this.setCodec(that.codec);
        }

        if (fieldsToMerge.contains(Field.RESOLUTION_X)) {
            this.setFrameWidth(that.frameWidth);
        }

        if (fieldsToMerge.contains(Field.RESOLUTION_Y)) {
            this.setFrameHeight(that.frameHeight);
        }

        if (fieldsToMerge.contains(Field.UNICAST_URI)) {
            this.setUnicastUri(that.unicastUri);
        }

        if (fieldsToMerge.contains(Field.MULTICAST_URI)) {
            this.setMulticastUri(that.multicastUri);
        }

        if (fieldsToMerge.contains(Field.WSS_URI)) {
            this.setWebsocketStreamingUri(that.websocketStreamingUri);
        }

        // Returns this rather than a new instance, so the receiving entity is the one changed.
        return this;
    }

}
