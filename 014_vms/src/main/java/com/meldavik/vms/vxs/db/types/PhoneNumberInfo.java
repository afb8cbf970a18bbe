/*
 * Maps the user_phone_number table to a JPA entity holding a phone type, the number text and the
 * owning user. The public constructor rejects a null type, number or user, and Builder gathers the
 * same four values before calling it, while the setters change a loaded entity in place. Field
 * describes each property with its type, optional flag and getter, and identity uses
 * USER_PHONE_NUMBER_ID to build a lookup Operation.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.serenity.types.PhoneTypeEnum;
import com.meldavik.vms.util.expressions.Operation;

import java.util.Optional;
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

@Entity
@Table(name = "user_phone_number")
public class PhoneNumberInfo extends EntityBase {

    /**
     * Key from the user_phone_number_user_phone_number_id_seq sequence, one sequence call per
     * insert; the column is user_phone_number_id, while the Java property and the Field name are
     * phoneNumberId.
     */
    @Id
    @SequenceGenerator(name = "user_phone_number_user_phone_number_id_seq", sequenceName = "user_phone_number_user_phone_number_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "user_phone_number_user_phone_number_id_seq")
    @Column(name = "user_phone_number_id")
    private Long phoneNumberId;
    /**
     * Saved as the constant's name rather than its ordinal.
     */
    @Enumerated(EnumType.STRING)
    private PhoneTypeEnum type;
    private String number;
    /**
     * Owning user through the user_id column, fetched eagerly with each phone number.
     */
    @JoinColumn(name = "user_id")
    @ManyToOne(fetch = FetchType.EAGER)
    private UserInfo user;

    /**
     * Typesafe enumeration of fields in {@link PhoneNumberInfo}
     */
    @SuppressWarnings("unused")
    public enum Field implements DbField<PhoneNumberInfo> {
        /**
         * Only the key is marked optional; the constant's name follows the column, but its
         * property name is phoneNumberId.
         */
        USER_PHONE_NUMBER_ID("phoneNumberId", Long.class, true, PhoneNumberInfo::getPhoneNumberId),
        TYPE("type", PhoneTypeEnum.class, false, PhoneNumberInfo::getType),
        NUMBER("number", String.class, false, PhoneNumberInfo::getNumber),
        USER("user", UserInfo.class, false, PhoneNumberInfo::getUser);

        private final String name;
        private final Class<?> type;
        private final Function<PhoneNumberInfo, Object> accessor;
        private final boolean optional;

        Field(String name, Class<?> type, boolean optional, Function<PhoneNumberInfo, Object> accessor) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.accessor = accessor;
        }

        public String getName() { return name; }

        @Override
        public Class<?> getType() { return type; }

        @Override
        public boolean isOptional() { return optional; }

        @Override
        public Class<PhoneNumberInfo> getEntityClass() { return PhoneNumberInfo.class; }
        
        public Function<PhoneNumberInfo, Object> getAccessor() { return accessor; }
    }

    /**
     * For JPA only; every field stays null until the row is loaded.
     */
    protected PhoneNumberInfo() { }

    /**
     * Only phoneNumberId may be null, as for a number not yet saved; a null type, number or user
     * throws NullPointerException naming the field.
     */
    public PhoneNumberInfo(Long phoneNumberId, PhoneTypeEnum type, String number, UserInfo user) {
        this.phoneNumberId = phoneNumberId;

        Preconditions.checkNotNull(type, "type (PhoneTypeEnum) is a required field");
        this.type = type;

        Preconditions.checkNotNull(number, "number (String) is a required field");
        this.number = number;

        Preconditions.checkNotNull(user, "user (UserInfo) is a required field");
        this.user = user;
    }

    public Optional<Long> getPhoneNumberId() { return Optional.ofNullable(phoneNumberId); }

    public PhoneTypeEnum getType() { return type; }

    public String getNumber() { return number; }

    public UserInfo getUser() { return user; }

    public PhoneNumberInfo setPhoneNumberId(Long phoneNumberId) {
        this.phoneNumberId = phoneNumberId;
        return this;
    }

    /**
     * Setters skip the constructor's null checks.
     */
    public PhoneNumberInfo setType(PhoneTypeEnum type) {
        this.type = type;
        return this;
    }

    public PhoneNumberInfo setNumber(String number) {
        this.number = number;
        return this;
    }

    public PhoneNumberInfo setUser(UserInfo user) {
        this.user = user;
        return this;
    }

    public static class Builder {
        private Long phoneNumberId;
        private PhoneTypeEnum type;
        private String number;
        private UserInfo user;

        public Builder() { }

        /**
         * Copies all four values, unwrapping the Optional key back to null; the UserInfo object is
         * shared, not copied.
         */
        public Builder(PhoneNumberInfo original) {
            this.phoneNumberId = original.getPhoneNumberId().orElse(null);
            this.type = original.getType();
            this.number = original.getNumber();
            this.user = original.getUser();
        }

        public Builder phoneNumberId(Long phoneNumberId) {
            this.phoneNumberId = phoneNumberId;
            return this;
        }

        public Builder type(PhoneTypeEnum type) {
            this.type = type;
            return this;
        }

        public Builder number(String number) {
            this.number = number;
            return this;
        }

        public Builder user(UserInfo user) {
            this.user = user;
            return this;
        }

        /**
         * Validation happens only here, so a Builder missing type, number or user fails at build.
         */
        public PhoneNumberInfo build() {
            return new PhoneNumberInfo(
                    phoneNumberId,
                    type,
                    number,
                    user
            );
        }
    }

    /**
     * Leaves out user, so two entries with the same key, type and number are equal even for
     * different users; hashCode agrees by using the same three fields.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PhoneNumberInfo)) return false;
        final PhoneNumberInfo that = (PhoneNumberInfo) other;

        return Objects.equal(this.phoneNumberId, that.phoneNumberId) &&
                Objects.equal(this.type, that.type) &&
                Objects.equal(this.number, that.number);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
                this.phoneNumberId,
                this.type,
                this.number
        );
    }

    /**
     * Omits user and any null field, such as an unsaved key.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(PhoneNumberInfo.class)
                .add("phoneNumberId", this.phoneNumberId)
                .add("type", this.type)
                .add("number", this.number)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(PhoneNumberInfo copy) {
        return new Builder(copy);
    }
    
    /**
     * The raw cast gives Operation<PhoneNumberInfo> from the key's isEqualTo; an unsaved entity
     * compares against null.
     */
    @Override
    public Operation<PhoneNumberInfo> identity() {
        return (Operation) Field.USER_PHONE_NUMBER_ID.isEqualTo(this.phoneNumberId);
    }

}
