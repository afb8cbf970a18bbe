/*
 * Maps one row of the credential table to a JPA entity holding a username, an optional password
 * and password key, and a one-to-one link to a DeviceInfo. The nested Field enum describes each
 * persisted property by name, type, optional and join flags, and a getter and setter pair, so
 * generic code can read and write properties and build conditions such as identity(). Setters
 * report each change to modified() before overwriting the value, and merge() routes copied values
 * through those setters, while shadow() writes a raw copy with no change tracking. New instances
 * come from the constructor or the Builder, and both insist that device and username are present.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.util.expressions.Operation;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;

/**
 * Stored type CredentialInfo.
 */
@Entity
@Table(name = "credential")
@BatchSize(size = 555)
public class CredentialInfo extends EntityBase {

    /**
     * credentialId stays null until the provider fills it from the sequence on insert;
     * allocationSize 1 makes each new row take exactly one sequence value.
     */
    @Id
    @SequenceGenerator(name = "credential_credential_id_seq", sequenceName = "credential_credential_id_seq",
    allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "credential_credential_id_seq")
    @Column(name="credential_id")
    private Long credentialId;

    /**
     * Joined through the device_id column; no fetch type is given, so the JPA default for
     * one-to-one, eager loading, applies.
     */
    @JoinColumn(name = "device_id")
    @OneToOne
    private DeviceInfo device;

    private String password;

    private String username;

    @Column(name="password_key")
    private String passwordKey;

    /**
     * The optional flags match the constructor: the two false ones, DEVICE and USERNAME, are
     * exactly the fields it checks for null, and DEVICE is the only join, pointing at a related
     * entity rather than a column value.
     */
    public enum Field implements DbField<CredentialInfo> {
        CREDENTIAL_ID("credentialId", Long.class, true, false, CredentialInfo::getCredentialId, CredentialInfo::setCredentialId),
        DEVICE("device", DeviceInfo.class, false, true, CredentialInfo::getDevice, CredentialInfo::setDevice),
        PASSWORD("password", String.class, true, false, CredentialInfo::getPassword, CredentialInfo::setPassword),
        USERNAME("username", String.class, false, false, CredentialInfo::getUsername, CredentialInfo::setUsername),
        PASSWORD_KEY("passwordKey", String.class, true, false, CredentialInfo::getPasswordKey, CredentialInfo::setPasswordKey);

        private final String name;
        private final Class<?> type;
        private final Function<CredentialInfo, Object> accessor;
        private final BiConsumer<CredentialInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        /**
         * Fields without a setter (the collections, changed through the add/remove/set methods) pass null.
         * The setter cast is unchecked: a value of another type fails when the setter runs.
         */
        @SuppressWarnings("unchecked")
        private <V> Field(String name, Class<?> type, boolean optional, boolean isJoin,
                Function<CredentialInfo, Object> accessor, BiConsumer<CredentialInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<CredentialInfo, Object>) setter;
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
        public Class<CredentialInfo> getEntityClass() {
            return CredentialInfo.class;
        }

        @Override
        public Function<CredentialInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<CredentialInfo, Object> getSetter() {
            return setter;
        }
    }

    /**
     * For the persistence provider and shadow(): every field starts null.
     */
    protected CredentialInfo() {
    }

    /**
     * Every argument but the optional ones (credentialId, password, passwordKey) must be non-null, or a NullPointerException names it.
     * Collections are kept as passed, not copied.
     */
    public CredentialInfo(Long credentialId, DeviceInfo device, String password, String username, String passwordKey) {
        this.credentialId = credentialId;
        // Only device and username are checked; a null credentialId is normal for a new row the
        // sequence has yet to number.
        Preconditions.checkNotNull(device, "device (DeviceInfo) is a required field");
        this.device = device;
        this.password = password;
        Preconditions.checkNotNull(username, "username (String) is a required field");
        this.username = username;
        this.passwordKey = passwordKey;
    }

    /**
     * The key and the two optional strings come back as Optional, empty while null; device and
     * username are returned bare since the constructor requires them.
     */
    public Optional<Long> getCredentialId() {
        return Optional.ofNullable(credentialId);
    }

    public DeviceInfo getDevice() {
        return device;
    }

    public Optional<String> getPassword() {
        return Optional.ofNullable(password);
    }

    public String getUsername() {
        return username;
    }

    public Optional<String> getPasswordKey() {
        return Optional.ofNullable(passwordKey);
    }

    /**
     * Each setter passes the old value, the new one and its Field to modified() before assigning,
     * so that call must come first or it would see the new value twice; the setters do not repeat
     * the constructor's null checks.
     */
    public CredentialInfo setCredentialId(Long credentialId) {
        modified(this.credentialId, credentialId, Field.CREDENTIAL_ID);
        this.credentialId = credentialId;
        return this;
    }

    public CredentialInfo setDevice(DeviceInfo device) {
        modified(this.device, device, Field.DEVICE);
        this.device = device;
        return this;
    }

    public CredentialInfo setPassword(String password) {
        modified(this.password, password, Field.PASSWORD);
        this.password = password;
        return this;
    }

    public CredentialInfo setUsername(String username) {
        modified(this.username, username, Field.USERNAME);
        this.username = username;
        return this;
    }

    public CredentialInfo setPasswordKey(String passwordKey) {
        modified(this.passwordKey, passwordKey, Field.PASSWORD_KEY);
        this.passwordKey = passwordKey;
        return this;
    }

    /**
     * Collects values without any checks, so required fields may stay null until build() runs.
     */
    public static class Builder {
        private Long credentialId;
        private DeviceInfo device;
        private String password;
        private String username;
        private String passwordKey;

        public Builder() {
        }

        /**
         * Copies the original's values; its collections are copied element by element into this builder's own.
         */
        public Builder(CredentialInfo original) {
            // The Optional getters are unwrapped back to null so the builder holds the same raw
            // values as the original.
            credentialId = original.getCredentialId().orElse(null);
            device = original.device;
            password = original.getPassword().orElse(null);
            username = original.username;
            passwordKey = original.getPasswordKey().orElse(null);
        }

        public Builder credentialId(Long credentialId) {
            this.credentialId = credentialId;
            return this;
        }

        public Builder device(DeviceInfo device) {
            this.device = device;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public Builder passwordKey(String passwordKey) {
            this.passwordKey = passwordKey;
            return this;
        }

        /**
         * The builder's collections are handed to the entity. Throws NullPointerException when a required field is
         * missing.
         */
        public CredentialInfo build() {
            // For example builder().username("u").build() with no device throws
            // NullPointerException with the message "device (DeviceInfo) is a required field".
            return new CredentialInfo(credentialId, device, password, username, passwordKey);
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
        if (!(other instanceof CredentialInfo)) {
            return false;
        }
        CredentialInfo that = (CredentialInfo) other;
        // Device is not compared, so two credentials with the same key and strings but different
        // devices are equal.
        return Objects.equal(credentialId, that.credentialId)
                && Objects.equal(password, that.password)
                && Objects.equal(username, that.username)
                && Objects.equal(passwordKey, that.passwordKey);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields equals() compares, so equal credentials get equal hashes.
        return Objects.hashCode(credentialId, password, username, passwordKey);
    }

    @Override
    public String toString() {
        // Only credentialId and username are printed; with a null credentialId and username
        // "admin", omitNullValues yields CredentialInfo{username=admin}.
        return MoreObjects.toStringHelper(CredentialInfo.class)
                .add("credentialId", credentialId)
                .add("username", username)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(CredentialInfo copy) {
        return new Builder(copy);
    }

    /**
     * Identity is the database key.
     */
    @Override
    public Operation<CredentialInfo> identity() {
        return Field.CREDENTIAL_ID.isEqualTo(credentialId);
    }

    /**
     * A detached copy of the key, the column values and the references to related entities, taken before
     * changes. The collections are left null: the shadow is read, never changed.
     */
    @Override
    public CredentialInfo shadow() {
        // Built with the no-argument constructor and filled by direct field writes, which skips
        // both the required-field checks and modified().
        CredentialInfo shadow = new CredentialInfo();
        shadow.credentialId = credentialId;
        shadow.device = device;
        shadow.password = password;
        shadow.username = username;
        shadow.passwordKey = passwordKey;
        return shadow;
    }

    @Override
    public CredentialInfo merge(EntityBase that) {
        // Anything that is not a CredentialInfo, null included, fails with
        // IllegalArgumentException before the cast.
        Preconditions.checkArgument(that instanceof CredentialInfo);
        return merge((CredentialInfo) that);
    }

    public CredentialInfo merge(CredentialInfo that) {
        // Passes every Field constant, so each of the four copyable fields is taken from that.
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Copies the listed fields of that entity through the setters, so the changed ones count as modified. The key
     * and the collections are never copied.
     */
    public CredentialInfo merge(CredentialInfo that, Set<Field> fieldsToMerge) {
        // Each field is copied only when its constant is in the set; for example {USERNAME} copies
        // username and leaves device, password and passwordKey as they were.
        if (fieldsToMerge.contains(Field.DEVICE)) {
            setDevice(that.device);
        }
        if (fieldsToMerge.contains(Field.PASSWORD)) {
            setPassword(that.password);
        }
        if (fieldsToMerge.contains(Field.USERNAME)) {
            setUsername(that.username);
        }
        if (fieldsToMerge.contains(Field.PASSWORD_KEY)) {
            setPasswordKey(that.passwordKey);
        }
        return this;
    }
}
