/*
 * Models the ConfigNewVxArbiter resource, which carries one required Host on top of the shared
 * SerenityResource metadata. Jackson creates instances through the annotated constructor, which
 * rejects a missing host, and reads the host back through getHost. The Builder builds the same way
 * in code and can start from an existing instance. FieldEnum lists the host as read-only for code
 * that works through the SerenityField interface.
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
import com.meldavik.vms.util.network.Host;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.joda.time.DateTime;

public class ConfigNewVxArbiter extends SerenityResource {

    /**
     * Never null after construction, because the constructor checks it.
     */
    private final Host host;

    public static final class Field {
        public static final String HOST = "host";
    }

    /**
     * Single field marked R for read-only; its accessor returns the Host itself, not an Optional.
     */
    public enum FieldEnum implements SerenityField<ConfigNewVxArbiter> {
        HOST(Field.HOST, Host.class, ConfigNewVxArbiter::getHost, ReadWriteEnum.R),
        ;

        private String name;
        private Class<?> type;
        private Function<ConfigNewVxArbiter, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<ConfigNewVxArbiter, Object> accessor, ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Class<?> getType() {
            return type;
        }

        @Override
        public Function<ConfigNewVxArbiter, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }

    }


    /**
     * Jackson creator, also called by Builder.build(). The metadata goes to SerenityResource
     * first; then a null host throws NullPointerException with the given message. So a JSON body
     * without host fails here, and so does a builder on which host() was never called.
     */
    @JsonCreator
    public ConfigNewVxArbiter(
        @JsonProperty("_type") ResourceTypeEnum resourceType,
        @JsonProperty("_last_modified") DateTime lastModified,
        @JsonProperty("_system_id") String systemId,
        @JsonProperty("_tenant_id") String tenantId,
        @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
        @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
        @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
        @JsonProperty("_trash") Boolean trash,
        @JsonProperty(Field.HOST) Host host
    ) {
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);

        Preconditions.checkNotNull(host, "host (Host) is a required field");

        this.host = host;
    }

    /**
     * Returned directly instead of as an Optional, because the constructor guarantees a value.
     */
    @JsonProperty(Field.HOST)
    public Host getHost() {
        return this.host;
    }

    /**
     * Mutable builder; the resource type starts as CONFIG_NEW_VX_ARBITER and host starts null, so
     * host() must be called before build() can succeed.
     */
    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.CONFIG_NEW_VX_ARBITER;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private Host host;

        public Builder() {}

        /**
         * Copies all fields, with orElse(null) turning each absent metadata value back into null;
         * host needs no unwrapping because it is never null.
         */
        public Builder(ConfigNewVxArbiter original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.host = original.getHost();
        }

        /**
         * You will not normally need to do this. Most {@link SerenityResource}s have a fixed {@link SerenityResource#getResourceType()}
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

        public Builder tenantId(String tenantId) {
            this.tenantId = tenantId;
            return this;
        }

        /**
         * Adds or replaces the single link for relation k.
         */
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

        /**
         * Null is passed on unchanged, since the constructor accepts a null trash flag.
         */
        public Builder trash(Boolean trash) {
            this.trash = trash;
            return this;
        }

        public Builder host(Host host) {
            this.host = host;
            return this;
        }

        /**
         * Replaces the whole link map: the map is cleared, then each link's relation maps to its
         * href, and the later link wins for a repeated relation. Null input throws before anything
         * is cleared.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        /**
         * links and limits become immutable snapshots that reject null keys or values; the host
         * check runs in the constructor after the superclass call.
         */
        public ConfigNewVxArbiter build() {
            return new ConfigNewVxArbiter(
                resourceType,
                lastModified,
                systemId,
                tenantId,
                ImmutableMap.copyOf(links),
                embedded,
                ImmutableMap.copyOf(limits),
                trash,
                host
            );
        }
    }

    /**
     * Equal only to another ConfigNewVxArbiter; the host comparison is added to SerenityResource's
     * check.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ConfigNewVxArbiter)) return false;
        ConfigNewVxArbiter that = (ConfigNewVxArbiter) other;
        return super.equals(that) &&
                Objects.equal(this.host, that.host);
    }

    @Override
    public int hashCode() {
        // Combines the inherited hash with host, matching what equals compares.
        return Objects.hashCode(super.hashCode(), host);
    }

    @Override
    public String toString() {
        // omitNullValues never drops host here because host is never null; the inherited fields
        // appear under super.
        return MoreObjects.toStringHelper(ConfigNewVxArbiter.class)
                .add("host", this.host)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts a builder from copy; build() then returns a new instance and leaves copy unchanged.
     */
    public static Builder builder(ConfigNewVxArbiter copy) {
        return new Builder(copy);
    }
}
