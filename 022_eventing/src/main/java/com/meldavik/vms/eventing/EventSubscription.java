/*
 * Value holder for one subscription: the topic it listens to, the predicate an event must pass,
 * the consumer to call and the id it is stored under. Its fields are set only by the constructor,
 * which rejects a null in any of the four with NullPointerException. The Builder may therefore set
 * fields in any order, but build() fails if one was left unset. builder(copy) starts a Builder
 * from an existing subscription, so a changed subscription can be made while the original stays as
 * it is.
 */
package com.meldavik.vms.eventing;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.eventing.api.Event;
import com.meldavik.vms.eventing.api.EventConsumer;
import com.meldavik.vms.eventing.api.EventTopicEnum;

import java.util.function.Predicate;

public class EventSubscription {
    private EventTopicEnum topic;
    private Predicate<Event> predicate;
    private EventConsumer callback;
    private String registrationId;

    public EventSubscription(EventTopicEnum topic, Predicate<Event> predicate, EventConsumer callback,
                             String registrationId) {
        Preconditions.checkNotNull(topic, "topic (EventTopicEnum) is a required field");
        this.topic = topic;
        Preconditions.checkNotNull(predicate, "predicate (Predicate<Event>) is a required field");
        this.predicate = predicate;
        Preconditions.checkNotNull(callback, "callback (EventConsumer) is a required field");
        this.callback = callback;
        Preconditions.checkNotNull(registrationId, "registrationId (String) is a required field");
        this.registrationId = registrationId;
    }

    public EventTopicEnum getTopic() {
        return topic;
    }

    public Predicate<Event> getPredicate() {
        return predicate;
    }

    public EventConsumer getCallback() {
        return callback;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public static class Builder {
        private EventTopicEnum topic;
        private Predicate<Event> predicate;
        private EventConsumer callback;
        private String registrationId;

        public Builder() {
        }

        /**
         * Copies the four references, so the new builder shares the same predicate and callback
         * objects as the original.
         */
        public Builder(EventSubscription original) {
            this.topic = original.getTopic();
            this.predicate = original.getPredicate();
            this.callback = original.getCallback();
            this.registrationId = original.getRegistrationId();
        }

        public Builder topic(EventTopicEnum topic) {
            this.topic = topic;
            return this;
        }

        public Builder predicate(Predicate<Event> predicate) {
            this.predicate = predicate;
            return this;
        }

        public Builder callback(EventConsumer callback) {
            this.callback = callback;
            return this;
        }

        public Builder registrationId(String registrationId) {
            this.registrationId = registrationId;
            return this;
        }

        /**
         * Throws NullPointerException naming the first missing field, checked in the order topic,
         * predicate, callback, registrationId.
         */
        public EventSubscription build() {
            return new EventSubscription(topic, predicate, callback, registrationId);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof EventSubscription)) {
            return false;
        }
        EventSubscription that = (EventSubscription) other;
        return Objects.equal(this.topic, that.topic) &&
                Objects.equal(this.predicate, that.predicate) &&
                Objects.equal(this.callback, that.callback) &&
                Objects.equal(this.registrationId, that.registrationId);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal subscriptions always get equal hash codes.
        return Objects.hashCode(topic, predicate, callback, registrationId);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(EventSubscription.class)
            .add("topic", topic)
            .add("predicate", predicate)
            .add("callback", callback)
            .add("registrationId", registrationId)
            .omitNullValues()
            .toString();
    }

    /**
     * Returns an empty Builder; every field must be set before build().
     */
    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(EventSubscription copy) {
        return new Builder(copy);
    }
}
