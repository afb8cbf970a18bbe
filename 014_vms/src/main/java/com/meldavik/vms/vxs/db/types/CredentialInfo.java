package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.util.expressions.Operation;

import java.util.Optional;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "credential")
public class CredentialInfo extends EntityBase {

    /**
     * allocationSize 1 makes each insert draw the next value straight from the database sequence
     * rather than from a block reserved in memory.
     */
    @Id
    @SequenceGenerator(name = "credential_credential_id_seq", sequenceName = "credential_credential_id_seq",
            allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "credential_credential_id_seq")
    @Column(name="credential_id")
    private Long credentialId;

    @JoinColumn(name = "device_id")
    @OneToOne
    private DeviceInfo device;

    private String password;

    private String username;

    @Column(name="password_key")
    private String passwordKey;

    /**
     * Each constant pairs the Java property name (not the column name) with its type and getter.
     * The optional flag mirrors which getters return Optional, so keep the two in step when adding
     * a field.
     */
    public static enum Field implements DbField<CredentialInfo> {
        CREDENTIAL_ID("credentialId", Long.class, true, CredentialInfo::getCredentialId),
        DEVICE("device", DeviceInfo.class, false, CredentialInfo::getDevice),
        PASSWORD("password", String.class, true, CredentialInfo::getPassword),
        USERNAME("username", String.class, false, CredentialInfo::getUsername),
        PASSWORD_KEY("passwordKey", String.class, true, CredentialInfo::getPasswordKey);

        private final String name;
        private final Class<?> type;
        private final Function<CredentialInfo, Object> accessor;
        private final boolean optional;

        Field(String name, Class<?> type, boolean optional,
                Function<CredentialInfo, Object> accessor) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.accessor = accessor;
        }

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
        public Class<CredentialInfo> getEntityClass() {
            return CredentialInfo.class;
        }

        public Function<CredentialInfo, Object> getAccessor() {
            return accessor;
        }
    }

    protected CredentialInfo() {
        // for JPA
    }

    public CredentialInfo(Long credentialId, DeviceInfo device, String password, String username,
            String passwordKey) {
        this.credentialId = credentialId;
        // Only device and username are required. Building without either throws
        // NullPointerException with the given message. The key, password and passwordKey may be
        // null and are exposed as Optional.
        this.device = Preconditions.checkNotNull(device, "device (DeviceInfo) is a required field");
        this.password = password;
        this.username = Preconditions.checkNotNull(username, "username (String) is a required field");
        this.passwordKey = passwordKey;
    }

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
     * Setters do not repeat the constructor's null checks; only construction enforces the required
     * fields.
     */
    public CredentialInfo setCredentialId(Long credentialId) {
        this.credentialId = credentialId;
        return this;
    }
    public CredentialInfo setDevice(DeviceInfo device) {
        this.device = device;
        return this;
    }
    public CredentialInfo setPassword(String password) {
        this.password = password;
        return this;
    }
    public CredentialInfo setUsername(String username) {
        this.username = username;
        return this;
    }
    public CredentialInfo setPasswordKey(String passwordKey) {
        this.passwordKey = passwordKey;
        return this;
    }

    public static class Builder {

        private Long credentialId;

        private DeviceInfo device;

        private String password;

        private String username;

        private String passwordKey;

        public Builder() {
            // builder starts with blank slate
        }

        /**
         * Unwraps the Optional getters back to nulls, so a build() from this copy carries the same
         * values, including an unset key. The device is the same shared reference, not a copy.
         */
        public Builder(CredentialInfo original) {
            this.credentialId = original.getCredentialId().orElse(null);
            this.device = original.getDevice();
            this.password = original.getPassword().orElse(null);
            this.username = original.getUsername();
            this.passwordKey = original.getPasswordKey().orElse(null);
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

        public CredentialInfo build() {
            CredentialInfo object = new CredentialInfo(credentialId, device, password, username, passwordKey);
            return object;
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CredentialInfo)) {
            return false;
        }

        CredentialInfo that = (CredentialInfo) other;
        // Equality and hashCode use the key and the three strings but not device, so two
        // credentials that differ only in device compare equal. Two unsaved credentials with the
        // same strings are also equal, because Objects.equal treats both null keys as a match.
        return
            Objects.equal(this.credentialId, that.credentialId) &&
            Objects.equal(this.password, that.password) &&
            Objects.equal(this.username, that.username) &&
            Objects.equal(this.passwordKey, that.passwordKey);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(credentialId, password, username, passwordKey);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(CredentialInfo.class)
                .add("credentialId", credentialId)
                .add("password", password)
                .add("username", username)
                .add("passwordKey", passwordKey)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(CredentialInfo copy) {
        return new Builder(copy);
    }

    @Override
    public Operation<CredentialInfo> identity() {
        // Rows are matched on the generated key alone, not on the other columns.
        return CredentialInfo.Field.CREDENTIAL_ID.isEqualTo(credentialId);
    }
}
