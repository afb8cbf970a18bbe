/*
 * Maps one row of the users table to a mutable entity with a sequence-generated user_id key and
 * three required string columns. The nested Field enum describes each column with its getter and
 * setter; the Builder checks nothing until build() runs the constructor's null checks. Every
 * setter hands the old value, the new value and its Field to the inherited modified method before
 * assigning. shadow() makes a key-less copy, and merge() copies chosen columns from another user
 * through the setters so the changes are reported.
 */
package com.meldavik.vms.pelcotools.db.types;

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
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;

@Entity
@Table(name = "users")
@BatchSize(size = 555)
public class UserDbObject extends EntityBase {
    /**
     * userId may be null, as on shadow copies and on built objects without one, so getUserId wraps
     * it in an Optional.
     */
    @Id
    @SequenceGenerator(name = "users_user_id_seq", sequenceName = "users_user_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "users_user_id_seq")
    @Column(name = "user_id")
    private Long userId;

    private String userName;

    private String authId;

    private String salt;

    /**
     * Only USER_ID is marked optional, and its accessor yields an Optional of Long rather than a
     * raw Long; the other three yield plain strings. isJoin is false for all four.
     */
    public enum Field implements DbField<UserDbObject> {
        USER_ID("userId", Long.class, true, false, UserDbObject::getUserId, UserDbObject::setUserId),

        USER_NAME("userName", String.class, false, false, UserDbObject::getUserName, UserDbObject::setUserName),

        AUTH_ID("authId", String.class, false, false, UserDbObject::getAuthId, UserDbObject::setAuthId),

        SALT("salt", String.class, false, false, UserDbObject::getSalt, UserDbObject::setSalt)
;

        private final String name;
        private final Class<?> type;
        private final Function<UserDbObject, Object> accessor;
        private final BiConsumer<UserDbObject, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        <V> Field(String name, Class<?> type, boolean optional, boolean isJoin, Function<UserDbObject, Object> accessor, BiConsumer<UserDbObject, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<UserDbObject, Object>) setter;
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
        public Class<UserDbObject> getEntityClass() {
            return UserDbObject.class;
        }

        @Override
        public Function<UserDbObject, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<UserDbObject, Object> getSetter() {
            return setter;
        }
    }

    protected UserDbObject() {
        // default for Hibernate
    }

    /**
     * userId may be null; userName, authId and salt must each be non-null or checkNotNull throws
     * NullPointerException naming the field.
     */
    public UserDbObject(Long userId, String userName, String authId, String salt) {
        this.userId = userId;

        com.google.common.base.Preconditions.checkNotNull(userName, "userName (String) is a required field");
        this.userName = userName;

        com.google.common.base.Preconditions.checkNotNull(authId, "authId (String) is a required field");
        this.authId = authId;

        com.google.common.base.Preconditions.checkNotNull(salt, "salt (String) is a required field");
        this.salt = salt;
    }

    public Optional<Long> getUserId() {
        return Optional.ofNullable(userId);
    }

    public String getUserName() {
        return userName;
    }

    public String getAuthId() {
        return authId;
    }

    public String getSalt() {
        return salt;
    }

    /**
     * modified must run before the assignment to receive the previous value.
     */
    public UserDbObject setUserId(Long userId) {
        modified(this.userId, userId, Field.USER_ID);
        this.userId = userId;
        return this;
    }

    public UserDbObject setUserName(String userName) {
        modified(this.userName, userName, Field.USER_NAME);
        this.userName = userName;
        return this;
    }

    public UserDbObject setAuthId(String authId) {
        modified(this.authId, authId, Field.AUTH_ID);
        this.authId = authId;
        return this;
    }

    public UserDbObject setSalt(String salt) {
        modified(this.salt, salt, Field.SALT);
        this.salt = salt;
        return this;
    }

    /**
     * Unlike a fresh site Builder, this one has no defaults: userName, authId and salt must all be
     * set before build(), while userId may stay null.
     */
    public static class Builder {

        private Long userId;
        private String userName;
        private String authId;
        private String salt;

        public Builder() {
        }

        /**
         * Unwraps userId back to null, so build() right away gives an object equal to original.
         */
        public Builder(UserDbObject original) {
            this.userId = original.getUserId().orElse(null);
            this.userName = original.getUserName();
            this.authId = original.getAuthId();
            this.salt = original.getSalt();
        }

        public Builder userId(Long userId) {
            this.userId = userId;
            return this;
        }

        public Builder userName(String userName) {
            this.userName = userName;
            return this;
        }

        public Builder authId(String authId) {
            this.authId = authId;
            return this;
        }

        public Builder salt(String salt) {
            this.salt = salt;
            return this;
        }

        public UserDbObject build() {
            return new UserDbObject(userId, userName, authId, salt);
        }
    }

    /**
     * Compares all four fields, key included, so a shadow of a saved user is not equal to it.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof UserDbObject)) {
            return false;
        }


        final UserDbObject that = (UserDbObject) other;

        return com.google.common.base.Objects.equal(this.userId, that.userId) &&
            com.google.common.base.Objects.equal(this.userName, that.userName) &&
            com.google.common.base.Objects.equal(this.authId, that.authId) &&
            com.google.common.base.Objects.equal(this.salt, that.salt);
    }

    /**
     * Built from the same four fields as equals; any setter changes the hash, so do not mutate an
     * object while it is a key in a hash set or map.
     */
    @Override
    public int hashCode() {
        return com.google.common.base.Objects.hashCode(
            userId,
            userName,
            authId,
            salt);
    }

    /**
     * Null fields are omitted, so a user with no key prints without userId.
     */
    @Override
    public String toString() {
        return com.google.common.base.MoreObjects.toStringHelper(UserDbObject.class)
            .add("userId", this.userId)
            .add("userName", this.userName)
            .add("authId", this.authId)
            .add("salt", this.salt)
            .omitNullValues()
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(UserDbObject copy) {
        return new Builder(copy);
    }

    /**
     * The condition captures userId as it is at call time.
     */
    public Operation<UserDbObject> identity() {
        return (Operation) Field.USER_ID.isEqualTo(userId);
    }

    /**
     * Skips the constructor checks and modified by writing fields directly, and leaves userId null
     * so the copy carries no key.
     */
    @Override
    public UserDbObject shadow() {
        UserDbObject shadow = new UserDbObject();

        shadow.userId = null;
        shadow.userName = this.userName;
        shadow.authId = this.authId;
        shadow.salt = this.salt;

        return shadow;
    }

    /**
     * Throws IllegalArgumentException for null or any non-user entity.
     */
    @Override
    public UserDbObject merge(EntityBase that) {
        Preconditions.checkArgument(that instanceof UserDbObject);
        return merge((UserDbObject) that);
    }

    public UserDbObject merge(UserDbObject that) {
        return merge(that, EnumSet.allOf(UserDbObject.Field.class));
    }

    /**
     * USER_ID is never copied even if listed, so this keeps its own key; an empty set changes
     * nothing, and a null in that is copied as is, since the setters do not check for null.
     */
    public UserDbObject merge(UserDbObject that, Set<UserDbObject.Field> fieldsToMerge) {
        if (fieldsToMerge.contains(UserDbObject.Field.USER_NAME)) {
            setUserName(that.userName);
        }

        if (fieldsToMerge.contains(UserDbObject.Field.AUTH_ID)) {
            setAuthId(that.authId);
        }

        if (fieldsToMerge.contains(UserDbObject.Field.SALT)) {
            setSalt(that.salt);
        }

        return this;
    }
}
