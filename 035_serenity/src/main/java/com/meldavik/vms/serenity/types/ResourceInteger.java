/*
 * Models a resource holding a single required, read-only Integer value on top of the common
 * SerenityResource fields, read from and written to JSON through Jackson. Jackson fills the
 * annotated constructor, and code elsewhere uses the Builder, either from scratch or as a copy of
 * an existing instance. Only null is refused: any Integer, including zero or a negative number, is
 * accepted as the value. FieldEnum exposes the one field with its JSON name, type, getter and
 * read-only mode.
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

public class ResourceInteger extends SerenityResource {
    /**
     * Never null after construction. No range is enforced, so 0 and Integer.MIN_VALUE are both
     * valid.
     */
    private final Integer value;

    public static final class Field {
        public static final String VALUE = "value";
    }

    public enum FieldEnum implements SerenityField<ResourceInteger> {

        /**
         * Read-only mode R, and the accessor hands back the Integer itself, so generic code gets
         * the number without unwrapping.
         */
        VALUE(Field.VALUE, Integer.class, ResourceInteger::getValue, SerenityField.ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<ResourceInteger, Object> accessor;
        private SerenityField.ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, java.util.function.Function<ResourceInteger, Object> accessor, SerenityField.ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }

        public String getName() {
            return name;
        }

        public Class<?> getType() {
            return type;
        }

        @Override
        public Function<ResourceInteger, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }


    @JsonCreator
    public ResourceInteger(
            @JsonProperty(value = "_type") ResourceTypeEnum resourceType,
            @JsonProperty(value = "_last_modified") DateTime lastModified,
            @JsonProperty(value = "_system_id") String systemId,
            @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty(value = "_links") ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty(value = "_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty(value = "_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty(value = "_trash") Boolean trash,
            @JsonProperty(value = Field.VALUE) Integer value) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);

        // Only null is refused. A builder given value(0) builds fine, while one that never calls
        // value() fails here with "value (Integer) is a required field".
        Preconditions.checkNotNull(value, "value (Integer) is a required field");

        this.value = value;

    }

    /**
     * Returns the stored Integer, which the constructor check guarantees is present.
     */
    @JsonProperty(value = Field.VALUE)
    public Integer getValue() {
        return value;
    }

    public static class Builder {
        /**
         * A new builder has the RESOURCE_INTEGER type and no value, so value() must be called
         * before build().
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.RESOURCE_INTEGER;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private Integer value;

        public Builder() {
        }

        /**
         * The copy takes the original's maps by merging them into fresh HashMaps, and takes the
         * value directly because it is always present.
         */
        public Builder(ResourceInteger original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.value = original.getValue();
        }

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

        public Builder value(Integer value) {
            this.value = value;
            return this;
        }

        /**
         * Rebuilds the link map from scratch: the clear happens after the null check, and each
         * link is stored under its rel. With links rel A to /1 and rel A to /2, only A to /2
         * remains.
         */
        public Builder links(Collection<SerenityLink> oldLinks) {
            Preconditions.checkNotNull(oldLinks);

            links.clear();

            oldLinks.forEach(l -> {
                URI uri = links.put(l.getRel(), l.getHref());
            });

            return this;
        }

        public ResourceInteger build() {
            // ImmutableMap.copyOf throws on any null key or value in the links or limits, and the
            // constructor then throws if value is still null.
            return new ResourceInteger(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash, value);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ResourceInteger)) {
            return false;
        }
        ResourceInteger that = (ResourceInteger) other;
        // Compares the inherited fields first and then the values with Objects.equal, so the boxed
        // Integers are compared by value, not by identity.
        return super.equals(that)
                && Objects.equal(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), value);
    }

    @Override
    public String toString() {
        // The value always appears in the output because it cannot be null, followed by the
        // superclass's text.
        return MoreObjects.toStringHelper(ResourceInteger.class)
                .add(Field.VALUE, value)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(ResourceInteger copy) {
        return new Builder(copy);
    }
}
