/*
 * Carries a request for notifications: a required list of situation types and a user_notification
 * flag. Jackson and the Builder both create instances through the protected constructor, which
 * rejects a null list and fixes the resource type to NOTIFICATION with NULL_ETAG. No links are
 * passed to the base class. The Builder's copy takes both fields from another request, so a caller
 * can copy, change one field, then build. Equality and hash extend the base class's results with
 * both fields.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;

/**
 * Notification request resource
 */
public class NotificationRequest extends SerenityResource {

    public static final class Field {

        public static final String SITUATION_TYPES = "situation_types";
        public static final String USER_NOTIFICATION = "user_notification";

    }

    @JsonProperty(Field.SITUATION_TYPES)
    private final ImmutableList<SituationType> situationTypes;

    @JsonProperty(Field.USER_NOTIFICATION)
    private final boolean userNotification;

    @JsonCreator
    protected NotificationRequest(@JsonProperty(Field.SITUATION_TYPES) ImmutableList<SituationType> situationTypes,
                                  @JsonProperty(Field.USER_NOTIFICATION) boolean userNotification) {

        super(ResourceTypeEnum.NOTIFICATION, NULL_ETAG);

        // A null list throws NullPointerException, so no request without situation types can be
        // built from JSON or the Builder.
        this.situationTypes = Preconditions.checkNotNull(situationTypes);
        this.userNotification = Preconditions.checkNotNull(userNotification);
    }

    public ImmutableList<SituationType> getSituationTypes() {
        return situationTypes;
    }

    public boolean isUserNotification() {
        return userNotification;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NotificationRequest)) {
            return false;
        }
        NotificationRequest that = (NotificationRequest) other;
        return super.equals(other)

                && Objects.equal(this.situationTypes, that.situationTypes)

                && Objects.equal(this.userNotification, that.userNotification);
    }

    @Override
    public int hashCode() {
        // Base hash plus one combined hash of both fields, the same parts that equals compares.
        return super.hashCode()

                + Objects.hashCode(this.situationTypes, this.userNotification);
    }

    @Override
    public String toString() {
        return super.toStringHelper()

                .add(Field.SITUATION_TYPES, situationTypes).add(Field.USER_NOTIFICATION, userNotification).toString();

    }

    /**
     * @return builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builds instances of {@link NotificationRequest}
     */
    public static final class Builder {

        private ImmutableList<SituationType> situationTypes;

        /**
         * A primitive, so it stays false if userNotification is never called.
         */
        private boolean userNotification;

        private Builder() {
        }

        /**
         * @return notification request
         */
        public NotificationRequest build() {
            // Throws NullPointerException here if situationTypes was never set.
            return new NotificationRequest(situationTypes, userNotification);
        }

        public Builder situationTypes(ImmutableList<SituationType> situationTypes) {
            this.situationTypes = situationTypes;
            return this;
        }

        public Builder userNotification(boolean userNotification) {
            this.userNotification = userNotification;
            return this;
        }

        /**
         * Copy notification request
         * @param copy notification request to copy from
         * @return builder
         */
        public Builder copy(NotificationRequest copy) {

            // Takes the same list reference as the source; the list is immutable, so both requests
            // see the same content.
            this.situationTypes = copy.situationTypes;

            this.userNotification = copy.userNotification;

            return this;

        }

    }

}
