/*
 * Maps one row of the ldap table to a JPA entity that holds the settings of an LDAP connection and
 * its user lookup, and gives callers three ways to create or change one. The public constructor,
 * reached directly or through Builder.build, rejects null for the nine required columns, while the
 * protected no-argument constructor used by JPA and by shadow skips those checks. Every setter
 * hands the old value, the new value and the matching Field constant to the inherited modified
 * method before it assigns, and merge copies chosen columns from another instance through those
 * same setters. The Field enum lists each column with its property name, Java type, optionality
 * and getter and setter references, so generic code can read and write columns without naming the
 * methods.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.util.expressions.Operation;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;

/**
 * BatchSize lets Hibernate load up to 555 instances of this entity in one query when several
 * uninitialised references to it are resolved together.
 */
@Entity
@Table(name = "ldap")
@BatchSize(size = 555)
public class LdapConfigInfo extends EntityBase {

    /**
     * Primary key drawn from the named database sequence; allocationSize of 1 makes each insert
     * ask the sequence for its next value instead of reserving a block in memory. It may be null
     * until assigned, which is why its getter returns Optional.
     */
    @Id
    @SequenceGenerator(name="ldap_ldap_config_id_seq", sequenceName="ldap_ldap_config_id_seq", allocationSize=1)
    @GeneratedValue(strategy=GenerationType.SEQUENCE, generator="ldap_ldap_config_id_seq")
    @Column(name = "ldap_config_id")
    private Long ldapConfigId;

    @Column(name = "base_dn")
    private String baseDn;

    @Column(name = "ldap_users_and_roles")
    private Boolean ldapUsersAndRoles;

    @Column(name = "object_classes")
    private String objectClasses;

    @Column(name = "server_name")
    private String serverName;

    /**
     * Required by the constructor, but no range check is made, so 0, negative values or values
     * above 65535 are all accepted.
     */
    @Column(name = "server_port")
    private Integer serverPort;

    @Column(name = "server_tls_enabled")
    private Boolean serverTlsEnabled;

    @Column(name = "enabled")
    private Boolean enabled;

    @Column(name = "search_dn")
    private String searchDn;

    /**
     * equals and hashCode compare this column like any other, but toString leaves it out.
     */
    @Column(name = "search_dn_password")
    private String searchDnPassword;

    @Column(name = "search_attributes")
    private String searchAttributes;

    @Column(name = "vx_root_dn")
    private String vxRootDn;

    @Column(name = "vx_system_dn")
    private String vxSystemDn;

    @Column(name = "two_stage_binding")
    private Boolean twoStageBinding;

    @Column(name = "sso")
    private Boolean sso;

    @Column(name = "sso_domain")
    private String ssoDomain;

    /**
     * Describes each column for generic code. The third argument marks the columns whose getter
     * returns Optional and which the constructor lets be null, and the fourth is false for every
     * constant, so no column here is a join. For optional columns the accessor yields the Optional
     * that the getter returns, not the bare value, while the setter takes the bare value.
     */
    public enum Field implements DbField<LdapConfigInfo> {
        LDAP_CONFIG_ID ("ldapConfigId", Long.class, true, false, LdapConfigInfo::getLdapConfigId, LdapConfigInfo::setLdapConfigId),
        BASE_DN ("baseDn", String.class, false, false, LdapConfigInfo::getBaseDn, LdapConfigInfo::setBaseDn),
        LDAP_USERS_AND_ROLES ("ldapUsersAndRoles", Boolean.class, false, false, LdapConfigInfo::isLdapUsersAndRoles, LdapConfigInfo::setLdapUsersAndRoles),
        OBJECT_CLASSES ("objectClasses", String.class, true, false, LdapConfigInfo::getObjectClasses, LdapConfigInfo::setObjectClasses),
        SERVER_NAME ("serverName", String.class, false, false, LdapConfigInfo::getServerName, LdapConfigInfo::setServerName),
        SERVER_PORT ("serverPort", Integer.class, false, false, LdapConfigInfo::getServerPort, LdapConfigInfo::setServerPort),
        SERVER_TLS_ENABLED ("serverTlsEnabled", Boolean.class, false, false, LdapConfigInfo::isServerTlsEnabled, LdapConfigInfo::setServerTlsEnabled),
        ENABLED ("enabled", Boolean.class, false, false, LdapConfigInfo::isEnabled, LdapConfigInfo::setEnabled),
        SEARCH_DN ("searchDn", String.class, true, false, LdapConfigInfo::getSearchDn, LdapConfigInfo::setSearchDn),
        SEARCH_DN_PASSWORD ("searchDnPassword", String.class, true, false, LdapConfigInfo::getSearchDnPassword, LdapConfigInfo::setSearchDnPassword),
        SEARCH_ATTRIBUTES ("searchAttributes", String.class, false, false, LdapConfigInfo::getSearchAttributes, LdapConfigInfo::setSearchAttributes),
        VX_ROOT_DN ("vxRootDn", String.class, true, false, LdapConfigInfo::getVxRootDn, LdapConfigInfo::setVxRootDn),
        VX_SYSTEM_DN ("vxSystemDn", String.class, true, false, LdapConfigInfo::getVxSystemDn, LdapConfigInfo::setVxSystemDn),
        TWO_STAGE_BINDING ("twoStageBinding", Boolean.class, false, false, LdapConfigInfo::isTwoStageBinding, LdapConfigInfo::setTwoStageBinding),
        SSO ("sso", Boolean.class, false, false, LdapConfigInfo::isSso, LdapConfigInfo::setSso),
        SSO_DOMAIN ("ssoDomain", String.class, true, false, LdapConfigInfo::getSsoDomain, LdapConfigInfo::setSsoDomain);

        /**
         * Property name in camelCase, matching the Java field rather than the column, e.g.
         * ldapConfigId and not ldap_config_id.
         */
        private final String name;
        /**
         * Class of the bare column value, e.g. Long for LDAP_CONFIG_ID even though getLdapConfigId
         * returns Optional<Long>.
         */
        private final Class<?> type;
        private final Function<LdapConfigInfo,Object> accessor;
        private final BiConsumer<LdapConfigInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        <V> Field(String name, Class<?> type, boolean optional, boolean isJoin, Function<LdapConfigInfo,Object> accessor, BiConsumer<LdapConfigInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            // The setter is widened from V to Object without a check, so a wrong-typed value
            // passed through getSetter fails with ClassCastException only when it is applied, e.g.
            // a String given to SERVER_PORT's setter, which expects an Integer.
            this.setter = (BiConsumer<LdapConfigInfo, Object>) setter;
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
        public boolean isOptional() {
            return optional;
        }

        @Override
        public boolean isJoin() {
            return isJoin;
        }

        @Override
        public Class<LdapConfigInfo> getEntityClass() {
            return LdapConfigInfo.class;
        }

        public Function<LdapConfigInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<LdapConfigInfo,Object> getSetter() {
            return setter;
        }
    }

    /**
     * No-argument constructor for JPA and for shadow; it leaves every field null and bypasses the
     * required-field checks of the public constructor.
     */
    protected LdapConfigInfo() { }

    /**
     * Null checks run only on the nine required columns, those whose Field is not optional, and
     * throw NullPointerException with the given message; ldapConfigId and the six optional strings
     * may be null. Fields are assigned directly, so modified is not called during construction.
     * Non-null values such as an empty baseDn or port 0 pass.
     */
    public LdapConfigInfo(Long ldapConfigId, String baseDn, Boolean ldapUsersAndRoles, String objectClasses, String serverName, Integer serverPort, Boolean serverTlsEnabled, Boolean enabled, String searchDn, String searchDnPassword, String searchAttributes, String vxRootDn, String vxSystemDn, Boolean twoStageBinding, Boolean sso, String ssoDomain) {
        this.ldapConfigId = ldapConfigId;
        // Each check comes before its own assignment, so a failure stops construction partway and
        // no instance reaches the caller.
        Preconditions.checkNotNull(baseDn, "baseDn (String) is a required field");
        this.baseDn = baseDn;
        Preconditions.checkNotNull(ldapUsersAndRoles, "ldapUsersAndRoles (Boolean) is a required field");
        this.ldapUsersAndRoles = ldapUsersAndRoles;
        this.objectClasses = objectClasses;
        Preconditions.checkNotNull(serverName, "serverName (String) is a required field");
        this.serverName = serverName;
        Preconditions.checkNotNull(serverPort, "serverPort (Integer) is a required field");
        this.serverPort = serverPort;
        Preconditions.checkNotNull(serverTlsEnabled, "serverTlsEnabled (Boolean) is a required field");
        this.serverTlsEnabled = serverTlsEnabled;
        Preconditions.checkNotNull(enabled, "enabled (Boolean) is a required field");
        this.enabled = enabled;
        this.searchDn = searchDn;
        this.searchDnPassword = searchDnPassword;
        Preconditions.checkNotNull(searchAttributes, "searchAttributes (String) is a required field");
        this.searchAttributes = searchAttributes;
        this.vxRootDn = vxRootDn;
        this.vxSystemDn = vxSystemDn;
        Preconditions.checkNotNull(twoStageBinding, "twoStageBinding (Boolean) is a required field");
        this.twoStageBinding = twoStageBinding;
        Preconditions.checkNotNull(sso, "sso (Boolean) is a required field");
        this.sso = sso;
        this.ssoDomain = ssoDomain;
    }

    /**
     * Optional.empty() while the id is null, e.g. for a Builder result that was given no
     * ldapConfigId.
     */
    public Optional<Long> getLdapConfigId() {
        return Optional.ofNullable(ldapConfigId);
    }

    /**
     * Returns the raw field: non-null after the public constructor, but setBaseDn(null) or a merge
     * can still store null, because the setters do not repeat the constructor's check.
     */
    public String getBaseDn() {
        return baseDn;
    }

    /**
     * Returns a boxed Boolean, so a caller that unboxes it gets a NullPointerException if a setter
     * or merge stored null.
     */
    public Boolean isLdapUsersAndRoles() {
        return ldapUsersAndRoles;
    }

    public Optional<String> getObjectClasses() {
        return Optional.ofNullable(objectClasses);
    }

    public String getServerName() {
        return serverName;
    }

    public Integer getServerPort() {
        return serverPort;
    }

    public Boolean isServerTlsEnabled() {
        return serverTlsEnabled;
    }

    public Boolean isEnabled() {
        return enabled;
    }

    public Optional<String> getSearchDn() {
        return Optional.ofNullable(searchDn);
    }

    public Optional<String> getSearchDnPassword() {
        return Optional.ofNullable(searchDnPassword);
    }

    public String getSearchAttributes() {
        return searchAttributes;
    }

    public Optional<String> getVxRootDn() {
        return Optional.ofNullable(vxRootDn);
    }

    public Optional<String> getVxSystemDn() {
        return Optional.ofNullable(vxSystemDn);
    }

    public Boolean isTwoStageBinding() {
        return twoStageBinding;
    }

    public Boolean isSso() {
        return sso;
    }

    public Optional<String> getSsoDomain() {
        return Optional.ofNullable(ssoDomain);
    }

    /**
     * Pattern used by every setter below: modified receives the old value before it is
     * overwritten, so swapping the two lines would hand it the new value twice. Returns this so
     * calls can chain; no null check is made, even for required columns.
     */
    public LdapConfigInfo setLdapConfigId(Long ldapConfigId) {
        modified(this.ldapConfigId, ldapConfigId, Field.LDAP_CONFIG_ID);
        this.ldapConfigId = ldapConfigId;
        return this;
    }

    public LdapConfigInfo setBaseDn(String baseDn) {
        modified(this.baseDn, baseDn, Field.BASE_DN);
        this.baseDn = baseDn;
        return this;
    }

    public LdapConfigInfo setLdapUsersAndRoles(Boolean ldapUsersAndRoles) {
        modified(this.ldapUsersAndRoles, ldapUsersAndRoles, Field.LDAP_USERS_AND_ROLES);
        this.ldapUsersAndRoles = ldapUsersAndRoles;
        return this;
    }

    public LdapConfigInfo setObjectClasses(String objectClasses) {
        modified(this.objectClasses, objectClasses, Field.OBJECT_CLASSES);
        this.objectClasses = objectClasses;
        return this;
    }

    public LdapConfigInfo setServerName(String serverName) {
        modified(this.serverName, serverName, Field.SERVER_NAME);
        this.serverName = serverName;
        return this;
    }

    public LdapConfigInfo setServerPort(Integer serverPort) {
        modified(this.serverPort, serverPort, Field.SERVER_PORT);
        this.serverPort = serverPort;
        return this;
    }

    public LdapConfigInfo setServerTlsEnabled(Boolean serverTlsEnabled) {
        modified(this.serverTlsEnabled, serverTlsEnabled, Field.SERVER_TLS_ENABLED);
        this.serverTlsEnabled = serverTlsEnabled;
        return this;
    }

    public LdapConfigInfo setEnabled(Boolean enabled) {
        modified(this.enabled, enabled, Field.ENABLED);
        this.enabled = enabled;
        return this;
    }

    public LdapConfigInfo setSearchDn(String searchDn) {
        modified(this.searchDn, searchDn, Field.SEARCH_DN);
        this.searchDn = searchDn;
        return this;
    }

    public LdapConfigInfo setSearchDnPassword(String searchDnPassword) {
        modified(this.searchDnPassword, searchDnPassword, Field.SEARCH_DN_PASSWORD);
        this.searchDnPassword = searchDnPassword;
        return this;
    }

    public LdapConfigInfo setSearchAttributes(String searchAttributes) {
        modified(this.searchAttributes, searchAttributes, Field.SEARCH_ATTRIBUTES);
        this.searchAttributes = searchAttributes;
        return this;
    }

    public LdapConfigInfo setVxRootDn(String vxRootDn) {
        modified(this.vxRootDn, vxRootDn, Field.VX_ROOT_DN);
        this.vxRootDn = vxRootDn;
        return this;
    }

    public LdapConfigInfo setVxSystemDn(String vxSystemDn) {
        modified(this.vxSystemDn, vxSystemDn, Field.VX_SYSTEM_DN);
        this.vxSystemDn = vxSystemDn;
        return this;
    }

    public LdapConfigInfo setTwoStageBinding(Boolean twoStageBinding) {
        modified(this.twoStageBinding, twoStageBinding, Field.TWO_STAGE_BINDING);
        this.twoStageBinding = twoStageBinding;
        return this;
    }

    public LdapConfigInfo setSso(Boolean sso) {
        modified(this.sso, sso, Field.SSO);
        this.sso = sso;
        return this;
    }

    public LdapConfigInfo setSsoDomain(String ssoDomain) {
        modified(this.ssoDomain, ssoDomain, Field.SSO_DOMAIN);
        this.ssoDomain = ssoDomain;
        return this;
    }

    /**
     * Mutable builder whose defaults are non-null for every required column ("" for the strings,
     * 389 for the port, false for the flags), so build() on a fresh Builder succeeds; the optional
     * columns default to null.
     */
    public static class Builder {
        private Long ldapConfigId;
        private String baseDn = "";
        private Boolean ldapUsersAndRoles = Boolean.FALSE;
        private String objectClasses;
        private String serverName = "";
        private Integer serverPort = 389;
        private Boolean serverTlsEnabled = Boolean.FALSE;
        private Boolean enabled = Boolean.FALSE;
        private String searchDn;
        private String searchDnPassword;
        private String searchAttributes = "";
        private String vxRootDn;
        private String vxSystemDn;
        private Boolean twoStageBinding = Boolean.FALSE;
        private Boolean sso = Boolean.FALSE;
        private String ssoDomain;

        public Builder() { }

        /**
         * Copies every column, unwrapping the Optional getters with orElse(null) so absent values
         * become null again. The id is copied too, so build() yields an entity with the same id
         * unless ldapConfigId is changed; a required column left null on the original makes
         * build() throw.
         */
        public Builder(LdapConfigInfo original) {
            this.ldapConfigId = original.getLdapConfigId().orElse(null);
            this.baseDn = original.getBaseDn();
            this.ldapUsersAndRoles = original.isLdapUsersAndRoles();
            this.objectClasses = original.getObjectClasses().orElse(null);
            this.serverName = original.getServerName();
            this.serverPort = original.getServerPort();
            this.serverTlsEnabled = original.isServerTlsEnabled();
            this.enabled = original.isEnabled();
            this.searchDn = original.getSearchDn().orElse(null);
            this.searchDnPassword = original.getSearchDnPassword().orElse(null);
            this.searchAttributes = original.getSearchAttributes();
            this.vxRootDn = original.getVxRootDn().orElse(null);
            this.vxSystemDn = original.getVxSystemDn().orElse(null);
            this.twoStageBinding = original.isTwoStageBinding();
            this.sso = original.isSso();
            this.ssoDomain = original.getSsoDomain().orElse(null);
        }

        /**
         * This and the other builder setters store any value, null included; required columns are
         * checked only when build() runs.
         */
        public Builder ldapConfigId(Long ldapConfigId) {
            this.ldapConfigId = ldapConfigId;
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

        public Builder serverName(String serverName) {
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

        public Builder enabled(Boolean enabled) {
            this.enabled = enabled;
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

        public Builder searchAttributes(String searchAttributes) {
            this.searchAttributes = searchAttributes;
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

        public Builder twoStageBinding(Boolean twoStageBinding) {
            this.twoStageBinding = twoStageBinding;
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

        /**
         * Delegates to the checking constructor, so a null left in a required column, e.g. after
         * serverPort(null), surfaces here as NullPointerException with the message "serverPort
         * (Integer) is a required field". Each call returns a new instance, and the builder stays
         * usable afterwards.
         */
        public LdapConfigInfo build() {
            return new LdapConfigInfo(ldapConfigId, baseDn, ldapUsersAndRoles, objectClasses, serverName, serverPort, serverTlsEnabled, enabled, searchDn, searchDnPassword, searchAttributes, vxRootDn, vxSystemDn, twoStageBinding, sso, ssoDomain);
        }
    }

    /**
     * Compares all sixteen columns, including the id and searchDnPassword; instanceof lets a
     * subclass instance compare equal, and null gives false.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LdapConfigInfo)) {
            return false;
        }
        LdapConfigInfo that = (LdapConfigInfo) other;
        // Guava Objects.equal treats two nulls as equal, so two entities that both have a null id
        // are equal when every other column matches.
        return Objects.equal(ldapConfigId, that.ldapConfigId) &&
            Objects.equal(baseDn, that.baseDn) &&
            Objects.equal(ldapUsersAndRoles, that.ldapUsersAndRoles) &&
            Objects.equal(objectClasses, that.objectClasses) &&
            Objects.equal(serverName, that.serverName) &&
            Objects.equal(serverPort, that.serverPort) &&
            Objects.equal(serverTlsEnabled, that.serverTlsEnabled) &&
            Objects.equal(enabled, that.enabled) &&
            Objects.equal(searchDn, that.searchDn) &&
            Objects.equal(searchDnPassword, that.searchDnPassword) &&
            Objects.equal(searchAttributes, that.searchAttributes) &&
            Objects.equal(vxRootDn, that.vxRootDn) &&
            Objects.equal(vxSystemDn, that.vxSystemDn) &&
            Objects.equal(twoStageBinding, that.twoStageBinding) &&
            Objects.equal(sso, that.sso) &&
            Objects.equal(ssoDomain, that.ssoDomain);
    }

    /**
     * Built from the same sixteen fields as equals, and all of them are mutable, so a setter or
     * merge call changes the hash, and an instance already stored in a HashSet or used as a
     * HashMap key can no longer be found.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(ldapConfigId, baseDn, ldapUsersAndRoles, objectClasses, serverName, serverPort, serverTlsEnabled, enabled, searchDn, searchDnPassword, searchAttributes, vxRootDn, vxSystemDn, twoStageBinding, sso, ssoDomain);
    }

    @Override
    public String toString() {
        // Lists every column except searchDnPassword, and omitNullValues drops the null ones, e.g.
        // an entity with no ssoDomain shows no ssoDomain entry.
        return MoreObjects.toStringHelper(LdapConfigInfo.class)
            .add("ldapConfigId", ldapConfigId)
            .add("baseDn", baseDn)
            .add("ldapUsersAndRoles", ldapUsersAndRoles)
            .add("objectClasses", objectClasses)
            .add("serverName", serverName)
            .add("serverPort", serverPort)
            .add("serverTlsEnabled", serverTlsEnabled)
            .add("enabled", enabled)
            .add("searchDn", searchDn)
            .add("searchAttributes", searchAttributes)
            .add("vxRootDn", vxRootDn)
            .add("vxSystemDn", vxSystemDn)
            .add("twoStageBinding", twoStageBinding)
            .add("sso", sso)
            .add("ssoDomain", ssoDomain)
            .omitNullValues()
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Same as new Builder(copy); a null copy throws NullPointerException at the first getter call.
     */
    public static Builder builder(LdapConfigInfo copy) {
        return new Builder(copy);
    }

    /**
     * Builds the selection of this row by id through the Field constant's isEqualTo, passing the
     * current ldapConfigId, which may still be null.
     */
    @Override
    public Operation<LdapConfigInfo> identity() {
        return LdapConfigInfo.Field.LDAP_CONFIG_ID.isEqualTo(ldapConfigId);
    }

    /**
     * Copies every column into a fresh instance made with the protected constructor, so the
     * required-field checks are skipped, and sets the id to null. The result equals this instance
     * only when this instance's id is also null.
     */
    @Override
    public LdapConfigInfo shadow() {
        LdapConfigInfo shadow = new LdapConfigInfo();
        shadow.ldapConfigId = null;
        shadow.baseDn = baseDn;
        shadow.ldapUsersAndRoles = ldapUsersAndRoles;
        shadow.objectClasses = objectClasses;
        shadow.serverName = serverName;
        shadow.serverPort = serverPort;
        shadow.serverTlsEnabled = serverTlsEnabled;
        shadow.enabled = enabled;
        shadow.searchDn = searchDn;
        shadow.searchDnPassword = searchDnPassword;
        shadow.searchAttributes = searchAttributes;
        shadow.vxRootDn = vxRootDn;
        shadow.vxSystemDn = vxSystemDn;
        shadow.twoStageBinding = twoStageBinding;
        shadow.sso = sso;
        shadow.ssoDomain = ssoDomain;
        return shadow;
    }

    @Override
    public LdapConfigInfo merge(EntityBase that) {
        // checkArgument throws IllegalArgumentException for null or for any other entity type;
        // otherwise every column except the id is merged.
        Preconditions.checkArgument(that instanceof LdapConfigInfo);
        return merge((LdapConfigInfo) that);
    }

    public LdapConfigInfo merge(LdapConfigInfo that) {
        // EnumSet.allOf includes LDAP_CONFIG_ID, but the three-argument merge has no branch for
        // it, so this instance keeps its own id.
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Copies each listed column from that into this through its setter, so each copied value also
     * passes through modified; ldapConfigId is never copied, even when listed. Values are copied
     * as they are, null included, and the constructor's required-column checks do not apply. An
     * empty set changes nothing, while any listed column makes a null that throw
     * NullPointerException.
     */
    public LdapConfigInfo merge(LdapConfigInfo that, Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.BASE_DN)) {
            setBaseDn(that.baseDn);
        }
        if (fieldsToMerge.contains(Field.LDAP_USERS_AND_ROLES)) {
            setLdapUsersAndRoles(that.ldapUsersAndRoles);
        }
        if (fieldsToMerge.contains(Field.OBJECT_CLASSES)) {
            setObjectClasses(that.objectClasses);
        }
        if (fieldsToMerge.contains(Field.SERVER_NAME)) {
            setServerName(that.serverName);
        }
        if (fieldsToMerge.contains(Field.SERVER_PORT)) {
            setServerPort(that.serverPort);
        }
        if (fieldsToMerge.contains(Field.SERVER_TLS_ENABLED)) {
            setServerTlsEnabled(that.serverTlsEnabled);
        }
        if (fieldsToMerge.contains(Field.ENABLED)) {
            setEnabled(that.enabled);
        }
        if (fieldsToMerge.contains(Field.SEARCH_DN)) {
            setSearchDn(that.searchDn);
        }
        if (fieldsToMerge.contains(Field.SEARCH_DN_PASSWORD)) {
            setSearchDnPassword(that.searchDnPassword);
        }
        if (fieldsToMerge.contains(Field.SEARCH_ATTRIBUTES)) {
            setSearchAttributes(that.searchAttributes);
        }
        if (fieldsToMerge.contains(Field.VX_ROOT_DN)) {
            setVxRootDn(that.vxRootDn);
        }
        if (fieldsToMerge.contains(Field.VX_SYSTEM_DN)) {
            setVxSystemDn(that.vxSystemDn);
        }
        if (fieldsToMerge.contains(Field.TWO_STAGE_BINDING)) {
            setTwoStageBinding(that.twoStageBinding);
        }
        if (fieldsToMerge.contains(Field.SSO)) {
            setSso(that.sso);
        }
        if (fieldsToMerge.contains(Field.SSO_DOMAIN)) {
            setSsoDomain(that.ssoDomain);
        }
        // Returns the receiver, changed in place, rather than a copy, so the call can be chained.
        return this;
    }

}
