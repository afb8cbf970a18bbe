/*
 * Wraps a list of InternalDataSessionV1 under the JSON key data_sessions. The constructor demands
 * a non-null list and keeps it as passed, and the getter hands out a read-only view. The nested
 * Builder collects entries in an ArrayList that starts empty, so a builder with nothing added
 * still builds an instance with an empty list.
 */
package com.meldavik.vms.internalapi.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.common.internalApi.datamodel.InternalDataSessionV1;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class InternalDataSessionsV1 {

    /**
     * Being a List, it keeps insertion order and may hold the same session more than once.
     */
    private final List<InternalDataSessionV1> dataSessions;

    public static final class Field {

        public static final String DATA_SESSIONS = "data_sessions";
    }

    /**
     * Creates an instance of InternalDataSessionsV1 with all constructor parameters
     */
    @JsonCreator
    public InternalDataSessionsV1(@JsonProperty("data_sessions") List<InternalDataSessionV1> dataSessions) {
    // A null list throws NullPointerException here, whether it comes from JSON lacking
    // data_sessions or from a direct call.
    Preconditions.checkNotNull(dataSessions, "dataSessions (List<InternalDataSessionV1>) is a required field");
    this.dataSessions = dataSessions;

    }

    @JsonProperty("data_sessions")
    public List<InternalDataSessionV1> getDataSessions() {
        return Collections.unmodifiableList(dataSessions);
    }

    //////////////////////////////// Builder ////////////////////////////////

    public static class Builder {

    private List<InternalDataSessionV1> dataSessions = new ArrayList<>();

        /**
         * Creates a builder for {@link InternalDataSessionsV1}
         */
        public Builder() {}

        /**
         * Creates a builder for {@link InternalDataSessionsV1} initialized with the given instance.
         */
        public Builder(InternalDataSessionsV1 original) {
            // Copies the original's entries, in order, into this builder's own ArrayList, so later
            // edits here do not reach the original.
            addDataSessions(original.getDataSessions());
        }

        public Builder addDataSessions(InternalDataSessionV1 dataSessions) {
            this.dataSessions.add(dataSessions);
            return this;
        }

        public Builder addDataSessions(Collection<InternalDataSessionV1> dataSessions) {
            this.dataSessions.addAll(dataSessions);
            return this;
        }

        /**
         * List.remove(Object) drops only the first element equal to the argument, so with
         * duplicates one copy stays; an absent element is ignored.
         */
        public Builder removeDataSessions(InternalDataSessionV1 dataSessions) {
            this.dataSessions.remove(dataSessions);
            return this;
        }

        public Builder clearDataSessions() {
            this.dataSessions.clear();
            return this;
        }

        /**
         * Returns a {@code InternalDataSessionsV1} built from the parameters previously set.
         */
        public InternalDataSessionsV1 build() {
            // Hands over the builder's ArrayList itself, so the instance and the builder share it.
            return new InternalDataSessionsV1(dataSessions);
        }
    }

    //////////////////////////////// Object ////////////////////////////////

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof InternalDataSessionsV1)) {
            return false;
        }
        InternalDataSessionsV1 that = (InternalDataSessionsV1) other;
        // List equality checks elements in order, so [a, b] and [b, a] are unequal.
        return Objects.equal(dataSessions, that.dataSessions);

    }

    @Override
    public int hashCode() {
        return Objects.hashCode(dataSessions);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(InternalDataSessionsV1.class)
        .add("dataSessions", dataSessions)
        .omitNullValues()
        .toString();
    }

    public static Builder builder() {
        return new InternalDataSessionsV1.Builder();
    }

    public static Builder builder(InternalDataSessionsV1 copy) {
        return new InternalDataSessionsV1.Builder(copy);
    }
}
