/*
 * Maps one row of the smtp table: sender address, host, credentials, port, timeout, two required
 * flags and a required lastModified time stored through DateTimeConverter. Getters wrap nullable
 * values in Optional. smtps, validateCert and lastModified, which the constructor requires, come
 * back unwrapped. Every setter passes the old and new value to modified before assigning. Builder
 * supplies defaults for the three required values, so build succeeds when only optional values are
 * set. shadow copies everything but the key, and merge copies chosen fields from another instance
 * through the setters. Field lists each column with its getter and setter for generic access.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.network.Host;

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

@Entity
@Table(name = "smtp")
@BatchSize(size = 555)
public class SmtpConfigInfo extends EntityBase {

    /**
     * allocationSize=1 draws each key directly from the database sequence, one value per insert.
     */
    @Id
    @SequenceGenerator(name="smtp_smtp_id_seq", sequenceName="smtp_smtp_id_seq", allocationSize=1)
    @GeneratedValue(strategy= GenerationType.SEQUENCE, generator="smtp_smtp_id_seq")
    @Column(name = "smtp_id")
    private Long smtpId;

    /**
     * The Java field from is stored in the mail_from column, and Field.MAIL_FROM keeps the Java
     * name "from".
     */
    @Column(name = "mail_from")
    private String from;

    private Host host;
    private String password;
    private Integer port;
    private Integer timeout;

    @Column(name = "smtps")
    private Boolean smtps;

    @Column(name = "validate_cert")
    private Boolean validateCert;

    private String username;

    @Column(name = "last_modified")
    @Convert(converter = DateTimeConverter.class)
    private DateTime lastModified;

    /**
     * The optional flag is false for exactly three entries, SMTPS, VALIDATE_CERT and
     * LAST_MODIFIED, which are the values the constructor rejects as null. Every entry has a
     * setter, and none is a join.
     */
    public static enum Field implements DbField<SmtpConfigInfo> {
        SMTP_ID("smtpId", Long.class, true, false, SmtpConfigInfo::getSmtpId, SmtpConfigInfo::setSmtpId),
        MAIL_FROM("from", String.class, true, false, SmtpConfigInfo::getFrom, SmtpConfigInfo::setFrom),
        HOST("host", Host.class, true, false, SmtpConfigInfo::getHost, SmtpConfigInfo::setHost),
        PASSWORD("password", String.class, true, false, SmtpConfigInfo::getPassword, SmtpConfigInfo::setPassword),
        PORT("port", Integer.class, true, false, SmtpConfigInfo::getPort, SmtpConfigInfo::setPort),
        TIMEOUT("timeout", Integer.class, true, false, SmtpConfigInfo::getTimeout, SmtpConfigInfo::setTimeout),
        SMTPS("smtps", Boolean.class, false, false, SmtpConfigInfo::isSmtps, SmtpConfigInfo::setSmtps),
        VALIDATE_CERT("validateCert", Boolean.class, false, false, SmtpConfigInfo::isValidateCert, SmtpConfigInfo::setValidateCert),
        USERNAME("username", String.class, true, false, SmtpConfigInfo::getUsername, SmtpConfigInfo::setUsername),
        LAST_MODIFIED("lastModified", DateTime.class, false, false, SmtpConfigInfo::getLastModified, SmtpConfigInfo::setLastModified);

        private final String name;
        private final Class<?> type;
        private final Function<SmtpConfigInfo, Object> accessor;
        private final BiConsumer<SmtpConfigInfo, Object> setter;
        private final boolean optional, isJoin;

        /**
         * The unchecked cast erases V to Object, so a value of the wrong type passed to the setter
         * fails only when it runs, with a ClassCastException.
         */
        private <V> Field(String name, Class<?> type, boolean optional, boolean isJoin, Function<SmtpConfigInfo, Object> accessor, BiConsumer<SmtpConfigInfo, V> modifier) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<SmtpConfigInfo, Object>)modifier;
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
        public Class<SmtpConfigInfo> getEntityClass() {
            return SmtpConfigInfo.class;
        }

        public Function<SmtpConfigInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<SmtpConfigInfo, Object> getSetter() {
            return setter;
        }
    }

    protected SmtpConfigInfo() {
    }

    /**
     * Only smtps, validateCert and lastModified are checked, in that order. The first null among
     * them throws NullPointerException naming the field. All other arguments may be null.
     */
    public SmtpConfigInfo(Long smtpId, String from, Host host, String password, Integer port, Integer timeout, Boolean smtps, Boolean validateCert, String username, DateTime lastModified) {
        this.smtpId = smtpId;
        this.from = from;
        this.host = host;
        this.password = password;
        this.port = port;
        this.timeout = timeout;
        Preconditions.checkNotNull(smtps, "smtps (Boolean) is a required field");
        this.smtps = smtps;
        Preconditions.checkNotNull(validateCert, "validateCert (Boolean) is a required field");
        this.validateCert = validateCert;
        this.username = username;
        Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
        this.lastModified = lastModified;
    }

    /**
     * The getters wrap each nullable field in Optional, so an unset value comes back as
     * Optional.empty() rather than null.
     */
    public Optional<Long> getSmtpId() {
        return Optional.ofNullable(smtpId);
    }

    public Optional<String> getFrom() {
        return Optional.ofNullable(from);
    }

    public Optional<Host> getHost() {
        return Optional.ofNullable(host);
    }

    public Optional<String> getPassword() {
        return Optional.ofNullable(password);
    }

    public Optional<Integer> getPort() {
        return Optional.ofNullable(port);
    }

    public Optional<Integer> getTimeout() {
        return Optional.ofNullable(timeout);
    }

    /**
     * This returns the Boolean unwrapped. It is non-null after construction and becomes null only
     * if setSmtps(null) is called.
     */
    public Boolean isSmtps() {
        return smtps;
    }

    public Boolean isValidateCert() {
        return validateCert;
    }

    public Optional<String> getUsername() {
        return Optional.ofNullable(username);
    }

    public DateTime getLastModified() {
        return lastModified;
    }

    /**
     * The setters call modified with the old value before the assignment, because after it that
     * value is lost.
     */
    public SmtpConfigInfo setSmtpId(Long smtpId) {
        modified(this.smtpId, smtpId, Field.SMTP_ID);
        this.smtpId = smtpId;
        return this;
    }

    public SmtpConfigInfo setFrom(String from) {
        modified(this.from, from, Field.MAIL_FROM);
        this.from = from;
        return this;
    }

    public SmtpConfigInfo setHost(Host host) {
        modified(this.host, host, Field.HOST);
        this.host = host;
        return this;
    }

    public SmtpConfigInfo setPassword(String password) {
        modified(this.password, password, Field.PASSWORD);
        this.password = password;
        return this;
    }

    public SmtpConfigInfo setPort(Integer port) {
        modified(this.port, port, Field.PORT);
        this.port = port;
        return this;
    }

    public SmtpConfigInfo setTimeout(Integer timeout) {
        modified(this.timeout, timeout, Field.TIMEOUT);
        this.timeout = timeout;
        return this;
    }

    public SmtpConfigInfo setSmtps(Boolean smtps) {
        modified(this.smtps, smtps, Field.SMTPS);
        this.smtps = smtps;
        return this;
    }

    public SmtpConfigInfo setValidateCert(Boolean validateCert) {
        modified(this.validateCert, validateCert, Field.VALIDATE_CERT);
        this.validateCert = validateCert;
        return this;
    }

    public SmtpConfigInfo setUsername(String username) {
        modified(this.username, username, Field.USERNAME);
        this.username = username;
        return this;
    }

    /**
     * This is the only setter that overrides a base-class method. The others exist only on this
     * class.
     */
    @Override
    public SmtpConfigInfo setLastModified(DateTime lastModified) {
        modified(this.lastModified, lastModified, Field.LAST_MODIFIED);
        this.lastModified = lastModified;
        return this;
    }

    public static class Builder {

        private Long smtpId;
        private String from;
        private Host host;
        private String password;
        private Integer port;
        private Integer timeout;
        /**
         * FALSE defaults for both flags let build pass the constructor's null checks when the
         * caller never sets them.
         */
        private Boolean smtps = Boolean.FALSE;
        private Boolean validateCert = Boolean.FALSE;
        private String username;
        /**
         * DateTime.now() runs when the builder is created, not at build time. A builder made at
         * 10:00 and built at 10:05 stamps 10:00.
         */
        private DateTime lastModified = DateTime.now();

        public Builder() {
        }

        /**
         * Each Optional is turned back into a nullable value. A copy built right away from this
         * builder therefore equals the original field by field.
         */
        public Builder(SmtpConfigInfo original) {
            this.smtpId = original.getSmtpId().orElse(null);
            this.from = original.getFrom().orElse(null);
            this.host = original.getHost().orElse(null);
            this.password = original.getPassword().orElse(null);
            this.port = original.getPort().orElse(null);
            this.timeout = original.getTimeout().orElse(null);
            this.smtps = original.isSmtps();
            this.validateCert = original.isValidateCert();
            this.username = original.getUsername().orElse(null);
            this.lastModified = original.getLastModified();
        }

        public Builder smtpId(Long smtpId) {
            this.smtpId = smtpId;
            return this;
        }

        public Builder from(String from) {
            this.from = from;
            return this;
        }

        public Builder host(Host host) {
            this.host = host;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public Builder port(Integer port) {
            this.port = port;
            return this;
        }

        public Builder timeout(Integer timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder smtps(Boolean smtps) {
            this.smtps = smtps;
            return this;
        }

        public Builder validateCert(Boolean validateCert) {
            this.validateCert = validateCert;
            return this;
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        /**
         * If smtps, validateCert or lastModified was set to null on the builder, the constructor
         * throws NullPointerException.
         */
        public SmtpConfigInfo build() {
            return new SmtpConfigInfo(smtpId, from, host, password, port, timeout, smtps, validateCert, username, lastModified);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SmtpConfigInfo)) {
            return false;
        }

        SmtpConfigInfo that = (SmtpConfigInfo)other;
        // password and lastModified also count toward equality. Two configs that differ only in
        // lastModified are not equal.
        return Objects.equal(this.smtpId, that.smtpId)
            && Objects.equal(this.from, that.from)
            && Objects.equal(this.host, that.host)
            && Objects.equal(this.password, that.password)
            && Objects.equal(this.port, that.port)
            && Objects.equal(this.timeout, that.timeout)
            && Objects.equal(this.smtps, that.smtps)
            && Objects.equal(this.validateCert, that.validateCert)
            && Objects.equal(this.username, that.username)
            && Objects.equal(this.lastModified, that.lastModified);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(smtpId, from, host, password, port, timeout, smtps, validateCert, username, lastModified);
    }

    // the password is deliberately left out
    @Override
    public String toString() {
        // omitNullValues drops unset optional fields, so a fresh config with only flags and time
        // prints just smtps, validateCert and lastModified.
        return MoreObjects.toStringHelper(SmtpConfigInfo.class)
            .add("smtpId", smtpId)
            .add("from", from)
            .add("host", host)
            .add("port", port)
            .add("timeout", timeout)
            .add("smtps", smtps)
            .add("validateCert", validateCert)
            .add("username", username)
            .add("lastModified", lastModified)
            .omitNullValues()
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(SmtpConfigInfo copy) {
        return new Builder(copy);
    }

    @Override
    public Operation<SmtpConfigInfo> identity() {
        // Identity is smtpId alone. Before a key is assigned, null is passed to isEqualTo.
        return (Operation) Field.SMTP_ID.isEqualTo(smtpId);
    }

    @Override
    public SmtpConfigInfo shadow() {
        // The protected constructor skips the null checks. The shadow keeps this instance's
        // lastModified instead of taking a new time, and its key is null.
        SmtpConfigInfo shadow = new SmtpConfigInfo();
        shadow.smtpId = null;
        shadow.from = this.from;
        shadow.host = this.host;
        shadow.password = this.password;
        shadow.port = this.port;
        shadow.timeout = this.timeout;
        shadow.smtps = this.smtps;
        shadow.validateCert = this.validateCert;
        shadow.username = this.username;
        shadow.lastModified = this.lastModified;
        return shadow;
    }

    @Override
    public SmtpConfigInfo merge(EntityBase that) {
        // A null argument or a different entity type throws IllegalArgumentException.
        Preconditions.checkArgument(that instanceof SmtpConfigInfo);
        return merge((SmtpConfigInfo)that);
    }

    public SmtpConfigInfo merge(SmtpConfigInfo that) {
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * SMTP_ID is never tested, so the key is never overwritten. Example: {PORT, SMTP_ID} changes
     * only the port, with one setter call and therefore one modified report.
     */
    public SmtpConfigInfo merge(SmtpConfigInfo that, Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.MAIL_FROM)) {
            this.setFrom(that.from);
        }
        if (fieldsToMerge.contains(Field.HOST)) {
            this.setHost(that.host);
        }
        if (fieldsToMerge.contains(Field.PASSWORD)) {
            this.setPassword(that.password);
        }
        if (fieldsToMerge.contains(Field.PORT)) {
            this.setPort(that.port);
        }
        if (fieldsToMerge.contains(Field.TIMEOUT)) {
            this.setTimeout(that.timeout);
        }
        if (fieldsToMerge.contains(Field.SMTPS)) {
            this.setSmtps(that.smtps);
        }
        if (fieldsToMerge.contains(Field.VALIDATE_CERT)) {
            this.setValidateCert(that.validateCert);
        }
        if (fieldsToMerge.contains(Field.USERNAME)) {
            this.setUsername(that.username);
        }
        // The other instance's timestamp is copied as it is, so a full merge leaves this
        // instance's lastModified equal to that one's rather than the current time.
        if (fieldsToMerge.contains(Field.LAST_MODIFIED)) {
            this.setLastModified(that.lastModified);
        }
        return this;
    }
}
