/*
 * Maps one row of the local_config table, tying a stored Blob to one user, and lets callers build,
 * copy, compare, merge and query it. The Field enum names each persistent property with its Java
 * type, optional and join flags, and a getter and setter reference, so generic code can read or
 * write a property without knowing this class. Setters pass the old value, the new value and the
 * Field key to the inherited modified method before assigning, so that method sees both values.
 * Builder and copyBuilder create new instances through the checking constructor, while shadow and
 * merge work on existing ones.
 */
package com.meldavik.vms.pelcotools.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.util.expressions.Operation;

import java.sql.Blob;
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
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;

/**
 * JOINED inheritance means any subclass entity keeps its own columns in a separate table joined to
 * local_config on the key.
 */
@Entity
@Table(
    name = "local_config")
@BatchSize(size = 555)
@Inheritance(strategy = InheritanceType.JOINED)
public class LocalConfigDbObject
    extends EntityBase
{

    /**
     * Filled from the sequence with allocationSize 1, so each new row takes exactly one sequence
     * value; it stays null on an object not yet persisted, which is why the getter wraps it in an
     * Optional.
     */
    @Id
    @SequenceGenerator(name = "local_config_local_config_id_seq", sequenceName = "local_config_local_config_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "local_config_local_config_id_seq")
    @Column(name = "local_config_id")
    private Long configId;
    /**
     * One-to-one join through the user_id column; the USER entry below is the only one flagged as
     * a join.
     */
    @BatchSize(size = 555)
    @JoinColumn(name = "user_id")
    @OneToOne
    private UserDbObject user;
    private Blob config;

    public enum Field
        implements DbField<LocalConfigDbObject>
    {


        /**
         * Only the key is flagged optional, matching the constructor, which accepts a null
         * configId but rejects null user or config.
         */
        LOCAL_CONFIG_ID("configId", Long.class, true, false, LocalConfigDbObject::getConfigId, LocalConfigDbObject::setConfigId),
        USER("user", UserDbObject.class, false, true, LocalConfigDbObject::getUser, LocalConfigDbObject::setUser),
        CONFIG("config", Blob.class, false, false, LocalConfigDbObject::getConfig, LocalConfigDbObject::setConfig);
        private final String name;
        private final Class<?> type;
        private final Function<LocalConfigDbObject, Object> accessor;
        private final BiConsumer<LocalConfigDbObject, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        /**
         * The type parameter T lets setter references taking Long, UserDbObject or Blob fit here,
         * and the unchecked cast then widens them to Object, so a value of the wrong type given to
         * the setter from getSetter fails with ClassCastException only when applied.
         */
        private <T> Field(String name, Class<?> type, boolean optional, boolean isJoin, Function<LocalConfigDbObject, Object> accessor, BiConsumer<LocalConfigDbObject, T> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<LocalConfigDbObject, Object>) setter;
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
        public Class<LocalConfigDbObject> getEntityClass() {
            return LocalConfigDbObject.class;
        }

        @Override
        public Function<LocalConfigDbObject, Object> getAccessor() {
            return this.accessor;
        }

        @Override
        public BiConsumer<LocalConfigDbObject, Object> getSetter() {
            return this.setter;
        }
    }

    /**
     * Left protected for the persistence provider, which fills fields directly; it skips the null
     * checks of the public constructor.
     */
    protected LocalConfigDbObject() {
    }

    /**
     * Throws NullPointerException with the given message when user or config is null; configId may
     * be null for a row the sequence has not yet numbered.
     */
    public LocalConfigDbObject(Long configId, UserDbObject user, Blob config) {
        this.configId = configId;
        this.user = Preconditions.checkNotNull(user, "user (UserDbObject) is a required field");
        this.config = Preconditions.checkNotNull(config, "config (Blob) is a required field");
    }

    public Optional<Long> getConfigId() {
        return Optional.ofNullable(this.configId);
    }

    public UserDbObject getUser() {
        return this.user;
    }

    public Blob getConfig() {
        return this.config;
    }

    public LocalConfigDbObject setConfigId(Long configId) {
        modified(this.configId, configId, Field.LOCAL_CONFIG_ID);
        this.configId = configId;
        return this;
    }

    /**
     * Unlike the constructor, the setters do not reject null.
     */
    public LocalConfigDbObject setUser(UserDbObject user) {
        modified(this.user, user, Field.USER);
        this.user = user;
        return this;
    }

    public LocalConfigDbObject setConfig(Blob config) {
        modified(this.config, config, Field.CONFIG);
        this.config = config;
        return this;
    }

    /**
     * Holds no defaults, so build() on a fresh builder throws NullPointerException unless both
     * user and config were set.
     */
    public static class Builder {

        protected Long configId;
        protected UserDbObject user;
        protected Blob config;

        public Builder() {
        }

        /**
         * Unwraps the Optional key back to null, so copying an unsaved object gives a builder
         * whose build() again yields a key-less object.
         */
        public Builder(LocalConfigDbObject original) {
            this.configId = original.getConfigId().orElse(null);
            this.user = original.getUser();
            this.config = original.getConfig();
        }

        public Builder configId(Long configId) {
            this.configId = configId;
            return this;
        }

        public Builder user(UserDbObject user) {
            this.user = user;
            return this;
        }

        public Builder config(Blob config) {
            this.config = config;
            return this;
        }

        public LocalConfigDbObject build() {
            return new LocalConfigDbObject(this.configId, this.user, this.config);
        }
    }

    public Builder copyBuilder() {
        return new Builder(this);
    }

    /**
     * Compares key, user and Blob; two unsaved objects with null keys, the same user and the same
     * Blob are therefore equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LocalConfigDbObject)) {
            return false;
        }
        LocalConfigDbObject that = (LocalConfigDbObject) other;
        return Objects.equal(this.configId, that.configId) &&
            Objects.equal(this.user, that.user) &&
            Objects.equal(this.config, that.config);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.configId, this.user, this.config);
    }

    /**
     * omitNullValues drops null fields, so an unsaved object prints only user and config.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(LocalConfigDbObject.class)
            .add("configId", this.configId)
            .add("user", this.user)
            .add("config", this.config)
            .omitNullValues()
            .toString();
    }
    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(LocalConfigDbObject copy) {
        return new Builder(copy);
    }

    /**
     * Builds an equality condition on LOCAL_CONFIG_ID with the current key, which is null before
     * the object is persisted.
     */
    public Operation<LocalConfigDbObject> identity() {
        return (Operation) Field.LOCAL_CONFIG_ID.isEqualTo(this.configId);
    }

    /**
     * Copies only the Blob reference and leaves key and user null, so the shadow shares the same
     * Blob object as this one.
     */
    @Override
    public LocalConfigDbObject shadow() {
        LocalConfigDbObject shadow = new LocalConfigDbObject();
        shadow.configId = null;
        shadow.user = null;
        shadow.config = this.config;
        return shadow;
    }

    /**
     * checkArgument throws IllegalArgumentException for any other entity type and for null, since
     * instanceof is false for null.
     */
    @Override
    public LocalConfigDbObject merge(EntityBase that) {
        Preconditions.checkArgument(that instanceof LocalConfigDbObject);
        return merge((LocalConfigDbObject) that);
    }

    public LocalConfigDbObject merge(LocalConfigDbObject that) {
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Only CONFIG is ever copied; LOCAL_CONFIG_ID and USER in fieldsToMerge are ignored. The value
     * goes through setConfig, so a null Blob from that is copied too.
     */
    public LocalConfigDbObject merge(LocalConfigDbObject that, Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.CONFIG)) {
            setConfig(that.config);
        }
        return this;
    }
}
