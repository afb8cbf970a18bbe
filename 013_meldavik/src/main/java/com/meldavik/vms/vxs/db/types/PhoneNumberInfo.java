/*
 * Maps one row of user_phone_number to a JPA entity that holds a generated id, a phone type, the
 * number text and the owning UserInfo. The nested Field enum describes each column by its name,
 * type, optional and join flags and a getter/setter pair, so generic code can read and write
 * properties by field. Every setter reports the old value, the new value and the Field to
 * modified() before it overwrites anything. merge, shadow and identity give the shared EntityBase
 * operations their per-entity meaning. Instances come from the checking constructor, usually
 * through Builder, while the protected no-arg constructor serves JPA and shadow().
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.serenity.types.PhoneTypeEnum;
import com.meldavik.vms.util.expressions.Operation;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;

@Entity
@Table(name = "user_phone_number")
@BatchSize(size = 555)
public class PhoneNumberInfo extends EntityBase {

    /**
     * Leaves every field null. JPA needs a no-argument constructor to materialise rows, and
     * shadow() uses it to start an empty copy without the public constructor's null checks.
     */
    protected PhoneNumberInfo(){}

    /**
     * Each constant binds a property name, its Java type, whether it may be absent, whether it
     * refers to another entity, and method references that read and write it on an instance.
     */
    public enum Field implements DbField<PhoneNumberInfo> {
        USER_PHONE_NUMBER_ID("phoneNumberId", Long.class, true, false, PhoneNumberInfo::getPhoneNumberId, PhoneNumberInfo::setPhoneNumberId),
        TYPE("type", PhoneTypeEnum.class, false, false, PhoneNumberInfo::getType, PhoneNumberInfo::setType),
        NUMBER("number", String.class, false, false, PhoneNumberInfo::getNumber, PhoneNumberInfo::setNumber),
        USER("user", UserInfo.class, false, true, PhoneNumberInfo::getUser, PhoneNumberInfo::setUser);

        private final String name;
        private final Class<?> type;
        private final Function<PhoneNumberInfo, Object> accessor;
        private final BiConsumer<PhoneNumberInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        /**
         * The generic V lets each constant pass a setter typed to its own property. The unchecked
         * cast stores them all as BiConsumer of Object, so a value of the wrong type is only
         * caught as a ClassCastException when the setter is applied.
         */
        @SuppressWarnings("unchecked")
        private <V> Field(String name, Class<?> type, boolean optional, boolean isJoin,
                      Function<PhoneNumberInfo, Object> accessor, BiConsumer<PhoneNumberInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<PhoneNumberInfo, Object>) setter;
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
        public Class<PhoneNumberInfo> getEntityClass() {
            return PhoneNumberInfo.class;
        }

        public Function<PhoneNumberInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<PhoneNumberInfo, Object> getSetter() {
            return setter;
        }
    }

    /**
     * Allocation size 1 makes each insert take the next value straight from the database sequence.
     * The field stays null on objects that have not yet been given an id.
     */
    @Id
    @SequenceGenerator(
        name="user_phone_number_user_phone_number_id_seq",
        sequenceName="user_phone_number_user_phone_number_id_seq",
        allocationSize=1
    )
    @GeneratedValue(
        strategy=GenerationType.SEQUENCE,
        generator="user_phone_number_user_phone_number_id_seq"
    )
    @Column(name="user_phone_number_id")
    private Long phoneNumberId;

    /**
     * Stored through Converters.PhoneTypeEnumConverter instead of JPA's default enum mapping.
     */
    @Convert(converter = Converters.PhoneTypeEnumConverter.class)
    private PhoneTypeEnum type;

    private String number;

    /**
     * Eagerly fetched over the user_id foreign key, so loading a phone number also loads its user.
     * BatchSize groups those loads when many rows are read.
     */
    @BatchSize(size = 555)
    @JoinColumn(name = "user_id")
    @ManyToOne(fetch = FetchType.EAGER)
    private UserInfo user;

    /**
     * Only the id may be null, because it is filled in on insert. A null type, number or user
     * throws NullPointerException with the given message. Fields are assigned directly, so
     * modified() is not called during construction.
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

    /**
     * Wrapped in Optional because the id is null until one is assigned.
     */
    public Optional<Long> getPhoneNumberId() {
        return Optional.ofNullable(phoneNumberId);
    }

    public PhoneTypeEnum getType() {
        return type;
    }

    public String getNumber() {
        return number;
    }

    public UserInfo getUser() {
        return user;
    }

    /**
     * Each setter passes the current value to modified() before replacing it, so the old value is
     * still available at that point. Setters do not repeat the constructor's null checks, and they
     * return this for chaining.
     */
    public PhoneNumberInfo setPhoneNumberId(Long phoneNumberId) {
        modified(this.phoneNumberId, phoneNumberId, Field.USER_PHONE_NUMBER_ID);
        this.phoneNumberId = phoneNumberId;
        return this;
    }

    public PhoneNumberInfo setType(PhoneTypeEnum type) {
        modified(this.type, type, Field.TYPE);
        this.type = type;
        return this;
    }

    public PhoneNumberInfo setNumber(String number) {
        modified(this.number, number, Field.NUMBER);
        this.number = number;
        return this;
    }

    public PhoneNumberInfo setUser(UserInfo user) {
        modified(this.user, user, Field.USER);
        this.user = user;
        return this;
    }

    /**
     * Collects values without validating them. build() hands them to the checking constructor, so
     * leaving type, number or user unset fails there with NullPointerException.
     */
    public static class Builder {

        private Long phoneNumberId;
        private PhoneTypeEnum type;
        private String number;
        private UserInfo user;

        public Builder() {}

        /**
         * Copies the original's values and shares the same UserInfo reference.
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

        public PhoneNumberInfo build() {
            return new PhoneNumberInfo(phoneNumberId, type, number, user);
        }
    }

    /**
     * Equality uses only id, type and number, and the user is ignored. Two numbers with the same
     * id, type and text but different users compare equal, and so do two unsaved ones whose ids
     * are both null.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PhoneNumberInfo)) {
            return false;
        }
        PhoneNumberInfo that = (PhoneNumberInfo) other;
        return Objects.equal(this.phoneNumberId, that.phoneNumberId)
                && Objects.equal(this.type, that.type)
                && Objects.equal(this.number, that.number);
    }

    /**
     * Hashes the same three fields as equals, so the two stay consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(phoneNumberId, type, number);
    }

    /**
     * Leaves out the user and any null field. For example, an unsaved number shows only its type
     * and number.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(PhoneNumberInfo.class)
                .add("phoneNumberId", phoneNumberId)
                .add("type", type)
                .add("number", number)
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
     * Builds an Operation that matches rows whose id equals this object's id. The raw cast adapts
     * the type returned by isEqualTo to Operation of PhoneNumberInfo.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public Operation<PhoneNumberInfo> identity() {
        return (Operation) Field.USER_PHONE_NUMBER_ID.isEqualTo(phoneNumberId);
    }

    /**
     * Copies the object with the id and user cleared and the type and number kept. It writes
     * fields directly, so modified() is not triggered on the shadow.
     */
    @Override
    public PhoneNumberInfo shadow() {
        PhoneNumberInfo shadow = new PhoneNumberInfo();
        shadow.phoneNumberId = null;
        shadow.type = this.type;
        shadow.number = this.number;
        shadow.user = null;
        return shadow;
    }

    /**
     * Rejects any argument that is not a PhoneNumberInfo, including null, with
     * IllegalArgumentException before delegating to the typed merge.
     */
    @Override
    public PhoneNumberInfo merge(EntityBase that) {
        Preconditions.checkArgument(that instanceof PhoneNumberInfo);
        return merge((PhoneNumberInfo) that);
    }

    public PhoneNumberInfo merge(PhoneNumberInfo that) {
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Only TYPE and NUMBER are acted on. USER_PHONE_NUMBER_ID and USER are ignored even when
     * present, so merging never changes the id or the owner. Values go through the setters, so
     * modified() sees each change. For example, a set holding only NUMBER copies the number and
     * keeps this object's type, and an empty set leaves the object unchanged.
     */
    public PhoneNumberInfo merge(PhoneNumberInfo that, Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.TYPE)) {
            this.setType(that.type);
        }
        if (fieldsToMerge.contains(Field.NUMBER)) {
            this.setNumber(that.number);
        }
        return this;
    }

}
