/*
 * Maps one row of the twilio table to a JPA entity holding an account SID, an auth token, an
 * enabled flag, a sender value and a last-modified time. The nested Field enum pairs each property
 * with its name, type, optional flag, getter and setter, so generic code can read and write
 * properties by constant. Every setter, and merge through them, uses these constants to tell the
 * inherited modified method which property changed. Instances come from the ORM's no-argument
 * constructor, the validating full constructor, or the Builder, which fills lastModified with the
 * current time unless it is set.
 */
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
 * Entity mapped to the twilio table.
 */
@Entity
@Table(
        name = "twilio"
)
@BatchSize(size = 555)
public class TwilioConfigInfo extends EntityBase {

    /**
     * Primary key drawn from twilio_twilio_id_seq; allocationSize 1 makes each insert take the
     * next single sequence value. It can be null before the row is persisted, which is why
     * getTwilioId returns an Optional.
     */
    @Id
    @SequenceGenerator(
            name = "twilio_twilio_id_seq",
            sequenceName = "twilio_twilio_id_seq",
            allocationSize = 1
    )
    @GeneratedValue(
            strategy = GenerationType.SEQUENCE,
            generator = "twilio_twilio_id_seq"
    )
    @Column(
            name = "twilio_id"
    )
    private Long twilioId;

    @Column(
            name = "account_sid"
    )
    private String accountSid;

    @Column(
            name = "auth_token"
    )
    private String authToken;

    private Boolean enabled;

    @Column(
            name = "msg_from"
    )
    private String msgFrom;

    /**
     * Read and written through DateTimeConverter; the full constructor requires it to be non-null.
     */
    @Column(
            name = "last_modified"
    )
    @Convert(
            converter = DateTimeConverter.class
    )
    private DateTime lastModified;

    /**
     * The optional flag is true for exactly the four properties whose getters return Optional and
     * false for enabled and lastModified, the two the constructor requires; isJoin is false for
     * all six.
     */
    public enum Field implements DbField<TwilioConfigInfo> {
        TWILIO_ID("twilioId", Long.class, true, false,
                TwilioConfigInfo::getTwilioId,
                TwilioConfigInfo::setTwilioId),
        ACCOUNT_SID("accountSid", String.class, true, false,
                TwilioConfigInfo::getAccountSid,
                TwilioConfigInfo::setAccountSid),
        AUTH_TOKEN("authToken", String.class, true, false,
                TwilioConfigInfo::getAuthToken,
                TwilioConfigInfo::setAuthToken),
        ENABLED("enabled", Boolean.class, false, false,
                TwilioConfigInfo::isEnabled,
                TwilioConfigInfo::setEnabled),
        MSG_FROM("msgFrom", String.class, true, false,
                TwilioConfigInfo::getMsgFrom,
                TwilioConfigInfo::setMsgFrom),
        LAST_MODIFIED("lastModified", DateTime.class, false, false,
                TwilioConfigInfo::getLastModified,
                TwilioConfigInfo::setLastModified),;

        private final String name;
        private final Class<?> type;
        private final Function<TwilioConfigInfo, Object> accessor;
        private final BiConsumer<TwilioConfigInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        <V> Field(String name, Class<?> type, boolean optional, boolean isJoin, Function<TwilioConfigInfo, Object> accessor, BiConsumer<TwilioConfigInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            // The setter's value type V is widened to Object below, so a caller of getSetter must
            // pass a value of the field's declared type or the method reference throws
            // ClassCastException.
            this.accessor = accessor;
            //noinspection unchecked
            this.setter = (BiConsumer<TwilioConfigInfo, Object>)setter;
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
        public Class<TwilioConfigInfo> getEntityClass() {
            return TwilioConfigInfo.class;
        }

        /**
         * The accessor is the entity's getter, so for the four optional fields it yields an
         * Optional rather than the raw value.
         */
        public Function<TwilioConfigInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<TwilioConfigInfo, Object> getSetter() {
            return setter;
        }
    }

    /**
     * Used by the ORM and by shadow(); it skips the constructor's null checks, so all fields start
     * as null.
     */
    @SuppressWarnings("unused")  // Helper for ORM framework
    protected TwilioConfigInfo() {
        // Default constructor for ORM.
    }

    /**
     * Full constructor, used by the Builder.
     *
     * @param twilioId Long.
     * @param accountSid String.
     * @param authToken String.
     * @param enabled Boolean.
     * @param msgFrom String.
     * @param lastModified DateTime.
     */
    public TwilioConfigInfo(
            Long twilioId,
            String accountSid,
            String authToken,
            Boolean enabled,
            String msgFrom,
            DateTime lastModified
    ) {
        this.twilioId = twilioId;
        this.accountSid = accountSid;
        this.authToken = authToken;
        // A null enabled or lastModified throws NullPointerException with the given message; the
        // Builder relies on this, since enabled has no default there.
        Preconditions.checkNotNull(enabled, "enabled (Boolean) is a required field");
        this.enabled = enabled;
        this.msgFrom = msgFrom;
        Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
        this.lastModified = lastModified;
    }

    public Optional<Long> getTwilioId() {
        return Optional.ofNullable(twilioId);
    }

    public Optional<String> getAccountSid() {
        return Optional.ofNullable(accountSid);
    }

    public Optional<String> getAuthToken() {
        return Optional.ofNullable(authToken);
    }

    /**
     * Returned unwrapped because the constructor requires it, though setEnabled(null) is not
     * checked and can still leave it null.
     */
    public Boolean isEnabled() {
        return enabled;
    }

    public Optional<String> getMsgFrom() {
        return Optional.ofNullable(msgFrom);
    }

    public DateTime getLastModified() {
        return lastModified;
    }

    /**
     * Each setter passes the old value, the new value and its Field to the inherited modified
     * method before assigning, so the old value is still in place at that call; setters return
     * this for chaining.
     */
    public TwilioConfigInfo setTwilioId(Long twilioId) {
        modified(this.twilioId, twilioId, Field.TWILIO_ID);
        this.twilioId = twilioId;
        return this;
    }

    public TwilioConfigInfo setAccountSid(String accountSid) {
        modified(this.accountSid, accountSid, Field.ACCOUNT_SID);
        this.accountSid = accountSid;
        return this;
    }

    public TwilioConfigInfo setAuthToken(String authToken) {
        modified(this.authToken, authToken, Field.AUTH_TOKEN);
        this.authToken = authToken;
        return this;
    }

    public TwilioConfigInfo setEnabled(Boolean enabled) {
        modified(this.enabled, enabled, Field.ENABLED);
        this.enabled = enabled;
        return this;
    }

    public TwilioConfigInfo setMsgFrom(String msgFrom) {
        modified(this.msgFrom, msgFrom, Field.MSG_FROM);
        this.msgFrom = msgFrom;
        return this;
    }

    /**
     * Overrides a setter declared on EntityBase, so it can be called through the base type, with
     * the same modified-then-assign order.
     */
    @Override
    public TwilioConfigInfo setLastModified(DateTime lastModified) {
        modified(this.lastModified, lastModified, Field.LAST_MODIFIED);
        this.lastModified = lastModified;
        return this;
    }

    /**
     * Builder to construct instances with many optional construction parameters.
     */
    public static class Builder {
        private Long twilioId;
        private String accountSid;
        private String authToken;
        private Boolean enabled;
        private String msgFrom;
        /**
         * Defaults to the time the Builder is created, not when build() runs; enabled has no
         * default, so build() throws unless enabled is given or copied.
         */
        private DateTime lastModified = DateTime.now();

        public Builder(){}

        /**
         * Copies every field including twilioId, so an unchanged copy builds an instance with the
         * same id; the Optionals are unwrapped back to null.
         */
        public Builder(TwilioConfigInfo original) {
            this.twilioId = original.getTwilioId().orElse(null);
            this.accountSid = original.getAccountSid().orElse(null);
            this.authToken = original.getAuthToken().orElse(null);
            this.enabled = original.isEnabled();
            this.msgFrom = original.getMsgFrom().orElse(null);
            this.lastModified = original.getLastModified();
        }

        public Builder twilioId(Long twilioId) {
            this.twilioId = twilioId;
            return this;
        }

        public Builder accountSid(String accountSid) {
            this.accountSid = accountSid;
            return this;
        }

        public Builder authToken(String authToken) {
            this.authToken = authToken;
            return this;
        }

        public Builder enabled(Boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder msgFrom(String msgFrom) {
            this.msgFrom = msgFrom;
            return this;
        }

        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        /**
         * Return the constructed {@code TwilioConfigInfo} instance.
         */
        public TwilioConfigInfo build() {
            // Goes through the validating constructor, so the enabled and lastModified checks
            // apply here too.
            return new TwilioConfigInfo(
            twilioId,
                    accountSid,
                    authToken,
                    enabled,
                    msgFrom,
                    lastModified);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TwilioConfigInfo)) {
            return false;
        }

        TwilioConfigInfo that = (TwilioConfigInfo) other;
        // All six fields count, including twilioId and lastModified, so two instances differing
        // only in modification time are unequal; hashCode uses the same six to stay consistent.
        return  Objects.equal(twilioId, that.twilioId)  &&
                 Objects.equal(accountSid, that.accountSid)  &&
                 Objects.equal(authToken, that.authToken)  &&
                 Objects.equal(enabled, that.enabled)  &&
                 Objects.equal(msgFrom, that.msgFrom)  &&
                 Objects.equal(lastModified, that.lastModified);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(twilioId, accountSid, authToken, enabled, msgFrom, lastModified);
    }

    @Override
    public String toString() {
        // authToken is not added, so it never appears in the text; omitNullValues drops null
        // fields, so an unsaved instance prints without twilioId.
        return MoreObjects.toStringHelper(TwilioConfigInfo.class)
                    .add("twilioId", twilioId)
                    .add("accountSid", accountSid)
                    .add("enabled", enabled)
                    .add("msgFrom", msgFrom)
                    .add("lastModified", lastModified)
                    .omitNullValues()
                    .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * copy must be non-null, since the Builder calls its getters.
     */
    public static Builder builder(TwilioConfigInfo copy) {
        return new Builder(copy);
    }

    @Override
    public Operation<TwilioConfigInfo> identity() {
        // Equality condition on the id column built from the current twilioId.
        return Field.TWILIO_ID.isEqualTo(twilioId);
    }

    @Override
    public TwilioConfigInfo shadow() {
        // Built with plain assignments rather than setters, so no modified calls are made and the
        // constructor's null checks do not run.
        TwilioConfigInfo shadow = new TwilioConfigInfo();
        // The id is cleared so the copy carries the configuration without the row identity.
        shadow.twilioId = null;
        shadow.accountSid = this.accountSid;
        shadow.authToken = this.authToken;
        shadow.enabled = this.enabled;
        shadow.msgFrom = this.msgFrom;
        shadow.lastModified = this.lastModified;
        return shadow;
    }

    @Override
    public TwilioConfigInfo merge(EntityBase that) {
        // Any other type, including null, fails the instanceof test and throws
        // IllegalArgumentException.
        Preconditions.checkArgument(that instanceof TwilioConfigInfo);
        return merge((TwilioConfigInfo) that);
    }

    public TwilioConfigInfo merge(TwilioConfigInfo that) {
        // All six constants are passed, but the overload below never copies twilioId.
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Copies the selected fields from that into this through the setters, so each goes through
     * modified; TWILIO_ID in the set is ignored. For example, EnumSet.of(Field.ENABLED) changes
     * only enabled, and a null there is copied as null.
     */
    public TwilioConfigInfo merge(TwilioConfigInfo that, Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.ACCOUNT_SID)) {
            this.setAccountSid(that.accountSid);
        }
        if (fieldsToMerge.contains(Field.AUTH_TOKEN)) {
            this.setAuthToken(that.authToken);
        }
        if (fieldsToMerge.contains(Field.ENABLED)) {
            this.setEnabled(that.enabled);
        }
        if (fieldsToMerge.contains(Field.MSG_FROM)) {
            this.setMsgFrom(that.msgFrom);
        }
        if (fieldsToMerge.contains(Field.LAST_MODIFIED)) {
            this.setLastModified(that.lastModified);
        }
        return this;
    }
}
