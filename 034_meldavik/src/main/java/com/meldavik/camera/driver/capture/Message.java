/*
 * Carries a header map and a body string as a Jackson-bound value, and the constructor requires
 * both to be non-null. Headers are exposed only through an unmodifiable view, and Builder.build()
 * hands the constructor a fresh HashMap, so a Message from the builder does not share its map with
 * the builder. Builder(Message) seeds a builder from an existing message, so callers can add,
 * remove or clear headers and replace the body before building a new one. equals and hashCode
 * compare the stored map and body.
 */
package com.meldavik.camera.driver.capture;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Message 
{
    private final Map<String,String> headers;
    private final String body;

    public static final class Field 
    {
        public static final String HEADERS = "headers";
        public static final String BODY = "body";
    }

    @JsonCreator
    public Message(
            @JsonProperty(Field.HEADERS) Map<String,String> headers,
            @JsonProperty(Field.BODY) String body
    ) {
        Preconditions.checkNotNull(headers, "headers (Map<String, String>) is a required field");
        // The map is kept exactly as passed, not copied; only the path through build() gives the
        // Message a map of its own.
        this.headers = headers;
        Preconditions.checkNotNull(body, "body (String) is a required field");
        this.body = body;
    }

    @JsonProperty(Field.HEADERS)
    public Map<String,String> getHeaders() {
        // A read-only view over the stored map: writes through it throw
        // UnsupportedOperationException, while changes made to the underlying map by whoever
        // passed it in still show through.
        return Collections.unmodifiableMap(this.headers);
    }

    @JsonProperty(Field.BODY)
    public String getBody() {
        return this.body;
    }

    public static class Builder 
    {
        /**
         * Defaults are an empty map and an empty body, so builder().build() passes both null
         * checks.
         */
        private Map<String,String> headers = new HashMap<>();
        private String body = "";

        public Builder() {}

        public Builder(Message original) 
        {
            // putAll copies the entries out of the original's read-only view into this builder's
            // own HashMap, so later edits here leave the original message unchanged.
            this.addHeaders(original.getHeaders());
            this.body = original.getBody();
        }

        /**
         * put replaces any existing value for the same key, so the last call for a header name
         * wins.
         */
        public Builder addHeaders(String k, String v) {
            this.headers.put(k, v);
            return this;
        }

        public Builder addHeaders(Map<String,String> headers) {
            this.headers.putAll(headers);
            return this;
        }

        /**
         * Removes the entry whose key equals the argument; an absent key changes nothing.
         */
        public Builder removeHeaders(String headers) {
            this.headers.remove(headers);
            return this;
        }

        public Builder clearHeaders() {
            this.headers.clear();
            return this;
        }

        /**
         * A null body is accepted here but makes build() throw through the constructor's check.
         */
        public Builder body(String body) {
            this.body = body;
            return this;
        }

        /**
         * Hands over a copy of the builder's map, so changing the headers after build leaves the
         * Message that was already built untouched.
         */
        public Message build() {
            return new Message(
                    new HashMap<>(this.headers),
                    this.body
            );
        }
    }

    @Override
    public boolean equals(Object other) 
    {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Message)) {
            return false;
        }
        Message that = (Message) other;
        // Map.equals compares entries, not insertion order, so two messages with the same headers
        // added in a different order are equal.
        return Objects.equal(this.headers, that.headers)
                && Objects.equal(this.body, that.body)
        ;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
                this.headers,
                this.body
        );
    }

    @Override
    public String toString() 
    {
        return MoreObjects.toStringHelper(Message.class)
                .add(Field.HEADERS, this.headers)
                .add(Field.BODY, this.body)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(Message copy) {
        return new Builder(copy);
    }
}
