/*
 * JPA entity for a row of the binary_resource table: a byte payload with a required filename and
 * an optional content type, keyed by a sequence-generated binaryResourceId. Each setter passes the
 * old value, the new value and its Field constant to the inherited modified method before
 * assigning. merge copies fields through those same setters, so merged changes follow the same
 * path. shadow() takes a copy of the current values, and the Field enum gives generic code a
 * getter and a setter for each column. The data array is never copied: the constructor, builder,
 * copy builder, shadow and merge all pass the same array reference along.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.util.expressions.Operation;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;

@Entity
@Table(name = "binary_resource")
@BatchSize(size = 555)
public class BinaryResourceInfo extends EntityBase {

    /**
     * allocationSize 1 means each insert takes its key directly from the sequence.
     */
    @javax.persistence.Id
    @javax.persistence.SequenceGenerator(name = "binary_resource_binary_resource_id_seq", sequenceName = "binary_resource_binary_resource_id_seq", allocationSize = 1)
    @javax.persistence.GeneratedValue(strategy = javax.persistence.GenerationType.SEQUENCE, generator = "binary_resource_binary_resource_id_seq")
    @javax.persistence.Column(name = "binary_resource_id")
    private Long binaryResourceId;

    @javax.persistence.Column(name = "content_type")
    private String contentType;

    @Column(name = "filename")
    private String filename;

    /**
     * The resource's content.
     */
    @Column(name = "data")
    private byte[] data;

    /**
     * All four columns are plain values, with isJoin false. FILENAME and DATA are flagged
     * required, matching the constructor's checks. Writing through getSetter() goes via the public
     * setters, so those writes are passed to modified as well. The accessor returns the getter's
     * result, which is an Optional for the two optional columns.
     */
    public enum Field implements DbField<BinaryResourceInfo> {
        BINARY_RESOURCE_ID("binaryResourceId", Long.class, true, false, BinaryResourceInfo::getBinaryResourceId, BinaryResourceInfo::setBinaryResourceId),
        CONTENT_TYPE("contentType", String.class, true, false, BinaryResourceInfo::getContentType, BinaryResourceInfo::setContentType),
        FILENAME("filename", String.class, false, false, BinaryResourceInfo::getFilename, BinaryResourceInfo::setFilename),
        DATA("data", byte[].class, false, false, BinaryResourceInfo::getData, BinaryResourceInfo::setData);

        private final String name;
        private final Class<?> type;
        private final Function<BinaryResourceInfo, Object> accessor;
        private final BiConsumer<BinaryResourceInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        /**
         * Fields without a setter (the collections, changed through the add/remove/set methods) pass null.
         * The setter cast is unchecked: a value of another type fails when the setter runs.
         */
        @SuppressWarnings("unchecked")
        private <V> Field(String name, Class<?> type, boolean optional, boolean isJoin,
                Function<BinaryResourceInfo, Object> accessor, BiConsumer<BinaryResourceInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<BinaryResourceInfo, Object>) setter;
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
        public Class<BinaryResourceInfo> getEntityClass() {
            return BinaryResourceInfo.class;
        }

        @Override
        public Function<BinaryResourceInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<BinaryResourceInfo, Object> getSetter() {
            return setter;
        }
    }

    /**
     * For the persistence provider and shadow(): every field starts null.
     */
    protected BinaryResourceInfo() {
    }

    /**
     * Every argument but the optional ones (binaryResourceId, contentType) must be non-null, or a NullPointerException names it.
     * Collections are kept as passed, not copied.
     */
    public BinaryResourceInfo(Long binaryResourceId, String contentType, String filename, byte[] data) {
        // Fields are assigned directly rather than through the setters, so nothing is passed to
        // modified during construction.
        this.binaryResourceId = binaryResourceId;
        this.contentType = contentType;
        Preconditions.checkNotNull(filename, "filename (String) is a required field");
        this.filename = filename;
        Preconditions.checkNotNull(data, "data (byte[]) is a required field");
        this.data = data;
    }

    public Optional<Long> getBinaryResourceId() {
        return Optional.ofNullable(binaryResourceId);
    }

    public Optional<String> getContentType() {
        return Optional.ofNullable(contentType);
    }

    public String getFilename() {
        return filename;
    }

    public byte[] getData() {
        return data;
    }

    public BinaryResourceInfo setBinaryResourceId(Long binaryResourceId) {
        // modified is called before the assignment so that it still receives the previous value;
        // swapping the two lines would pass the new value as both old and new.
        modified(this.binaryResourceId, binaryResourceId, Field.BINARY_RESOURCE_ID);
        this.binaryResourceId = binaryResourceId;
        return this;
    }

    public BinaryResourceInfo setContentType(String contentType) {
        modified(this.contentType, contentType, Field.CONTENT_TYPE);
        this.contentType = contentType;
        return this;
    }

    public BinaryResourceInfo setFilename(String filename) {
        modified(this.filename, filename, Field.FILENAME);
        this.filename = filename;
        return this;
    }

    /**
     * Replacing the array is passed to modified, but writing into the array returned by getData
     * changes the stored bytes without any call to modified.
     */
    public BinaryResourceInfo setData(byte[] data) {
        modified(this.data, data, Field.DATA);
        this.data = data;
        return this;
    }

    public static class Builder {
        private Long binaryResourceId;
        private String contentType;
        private String filename;
        private byte[] data;

        public Builder() {
        }

        /**
         * Copies the original's values; its collections are copied element by element into this builder's own.
         */
        public Builder(BinaryResourceInfo original) {
            // filename and data are read straight from the fields. data is the same array as the
            // original's, so later writes to its bytes show in both.
            binaryResourceId = original.getBinaryResourceId().orElse(null);
            contentType = original.getContentType().orElse(null);
            filename = original.filename;
            data = original.data;
        }

        public Builder binaryResourceId(Long binaryResourceId) {
            this.binaryResourceId = binaryResourceId;
            return this;
        }

        public Builder contentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder filename(String filename) {
            this.filename = filename;
            return this;
        }

        public Builder data(byte[] data) {
            this.data = data;
            return this;
        }

        /**
         * The builder's collections are handed to the entity. Throws NullPointerException when a required field is
         * missing.
         */
        public BinaryResourceInfo build() {
            // binaryResourceId and contentType may stay null; filename and data are checked by the
            // constructor.
            return new BinaryResourceInfo(binaryResourceId, contentType, filename, data);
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
        if (!(other instanceof BinaryResourceInfo)) {
            return false;
        }
        BinaryResourceInfo that = (BinaryResourceInfo) other;
        // data is compared by content with Arrays.equals. For example, two entities with null
        // keys, the same filename and content type, and separate arrays each holding {1, 2} are
        // equal.
        return Objects.equal(binaryResourceId, that.binaryResourceId)
                && Objects.equal(contentType, that.contentType)
                && Objects.equal(filename, that.filename)
                && Arrays.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode hashes the bytes' content, so equal arrays give the same hash,
        // consistent with the content comparison in equals.
        return Objects.hashCode(binaryResourceId, contentType, filename, Arrays.hashCode(data));
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(BinaryResourceInfo.class)
                .add("binaryResourceId", binaryResourceId)
                .add("contentType", contentType)
                .add("filename", filename)
                .add("data", data)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(BinaryResourceInfo copy) {
        return new Builder(copy);
    }

    /**
     * Identity is the database key.
     */
    @Override
    public Operation<BinaryResourceInfo> identity() {
        // An unsaved entity passes a null key here until the sequence value has been assigned.
        return Field.BINARY_RESOURCE_ID.isEqualTo(binaryResourceId);
    }

    /**
     * A detached copy of the key, the column values and the references to related entities, taken before
     * changes. The collections are left null: the shadow is read, never changed.
     */
    @Override
    public BinaryResourceInfo shadow() {
        // The no-argument constructor skips the null checks, and the direct field writes keep the
        // copy from passing anything to modified. data is shared with this entity, so in-place
        // writes to the bytes also show in the shadow, while setData with a new array leaves the
        // shadow holding the old one.
        BinaryResourceInfo shadow = new BinaryResourceInfo();
        shadow.binaryResourceId = binaryResourceId;
        shadow.contentType = contentType;
        shadow.filename = filename;
        shadow.data = data;
        return shadow;
    }

    @Override
    public BinaryResourceInfo merge(EntityBase that) {
        // Throws IllegalArgumentException when that is null or another entity type, because
        // instanceof is false in both cases.
        Preconditions.checkArgument(that instanceof BinaryResourceInfo);
        return merge((BinaryResourceInfo) that);
    }

    public BinaryResourceInfo merge(BinaryResourceInfo that) {
        // Passes every Field constant; of these, only content type, filename and data have a
        // branch in the three-argument merge.
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Copies the listed fields of that entity through the setters, so the changed ones count as modified. The key
     * and the collections are never copied.
     */
    public BinaryResourceInfo merge(BinaryResourceInfo that, Set<Field> fieldsToMerge) {
        // Each listed field is set even when that entity's value is null, so merging a null
        // contentType clears this one. For example, passing {FILENAME} copies only the filename
        // and hands the old and new names to modified.
        if (fieldsToMerge.contains(Field.CONTENT_TYPE)) {
            setContentType(that.contentType);
        }
        if (fieldsToMerge.contains(Field.FILENAME)) {
            setFilename(that.filename);
        }
        if (fieldsToMerge.contains(Field.DATA)) {
            setData(that.data);
        }
        return this;
    }
}
