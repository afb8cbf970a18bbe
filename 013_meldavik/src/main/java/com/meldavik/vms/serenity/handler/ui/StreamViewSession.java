/*
 * Holds an immutable JSON-mapped pair of the session user's UPN and the originating system id.
 * Jackson and the Builder both go through the @JsonCreator constructor, which rejects a null in
 * either field. This keeps the required-field rule in one place. equals, hashCode and toString
 * cover exactly these two fields.
 */
package com.meldavik.vms.serenity.handler.ui;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.serenity.types.Upn;

public class StreamViewSession {
    /**
     * The constants act as the JSON property names, and toString uses them as labels, so renaming
     * one changes the wire format.
     */
    public static final class Field {
        public static final String USER_UPN = "userUpn";
        public static final String ORIGIN_SYSTEM_ID = "originSystemId";
    }

    private Upn userUpn;
    private String originSystemId;

    /**
     * Skips the null checks and leaves both fields null, so it is the one way to get an instance
     * with missing values.
     */
    protected StreamViewSession() {}

    @JsonCreator
    public StreamViewSession(
            @JsonProperty(Field.USER_UPN)
            Upn userUpn,
            @JsonProperty(Field.ORIGIN_SYSTEM_ID)
            String originSystemId) {
        super();
        // A missing property in incoming JSON reaches here as null and fails with
        // NullPointerException before any field is set.
        Preconditions.checkNotNull(userUpn, "userUpn (Upn) is a required field");
        this.userUpn = userUpn;
        Preconditions.checkNotNull(originSystemId, "originSystemId (String) is a required field");
        this.originSystemId = originSystemId;
    }

    @JsonProperty(Field.USER_UPN)
    public Upn getUserUpn() {
        return userUpn;
    }

    @JsonProperty(Field.ORIGIN_SYSTEM_ID)
    public String getOriginSystemId() {
        return originSystemId;
    }

    public static class Builder {
        private Upn userUpn;
        private String originSystemId;

        public Builder() {
        }

        /**
         * Copies both fields for making a changed copy. Calling build() unchanged gives an
         * instance equal to the original.
         */
        public Builder(StreamViewSession original) {
            this.userUpn = original.getUserUpn();
            this.originSystemId = original.getOriginSystemId();
        }

        public Builder userUpn(Upn userUpn) {
            this.userUpn = userUpn;
            return this;
        }
        public Builder originSystemId(String originSystemId) {
            this.originSystemId = originSystemId;
            return this;
        }

        /**
         * Null checks run here, not in the setters, so an incomplete builder fails only when
         * build() is called.
         */
        public StreamViewSession build() {
            return new StreamViewSession(userUpn, originSystemId);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof StreamViewSession)) {
            return false;
        } else {
            StreamViewSession that = (StreamViewSession)other;
            return Objects.equal(this.userUpn, that.userUpn)
                    && Objects.equal(this.originSystemId, that.originSystemId);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(userUpn, originSystemId);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(StreamViewSession.class)
                .add(Field.USER_UPN, userUpn)
                .add(Field.ORIGIN_SYSTEM_ID, originSystemId)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(StreamViewSession copy) {
        return new Builder(copy);
    }

}
