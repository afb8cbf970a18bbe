package com.meldavik.vms.auth.ldap;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.AuthenticationException;
import com.meldavik.vms.auth.api.LdapCommunicationException;
import com.meldavik.vms.auth.api.LdapUserData;
import com.meldavik.vms.authentication.LdapAuthenticationConfig;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.SerenityEvent;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.PhoneTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityError;
import com.meldavik.vms.util.Timer;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.osgi.ConfigUtil;
import com.meldavik.vms.vxs.db.types.LdapConfigInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class LdapAuthenticationUtil {

    private static final Logger LOG = LoggerFactory.getLogger(LdapAuthenticationUtil.class);

    private static final String LDAP_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";

    private static final String SECURE_SCHEME = "ldaps";

    private static final String NON_SECURE_SCHEME = "ldap";

    private static final String[] NO_ATTRIBUTES = new String[0];

    private static final String[] USER_ATTRIBUTES_TO_SYNC = { "sAMAccountName", "givenName", "sn", "telephoneNumber", "mail",
            "homePhone", "mobile", "pager", "facsimileTelephoneNumber" };

    private static final String ALL_GROUPS_ATTRIBUTE = "allGroups";

    /**
     * Fully qualified name of the socket factory used for LDAPS connections
     */
    private static final String LDAP_SOCKET_FACTORY = LdapSSLSocketFactory.class.getCanonicalName();

    private final EventManager eventManager;

    private Timer ldapUnavailableTimer;

    private String ldapUnavailableServerUrl;

    private LdapCommunicationException ldapCommunicationException;

    private LdapAuthenticationConfig ldapAuthenticationConfig;

    @Inject
    public LdapAuthenticationUtil(final EventManager eventManager) {
        this.eventManager = eventManager;
    }

    @Activate
    public void start() {
        ldapAuthenticationConfig = ConfigUtil.readConfig(getClass().getName(),
                LdapAuthenticationConfig.class, LdapAuthenticationConfig.builder().build());
    }

    private static String getSimpleBindDn(final String userName, final LdapConfigInfo ldapConfigInfo) {
        final StringBuilder sb = new StringBuilder();
        sb.append(ldapConfigInfo.getSearchAttributes().trim());
        sb.append("=");
        sb.append(Rdn.escapeValue(userName));
        sb.append(",");
        sb.append(ldapConfigInfo.getBaseDn());
        return sb.toString();
    }

    static LdapUserData retrieveUserData(final Attributes attrs, final LdapConfigInfo ldapConfigInfo, final String userName)
            throws NamingException {
        final Attribute allGroupsAttr = attrs.get(ALL_GROUPS_ATTRIBUTE);

        final LdapName vxSiteDn = new LdapName(ldapConfigInfo.getVxSystemDn().get());
        final LdapName vxRootDn = new LdapName(ldapConfigInfo.getVxRootDn().orElse(ldapConfigInfo.getVxSystemDn().get()));

        // get roles
        final Set<String> roleNames = new HashSet<>();
        final NamingEnumeration<?> it = allGroupsAttr.getAll();
        try {
            while (it.hasMoreElements()) {
                final String attrValue = (String) it.next();
                final LdapName groupDn = new LdapName(attrValue);
                final Optional<String> roleName = getSiteRoleName(groupDn, vxRootDn, vxSiteDn);
                roleName.ifPresent(r -> roleNames.add(r));
            }
        } finally {
            close(it);
        }
        LOG.debug("LDAP roles names for user {} are {}", userName, roleNames);

        final LdapUserData.Builder builder = LdapUserData.builder().roleNames(roleNames);

        // get user data attributes
        setIfNotNull(attrs.get("givenName"), builder::firstName);
        setIfNotNull(attrs.get("sn"), builder::lastName);
        setIfNotNull(attrs.get("mail"), builder::email);

        // get phone number types
        final List<Pair<PhoneTypeEnum, String>> phones = new ArrayList<>();
        setIfNotNull(attrs.get("telephoneNumber"), p -> phones.add(Pair.of(PhoneTypeEnum.OTHER, p)));
        setIfNotNull(attrs.get("homePhone"), p -> phones.add(Pair.of(PhoneTypeEnum.HOME, p)));
        setIfNotNull(attrs.get("mobile"), p -> phones.add(Pair.of(PhoneTypeEnum.MOBILE, p)));
        setIfNotNull(attrs.get("pager"), p -> phones.add(Pair.of(PhoneTypeEnum.PAGER, p)));
        setIfNotNull(attrs.get("facsimileTelephoneNumber"), p -> phones.add(Pair.of(PhoneTypeEnum.WORK_FAX, p)));
        builder.phoneNumbers(phones);

        return builder.build();
    }

    private static void setIfNotNull(final Attribute attribute, final Consumer<String> c) throws NamingException {
        if (attribute != null) {
            c.accept((String) attribute.get());
        }
    }

    private Pair<String, Optional<Attributes>> getTwoStageBindDnAndAttributes(final String userName,
            final LdapConfigInfo ldapConfigInfo, final boolean retrieveUserAttributes, final boolean validationOnly) {
        final String searchFilter = createFilter(ldapConfigInfo.getSearchAttributes(), userName);
        final String searchDnPassword = CryptoUtil.decryptString(ldapConfigInfo.getSearchDnPassword().get());
        final String serverUrl = buildServerUri(ldapConfigInfo);
        final LdapContext ctx = bind(ldapConfigInfo.getSearchDn().get(), searchDnPassword, serverUrl,
                ldapConfigInfo.isServerTlsEnabled(), validationOnly);

        NamingEnumeration<SearchResult> namingEnumeration = null;
        try {
            final SearchControls searchControls = new SearchControls();
            searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            if (retrieveUserAttributes) {
                searchControls.setReturningAttributes(USER_ATTRIBUTES_TO_SYNC);
            } else {
                searchControls.setReturningAttributes(NO_ATTRIBUTES);
            }
            // escape the user name itself so it cannot change the structure of the filter
            String sanitizedSearchFilter = createFilter(ldapConfigInfo.getSearchAttributes(), escapeLdapSearchValues(userName));
            String sanitizedBaseDn = handleSpecialCharactersInLdapDn(ldapConfigInfo.getBaseDn());
            LOG.debug("Original Filter: ({}), Sanitized Filter({})", searchFilter, sanitizedSearchFilter);
            LOG.debug("Original DN: ({}), Sanitized DN: ({})", ldapConfigInfo.getBaseDn(), sanitizedBaseDn);
            namingEnumeration = ctx.search(sanitizedBaseDn, sanitizedSearchFilter, searchControls);

            if (!namingEnumeration.hasMore()) {
                final StringBuilder message = new StringBuilder().append("Search found nothing for ").append(searchFilter);
                LOG.warn(message.toString());
                throw new AuthenticationException(message.toString());
            }
            final SearchResult searchResult = namingEnumeration.next();
            final String userDn = searchResult.getNameInNamespace();
            LOG.debug("DN for 2nd bind : [{}]", userDn);
            final Attributes attrs = searchResult.getAttributes();
            if (retrieveUserAttributes) {
                addAllGroups(ctx, ldapConfigInfo, userDn, attrs);
            }
            return Pair.of(userDn, Optional.ofNullable(attrs));
        } catch (final NamingException ex) {
            LOG.warn("A problem occured during search", ex);
            throw new AuthenticationException(ex.getMessage());
        } finally {
            if (namingEnumeration != null) {
                close(namingEnumeration);
            }
            close(ctx);
        }
    }

    /**
     * Connect to an LDAP server using the provided dn, password, and LDAP server uri.
     */
    private LdapContext bind(final String dn, final String password, final String serverUrl, final boolean isSslEnabled,
            final boolean validationOnly) {
        if (ldapUnavailableTimer != null && serverUrl.equals(ldapUnavailableServerUrl) && !validationOnly) {
            synchronized (this) {
                if (ldapUnavailableTimer != null && !ldapUnavailableTimer.hasExpired()
                        && serverUrl.equals(ldapUnavailableServerUrl)) {
                    // Fail early if LDAP is already unavailable
                    throw ldapCommunicationException;
                }

                // Clean up the existing timer and message if it had expired
                ldapUnavailableTimer = null;
                ldapUnavailableServerUrl = null;
                ldapCommunicationException = null;
            }
        }

        if (Strings.isNullOrEmpty(password)) {
            throw new AuthenticationException("Password is required");
        }

        final Properties env = new Properties();

        if (isSslEnabled) {
            env.put(Context.SECURITY_PROTOCOL, "ssl");
            env.put("java.naming.ldap.factory.socket", LDAP_SOCKET_FACTORY);
        }

        env.put("com.sun.jndi.ldap.connect.timeout",
                String.valueOf(ldapAuthenticationConfig.getLdapServerConnectTimeoutMs()));
        env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(ldapAuthenticationConfig.getLdapServerReadTimeoutMs()));
        env.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_CONTEXT_FACTORY);
        env.put(Context.REFERRAL, "follow");
        env.put(Context.PROVIDER_URL, serverUrl.trim());
        env.put(Context.SECURITY_PRINCIPAL, dn.trim());
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_CREDENTIALS, password);

        Exception communicationException = null;
        for (int i = 0; i < ldapAuthenticationConfig.getLdapServerMaxRetries(); i++) {
            try {
                return new InitialLdapContext(env, null);
            } catch (final CommunicationException ex) {
                LOG.warn("Could not connect to LDAP URI : [{}]", serverUrl);
                communicationException = ex;
            } catch (final NamingException ex) {
                // if it is a timeout exception retry again as there a chance it can succeed next time
                if (!ex.getMessage().contains("timed out")) {
                    throw new AuthenticationException(ex.getMessage());
                }
                LOG.warn("Timeout occured while reading from : [{}]", serverUrl);
                communicationException = ex;
            }
        }

        // handle a case when we could not connect to LDAP
        LOG.warn("Exceeded bind retries to : [{}] ", serverUrl);

        if (validationOnly) {
            throw new LdapCommunicationException("Server unreachable", communicationException);
        }

        synchronized (this) {
            if (ldapUnavailableTimer == null || !serverUrl.equals(ldapUnavailableServerUrl)) {
                // Allow only 1 retry cycle per back off period; other concurrent requests will just fail immediately
                ldapUnavailableServerUrl = serverUrl;
                ldapUnavailableTimer = Timer.createStarted(ldapAuthenticationConfig.getLdapUnavailableBackoffSeconds(),
                        TimeUnit.SECONDS);
                ldapCommunicationException = new LdapCommunicationException("Server unreachable", communicationException);

                sendLdapFaultEvent(ldapCommunicationException);
            }
            throw ldapCommunicationException;
        }
    }

    private void sendLdapFaultEvent(final LdapCommunicationException ex) {
        final SerenityEvent ldapFault = SerenityEvent.builder().situation(InternalSituationTypeEnum.SYSTEM_LDAP_FAULT)
                .addProperties(EventPropertyKey.FAULT_CODE, ex.getMessage())
                .addProperties(EventPropertyKey.FAULT_DATA, ex.toString()).build();

        eventManager.addEvent(EventTopicEnum.INTERNAL_SERENITY, ldapFault);
    }

    private static String buildServerUri(final LdapConfigInfo ldapConfigInfo) {
        final UriBuilder uriBuilder = UriBuilder.fromPath("")
                .host(ldapConfigInfo.getServerName())
                .port(ldapConfigInfo.getServerPort());
        if (ldapConfigInfo.isServerTlsEnabled()) {
            uriBuilder.scheme(SECURE_SCHEME);
        } else {
            uriBuilder.scheme(NON_SECURE_SCHEME);
        }

        return uriBuilder.toString();
    }

    public static void close(final DirContext ctx) {
        try {
            if (ctx != null) {
                ctx.close();
            }
        } catch (final NamingException ex) {
            LOG.warn("Unable to close context", ex);
        }
    }

    private static void close(final NamingEnumeration<?> namingEnumeration) {
        try {
            namingEnumeration.close();
        } catch (final NamingException ex) {
            LOG.warn("Unable to close naming enumeration", ex);
        }
    }

    private static Optional<String> getSiteRoleName(final LdapName groupDn, final LdapName vxBaseDn, final LdapName siteDn)
            throws InvalidNameException {
        final Rdn groupCn = groupDn.getRdn(groupDn.size() - 1);

        if (!groupCn.getType().equalsIgnoreCase("CN")) {
            LOG.debug("not a CN {}", groupDn);
            return Optional.empty();
        }

        if (!groupDn.startsWith(vxBaseDn)) {
            // not a group under a VX base dn structure
            LOG.debug("not a VX group {}", groupDn);
            return Optional.empty();
        }

        if (!siteDn.startsWith(groupDn.getPrefix(groupDn.size() - 1))) {
            LOG.debug("not on site path {}", groupDn);
            return Optional.empty();
        }
        LOG.debug("group {}", groupCn.getValue());
        return Optional.of((String) groupCn.getValue());
    }

    /**
     * Authenticates the user based on the provided configuration.
     *
     * @param userName
     *            the username to authenticate
     * @param userPassword
     *            the password to use to authenticate
     * @param ldapConfigInfo
     *            the ldap configuration to validate against
     * @return The user data retrieved from the LDAP server.
     */
    public Optional<LdapUserData> authenticateAndRetrieveUserData(final String userName, final String userPassword,
            final LdapConfigInfo ldapConfigInfo, final boolean authenticate, final boolean retrieveUserData) {
        final Optional<LdapUserData> result = authenticateAndRetrieveUserDataInternal(userName, userPassword, ldapConfigInfo,
                authenticate, retrieveUserData, false);
        if (retrieveUserData && result.map(r -> r.getRoleNames().isEmpty()).orElse(false)) {
            throw new AuthenticationException("No roles");
        }
        return result;
    }

    private Optional<LdapUserData> authenticateAndRetrieveUserDataInternal(final String userName,
            final String userPassword, final LdapConfigInfo ldapConfigInfo, final boolean authenticate,
            final boolean retrieveUserData, final boolean validationOnly) {
        final Optional<Attributes> attrsOpt;
        if (!ldapConfigInfo.isTwoStageBinding()) {
            attrsOpt = authenticateAndRetrieveUserAttributesSimpleBind(userName, userPassword, ldapConfigInfo, authenticate,
                    retrieveUserData, validationOnly);
        } else {
            attrsOpt = authenticateAndRetrieveUserAttributesTwoStageBind(userName, userPassword, ldapConfigInfo, authenticate,
                    retrieveUserData, validationOnly);
        }

        if (retrieveUserData) {
            try {
                return Optional.of(retrieveUserData(attrsOpt.get(), ldapConfigInfo, userName));
            } catch (final NamingException ex) {
                LOG.warn("Failed to retrieve user data from LDAP", ex);
            }
        }
        return Optional.empty();
    }

    private Optional<Attributes> authenticateAndRetrieveUserAttributesSimpleBind(final String userName,
            final String userPassword, final LdapConfigInfo ldapConfigInfo, final boolean authenticate,
            final boolean retrieveUserData, final boolean validationOnly) {
        if (authenticate) {
            final String userDn = getSimpleBindDn(userName, ldapConfigInfo);
            LdapContext ctx = bind(userDn, userPassword, buildServerUri(ldapConfigInfo), ldapConfigInfo.isServerTlsEnabled(), validationOnly);
            try {
                if (retrieveUserData) {
                    final Attributes attrs = ctx.getAttributes(userDn, USER_ATTRIBUTES_TO_SYNC);
                    close(ctx);
                    ctx = null;

                    // need to re-bind as the superuser to get all the groups
                    final String searchDnPassword = CryptoUtil.decryptString(ldapConfigInfo.getSearchDnPassword().get());
                    final String serverUrl = buildServerUri(ldapConfigInfo);
                    ctx = bind(ldapConfigInfo.getSearchDn().get(), searchDnPassword, serverUrl, ldapConfigInfo.isServerTlsEnabled(), validationOnly);
                    addAllGroups(ctx, ldapConfigInfo, userDn, attrs);
                    return Optional.of(attrs);
                } else {
                    return Optional.empty();
                }
            } catch (final NamingException ex) {
                LOG.warn("A problem occured while retrieving user attributes", ex);
                throw new AuthenticationException(ex.getMessage());
            } finally {
                close(ctx);
            }
        } else {

            return getTwoStageBindDnAndAttributes(userName, ldapConfigInfo, retrieveUserData, validationOnly).getRight();
        }

    }

    private Optional<Attributes> authenticateAndRetrieveUserAttributesTwoStageBind(final String userName,
            final String userPassword, final LdapConfigInfo ldapConfigInfo, final boolean authenticate,
            final boolean retrieveUserData, final boolean validationOnly) {
        final Pair<String, Optional<Attributes>> userDnAndAttrs = getTwoStageBindDnAndAttributes(userName, ldapConfigInfo,
                retrieveUserData, validationOnly);

        if (authenticate) {
            close(bind(userDnAndAttrs.getLeft(), userPassword, buildServerUri(ldapConfigInfo), ldapConfigInfo.isServerTlsEnabled(), validationOnly));
        }

        return userDnAndAttrs.getRight();
    }

    /**
     * Validates the LDAP configuration. If provided with a user name and password, this method will perform authentication.
     * @param userName
     *            the username to use to test authentication
     * @param userPassword
     *            the password to use to test authentication
     * @param ldapConfigInfo
     *            the ldap configuration to validate against
     * @return If an error occurs during validation, return the error information. Otherwise return an empty Optional.
     */
    public Optional<SerenityError> validateConfiguration(final Optional<String> userName, final Optional<String> userPassword, final LdapConfigInfo ldapConfigInfo) {
        Optional<SerenityError> errorOpt = validateBaseConfiguration(ldapConfigInfo);
        if (errorOpt.isPresent()) {
            return errorOpt;
        }

        // Validate search DN and password
        final boolean validateSearchDn = ldapConfigInfo.isTwoStageBinding() || ldapConfigInfo.isLdapUsersAndRoles();

        // Validate system DN and root DN
        final boolean validateSystemAndRootDn = ldapConfigInfo.isLdapUsersAndRoles();

        errorOpt = commonValidation(ldapConfigInfo, validateSearchDn, validateSystemAndRootDn);
        if (errorOpt.isPresent()) {
            return errorOpt;
        }

        // If we have provided a user name and password, perform user authentication
        if (userName.isPresent() && userPassword.isPresent()) {
            try {
                final Optional<LdapUserData> ldapUserData = authenticateAndRetrieveUserDataInternal(
                        userName.get(), userPassword.get(), ldapConfigInfo, true, ldapConfigInfo.isLdapUsersAndRoles(), true);

                // When LDAP manages users and roles, the user must also have at least one role.
                if (ldapConfigInfo.isLdapUsersAndRoles() && ldapUserData.get().getRoleNames().isEmpty()) {
                    return Optional.of(SerenityError.builder()
                            .code(SerenityCode.LDAP_NO_USER_ROLES)
                            .message("No roles retrieved for this LDAP user")
                            .build());
                }
            } catch (final AuthenticationException e) {
                return Optional.of(SerenityError.builder()
                        .code(SerenityCode.UNAUTHENTICATED)
                        .message("Cannot authenticate as user [" + userName.get() +"]")
                        .build());
            } catch (final LdapCommunicationException e) {
                return Optional.of(SerenityError.builder()
                        .code(SerenityCode.LDAP_UNAVAILABLE)
                        .message("LDAP is unavailable")
                        .build());
            }
        }

        return Optional.empty();
    }

    private Optional<SerenityError> validateBaseConfiguration(final LdapConfigInfo ldapConfigInfo) {
        // Validate Base DN
        if (ldapConfigInfo.getBaseDn().isEmpty()) {
           return Optional.of(
                   SerenityError.builder()
                   .code(SerenityCode.INVALID_VALUE)
                   .field("base_dn")
                   .message("Base DN is required")
                   .build()
                   );
        }

        if (ldapConfigInfo.getServerName().isEmpty()) {
            return Optional.of(
                    SerenityError.builder()
                    .code(SerenityCode.INVALID_VALUE)
                    .field("server_name")
                    .message("LDAP Server is required")
                    .build()
                    );
        }

        if (ldapConfigInfo.getSearchAttributes().isEmpty()) {
            return Optional.of(
                    SerenityError.builder()
                    .code(SerenityCode.INVALID_VALUE)
                    .field("search_attributes")
                    .message("Search Attributes is required")
                    .build()
                    );
        }
        return Optional.empty();
    }

    public Optional<SerenityError>  commonValidation(final LdapConfigInfo ldapConfigInfo, boolean validateSearchDn, boolean validateSystemAndRootDn) {
        LdapContext ctx = null;

        try {
            if (validateSearchDn) {
                // Validate Search DN and password
                if (Strings.isNullOrEmpty(ldapConfigInfo.getSearchDn().orElse(null))) {
                    return Optional.of(
                            SerenityError.builder()
                            .code(SerenityCode.INVALID_VALUE)
                            .field("search_dn")
                            .message("Superuser DN is required")
                            .build()
                            );
                }
                final String searchDnPassword =
                        Strings.isNullOrEmpty(ldapConfigInfo.getSearchDnPassword().orElse(null)) ?
                                null
                                : CryptoUtil.decryptString(ldapConfigInfo.getSearchDnPassword().get());

                if (Strings.isNullOrEmpty(searchDnPassword)) {
                    return Optional.of(
                            SerenityError.builder()
                            .code(SerenityCode.INVALID_VALUE)
                            .field("search_dn_password")
                            .message("Superuser password is required")
                            .build()
                            );
                }

                ctx = bind(ldapConfigInfo.getSearchDn().get(),
                        searchDnPassword, buildServerUri(ldapConfigInfo), ldapConfigInfo.isServerTlsEnabled(), true);
            }

            // Validate system DN and root DN
            if (validateSystemAndRootDn) {

                if (!ldapConfigInfo.getVxSystemDn().isPresent()) {
                    return Optional.of(
                            SerenityError.builder()
                            .code(SerenityCode.INVALID_VALUE)
                            .field("vx_system_dn")
                            .message("System DN is required")
                            .build()
                            );
                }

                // Validate system DN
                if (!entryExists(ctx, ldapConfigInfo.getVxSystemDn().get())) {
                    return Optional.of(
                            SerenityError.builder()
                            .code(SerenityCode.LDAP_SYSTEM_DN_DOES_NOT_EXIST)
                            .field("vx_system_dn")
                            .message("VX system DN entry does not exist in LDAP")
                            .build()
                            );
                }

                // Validate that the system DN lies under the root DN
                if (ldapConfigInfo.getVxRootDn().isPresent()) {
                    LdapName vxSystemDn;
                    try {
                        vxSystemDn = new LdapName(ldapConfigInfo.getVxSystemDn().get());
                    } catch(final InvalidNameException ex) {
                        return Optional.of(
                                SerenityError.builder()
                                .code(SerenityCode.INVALID_VALUE)
                                .field("vx_system_dn")
                                .message("Invalid value for system DN")
                                .build()
                                );
                    }
                    LdapName vxRootDn;
                    try {
                        vxRootDn = new LdapName(ldapConfigInfo.getVxRootDn().get());
                    } catch(final InvalidNameException ex) {
                        return Optional.of(
                                SerenityError.builder()
                                .code(SerenityCode.INVALID_VALUE)
                                .field("vx_root_dn")
                                .message("Invalid value for root DN")
                                .build()
                                );
                    }
                    if (!vxSystemDn.startsWith(vxRootDn)) {
                        return Optional.of(
                                SerenityError.builder()
                                .code(SerenityCode.LDAP_SYSTEM_DN_MUST_START_WITH_ROOT_DN)
                                .message("VX system DN must start with VX root DN")
                                .build()
                                );
                    }
                }
            }

        } catch (final AuthenticationException e) {
            return Optional.of(
                    SerenityError.builder()
                    .code(SerenityCode.LDAP_SUPERUSER_UNAUTHENTICATED)
                    .message("Cannot authenticate as superuser")
                    .build()
                    );
        } catch (final LdapCommunicationException e) {
            return Optional.of(
                    SerenityError.builder()
                    .code(SerenityCode.LDAP_UNAVAILABLE)
                    .message("LDAP is unavailable")
                    .build());
        } finally {
            close(ctx);
        }
        return Optional.empty();
    }

    static String createFilter(final String csAttrs, final String userName) {
        final String[] searchAttrs = csAttrs.split(",");
        final boolean isMultiAttr = searchAttrs.length > 1;
        final StringBuilder searchFilter = new StringBuilder();

        // single attribute: x=test, several attributes: (|(x=test)(y=test))
        if (isMultiAttr) {
            searchFilter.append("(|");
        }

        for (final String searchAttr : searchAttrs) {
            if (isMultiAttr) {
                searchFilter.append("(");
            }
            searchFilter.append(searchAttr.trim());
            searchFilter.append("=");
            searchFilter.append(userName);
            if (isMultiAttr) {
                searchFilter.append(")");
            }
        }
        if (isMultiAttr) {
            searchFilter.append(")");
        }

        return searchFilter.toString();
    }

    private static void addAllGroups(final LdapContext ctx, final LdapConfigInfo ldapConfigInfo, final String userDn, final Attributes attrs) throws NamingException {
        // If this is an Active Directory, sAMAccountName will be valued. If this is a
        // generic LDAP, it will be null, in which case we will use the method of iteratively
        // looping through the DN information to get the all groups.
        // For AD, the list of groups is obtained via the matching rule in chain extension.

        if (attrs.get("sAMAccountName") != null) {
            try {
                attrs.put(findAllGroupsUsingMSExtension(ctx, ldapConfigInfo, userDn));
                return;
            } catch (final Exception ex) {
                // If there is an exception attempting to use the MS extension for the LDAP string, fall back on the
                // "traditional" LDAP method using multiple searches.
                LOG.warn("Could not find all groups for user using MS extension", ex);
            }
        }

        // Supports group hierarchies
        attrs.put(findAllGroupsUsingQueries(ctx, userDn));
    }

    @VisibleForTesting
    static Attribute findAllGroupsUsingMSExtension(final LdapContext ctx,
            final LdapConfigInfo ldapConfigInfo, final String userDn) throws NamingException {
        final Attribute result = new BasicAttribute(ALL_GROUPS_ATTRIBUTE);

        final SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        searchControls.setReturningAttributes(NO_ATTRIBUTES);

        // Sanitize & Build params for search
        final String searchRoot = ldapConfigInfo.getVxRootDn().orElse(ldapConfigInfo.getVxSystemDn().get());
        String sanitizedSearchRoot = handleSpecialCharactersInLdapDn(searchRoot);
        LOG.debug("Original Search Root: {}, Sanitized SearchRoot {}", searchRoot, sanitizedSearchRoot);
        String filterUrl = "member:1.2.840.113556.1.4.1941:=";
        String filterArgs = escapeLdapSearchValues(userDn);
        String filterCombined = filterUrl + filterArgs;

        NamingEnumeration<SearchResult> namingEnumeration = ctx.search(sanitizedSearchRoot, filterCombined, searchControls);

        try {
            while (namingEnumeration.hasMoreElements()) {
                final SearchResult searchResult = namingEnumeration.next();
                final String dn = searchResult.getNameInNamespace();
                result.add(dn);
            }
        } finally {
            close(namingEnumeration);
        }
        return result;
    }

    /*
     * There are no standardized rules for escaping special characters in an LDAP user filter name. This method is a heuristic
     * to attempt to find the right content to escape, descending into nested groups such as (|(x=test)(&(a=1)(b=4))).
     */

    @VisibleForTesting
    protected static String handleSpecialCharactersInLdapFilter(final String filter) {
        final StringBuilder result = new StringBuilder();
        int i = 0;
        while (i < filter.length()) {
            char c = filter.charAt(i);
            if (c != '(') {
                result.append(c);
                i++;
                continue;
            }

            //We met a '('... now look for its partner ')'
            int paren = findDelimiterParentheses(filter, i);
            if (paren == -1) {
                throw new IllegalArgumentException("Parentheses do not match in filter");
            }

            String inner = filter.substring(i + 1, paren);

            //& | ! can only appear in a nested group, if found escape one level down
            if (inner.startsWith("&") || inner.startsWith("|") || inner.startsWith("!")) {
                result.append('(');
                result.append(inner.charAt(0));

                int j = i + 2;
                while (j < paren) {
                    if (filter.charAt(j) != '(') {
                        j++;
                        continue;
                    }
                    int subCloseParen = findDelimiterParentheses(filter, j);
                    result.append(handleSpecialCharactersInLdapFilter(filter.substring(j, subCloseParen + 1)));
                    j = subCloseParen + 1;
                }
                result.append(')');
            } else {
                //normal string between parentheses, find first '=' and escape substring afterwards
                int equalIndex = inner.indexOf('=');
                if (equalIndex != -1) {
                    String key = inner.substring(0, equalIndex + 1);
                    String value = inner.substring(equalIndex + 1);
                    result.append('(').append(key).append(escapeLdapSearchValues(value)).append(')');
                } else {
                    result.append('(').append(inner).append(')');
                }
            }

            //move on
            i = paren + 1;
        }
        return result.toString();
    }
    /**
     * Escape characters reserved by the search filter.
     *
     * @param ldapString A string with possible special characters
     * @return A string that escaped all LDAP special characters
     */
    private static String escapeLdapSearchValues(final String ldapString) {
        StringBuilder sanitizedString = new StringBuilder();
        for(char c : ldapString.toCharArray()){
            switch(c) {
            case '\\' : sanitizedString.append("\\5c"); break;
            case '*' : sanitizedString.append("\\2a"); break;
            case '(' : sanitizedString.append("\\28"); break;
            case ')' : sanitizedString.append("\\29"); break;
            case '/' : sanitizedString.append("\\2f"); break;
            case '\u0000' : sanitizedString.append("\\00"); break;

            default: sanitizedString.append(c);
            }
        }
        return sanitizedString.toString();
    }

    private static int findDelimiterParentheses(String filter, int start) {
        int depth = 0;
        for (int i = start; i < filter.length(); i++) {
            if (filter.charAt(i) == '(') {
                depth++;
            } else if (filter.charAt(i) == ')') {
                depth--;
            }

            if (depth == 0) {
                return i;
            }
        }
        return -1;
    }

    private static final Set<String> DN_ATTRIBUTES = new HashSet<>(Arrays.asList("DC", "CN", "OU", "O", "STREET", "L", "ST", "C", "UID"));

    @VisibleForTesting
    protected static String handleSpecialCharactersInLdapDn(String dn) {
        StringBuilder sanitizedString = new StringBuilder();
        String[] parts = dn.split(",");
        for(int i = 0; i < parts.length; i ++){
            boolean isLastString = (i == parts.length - 1);
            boolean isDelimiter = false;
            for (String attribute : DN_ATTRIBUTES){
                if (!isLastString && parts[i+1].toUpperCase().startsWith(attribute + "=")) {
                    isDelimiter = true;
                }
            }

            for(char cur : parts[i].toCharArray()){
                switch(cur) {
                case ' ' : {
                    if (sanitizedString.length() == 0 || dn.endsWith(" ")) {
                        sanitizedString.append("\\ ");
                    } else {
                        sanitizedString.append(cur);
                    }
                    break;
                }
                case '#' :
                    if (sanitizedString.length() == 0) {
                        sanitizedString.append("\\#");
                        break;
                    }
                default: sanitizedString.append(cur); break;
                case '+' : sanitizedString.append("\\+"); break;
                case '"' : sanitizedString.append("\\\""); break;
                case '\\' : sanitizedString.append("\\\\"); break;
                case '<' : sanitizedString.append("\\<"); break;
                case '>' : sanitizedString.append("\\>"); break;
                case ';' : sanitizedString.append("\\;"); break;
                }
            }
            if (!isLastString){
                sanitizedString.append(isDelimiter ? ',' : "\\,");
            }
        }

        return sanitizedString.toString();
    }

    public LdapContext bindAsSuperuser(final LdapConfigInfo ldapConfigInfo) {
        final String searchDnPassword = CryptoUtil.decryptString(ldapConfigInfo.getSearchDnPassword().get());
        return bind(ldapConfigInfo.getSearchDn().get(), searchDnPassword,
                buildServerUri(ldapConfigInfo), ldapConfigInfo.isServerTlsEnabled(), false);
    }

    public boolean entryExists(final LdapContext ctx, final String ouDn) {
        NamingEnumeration<SearchResult> namingEnumeration = null;
        try {
            final SearchControls searchControls = new SearchControls();
            searchControls.setSearchScope(SearchControls.OBJECT_SCOPE);
            searchControls.setReturningAttributes(NO_ATTRIBUTES);
            String sanitizedOuDn = handleSpecialCharactersInLdapDn(ouDn);
            LOG.debug("Original OuDN: ({}), Sanitized OuDn({})", ouDn, sanitizedOuDn);
            namingEnumeration = ctx.search(sanitizedOuDn, "objectClass=*", searchControls);
            return namingEnumeration.hasMoreElements();
        } catch (final NamingException ex) {
            return false;
        } finally {
            if (namingEnumeration != null) {
                close(namingEnumeration);
            }
        }
    }

    private static Attribute findAllGroupsUsingQueries(final LdapContext ctx, final String userDn) throws NamingException {
        final Attribute result = new BasicAttribute(ALL_GROUPS_ATTRIBUTE);

        final SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        searchControls.setReturningAttributes(NO_ATTRIBUTES);

        // Build params for search
        final String searchRoot = "";

        final Set<String> dnsToResolve = new HashSet<>();
        final Set<String> dnsResolved = new HashSet<>();
        dnsToResolve.add(userDn);

        while (!dnsToResolve.isEmpty()) {
            // Create the GROUP filter.
            final String filter;

            if (dnsToResolve.size() == 1) {
                filter = "(member=" + dnsToResolve.iterator().next() + ")";
            } else {
                final StringBuilder sb = new StringBuilder();
                sb.append("(|");
                dnsToResolve.forEach(dn -> sb.append("(member=" + dn +")"));
                sb.append(")");
                filter = sb.toString();
            }
            String sanitizedFilter = handleSpecialCharactersInLdapFilter(filter);

            dnsResolved.addAll(dnsToResolve);
            dnsToResolve.clear();
            final NamingEnumeration<SearchResult> namingEnumeration = ctx.search(searchRoot, sanitizedFilter, searchControls);

            try {
                // TODO: should there be a limit to the number of groups that we try to find for links per user?
                while (namingEnumeration.hasMoreElements()) {
                    final SearchResult searchResult = namingEnumeration.next();
                    final String dn = searchResult.getNameInNamespace();
                    if (dnsResolved.contains(dn)) {
                        continue;
                    }

                    result.add(dn);
                    dnsToResolve.add(dn);
                }
            } finally {
                close(namingEnumeration);
            }
        }
        return result;
    }
}
