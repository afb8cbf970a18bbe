/*
 * Wraps a list of Notification resources and relation links as a NOTIFICATIONS resource with
 * NULL_ETAG. Jackson builds it from notifications and _links. The Builder builds it from a
 * notification list and a list of SerenityLink that SerenityResource.toMap turns into the map. The
 * links map is passed to the base constructor as given. Equality and hash combine the base result
 * with the list.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;
import com.meldavik.vms.common.serenity.SerenityRelationEnum;

import java.net.URI;

/**
 * Notifications resource
 */
public class Notifications extends SerenityResource {

    public static final class Field {

        public static final String NOTIFICATIONS = "notifications";

    }

    @JsonProperty(Field.NOTIFICATIONS)
    private final ImmutableList<Notification> notifications;

    @JsonCreator
    private Notifications(@JsonProperty(Field.NOTIFICATIONS) ImmutableList<Notification> notifications,
                          @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links) {
        
        super(ResourceTypeEnum.NOTIFICATIONS, NULL_ETAG, links);
        this.notifications = notifications;
    }

    public ImmutableList<Notification> getNotifications() {
        return notifications;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Notifications)) {
            return false;
        }
        Notifications that = (Notifications) other;
        return super.equals(other)

                && Objects.equal(this.notifications, that.notifications);
    }

    @Override
    public int hashCode() {
        // Adds the list's hash to the base hash, matching the parts equals compares.
        return super.hashCode()

                + Objects.hashCode(this.notifications);
    }

    @Override
    public String toString() {
        return super.toStringHelper()

                .add(Field.NOTIFICATIONS, notifications).toString();
    }

    /**
     * @return builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builds instances of {@link Notifications}
     */
    public static final class Builder {

        private ImmutableList<Notification> notifications;

        private ImmutableMap<SerenityRelationEnum, URI> links;

        private Builder() {
        }

        /**
         * @return notifications
         */
        public Notifications build() {
            return new Notifications(notifications, links);
        }

        public Builder notifications(ImmutableList<Notification> notifications) {
            this.notifications = notifications;
            return this;
        }

        /**
         * Copy notifications
         * @param copy notifications to copy from
         * @return builder
         */
        public Builder copy(Notifications copy) {

            // Takes only the list; links keep whatever the Builder already holds.
            this.notifications = copy.notifications;

            return this;

        }

        public Builder links(ImmutableList<SerenityLink> links) {

            // A later call replaces the whole map rather than adding to it.
            this.links = SerenityResource.toMap(links);

            return this;

        }

    }

}
