/*
 * Represents a Serenity resource with the common fields plus one required integer, wakeup. Jackson
 * builds it from JSON through the annotated constructor, and Builder offers the same path for
 * code; both end in a constructor that rejects a null wakeup. The key string in Field is reused by
 * the constructor annotation, the getter, FieldEnum and toString. FieldEnum describes wakeup with
 * its type, an accessor and an access mode. Equality and hashing combine the superclass state with
 * wakeup.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.joda.time.DateTime;

public class EventSilence extends SerenityResource {
    /**
     * Never null once constructed, because the constructor checks it.
     */
    private final Integer wakeup;

    public static final class Field {
        public static final String WAKEUP = "wakeup";
    }

    /**
     * Describes each exposed field for code that works through SerenityField: its JSON name, Java
     * type, a getter function and its read/write mode.
     */
    public enum FieldEnum implements SerenityField<EventSilence> {

        /**
         * Carries ReadWriteEnum.R as its access mode and reads its value through getWakeup.
         */
        WAKEUP(Field.WAKEUP, Integer.class, EventSilence::getWakeup, ReadWriteEnum.R);

        FieldEnum(String name, Class<?> type, Function<EventSilence, Object> accessor, ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }

        private String name;
        private Class<?> type;
        private Function<EventSilence, Object> accessor;
        private ReadWriteEnum rw;

        public String getName() {
            return name;
        }

        public Class<?> getType() {
            return type;
        }

        @Override
        public Function<EventSilence, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    @JsonCreator
    public EventSilence(@JsonProperty("_type") ResourceTypeEnum resourceType,
                 @JsonProperty("_last_modified") DateTime lastModified,
                 @JsonProperty("_system_id") String systemId,
                 @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
                 @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                 @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                 @JsonProperty("_trash") Boolean trash,
                 @JsonProperty(Field.WAKEUP) Integer wakeup) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        // A missing or null wakeup stops construction with a NullPointerException whose message is
        // "wakeup (Integer) is a required field". This applies both to Jackson input and to
        // Builder.build().
        Preconditions.checkNotNull(wakeup, Field.WAKEUP + " (Integer) is a required field");
        this.wakeup = wakeup;
    }

    /**
     * Annotated with the same key as the constructor parameter, so Jackson writes the value back
     * under the key it was read from.
     */
    @JsonProperty(Field.WAKEUP)
    public Integer getWakeup() {
        return wakeup;
    }

    public static class Builder {

        /**
         * Defaults to EVENT_SILENCE. The copy constructor replaces it with the original's type.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.EVENT_SILENCE;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        /**
         * Starts as null, so build() throws unless wakeup is set or copied from an existing
         * instance first.
         */
        private Integer wakeup;

        public Builder() {
        }

        /**
         * Copies each field and unwraps the Optional getters to null when they are empty. It
         * merges the maps into this builder's own HashMaps, so later edits to the builder leave
         * the original's maps unchanged.
         */
        public Builder(EventSilence original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.wakeup = original.getWakeup();
        }

        /*
         * Not exposed as the resourceType should not be changed for this type
         */
        protected Builder resourceType(ResourceTypeEnum resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public Builder systemId(String systemId) {
            this.systemId = systemId;
            return this;
        }

        public Builder addLinks(SerenityRelationEnum k, URI v) {
            this.links.put(k, v);
            return this;
        }

        public Builder addLinks(Map<SerenityRelationEnum, URI> links) {
            this.links.putAll(links);
            return this;
        }

        public Builder removeLinks(SerenityRelationEnum links) {
            this.links.remove(links);
            return this;
        }

        public Builder clearLinks() {
            this.links.clear();
            return this;
        }

        public Builder addEmbedded(SerenityRelationEnum k, SerenityResource v) {
            this.embedded.put(k, v);
            return this;
        }

        public Builder addEmbedded(Map<SerenityRelationEnum, SerenityResource> embedded) {
            this.embedded.putAll(embedded);
            return this;
        }

        public Builder removeEmbedded(SerenityRelationEnum embedded) {
            this.embedded.remove(embedded);
            return this;
        }

        public Builder clearEmbedded() {
            this.embedded.clear();
            return this;
        }

        public Builder addLimits(String k, SerenityResource v) {
            this.limits.put(k, v);
            return this;
        }

        public Builder addLimits(Map<String, SerenityResource> limits) {
            this.limits.putAll(limits);
            return this;
        }

        public Builder removeLimits(String limits) {
            this.limits.remove(limits);
            return this;
        }

        public Builder clearLimits() {
            this.limits.clear();
            return this;
        }

        public Builder trash(Boolean trash) {
            this.trash = trash;
            return this;
        }

        /**
         * Passing null here is accepted but makes the next build() throw in the constructor.
         */
        public Builder wakeup(Integer wakeup) {
            this.wakeup = wakeup;
            return this;
        }

        /**
         * Clears the current links, then maps each link's rel to its href, so the later link wins
         * when two links share a rel. A null collection fails at once through checkNotNull, before
         * anything is cleared.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach((link) -> {
                URI uri = this.links.put(link.getRel(), link.getHref());
            });
            return this;
        }

        /**
         * As in EventAck.Builder, links and limits go through ImmutableMap.copyOf, which rejects
         * null keys or values, while embedded is passed as the builder's own map. The constructor
         * then rejects a null wakeup.
         */
        public EventSilence build() {
            return new EventSilence(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash, wakeup);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof EventSilence)) {
            return false;
        }
        EventSilence that = (EventSilence) other;
        // The superclass state must match and wakeup must be equal by value. Two distinct Integer
        // objects that both hold 30 therefore compare equal.
        return super.equals(that)
                && Objects.equal(this.wakeup, that.wakeup);
    }

    @Override
    public int hashCode() {
        // Guava hashes the two values as an array: 31 * (31 + super.hashCode()) +
        // wakeup.hashCode(). With a superclass hash of 10 and a wakeup of 5, that is 31 * 41 + 5 =
        // 1276.
        return Objects.hashCode(super.hashCode(), wakeup);
    }

    @Override
    public String toString() {
        // Prints wakeup before the nested superclass text, for example EventSilence{wakeup=5,
        // super=...}.
        return MoreObjects.toStringHelper(EventSilence.class).add(Field.WAKEUP, wakeup).add("super", super.toString())
                .omitNullValues().toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(EventSilence copy) {
        return new Builder(copy);
    }
}
