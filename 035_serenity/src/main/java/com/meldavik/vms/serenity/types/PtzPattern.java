/*
 * Holds a pattern resource with a required name and an optional description as an immutable value.
 * Instances come either from Jackson through the annotated constructor or from the nested Builder,
 * and both paths end in the constructor's null check on name. FieldEnum lists both fields with
 * their getters and marks each read-only, and no patch type is declared for changing them. equals,
 * hashCode and toString combine the parent's state with the two fields.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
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
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_EMPTY;

public class PtzPattern extends SerenityResource {

    /**
     * Optional; null means absent and is exposed as Optional.empty.
     */
    private final String description;

    /**
     * Required: the constructor rejects null with NullPointerException.
     */
    private final String name;


    /**
     * JSON key strings used by the constructor and getter annotations; FieldEnum repeats them as
     * literals, so a rename must change both places.
     */
    public static final class Field {

        public static final String DESCRIPTION = "description";
        public static final String NAME = "name";

    }

    /**
     * Both entries are R, so generic field code treats every field here as not writable.
     */
    public enum FieldEnum implements SerenityField<PtzPattern> {

        /**
         * The accessor yields an Optional, as getDescription does, not the bare String listed
         * beside it.
         */
        DESCRIPTION("description", String.class, PtzPattern::getDescription, ReadWriteEnum.R),
        NAME("name", String.class, PtzPattern::getName, ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<PtzPattern, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(final String name,
                  final Class<?> type,
                  final Function<PtzPattern, Object> accessor,
                  final ReadWriteEnum rw) {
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
        public Function<PtzPattern, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }

    }

    /**
     * Jackson entry point and the target of Builder.build; the underscore keys feed
     * SerenityResource and the last two are this type's fields.
     */
    @JsonCreator
    public PtzPattern(@JsonProperty("_type") final ResourceTypeEnum resourceType,
                      @JsonProperty("_last_modified") final DateTime lastModified,
                      @JsonProperty("_system_id") final String systemId,
                      @JsonDeserialize(using = LinksDeserializer.class)
                      @JsonProperty("_links") final ImmutableMap<SerenityRelationEnum, URI> links,
                      @JsonProperty("_embedded") final Map<SerenityRelationEnum, SerenityResource> embedded,
                      @JsonProperty("_limits") final ImmutableMap<String, SerenityResource> limits,
                      @JsonProperty("_trash") final Boolean trash,
                      @JsonProperty(Field.DESCRIPTION) final String description,
                      @JsonProperty(Field.NAME) final String name) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.description = description;
        // A JSON object without a name, or a builder never given one, fails here with this
        // message.
        this.name = Preconditions.checkNotNull(name, "name (String) is a required field");
    }

    /**
     * An absent description becomes Optional.empty, which NON_EMPTY keeps out of the serialized
     * JSON.
     */
    @JsonProperty(Field.DESCRIPTION)
    @JsonInclude(NON_EMPTY)
    public Optional<String> getDescription() {
        return Optional.ofNullable(description);
    }

    @JsonProperty(Field.NAME)
    public String getName() {
        return name;
    }

    /**
     * Stages values without validation; name must be set before build, or the constructor throws.
     */
    public static class Builder {

        /**
         * Defaults to the pattern resource type; the setter that changes it is protected.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.PTZ_PATTERN;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private String description;
        private String name;

        public Builder() {
        }

        /**
         * Copies every field; the maps are merged into the builder's fresh HashMaps, so later
         * edits leave the original alone.
         */
        public Builder(final PtzPattern original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.description = original.getDescription().orElse(null);
            this.name = original.getName();
        }

        protected Builder resourceType(final ResourceTypeEnum resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        public Builder lastModified(final DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public Builder systemId(final String systemId) {
            this.systemId = systemId;
            return this;
        }

        public Builder addLinks(final SerenityRelationEnum k, final URI v) {
            this.links.put(k, v);
            return this;
        }

        public Builder addLinks(final Map<SerenityRelationEnum, URI> links) {
            this.links.putAll(links);
            return this;
        }

        /**
         * Removing a relation that is not present changes nothing.
         */
        public Builder removeLinks(final SerenityRelationEnum links) {
            this.links.remove(links);
            return this;
        }

        public Builder clearLinks() {
            this.links.clear();
            return this;
        }

        public Builder addEmbedded(final SerenityRelationEnum k, final SerenityResource v) {
            this.embedded.put(k, v);
            return this;
        }

        public Builder addEmbedded(final Map<SerenityRelationEnum, SerenityResource> embedded) {
            this.embedded.putAll(embedded);
            return this;
        }

        public Builder removeEmbedded(final SerenityRelationEnum embedded) {
            this.embedded.remove(embedded);
            return this;
        }

        public Builder clearEmbedded() {
            this.embedded.clear();
            return this;
        }

        public Builder addLimits(final String k, final SerenityResource v) {
            this.limits.put(k, v);
            return this;
        }

        public Builder addLimits(final Map<String, SerenityResource> limits) {
            this.limits.putAll(limits);
            return this;
        }

        public Builder removeLimits(final String limits) {
            this.limits.remove(limits);
            return this;
        }

        public Builder clearLimits() {
            this.limits.clear();
            return this;
        }

        public Builder trash(final Boolean trash) {
            this.trash = trash;
            return this;
        }

        public Builder description(final String description) {
            this.description = description;
            return this;
        }

        public Builder name(final String name) {
            this.name = name;
            return this;
        }

        /**
         * Replaces the links with the rel/href pairs of the given links.
         *
         * @param links collection of {@link SerenityLink}
         * @return builder
         */
        public Builder links(final Collection<SerenityLink> links) {
            // A null collection fails before clearing, so the existing links survive that error.
            Preconditions.checkNotNull(links);
            this.links.clear();
            // When two links share a rel, the one iterated last wins.
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        /**
         * links and limits become ImmutableMap copies, which reject null keys or values; embedded
         * is passed as the builder's own map, and a missing name throws in the constructor.
         */
        public PtzPattern build() {
            return new PtzPattern(resourceType,
                    lastModified,
                    systemId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    description,
                    name);
        }

    }

    /**
     * Equality uses super plus description and name; hashCode below combines the same parts, so
     * equal instances hash alike.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof PtzPattern)) {
            return false;
        }

        PtzPattern that = (PtzPattern) other;
        return super.equals(that)
                && Objects.equal(this.description, that.description)
                && Objects.equal(this.name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode()
                , description
                , name
        );
    }

    /**
     * omitNullValues drops an absent description; name always appears, since the constructor
     * requires it.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(PtzPattern.class)
                .add("description", description)
                .add("name", name)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Pre-fills a builder from copy, so a changed instance can be made without touching the
     * original.
     */
    public static Builder builder(final PtzPattern copy) {
        return new Builder(copy);
    }

}
