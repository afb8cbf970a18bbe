package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.util.network.Host;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Address and credentials of a remote system to try before adding it as a member.
 */
public class MemberValidationCredentials extends SerenityResource {

    /**
     * JSON names of the fields.
     */
    public static final class Field {
        public static final String HOST = "host";
        public static final String PASSWORD = "password";
        public static final String PORT = "port";
        public static final String USERNAME = "username";
    }

    private final Host host;
    private final String password;
    private final Integer port;
    private final String username;

    @JsonCreator
    public MemberValidationCredentials(@JsonProperty("_type") ResourceTypeEnum resourceType,
                                       @JsonProperty("_last_modified") DateTime lastModified,
                                       @JsonProperty("_system_id") String systemId,
                                       @JsonProperty("_tenant_id") String tenantId,
                                       @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
                                       @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                                       @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                                       @JsonProperty("_trash") Boolean trash,
                                       @JsonProperty(Field.HOST) Host host,
                                       @JsonProperty(Field.PASSWORD) String password,
                                       @JsonProperty(Field.PORT) Integer port,
                                       @JsonProperty(Field.USERNAME) String username) {
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        this.host = Preconditions.checkNotNull(host, "host (Host) is a required field");
        this.password = Preconditions.checkNotNull(password, "password (String) is a required field");
        this.port = Preconditions.checkNotNull(port, "port (Integer) is a required field");
        this.username = Preconditions.checkNotNull(username, "username (String) is a required field");
    }

    @JsonProperty(Field.HOST)
    public Host getHost() {
        return host;
    }

    @JsonProperty(Field.PASSWORD)
    public String getPassword() {
        return password;
    }

    @JsonProperty(Field.PORT)
    public Integer getPort() {
        return port;
    }

    @JsonProperty(Field.USERNAME)
    public String getUsername() {
        return username;
    }

    /**
     * Checks the values against the limits of the API; a value out of bounds is a bad request.
     */
    public void validate() {
        SerenityPreconditions.checkLength(this.host.toString(), 1, 1024, Field.HOST, SerenityPreconditions.BadRequest);
        SerenityPreconditions.checkLength(this.password, 0, 1024, Field.PASSWORD, SerenityPreconditions.BadRequest);
        SerenityPreconditions.checkValueInRange(this.port, 1L, 65535L, Field.PORT, SerenityPreconditions.BadRequest);
        SerenityPreconditions.checkLength(this.username, 0, 1024, Field.USERNAME, SerenityPreconditions.BadRequest);
    }

    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.MEMBER_VALIDATION_CREDENTIALS;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private Host host;
        private String password;
        private Integer port;
        private String username;

        public Builder() {
            // Nothing
        }

        public Builder(MemberValidationCredentials original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            this.links.putAll(original.getLinks());
            this.embedded.putAll(original.getEmbedded());
            this.limits.putAll(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.host = original.getHost();
            this.password = original.getPassword();
            this.port = original.getPort();
            this.username = original.getUsername();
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

        public Builder tenantId(String tenantId) {
            this.tenantId = tenantId;
            return this;
        }

        public Builder trash(Boolean trash) {
            this.trash = trash;
            return this;
        }

        public Builder addLinks(SerenityRelationEnum key, URI value) {
            this.links.put(key, value);
            return this;
        }

        public Builder addLinks(Map<? extends SerenityRelationEnum, URI> links) {
            this.links.putAll(links);
            return this;
        }

        public Builder removeLinks(SerenityRelationEnum key) {
            this.links.remove(key);
            return this;
        }

        public Builder clearLinks() {
            this.links.clear();
            return this;
        }

        /**
         * Replaces every existing link. With two links of the same rel, the later one wins.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        public Builder addEmbedded(SerenityRelationEnum key, SerenityResource value) {
            this.embedded.put(key, value);
            return this;
        }

        public Builder addEmbedded(Map<? extends SerenityRelationEnum, ? extends SerenityResource> embedded) {
            this.embedded.putAll(embedded);
            return this;
        }

        public Builder clearEmbedded() {
            this.embedded.clear();
            return this;
        }

        public Builder addLimits(String key, SerenityResource value) {
            this.limits.put(key, value);
            return this;
        }

        public Builder addLimits(Map<String, ? extends SerenityResource> limits) {
            this.limits.putAll(limits);
            return this;
        }

        public Builder host(Host host) {
            this.host = host;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public Builder port(Integer port) {
            this.port = port;
            return this;
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public MemberValidationCredentials build() {
            return new MemberValidationCredentials(resourceType,
                    lastModified,
                    systemId,
                    tenantId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    host,
                    password,
                    port,
                    username);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MemberValidationCredentials)) {
            return false;
        }
        MemberValidationCredentials that = (MemberValidationCredentials) other;
        return super.equals(that)
                && Objects.equal(this.host, that.host)
                && Objects.equal(this.password, that.password)
                && Objects.equal(this.port, that.port)
                && Objects.equal(this.username, that.username);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), host, password, port, username);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(MemberValidationCredentials.class)
                .add("host", host)
                .add("password", "****")
                .add("port", port)
                .add("username", username)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(MemberValidationCredentials copy) {
        return new Builder(copy);
    }
}
