/*
 * Authenticates users from three kinds of credentials (user and password, a base64 JSON auth
 * token, or an HTTP Digest header) and returns the resulting principal together with the stored
 * UserInfo. start() must run before any authentication call, because it builds the shared caches:
 * UserInfo by lowercased user name and domain, cached LDAP passwords, recent LDAP syncs, and the
 * singleton LDAP configuration. Each user holds a random current user token and the one before it.
 * Auth tokens and digest passwords are built from that token, so rotating or expiring it cuts off
 * older sessions. A leader task rotates expired tokens every minute, and an LDAP login can create
 * or refresh local users, roles and phone numbers.
 */
package com.meldavik.vms.authentication;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authentication;
import com.meldavik.vms.auth.api.AuthenticationException;
import com.meldavik.vms.auth.api.LdapUserData;
import com.meldavik.vms.auth.api.PasswordType;
import com.meldavik.vms.auth.api.PasswordValidationResult;
import com.meldavik.vms.auth.api.SerenityAuthTokenCredentials;
import com.meldavik.vms.auth.api.SerenityCredentials;
import com.meldavik.vms.auth.api.SerenityDigestCredentials;
import com.meldavik.vms.auth.api.SerenityPrincipal;
import com.meldavik.vms.auth.api.SerenityUserPasswordCredentials;
import com.meldavik.vms.auth.api.SimpleAuthentication;
import com.meldavik.vms.auth.ldap.LdapAuthenticationUtil;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.configuration.api.ConfigStore;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.api.SingletonDataCache;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.serenity.SerenityConstants;
import com.meldavik.vms.serenity.types.PhoneTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.Upn;
import com.meldavik.vms.util.StringUtils;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.network.UriUtil;
import com.meldavik.vms.util.shell.Command;
import com.meldavik.vms.util.test.PristineCleaning;
import com.meldavik.vms.vxs.db.types.LdapConfigInfo;
import com.meldavik.vms.vxs.db.types.PhoneNumberInfo;
import com.meldavik.vms.vxs.db.types.RoleInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;
import com.meldavik.vms.vxs.db.types.UserUtil;

import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.ws.rs.core.NewCookie;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves both the full Authentication contract, which returns the principal plus UserInfo, and
 * SimpleAuthentication, which returns only the principal through the same authenticate path.
 */
@Component
public class AuthenticationImpl implements Authentication, SimpleAuthentication {

    public static final String CORE_LEGACY_PASSWORD_SALT = "ffffffff";
    private static final Logger LOG = LoggerFactory.getLogger(AuthenticationImpl.class);
    private static final String AUTH_TOKEN_COOKIE_PATH = "/";
    /**
     * Period of the leader task that rotates expired user tokens, so a rotation can happen up to
     * this many seconds after a user's refresh time.
     */
    private static final int PERIODIC_JOBS_FREQUENCY_SECONDS = 60;

    /**
     * Every string fed into the MD5 digest is encoded with this charset, so the client must hash
     * the same bytes for the digest response to match.
     */
    private static final Charset DIGEST_CHARSET = StandardCharsets.ISO_8859_1;

    /**
     * Advertised in the WWW-Authenticate header; it is also the only algorithm calculateDigest
     * uses.
     */
    private static final String DIGEST_ALGORITHM = "MD5";
    /**
     * The only qop value parseDigestCredentials accepts. Any other value in the header is
     * rejected.
     */
    private static final String DIGEST_QOP = "auth";

    // Tolerance around the user token refresh time before re-reading the user
    private static final int CLOCK_SKEW_SECONDS = 30;

    /**
     * Checked only in validatePassword: a 7-character password fails and an 8-character one
     * passes.
     */
    private static final int MIN_PASSWORD_LENGTH = 8;

    private final DataStore datastore;
    private final AuthenticationConfig configuration;
    private final LdapAuthenticationUtil ldapAuthenticationUtil;
    /**
     * Jdk8Module is registered so that the Optional-typed values of AuthToken can be written and
     * read as JSON.
     */
    private ObjectMapper objectMapper = new ObjectMapper().registerModule(new Jdk8Module());
    /**
     * Source of both user tokens and digest nonces, all drawn through generateRandomString.
     */
    private SecureRandom random = new SecureRandom();
    /**
     * Keyed by Upn with the user name lowercased, so "Alice" and "alice" in the same domain share
     * one entry. Missing users are not cached, because the loader throws.
     */
    private LoadingCache<Upn, UserInfo> upnToUserInfoCache;
    private AuthenticationImplDbHook dbHook;
    private AuthenticationImplNotificationListener notificationListener;
    private String notificationListenerRegistrationId;
    private SingletonDataCache<LdapConfigInfo> ldapConfigCache;
    /**
     * Maps a user to a value from PasswordDigester.getPasswordForCache after a successful LDAP
     * bind, so repeat logins with the same password skip the LDAP server until the entry expires.
     */
    private Cache<Upn, String> ldapPasswordCache;
    /**
     * Holds TRUE for users whose LDAP user data was synced recently, which suppresses re-reading
     * that data until the entry expires.
     */
    private Cache<Upn, Boolean> ldapSyncCache;
    private final Cluster cluster;

    /**
     * The configuration is read once here. A default-built AuthenticationConfig is passed as the
     * second argument, so cache sizes and token ages come from the builder defaults when no stored
     * config exists.
     */
    @Inject
    public AuthenticationImpl(DataStore authenticationStore,
                              ConfigStore configStore,
                              LdapAuthenticationUtil ldapAuthenticationUtil,
                              Cluster cluster) {
        this.datastore = authenticationStore;
        this.configuration = (AuthenticationConfig) configStore.getConfig(AuthenticationConfig.class.getName(),
                AuthenticationConfig.builder().build());
        this.ldapAuthenticationUtil = ldapAuthenticationUtil;
        this.cluster = cluster;
    }


    /**
     * The order matters: ldapConfigCache must exist before createLdapDataStoreEntryIfNecessary
     * reads it, and all caches must be built before the background job, DB hook and message
     * listener can call back into this instance.
     */
    @Activate
    public void start() {
        // A missing user makes the loader throw, which Guava wraps in ExecutionException. validate
        // turns that into "Invalid user", and the failed lookup is not stored, so a user created
        // later is found on the next call.
        CacheLoader<Upn, UserInfo> loader = new CacheLoader<Upn, UserInfo>() {
            @Override
            public UserInfo load(Upn upn) throws Exception {
                return datastore.readOne(UserInfo.class, UserUtil.queryByUpn(upn)).orElseThrow(() ->
                        new Exception("user with domain " + upn.getDomain() +
                                " name " + upn.getUserName() + " not found in datastore"));
            }
        };

        // Entries expire after access rather than after write, so a frequently used user can stay
        // cached indefinitely. Stale entries are dropped through invalidateCache.
        upnToUserInfoCache = CacheBuilder.newBuilder()
                .expireAfterAccess(configuration.getUserInfoCacheExpireSeconds(), TimeUnit.SECONDS)
                .maximumSize(configuration.getUserInfoCacheSize())
                .build(loader);

        // The single LdapConfigInfo row is served through this cache, which is built with the
        // cluster handle.
        ldapConfigCache = new SingletonDataCache<>(datastore, cluster, "LdapConfigCache", LdapConfigInfo.class);
        // Makes sure an LdapConfigInfo row exists, because authenticateWithUserPasswordCredentials
        // and isLdapEnabled call get() on the cached Optional without checking it.
        createLdapDataStoreEntryIfNecessary();

        // Expires after write, so a cached LDAP password is trusted for at most the configured
        // number of seconds after the last real LDAP bind.
        ldapPasswordCache = CacheBuilder.newBuilder()
                .expireAfterWrite(configuration.getLdapCachePasswordExpireSeconds(), TimeUnit.SECONDS)
                .maximumSize(configuration.getLdapCacheSize())
                .build();

        // Expires after write, so LDAP user data is pulled again at most once per configured
        // period for each user.
        ldapSyncCache = CacheBuilder.newBuilder()
                .expireAfterWrite(configuration.getLdapSyncExpireSeconds(), TimeUnit.SECONDS)
                .maximumSize(configuration.getLdapCacheSize())
                .build();

        startBackgroundJobs();

        // The hook is registered for UserInfo changes and is given both this instance and the
        // cluster.
        dbHook = new AuthenticationImplDbHook(this, cluster);
        datastore.registerDbHook(UserInfo.class, dbHook);

        // Listens for AuthenticationImplNotification messages arriving through the cluster, and
        // passes this instance to the listener.
        notificationListener = new AuthenticationImplNotificationListener(this);
        notificationListenerRegistrationId = cluster.registerMessageListener(
                "AuthenticationImplNotification", AuthenticationImplNotification.class, notificationListener);
    }

    /**
     * Undoes the registrations made in start(). The caches themselves are left in place.
     */
    @Deactivate
    public void stop() {
        cluster.unregisterMessageListener(getClass().getSimpleName(), notificationListenerRegistrationId);
        datastore.unregisterDbHook(UserInfo.class, dbHook);
        stopBackgroundJobs();
    }

    /**
     * Runs updateExpiredUserTokens every PERIODIC_JOBS_FREQUENCY_SECONDS seconds as a cluster
     * leader task.
     */
    private void startBackgroundJobs() {
        cluster.scheduleLeaderTask("updateExpiredUserTokens",
                this::updateExpiredUserTokens, PERIODIC_JOBS_FREQUENCY_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * The user name is lowercased to match the key built in validate, while the domain keeps its
     * case. A mismatch here would leave a stale entry in the cache.
     */
    void invalidateCache(String domain, String user) {
        upnToUserInfoCache.invalidate(new Upn(user.toLowerCase(), domain));
    }

    /**
     * Empties the whole UserInfo cache, so the next lookup for every user reads from the
     * datastore.
     */
    @PristineCleaning
    public void invalidateCache() {
        upnToUserInfoCache.invalidateAll();
    }

    private void stopBackgroundJobs() {

    }

    /**
     * Picks users whose refresh time is at or before now and gives each one a fresh token with a
     * refresh time of now plus the maximum token age. For example, a maximum age of 3600 seconds
     * adds 3,600,000 ms.
     */
    private void updateExpiredUserTokens() {
        LOG.info("Updating expired user tokens");

        DateTime now = DateTime.now();

        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            for (UserInfo userInfo : datastore.readAll(UserInfo.class,
                    UserInfo.Field.USER_TOKEN_REFRESH_TIME.lessThanOrEqual(now))) {

                String newUserToken = generateRandomString();
                DateTime newUserTokenRefreshTime = now.plus((int) (1000 * configuration.getAuthTokenMaxAgeSeconds()));

                // The update applies only while the stored current token still equals the one just
                // read, so a token changed in the meantime is not overwritten. The old current
                // token moves to the previous slot, so cookies issued before the rotation keep
                // working until the next rotation.
                datastore.update(UserInfo.class,
                        Query.and(
                                UserInfo.Field.ID.isEqualTo(userInfo.getId()),
                                UserInfo.Field.CURRENT_USER_TOKEN.isEqualTo(userInfo.getCurrentUserToken())
                        ),
                        ImmutableList.of(
                                UserInfo.Field.CURRENT_USER_TOKEN.set(newUserToken),
                                UserInfo.Field.USER_TOKEN_REFRESH_TIME.set(newUserTokenRefreshTime),
                                UserInfo.Field.PREVIOUS_USER_TOKEN.set(userInfo.getCurrentUserToken())));

                LOG.info("Updating user token for user {}", userInfo.getName());

                tx.commit();
            }
        }

        LOG.info("Done updating expired user tokens");
    }

    /**
     * Dispatches on the runtime type of the credentials. A null argument or an unknown subtype
     * reaches the final branch and throws a plain RuntimeException rather than an
     * AuthenticationException.
     */
    @Override
    public Pair<SerenityPrincipal, UserInfo> authenticate(SerenityCredentials credentials) {
        if (credentials instanceof SerenityUserPasswordCredentials) {
            return authenticateWithUserPasswordCredentials((SerenityUserPasswordCredentials) credentials);
        }
        else if (credentials instanceof SerenityAuthTokenCredentials) {
            return authenticateWithAuthToken((SerenityAuthTokenCredentials) credentials);
        }
        else if (credentials instanceof SerenityDigestCredentials) {
            return authenticateWithDigest((SerenityDigestCredentials) credentials);
        }
        else {
            throw new RuntimeException("Unrecognized credential type: [" + credentials + "]");
        }
    }


    /**
     * Uses LDAP when it is enabled, except for names in SerenityConstants.INTERNAL_USER_NAMES.
     * Those names always go through the local password check, so they can still log in if LDAP is
     * unreachable.
     */
    private Pair<SerenityPrincipal, UserInfo> authenticateWithUserPasswordCredentials(SerenityUserPasswordCredentials credentials) {
        UserInfo userInfo;
        // The first get() returns the cached Optional and the second unwraps it, relying on the
        // row created in start().
        LdapConfigInfo ldapConfig = ldapConfigCache.get().get();

        if (ldapConfig.isEnabled() && !SerenityConstants.INTERNAL_USER_NAMES.contains(credentials.getUser())) {

            userInfo = authenticateWithLdap(ldapConfig, credentials);
        }
        else {
            // Throws for an unknown user, a disabled account, or a runAs request without
            // permission, so the password is only checked for usable accounts.
            userInfo = validate(credentials.getDomain(), credentials.getUser(), credentials.getRunAsUser());

            boolean validCreds = PasswordDigester.passwordMatches(userInfo, credentials.getPassword());

            // While we are here with the actual password, let's see if we need to
            // update to a newer format.
            if (validCreds && userInfo.getPasswordType().needsMigration()) {
                // The user is re-read by id inside a write transaction, and needsMigration is
                // checked again, because the cached copy may be stale and a concurrent login may
                // already have migrated the password. Migration only happens after a successful
                // password match, since it needs the plaintext.
                try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
                    UserInfo updatedUserInfo = datastore.getById(UserInfo.class, userInfo.getId()).orElse(null);
                    if (updatedUserInfo.getPasswordType().needsMigration()) {
                        PasswordDigester.migratePassword(updatedUserInfo, credentials.getPassword());
                        tx.commitAndClose();
                    }
                }
            }

            // The failure is raised only after the migration step, which never runs for invalid
            // credentials anyway.
            if (!validCreds) {
                throw new com.meldavik.vms.auth.api.AuthenticationException("Invalid credentials");
            }
        }

        // The user field comes from the stored name, not the typed one, so the principal carries
        // the stored casing even though the lookup ignored case.
        SerenityPrincipal principal = SerenityPrincipal.builder()
                .domain(credentials.getDomain())
                .user(userInfo.getName())
                .agent(credentials.getAgent().orElse(null))
                .runAsUser(credentials.getRunAsUser().orElse(null))
                .runAsPriority(credentials.getRunAsPriority().orElse(null))
                .build();

        return Pair.of(principal, userInfo);
    }

    /**
     * Tries the digest against the cached UserInfo first. On failure, if the user's refresh time
     * lies within 30 seconds either side of now, the cache may still hold the token from before a
     * rotation, so the entry is dropped and checked once more against fresh data.
     */
    private Pair<SerenityPrincipal, UserInfo> authenticateWithDigest(SerenityDigestCredentials credentials) {
        ParsedDigestCredentials parsedCredentials = parseDigestCredentials(credentials);

        UserInfo userInfo = validate(parsedCredentials.getDomain(), parsedCredentials.getUser(), parsedCredentials.getRunAsUser());

        boolean validCreds = validateDigestCredentials(parsedCredentials, userInfo);

        if (!validCreds) {
            DateTime now = DateTime.now();

            // Range.closed includes both ends. With the time now at 12:00:00, refresh times from
            // 11:59:30 to 12:00:30 trigger the re-read, while 12:00:31 does not.
            Range<DateTime> clockSkewRange = Range.closed(now.minusSeconds(CLOCK_SKEW_SECONDS), now.plusSeconds(CLOCK_SKEW_SECONDS));

            if (clockSkewRange.contains(userInfo.getUserTokenRefreshTime())) {
                invalidateCache(parsedCredentials.getDomain(), parsedCredentials.getUser());

                userInfo = validate(parsedCredentials.getDomain(), parsedCredentials.getUser(), parsedCredentials.getRunAsUser());

                validCreds = validateDigestCredentials(parsedCredentials, userInfo);
            }
        }

        if (!validCreds) {
            throw new AuthenticationException("Invalid digest");
        }

        SerenityPrincipal principal = SerenityPrincipal.builder()
                .domain(parsedCredentials.getDomain())
                .user(userInfo.getName())
                .agent(parsedCredentials.getAgent().orElse(null))
                .runAsUser(parsedCredentials.getRunAsUser().orElse(null))
                .runAsPriority(parsedCredentials.getRunAsPriority().orElse(null))
                .build();

        return Pair.of(principal, userInfo);
    }

    /**
     * The digest "password" is the base64 auth-token string built from the parsed domain, agent,
     * runAs values and a user token. A client therefore has to know its auth_token value to answer
     * the challenge. The current token is tried first, then the previous one if present.
     */
    private boolean validateDigestCredentials(ParsedDigestCredentials parsedCredentials, UserInfo userInfo) {
        try {
            String authTokenAsString = calculateAuthTokenAsString(parsedCredentials, userInfo.getName(), userInfo.getCurrentUserToken());
            String expectedResponse = calculateDigest(parsedCredentials, authTokenAsString);
            if (expectedResponse.equals(parsedCredentials.getResponse())) {
                return true;
            }

            if (!userInfo.getPreviousUserToken().isPresent()) {
                return false;
            }

            authTokenAsString = calculateAuthTokenAsString(parsedCredentials, userInfo.getName(), userInfo.getPreviousUserToken().get());
            expectedResponse = calculateDigest(parsedCredentials, authTokenAsString);
            return expectedResponse.equals(parsedCredentials.getResponse());

        }
        catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // The checked digest and encoding exceptions are rethrown as AuthenticationException,
            // so callers see a single failure type.
            throw new com.meldavik.vms.auth.api.AuthenticationException(e);
        }
    }


    /**
     * Decodes the token from base64, parses the JSON into an AuthToken, and compares the embedded
     * user token with the user's current and previous tokens. Decoding or JSON errors are logged
     * and become AuthenticationException. A mismatch near the refresh time gets the same single
     * cache re-read as the digest path.
     */
    private Pair<SerenityPrincipal, UserInfo> authenticateWithAuthToken(SerenityAuthTokenCredentials credentials) {
        AuthToken authToken;
        try {
            String authTokenAsString = StringUtils.base64Decode(credentials.getAuthToken());
            authToken = objectMapper.readValue(authTokenAsString, AuthToken.class);

        }
        catch (Exception ex) {
            LOG.warn("Could not unmarshal auth token", ex);
            throw new AuthenticationException("Could not marshal auth token", ex);
        }

        UserInfo userInfo = validate(authToken.getDomain(), authToken.getUser(), authToken.getRunAsUser());
        boolean validCreds = userInfo.getCurrentUserToken().equals(authToken.getUserToken()) ||
                userInfo.getPreviousUserToken().map(t -> t.equals(authToken.getUserToken())).orElse(false);

        if (!validCreds) {
            DateTime now = DateTime.now();

            Range<DateTime> clockSkewRange = Range.closed(now.minusSeconds(CLOCK_SKEW_SECONDS), now.plusSeconds(CLOCK_SKEW_SECONDS));

            if (clockSkewRange.contains(userInfo.getUserTokenRefreshTime())) {
                invalidateCache(authToken.getDomain(), authToken.getUser());

                userInfo = validate(authToken.getDomain(), authToken.getUser(), authToken.getRunAsUser());
                validCreds = userInfo.getCurrentUserToken().equals(authToken.getUserToken()) ||
                        userInfo.getPreviousUserToken().map(t -> t.equals(authToken.getUserToken())).orElse(false);

            }
        }

        if (!validCreds) {
            throw new AuthenticationException("Invalid user token");
        }

        // Unlike the password and digest paths, the user here comes from the token itself, so the
        // principal keeps whatever casing the token was issued with.
        SerenityPrincipal principal = SerenityPrincipal.builder()
                .domain(authToken.getDomain())
                .user(authToken.getUser())
                .agent(authToken.getAgent().orElse(null))
                .runAsUser(authToken.getRunAsUser().orElse(null))
                .runAsPriority(authToken.getRunAsPriority().orElse(null))
                .build();

        return Pair.of(principal, userInfo);
    }


    /**
     * Shared by every credential path and by cookie generation. It checks, in order, that the user
     * exists, that the account is enabled, and that a runAs request is allowed. The first failed
     * check throws an AuthenticationException with its own message.
     */
    private UserInfo validate(String domain, String user, Optional<String> runAsUser) {
        UserInfo userInfo;

        try {
            // The user name is lowercased so that lookups ignore the case of the user name; the
            // domain is used as given.
            userInfo = upnToUserInfoCache.get(new Upn(user.toLowerCase(), domain));
        }
        catch (ExecutionException e) {
            throw new com.meldavik.vms.auth.api.AuthenticationException("Invalid user");
        }

        if (userInfo == null) {
            throw new com.meldavik.vms.auth.api.AuthenticationException("Invalid user");
        }

        if (!userInfo.isEnabled()) {
            throw new com.meldavik.vms.auth.api.AuthenticationException("Account disabled");
        }

        if (runAsUser.isPresent() && !userInfo.isAllowRunAs()) {
            String message = String.format("User [%s] does not have runAsUser permission", userInfo.getName());
            throw new com.meldavik.vms.auth.api.AuthenticationException(message);
        }

        return userInfo;
    }

    /**
     * The cookie value is the auth token built from the principal and the user's current token. It
     * is HTTP-only, marked secure only when isHttps is true, and lives for the configured maximum
     * age. Because the previous token is also accepted, the cookie value authenticates until a
     * second rotation pushes its token out, or until expireAuthToken clears it.
     */
    @Override
    public NewCookie generateAuthTokenCookie(SerenityPrincipal principal, boolean isHttps) {
        // If the DataStore is unavailable, hand out a short-lived placeholder cookie
        // instead of an auth token.
        if (!datastore.isAvailable()) {
            // The placeholder cookie "db-down" has a 5-second max age and is not secure. It
            // carries no user token, so it cannot pass authenticateWithAuthToken.
            return new NewCookie("db-down", "its down", "/",
                    null, null, 5, false);
        }
        // Re-validates the user, so no cookie is issued for a disabled or missing user, or for a
        // runAs the user may not use.
        UserInfo userInfo = validate(principal.getDomain(), principal.getUser(), principal.getRunAsUser());
        String authTokenAsString = calculateAuthTokenAsString(principal, userInfo.getCurrentUserToken());
        NewCookie authTokenCookie = new NewCookie("auth_token",
                authTokenAsString,
                AUTH_TOKEN_COOKIE_PATH,
                null,
                null,
                (int) configuration.getAuthTokenMaxAgeSeconds(),
                isHttps,
                true);

        return authTokenCookie;
    }

    @Override
    public NewCookie generateDeleteAuthTokenCookie() {
        // Uses the same name and path as the issued cookie, with max age 0, so the client discards
        // it.
        return new NewCookie("auth_token",
                null,
                AUTH_TOKEN_COOKIE_PATH,
                null,
                null,
                0,
                false);
    }


    /**
     * Builds the cookie form of the auth token. The cookie and digest overloads both funnel into
     * the six-argument variant, so a cookie and a digest password built from the same values are
     * the same string.
     */
    private String calculateAuthTokenAsString(SerenityPrincipal principal, String userToken) {
        return calculateAuthTokenAsString(principal.getDomain(),
                principal.getUser(),
                principal.getAgent(),
                principal.getRunAsUser(),
                principal.getRunAsPriority(),
                userToken);
    }

    /**
     * Takes the user from the stored UserInfo rather than from the parsed credentials, so the
     * digest password always uses the stored name casing.
     */
    private String calculateAuthTokenAsString(ParsedDigestCredentials parsedDigestCreds, String user, String userToken) {
        return calculateAuthTokenAsString(parsedDigestCreds.getDomain(),
                user,
                parsedDigestCreds.getAgent(),
                parsedDigestCreds.getRunAsUser(),
                parsedDigestCreds.getRunAsPriority(),
                userToken);
    }

    /**
     * Missing optionals are passed as null, and the token is written as JSON and then
     * base64-encoded. authenticateWithAuthToken reverses these two steps.
     */
    private String calculateAuthTokenAsString(String domain,
                                              String user,
                                              Optional<String> agent,
                                              Optional<String> runAsUser,
                                              Optional<Integer> runAsPriority,
                                              String userToken) {
        AuthToken authToken = new AuthToken(domain,
                user, agent.orElse(null),
                runAsUser.orElse(null),
                runAsPriority.orElse(null),
                userToken);
        try {
            return StringUtils.base64Encode(objectMapper.writeValueAsString(authToken));
        }
        catch (JsonProcessingException ex) {
            LOG.error("Could not marshal auth token", ex);
            // A marshalling failure is rethrown unchecked, because callers have no recovery for
            // it.
            throw new RuntimeException("Could not marshal auth token", ex);
        }
    }

    /**
     * Each call draws a fresh random nonce. For the realm "vms" the header reads: Digest
     * realm="vms", nonce="<random>", algorithm=MD5, qop="auth".
     */
    public String generateDigestWwwAuthenticateHeader(String realm) {
        String nonce = generateRandomString();

        StringBuilder str = new StringBuilder();
        str.append("Digest realm=\"").append(realm).append("\", ");
        str.append("nonce=\"").append(nonce).append("\", ");
        str.append("algorithm=").append(DIGEST_ALGORITHM).append(", ");
        str.append("qop=\"").append(DIGEST_QOP).append('\"');

        return str.toString();
    }


    /**
     * When validatePassword is true, only the length rule applies, because there is no existing
     * password to compare against. On success the builder receives a random user token, a refresh
     * time one maximum token age ahead, and the password fields. On failure the builder is left
     * untouched.
     */
    @Override
    public PasswordValidationResult setInitialUserInfo(UserInfo.Builder builder, String password,
            PasswordType passwordType, boolean validatePassword) {
        PasswordValidationResult result = validatePassword
                ? validatePassword(Optional.empty(), password)
                : PasswordValidationResult.success();

        if (result.isSuccess()) {
            builder.currentUserToken(generateRandomString());
            builder.userTokenRefreshTime(DateTime.now().plus((int) (1000 * configuration.getAuthTokenMaxAgeSeconds())));

            PasswordDigester.setPasswordFields(builder, password, passwordType);
        }

        return result;
    }


    /**
     * Update the given {@code UserInfo} with a new, valid password.
     *
     * @param userInfo          The {@code UserInfo} object to update
     * @param password          The new (unhashed) password.  It is used to generate the password hash
     *                          and to validate the new password against the current password.
     * @param validatePassword  Validate the new password is not too short and not equal to the
     *                          current password
     * @return                  The result of the validation.  In case of failure the
     *                          {@code userInfo} is left unaltered.
     */
    @Override
    public PasswordValidationResult updatePassword(UserInfo userInfo, String password, boolean validatePassword) {
        PasswordValidationResult result = validatePassword
                ? validatePassword(Optional.of(userInfo), password)
                : PasswordValidationResult.success();

        // Only the password fields change. The user tokens are not rotated here, so existing
        // sessions stay valid after a password change.
        if (result.isSuccess()) {
            PasswordDigester.setPasswordFields(userInfo, password);
        }
        return result;
    }

    /**
     * The length check comes first. For example, "abc" fails as too short without being hashed and
     * compared. An empty Optional, used for new users, skips the similarity check.
     */
    private PasswordValidationResult validatePassword(Optional<UserInfo> userInfo, String password) {
        if (password.length() < MIN_PASSWORD_LENGTH) {
            return PasswordValidationResult.failure(SerenityCode.PASSWORD_TOO_SHORT,
                    "Password is too short");
        }

        if (userInfo.isPresent() && userPasswordMatches(userInfo.get(), password)) {
            return PasswordValidationResult.failure(SerenityCode.PASSWORD_TOO_SIMILAR,
                    "Password must be different from current password");
        }

        return PasswordValidationResult.success();
    }

    private boolean userPasswordMatches(UserInfo user, String password) {
        return PasswordDigester.passwordMatches(user, password);
    }


    /**
     * The agent and runAs values come from the request URI's query string, not from the header,
     * and a non-numeric runAsPriority makes Integer.parseInt throw NumberFormatException. Header
     * attributes are split on commas and then on the first '='. Unknown attributes, a wrong realm
     * or uri, and any qop other than "auth" are all rejected.
     */
    private ParsedDigestCredentials parseDigestCredentials(SerenityDigestCredentials credentials) {

        URI uri = credentials.getUri();
        Map<String, String> queryParams = queryStringToMap(uri);

        String agent = queryParams.get("agent");
        String runAsUser = queryParams.get("runAsUser");
        String runAsPriorityString = queryParams.get("runAsPriority");
        Integer runAsPriority = runAsPriorityString == null ? null : Integer.parseInt(runAsPriorityString);

        String authorizationHeader = credentials.getAuthorizationHeader().trim();

        if (!authorizationHeader.startsWith("Digest")) {
            throw new AuthenticationException("Expected digest");
        }

        String username = null;
        String domain = null;
        String user = null;
        String nonce = null;
        String cnonce = null;
        String nonceCount = null;
        String response = null;
        String qop = null;

        // Skips the six characters of "Digest", which were checked above, before splitting the
        // rest on commas.
        StringTokenizer st = new StringTokenizer(authorizationHeader.substring(6), ",");

        while (st.hasMoreTokens()) {
            String token = st.nextToken();

            int pos = token.indexOf('=');

            if (pos < 0) {
                throw new AuthenticationException("Invalid digest header attribute " + token);
            }

            String attributeName = token.substring(0, pos).trim();
            String attributeValue = token.substring(pos + 1).trim();

            // Surrounding double quotes are stripped. An opening quote with no closing one is
            // rejected.
            if (attributeValue.startsWith("\"")) {
                if (!attributeValue.endsWith("\"")) {
                    throw new AuthenticationException("Invalid digest header attribute value " + attributeValue);
                }

                attributeValue = attributeValue.substring(1, attributeValue.length() - 1);
            }

            if (attributeName.equals("username")) {
                username = attributeValue;

                // "alice" becomes user alice in the domain LOCAL, and "alice@corp" becomes user
                // alice in the domain corp. "a@b@c" splits into three parts and is rejected.
                String[] parts = username.split("@");
                if (parts.length == 1) {
                    domain = "LOCAL";
                    user = parts[0];
                }
                else if (parts.length == 2) {
                    domain = parts[1];
                    user = parts[0];
                }
                else {
                    throw new AuthenticationException("Invalid digest username");
                }
            }
            else if (attributeName.equals("realm")) {
                if (!attributeValue.equals(credentials.getRealm())) {
                    throw new AuthenticationException("Invalid realm");
                }
            }
            else if (attributeName.equals("uri")) {
                // The uri attribute must equal the request URI's string form exactly, so a client
                // quoting a different encoding fails.
                if (!attributeValue.equals(uri.toString())) {
                    throw new AuthenticationException("Invalid realm");
                }
            }
            else if (attributeName.equals("nonce")) {
                nonce = attributeValue;
            }
            else if (attributeName.equals("nc")) {
                nonceCount = attributeValue;
            }
            else if (attributeName.equals("cnonce")) {
                cnonce = attributeValue;
            }
            else if (attributeName.equals("qop")) {
                if (!attributeValue.equals(DIGEST_QOP)) {
                    throw new AuthenticationException("qop " + attributeValue + " not supported");
                }
                qop = attributeValue;
            }
            else if (attributeName.equals("response")) {
                response = attributeValue;
            }
            else {
                throw new AuthenticationException("Unknown digest attribute " + attributeName);
            }
        }

        // When qop is present, nc and cnonce are required, and calculateDigest relies on this when
        // it calls get() on them.
        if (qop != null) {
            if (nonceCount == null || cnonce == null) {
                throw new AuthenticationException("nc and cnonce required if qop is " + DIGEST_QOP);
            }
        }

        return new ParsedDigestCredentials(uri, credentials.getMethod(), credentials.getRealm(),
                username, domain, user, agent, runAsUser, runAsPriority, nonce, nonceCount, cnonce, qop, response);
    }

    /**
     * Keeps only the first value of each parameter, so "?agent=a&agent=b" yields agent=a.
     * Parameters with an empty value list are dropped. Each kept value is also passed through
     * UriUtil.decode.
     */
    private static Map<String, String> queryStringToMap(URI uri) {
        QueryStringDecoder queryStringDecoder = new QueryStringDecoder(uri);
        Map<String, List<String>> params = queryStringDecoder.parameters();

        Map<String, String> map = new HashMap<>();

        for (Map.Entry<String, List<String>> paramEntry : params.entrySet()) {
            String key = paramEntry.getKey();
            List<String> values = paramEntry.getValue();

            if (!values.isEmpty()) {
                String encodedValue = values.get(0);
                String decodedValue = UriUtil.decode(encodedValue);
                map.put(key, decodedValue);
            }
        }

        return map;
    }

    /**
     * Computes HA1 = MD5(username:realm:password) over the full username as sent (for example
     * "alice@corp"), and HA2 = MD5(method:uri). The response is MD5(hex(HA1):nonce:hex(HA2))
     * without qop, or MD5(hex(HA1):nonce:nc:cnonce:auth:hex(HA2)) with qop. Each hash is
     * hex-encoded in lower case before reuse.
     */
    private String calculateDigest(ParsedDigestCredentials credentials, String password) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance(DIGEST_ALGORITHM);

        md.update(credentials.getUsername().getBytes(DIGEST_CHARSET));
        md.update((byte) ':');
        md.update(credentials.getRealm().getBytes(DIGEST_CHARSET));
        md.update((byte) ':');
        md.update(password.getBytes(DIGEST_CHARSET));

        byte[] ha1 = md.digest();

        // The reset clears the digest state so that HA2 starts clean. digest() also resets, so
        // this call is only belt and braces.
        md.reset();
        md.update(credentials.getMethod().getBytes(DIGEST_CHARSET));
        md.update((byte) ':');
        md.update(credentials.getUri().toString().getBytes(DIGEST_CHARSET));

        byte[] ha2 = md.digest();
        md.reset();

        String qop = credentials.getQop().orElse(null);
        if (qop == null) {
            md.update(encode(ha1).getBytes(DIGEST_CHARSET));
            md.update((byte) ':');
            md.update(credentials.getNonce().getBytes(DIGEST_CHARSET));
            md.update((byte) ':');
            md.update(encode(ha2).getBytes(DIGEST_CHARSET));
        }
        else {
            md.update(encode(ha1).getBytes(DIGEST_CHARSET));
            md.update((byte) ':');
            md.update(credentials.getNonce().getBytes(DIGEST_CHARSET));
            md.update((byte) ':');
            md.update(credentials.getNonceCount().get().getBytes(DIGEST_CHARSET));
            md.update((byte) ':');
            md.update(credentials.getCnonce().get().getBytes(DIGEST_CHARSET));
            md.update((byte) ':');
            md.update(DIGEST_QOP.getBytes(DIGEST_CHARSET));
            md.update((byte) ':');
            md.update(encode(ha2).getBytes(DIGEST_CHARSET));
        }

        byte[] digest = md.digest();

        return encode(digest);
    }

    /**
     * Produces lowercase hex, so the bytes {0x0A, 0xFF} become "0aff". The comparison with the
     * client's response is case-sensitive, so the lower case matters.
     */
    private static String encode(byte[] binaryData) {
        return DatatypeConverter.printHexBinary(binaryData).toLowerCase();
    }

    /**
     * Produces 32 random bytes (256 bits) encoded with StringUtils.base64Encode. It is used for
     * user tokens, digest nonces and the unguessable local password of LDAP-created users.
     */
    private String generateRandomString() {
        byte[] randomBytes = new byte[32];

        random.nextBytes(randomBytes);

        return StringUtils.base64Encode(randomBytes);
    }

    /**
     * Reads the cached LdapConfigInfo row and unwraps it without checking that it is present.
     */
    @Override
    public boolean isLdapEnabled() {
        return ldapConfigCache.get().get().isEnabled();
    }

    /**
     * Marked as a shell Command. It gives every user a new token and clears the previous one, all
     * in a single transaction with one commit, so every outstanding cookie and digest password
     * stops working.
     */
    @Command(description = "Expire all auth tokens")
    public void expireAuthTokens() {
        LOG.info("Expiring auth tokens for all users");

        DateTime now = DateTime.now();

        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            for (UserInfo userInfo : datastore.readAll(UserInfo.class)) {
                expireAuthToken(userInfo, now);
            }
            tx.commit();
        }

        LOG.info("Done expiring auth tokens for all users");
    }

    /**
     * Same as expireAuthTokens, but names listed in SerenityConstants.INTERNAL_USER_NAMES are
     * excluded, so internal accounts keep their sessions.
     */
    public void expireExternalUserAuthTokens() {
        LOG.info("Expiring auth tokens for all external users");

        DateTime now = DateTime.now();

        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {

            for (UserInfo userInfo : datastore.readAll(UserInfo.class,
                    UserInfo.Field.NAME.isNotIn(SerenityConstants.INTERNAL_USER_NAMES))) {

                expireAuthToken(userInfo, now);
            }

            tx.commit();
        }

        LOG.info("Done expiring auth tokens for all external users");
    }

    /**
     * Re-reads the user by id inside the transaction instead of trusting the argument. If the user
     * no longer exists, nothing is committed.
     */
    @Override
    public void expireAuthTokenForUser(UserInfo user) {
        LOG.info("Expiring auth tokens for user {}", user.getName());

        DateTime now = DateTime.now();

        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            UserInfo userInfo = datastore.getById(UserInfo.class, user.getId()).orElse(null);

            if (userInfo != null) {
                expireAuthToken(userInfo, now);

                tx.commit();
            }
        }

        LOG.info("Done expiring auth tokens for user {}", user.getName());
    }


    /**
     * Sets the previous token to null, unlike the periodic rotation, so tokens issued before this
     * call are rejected immediately. The refresh time moves one maximum age ahead.
     */
    private void expireAuthToken(UserInfo userInfo, DateTime now) {
        String newUserToken = generateRandomString();
        DateTime newUserTokenRefreshTime = now.plus((int) (1000 * configuration.getAuthTokenMaxAgeSeconds()));

        userInfo.setCurrentUserToken(newUserToken);
        userInfo.setPreviousUserToken(null);
        userInfo.setUserTokenRefreshTime(newUserTokenRefreshTime);

    }

    /**
     * Runs the full authenticate path and discards the UserInfo half of the pair.
     */
    public SerenityPrincipal simpleAuthentication(SerenityCredentials credentials)
            throws AuthenticationException {
        return authenticate(credentials).getLeft();
    }


    /**
     * In one transaction, this inserts any LDAP role names missing locally, then creates or
     * updates the user. Existing users have their names, email and roles replaced. Phones are
     * matched by type: for example, stored HOME and WORK with LDAP WORK and MOBILE give an updated
     * WORK, an inserted MOBILE and a removed HOME.
     */
    private UserInfo syncWithLdapData(LdapUserData ldapUserData, String domain, String userName) {
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            // create all non-existing roles
            List<RoleInfo> existingRoles = datastore.readAll(RoleInfo.class,
                    RoleInfo.Field.NAME.isIn(ldapUserData.getRoleNames()));

            Set<String> existingRoleNames = existingRoles.stream()
                    .map(r -> r.getName())
                    .collect(Collectors.toSet());


            List<RoleInfo> newRoles = ldapUserData.getRoleNames().stream()
                    .filter(rn -> !existingRoleNames.contains(rn))
                    .map(rn -> new RoleInfo.Builder()
                            .id(UUID.randomUUID().toString())
                            .name(rn)
                            .build())
                    .collect(Collectors.toList());

            // Inserts only the roles whose names were not found, so roles that already exist are
            // reused rather than duplicated.
            newRoles.forEach(lr -> {
                datastore.insert(lr);
                LOG.info("LDAP synchronization created role {}", lr);
            });

            // Unlike the cache key in authenticateWithLdap, the user name here is not lowercased,
            // so queryByUpn receives the name as typed.
            Upn upn = new Upn(userName, domain);

            UserInfo user = datastore.readOne(UserInfo.class, UserUtil.queryByUpn(upn)).orElse(null);

            if (user == null) {
                UserInfo.Builder userBld = UserInfo
                        .builder()
                        .id(UUID.randomUUID().toString())
                        .name(userName)
                        .domain(domain)
                        .upnInLowerCase(upn.toString().toLowerCase())
                        .firstName(ldapUserData.getFirstName().orElse(null))
                        .lastName(ldapUserData.getLastName().orElse(null))
                        .email(ldapUserData.getEmail().orElse(null))
                        .addRoles(existingRoles)
                        .addRoles(newRoles);

                // the user can't be authenticated using local authentication
                setInitialUserInfo(userBld, generateRandomString(), PasswordType.HASH_PBKDF2_512_100, false);

                // New users get a random token and a password nobody knows, set without
                // validation, so they can only log in through LDAP.
                user = userBld.build();

                datastore.insert(user);
                LOG.info("LDAP synchronization created user {}", user);

                for (Pair<PhoneTypeEnum, String> ldapPhone : ldapUserData.getPhoneNumbers()) {
                    PhoneNumberInfo phone = PhoneNumberInfo
                            .builder()
                            .user(user)
                            .type(ldapPhone.getLeft())
                            .number(ldapPhone.getRight())
                            .build();

                    datastore.insert(phone);
                    user.addPhoneNumbers(phone);
                }
            }
            else {
                user.setFirstName(ldapUserData.getFirstName().orElse(null));
                user.setLastName(ldapUserData.getLastName().orElse(null));
                user.setEmail(ldapUserData.getEmail().orElse(null));
                user.clearRoles();

                user.addRoles(newRoles);
                user.addRoles(existingRoles);

                // Collectors.toMap requires each phone type to appear at most once on the stored
                // user; a duplicate type would throw IllegalStateException.
                Map<PhoneTypeEnum, PhoneNumberInfo> existingPhones = user.getPhoneNumbers().stream()
                        .collect(Collectors.toMap(p->p.getType(),p->p));

                user.clearPhoneNumbers();

                for (Pair<PhoneTypeEnum, String> ldapPhone : ldapUserData.getPhoneNumbers()) {
                    PhoneNumberInfo existingPhone = existingPhones.remove(ldapPhone.getLeft());

                    if (existingPhone != null) {
                        existingPhone.setNumber(ldapPhone.getRight());
                        user.addPhoneNumbers(existingPhone);
                    }
                    else {
                        PhoneNumberInfo newPhone = PhoneNumberInfo.builder()
                                .type(ldapPhone.getLeft())
                                .number(ldapPhone.getRight())
                                .user(user)
                                .build();
                        datastore.insert(newPhone);
                        user.addPhoneNumbers(newPhone);
                    }
                }

                // Whatever is still in the map is a phone type that LDAP no longer reports, and
                // each one is deleted.
                existingPhones.forEach((t,p)-> datastore.remove(p));
            }

            tx.commit();

            return user;
        }
    }


    /**
     * LDAP is called only when user data needs a sync (the sync feature is on and no recent mark
     * exists) or when the password is not in the cache. If both are cached, no LDAP call is made
     * and the local user is returned. A failed bind throws before anything is cached.
     */
    private UserInfo authenticateWithLdap(LdapConfigInfo ldapConfig,
                                          SerenityUserPasswordCredentials credentials) {
        // The key lowercases the user name, so the password cache and the sync cache ignore case
        // in the same way as the UserInfo cache.
        Upn ldapCacheKey = new Upn(credentials.getUser().toLowerCase(), credentials.getDomain());

        // if LDAP synchronization of users and roles is enabled
        // and the user has been synchronized recently ldapSyncCache
        // then do not retrieve LDAP user information.
        boolean retrieveUserData = ldapConfig.isLdapUsersAndRoles() &&
                ldapSyncCache.getIfPresent(ldapCacheKey) == null;

        String cachedPassword = ldapPasswordCache.getIfPresent(ldapCacheKey);

        // A cached value that does not match the password typed, for example after a password
        // change in LDAP, forces a real bind rather than a rejection.
        boolean authenticateAgainstLdap = cachedPassword == null || !
                PasswordDigester.matchesCachedPassword(cachedPassword, credentials.getPassword());

        LdapUserData ldapUserData = null;

        if (retrieveUserData || authenticateAgainstLdap) {
            try {
                // if not LDAP synchronization is enabled then ldapUserData will be null
                ldapUserData = ldapAuthenticationUtil
                        .authenticateAndRetrieveUserData(credentials.getUser(),
                                credentials.getPassword(), ldapConfig,
                                authenticateAgainstLdap, retrieveUserData).orElse(null);
            }
            catch (javax.naming.AuthenticationException ex) {
                throw new com.meldavik.vms.auth.api.AuthenticationException("LDAP authentication failed", ex);
            }
        }

        if (authenticateAgainstLdap) {
            // Reached only after a successful bind, because a failure has already thrown, so only
            // verified passwords are cached.
            ldapPasswordCache.put(ldapCacheKey,
                    PasswordDigester.getPasswordForCache(credentials.getPassword()));
        }

        if (ldapUserData != null) { // this means that ldapConfig.isLdapUsersAndRoles == true
            // mark user as synchronized
            ldapSyncCache.put(ldapCacheKey, Boolean.TRUE);
            // The sync result is returned directly, without going through validate.
            return syncWithLdapData(ldapUserData, credentials.getDomain(), credentials.getUser());
        }
        else { // if LDAP synchronization is disabled or cached password matches
            // retrieve the local user information
            return validate(credentials.getDomain(), credentials.getUser(), credentials.getRunAsUser());
        }
    }

    /**
     * Returns false only for an LDAP AuthenticationException. Other exceptions from
     * validateConfiguration propagate to the caller.
     */
    public boolean validateLdapConfiguration(Optional<String> userName, Optional<String> userPassword, LdapConfigInfo ldapConfigInfo) {
        try {
            ldapAuthenticationUtil.validateConfiguration(userName, userPassword, ldapConfigInfo);
            return true;
        }
        catch (javax.naming.AuthenticationException e) {
            return false;
        }
    }

    /**
     * Inserts a disabled placeholder row on port 389 when no row is cached, so the get() calls on
     * ldapConfigCache elsewhere find a value.
     */
    private void createLdapDataStoreEntryIfNecessary() {
        if (!ldapConfigCache.get().isPresent()) {

            LOG.info("Creating initial LDAP entry in database");

            LdapConfigInfo ldapConfigInfo = LdapConfigInfo.builder()
                    .baseDn("")
                    .serverName("")
                    .serverPort(389)
                    .serverTlsEnabled(false)
                    .enabled(false)
                    .searchAttributes("")
                    .build();

            datastore.insert(ldapConfigInfo);
        }
    }

}
