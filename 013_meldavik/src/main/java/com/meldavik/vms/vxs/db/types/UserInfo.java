package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.auth.api.PasswordType;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.util.expressions.Operation;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.BatchSize;
import org.joda.time.DateTime;

/**
 * A user account. Local accounts keep a password here; directory (LDAP) accounts are synchronised from the
 * directory on login. Roles give the user its privileges; tags restrict what it may see.
 */
@Entity
@Table(name = "users")
@BatchSize(size = 555)
public class UserInfo extends EntityWithId {

    @Id
    @SequenceGenerator(name = "users_user_id_seq", sequenceName = "users_user_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "users_user_id_seq")
    @Column(name = "user_id")
    private Long userId;

    @Column(name = "id")
    private String id;

    /**
     * The account name, without its domain.
     */
    @Column(name = "name")
    private String name;

    /**
     * The name in lower case, for case-insensitive lookups by name.
     */
    @Column(name = "name_lower")
    private String nameInLowerCase;

    /**
     * The domain the account belongs to ("LOCAL" for local accounts); absent for an account without one.
     */
    @Column(name = "domain")
    private String domain;

    /**
     * The user principal name (name@domain) in lower case, for case-insensitive lookups by UPN.
     */
    @Column(name = "upn_lower")
    private String upnInLowerCase;

    @Column(name = "first_name")
    private String firstName;

    @Column(name = "last_name")
    private String lastName;

    @Column(name = "email")
    private String email;

    @Column(name = "employee_id")
    private String employeeId;

    @Column(name = "note")
    private String note;

    @Column(name = "enabled")
    private Boolean enabled;

    /**
     * Hidden accounts (internal service users) are not listed to clients.
     */
    @Column(name = "hidden")
    private Boolean hidden;

    /**
     * Whether the user may act on behalf of another user (runAsUser).
     */
    @Column(name = "allow_run_as")
    private Boolean allowRunAs;

    /**
     * Whether the user authenticates locally even when LDAP is enabled.
     */
    @Column(name = "bypass_ldap")
    private Boolean bypassLdap;

    @Column(name = "password_expiration_disabled")
    private Boolean passwordExpirationDisabled;

    @Column(name = "last_password_changed")
    @Convert(converter = DateTimeConverter.class)
    private DateTime lastPasswordChanged;

    /**
     * The stored password: a digest or an encrypted value, as passwordType says.
     */
    @Column(name = "password")
    private String password;

    @Column(name = "password_salt")
    private String passwordSalt;

    @Column(name = "password_type")
    @Convert(converter = Converters.PasswordTypeConverter.class)
    private PasswordType passwordType;

    /**
     * The secret the user's auth tokens are derived from; replaced when it is refreshed.
     */
    @Column(name = "current_user_token")
    private String currentUserToken;

    /**
     * The secret before the last refresh, still accepted so that tokens issued shortly before stay valid.
     */
    @Column(name = "previous_user_token")
    private String previousUserToken;

    /**
     * When currentUserToken is due to be replaced.
     */
    @Column(name = "user_token_refresh_time")
    @Convert(converter = DateTimeConverter.class)
    private DateTime userTokenRefreshTime;

    @BatchSize(size = 555)
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "user_role",
        joinColumns = @JoinColumn(name = "user_id"),
        inverseJoinColumns = @JoinColumn(name = "role_id"))
    private Set<RoleInfo> roles;

    @BatchSize(size = 555)
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.REMOVE, orphanRemoval = true, mappedBy = "user")
    private Set<PhoneNumberInfo> phoneNumbers;

    @BatchSize(size = 555)
    @ManyToMany(fetch = FetchType.LAZY, mappedBy = "users")
    private Set<TagInfo> tags;

    @Column(name = "last_modified")
    @Convert(converter = DateTimeConverter.class)
    private DateTime lastModified;

    /**
     * The organization an ephemeral user (built for a serenity token, never stored) stands for.
     */
    @Transient
    private OrganizationInfo organization;

    /**
     * The connection an ephemeral user (built for a serenity token, never stored) stands for.
     */
    @Transient
    private VxConnectionInfo vxConnection;

    public enum Field implements DbField<UserInfo> {
        USER_ID("userId", Long.class, true, false, UserInfo::getUserId, UserInfo::setUserId),
        ID("id", String.class, false, false, UserInfo::getId, UserInfo::setId),
        NAME("name", String.class, false, false, UserInfo::getName, UserInfo::setName),
        NAME_LOWER("nameInLowerCase", String.class, true, false, UserInfo::getNameInLowerCase, UserInfo::setNameInLowerCase),
        DOMAIN("domain", String.class, true, false, UserInfo::getDomain, UserInfo::setDomain),
        UPN_LOWER("upnInLowerCase", String.class, true, false, UserInfo::getUpnInLowerCase, UserInfo::setUpnInLowerCase),
        FIRST_NAME("firstName", String.class, true, false, UserInfo::getFirstName, UserInfo::setFirstName),
        LAST_NAME("lastName", String.class, true, false, UserInfo::getLastName, UserInfo::setLastName),
        EMAIL("email", String.class, true, false, UserInfo::getEmail, UserInfo::setEmail),
        EMPLOYEE_ID("employeeId", String.class, true, false, UserInfo::getEmployeeId, UserInfo::setEmployeeId),
        NOTE("note", String.class, true, false, UserInfo::getNote, UserInfo::setNote),
        ENABLED("enabled", Boolean.class, false, false, UserInfo::isEnabled, UserInfo::setEnabled),
        HIDDEN("hidden", Boolean.class, false, false, UserInfo::isHidden, UserInfo::setHidden),
        ALLOW_RUN_AS("allowRunAs", Boolean.class, false, false, UserInfo::isAllowRunAs, UserInfo::setAllowRunAs),
        BYPASS_LDAP("bypassLdap", Boolean.class, false, false, UserInfo::isBypassLdap, UserInfo::setBypassLdap),
        PASSWORD_EXPIRATION_DISABLED("passwordExpirationDisabled", Boolean.class, false, false, UserInfo::isPasswordExpirationDisabled, UserInfo::setPasswordExpirationDisabled),
        LAST_PASSWORD_CHANGED("lastPasswordChanged", DateTime.class, false, false, UserInfo::getLastPasswordChanged, UserInfo::setLastPasswordChanged),
        PASSWORD("password", String.class, true, false, UserInfo::getPassword, UserInfo::setPassword),
        PASSWORD_SALT("passwordSalt", String.class, true, false, UserInfo::getPasswordSalt, UserInfo::setPasswordSalt),
        PASSWORD_TYPE("passwordType", PasswordType.class, true, false, UserInfo::getPasswordType, UserInfo::setPasswordType),
        CURRENT_USER_TOKEN("currentUserToken", String.class, true, false, UserInfo::getCurrentUserToken, UserInfo::setCurrentUserToken),
        PREVIOUS_USER_TOKEN("previousUserToken", String.class, true, false, UserInfo::getPreviousUserToken, UserInfo::setPreviousUserToken),
        USER_TOKEN_REFRESH_TIME("userTokenRefreshTime", DateTime.class, true, false, UserInfo::getUserTokenRefreshTime, UserInfo::setUserTokenRefreshTime),
        ROLES("roles", Set.class, false, true, UserInfo::getRoles, null),
        PHONE_NUMBERS("phoneNumbers", Set.class, false, true, UserInfo::getPhoneNumbers, null, PhoneNumberInfo.class, PhoneNumberInfo.Field.USER),
        TAGS("tags", Set.class, false, true, UserInfo::getTags, null, TagInfo.class, TagInfo.Field.USERS),
        LAST_MODIFIED("lastModified", DateTime.class, false, false, UserInfo::getLastModified, UserInfo::setLastModified),
        ORGANIZATION("organization", OrganizationInfo.class, true, false, UserInfo::getOrganization, null),
        VX_CONNECTION("vxConnection", VxConnectionInfo.class, true, false, UserInfo::getVxConnection, null);

        private final String name;
        private final Class<?> type;
        private final Function<UserInfo, Object> accessor;
        private final BiConsumer<UserInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;
        private Class<EntityBase> joinType;
        private DbField<EntityBase> backRef;

        /**
         * Fields without a setter (the collections, changed through the add/remove/set methods) pass null.
         * The setter cast is unchecked: a value of another type fails when the setter runs.
         */
        @SuppressWarnings("unchecked")
        private <V> Field(String name, Class<?> type, boolean optional, boolean isJoin,
                Function<UserInfo, Object> accessor, BiConsumer<UserInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<UserInfo, Object>) setter;
        }

        /**
         * For a collection that another entity's field owns: joinType is that entity and backRef its field, so
         * the field can be used in semi-joins and anti-joins.
         */
        @SuppressWarnings("unchecked")
        private <V> Field(String name, Class<?> type, boolean optional, boolean isJoin,
                Function<UserInfo, Object> accessor, BiConsumer<UserInfo, V> setter,
                Class<? extends EntityBase> joinType, DbField<? extends EntityBase> backRef) {
            this(name, type, optional, isJoin, accessor, setter);
            this.joinType = (Class<EntityBase>) joinType;
            this.backRef = (DbField<EntityBase>) backRef;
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
        public Class<UserInfo> getEntityClass() {
            return UserInfo.class;
        }

        @Override
        public Function<UserInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<UserInfo, Object> getSetter() {
            return setter;
        }

        @Override
        public Optional<Class<EntityBase>> getJoinType() {
            return Optional.ofNullable(joinType);
        }

        @Override
        public Optional<DbField<EntityBase>> getBackRef() {
            return Optional.ofNullable(backRef);
        }
    }

    /**
     * For the persistence provider and shadow(): every field starts null.
     */
    protected UserInfo() {
    }

    /**
     * Every argument but the optional ones (userId, nameInLowerCase, domain, upnInLowerCase, firstName, lastName, email, employeeId, note, password, passwordSalt, passwordType, currentUserToken, previousUserToken, userTokenRefreshTime) must be non-null, or a NullPointerException names it.
     * Collections are kept as passed, not copied. Without nameInLowerCase, the name in lower case is kept.
     */
    public UserInfo(Long userId, String id, String name, String nameInLowerCase, String domain, String upnInLowerCase, String firstName, String lastName, String email, String employeeId, String note, Boolean enabled, Boolean hidden, Boolean allowRunAs, Boolean bypassLdap, Boolean passwordExpirationDisabled, DateTime lastPasswordChanged, String password, String passwordSalt, PasswordType passwordType, String currentUserToken, String previousUserToken, DateTime userTokenRefreshTime, Set<RoleInfo> roles, Set<PhoneNumberInfo> phoneNumbers, Set<TagInfo> tags, DateTime lastModified) {
        this.userId = userId;
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        Preconditions.checkNotNull(name, "name (String) is a required field");
        this.name = name;
        this.nameInLowerCase = nameInLowerCase != null ? nameInLowerCase : name.toLowerCase(Locale.ROOT);
        this.domain = domain;
        this.upnInLowerCase = upnInLowerCase;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.employeeId = employeeId;
        this.note = note;
        Preconditions.checkNotNull(enabled, "enabled (Boolean) is a required field");
        this.enabled = enabled;
        Preconditions.checkNotNull(hidden, "hidden (Boolean) is a required field");
        this.hidden = hidden;
        Preconditions.checkNotNull(allowRunAs, "allowRunAs (Boolean) is a required field");
        this.allowRunAs = allowRunAs;
        Preconditions.checkNotNull(bypassLdap, "bypassLdap (Boolean) is a required field");
        this.bypassLdap = bypassLdap;
        Preconditions.checkNotNull(passwordExpirationDisabled, "passwordExpirationDisabled (Boolean) is a required field");
        this.passwordExpirationDisabled = passwordExpirationDisabled;
        Preconditions.checkNotNull(lastPasswordChanged, "lastPasswordChanged (DateTime) is a required field");
        this.lastPasswordChanged = lastPasswordChanged;
        this.password = password;
        this.passwordSalt = passwordSalt;
        this.passwordType = passwordType;
        this.currentUserToken = currentUserToken;
        this.previousUserToken = previousUserToken;
        this.userTokenRefreshTime = userTokenRefreshTime;
        Preconditions.checkNotNull(roles, "roles (Set<RoleInfo>) is a required field");
        this.roles = roles;
        Preconditions.checkNotNull(phoneNumbers, "phoneNumbers (Set<PhoneNumberInfo>) is a required field");
        this.phoneNumbers = phoneNumbers;
        Preconditions.checkNotNull(tags, "tags (Set<TagInfo>) is a required field");
        this.tags = tags;
        Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
        this.lastModified = lastModified;
    }

    public Optional<Long> getUserId() {
        return Optional.ofNullable(userId);
    }

    @Override
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Optional<String> getNameInLowerCase() {
        return Optional.ofNullable(nameInLowerCase);
    }

    public String getDomain() {
        return domain;
    }

    public Optional<String> getUpnInLowerCase() {
        return Optional.ofNullable(upnInLowerCase);
    }

    public Optional<String> getFirstName() {
        return Optional.ofNullable(firstName);
    }

    public Optional<String> getLastName() {
        return Optional.ofNullable(lastName);
    }

    public Optional<String> getEmail() {
        return Optional.ofNullable(email);
    }

    public Optional<String> getEmployeeId() {
        return Optional.ofNullable(employeeId);
    }

    public Optional<String> getNote() {
        return Optional.ofNullable(note);
    }

    public Boolean isEnabled() {
        return enabled;
    }

    public Boolean isHidden() {
        return hidden;
    }

    public Boolean isAllowRunAs() {
        return allowRunAs;
    }

    public Boolean isBypassLdap() {
        return bypassLdap;
    }

    public Boolean isPasswordExpirationDisabled() {
        return passwordExpirationDisabled;
    }

    public DateTime getLastPasswordChanged() {
        return lastPasswordChanged;
    }

    public Optional<String> getPassword() {
        return Optional.ofNullable(password);
    }

    public Optional<String> getPasswordSalt() {
        return Optional.ofNullable(passwordSalt);
    }

    public PasswordType getPasswordType() {
        return passwordType;
    }

    public String getCurrentUserToken() {
        return currentUserToken;
    }

    public Optional<String> getPreviousUserToken() {
        return Optional.ofNullable(previousUserToken);
    }

    public DateTime getUserTokenRefreshTime() {
        return userTokenRefreshTime;
    }

    /**
     * Read-only view of the live collection; changes go through the add/remove/clear/set methods.
     */
    public Set<RoleInfo> getRoles() {
        return Collections.unmodifiableSet(roles);
    }

    /**
     * Read-only view of the live collection; changes go through the add/remove/clear/set methods.
     */
    public Set<PhoneNumberInfo> getPhoneNumbers() {
        return Collections.unmodifiableSet(phoneNumbers);
    }

    /**
     * Read-only view of the live collection; changes go through the add/remove/clear/set methods.
     */
    public Set<TagInfo> getTags() {
        return Collections.unmodifiableSet(tags);
    }

    public DateTime getLastModified() {
        return lastModified;
    }

    public Optional<OrganizationInfo> getOrganization() {
        return Optional.ofNullable(organization);
    }

    public Optional<VxConnectionInfo> getVxConnection() {
        return Optional.ofNullable(vxConnection);
    }

    public UserInfo setUserId(Long userId) {
        modified(this.userId, userId, Field.USER_ID);
        this.userId = userId;
        return this;
    }

    @Override
    public UserInfo setId(String id) {
        modified(this.id, id, Field.ID);
        this.id = id;
        return this;
    }

    public UserInfo setName(String name) {
        modified(this.name, name, Field.NAME);
        this.name = name;
        return this;
    }

    public UserInfo setNameInLowerCase(String nameInLowerCase) {
        modified(this.nameInLowerCase, nameInLowerCase, Field.NAME_LOWER);
        this.nameInLowerCase = nameInLowerCase;
        return this;
    }

    public UserInfo setDomain(String domain) {
        modified(this.domain, domain, Field.DOMAIN);
        this.domain = domain;
        return this;
    }

    public UserInfo setUpnInLowerCase(String upnInLowerCase) {
        modified(this.upnInLowerCase, upnInLowerCase, Field.UPN_LOWER);
        this.upnInLowerCase = upnInLowerCase;
        return this;
    }

    public UserInfo setFirstName(String firstName) {
        modified(this.firstName, firstName, Field.FIRST_NAME);
        this.firstName = firstName;
        return this;
    }

    public UserInfo setLastName(String lastName) {
        modified(this.lastName, lastName, Field.LAST_NAME);
        this.lastName = lastName;
        return this;
    }

    public UserInfo setEmail(String email) {
        modified(this.email, email, Field.EMAIL);
        this.email = email;
        return this;
    }

    public UserInfo setEmployeeId(String employeeId) {
        modified(this.employeeId, employeeId, Field.EMPLOYEE_ID);
        this.employeeId = employeeId;
        return this;
    }

    public UserInfo setNote(String note) {
        modified(this.note, note, Field.NOTE);
        this.note = note;
        return this;
    }

    public UserInfo setEnabled(Boolean enabled) {
        modified(this.enabled, enabled, Field.ENABLED);
        this.enabled = enabled;
        return this;
    }

    public UserInfo setHidden(Boolean hidden) {
        modified(this.hidden, hidden, Field.HIDDEN);
        this.hidden = hidden;
        return this;
    }

    public UserInfo setAllowRunAs(Boolean allowRunAs) {
        modified(this.allowRunAs, allowRunAs, Field.ALLOW_RUN_AS);
        this.allowRunAs = allowRunAs;
        return this;
    }

    public UserInfo setBypassLdap(Boolean bypassLdap) {
        modified(this.bypassLdap, bypassLdap, Field.BYPASS_LDAP);
        this.bypassLdap = bypassLdap;
        return this;
    }

    public UserInfo setPasswordExpirationDisabled(Boolean passwordExpirationDisabled) {
        modified(this.passwordExpirationDisabled, passwordExpirationDisabled, Field.PASSWORD_EXPIRATION_DISABLED);
        this.passwordExpirationDisabled = passwordExpirationDisabled;
        return this;
    }

    public UserInfo setLastPasswordChanged(DateTime lastPasswordChanged) {
        modified(this.lastPasswordChanged, lastPasswordChanged, Field.LAST_PASSWORD_CHANGED);
        this.lastPasswordChanged = lastPasswordChanged;
        return this;
    }

    public UserInfo setPassword(String password) {
        modified(this.password, password, Field.PASSWORD);
        this.password = password;
        return this;
    }

    public UserInfo setPasswordSalt(String passwordSalt) {
        modified(this.passwordSalt, passwordSalt, Field.PASSWORD_SALT);
        this.passwordSalt = passwordSalt;
        return this;
    }

    public UserInfo setPasswordType(PasswordType passwordType) {
        modified(this.passwordType, passwordType, Field.PASSWORD_TYPE);
        this.passwordType = passwordType;
        return this;
    }

    public UserInfo setCurrentUserToken(String currentUserToken) {
        modified(this.currentUserToken, currentUserToken, Field.CURRENT_USER_TOKEN);
        this.currentUserToken = currentUserToken;
        return this;
    }

    public UserInfo setPreviousUserToken(String previousUserToken) {
        modified(this.previousUserToken, previousUserToken, Field.PREVIOUS_USER_TOKEN);
        this.previousUserToken = previousUserToken;
        return this;
    }

    public UserInfo setUserTokenRefreshTime(DateTime userTokenRefreshTime) {
        modified(this.userTokenRefreshTime, userTokenRefreshTime, Field.USER_TOKEN_REFRESH_TIME);
        this.userTokenRefreshTime = userTokenRefreshTime;
        return this;
    }

    public UserInfo addRoles(RoleInfo roles) {
        modified(Field.ROLES);
        this.roles.add(roles);
        return this;
    }

    public UserInfo addRoles(Collection<RoleInfo> roles) {
        modified(Field.ROLES);
        this.roles.addAll(roles);
        return this;
    }

    public UserInfo removeRoles(RoleInfo roles) {
        modified(Field.ROLES);
        this.roles.remove(roles);
        return this;
    }

    public UserInfo clearRoles() {
        modified(Field.ROLES);
        roles.clear();
        return this;
    }

    public UserInfo setRoles(Set<RoleInfo> roles) {
        modified(this.roles, roles, Field.ROLES);
        this.roles = roles;
        return this;
    }

    public UserInfo addPhoneNumbers(PhoneNumberInfo phoneNumbers) {
        modified(Field.PHONE_NUMBERS);
        this.phoneNumbers.add(phoneNumbers);
        return this;
    }

    public UserInfo addPhoneNumbers(Collection<PhoneNumberInfo> phoneNumbers) {
        modified(Field.PHONE_NUMBERS);
        this.phoneNumbers.addAll(phoneNumbers);
        return this;
    }

    public UserInfo removePhoneNumbers(PhoneNumberInfo phoneNumbers) {
        modified(Field.PHONE_NUMBERS);
        this.phoneNumbers.remove(phoneNumbers);
        return this;
    }

    public UserInfo clearPhoneNumbers() {
        modified(Field.PHONE_NUMBERS);
        phoneNumbers.clear();
        return this;
    }

    public UserInfo setPhoneNumbers(Set<PhoneNumberInfo> phoneNumbers) {
        modified(this.phoneNumbers, phoneNumbers, Field.PHONE_NUMBERS);
        this.phoneNumbers = phoneNumbers;
        return this;
    }

    public UserInfo addTags(TagInfo tags) {
        modified(Field.TAGS);
        this.tags.add(tags);
        return this;
    }

    public UserInfo addTags(Collection<TagInfo> tags) {
        modified(Field.TAGS);
        this.tags.addAll(tags);
        return this;
    }

    public UserInfo removeTags(TagInfo tags) {
        modified(Field.TAGS);
        this.tags.remove(tags);
        return this;
    }

    public UserInfo clearTags() {
        modified(Field.TAGS);
        tags.clear();
        return this;
    }

    public UserInfo setTags(Set<TagInfo> tags) {
        modified(this.tags, tags, Field.TAGS);
        this.tags = tags;
        return this;
    }

    @Override
    public UserInfo setLastModified(DateTime lastModified) {
        modified(this.lastModified, lastModified, Field.LAST_MODIFIED);
        this.lastModified = lastModified;
        return this;
    }

    public UserInfo setOrganization(OrganizationInfo organization) {
        this.organization = organization;
        return this;
    }

    public UserInfo setVxConnection(VxConnectionInfo vxConnection) {
        this.vxConnection = vxConnection;
        return this;
    }

    public static class Builder {
        private Long userId;
        private String id;
        private String name;
        private String nameInLowerCase;
        private String domain;
        private String upnInLowerCase;
        private String firstName;
        private String lastName;
        private String email;
        private String employeeId;
        private String note;
        private Boolean enabled = true;
        private Boolean hidden = false;
        private Boolean allowRunAs = false;
        private Boolean bypassLdap = false;
        private Boolean passwordExpirationDisabled = false;
        private DateTime lastPasswordChanged = DateTime.now();
        private String password;
        private String passwordSalt;
        private PasswordType passwordType;
        private String currentUserToken;
        private String previousUserToken;
        private DateTime userTokenRefreshTime;
        private Set<RoleInfo> roles = new HashSet<>();
        private Set<PhoneNumberInfo> phoneNumbers = new HashSet<>();
        private Set<TagInfo> tags = new HashSet<>();
        private DateTime lastModified = DateTime.now();
        private OrganizationInfo organization;
        private VxConnectionInfo vxConnection;

        public Builder() {
        }

        /**
         * Copies the original's values; its collections are copied element by element into this builder's own.
         */
        public Builder(UserInfo original) {
            userId = original.getUserId().orElse(null);
            id = original.id;
            name = original.name;
            nameInLowerCase = original.getNameInLowerCase().orElse(null);
            domain = original.domain;
            upnInLowerCase = original.getUpnInLowerCase().orElse(null);
            firstName = original.getFirstName().orElse(null);
            lastName = original.getLastName().orElse(null);
            email = original.getEmail().orElse(null);
            employeeId = original.getEmployeeId().orElse(null);
            note = original.getNote().orElse(null);
            enabled = original.enabled;
            hidden = original.hidden;
            allowRunAs = original.allowRunAs;
            bypassLdap = original.bypassLdap;
            passwordExpirationDisabled = original.passwordExpirationDisabled;
            lastPasswordChanged = original.lastPasswordChanged;
            password = original.getPassword().orElse(null);
            passwordSalt = original.getPasswordSalt().orElse(null);
            passwordType = original.passwordType;
            currentUserToken = original.currentUserToken;
            previousUserToken = original.getPreviousUserToken().orElse(null);
            userTokenRefreshTime = original.userTokenRefreshTime;
            addRoles(original.getRoles());
            addPhoneNumbers(original.getPhoneNumbers());
            addTags(original.getTags());
            lastModified = original.lastModified;
            organization = original.getOrganization().orElse(null);
            vxConnection = original.getVxConnection().orElse(null);
        }

        public Builder userId(Long userId) {
            this.userId = userId;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder nameInLowerCase(String nameInLowerCase) {
            this.nameInLowerCase = nameInLowerCase;
            return this;
        }

        public Builder domain(String domain) {
            this.domain = domain;
            return this;
        }

        public Builder upnInLowerCase(String upnInLowerCase) {
            this.upnInLowerCase = upnInLowerCase;
            return this;
        }

        public Builder firstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        public Builder lastName(String lastName) {
            this.lastName = lastName;
            return this;
        }

        public Builder email(String email) {
            this.email = email;
            return this;
        }

        public Builder employeeId(String employeeId) {
            this.employeeId = employeeId;
            return this;
        }

        public Builder note(String note) {
            this.note = note;
            return this;
        }

        public Builder enabled(Boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder hidden(Boolean hidden) {
            this.hidden = hidden;
            return this;
        }

        public Builder allowRunAs(Boolean allowRunAs) {
            this.allowRunAs = allowRunAs;
            return this;
        }

        public Builder bypassLdap(Boolean bypassLdap) {
            this.bypassLdap = bypassLdap;
            return this;
        }

        public Builder passwordExpirationDisabled(Boolean passwordExpirationDisabled) {
            this.passwordExpirationDisabled = passwordExpirationDisabled;
            return this;
        }

        public Builder lastPasswordChanged(DateTime lastPasswordChanged) {
            this.lastPasswordChanged = lastPasswordChanged;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public Builder passwordSalt(String passwordSalt) {
            this.passwordSalt = passwordSalt;
            return this;
        }

        public Builder passwordType(PasswordType passwordType) {
            this.passwordType = passwordType;
            return this;
        }

        public Builder currentUserToken(String currentUserToken) {
            this.currentUserToken = currentUserToken;
            return this;
        }

        public Builder previousUserToken(String previousUserToken) {
            this.previousUserToken = previousUserToken;
            return this;
        }

        public Builder userTokenRefreshTime(DateTime userTokenRefreshTime) {
            this.userTokenRefreshTime = userTokenRefreshTime;
            return this;
        }

        public Builder addRoles(RoleInfo roles) {
            this.roles.add(roles);
            return this;
        }

        public Builder addRoles(Collection<RoleInfo> roles) {
            this.roles.addAll(roles);
            return this;
        }

        public Builder removeRoles(RoleInfo roles) {
            this.roles.remove(roles);
            return this;
        }

        public Builder clearRoles() {
            roles.clear();
            return this;
        }

        public Builder addPhoneNumbers(PhoneNumberInfo phoneNumbers) {
            this.phoneNumbers.add(phoneNumbers);
            return this;
        }

        public Builder addPhoneNumbers(Collection<PhoneNumberInfo> phoneNumbers) {
            this.phoneNumbers.addAll(phoneNumbers);
            return this;
        }

        public Builder removePhoneNumbers(PhoneNumberInfo phoneNumbers) {
            this.phoneNumbers.remove(phoneNumbers);
            return this;
        }

        public Builder clearPhoneNumbers() {
            phoneNumbers.clear();
            return this;
        }

        public Builder addTags(TagInfo tags) {
            this.tags.add(tags);
            return this;
        }

        public Builder addTags(Collection<TagInfo> tags) {
            this.tags.addAll(tags);
            return this;
        }

        public Builder removeTags(TagInfo tags) {
            this.tags.remove(tags);
            return this;
        }

        public Builder clearTags() {
            tags.clear();
            return this;
        }

        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public Builder organization(OrganizationInfo organization) {
            this.organization = organization;
            return this;
        }

        public Builder vxConnection(VxConnectionInfo vxConnection) {
            this.vxConnection = vxConnection;
            return this;
        }

        /**
         * The builder's collections are handed to the entity. Throws NullPointerException when a required field is
         * missing.
         */
        public UserInfo build() {
            UserInfo built = new UserInfo(userId, id, name, nameInLowerCase, domain, upnInLowerCase, firstName, lastName, email, employeeId, note, enabled, hidden, allowRunAs, bypassLdap, passwordExpirationDisabled, lastPasswordChanged, password, passwordSalt, passwordType, currentUserToken, previousUserToken, userTokenRefreshTime, roles, phoneNumbers, tags, lastModified);
            built.organization = organization;
            built.vxConnection = vxConnection;
            return built;
        }
    }

    /**
     * Compares the key and the column values; roles, phone numbers and tags are left out, so comparing never
     * loads them.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UserInfo)) {
            return false;
        }
        UserInfo that = (UserInfo) other;
        return Objects.equal(userId, that.userId)
                && Objects.equal(id, that.id)
                && Objects.equal(name, that.name)
                && Objects.equal(nameInLowerCase, that.nameInLowerCase)
                && Objects.equal(domain, that.domain)
                && Objects.equal(upnInLowerCase, that.upnInLowerCase)
                && Objects.equal(firstName, that.firstName)
                && Objects.equal(lastName, that.lastName)
                && Objects.equal(email, that.email)
                && Objects.equal(employeeId, that.employeeId)
                && Objects.equal(note, that.note)
                && Objects.equal(enabled, that.enabled)
                && Objects.equal(hidden, that.hidden)
                && Objects.equal(allowRunAs, that.allowRunAs)
                && Objects.equal(bypassLdap, that.bypassLdap)
                && Objects.equal(passwordExpirationDisabled, that.passwordExpirationDisabled)
                && Objects.equal(lastPasswordChanged, that.lastPasswordChanged)
                && Objects.equal(password, that.password)
                && Objects.equal(passwordSalt, that.passwordSalt)
                && Objects.equal(passwordType, that.passwordType)
                && Objects.equal(currentUserToken, that.currentUserToken)
                && Objects.equal(previousUserToken, that.previousUserToken)
                && Objects.equal(userTokenRefreshTime, that.userTokenRefreshTime)
                && Objects.equal(lastModified, that.lastModified);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(userId, id, name, nameInLowerCase, domain, upnInLowerCase, firstName, lastName, email, employeeId, note, enabled, hidden, allowRunAs, bypassLdap, passwordExpirationDisabled, lastPasswordChanged, password, passwordSalt, passwordType, currentUserToken, previousUserToken, userTokenRefreshTime, lastModified);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(UserInfo.class)
                .add("userId", userId)
                .add("id", id)
                .add("name", name)
                .add("nameInLowerCase", nameInLowerCase)
                .add("domain", domain)
                .add("upnInLowerCase", upnInLowerCase)
                .add("firstName", firstName)
                .add("lastName", lastName)
                .add("email", email)
                .add("employeeId", employeeId)
                .add("note", note)
                .add("enabled", enabled)
                .add("hidden", hidden)
                .add("allowRunAs", allowRunAs)
                .add("bypassLdap", bypassLdap)
                .add("lastModified", lastModified)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(UserInfo copy) {
        return new Builder(copy);
    }

    /**
     * Identity is the database key.
     */
    @Override
    public Operation<UserInfo> identity() {
        return Field.USER_ID.isEqualTo(userId);
    }

    /**
     * A detached copy of the key and the column values, taken before changes. The roles, phone numbers and tags
     * are left null: the shadow is read, never changed.
     */
    @Override
    public UserInfo shadow() {
        UserInfo shadow = new UserInfo();
        shadow.userId = userId;
        shadow.id = id;
        shadow.name = name;
        shadow.nameInLowerCase = nameInLowerCase;
        shadow.domain = domain;
        shadow.upnInLowerCase = upnInLowerCase;
        shadow.firstName = firstName;
        shadow.lastName = lastName;
        shadow.email = email;
        shadow.employeeId = employeeId;
        shadow.note = note;
        shadow.enabled = enabled;
        shadow.hidden = hidden;
        shadow.allowRunAs = allowRunAs;
        shadow.bypassLdap = bypassLdap;
        shadow.passwordExpirationDisabled = passwordExpirationDisabled;
        shadow.lastPasswordChanged = lastPasswordChanged;
        shadow.password = password;
        shadow.passwordSalt = passwordSalt;
        shadow.passwordType = passwordType;
        shadow.currentUserToken = currentUserToken;
        shadow.previousUserToken = previousUserToken;
        shadow.userTokenRefreshTime = userTokenRefreshTime;
        shadow.lastModified = lastModified;
        shadow.organization = organization;
        shadow.vxConnection = vxConnection;
        return shadow;
    }

    @Override
    public UserInfo merge(EntityBase that) {
        Preconditions.checkArgument(that instanceof UserInfo);
        return merge((UserInfo) that);
    }

    public UserInfo merge(UserInfo that) {
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Copies the listed fields of that entity through the setters, so the changed ones count as modified. The key
     * and the collections are never copied.
     */
    public UserInfo merge(UserInfo that, Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.ID)) {
            setId(that.id);
        }
        if (fieldsToMerge.contains(Field.NAME)) {
            setName(that.name);
        }
        if (fieldsToMerge.contains(Field.NAME_LOWER)) {
            setNameInLowerCase(that.nameInLowerCase);
        }
        if (fieldsToMerge.contains(Field.DOMAIN)) {
            setDomain(that.domain);
        }
        if (fieldsToMerge.contains(Field.UPN_LOWER)) {
            setUpnInLowerCase(that.upnInLowerCase);
        }
        if (fieldsToMerge.contains(Field.FIRST_NAME)) {
            setFirstName(that.firstName);
        }
        if (fieldsToMerge.contains(Field.LAST_NAME)) {
            setLastName(that.lastName);
        }
        if (fieldsToMerge.contains(Field.EMAIL)) {
            setEmail(that.email);
        }
        if (fieldsToMerge.contains(Field.EMPLOYEE_ID)) {
            setEmployeeId(that.employeeId);
        }
        if (fieldsToMerge.contains(Field.NOTE)) {
            setNote(that.note);
        }
        if (fieldsToMerge.contains(Field.ENABLED)) {
            setEnabled(that.enabled);
        }
        if (fieldsToMerge.contains(Field.HIDDEN)) {
            setHidden(that.hidden);
        }
        if (fieldsToMerge.contains(Field.ALLOW_RUN_AS)) {
            setAllowRunAs(that.allowRunAs);
        }
        if (fieldsToMerge.contains(Field.BYPASS_LDAP)) {
            setBypassLdap(that.bypassLdap);
        }
        if (fieldsToMerge.contains(Field.PASSWORD_EXPIRATION_DISABLED)) {
            setPasswordExpirationDisabled(that.passwordExpirationDisabled);
        }
        if (fieldsToMerge.contains(Field.LAST_PASSWORD_CHANGED)) {
            setLastPasswordChanged(that.lastPasswordChanged);
        }
        if (fieldsToMerge.contains(Field.PASSWORD)) {
            setPassword(that.password);
        }
        if (fieldsToMerge.contains(Field.PASSWORD_SALT)) {
            setPasswordSalt(that.passwordSalt);
        }
        if (fieldsToMerge.contains(Field.PASSWORD_TYPE)) {
            setPasswordType(that.passwordType);
        }
        if (fieldsToMerge.contains(Field.CURRENT_USER_TOKEN)) {
            setCurrentUserToken(that.currentUserToken);
        }
        if (fieldsToMerge.contains(Field.PREVIOUS_USER_TOKEN)) {
            setPreviousUserToken(that.previousUserToken);
        }
        if (fieldsToMerge.contains(Field.USER_TOKEN_REFRESH_TIME)) {
            setUserTokenRefreshTime(that.userTokenRefreshTime);
        }
        if (fieldsToMerge.contains(Field.LAST_MODIFIED)) {
            setLastModified(that.lastModified);
        }
        return this;
    }
}

