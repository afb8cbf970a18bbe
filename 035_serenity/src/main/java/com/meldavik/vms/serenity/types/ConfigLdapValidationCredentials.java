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
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.util.network.Host;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.joda.time.DateTime;

/**
 * LDAP settings to try before saving them, with an optional user to bind as. The validate
 * link of ConfigLdap takes it.
 */
public class ConfigLdapValidationCredentials extends SerenityResource {

    /**
     * JSON names of the fields.
     */
    public static final class Field {
        public static final String BASE_DN = "base_dn";
        public static final String LDAP_USERS_AND_ROLES = "ldap_users_and_roles";
        public static final String OBJECT_CLASSES = "object_classes";
        public static final String PASSWORD = "password";
        public static final String SEARCH_ATTRIBUTES = "search_attributes";
        public static final String SEARCH_DN = "search_dn";
        public static final String SEARCH_DN_PASSWORD = "search_dn_password";
        public static final String SERVER_NAME = "server_name";
        public static final String SERVER_PORT = "server_port";
        public static final String SERVER_TLS_ENABLED = "server_tls_enabled";
        public static final String SSO = "sso";
        public static final String SSO_DOMAIN = "sso_domain";
        public static final String TWO_STAGE_BINDING = "two_stage_binding";
        public static final String USER_NAME = "user_name";
        public static final String VX_ROOT_DN = "vx_root_dn";
        public static final String VX_SYSTEM_DN = "vx_system_dn";
    }

    private final String baseDn;
    private final Boolean ldapUsersAndRoles;
    private final String objectClasses;
    private final String password;
    private final String searchAttributes;
    private final String searchDn;
    private final String searchDnPassword;
    private final Host serverName;
    private final Integer serverPort;
    private final Boolean serverTlsEnabled;
    private final Boolean sso;
    private final String ssoDomain;
    private final Boolean twoStageBinding;
    private final String userName;
    private final String vxRootDn;
    private final String vxSystemDn;

    @JsonCreator
    public ConfigLdapValidationCredentials(@JsonProperty("_type") ResourceTypeEnum resourceType,
                                           @JsonProperty("_last_modified") DateTime lastModified,
                                           @JsonProperty("_system_id") String systemId,
                                           @JsonProperty("_tenant_id") String tenantId,
                                           @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
                                           @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                                           @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                                           @JsonProperty("_trash") Boolean trash,
                                           @JsonProperty(Field.BASE_DN) String baseDn,
                                           @JsonProperty(Field.LDAP_USERS_AND_ROLES) Boolean ldapUsersAndRoles,
                                           @JsonProperty(Field.OBJECT_CLASSES) String objectClasses,
                                           @JsonProperty(Field.PASSWORD) String password,
                                           @JsonProperty(Field.SEARCH_ATTRIBUTES) String searchAttributes,
                                           @JsonProperty(Field.SEARCH_DN) String searchDn,
                                           @JsonProperty(Field.SEARCH_DN_PASSWORD) String searchDnPassword,
                                           @JsonProperty(Field.SERVER_NAME) Host serverName,
                                           @JsonProperty(Field.SERVER_PORT) Integer serverPort,
                                           @JsonProperty(Field.SERVER_TLS_ENABLED) Boolean serverTlsEnabled,
                                           @JsonProperty(Field.SSO) Boolean sso,
                                           @JsonProperty(Field.SSO_DOMAIN) String ssoDomain,
                                           @JsonProperty(Field.TWO_STAGE_BINDING) Boolean twoStageBinding,
                                           @JsonProperty(Field.USER_NAME) String userName,
                                           @JsonProperty(Field.VX_ROOT_DN) String vxRootDn,
                                           @JsonProperty(Field.VX_SYSTEM_DN) String vxSystemDn) {
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        this.baseDn = Preconditions.checkNotNull(baseDn, "baseDn (String) is a required field");
        this.ldapUsersAndRoles = ldapUsersAndRoles;
        this.objectClasses = objectClasses;
        this.password = password;
        this.searchAttributes = Preconditions.checkNotNull(searchAttributes, "searchAttributes (String) is a required field");
        this.searchDn = searchDn;
        this.searchDnPassword = searchDnPassword;
        this.serverName = Preconditions.checkNotNull(serverName, "serverName (Host) is a required field");
        this.serverPort = Preconditions.checkNotNull(serverPort, "serverPort (Integer) is a required field");
        this.serverTlsEnabled = Preconditions.checkNotNull(serverTlsEnabled, "serverTlsEnabled (Boolean) is a required field");
        this.sso = sso;
        this.ssoDomain = ssoDomain;
        this.twoStageBinding = twoStageBinding;
        this.userName = userName;
        this.vxRootDn = vxRootDn;
        this.vxSystemDn = vxSystemDn;
    }

    @JsonProperty(Field.BASE_DN)
    public String getBaseDn() {
        return baseDn;
    }

    @JsonProperty(Field.LDAP_USERS_AND_ROLES)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isLdapUsersAndRoles() {
        return Optional.ofNullable(ldapUsersAndRoles);
    }

    @JsonProperty(Field.OBJECT_CLASSES)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getObjectClasses() {
        return Optional.ofNullable(objectClasses);
    }

    /**
     * Password of the user to bind as.
     */
    @JsonProperty(Field.PASSWORD)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getPassword() {
        return Optional.ofNullable(password);
    }

    @JsonProperty(Field.SEARCH_ATTRIBUTES)
    public String getSearchAttributes() {
        return searchAttributes;
    }

    @JsonProperty(Field.SEARCH_DN)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getSearchDn() {
        return Optional.ofNullable(searchDn);
    }

    @JsonProperty(Field.SEARCH_DN_PASSWORD)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getSearchDnPassword() {
        return Optional.ofNullable(searchDnPassword);
    }

    @JsonProperty(Field.SERVER_NAME)
    public Host getServerName() {
        return serverName;
    }

    @JsonProperty(Field.SERVER_PORT)
    public Integer getServerPort() {
        return serverPort;
    }

    @JsonProperty(Field.SERVER_TLS_ENABLED)
    public Boolean isServerTlsEnabled() {
        return serverTlsEnabled;
    }

    @JsonProperty(Field.SSO)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isSso() {
        return Optional.ofNullable(sso);
    }

    @JsonProperty(Field.SSO_DOMAIN)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getSsoDomain() {
        return Optional.ofNullable(ssoDomain);
    }

    @JsonProperty(Field.TWO_STAGE_BINDING)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isTwoStageBinding() {
        return Optional.ofNullable(twoStageBinding);
    }

    /**
     * User to bind as; without one only the search DN is tried.
     */
    @JsonProperty(Field.USER_NAME)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getUserName() {
        return Optional.ofNullable(userName);
    }

    @JsonProperty(Field.VX_ROOT_DN)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getVxRootDn() {
        return Optional.ofNullable(vxRootDn);
    }

    @JsonProperty(Field.VX_SYSTEM_DN)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getVxSystemDn() {
        return Optional.ofNullable(vxSystemDn);
    }

    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.CONFIG_LDAP_VALIDATION_CREDENTIALS;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private String baseDn;
        private Boolean ldapUsersAndRoles;
        private String objectClasses;
        private String password;
        private String searchAttributes;
        private String searchDn;
        private String searchDnPassword;
        private Host serverName;
        private Integer serverPort;
        private Boolean serverTlsEnabled;
        private Boolean sso;
        private String ssoDomain;
        private Boolean twoStageBinding;
        private String userName;
        private String vxRootDn;
        private String vxSystemDn;

        public Builder() {
            // Nothing
        }

        public Builder(ConfigLdapValidationCredentials original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            this.links.putAll(original.getLinks());
            this.embedded.putAll(original.getEmbedded());
            this.limits.putAll(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.baseDn = original.getBaseDn();
            this.ldapUsersAndRoles = original.isLdapUsersAndRoles().orElse(null);
            this.objectClasses = original.getObjectClasses().orElse(null);
            this.password = original.getPassword().orElse(null);
            this.searchAttributes = original.getSearchAttributes();
            this.searchDn = original.getSearchDn().orElse(null);
            this.searchDnPassword = original.getSearchDnPassword().orElse(null);
            this.serverName = original.getServerName();
            this.serverPort = original.getServerPort();
            this.serverTlsEnabled = original.isServerTlsEnabled();
            this.sso = original.isSso().orElse(null);
            this.ssoDomain = original.getSsoDomain().orElse(null);
            this.twoStageBinding = original.isTwoStageBinding().orElse(null);
            this.userName = original.getUserName().orElse(null);
            this.vxRootDn = original.getVxRootDn().orElse(null);
            this.vxSystemDn = original.getVxSystemDn().orElse(null);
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

        public Builder baseDn(String baseDn) {
            this.baseDn = baseDn;
            return this;
        }

        public Builder ldapUsersAndRoles(Boolean ldapUsersAndRoles) {
            this.ldapUsersAndRoles = ldapUsersAndRoles;
            return this;
        }

        public Builder objectClasses(String objectClasses) {
            this.objectClasses = objectClasses;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public Builder searchAttributes(String searchAttributes) {
            this.searchAttributes = searchAttributes;
            return this;
        }

        public Builder searchDn(String searchDn) {
            this.searchDn = searchDn;
            return this;
        }

        public Builder searchDnPassword(String searchDnPassword) {
            this.searchDnPassword = searchDnPassword;
            return this;
        }

        public Builder serverName(Host serverName) {
            this.serverName = serverName;
            return this;
        }

        public Builder serverPort(Integer serverPort) {
            this.serverPort = serverPort;
            return this;
        }

        public Builder serverTlsEnabled(Boolean serverTlsEnabled) {
            this.serverTlsEnabled = serverTlsEnabled;
            return this;
        }

        public Builder sso(Boolean sso) {
            this.sso = sso;
            return this;
        }

        public Builder ssoDomain(String ssoDomain) {
            this.ssoDomain = ssoDomain;
            return this;
        }

        public Builder twoStageBinding(Boolean twoStageBinding) {
            this.twoStageBinding = twoStageBinding;
            return this;
        }

        public Builder userName(String userName) {
            this.userName = userName;
            return this;
        }

        public Builder vxRootDn(String vxRootDn) {
            this.vxRootDn = vxRootDn;
            return this;
        }

        public Builder vxSystemDn(String vxSystemDn) {
            this.vxSystemDn = vxSystemDn;
            return this;
        }

        public ConfigLdapValidationCredentials build() {
            return new ConfigLdapValidationCredentials(resourceType,
                    lastModified,
                    systemId,
                    tenantId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    baseDn,
                    ldapUsersAndRoles,
                    objectClasses,
                    password,
                    searchAttributes,
                    searchDn,
                    searchDnPassword,
                    serverName,
                    serverPort,
                    serverTlsEnabled,
                    sso,
                    ssoDomain,
                    twoStageBinding,
                    userName,
                    vxRootDn,
                    vxSystemDn);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ConfigLdapValidationCredentials)) {
            return false;
        }
        ConfigLdapValidationCredentials that = (ConfigLdapValidationCredentials) other;
        return super.equals(that)
                && Objects.equal(this.baseDn, that.baseDn)
                && Objects.equal(this.ldapUsersAndRoles, that.ldapUsersAndRoles)
                && Objects.equal(this.objectClasses, that.objectClasses)
                && Objects.equal(this.password, that.password)
                && Objects.equal(this.searchAttributes, that.searchAttributes)
                && Objects.equal(this.searchDn, that.searchDn)
                && Objects.equal(this.searchDnPassword, that.searchDnPassword)
                && Objects.equal(this.serverName, that.serverName)
                && Objects.equal(this.serverPort, that.serverPort)
                && Objects.equal(this.serverTlsEnabled, that.serverTlsEnabled)
                && Objects.equal(this.sso, that.sso)
                && Objects.equal(this.ssoDomain, that.ssoDomain)
                && Objects.equal(this.twoStageBinding, that.twoStageBinding)
                && Objects.equal(this.userName, that.userName)
                && Objects.equal(this.vxRootDn, that.vxRootDn)
                && Objects.equal(this.vxSystemDn, that.vxSystemDn);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), baseDn, ldapUsersAndRoles, objectClasses, password, searchAttributes, searchDn, searchDnPassword, serverName, serverPort, serverTlsEnabled, sso, ssoDomain, twoStageBinding, userName, vxRootDn, vxSystemDn);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(ConfigLdapValidationCredentials.class)
                .add("baseDn", baseDn)
                .add("ldapUsersAndRoles", ldapUsersAndRoles)
                .add("objectClasses", objectClasses)
                .add("password", password == null ? null : "****")
                .add("searchAttributes", searchAttributes)
                .add("searchDn", searchDn)
                .add("searchDnPassword", searchDnPassword == null ? null : "****")
                .add("serverName", serverName)
                .add("serverPort", serverPort)
                .add("serverTlsEnabled", serverTlsEnabled)
                .add("sso", sso)
                .add("ssoDomain", ssoDomain)
                .add("twoStageBinding", twoStageBinding)
                .add("userName", userName)
                .add("vxRootDn", vxRootDn)
                .add("vxSystemDn", vxSystemDn)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(ConfigLdapValidationCredentials copy) {
        return new Builder(copy);
    }
}
