/*
 * Models a new-volume resource as a value object that Jackson reads through the annotated
 * constructor and writes through the annotated getters. path is the only required property.
 * buffer, domain, password, reserve_bandwidth and username are kept as nullable fields and exposed
 * as Optional. The nested Builder holds plain nullable values, unwraps those Optionals when
 * copying an existing instance, and leaves the constructor's path check until build. FieldEnum
 * pairs each JSON name from Field with a declared type and getter for generic reads, and equality,
 * hashing and toString combine the superclass state with the six volume fields.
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

public class NewVolume extends SerenityResource {

    /**
     * One constant per volume property, each marked ReadWriteEnum.R. Each accessor returns what
     * its getter returns, so for every property except PATH it yields an Optional rather than the
     * raw value.
     */
    public enum FieldEnum implements SerenityField<NewVolume> {
        BUFFER(Field.BUFFER, Double.class, NewVolume::getBuffer, ReadWriteEnum.R),
        DOMAIN(Field.DOMAIN, String.class, NewVolume::getDomain, ReadWriteEnum.R),
        PASSWORD(Field.PASSWORD, String.class, NewVolume::getPassword, ReadWriteEnum.R),
        PATH(Field.PATH, String.class, NewVolume::getPath, ReadWriteEnum.R),
        RESERVE_BANDWIDTH(Field.RESERVE_BANDWIDTH, Boolean.class, NewVolume::isReserveBandwidth, ReadWriteEnum.R),
        USERNAME(Field.USERNAME, String.class, NewVolume::getUsername, ReadWriteEnum.R),;

        /**
         * JSON property name, shared with the matching Field constant.
         */
        private String name;
        private Class<?> type;
        private Function<NewVolume, Object> accessor;
        private ReadWriteEnum rw;

        private <T> FieldEnum(String name, Class<T> type, Function<NewVolume, Object> accessor, ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }

        public String getName() {
            return this.name;
        }

        public Class<?> getType() {
            return type;
        }

        @Override
        public Function<NewVolume, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * JSON property names shared by the constructor and getter annotations, by FieldEnum and by
     * most toString keys.
     */
    public static final class Field {
        public static final String BUFFER = "buffer";
        public static final String DOMAIN = "domain";
        public static final String PASSWORD = "password";
        public static final String PATH = "path";
        public static final String RESERVE_BANDWIDTH = "reserve_bandwidth";
        public static final String USERNAME = "username";
    }

    /**
     * Nullable Double, so an absent buffer stays distinct from 0.0; getBuffer reports null as
     * Optional.empty().
     */
    private final Double buffer;
    private final String domain;
    private final String password;
    /**
     * The only required field; the constructor rejects null.
     */
    private final String path;
    /**
     * Boxed so that an unset value stays distinct from false.
     */
    private final Boolean reserveBandwidth;
    private final String username;

    /**
     * Constructor used for Jackson/Builder construction
     */
    @JsonCreator
    public NewVolume(@JsonProperty(value = "_type") ResourceTypeEnum resourceType,
                      @JsonProperty(value = "_last_modified") DateTime lastModified,
                      @JsonProperty(value = "_system_id") String systemId,
                      @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty(value = "_links") ImmutableMap<SerenityRelationEnum, URI> links,
                      @JsonProperty(value = "_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                      @JsonProperty(value = "_limits") ImmutableMap<String, SerenityResource> limits,
                      @JsonProperty(value = "_trash") Boolean trash,
                      @JsonProperty(value = NewVolume.Field.BUFFER) Double buffer,
                      @JsonProperty(value = NewVolume.Field.DOMAIN) String domain,
                      @JsonProperty(value = NewVolume.Field.PASSWORD) String password,
                      @JsonProperty(value = NewVolume.Field.PATH) String path,
                      @JsonProperty(value = NewVolume.Field.RESERVE_BANDWIDTH) Boolean reserveBandwidth,
                      @JsonProperty(value = NewVolume.Field.USERNAME) String username) {
        // Passes the envelope values from the underscore-prefixed JSON keys to SerenityResource,
        // which Java requires before any field of this class is assigned.
        super(resourceType,
                lastModified,
                systemId,
                links,
                embedded,
                limits,
                trash);
        this.buffer = buffer;
        this.domain = domain;
        this.password = password;
        // Throws NullPointerException with "path (String) is a required field" when path is null.
        // For example, a builder given only a domain fails here during build. All other fields are
        // stored as given, null included.
        Preconditions.checkNotNull(path, Field.PATH + " (String) is a required field");
        this.path = path;
        this.reserveBandwidth = reserveBandwidth;
        this.username = username;
    }

    /**
     * Wraps the nullable field on each call. NON_EMPTY asks Jackson to omit the property when its
     * value counts as empty, and the other Optional getters below share this pattern.
     */
    @JsonProperty(value = NewVolume.Field.BUFFER)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<Double> getBuffer() {
        return Optional.ofNullable(buffer);
    }

    @JsonProperty(value = NewVolume.Field.DOMAIN)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<String> getDomain() {
        return Optional.ofNullable(domain);
    }

    @JsonProperty(value = NewVolume.Field.PASSWORD)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<String> getPassword() {
        return Optional.ofNullable(password);
    }

    /**
     * Returned as a plain String because the constructor has already rejected null.
     */
    @JsonProperty(value = NewVolume.Field.PATH)
    public String getPath() {
        return path;
    }

    @JsonProperty(value = NewVolume.Field.RESERVE_BANDWIDTH)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isReserveBandwidth() {
        return Optional.ofNullable(reserveBandwidth);
    }

    @JsonProperty(value = NewVolume.Field.USERNAME)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<String> getUsername() {
        return Optional.ofNullable(username);
    }

    /**
     * Mutable accumulator for a NewVolume whose setters return the builder for chaining. path is
     * not checked until build calls the constructor. The links, embedded and limits maps start
     * empty and are changed in place by their add, remove and clear methods.
     */
    public static class Builder {

        /**
         * Defaults to NEW_VOLUME; the protected resourceType setter lets package or subclass code
         * replace it.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.NEW_VOLUME;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private Double buffer;
        private String domain;
        private String password;
        private String path;
        private Boolean reserveBandwidth;
        private String username;

        public Builder() {
        }

        /**
         * Copies an existing instance for modification. Optional getters are unwrapped with
         * orElse(null), so absent values return to null and a build with no changes reproduces the
         * original's field values.
         */
        public Builder(NewVolume original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            // putAll merges the original's maps into the builder's HashMaps, so later removals or
            // clears touch only the builder's maps.
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.buffer = original.getBuffer().orElse(null);
            this.domain = original.getDomain().orElse(null);
            this.password = original.getPassword().orElse(null);
            // Copied directly because getPath returns the plain required value.
            this.path = original.getPath();
            this.reserveBandwidth = original.isReserveBandwidth().orElse(null);
            this.username = original.getUsername().orElse(null);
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

        /**
         * Replaces any URI already stored under the same relation.
         */
        public Builder addLinks(SerenityRelationEnum k, URI v) {
            links.put(k, v);
            return this;
        }

        public Builder addLinks(Map<SerenityRelationEnum, URI> links) {
            this.links.putAll(links);
            return this;
        }

        /**
         * A relation that is absent leaves the map unchanged.
         */
        public Builder removeLinks(SerenityRelationEnum links) {
            this.links.remove(links);
            return this;
        }

        public Builder clearLinks() {
            this.links.clear();
            return this;
        }

        public Builder addEmbedded(SerenityRelationEnum k, SerenityResource v) {
            embedded.put(k, v);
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
            limits.put(k, v);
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

        public Builder buffer(Double buffer) {
            this.buffer = buffer;
            return this;
        }

        public Builder domain(String domain) {
            this.domain = domain;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        /**
         * Must be non-null by the time build runs, or construction fails.
         */
        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public Builder reserveBandwidth(Boolean reserveBandwidth) {
            this.reserveBandwidth = reserveBandwidth;
            return this;
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        /**
         * This method allows the direct setting of the _link object. This is not a typical one to use and will overwrite
         * any previous settings of the _link by way of singular SerenityLink objects.
         */
        public Builder links(Collection<SerenityLink> links) {
            // Fails on a null collection before the current links are cleared, so the builder's
            // links survive that failure.
            Preconditions.checkNotNull(links);
            // Drops every link held so far, so only the collection's entries remain. When two
            // links share a relation, the later one in iteration order overwrites the earlier.
            this.links.clear();
            links.forEach(link -> {
                URI uri = this.links.put(link.getRel(), link.getHref());
            });
            return this;
        }

        /**
         * Builds a fresh NewVolume each call without resetting the builder. links and limits are
         * copied into ImmutableMaps, which reject null keys and values with NullPointerException,
         * while embedded is passed as the builder's HashMap. A missing path then fails in the
         * constructor.
         */
        public NewVolume build() {
            NewVolume value = new NewVolume(resourceType,
                    lastModified,
                    systemId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    buffer,
                    domain,
                    password,
                    path,
                    reserveBandwidth,
                    username);
            return value;
        }

    }

    @Override
    public boolean equals(Object other) {
        // An instance compared with itself returns true without comparing fields.
        if (this == other) {
            return true;
        }
        // Also rejects null, since instanceof is false for it.
        if (!(other instanceof NewVolume)) {
            return false;
        }
        NewVolume that = (NewVolume) other;
        // Compares the superclass state first, then the six volume fields with null-tolerant
        // Objects.equal, stopping at the first difference.
        return super.equals(that)
        		&& Objects.equal(this.buffer, that.buffer) &&
        		Objects.equal(this.domain, that.domain) &&
        		Objects.equal(this.password, that.password) &&
        		Objects.equal(this.path, that.path) &&
        		Objects.equal(this.reserveBandwidth, that.reserveBandwidth) &&
        		Objects.equal(this.username, that.username);
    }

    @Override
    public int hashCode() {
        // Hashes the superclass hash together with exactly the fields equals compares, keeping the
        // two methods consistent for this class's own state.
        return Objects.hashCode(super.hashCode(),
        		this.buffer,
        		this.domain,
        		this.password,
        		this.path,
        		this.reserveBandwidth,
        		this.username);
    }

    @Override
    public String toString() {
        // Lists the volume fields followed by the superclass string under "super". omitNullValues
        // skips null entries, so unset optional fields are left out.
        return MoreObjects.toStringHelper(NewVolume.class)

        .add(NewVolume.Field.BUFFER, buffer)
        .add(NewVolume.Field.DOMAIN, domain)
        .add(NewVolume.Field.PASSWORD, password)
        .add(NewVolume.Field.PATH, path)
        .add("reserveBandwidth", reserveBandwidth)
        .add(NewVolume.Field.USERNAME, username)

                .add("super", super.toString())
                .omitNullValues().toString();
    }

    /**
     * Provide a Builder for creating from scratch
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Provide a Builder for copying an existing object and modifying it's state.
     */
    public static Builder builder(NewVolume copy) {
        // Delegates to the copying constructor, so the copy's Optional fields come back as
        // nullable builder values.
        return new Builder(copy);
    }
}
