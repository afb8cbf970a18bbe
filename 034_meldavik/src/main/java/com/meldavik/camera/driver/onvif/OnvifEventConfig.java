/*
 * Holds the event settings that OnvifDriverFactory loads from EventConfig.json: a map of string
 * namespaces and a list of topic maps, both required. Jackson builds it through the annotated
 * constructor. The nested Builder offers the same construction in code, starting from empty
 * collections so that a bare build() succeeds.
 */
package com.meldavik.camera.driver.onvif;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Event configuration.
 */
public class OnvifEventConfig {

    private final Map<String, String> namespaces;
    private final List<Map<String, Object>> topics;

    /**
     * JSON key names shared by the constructor and the getters, so that reading and writing use
     * the same keys.
     */
    public static final class Field {
        public static final String NAMESPACES = "namespaces";
        public static final String TOPICS = "topics";
    }

    // BEGIN OVERRIDE CONSTRUCTORS
    @JsonCreator
    public OnvifEventConfig(
            @JsonProperty(Field.NAMESPACES)
            Map<String, String> namespaces,
            @JsonProperty(Field.TOPICS)
            List<Map<String, Object>> topics) {
        // A JSON document missing either key passes null here, and checkNotNull throws
        // NullPointerException with this message. The collections are stored as given, not copied.
        Preconditions.checkNotNull(namespaces, "namespaces (Map<String, String>) is a required field");
        this.namespaces = namespaces;
        Preconditions.checkNotNull(topics, "topics (List<Map<String, Object>>) is a required field");
        this.topics = topics;
    }
    // END OVERRIDE CONSTRUCTORS

    @JsonProperty(Field.NAMESPACES)
    public Map<String, String> getNamespaces() {
        return namespaces;
    }

    @JsonProperty(Field.TOPICS)
    public List<Map<String, Object>> getTopics() {
        return topics;
    }

// ---------------------------- Boilerplate -----------------------------

    public static class Builder {
        /**
         * Empty defaults let builder().build() pass the constructor's null checks. Passing null to
         * a setter makes build() throw.
         */
        private Map<String, String> namespaces = Collections.emptyMap();
        private List<Map<String, Object>> topics = Collections.emptyList();

        public Builder() {
        }

        /**
         * Copies the original's collection references, so a copy built without further changes
         * shares them with the original.
         */
        public Builder(OnvifEventConfig original) {
            this.namespaces = original.getNamespaces();
            this.topics = original.getTopics();
        }

        public Builder namespaces(Map<String, String> namespaces) {
            this.namespaces = namespaces;
            return this;
        }

        public Builder topics(List<Map<String, Object>> topics) {
            this.topics = topics;
            return this;
        }

        public OnvifEventConfig build() {
            return new OnvifEventConfig(namespaces, topics);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof OnvifEventConfig)) {
            return false;
        }

        OnvifEventConfig that = (OnvifEventConfig) other;
        // Compares both collections by content. Objects.equal handles nulls, though the
        // constructor never lets these fields be null.
        return Objects.equal(this.namespaces, that.namespaces) &&
                Objects.equal(this.topics, that.topics);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(namespaces, topics);
    }

    @Override
    public String toString() {
        // omitNullValues never drops anything here, because both fields are always non-null.
        return MoreObjects.toStringHelper(OnvifEventConfig.class)
                .add("namespaces", namespaces)
                .add("topics", topics)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(OnvifEventConfig copy) {
        return new Builder(copy);
    }
    // ---------------------------- Boilerplate -----------------------------
}
