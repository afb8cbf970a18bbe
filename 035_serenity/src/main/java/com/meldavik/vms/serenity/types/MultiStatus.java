/*
 * Holds a list of ResourceResponse entries, read by Jackson through the annotated constructor or
 * assembled with Builder, whose build() freezes the list into an immutable copy. Builder
 * constructors are private, so the static builder methods are the only way in from outside.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MultiStatus {
    private List<ResourceResponse> responses;

    public static class Field {
        public static final String RESPONSES = "responses";
    }

    /**
     * Jackson passes null when "responses" is missing and it is stored unchanged, so getResponses
     * can return null; builder(copy) on such an instance then throws a NullPointerException in
     * addResponses.
     */
    @JsonCreator
    protected MultiStatus(
            @JsonProperty(value = "responses") List<ResourceResponse> responses) {
        this.responses = responses;
    }

    @JsonProperty("responses")
    public List<ResourceResponse> getResponses() {
        return responses;
    }

    public static class Builder {
        private List<ResourceResponse> responses;

        private Builder() {
            responses = new ArrayList<>();
        }

        private Builder(MultiStatus copy) {
            this();
            addResponses(copy.getResponses());
        }

        /**
         * Rejects a null item at once; addResponses checks only the collection, so null elements
         * there surface later when ImmutableList.copyOf in build() throws.
         */
        public Builder addResponse(ResourceResponse item) {
            Preconditions.checkNotNull(item);
            responses.add(item);
            return this;
        }

        public Builder addResponses(Collection<ResourceResponse> responses) {
            Preconditions.checkNotNull(responses);
            this.responses.addAll(responses);
            return this;
        }

        public Builder removeResponse(ResourceResponse item) {
            responses.remove(item);
            return this;
        }

        public Builder clearResponses() {
            responses.clear();
            return this;
        }

        public MultiStatus build() {
            return new MultiStatus(ImmutableList.copyOf(responses));
        }

    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(MultiStatus copy) {
        return new Builder(copy);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("responses", responses).omitNullValues().toString();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // isAssignableFrom lets a subclass instance compare equal when its responses list matches.
        if (other != null && MultiStatus.class.isAssignableFrom(other.getClass())) {
            MultiStatus that = (MultiStatus) other;
            return Objects.equal(responses, that.responses);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(responses);
    }
}
