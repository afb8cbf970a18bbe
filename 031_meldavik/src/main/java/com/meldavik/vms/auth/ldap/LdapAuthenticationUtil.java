/*
 * Authenticates a user against an LDAP directory through JNDI and can also collect the user's
 * profile attributes and role names. authenticateAndRetrieveUserData chooses between two modes.
 * Simple bind composes the user DN from configuration. Two-stage bind first searches for the DN
 * while bound as a superuser, then checks the password with a second bind. Every connection goes
 * through bind, which repeats timed-out attempts and raises fault events that share one static
 * timer. Group DNs are stored in the user's Attributes under a synthetic allGroups attribute,
 * which retrieveUserData reduces to role names; validateConfiguration checks settings and runs a
 * trial login through the same path.
 */
package com.meldavik.vms.auth.ldap;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.LdapUserData;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.SerenityEvent;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.PhoneTypeEnum;
import com.meldavik.vms.util.Timer;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.vxs.db.types.LdapConfigInfo;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.naming.AuthenticationException;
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

/**
 * Only the injected EventManager is instance state. Each method opens its own directory contexts
 * and enumerations and closes them in finally blocks or right after use.
 */
@Component
public class LdapAuthenticationUtil {

    private static final Logger LOG = LoggerFactory.getLogger(LdapAuthenticationUtil.class);

    /**
     * Static, so every instance shares the one-minute gate that sendLdapFaultEvent checks before
     * raising an event.
     */
    private static final Timer EVENT_TIMER = Timer.createExpired(1, TimeUnit.MINUTES);
    /**
     * Total number of attempts bind makes when each one times out; three timeouts in a row end in
     * a "Server unreachable" failure.
     */
    private static final int LDAP_SERVER_MAX_RETRIES = 3;
    /**
     * Kept as strings because they go into the JNDI environment Properties, where the JDK LDAP
     * provider reads these timeouts as millisecond strings.
     */
    private static final String LDAP_SERVER_CONNECT_TIMEOUT_MS = "1000";
    private static final String LDAP_SERVER_READ_TIMEOUT_MS = "3000";
    private static final String LDAP_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
    private static final String SECURE_SCHEME = "ldaps";
    private static final String NON_SECURE_SCHEME = "ldap";
    /**
     * An empty array makes a search return entry names with no attributes, whereas null in
     * SearchControls would request every attribute.
     */
    private static final String [] NO_ATTRIBUTES = new String []{};
    /**
     * Fetched for synchronization and read back by retrieveUserData; addAllGroups also uses the
     * presence of sAMAccountName to decide whether to try the extension search first.
     */
    private static final String [] USER_ATTRIBUTES_TO_SYNC = new String [] { "sAMAccountName", "givenName", "sn",
            "telephoneNumber", "mail", "homePhone", "mobile", "pager",
            "facsimileTelephoneNumber"};
    /**
     * Not a server attribute. addAllGroups creates it in the user's Attributes to hold group DNs,
     * and retrieveUserData reads it back.
     */
    private static final String ALL_GROUPS_ATTRIBUTE = "allGroups";
    private static final String LDAP_SOCKET_FACTORY = LdapSSLSocketFactory.class.getCanonicalName();

    /**
     * Set by method injection and used only by sendLdapFaultEvent, so it must be bound before any
     * bind fails.
     */
    private EventManager eventManager;

    @Inject
    public void bindEventManager(EventManager eventManager) {
        this.eventManager = eventManager;
    }

    /**
     * Composes "<searchAttributes>=<escaped user>,<baseDn>". For example, attribute "uid", user
     * "a,b" and base "dc=ex" give "uid=a\,b,dc=ex". Rdn.escapeValue keeps commas or plus signs in
     * the user name from changing the DN's structure.
     */
    private static String getSimpleBindDn(String userName, LdapConfigInfo ldapConfigInfo) {
        StringBuilder sb = new StringBuilder();

        // searchAttributes
        sb.append(ldapConfigInfo.getSearchAttributes().trim());

        // =
        sb.append("=");

        // userName
        sb.append(Rdn.escapeValue(userName));

        // ,
        sb.append(",");

        // baseDn
        sb.append(ldapConfigInfo.getBaseDn());

        return sb.toString();
    }

    /**
     * Builds LdapUserData from the attributes gathered during authentication. It throws
     * AuthenticationException when allGroups is absent or when no group DN maps to a role, so no
     * user data is built without roles. The root DN falls back to the system DN when it is not
     * configured.
     */
    static LdapUserData retrieveUserData(Attributes attrs,
            LdapConfigInfo ldapConfigInfo, String userName) throws NamingException {
        // Extract roleNames
        Attribute allGroupsAttr = attrs.get(ALL_GROUPS_ATTRIBUTE);
        if (allGroupsAttr == null) {
            throw new AuthenticationException("no roles");
        }
        // get() requires a configured VX system DN, which validateConfiguration demands whenever
        // users-and-roles mode is on.
        LdapName vxSiteDn = new LdapName(ldapConfigInfo.getVxSystemDn().get());
        LdapName vxRootDn = new LdapName(ldapConfigInfo.getVxRootDn()
                .orElse(ldapConfigInfo.getVxSystemDn().get()));
        // A set, so a role name reached through several groups with the same CN is kept once.
        Set<String> roleNames = new HashSet<>();
        NamingEnumeration<?> it = allGroupsAttr.getAll();
        try {
            while (it.hasMoreElements()) {
                String attrValue = (String) it.next();
                LdapName groupDn = new LdapName(attrValue);
                Optional<String> roleName = getSiteRoleName(groupDn, vxRootDn, vxSiteDn);
                roleName.ifPresent(r -> roleNames.add(r));
            }
        } finally {
            // Closed in finally so the enumeration is released even when a value is not a valid DN
            // and LdapName throws.
            close(it);
        }
        // Reached when allGroups exists but none of its groups lies on the path between the root
        // DN and the site DN.
        if (roleNames.isEmpty()) {
            throw new AuthenticationException("no roles");
        }
        LOG.debug("LDAP roles names for user {} are {}", userName, roleNames);

        // Extract user info
        LdapUserData.Builder builder = LdapUserData.builder()
                .roleNames(roleNames);
        // Each setIfNotNull copies only the first value of a multi-valued attribute; an absent
        // attribute leaves that builder field unset.
        setIfNotNull(attrs.get("givenName"), builder::firstName);
        setIfNotNull(attrs.get("sn"), builder::lastName);
        setIfNotNull(attrs.get("mail"), builder::email);
        // Phones are added in the fixed order OTHER, HOME, MOBILE, PAGER, WORK_FAX, at most one of
        // each, and the list stays empty when none are present.
        List<Pair<PhoneTypeEnum, String>> phones = new ArrayList<>();
        setIfNotNull(attrs.get("telephoneNumber"), p -> phones.add(Pair.of(PhoneTypeEnum.OTHER, p)));
        setIfNotNull(attrs.get("homePhone"), p -> phones.add(Pair.of(PhoneTypeEnum.HOME, p)));
        setIfNotNull(attrs.get("mobile"), p -> phones.add(Pair.of(PhoneTypeEnum.MOBILE, p)));
        setIfNotNull(attrs.get("pager"), p -> phones.add(Pair.of(PhoneTypeEnum.PAGER, p)));
        setIfNotNull(attrs.get("facsimileTelephoneNumber"), p -> phones.add(Pair.of(PhoneTypeEnum.WORK_FAX, p)));
        builder.phoneNumbers(phones);
        return builder.build();
    }

    private static void setIfNotNull(Attribute attribute, Consumer<String> c) throws NamingException {
        // Retrieve values only if not null
        if (attribute != null) {
            // Attribute.get() returns the first value, and the cast expects a string-valued
            // attribute.
            c.accept((String)attribute.get());
        }
    }

    //
    // Searches for the user's DN (and optionally attributes and groups).
    //
    // This search is done using the superuser bind dn
    //
    private Pair<String, Optional<Attributes>> getTwoStageBindDnAndAttributes(String userName,
            LdapConfigInfo ldapConfigInfo, boolean retrieveUserAttributes)
            throws AuthenticationException {

        // Produces an OR filter over every configured search attribute, so the user can be matched
        // by any of them.
        String searchFilter = createFilter(ldapConfigInfo.getSearchAttributes(), userName);
        // get() assumes a stored superuser password, which validateConfiguration requires for
        // two-stage binding and for users-and-roles mode.
        String searchDnPassword = CryptoUtil.decryptString(ldapConfigInfo.getSearchDnPassword().get());

        String serverUrl = buildServerUri(ldapConfigInfo);
        // Bound before the try block: if bind throws, there is no context to close, and from here
        // on the finally block owns the context.
        LdapContext ctx = bind(ldapConfigInfo.getSearchDn().get(), searchDnPassword, serverUrl, ldapConfigInfo.isServerTlsEnabled());
        NamingEnumeration<SearchResult> namingEnumeration = null;
        try {
            SearchControls searchControls = new SearchControls();
            searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // Without attribute retrieval the search returns names only, because just the DN is
            // needed for the second bind.
            if (retrieveUserAttributes) {
                searchControls.setReturningAttributes(USER_ATTRIBUTES_TO_SYNC);
            } else {
                searchControls.setReturningAttributes(NO_ATTRIBUTES);
            }
            namingEnumeration = ctx.search(ldapConfigInfo.getBaseDn(), searchFilter, searchControls);

            // Zero matches fail the login. When several entries match, only the first one returned
            // is used.
            if (!namingEnumeration.hasMore()) {
                StringBuilder message = new StringBuilder()
                        .append("Search found nothing for ")
                        .append(searchFilter);
                LOG.warn(message.toString());
                throw new AuthenticationException(message.toString());
            }

            SearchResult searchResult = namingEnumeration.next();

            String userDn = searchResult.getNameInNamespace();
            LOG.debug("DN for 2nd bind : [{}]", userDn);
            // Empty when NO_ATTRIBUTES was requested; it gains allGroups below only when
            // attributes were asked for.
            Attributes attrs = searchResult.getAttributes();

            // If necessary, extract user groups
            if (retrieveUserAttributes) {
                // Group lookup reuses the superuser context, so it must run before the finally
                // block closes that context.
                addAllGroups(ctx, ldapConfigInfo, userDn, attrs);
            }

            return Pair.of(userDn, Optional.ofNullable(attrs));
        } catch (NamingException ex) {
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
     * Opens a context authenticated by simple bind; the caller owns the returned context and must
     * close it.
     */
    private LdapContext bind(String dn, String password, String serverUrl, boolean isSslEnabled) throws AuthenticationException {
        // Rejected before connecting, because a simple bind with an empty password is an
        // unauthenticated bind that a server may accept without checking any credentials.
        if (Strings.isNullOrEmpty(password)) {
            throw new AuthenticationException("Password is required");
        }
        //Set the properties
        Properties env = new Properties();

        /*
         * If SSL/TLS is enabled then we will set the certificates that are
         * setup on the client to validate against the server trusted
         * certificates.
         */
         if (isSslEnabled) {
             // With TLS, the provider uses the LdapSSLSocketFactory class for its connections
             // instead of a default socket.
             env.put(Context.SECURITY_PROTOCOL, "ssl");
             env.put("java.naming.ldap.factory.socket", LDAP_SOCKET_FACTORY);
        }
        env.put("com.sun.jndi.ldap.connect.timeout",
                        LDAP_SERVER_CONNECT_TIMEOUT_MS);
        env.put("com.sun.jndi.ldap.read.timeout",
                        LDAP_SERVER_READ_TIMEOUT_MS);
        env.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_CONTEXT_FACTORY);
        // Referrals returned by the server are chased automatically instead of surfacing as
        // exceptions.
        env.put(Context.REFERRAL, "follow");
        // The URL and DN are trimmed so stray whitespace in the configuration does not break the
        // bind.
        env.put(Context.PROVIDER_URL, serverUrl.trim());
        env.put(Context.SECURITY_PRINCIPAL, dn.trim());
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_CREDENTIALS, password);

        for (int i = 0; i < LDAP_SERVER_MAX_RETRIES; i++) {
            // CommunicationException is a subclass of NamingException, so it must be caught first.
            // Connect timeouts (a SocketTimeoutException cause) and read timeouts (messages
            // containing "timed out") move on to the next attempt. Any other communication error
            // raises a fault event and fails at once. Every remaining NamingException is treated
            // as bad credentials and fails without an event.
            try {
                //establish a connection to the LDAP server by creating initial context
                return new InitialLdapContext(env, null);
            } catch (CommunicationException ex) {
                //if the time out occurred re-try
                if (ex.getCause() instanceof SocketTimeoutException) {
                    LOG.warn("Timeout occured while connecting to : [{}]", serverUrl);
                } else {
                    /*
                    *  Send the fault event indication that the LDAP server is down.  Then rethrow the exception and abort
                    *  the login.
                    */
                    sendLdapFaultEvent(ex);
                    LOG.warn("A communication error occured while trying to connect to : [{}]", serverUrl);
                    throw new AuthenticationException(ex.getMessage());
                }
            } catch (NamingException ex) {
                //if the time out occurred re-try
                if (ex.getMessage().contains("timed out")) {
                    LOG.warn("Timeout occured while reading from : [{}]", serverUrl);
                } else {
                    /*
                    *  The username/password combination did not work.
                    */
                    LOG.warn("validateCredentials: Invalid credentials for user [{}].", dn);
                    throw new AuthenticationException(ex.getMessage());
                }
            }
        }

        // Reached only after every attempt timed out.
        LOG.warn("Exceeded bind retries to : [{}] ", serverUrl);

        //we've exceeded the allowed number of retries, we need to notify system vx of the ldap server
        //fault and the fail the bind
        AuthenticationException authenticationException = new AuthenticationException("Server unreachable");

        //note that the event would not be raised if we throw a fault too often.
        sendLdapFaultEvent(authenticationException);

        // The fault event may have been suppressed by the timer, but the bind always fails here.
        throw authenticationException;
    }


    /**
     * Builds the LDAP fault event and raises it.
     * @param ex the exception describing the fault
     */
    private void sendLdapFaultEvent(NamingException ex) {
        // While the shared timer has not expired, the fault is dropped without an event, so
        // repeated failures within the period produce at most the first event.
        if (EVENT_TIMER.resetIfExpired()) {
            SerenityEvent ldapFault = SerenityEvent.builder()
                    .situation(InternalSituationTypeEnum.SYSTEM_LDAP_FAULT)
                    .addProperties(EventPropertyKey.FAULT_CODE, ex.getMessage())
                    .addProperties(EventPropertyKey.FAULT_DATA, ex.toString())
                    .build();
            eventManager.addEvent(EventTopicEnum.INTERNAL_SERENITY, ldapFault);
        }
    }

    private static String buildServerUri(LdapConfigInfo ldapConfigInfo) {
        UriBuilder uriBuilder = UriBuilder.fromPath("")
                .host(ldapConfigInfo.getServerName())
                .port(ldapConfigInfo.getServerPort());
        if (ldapConfigInfo.isServerTlsEnabled()) {
            uriBuilder.scheme(SECURE_SCHEME);
        } else {
            uriBuilder.scheme(NON_SECURE_SCHEME);
        }
        return uriBuilder.toString();
    }

    /**
     * Close failures are logged and swallowed, so cleanup in a finally block never replaces the
     * exception already in flight.
     */
    private static void close(DirContext ctx) {
        try {
            ctx.close();
        } catch (NamingException ex) {
            LOG.warn("Unable to close context", ex);
        }
    }

    private static void close(NamingEnumeration<?> namingEnumeration) {
        try {
            namingEnumeration.close();
        } catch (NamingException ex) {
            LOG.warn("Unable to close naming enumeration", ex);
        }
    }

    /**
     * LdapName indexes RDNs from the right, so index size()-1 is the group's own RDN, and
     * startsWith tests a suffix. With root "ou=vx,dc=ex" and site "ou=s1,ou=vx,dc=ex":
     * "cn=admin,ou=s1,ou=vx,dc=ex" and "cn=ops,ou=vx,dc=ex" yield "admin" and "ops", because their
     * parents are suffixes of the site DN. "cn=x,ou=s2,ou=vx,dc=ex" is off the site path, and
     * "cn=y,dc=ex" is outside the root.
     */
    private static Optional<String> getSiteRoleName(LdapName groupDn, LdapName vxBaseDn, LdapName siteDn)
            throws InvalidNameException {
        Rdn groupCn = groupDn.getRdn(groupDn.size() - 1);
        if (!groupCn.getType().equalsIgnoreCase("CN")) {
            //not a CN
            LOG.debug("not a CN {}", groupDn);
            return Optional.empty();
        } else if (!groupDn.startsWith(vxBaseDn)) {
            //not a VX group
            LOG.debug("not a VX group {}", groupDn);
            return Optional.empty();
        } else if (!siteDn.startsWith(groupDn.getPrefix(groupDn.size() - 1))) {
            //not on site path
            LOG.debug("not on site path {}", groupDn);
            return Optional.empty();
        } else {
            LOG.debug("group {}", groupCn.getValue());
            return Optional.of((String) groupCn.getValue());
        }
    }

    /**
     * With authenticate false, the password is not checked and only the search runs. The result is
     * empty when retrieveUserData is false. It is also empty when building the data throws
     * NamingException, which includes the "no roles" AuthenticationException, since that failure
     * is logged and swallowed.
     */
    public Optional<LdapUserData> authenticateAndRetrieveUserData(String userName,
            String userPassword, LdapConfigInfo ldapConfigInfo, boolean authenticate, boolean retrieveUserData)
            throws AuthenticationException {
        Optional<Attributes> attrsOpt;
        if (!ldapConfigInfo.isTwoStageBinding()) {
            attrsOpt = authenticateAndRetrieveUserAttributesSimpleBind(userName,
                    userPassword, ldapConfigInfo, authenticate, retrieveUserData);
        } else {
            attrsOpt = authenticateAndRetrieveUserAttributesTwoStageBind(userName,
                    userPassword, ldapConfigInfo, authenticate, retrieveUserData);
        }

        if (retrieveUserData) {
            try {
                // Both mode branches return present attributes whenever retrieveUserData is true,
                // so get() relies on that.
                return Optional.of(retrieveUserData(attrsOpt.get(), ldapConfigInfo, userName));
            } catch (NamingException ex) {
                LOG.warn("Failed to retrieve user data from LDAP", ex);
            }
        }
        return Optional.empty();
    }

    /**
     * When authenticate is false, this falls back to the superuser search without any user bind,
     * and the password is ignored.
     */
    private Optional<Attributes> authenticateAndRetrieveUserAttributesSimpleBind(String userName,
            String userPassword, LdapConfigInfo ldapConfigInfo, boolean authenticate, boolean retrieveUserData)
            throws AuthenticationException {
        //get the bindDn in simple bind mode
        if (authenticate) {
            String userDn = getSimpleBindDn(userName, ldapConfigInfo);
            LdapContext ctx = bind(userDn, userPassword, buildServerUri(ldapConfigInfo), ldapConfigInfo.isServerTlsEnabled());
            try {
                if (retrieveUserData) {
                    // Extract required attributes (for synchronization)
                    Attributes attrs = ctx.getAttributes(userDn, USER_ATTRIBUTES_TO_SYNC);
                    // Query user groups
                    close(ctx);
                    // Nulled after closing so the finally block skips it if the superuser bind
                    // below throws, and so the user context is never closed twice.
                    ctx = null;
                    String searchDnPassword = CryptoUtil.decryptString(ldapConfigInfo.getSearchDnPassword().get());
                    String serverUrl = buildServerUri(ldapConfigInfo);
                    // Group lookup needs superuser credentials even in simple-bind mode, so
                    // users-and-roles synchronization requires a search DN in both modes.
                    ctx = bind(ldapConfigInfo.getSearchDn().get(), searchDnPassword,
                            serverUrl, ldapConfigInfo.isServerTlsEnabled());
                    addAllGroups(ctx, ldapConfigInfo, userDn, attrs);
                    return Optional.of(attrs);
                } else {
                    return Optional.empty();
                }
            } catch (NamingException ex) {
                LOG.warn("A problem occured while retrieving user attributes", ex);
                throw new AuthenticationException(ex.getMessage());
            } finally {
                if (ctx != null) {
                    close(ctx);
                }
            }
        } else {
            return getTwoStageBindDnAndAttributes(userName, ldapConfigInfo, retrieveUserData).getRight();
        }
    }

    /**
     * Searches as superuser first, then binds as the found DN with the user's password. That
     * context is closed immediately, because only the success of the bind matters.
     */
    private Optional<Attributes> authenticateAndRetrieveUserAttributesTwoStageBind(String userName,
            String userPassword, LdapConfigInfo ldapConfigInfo, boolean authenticate, boolean retrieveUserData)
            throws AuthenticationException {
        //twostage bind
        Pair<String, Optional<Attributes>> userDnAndAttrs = getTwoStageBindDnAndAttributes(
                userName, ldapConfigInfo, retrieveUserData);
        if (authenticate) {
            close(bind(userDnAndAttrs.getLeft(), userPassword, buildServerUri(ldapConfigInfo), ldapConfigInfo.isServerTlsEnabled()));
        }
        return userDnAndAttrs.getRight();
    }

    public void validateConfiguration(Optional<String> userName, Optional<String> userPassword,
            LdapConfigInfo ldapConfigInfo) throws AuthenticationException {
        // Checked first because every mode builds DNs or searches from the base DN.
        if (ldapConfigInfo.getBaseDn().isEmpty()) {
            throw new AuthenticationException("Base DN is required");
        }

        // Two-stage binding needs the superuser for the DN search, and users-and-roles mode needs
        // it for group lookups.
        if (ldapConfigInfo.isTwoStageBinding() || ldapConfigInfo.isLdapUsersAndRoles()) {
            if (Strings.isNullOrEmpty(ldapConfigInfo.getSearchDn().orElse(null))) {
                throw new AuthenticationException("Superuser DN is required for two-stage bind and users and roles synchronization");
            }
            if (Strings.isNullOrEmpty(ldapConfigInfo.getSearchDnPassword().orElse(null))) {
                throw new AuthenticationException("Superuser password is required for two-stage bind and users and roles synchronization");
            }
            // Try to bind with superuser
            String searchDnPassword = CryptoUtil.decryptString(ldapConfigInfo.getSearchDnPassword().get());
            // The stored value can be non-empty while decrypting to an empty string, which bind
            // would reject anyway.
            if (searchDnPassword.isEmpty()) {
                throw new AuthenticationException("Superuser password is required for two-stage bind and users and roles synchronization");
            }
            // A trial bind as superuser proves that the server is reachable and the credentials
            // work; the context is closed at once.
            close(bind(ldapConfigInfo.getSearchDn().get(), searchDnPassword,
                    buildServerUri(ldapConfigInfo), ldapConfigInfo.isServerTlsEnabled()));
        }

        if (ldapConfigInfo.isLdapUsersAndRoles()) {
            if (!ldapConfigInfo.getVxSystemDn().isPresent()) {
                throw new AuthenticationException("VX system DN must be specified when LDAP users and roles is enabled");
            } else if (ldapConfigInfo.getVxRootDn().isPresent()) {
                LdapName vxSiteDn;
                LdapName vxRootDn;
                try {
                    vxSiteDn = new LdapName(ldapConfigInfo.getVxSystemDn().get());
                    vxRootDn = new LdapName(ldapConfigInfo.getVxRootDn().get());
                } catch (InvalidNameException ex) {
                    throw new AuthenticationException("Invalid VX system or root DN");
                }
                if (!vxSiteDn.startsWith(vxRootDn)) {
                    throw new AuthenticationException("VX system DN must be a sub-DN of VX root DN");
                }
            }
        }

        // The trial user login runs only when both a user name and a password are supplied;
        // otherwise only the settings above are checked.
        if (userName.isPresent() && userPassword.isPresent()) {
            // Do "full authentication" with the given user
            Optional<LdapUserData> ldapUserData = authenticateAndRetrieveUserData(
                    userName.get(), userPassword.get(), ldapConfigInfo, true, ldapConfigInfo.isLdapUsersAndRoles());
            if (ldapConfigInfo.isLdapUsersAndRoles()) {
                // authenticateAndRetrieveUserData returns empty when the user has no roles, so
                // this check is what reports a role-less user.
                if (!ldapUserData.isPresent()) {
                    throw new AuthenticationException("No LDAP user information retrieved.");
                } else if (ldapUserData.get().getRoleNames().isEmpty()) {
                    throw new AuthenticationException("No roles retrieved for this LDAP user.");
                }
            }
        }
    }

    /**
     *
     * Generates an LDAP filter, eg,
     * "(|(uid=someuid)(sAMAccountName=someuid))". This filter is used to search
     * for users using the search attributes configured by the administrator.
     */
    static String createFilter(String csAttrs, final String userName) {
        // Split comma separated search attrs
        String[] searchAttrs = csAttrs.split(",");
        String escapedUserName = escapeFilterValue(userName);

        // Generate "multi-attr" filter if needed
        boolean isMultiAttr = (searchAttrs.length > 1);
        StringBuilder searchFilter = new StringBuilder();
        if (isMultiAttr) {
            searchFilter.append("(|");
        }
        for (String searchAttr : searchAttrs) {
            if (isMultiAttr) {
                searchFilter.append("(");
            }
            searchFilter.append(searchAttr.trim()).append("=").append(escapedUserName);
            if (isMultiAttr) {
                searchFilter.append(")");
            }
        }
        if (isMultiAttr) {
            searchFilter.append(")");
        }
        return searchFilter.toString();
    }

    // Escapes the special characters of an LDAP filter value (RFC 4515)
    private static String escapeFilterValue(String value) {
        // Null passes through unchanged instead of failing.
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Each character is handled on its own, so a backslash is never escaped twice. For
        // example, "a(b)" becomes "a\28b\29". Only these five characters change; every other
        // character is copied as it is.
        for (char ch : value.toCharArray()) {
            switch (ch) {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(ch);
            }
        }
        return sb.toString();
    }

    /*
     * The two strategies of performing the searches are:
     * 1) Microsoft extension for recursive queries: "member:1.2.840.113556.1.4.1941:=<DN>". This offers
     * much better performance but works only on Active Directory servers.
     * 2) recursive LDAP queries when 1) didn't work
     */
    private static void addAllGroups(LdapContext ctx, LdapConfigInfo ldapConfigInfo,
            String userDn, Attributes attrs) throws NamingException {
        // The attribute is present only when attributes were requested. Any exception from the
        // extension search, not just NamingException, falls through to the recursive queries. The
        // return keeps the fallback from replacing a successful result.
        if (attrs.get("sAMAccountName") != null) {
            // Use Microsoft extension to find all groups
            // Execute step 1
            try {
                attrs.put(findAllGroupsUsingMSExtension(ctx, ldapConfigInfo, userDn));
                return;
            } catch (Exception ex) {
                LOG.warn("Could not find all groups for user using MS extension", ex);
            }
        }

        // Use recursive membership queries
        attrs.put(findAllGroupsUsingQueries(ctx, userDn));
    }

    /**
     * Searches under the root DN, or under the system DN when no root is set. Every entry returned
     * is a group containing the user directly or through nesting, and each DN is added as a value
     * of allGroups.
     */
    private static Attribute findAllGroupsUsingMSExtension(LdapContext ctx,
            LdapConfigInfo ldapConfigInfo, String userDn) throws NamingException  {
        Attribute result = new BasicAttribute(ALL_GROUPS_ATTRIBUTE);
        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        searchControls.setReturningAttributes(NO_ATTRIBUTES);
        String searchRoot = ldapConfigInfo.getVxRootDn().orElse(ldapConfigInfo.getVxSystemDn().get());
        NamingEnumeration<SearchResult> namingEnumeration = ctx.search(searchRoot, "member:1.2.840.113556.1.4.1941:=" + escapeFilterValue(userDn), searchControls);
        try {
            while (namingEnumeration.hasMoreElements()) {
                SearchResult searchResult = namingEnumeration.next();
                String dn = searchResult.getNameInNamespace();
                result.add(dn);
            }
        } finally {
            close(namingEnumeration);
        }
        return result;
    }

    /**
     * Walks membership breadth-first from the user DN. Each round sends every pending DN in one
     * query, and groups not seen before become the next round's DNs. The search base is the empty
     * name relative to the context, not the configured DNs.
     */
    private static Attribute findAllGroupsUsingQueries(LdapContext ctx, String userDn) throws NamingException {
        // Execute step 2
        Attribute result = new BasicAttribute(ALL_GROUPS_ATTRIBUTE);
        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        searchControls.setReturningAttributes(NO_ATTRIBUTES);
        String searchRoot = "";
        Set<String> dnsToResolve = new HashSet<>();
        Set<String> dnsResolved = new HashSet<>();
        // Recursive traversal of membership
        dnsToResolve.add(userDn);
        while (!dnsToResolve.isEmpty()) {
            // Build query
            final String filter;
            // One pending DN uses a bare filter; several are combined into one OR filter so each
            // round costs a single search.
            if (dnsToResolve.size() == 1) {
                // Single query
                filter = "member=" + escapeFilterValue(dnsToResolve.iterator().next());
            } else {
                // Group multiple queries
                // (|(member=dn1)(member=dn2)...)
                StringBuilder sb = new StringBuilder();
                sb.append("(|");
                // The DNs are escaped as filter values before being inserted into the filter.
                dnsToResolve.forEach(dn -> sb.append("(member=" + escapeFilterValue(dn) + ")"));
                sb.append(")");
                filter = sb.toString();
            }
            // Mark DNs under resolution as resolved to prevent new queries on them
            dnsResolved.addAll(dnsToResolve);
            dnsToResolve.clear();
            // Execute query
            NamingEnumeration<SearchResult> namingEnumeration =
                    ctx.search(searchRoot, filter, searchControls);
            try {
                while (namingEnumeration.hasMoreElements()) {
                    SearchResult searchResult = namingEnumeration.next();
                    String dn = searchResult.getNameInNamespace();
                    // The user DN is also in the resolved set, so it is never added as a group.
                    if (!dnsResolved.contains(dn)) {
                        result.add(dn);
                        dnsToResolve.add(dn);
                    }
                }
            } finally {
                close(namingEnumeration);
            }
        }
        return result;
    }
}
