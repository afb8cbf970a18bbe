/*
 * Wraps a new password for a password-change request. The constructor is reached from Jackson or
 * Builder.build(); it requires a non-null password and passes a null etag to the parent. toString
 * prints a fixed row of asterisks instead of the value, so logging the object does not show the
 * password. equals and hashCode still use the real value.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;

public class NewPasswordRequest extends SerenityResource {
        /**
         * Used both as the JSON field name and as the toString label.
         */
        public static final String NEW_PASSWORD_PROPERTY_NAME = "new_password";

        private final String newPassword;

        @JsonCreator
        private NewPasswordRequest(@JsonProperty(NEW_PASSWORD_PROPERTY_NAME) String newPassword) {
            super(ResourceTypeEnum.NEW_PASSWORD_REQUEST, null);
            this.newPassword = Preconditions.checkNotNull(newPassword);
        }

        @JsonProperty(NEW_PASSWORD_PROPERTY_NAME)
        public final String getNewPassword() {
            return this.newPassword;
        }

        public static Builder builder() {
            return new Builder();
        }

        @Override
        public boolean equals(final Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof NewPasswordRequest)) {
                return false;
            }
            NewPasswordRequest that = (NewPasswordRequest) other;

            return super.equals(other) && Objects.equal(this.newPassword, that.newPassword);
        }

        @Override
        public int hashCode() {
            return super.hashCode() + Objects.hashCode(newPassword);
        }

        /**
         * The mask is the same whatever the password, so the output does not show its length
         * either.
         */
        @Override
        public String toString() {
            return toStringHelper()
                    .add(NEW_PASSWORD_PROPERTY_NAME, "**********")
                    .toString();
        }

        public static class Builder {

            private String newPassword;

            private Builder() {
            }

            public Builder newPassword(final String newPassword) {
                this.newPassword = newPassword;
                return this;
            }

            /**
             * Throws NullPointerException when newPassword(...) was never called or was given
             * null.
             */
            public NewPasswordRequest build() {
                return new NewPasswordRequest(newPassword);
            }
        }
    }
