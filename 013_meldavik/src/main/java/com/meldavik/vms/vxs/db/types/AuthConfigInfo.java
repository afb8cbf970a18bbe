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
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;
import org.joda.time.DateTime;

/**
 * The system's authentication settings; there is one row, created at the first start.
 */
@Entity
@Table(name = "auth_config")
@BatchSize(size = 555)
public class AuthConfigInfo extends EntityBase {

    @Id
    @SequenceGenerator(name = "auth_config_auth_config_id_seq", sequenceName = "auth_config_auth_config_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "auth_config_auth_config_id_seq")
    @Column(name = "auth_config_id")
    private Long authConfigId;

    /**
     * Whether local passwords expire.
     */
    @Column(name = "password_expiration_enabled")
    private Boolean passwordExpirationEnabled;

    /**
     * How many days a local password stays valid once expiration is enabled; a new configuration starts
     * with 90.
     */
    @Column(name = "password_expiration")
    private Integer passwordExpiration;

    @Column(name = "last_modified")
    @Convert(converter = DateTimeConverter.class)
    private DateTime lastModified;

    public enum Field implements DbField<AuthConfigInfo> {
        AUTH_CONFIG_ID("authConfigId", Long.class, true, false, AuthConfigInfo::getAuthConfigId, AuthConfigInfo::setAuthConfigId),
        PASSWORD_EXPIRATION_ENABLED("passwordExpirationEnabled", Boolean.class, false, false, AuthConfigInfo::isPasswordExpirationEnabled, AuthConfigInfo::setPasswordExpirationEnabled),
        PASSWORD_EXPIRATION("passwordExpiration", Integer.class, false, false, AuthConfigInfo::getPasswordExpiration, AuthConfigInfo::setPasswordExpiration),
        LAST_MODIFIED("lastModified", DateTime.class, false, false, AuthConfigInfo::getLastModified, AuthConfigInfo::setLastModified);

        private final String name;
        private final Class<?> type;
        private final Function<AuthConfigInfo, Object> accessor;
        private final BiConsumer<AuthConfigInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        /**
         * Fields without a setter (the collections, changed through the add/remove/set methods) pass null.
         * The setter cast is unchecked: a value of another type fails when the setter runs.
         */
        @SuppressWarnings("unchecked")
        private <V> Field(String name, Class<?> type, boolean optional, boolean isJoin,
                Function<AuthConfigInfo, Object> accessor, BiConsumer<AuthConfigInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<AuthConfigInfo, Object>) setter;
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
        public Class<AuthConfigInfo> getEntityClass() {
            return AuthConfigInfo.class;
        }

        @Override
        public Function<AuthConfigInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<AuthConfigInfo, Object> getSetter() {
            return setter;
        }
    }

    /**
     * For the persistence provider and shadow(): every field starts null.
     */
    protected AuthConfigInfo() {
    }

    /**
     * Every argument but the optional ones (authConfigId) must be non-null, or a NullPointerException names it.
     * Collections are kept as passed, not copied.
     */
    public AuthConfigInfo(Long authConfigId, Boolean passwordExpirationEnabled, Integer passwordExpiration, DateTime lastModified) {
        this.authConfigId = authConfigId;
        Preconditions.checkNotNull(passwordExpirationEnabled, "passwordExpirationEnabled (Boolean) is a required field");
        this.passwordExpirationEnabled = passwordExpirationEnabled;
        Preconditions.checkNotNull(passwordExpiration, "passwordExpiration (Integer) is a required field");
        this.passwordExpiration = passwordExpiration;
        Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
        this.lastModified = lastModified;
    }

    public Optional<Long> getAuthConfigId() {
        return Optional.ofNullable(authConfigId);
    }

    public Boolean isPasswordExpirationEnabled() {
        return passwordExpirationEnabled;
    }

    public Integer getPasswordExpiration() {
        return passwordExpiration;
    }

    public DateTime getLastModified() {
        return lastModified;
    }

    public AuthConfigInfo setAuthConfigId(Long authConfigId) {
        modified(this.authConfigId, authConfigId, Field.AUTH_CONFIG_ID);
        this.authConfigId = authConfigId;
        return this;
    }

    public AuthConfigInfo setPasswordExpirationEnabled(Boolean passwordExpirationEnabled) {
        modified(this.passwordExpirationEnabled, passwordExpirationEnabled, Field.PASSWORD_EXPIRATION_ENABLED);
        this.passwordExpirationEnabled = passwordExpirationEnabled;
        return this;
    }

    public AuthConfigInfo setPasswordExpiration(Integer passwordExpiration) {
        modified(this.passwordExpiration, passwordExpiration, Field.PASSWORD_EXPIRATION);
        this.passwordExpiration = passwordExpiration;
        return this;
    }

    @Override
    public AuthConfigInfo setLastModified(DateTime lastModified) {
        modified(this.lastModified, lastModified, Field.LAST_MODIFIED);
        this.lastModified = lastModified;
        return this;
    }

    public static class Builder {
        private Long authConfigId;
        private Boolean passwordExpirationEnabled = false;
        private Integer passwordExpiration = 90;
        private DateTime lastModified = DateTime.now();

        public Builder() {
        }

        /**
         * Copies the original's values; its collections are copied element by element into this builder's own.
         */
        public Builder(AuthConfigInfo original) {
            authConfigId = original.getAuthConfigId().orElse(null);
            passwordExpirationEnabled = original.passwordExpirationEnabled;
            passwordExpiration = original.passwordExpiration;
            lastModified = original.lastModified;
        }

        public Builder authConfigId(Long authConfigId) {
            this.authConfigId = authConfigId;
            return this;
        }

        public Builder passwordExpirationEnabled(Boolean passwordExpirationEnabled) {
            this.passwordExpirationEnabled = passwordExpirationEnabled;
            return this;
        }

        public Builder passwordExpiration(Integer passwordExpiration) {
            this.passwordExpiration = passwordExpiration;
            return this;
        }

        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        /**
         * The builder's collections are handed to the entity. Throws NullPointerException when a required field is
         * missing.
         */
        public AuthConfigInfo build() {
            return new AuthConfigInfo(authConfigId, passwordExpirationEnabled, passwordExpiration, lastModified);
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
        if (!(other instanceof AuthConfigInfo)) {
            return false;
        }
        AuthConfigInfo that = (AuthConfigInfo) other;
        return Objects.equal(authConfigId, that.authConfigId)
                && Objects.equal(passwordExpirationEnabled, that.passwordExpirationEnabled)
                && Objects.equal(passwordExpiration, that.passwordExpiration)
                && Objects.equal(lastModified, that.lastModified);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(authConfigId, passwordExpirationEnabled, passwordExpiration, lastModified);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(AuthConfigInfo.class)
                .add("authConfigId", authConfigId)
                .add("lastModified", lastModified)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(AuthConfigInfo copy) {
        return new Builder(copy);
    }

    /**
     * Identity is the database key.
     */
    @Override
    public Operation<AuthConfigInfo> identity() {
        return Field.AUTH_CONFIG_ID.isEqualTo(authConfigId);
    }

    /**
     * A detached copy of the key, the column values and the references to related entities, taken before
     * changes. The collections are left null: the shadow is read, never changed.
     */
    @Override
    public AuthConfigInfo shadow() {
        AuthConfigInfo shadow = new AuthConfigInfo();
        shadow.authConfigId = authConfigId;
        shadow.passwordExpirationEnabled = passwordExpirationEnabled;
        shadow.passwordExpiration = passwordExpiration;
        shadow.lastModified = lastModified;
        return shadow;
    }

    @Override
    public AuthConfigInfo merge(EntityBase that) {
        Preconditions.checkArgument(that instanceof AuthConfigInfo);
        return merge((AuthConfigInfo) that);
    }

    public AuthConfigInfo merge(AuthConfigInfo that) {
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Copies the listed fields of that entity through the setters, so the changed ones count as modified. The key
     * and the collections are never copied.
     */
    public AuthConfigInfo merge(AuthConfigInfo that, Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.PASSWORD_EXPIRATION_ENABLED)) {
            setPasswordExpirationEnabled(that.passwordExpirationEnabled);
        }
        if (fieldsToMerge.contains(Field.PASSWORD_EXPIRATION)) {
            setPasswordExpiration(that.passwordExpiration);
        }
        if (fieldsToMerge.contains(Field.LAST_MODIFIED)) {
            setLastModified(that.lastModified);
        }
        return this;
    }
}
