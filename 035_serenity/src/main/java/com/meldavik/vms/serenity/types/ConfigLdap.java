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
import com.meldavik.vms.util.network.Host;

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
 * LDAP settings of the system: the directory server, how users are searched and bound, and
 * whether LDAP users and roles are used. The search password is accepted in patches but never returned.
 */
public class ConfigLdap extends SerenityResource {

    /**
     * JSON names of the fields.
     */
    public static final class Field {
        public static final String BASE_DN = "base_dn";
        public static final String ENABLED = "enabled";
        public static final String LDAP_USERS_AND_ROLES = "ldap_users_and_roles";
        public static final String OBJECT_CLASSES = "object_classes";
        public static final String SEARCH_ATTRIBUTES = "search_attributes";
        public static final String SEARCH_DN = "search_dn";
        public static final String SEARCH_DN_PASSWORD = "search_dn_password";
        public static final String SERVER_NAME = "server_name";
        public static final String SERVER_PORT = "server_port";
        public static final String SERVER_TLS_ENABLED = "server_tls_enabled";
        public static final String SSO = "sso";
        public static final String SSO_DOMAIN = "sso_domain";
        public static final String TWO_STAGE_BINDING = "two_stage_binding";
        public static final String VX_ROOT_DN = "vx_root_dn";
        public static final String VX_SYSTEM_DN = "vx_system_dn";
    }

    public enum FieldEnum implements SerenityField<ConfigLdap> {

        BASE_DN(Field.BASE_DN, String.class, ConfigLdap::getBaseDn, ReadWriteEnum.RW),

        ENABLED(Field.ENABLED, Boolean.class, ConfigLdap::isEnabled, ReadWriteEnum.RW),

        LDAP_USERS_AND_ROLES(Field.LDAP_USERS_AND_ROLES, Boolean.class, ConfigLdap::isLdapUsersAndRoles, ReadWriteEnum.RW),

        OBJECT_CLASSES(Field.OBJECT_CLASSES, String.class, ConfigLdap::getObjectClasses, ReadWriteEnum.RW),

        SEARCH_ATTRIBUTES(Field.SEARCH_ATTRIBUTES, String.class, ConfigLdap::getSearchAttributes, ReadWriteEnum.RW),

        SEARCH_DN(Field.SEARCH_DN, String.class, ConfigLdap::getSearchDn, ReadWriteEnum.RW),

        SEARCH_DN_PASSWORD(Field.SEARCH_DN_PASSWORD, String.class, ConfigLdap::getSearchDnPassword, ReadWriteEnum.W),

        SERVER_NAME(Field.SERVER_NAME, Host.class, ConfigLdap::getServerName, ReadWriteEnum.RW),

        SERVER_PORT(Field.SERVER_PORT, Integer.class, ConfigLdap::getServerPort, ReadWriteEnum.RW),

        SERVER_TLS_ENABLED(Field.SERVER_TLS_ENABLED, Boolean.class, ConfigLdap::isServerTlsEnabled, ReadWriteEnum.RW),

        SSO(Field.SSO, Boolean.class, ConfigLdap::isSso, ReadWriteEnum.RW),

        SSO_DOMAIN(Field.SSO_DOMAIN, String.class, ConfigLdap::getSsoDomain, ReadWriteEnum.RW),

        TWO_STAGE_BINDING(Field.TWO_STAGE_BINDING, Boolean.class, ConfigLdap::isTwoStageBinding, ReadWriteEnum.RW),

        VX_ROOT_DN(Field.VX_ROOT_DN, String.class, ConfigLdap::getVxRootDn, ReadWriteEnum.RW),

        VX_SYSTEM_DN(Field.VX_SYSTEM_DN, String.class, ConfigLdap::getVxSystemDn, ReadWriteEnum.RW),

        ;

        private final String name;

        private final Class<?> type;

        private final Function<ConfigLdap, Object> accessor;

        private final ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<ConfigLdap, Object> accessor, ReadWriteEnum rw) {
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
        public Function<ConfigLdap, Object> getAccessor() {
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

        private String baseDn;

        private Boolean enabled;

        private Boolean ldapUsersAndRoles;

        private String objectClasses;

        private String searchAttributes;

        private String searchDn;

        private String searchDnPassword;

        private Host serverName;

        private Integer serverPort;

        private Boolean serverTlsEnabled;

        private Boolean sso;

        private String ssoDomain;

        private Boolean twoStageBinding;

        private String vxRootDn;

        private String vxSystemDn;

        @JsonCreator
        protected Patch() {
            super(new HashSet<>());
        }

        public Patch(Set<String> patchKeys, String baseDn, Boolean enabled, Boolean ldapUsersAndRoles, String objectClasses, String searchAttributes, String searchDn, String searchDnPassword, Host serverName, Integer serverPort, Boolean serverTlsEnabled, Boolean sso, String ssoDomain, Boolean twoStageBinding, String vxRootDn, String vxSystemDn) {
            super(patchKeys);
            this.baseDn = baseDn;
            this.enabled = enabled;
            this.ldapUsersAndRoles = ldapUsersAndRoles;
            this.objectClasses = objectClasses;
            this.searchAttributes = searchAttributes;
            this.searchDn = searchDn;
            this.searchDnPassword = searchDnPassword;
            this.serverName = serverName;
            this.serverPort = serverPort;
            this.serverTlsEnabled = serverTlsEnabled;
            this.sso = sso;
            this.ssoDomain = ssoDomain;
            this.twoStageBinding = twoStageBinding;
            this.vxRootDn = vxRootDn;
            this.vxSystemDn = vxSystemDn;
        }

        @JsonProperty(Field.BASE_DN)
        public Patch setBaseDn(String baseDn) {
            addKey(Field.BASE_DN);
            this.baseDn = baseDn;
            return this;
        }

        @JsonProperty(Field.ENABLED)
        public Patch setEnabled(Boolean enabled) {
            addKey(Field.ENABLED);
            this.enabled = enabled;
            return this;
        }

        @JsonProperty(Field.LDAP_USERS_AND_ROLES)
        public Patch setLdapUsersAndRoles(Boolean ldapUsersAndRoles) {
            addKey(Field.LDAP_USERS_AND_ROLES);
            this.ldapUsersAndRoles = ldapUsersAndRoles;
            return this;
        }

        @JsonProperty(Field.OBJECT_CLASSES)
        public Patch setObjectClasses(String objectClasses) {
            addKey(Field.OBJECT_CLASSES);
            this.objectClasses = objectClasses;
            return this;
        }

        @JsonProperty(Field.SEARCH_ATTRIBUTES)
        public Patch setSearchAttributes(String searchAttributes) {
            addKey(Field.SEARCH_ATTRIBUTES);
            this.searchAttributes = searchAttributes;
            return this;
        }

        @JsonProperty(Field.SEARCH_DN)
        public Patch setSearchDn(String searchDn) {
            addKey(Field.SEARCH_DN);
            this.searchDn = searchDn;
            return this;
        }

        @JsonProperty(Field.SEARCH_DN_PASSWORD)
        public Patch setSearchDnPassword(String searchDnPassword) {
            addKey(Field.SEARCH_DN_PASSWORD);
            this.searchDnPassword = searchDnPassword;
            return this;
        }

        @JsonProperty(Field.SERVER_NAME)
        public Patch setServerName(Host serverName) {
            addKey(Field.SERVER_NAME);
            this.serverName = serverName;
            return this;
        }

        @JsonProperty(Field.SERVER_PORT)
        public Patch setServerPort(Integer serverPort) {
            addKey(Field.SERVER_PORT);
            this.serverPort = serverPort;
            return this;
        }

        @JsonProperty(Field.SERVER_TLS_ENABLED)
        public Patch setServerTlsEnabled(Boolean serverTlsEnabled) {
            addKey(Field.SERVER_TLS_ENABLED);
            this.serverTlsEnabled = serverTlsEnabled;
            return this;
        }

        @JsonProperty(Field.SSO)
        public Patch setSso(Boolean sso) {
            addKey(Field.SSO);
            this.sso = sso;
            return this;
        }

        @JsonProperty(Field.SSO_DOMAIN)
        public Patch setSsoDomain(String ssoDomain) {
            addKey(Field.SSO_DOMAIN);
            this.ssoDomain = ssoDomain;
            return this;
        }

        @JsonProperty(Field.TWO_STAGE_BINDING)
        public Patch setTwoStageBinding(Boolean twoStageBinding) {
            addKey(Field.TWO_STAGE_BINDING);
            this.twoStageBinding = twoStageBinding;
            return this;
        }

        @JsonProperty(Field.VX_ROOT_DN)
        public Patch setVxRootDn(String vxRootDn) {
            addKey(Field.VX_ROOT_DN);
            this.vxRootDn = vxRootDn;
            return this;
        }

        @JsonProperty(Field.VX_SYSTEM_DN)
        public Patch setVxSystemDn(String vxSystemDn) {
            addKey(Field.VX_SYSTEM_DN);
            this.vxSystemDn = vxSystemDn;
            return this;
        }

        public boolean isBaseDnSet() {
            return isSet(Field.BASE_DN);
        }

        public OptionallySet<String> getBaseDn() {
            return OptionallySet.of(baseDn, isSet(Field.BASE_DN));
        }

        public boolean isEnabledSet() {
            return isSet(Field.ENABLED);
        }

        public OptionallySet<Boolean> isEnabled() {
            return OptionallySet.of(enabled, isSet(Field.ENABLED));
        }

        public boolean isLdapUsersAndRolesSet() {
            return isSet(Field.LDAP_USERS_AND_ROLES);
        }

        public OptionallySet<Boolean> isLdapUsersAndRoles() {
            return OptionallySet.of(ldapUsersAndRoles, isSet(Field.LDAP_USERS_AND_ROLES));
        }

        public boolean isObjectClassesSet() {
            return isSet(Field.OBJECT_CLASSES);
        }

        public OptionallySet<String> getObjectClasses() {
            return OptionallySet.of(objectClasses, isSet(Field.OBJECT_CLASSES));
        }

        public boolean isSearchAttributesSet() {
            return isSet(Field.SEARCH_ATTRIBUTES);
        }

        public OptionallySet<String> getSearchAttributes() {
            return OptionallySet.of(searchAttributes, isSet(Field.SEARCH_ATTRIBUTES));
        }

        public boolean isSearchDnSet() {
            return isSet(Field.SEARCH_DN);
        }

        public OptionallySet<String> getSearchDn() {
            return OptionallySet.of(searchDn, isSet(Field.SEARCH_DN));
        }

        public boolean isSearchDnPasswordSet() {
            return isSet(Field.SEARCH_DN_PASSWORD);
        }

        public OptionallySet<String> getSearchDnPassword() {
            return OptionallySet.of(searchDnPassword, isSet(Field.SEARCH_DN_PASSWORD));
        }

        public boolean isServerNameSet() {
            return isSet(Field.SERVER_NAME);
        }

        public OptionallySet<Host> getServerName() {
            return OptionallySet.of(serverName, isSet(Field.SERVER_NAME));
        }

        public boolean isServerPortSet() {
            return isSet(Field.SERVER_PORT);
        }

        public OptionallySet<Integer> getServerPort() {
            return OptionallySet.of(serverPort, isSet(Field.SERVER_PORT));
        }

        public boolean isServerTlsEnabledSet() {
            return isSet(Field.SERVER_TLS_ENABLED);
        }

        public OptionallySet<Boolean> isServerTlsEnabled() {
            return OptionallySet.of(serverTlsEnabled, isSet(Field.SERVER_TLS_ENABLED));
        }

        public boolean isSsoSet() {
            return isSet(Field.SSO);
        }

        public OptionallySet<Boolean> isSso() {
            return OptionallySet.of(sso, isSet(Field.SSO));
        }

        public boolean isSsoDomainSet() {
            return isSet(Field.SSO_DOMAIN);
        }

        public OptionallySet<String> getSsoDomain() {
            return OptionallySet.of(ssoDomain, isSet(Field.SSO_DOMAIN));
        }

        public boolean isTwoStageBindingSet() {
            return isSet(Field.TWO_STAGE_BINDING);
        }

        public OptionallySet<Boolean> isTwoStageBinding() {
            return OptionallySet.of(twoStageBinding, isSet(Field.TWO_STAGE_BINDING));
        }

        public boolean isVxRootDnSet() {
            return isSet(Field.VX_ROOT_DN);
        }

        public OptionallySet<String> getVxRootDn() {
            return OptionallySet.of(vxRootDn, isSet(Field.VX_ROOT_DN));
        }

        public boolean isVxSystemDnSet() {
            return isSet(Field.VX_SYSTEM_DN);
        }

        public OptionallySet<String> getVxSystemDn() {
            return OptionallySet.of(vxSystemDn, isSet(Field.VX_SYSTEM_DN));
        }

        public static class Builder {

            private Set<String> patchKeys = new HashSet<>();

            private String baseDn;

            private Boolean enabled;

            private Boolean ldapUsersAndRoles;

            private String objectClasses;

            private String searchAttributes;

            private String searchDn;

            private String searchDnPassword;

            private Host serverName;

            private Integer serverPort;

            private Boolean serverTlsEnabled;

            private Boolean sso;

            private String ssoDomain;

            private Boolean twoStageBinding;

            private String vxRootDn;

            private String vxSystemDn;

            public Builder() {
                // Nothing
            }

            public Builder(Patch original) {
                this.patchKeys.addAll(original.getPatchKeys());
                this.baseDn = original.getBaseDn().orElse(null);
                this.enabled = original.isEnabled().orElse(null);
                this.ldapUsersAndRoles = original.isLdapUsersAndRoles().orElse(null);
                this.objectClasses = original.getObjectClasses().orElse(null);
                this.searchAttributes = original.getSearchAttributes().orElse(null);
                this.searchDn = original.getSearchDn().orElse(null);
                this.searchDnPassword = original.getSearchDnPassword().orElse(null);
                this.serverName = original.getServerName().orElse(null);
                this.serverPort = original.getServerPort().orElse(null);
                this.serverTlsEnabled = original.isServerTlsEnabled().orElse(null);
                this.sso = original.isSso().orElse(null);
                this.ssoDomain = original.getSsoDomain().orElse(null);
                this.twoStageBinding = original.isTwoStageBinding().orElse(null);
                this.vxRootDn = original.getVxRootDn().orElse(null);
                this.vxSystemDn = original.getVxSystemDn().orElse(null);
            }

            public Builder baseDn(String baseDn) {
                this.patchKeys.add(Field.BASE_DN);
                this.baseDn = baseDn;
                return this;
            }

            public Builder enabled(Boolean enabled) {
                this.patchKeys.add(Field.ENABLED);
                this.enabled = enabled;
                return this;
            }

            public Builder ldapUsersAndRoles(Boolean ldapUsersAndRoles) {
                this.patchKeys.add(Field.LDAP_USERS_AND_ROLES);
                this.ldapUsersAndRoles = ldapUsersAndRoles;
                return this;
            }

            public Builder objectClasses(String objectClasses) {
                this.patchKeys.add(Field.OBJECT_CLASSES);
                this.objectClasses = objectClasses;
                return this;
            }

            public Builder searchAttributes(String searchAttributes) {
                this.patchKeys.add(Field.SEARCH_ATTRIBUTES);
                this.searchAttributes = searchAttributes;
                return this;
            }

            public Builder searchDn(String searchDn) {
                this.patchKeys.add(Field.SEARCH_DN);
                this.searchDn = searchDn;
                return this;
            }

            public Builder searchDnPassword(String searchDnPassword) {
                this.patchKeys.add(Field.SEARCH_DN_PASSWORD);
                this.searchDnPassword = searchDnPassword;
                return this;
            }

            public Builder serverName(Host serverName) {
                this.patchKeys.add(Field.SERVER_NAME);
                this.serverName = serverName;
                return this;
            }

            public Builder serverPort(Integer serverPort) {
                this.patchKeys.add(Field.SERVER_PORT);
                this.serverPort = serverPort;
                return this;
            }

            public Builder serverTlsEnabled(Boolean serverTlsEnabled) {
                this.patchKeys.add(Field.SERVER_TLS_ENABLED);
                this.serverTlsEnabled = serverTlsEnabled;
                return this;
            }

            public Builder sso(Boolean sso) {
                this.patchKeys.add(Field.SSO);
                this.sso = sso;
                return this;
            }

            public Builder ssoDomain(String ssoDomain) {
                this.patchKeys.add(Field.SSO_DOMAIN);
                this.ssoDomain = ssoDomain;
                return this;
            }

            public Builder twoStageBinding(Boolean twoStageBinding) {
                this.patchKeys.add(Field.TWO_STAGE_BINDING);
                this.twoStageBinding = twoStageBinding;
                return this;
            }

            public Builder vxRootDn(String vxRootDn) {
                this.patchKeys.add(Field.VX_ROOT_DN);
                this.vxRootDn = vxRootDn;
                return this;
            }

            public Builder vxSystemDn(String vxSystemDn) {
                this.patchKeys.add(Field.VX_SYSTEM_DN);
                this.vxSystemDn = vxSystemDn;
                return this;
            }

            public Patch build() {
                return new Patch(patchKeys, baseDn, enabled, ldapUsersAndRoles, objectClasses, searchAttributes, searchDn, searchDnPassword, serverName, serverPort, serverTlsEnabled, sso, ssoDomain, twoStageBinding, vxRootDn, vxSystemDn);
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
                    && Objects.equal(this.baseDn, that.baseDn)
                    && Objects.equal(this.enabled, that.enabled)
                    && Objects.equal(this.ldapUsersAndRoles, that.ldapUsersAndRoles)
                    && Objects.equal(this.objectClasses, that.objectClasses)
                    && Objects.equal(this.searchAttributes, that.searchAttributes)
                    && Objects.equal(this.searchDn, that.searchDn)
                    && Objects.equal(this.searchDnPassword, that.searchDnPassword)
                    && Objects.equal(this.serverName, that.serverName)
                    && Objects.equal(this.serverPort, that.serverPort)
                    && Objects.equal(this.serverTlsEnabled, that.serverTlsEnabled)
                    && Objects.equal(this.sso, that.sso)
                    && Objects.equal(this.ssoDomain, that.ssoDomain)
                    && Objects.equal(this.twoStageBinding, that.twoStageBinding)
                    && Objects.equal(this.vxRootDn, that.vxRootDn)
                    && Objects.equal(this.vxSystemDn, that.vxSystemDn);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(super.hashCode(), baseDn, enabled, ldapUsersAndRoles, objectClasses, searchAttributes, searchDn, searchDnPassword, serverName, serverPort, serverTlsEnabled, sso, ssoDomain, twoStageBinding, vxRootDn, vxSystemDn);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(Patch.class)
                    .add("baseDn", baseDn)
                    .add("enabled", enabled)
                    .add("ldapUsersAndRoles", ldapUsersAndRoles)
                    .add("objectClasses", objectClasses)
                    .add("searchAttributes", searchAttributes)
                    .add("searchDn", searchDn)
                    .add("searchDnPassword", searchDnPassword == null ? null : "****")
                    .add("serverName", serverName)
                    .add("serverPort", serverPort)
                    .add("serverTlsEnabled", serverTlsEnabled)
                    .add("sso", sso)
                    .add("ssoDomain", ssoDomain)
                    .add("twoStageBinding", twoStageBinding)
                    .add("vxRootDn", vxRootDn)
                    .add("vxSystemDn", vxSystemDn)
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
            out.accept(Field.BASE_DN, this.baseDn);
            out.accept(Field.ENABLED, this.enabled);
            out.accept(Field.LDAP_USERS_AND_ROLES, this.ldapUsersAndRoles);
            out.accept(Field.OBJECT_CLASSES, this.objectClasses);
            out.accept(Field.SEARCH_ATTRIBUTES, this.searchAttributes);
            out.accept(Field.SEARCH_DN, this.searchDn);
            out.accept(Field.SEARCH_DN_PASSWORD, this.searchDnPassword);
            out.accept(Field.SERVER_NAME, this.serverName);
            out.accept(Field.SERVER_PORT, this.serverPort);
            out.accept(Field.SERVER_TLS_ENABLED, this.serverTlsEnabled);
            out.accept(Field.SSO, this.sso);
            out.accept(Field.SSO_DOMAIN, this.ssoDomain);
            out.accept(Field.TWO_STAGE_BINDING, this.twoStageBinding);
            out.accept(Field.VX_ROOT_DN, this.vxRootDn);
            out.accept(Field.VX_SYSTEM_DN, this.vxSystemDn);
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

    private final String baseDn;
    private final Boolean enabled;
    private final Boolean ldapUsersAndRoles;
    private final String objectClasses;
    private final String searchAttributes;
    private final String searchDn;
    private final String searchDnPassword;
    private final Host serverName;
    private final Integer serverPort;
    private final Boolean serverTlsEnabled;
    private final Boolean sso;
    private final String ssoDomain;
    private final Boolean twoStageBinding;
    private final String vxRootDn;
    private final String vxSystemDn;

    @JsonCreator
    public ConfigLdap(@JsonProperty("_type") ResourceTypeEnum resourceType,
                      @JsonProperty("_last_modified") DateTime lastModified,
                      @JsonProperty("_system_id") String systemId,
                      @JsonProperty("_tenant_id") String tenantId,
                      @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
                      @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                      @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                      @JsonProperty("_trash") Boolean trash,
                      @JsonProperty(Field.BASE_DN) String baseDn,
                      @JsonProperty(Field.ENABLED) Boolean enabled,
                      @JsonProperty(Field.LDAP_USERS_AND_ROLES) Boolean ldapUsersAndRoles,
                      @JsonProperty(Field.OBJECT_CLASSES) String objectClasses,
                      @JsonProperty(Field.SEARCH_ATTRIBUTES) String searchAttributes,
                      @JsonProperty(Field.SEARCH_DN) String searchDn,
                      @JsonProperty(Field.SEARCH_DN_PASSWORD) String searchDnPassword,
                      @JsonProperty(Field.SERVER_NAME) Host serverName,
                      @JsonProperty(Field.SERVER_PORT) Integer serverPort,
                      @JsonProperty(Field.SERVER_TLS_ENABLED) Boolean serverTlsEnabled,
                      @JsonProperty(Field.SSO) Boolean sso,
                      @JsonProperty(Field.SSO_DOMAIN) String ssoDomain,
                      @JsonProperty(Field.TWO_STAGE_BINDING) Boolean twoStageBinding,
                      @JsonProperty(Field.VX_ROOT_DN) String vxRootDn,
                      @JsonProperty(Field.VX_SYSTEM_DN) String vxSystemDn) {
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        this.baseDn = Preconditions.checkNotNull(baseDn, "baseDn (String) is a required field");
        this.enabled = Preconditions.checkNotNull(enabled, "enabled (Boolean) is a required field");
        this.ldapUsersAndRoles = Preconditions.checkNotNull(ldapUsersAndRoles, "ldapUsersAndRoles (Boolean) is a required field");
        this.objectClasses = objectClasses;
        this.searchAttributes = Preconditions.checkNotNull(searchAttributes, "searchAttributes (String) is a required field");
        this.searchDn = searchDn;
        this.searchDnPassword = searchDnPassword;
        this.serverName = Preconditions.checkNotNull(serverName, "serverName (Host) is a required field");
        this.serverPort = Preconditions.checkNotNull(serverPort, "serverPort (Integer) is a required field");
        this.serverTlsEnabled = Preconditions.checkNotNull(serverTlsEnabled, "serverTlsEnabled (Boolean) is a required field");
        this.sso = Preconditions.checkNotNull(sso, "sso (Boolean) is a required field");
        this.ssoDomain = ssoDomain;
        this.twoStageBinding = Preconditions.checkNotNull(twoStageBinding, "twoStageBinding (Boolean) is a required field");
        this.vxRootDn = vxRootDn;
        this.vxSystemDn = vxSystemDn;
    }

    /**
     * Distinguished name the user search starts at.
     */
    @JsonProperty(Field.BASE_DN)
    public String getBaseDn() {
        return baseDn;
    }

    /**
     * Whether users may log in through LDAP.
     */
    @JsonProperty(Field.ENABLED)
    public Boolean isEnabled() {
        return enabled;
    }

    /**
     * Whether users and roles are taken from the directory.
     */
    @JsonProperty(Field.LDAP_USERS_AND_ROLES)
    public Boolean isLdapUsersAndRoles() {
        return ldapUsersAndRoles;
    }

    /**
     * Object classes a user entry must have.
     */
    @JsonProperty(Field.OBJECT_CLASSES)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getObjectClasses() {
        return Optional.ofNullable(objectClasses);
    }

    /**
     * Attributes matched against the login name.
     */
    @JsonProperty(Field.SEARCH_ATTRIBUTES)
    public String getSearchAttributes() {
        return searchAttributes;
    }

    /**
     * Distinguished name the search binds as.
     */
    @JsonProperty(Field.SEARCH_DN)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getSearchDn() {
        return Optional.ofNullable(searchDn);
    }

    /**
     * Password of the search DN; never returned.
     */
    @JsonProperty(value = Field.SEARCH_DN_PASSWORD, access = JsonProperty.Access.WRITE_ONLY)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getSearchDnPassword() {
        return Optional.ofNullable(searchDnPassword);
    }

    /**
     * Host of the directory server.
     */
    @JsonProperty(Field.SERVER_NAME)
    public Host getServerName() {
        return serverName;
    }

    /**
     * Port of the directory server.
     */
    @JsonProperty(Field.SERVER_PORT)
    public Integer getServerPort() {
        return serverPort;
    }

    /**
     * Whether the connection uses TLS.
     */
    @JsonProperty(Field.SERVER_TLS_ENABLED)
    public Boolean isServerTlsEnabled() {
        return serverTlsEnabled;
    }

    /**
     * Whether single sign-on is enabled.
     */
    @JsonProperty(Field.SSO)
    public Boolean isSso() {
        return sso;
    }

    /**
     * Domain of single sign-on users.
     */
    @JsonProperty(Field.SSO_DOMAIN)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getSsoDomain() {
        return Optional.ofNullable(ssoDomain);
    }

    /**
     * Whether users are found with the search DN first and bound after.
     */
    @JsonProperty(Field.TWO_STAGE_BINDING)
    public Boolean isTwoStageBinding() {
        return twoStageBinding;
    }

    /**
     * Root DN of the groups holding the system roles.
     */
    @JsonProperty(Field.VX_ROOT_DN)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getVxRootDn() {
        return Optional.ofNullable(vxRootDn);
    }

    /**
     * DN of the group of this system; it must lie under the root DN.
     */
    @JsonProperty(Field.VX_SYSTEM_DN)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getVxSystemDn() {
        return Optional.ofNullable(vxSystemDn);
    }

    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.CONFIG_LDAP;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private String baseDn;
        private Boolean enabled;
        private Boolean ldapUsersAndRoles;
        private String objectClasses;
        private String searchAttributes;
        private String searchDn;
        private String searchDnPassword;
        private Host serverName;
        private Integer serverPort;
        private Boolean serverTlsEnabled;
        private Boolean sso;
        private String ssoDomain;
        private Boolean twoStageBinding;
        private String vxRootDn;
        private String vxSystemDn;

        public Builder() {
            // Nothing
        }

        public Builder(ConfigLdap original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            this.links.putAll(original.getLinks());
            this.embedded.putAll(original.getEmbedded());
            this.limits.putAll(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.baseDn = original.getBaseDn();
            this.enabled = original.isEnabled();
            this.ldapUsersAndRoles = original.isLdapUsersAndRoles();
            this.objectClasses = original.getObjectClasses().orElse(null);
            this.searchAttributes = original.getSearchAttributes();
            this.searchDn = original.getSearchDn().orElse(null);
            this.searchDnPassword = original.getSearchDnPassword().orElse(null);
            this.serverName = original.getServerName();
            this.serverPort = original.getServerPort();
            this.serverTlsEnabled = original.isServerTlsEnabled();
            this.sso = original.isSso();
            this.ssoDomain = original.getSsoDomain().orElse(null);
            this.twoStageBinding = original.isTwoStageBinding();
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

        public Builder enabled(Boolean enabled) {
            this.enabled = enabled;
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

        public Builder vxRootDn(String vxRootDn) {
            this.vxRootDn = vxRootDn;
            return this;
        }

        public Builder vxSystemDn(String vxSystemDn) {
            this.vxSystemDn = vxSystemDn;
            return this;
        }

        public ConfigLdap build() {
            return new ConfigLdap(resourceType,
                    lastModified,
                    systemId,
                    tenantId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    baseDn,
                    enabled,
                    ldapUsersAndRoles,
                    objectClasses,
                    searchAttributes,
                    searchDn,
                    searchDnPassword,
                    serverName,
                    serverPort,
                    serverTlsEnabled,
                    sso,
                    ssoDomain,
                    twoStageBinding,
                    vxRootDn,
                    vxSystemDn);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ConfigLdap)) {
            return false;
        }
        ConfigLdap that = (ConfigLdap) other;
        return super.equals(that)
                && Objects.equal(this.baseDn, that.baseDn)
                && Objects.equal(this.enabled, that.enabled)
                && Objects.equal(this.ldapUsersAndRoles, that.ldapUsersAndRoles)
                && Objects.equal(this.objectClasses, that.objectClasses)
                && Objects.equal(this.searchAttributes, that.searchAttributes)
                && Objects.equal(this.searchDn, that.searchDn)
                && Objects.equal(this.searchDnPassword, that.searchDnPassword)
                && Objects.equal(this.serverName, that.serverName)
                && Objects.equal(this.serverPort, that.serverPort)
                && Objects.equal(this.serverTlsEnabled, that.serverTlsEnabled)
                && Objects.equal(this.sso, that.sso)
                && Objects.equal(this.ssoDomain, that.ssoDomain)
                && Objects.equal(this.twoStageBinding, that.twoStageBinding)
                && Objects.equal(this.vxRootDn, that.vxRootDn)
                && Objects.equal(this.vxSystemDn, that.vxSystemDn);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), baseDn, enabled, ldapUsersAndRoles, objectClasses, searchAttributes, searchDn, searchDnPassword, serverName, serverPort, serverTlsEnabled, sso, ssoDomain, twoStageBinding, vxRootDn, vxSystemDn);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(ConfigLdap.class)
                .add("baseDn", baseDn)
                .add("enabled", enabled)
                .add("ldapUsersAndRoles", ldapUsersAndRoles)
                .add("objectClasses", objectClasses)
                .add("searchAttributes", searchAttributes)
                .add("searchDn", searchDn)
                .add("searchDnPassword", searchDnPassword == null ? null : "****")
                .add("serverName", serverName)
                .add("serverPort", serverPort)
                .add("serverTlsEnabled", serverTlsEnabled)
                .add("sso", sso)
                .add("ssoDomain", ssoDomain)
                .add("twoStageBinding", twoStageBinding)
                .add("vxRootDn", vxRootDn)
                .add("vxSystemDn", vxSystemDn)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(ConfigLdap copy) {
        return new Builder(copy);
    }
}
