package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.util.expressions.Operation;

import java.util.Optional;
import java.util.function.Function;

import javax.persistence.Entity;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * JPA entity for the binary_resource table, holding a content type and a path per resource; only
 * path is required.
 */
@Entity
@javax.persistence.Table(name = "binary_resource")
public class BinaryResourceInfo extends EntityBase {

    /**
     * The key comes from its own sequence with allocationSize 1, so every insert draws one value
     * from the database.
     */
    @javax.persistence.Id
    @javax.persistence.SequenceGenerator(name = "binary_resource_binary_resource_id_seq", sequenceName = "binary_resource_binary_resource_id_seq", allocationSize = 1)
    @javax.persistence.GeneratedValue(strategy = javax.persistence.GenerationType.SEQUENCE, generator = "binary_resource_binary_resource_id_seq")
    @javax.persistence.Column(name = "binary_resource_id")
    private Long binaryResourceId;

    @javax.persistence.Column(name = "content_type")
    private String contentType;

    @javax.persistence.Column(name = "path")
    private String path;

    /**
     * Query metadata for this entity. The optional flags agree with the getters: the key and
     * contentType are Optional, path is not.
     */
    public enum Field implements DbField<BinaryResourceInfo> {
        BINARY_RESOURCE_ID("binaryResourceId", Long.class, true, BinaryResourceInfo::getBinaryResourceId),
        CONTENT_TYPE("contentType", String.class, true, BinaryResourceInfo::getContentType),
        PATH("path", String.class, false, BinaryResourceInfo::getPath),;

        private final String name;
        private final Class<?> type;
        private final Function<BinaryResourceInfo, Object> accessor;
        private final boolean optional;

        Field(String name, Class<?> type, boolean optional, Function<BinaryResourceInfo, Object> accessor) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.accessor = accessor;
        }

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
        public Class<BinaryResourceInfo> getEntityClass() {
            return BinaryResourceInfo.class;
        }

        public Function<BinaryResourceInfo, Object> getAccessor() {
            return this.accessor;
        }
    }

    /**
     * Used by JPA when loading rows; it skips the path null check.
     */
    protected BinaryResourceInfo() {
    }

    /**
     * Only path is checked; a null key marks an entity that has not been persisted yet.
     */
    public BinaryResourceInfo(Long binaryResourceId, String contentType, String path) {
        this.binaryResourceId = binaryResourceId;
        this.contentType = contentType;
        checkNotNull(path, "path (String) is a required field");
        this.path = path;
    }

    public Optional<Long> getBinaryResourceId() {
        return Optional.ofNullable(this.binaryResourceId);
    }

    public Optional<String> getContentType() {
        return Optional.ofNullable(this.contentType);
    }

    public String getPath() {
        return this.path;
    }

    public BinaryResourceInfo setBinaryResourceId(Long binaryResourceId) {
        this.binaryResourceId = binaryResourceId;
        return this;
    }

    public BinaryResourceInfo setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    /**
     * No null check here, so setPath(null) leaves an entity that the constructor would have
     * refused.
     */
    public BinaryResourceInfo setPath(String path) {
        this.path = path;
        return this;
    }

    /**
     * All fields start null; build() throws NullPointerException unless path() was set or the copy
     * constructor supplied one.
     */
    public static class Builder {
        private Long binaryResourceId;
        private String contentType;
        private String path;

        public Builder() {
        }

        public Builder(BinaryResourceInfo original) {
            this.binaryResourceId = original.getBinaryResourceId().orElse(null);
            this.contentType = original.getContentType().orElse(null);
            this.path = original.getPath();
        }

        public Builder binaryResourceId(Long binaryResourceId) {
            this.binaryResourceId = binaryResourceId;
            return this;
        }

        public Builder contentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public BinaryResourceInfo build() {
            return new BinaryResourceInfo(binaryResourceId, contentType, path);
        }
    }

    /**
     * All three fields take part, so two unsaved resources with equal contentType and path are
     * equal until each gets its own key.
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
        return Objects.equal(binaryResourceId, that.binaryResourceId)
                && Objects.equal(contentType, that.contentType)
                && Objects.equal(path, that.path);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(binaryResourceId, contentType, path);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(BinaryResourceInfo.class)
                .add("binaryResourceId", binaryResourceId)
                .add("contentType", contentType)
                .add("path", path)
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
     * Identity is the generated key only; with a null key the operation compares against null.
     */
    @Override
    public Operation<BinaryResourceInfo> identity() {
        // Raw cast bridges the enum-typed operation to the entity-typed return.
        return (Operation) Field.BINARY_RESOURCE_ID.isEqualTo(binaryResourceId);
    }
}
