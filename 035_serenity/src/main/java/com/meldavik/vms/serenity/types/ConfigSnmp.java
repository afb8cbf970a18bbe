package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * SNMP agent settings of a system: the version answered (none turns the agent off), its port and
 * the credentials of each version. Passwords and the community string are accepted but never returned.
 */
public class ConfigSnmp extends SerenityResource {

    /**
     * JSON names of the fields.
     */
    public static final class Field {
        public static final String PORT = "port";
        public static final String VERSION = "version";
        public static final String V2C_READ_COMMUNITY_STRING = "v2c_read_community_string";
        public static final String V3_AUTH_PROTOCOL = "v3_auth_protocol";
        public static final String V3_PRIVACY_PROTOCOL = "v3_privacy_protocol";
        public static final String V3_READ_AUTH_PASSWORD = "v3_read_auth_password";
        public static final String V3_READ_PRIVACY_PASSWORD = "v3_read_privacy_password";
        public static final String V3_READ_USERNAME = "v3_read_username";
    }

    public enum FieldEnum implements SerenityField<ConfigSnmp> {

        PORT(Field.PORT, Integer.class, ConfigSnmp::getPort, ReadWriteEnum.RW),

        VERSION(Field.VERSION, SnmpVersionEnum.class, ConfigSnmp::getVersion, ReadWriteEnum.RW),

        V2C_READ_COMMUNITY_STRING(Field.V2C_READ_COMMUNITY_STRING, String.class, ConfigSnmp::getV2cReadCommunityString, ReadWriteEnum.W),

        V3_AUTH_PROTOCOL(Field.V3_AUTH_PROTOCOL, AuthProtocolEnum.class, ConfigSnmp::getV3AuthProtocol, ReadWriteEnum.RW),

        V3_PRIVACY_PROTOCOL(Field.V3_PRIVACY_PROTOCOL, PrivacyProtocolEnum.class, ConfigSnmp::getV3PrivacyProtocol, ReadWriteEnum.RW),

        V3_READ_AUTH_PASSWORD(Field.V3_READ_AUTH_PASSWORD, String.class, ConfigSnmp::getV3ReadAuthPassword, ReadWriteEnum.W),

        V3_READ_PRIVACY_PASSWORD(Field.V3_READ_PRIVACY_PASSWORD, String.class, ConfigSnmp::getV3ReadPrivacyPassword, ReadWriteEnum.W),

        V3_READ_USERNAME(Field.V3_READ_USERNAME, String.class, ConfigSnmp::getV3ReadUsername, ReadWriteEnum.RW),

        ;

        private final String name;

        private final Class<?> type;

        private final Function<ConfigSnmp, Object> accessor;

        private final ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<ConfigSnmp, Object> accessor, ReadWriteEnum rw) {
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
        public Function<ConfigSnmp, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * Partial update of the writable fields. The patch key set records which fields were supplied,
     * so a field explicitly set to null differs from a field that was left out.
     */
    public static class Patch extends SerenityPatch {

        private Integer port;

        private SnmpVersionEnum version;

        private String v2cReadCommunityString;

        private AuthProtocolEnum v3AuthProtocol;

        private PrivacyProtocolEnum v3PrivacyProtocol;

        private String v3ReadAuthPassword;

        private String v3ReadPrivacyPassword;

        private String v3ReadUsername;

        @JsonCreator
        protected Patch() {
            super(new HashSet<>());
        }

        public Patch(Set<String> patchKeys, Integer port, SnmpVersionEnum version, String v2cReadCommunityString, AuthProtocolEnum v3AuthProtocol, PrivacyProtocolEnum v3PrivacyProtocol, String v3ReadAuthPassword, String v3ReadPrivacyPassword, String v3ReadUsername) {
            super(patchKeys);
            this.port = port;
            this.version = version;
            this.v2cReadCommunityString = v2cReadCommunityString;
            this.v3AuthProtocol = v3AuthProtocol;
            this.v3PrivacyProtocol = v3PrivacyProtocol;
            this.v3ReadAuthPassword = v3ReadAuthPassword;
            this.v3ReadPrivacyPassword = v3ReadPrivacyPassword;
            this.v3ReadUsername = v3ReadUsername;
        }

        @JsonProperty(Field.PORT)
        public Patch setPort(Integer port) {
            addKey(Field.PORT);
            this.port = port;
            return this;
        }

        @JsonProperty(Field.VERSION)
        public Patch setVersion(SnmpVersionEnum version) {
            addKey(Field.VERSION);
            this.version = version;
            return this;
        }

        @JsonProperty(Field.V2C_READ_COMMUNITY_STRING)
        public Patch setV2cReadCommunityString(String v2cReadCommunityString) {
            addKey(Field.V2C_READ_COMMUNITY_STRING);
            this.v2cReadCommunityString = v2cReadCommunityString;
            return this;
        }

        @JsonProperty(Field.V3_AUTH_PROTOCOL)
        public Patch setV3AuthProtocol(AuthProtocolEnum v3AuthProtocol) {
            addKey(Field.V3_AUTH_PROTOCOL);
            this.v3AuthProtocol = v3AuthProtocol;
            return this;
        }

        @JsonProperty(Field.V3_PRIVACY_PROTOCOL)
        public Patch setV3PrivacyProtocol(PrivacyProtocolEnum v3PrivacyProtocol) {
            addKey(Field.V3_PRIVACY_PROTOCOL);
            this.v3PrivacyProtocol = v3PrivacyProtocol;
            return this;
        }

        @JsonProperty(Field.V3_READ_AUTH_PASSWORD)
        public Patch setV3ReadAuthPassword(String v3ReadAuthPassword) {
            addKey(Field.V3_READ_AUTH_PASSWORD);
            this.v3ReadAuthPassword = v3ReadAuthPassword;
            return this;
        }

        @JsonProperty(Field.V3_READ_PRIVACY_PASSWORD)
        public Patch setV3ReadPrivacyPassword(String v3ReadPrivacyPassword) {
            addKey(Field.V3_READ_PRIVACY_PASSWORD);
            this.v3ReadPrivacyPassword = v3ReadPrivacyPassword;
            return this;
        }

        @JsonProperty(Field.V3_READ_USERNAME)
        public Patch setV3ReadUsername(String v3ReadUsername) {
            addKey(Field.V3_READ_USERNAME);
            this.v3ReadUsername = v3ReadUsername;
            return this;
        }

        public boolean isPortSet() {
            return isSet(Field.PORT);
        }

        public OptionallySet<Integer> getPort() {
            return OptionallySet.of(port, isSet(Field.PORT));
        }

        public boolean isVersionSet() {
            return isSet(Field.VERSION);
        }

        public OptionallySet<SnmpVersionEnum> getVersion() {
            return OptionallySet.of(version, isSet(Field.VERSION));
        }

        public boolean isV2cReadCommunityStringSet() {
            return isSet(Field.V2C_READ_COMMUNITY_STRING);
        }

        public OptionallySet<String> getV2cReadCommunityString() {
            return OptionallySet.of(v2cReadCommunityString, isSet(Field.V2C_READ_COMMUNITY_STRING));
        }

        public boolean isV3AuthProtocolSet() {
            return isSet(Field.V3_AUTH_PROTOCOL);
        }

        public OptionallySet<AuthProtocolEnum> getV3AuthProtocol() {
            return OptionallySet.of(v3AuthProtocol, isSet(Field.V3_AUTH_PROTOCOL));
        }

        public boolean isV3PrivacyProtocolSet() {
            return isSet(Field.V3_PRIVACY_PROTOCOL);
        }

        public OptionallySet<PrivacyProtocolEnum> getV3PrivacyProtocol() {
            return OptionallySet.of(v3PrivacyProtocol, isSet(Field.V3_PRIVACY_PROTOCOL));
        }

        public boolean isV3ReadAuthPasswordSet() {
            return isSet(Field.V3_READ_AUTH_PASSWORD);
        }

        public OptionallySet<String> getV3ReadAuthPassword() {
            return OptionallySet.of(v3ReadAuthPassword, isSet(Field.V3_READ_AUTH_PASSWORD));
        }

        public boolean isV3ReadPrivacyPasswordSet() {
            return isSet(Field.V3_READ_PRIVACY_PASSWORD);
        }

        public OptionallySet<String> getV3ReadPrivacyPassword() {
            return OptionallySet.of(v3ReadPrivacyPassword, isSet(Field.V3_READ_PRIVACY_PASSWORD));
        }

        public boolean isV3ReadUsernameSet() {
            return isSet(Field.V3_READ_USERNAME);
        }

        public OptionallySet<String> getV3ReadUsername() {
            return OptionallySet.of(v3ReadUsername, isSet(Field.V3_READ_USERNAME));
        }

        public static class Builder {

            private Set<String> patchKeys = new HashSet<>();

            private Integer port;

            private SnmpVersionEnum version;

            private String v2cReadCommunityString;

            private AuthProtocolEnum v3AuthProtocol;

            private PrivacyProtocolEnum v3PrivacyProtocol;

            private String v3ReadAuthPassword;

            private String v3ReadPrivacyPassword;

            private String v3ReadUsername;

            public Builder() {
                // Nothing
            }

            public Builder(Patch original) {
                this.patchKeys.addAll(original.getPatchKeys());
                this.port = original.getPort().orElse(null);
                this.version = original.getVersion().orElse(null);
                this.v2cReadCommunityString = original.getV2cReadCommunityString().orElse(null);
                this.v3AuthProtocol = original.getV3AuthProtocol().orElse(null);
                this.v3PrivacyProtocol = original.getV3PrivacyProtocol().orElse(null);
                this.v3ReadAuthPassword = original.getV3ReadAuthPassword().orElse(null);
                this.v3ReadPrivacyPassword = original.getV3ReadPrivacyPassword().orElse(null);
                this.v3ReadUsername = original.getV3ReadUsername().orElse(null);
            }

            public Builder port(Integer port) {
                this.patchKeys.add(Field.PORT);
                this.port = port;
                return this;
            }

            public Builder version(SnmpVersionEnum version) {
                this.patchKeys.add(Field.VERSION);
                this.version = version;
                return this;
            }

            public Builder v2cReadCommunityString(String v2cReadCommunityString) {
                this.patchKeys.add(Field.V2C_READ_COMMUNITY_STRING);
                this.v2cReadCommunityString = v2cReadCommunityString;
                return this;
            }

            public Builder v3AuthProtocol(AuthProtocolEnum v3AuthProtocol) {
                this.patchKeys.add(Field.V3_AUTH_PROTOCOL);
                this.v3AuthProtocol = v3AuthProtocol;
                return this;
            }

            public Builder v3PrivacyProtocol(PrivacyProtocolEnum v3PrivacyProtocol) {
                this.patchKeys.add(Field.V3_PRIVACY_PROTOCOL);
                this.v3PrivacyProtocol = v3PrivacyProtocol;
                return this;
            }

            public Builder v3ReadAuthPassword(String v3ReadAuthPassword) {
                this.patchKeys.add(Field.V3_READ_AUTH_PASSWORD);
                this.v3ReadAuthPassword = v3ReadAuthPassword;
                return this;
            }

            public Builder v3ReadPrivacyPassword(String v3ReadPrivacyPassword) {
                this.patchKeys.add(Field.V3_READ_PRIVACY_PASSWORD);
                this.v3ReadPrivacyPassword = v3ReadPrivacyPassword;
                return this;
            }

            public Builder v3ReadUsername(String v3ReadUsername) {
                this.patchKeys.add(Field.V3_READ_USERNAME);
                this.v3ReadUsername = v3ReadUsername;
                return this;
            }

            public Patch build() {
                return new Patch(patchKeys, port, version, v2cReadCommunityString, v3AuthProtocol, v3PrivacyProtocol, v3ReadAuthPassword, v3ReadPrivacyPassword, v3ReadUsername);
            }
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Patch)) {
                return false;
            }
            Patch that = (Patch) other;
            return super.equals(that)
                    && Objects.equal(this.port, that.port)
                    && Objects.equal(this.version, that.version)
                    && Objects.equal(this.v2cReadCommunityString, that.v2cReadCommunityString)
                    && Objects.equal(this.v3AuthProtocol, that.v3AuthProtocol)
                    && Objects.equal(this.v3PrivacyProtocol, that.v3PrivacyProtocol)
                    && Objects.equal(this.v3ReadAuthPassword, that.v3ReadAuthPassword)
                    && Objects.equal(this.v3ReadPrivacyPassword, that.v3ReadPrivacyPassword)
                    && Objects.equal(this.v3ReadUsername, that.v3ReadUsername);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(super.hashCode(), port, version, v2cReadCommunityString, v3AuthProtocol, v3PrivacyProtocol, v3ReadAuthPassword, v3ReadPrivacyPassword, v3ReadUsername);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(Patch.class)
                    .add("port", port)
                    .add("version", version)
                    .add("v2cReadCommunityString", v2cReadCommunityString)
                    .add("v3AuthProtocol", v3AuthProtocol)
                    .add("v3PrivacyProtocol", v3PrivacyProtocol)
                    .add("v3ReadAuthPassword", v3ReadAuthPassword)
                    .add("v3ReadPrivacyPassword", v3ReadPrivacyPassword)
                    .add("v3ReadUsername", v3ReadUsername)
                    .add("super", super.toString())
                    .omitNullValues()
                    .toString();
        }

        public static Builder builder() {
            return new Builder();
        }

        public static Builder builder(Patch copy) {
            return new Builder(copy);
        }

        @Override
        protected void serializeHelper(BiConsumer<String, Object> out) {
            out.accept(Field.PORT, this.port);
            out.accept(Field.VERSION, this.version);
            out.accept(Field.V2C_READ_COMMUNITY_STRING, this.v2cReadCommunityString);
            out.accept(Field.V3_AUTH_PROTOCOL, this.v3AuthProtocol);
            out.accept(Field.V3_PRIVACY_PROTOCOL, this.v3PrivacyProtocol);
            out.accept(Field.V3_READ_AUTH_PASSWORD, this.v3ReadAuthPassword);
            out.accept(Field.V3_READ_PRIVACY_PASSWORD, this.v3ReadPrivacyPassword);
            out.accept(Field.V3_READ_USERNAME, this.v3ReadUsername);
        }

        /**
         * An unknown property is recorded as a patch key, so patch validation can refuse it; its
         * value is dropped.
         */
        @JsonAnySetter
        protected void setUnknown(String key, Object value) {
            addKey(key);
        }
    }

    private final Integer port;
    private final SnmpVersionEnum version;
    private final String v2cReadCommunityString;
    private final AuthProtocolEnum v3AuthProtocol;
    private final PrivacyProtocolEnum v3PrivacyProtocol;
    private final String v3ReadAuthPassword;
    private final String v3ReadPrivacyPassword;
    private final String v3ReadUsername;

    @JsonCreator
    public ConfigSnmp(@JsonProperty("_type") ResourceTypeEnum resourceType,
                      @JsonProperty("_last_modified") DateTime lastModified,
                      @JsonProperty("_system_id") String systemId,
                      @JsonProperty("_tenant_id") String tenantId,
                      @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
                      @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                      @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                      @JsonProperty("_trash") Boolean trash,
                      @JsonProperty(Field.PORT) Integer port,
                      @JsonProperty(Field.VERSION) SnmpVersionEnum version,
                      @JsonProperty(Field.V2C_READ_COMMUNITY_STRING) String v2cReadCommunityString,
                      @JsonProperty(Field.V3_AUTH_PROTOCOL) AuthProtocolEnum v3AuthProtocol,
                      @JsonProperty(Field.V3_PRIVACY_PROTOCOL) PrivacyProtocolEnum v3PrivacyProtocol,
                      @JsonProperty(Field.V3_READ_AUTH_PASSWORD) String v3ReadAuthPassword,
                      @JsonProperty(Field.V3_READ_PRIVACY_PASSWORD) String v3ReadPrivacyPassword,
                      @JsonProperty(Field.V3_READ_USERNAME) String v3ReadUsername) {
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        this.port = port;
        this.version = version;
        this.v2cReadCommunityString = v2cReadCommunityString;
        this.v3AuthProtocol = v3AuthProtocol;
        this.v3PrivacyProtocol = v3PrivacyProtocol;
        this.v3ReadAuthPassword = v3ReadAuthPassword;
        this.v3ReadPrivacyPassword = v3ReadPrivacyPassword;
        this.v3ReadUsername = v3ReadUsername;
    }

    @JsonProperty(Field.PORT)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getPort() {
        return Optional.ofNullable(port);
    }

    @JsonProperty(Field.VERSION)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<SnmpVersionEnum> getVersion() {
        return Optional.ofNullable(version);
    }

    @JsonProperty(value = Field.V2C_READ_COMMUNITY_STRING, access = JsonProperty.Access.WRITE_ONLY)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getV2cReadCommunityString() {
        return Optional.ofNullable(v2cReadCommunityString);
    }

    @JsonProperty(Field.V3_AUTH_PROTOCOL)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<AuthProtocolEnum> getV3AuthProtocol() {
        return Optional.ofNullable(v3AuthProtocol);
    }

    @JsonProperty(Field.V3_PRIVACY_PROTOCOL)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<PrivacyProtocolEnum> getV3PrivacyProtocol() {
        return Optional.ofNullable(v3PrivacyProtocol);
    }

    @JsonProperty(value = Field.V3_READ_AUTH_PASSWORD, access = JsonProperty.Access.WRITE_ONLY)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getV3ReadAuthPassword() {
        return Optional.ofNullable(v3ReadAuthPassword);
    }

    @JsonProperty(value = Field.V3_READ_PRIVACY_PASSWORD, access = JsonProperty.Access.WRITE_ONLY)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getV3ReadPrivacyPassword() {
        return Optional.ofNullable(v3ReadPrivacyPassword);
    }

    @JsonProperty(Field.V3_READ_USERNAME)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getV3ReadUsername() {
        return Optional.ofNullable(v3ReadUsername);
    }

    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.CONFIG_SNMP;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private Integer port;
        private SnmpVersionEnum version;
        private String v2cReadCommunityString;
        private AuthProtocolEnum v3AuthProtocol;
        private PrivacyProtocolEnum v3PrivacyProtocol;
        private String v3ReadAuthPassword;
        private String v3ReadPrivacyPassword;
        private String v3ReadUsername;

        public Builder() {
            // Nothing
        }

        public Builder(ConfigSnmp original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            this.links.putAll(original.getLinks());
            this.embedded.putAll(original.getEmbedded());
            this.limits.putAll(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.port = original.getPort().orElse(null);
            this.version = original.getVersion().orElse(null);
            this.v2cReadCommunityString = original.getV2cReadCommunityString().orElse(null);
            this.v3AuthProtocol = original.getV3AuthProtocol().orElse(null);
            this.v3PrivacyProtocol = original.getV3PrivacyProtocol().orElse(null);
            this.v3ReadAuthPassword = original.getV3ReadAuthPassword().orElse(null);
            this.v3ReadPrivacyPassword = original.getV3ReadPrivacyPassword().orElse(null);
            this.v3ReadUsername = original.getV3ReadUsername().orElse(null);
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

        public Builder port(Integer port) {
            this.port = port;
            return this;
        }

        public Builder version(SnmpVersionEnum version) {
            this.version = version;
            return this;
        }

        public Builder v2cReadCommunityString(String v2cReadCommunityString) {
            this.v2cReadCommunityString = v2cReadCommunityString;
            return this;
        }

        public Builder v3AuthProtocol(AuthProtocolEnum v3AuthProtocol) {
            this.v3AuthProtocol = v3AuthProtocol;
            return this;
        }

        public Builder v3PrivacyProtocol(PrivacyProtocolEnum v3PrivacyProtocol) {
            this.v3PrivacyProtocol = v3PrivacyProtocol;
            return this;
        }

        public Builder v3ReadAuthPassword(String v3ReadAuthPassword) {
            this.v3ReadAuthPassword = v3ReadAuthPassword;
            return this;
        }

        public Builder v3ReadPrivacyPassword(String v3ReadPrivacyPassword) {
            this.v3ReadPrivacyPassword = v3ReadPrivacyPassword;
            return this;
        }

        public Builder v3ReadUsername(String v3ReadUsername) {
            this.v3ReadUsername = v3ReadUsername;
            return this;
        }

        public ConfigSnmp build() {
            return new ConfigSnmp(resourceType,
                    lastModified,
                    systemId,
                    tenantId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    port,
                    version,
                    v2cReadCommunityString,
                    v3AuthProtocol,
                    v3PrivacyProtocol,
                    v3ReadAuthPassword,
                    v3ReadPrivacyPassword,
                    v3ReadUsername);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ConfigSnmp)) {
            return false;
        }
        ConfigSnmp that = (ConfigSnmp) other;
        return super.equals(that)
                && Objects.equal(this.port, that.port)
                && Objects.equal(this.version, that.version)
                && Objects.equal(this.v2cReadCommunityString, that.v2cReadCommunityString)
                && Objects.equal(this.v3AuthProtocol, that.v3AuthProtocol)
                && Objects.equal(this.v3PrivacyProtocol, that.v3PrivacyProtocol)
                && Objects.equal(this.v3ReadAuthPassword, that.v3ReadAuthPassword)
                && Objects.equal(this.v3ReadPrivacyPassword, that.v3ReadPrivacyPassword)
                && Objects.equal(this.v3ReadUsername, that.v3ReadUsername);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), port, version, v2cReadCommunityString, v3AuthProtocol, v3PrivacyProtocol, v3ReadAuthPassword, v3ReadPrivacyPassword, v3ReadUsername);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(ConfigSnmp.class)
                .add("port", port)
                .add("version", version)
                .add("v2cReadCommunityString", v2cReadCommunityString)
                .add("v3AuthProtocol", v3AuthProtocol)
                .add("v3PrivacyProtocol", v3PrivacyProtocol)
                .add("v3ReadAuthPassword", v3ReadAuthPassword)
                .add("v3ReadPrivacyPassword", v3ReadPrivacyPassword)
                .add("v3ReadUsername", v3ReadUsername)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(ConfigSnmp copy) {
        return new Builder(copy);
    }
}
