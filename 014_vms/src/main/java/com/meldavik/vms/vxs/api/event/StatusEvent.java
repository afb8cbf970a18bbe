/*
 * Carries a status notification for a device, data source or volume. The scope says which kind of
 * thing changed, the status says what happened to it, and id says which one. Instances come only
 * from the nested Builder, reached through the two static builder() factories, because both
 * Builder constructors are private and the event's constructor is protected. The builder refuses a
 * null scope, status or id as each is set, and build() checks them again in the constructor, so
 * one left unset throws NullPointerException. Equality and hashing cover scope, status, id and the
 * affected resource, but not the event type.
 */
package com.meldavik.vms.vxs.api.event;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.meldavik.vms.eventing.api.Event;
import com.meldavik.vms.eventing.api.EventType;

import java.util.Optional;

import static com.google.common.base.Preconditions.checkNotNull;

public class StatusEvent implements Event {

    private Scope scope;
    private Status status;
    private String id;
    private Object affectedResource;
    private EventType type;

    public enum Status {
        ONLINE, OFFLINE, ADDED, REMOVED, MODIFIED, INITIALIZING, UNAUTHENTICATED
    }

    public enum Scope {
        DEVICE, DATA_SOURCE, VOLUME
    }

    /**
     * Requires scope, status and id, and throws NullPointerException with the field named in the
     * message. Type and affectedResource may be null.
     */
    protected StatusEvent(Scope scope, Status status, EventType type, String id, Object affectedResource) {

        checkNotNull(scope, "scope (Scope) is a required field");
        checkNotNull(status, "status (Status) is a required field");
        checkNotNull(id, "id (String) is a required field");

        this.scope = scope;
        this.status = status;
        this.type = type;
        this.id = id;
        this.affectedResource = affectedResource;
    }

    public Scope getScope() {
        return this.scope;
    }

    public Status getStatus() {
        return this.status;
    }

    public String getId() {
        return this.id;
    }

    /**
     * Wraps the nullable resource so callers must test for presence; the copy builder unwraps it
     * back to null with orElse.
     */
    public Optional<Object> getAffectedResource() {
        return Optional.ofNullable(this.affectedResource);
    }

    public static class Builder {
        private Scope scope;
        private Status status;
        private String id;
        private Object affectedResource;
        /**
         * Events built without calling type() are DIAGNOSTIC; calling type(null) overrides this,
         * and the constructor accepts null.
         */
        private EventType type = EventType.DIAGNOSTIC;

        private Builder() {

        }

        /**
         * Starts from every field of copy, including its type, so a few setter calls can derive a
         * changed event while copy itself stays as it is.
         */
        private Builder(StatusEvent copy) {
            this.scope = copy.getScope();
            this.status = copy.getStatus();
            this.id = copy.getId();
            this.affectedResource = copy.getAffectedResource().orElse(null);
            this.type = copy.getType();
        }

        /**
         * Null is refused when the value is set rather than at build time, so the exception is
         * raised in the caller that passed it.
         */
        public Builder scope(Scope scope) {
            checkNotNull(scope);
            this.scope = scope;
            return this;
        }

        public Builder status(Status status) {
            checkNotNull(status);
            this.status = status;
            return this;
        }

        public Builder id(String id) {
            checkNotNull(id);
            this.id = id;
            return this;
        }

        public Builder affectedResource(Object affectedResource) {
            this.affectedResource = affectedResource;
            return this;
        }

        public Builder type(EventType type) {
            this.type = type;
            return this;
        }

        /**
         * Throws NullPointerException if scope, status or id was never set, since those builder
         * fields start as null.
         */
        public StatusEvent build() {
            return new StatusEvent(scope, status, type, id, affectedResource);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(StatusEvent copy) {
        return new Builder(copy);
    }

    @Override
    public String toString() {
        // Null fields, such as an absent affectedResource or type, are left out of the text.
        return MoreObjects.toStringHelper(this).add("scope", scope).add("status", status).add("id", id).add("affectedResource", affectedResource).add("type", type).omitNullValues().toString();
    }


    @Override
    public boolean equals(Object other) {
        // Accepts a StatusEvent or any subclass instance. Type is not compared, so a DIAGNOSTIC
        // event and an event of another type with the same four values are equal.
        if (this == other) {
            return true;
        } else if (other != null && StatusEvent.class.isAssignableFrom(other.getClass())) {
            StatusEvent that = (StatusEvent) other;
            return Objects.equal(this.scope, that.scope) &&
                    Objects.equal(this.status, that.status) &&
                    Objects.equal(this.id, that.id) &&
                    Objects.equal(this.affectedResource, that.affectedResource);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal events always give equal
        // hashes.
        return Objects.hashCode(this.scope, this.status, this.id, this.affectedResource);
    }

    @Override
    public EventType getType() {
        return type;
    }
}
