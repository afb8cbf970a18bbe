/*
 * Authenticates callers from five kinds of credentials: password, auth token, HTTP Digest,
 * Kerberos negotiate and serenity token. Each path returns a principal paired with the stored
 * UserInfo. User records are read through a Guava cache keyed by lowercased user name and domain,
 * and LDAP and auth settings come from SingletonDataCache instances. start must run before any
 * authentication, because it builds the caches, ensures both config rows exist, registers DB hooks
 * and a cluster listener, and schedules a job that rotates each user's random token. Auth tokens
 * and Digest responses are derived from that rotating token, and the previous token stays accepted
 * for one rotation. The class also sets, validates and expires passwords and exposes shell
 * commands.
 */
package com.meldavik.vms.authentication;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.AuthExpiredException;
import com.meldavik.vms.auth.api.Authentication;
import com.meldavik.vms.auth.api.AuthenticationException;
import com.meldavik.vms.auth.api.LdapUserData;
import com.meldavik.vms.auth.api.PasswordType;
import com.meldavik.vms.auth.api.PasswordValidationResult;
import com.meldavik.vms.auth.api.SerenityAuthTokenCredentials;
import com.meldavik.vms.auth.api.SerenityCredentials;
import com.meldavik.vms.auth.api.SerenityDigestCredentials;
import com.meldavik.vms.auth.api.SerenityNegotiateCredentials;
import com.meldavik.vms.auth.api.SerenityPrincipal;
import com.meldavik.vms.auth.api.SerenityTokenCredentials;
import com.meldavik.vms.auth.api.SerenityUserPasswordCredentials;
import com.meldavik.vms.auth.api.SimpleAuthentication;
import com.meldavik.vms.auth.kerberos.Krb5AuthenticationUtil;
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
import com.meldavik.vms.serenity.types.SerenityError;
import com.meldavik.vms.serenity.types.Upn;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.StringUtils;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.network.UriUtil;
import com.meldavik.vms.util.shell.Command;
import com.meldavik.vms.util.shell.CommandHandlerUtil;
import com.meldavik.vms.util.shell.OutputTable;
import com.meldavik.vms.util.shell.ShellPrintWriter;
import com.meldavik.vms.util.test.PristineCleaning;
import com.meldavik.vms.vxs.db.types.AuthConfigInfo;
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

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves both the full Authentication contract and SimpleAuthentication. simpleAuthentication runs
 * the same authenticate dispatch and drops the UserInfo half of the result.
 */
@Component
public class AuthenticationImpl implements Authentication, SimpleAuthentication {
    public static final String CORE_LEGACY_PASSWORD_SALT = "ffffffff";

    private static final Logger LOG = LoggerFactory.getLogger(AuthenticationImpl.class);
    private static final String AUTH_TOKEN_COOKIE_PATH = "/";
    /**
     * Period, in seconds, of the cluster task that rotates user tokens whose refresh time has
     * passed.
     */
    private static final int PERIODIC_JOBS_FREQUENCY_SECONDS = 60;
    /**
     * Every Digest field is turned into bytes with this charset before hashing. String.getBytes
     * replaces characters outside Latin-1 with '?', so the client must hash the same bytes to
     * match.
     */
    private static final Charset DIGEST_CHARSET = StandardCharsets.ISO_8859_1;
    private static final String DIGEST_ALGORITHM = "MD5";
    /**
     * The only quality-of-protection value accepted. parseDigestCredentials rejects any other qop,
     * and calculateDigest hashes this literal rather than the client's value.
     */
    private static final String DIGEST_QOP = "auth";
    /**
     * Half-width of the window around a user's token refresh time. A failed token or Digest check
     * is retried once, after reloading the user, when that time falls within now ±30 seconds.
     */
    private static final int CLOCK_SKEW_SECONDS = 30;
    /**
     * Checked by validatePassword before anything else: a 7-character password fails with
     * PASSWORD_TOO_SHORT, an 8-character one passes this step.
     */
    private static final int MIN_PASSWORD_LENGTH = 8;

    private final DataStore datastore;
    private final AuthenticationConfig configuration;
    private final LdapAuthenticationUtil ldapAuthenticationUtil;
    private final Krb5AuthenticationUtil krb5AuthenticationUtil;
    private final Cluster cluster;

    /**
     * Registers Jdk8Module so Optional values in AuthToken and SerenityToken can be read and
     * written. The same mapper is handed to SerenityTokenAuth.
     */
    private ObjectMapper objectMapper = new ObjectMapper().registerModule(new Jdk8Module());
    /**
     * Source of the 32 random bytes behind user tokens and Digest nonces.
     */
    private SecureRandom random = new SecureRandom();
    /**
     * Built in start, so it is null until start has run. It holds regular users and, through the
     * loader's fallback, ephemeral users.
     */
    private LoadingCache<Upn, UserInfo> upnToUserInfoCache;
    private UserDbHook userDbHook;
    private AuthConfigDbHook authConfigDbHook;
    private AuthenticationImplNotificationListener notificationListener;
    private String notificationListenerRegistrationId;
    private SingletonDataCache<LdapConfigInfo> ldapConfigCache;
    /**
     * Maps a lowercased UPN to the cached form of the last password LDAP accepted. A repeat login
     * with the same password can then skip the directory until the entry expires.
     */
    private Cache<Upn, String> ldapPasswordCache;
    /**
     * Presence of a key means LDAP user data for that UPN was synced recently. While it is
     * present, authenticateWithLdap and authenticateWithNegotiate skip retrieving user data.
     */
    private Cache<Upn, Boolean> ldapSyncCache;
    private SingletonDataCache<AuthConfigInfo> authConfigCache;
    /**
     * Set only by skipBackgroundJobsForTestingOnly, and start and stop read it.
     */
    private boolean skipBackgroundJobs;
    /**
     * Handles serenity token checks and ephemeral user lookup, sharing this datastore and mapper.
     */
    private final SerenityTokenAuth serenityTokenAuth;

    @Inject
    public AuthenticationImpl(DataStore authenticationStore, ConfigStore configStore,
                              LdapAuthenticationUtil ldapAuthenticationUtil, Krb5AuthenticationUtil krb5Authenticator,
                              Cluster cluster) {
        this.datastore = authenticationStore;
        // Config is looked up under the AuthenticationConfig class name, with a default-built
        // instance passed in as well. Its values size the caches and set token lifetime.
        this.configuration = configStore.getConfig(AuthenticationConfig.class.getName(), AuthenticationConfig.builder().build());
        this.ldapAuthenticationUtil = ldapAuthenticationUtil;
        this.krb5AuthenticationUtil = krb5Authenticator;
        this.cluster = cluster;
        // Created here rather than in start, so getAuthConfig and isPasswordExpired have a cache
        // object even before activation.
        this.authConfigCache = new SingletonDataCache<>(datastore, cluster, "AuthConfigCache", AuthConfigInfo.class);
        this.serenityTokenAuth = new SerenityTokenAuth(datastore, objectMapper);
    }

    @Activate
    public void start() {
        // A cache miss reads the user by UPN from the datastore and falls back to an ephemeral
        // user. If neither exists it throws AuthenticationException, which Guava wraps;
        // getUserInfoIfExists turns that wrapped case into empty.
        CacheLoader<Upn, UserInfo> loader = CacheLoader.from(upn -> datastore.readOne(UserInfo.class,
                UserUtil.queryByUpn(upn)).or(() -> serenityTokenAuth.queryEphemeralUserByUpn(upn))
                .orElseThrow(() -> new AuthenticationException("Invalid user")));

        // Expiry counts from last access, so a user who authenticates often keeps the cached
        // record until a hook or the skew retry invalidates it. The size limit evicts other
        // entries.
        upnToUserInfoCache = CacheBuilder.newBuilder()
                .expireAfterAccess(configuration.getUserInfoCacheExpireSeconds(), TimeUnit.SECONDS)
                .maximumSize(configuration.getUserInfoCacheSize())
                .build(loader);

        ldapConfigCache = new SingletonDataCache<>(datastore, cluster, "LdapConfigCache", LdapConfigInfo.class);
        // Must follow the ldapConfigCache assignment because it reads through that cache. Later
        // reads of ldapConfigCache.get().get() rely on this row existing.
        createLdapDataStoreEntryIfNecessary();

        // Expiry counts from write, so a cached LDAP password stays usable for a fixed time after
        // the directory last accepted it, however often it is used.
        ldapPasswordCache = CacheBuilder.newBuilder()
                .expireAfterWrite(configuration.getLdapCachePasswordExpireSeconds(), TimeUnit.SECONDS)
                .maximumSize(configuration.getLdapCacheSize())
                .build();

        // Shares the LDAP cache size limit but has its own expiry, which sets how often LDAP user
        // data is re-synced per user.
        ldapSyncCache = CacheBuilder.newBuilder()
                .expireAfterWrite(configuration.getLdapSyncExpireSeconds(), TimeUnit.SECONDS)
                .maximumSize(configuration.getLdapCacheSize())
                .build();

        // Skipped entirely when skipBackgroundJobs is set.
        startBackgroundJobs();

        authConfigDbHook = new AuthConfigDbHook(this);
        // The hook receives this instance, so datastore changes to AuthConfigInfo can call back
        // into it.
        datastore.registerDbHook(AuthConfigInfo.class, authConfigDbHook);

        userDbHook = new UserDbHook(this, cluster);
        // Same for UserInfo changes. This hook also gets the cluster.
        datastore.registerDbHook(UserInfo.class, userDbHook);

        notificationListener = new AuthenticationImplNotificationListener(this);
        // The returned id is kept so stop can remove exactly this listener.
        notificationListenerRegistrationId = cluster.registerMessageListener(
                AuthenticationImplNotification.class.getSimpleName(), AuthenticationImplNotification.class,
                notificationListener);

        // Reads the datastore directly rather than authConfigCache, unlike the LDAP check above.
        createAuthConfigEntryIfNecessary();

        // Registers the @Command methods of this class as shell handlers.
        CommandHandlerUtil.registerHandlers(this);
    }

    @Deactivate
    public void stop() {
        // Undoes the registrations made in start. The caches are left as they are.
        cluster.unregisterMessageListener(AuthenticationImplNotification.class.getSimpleName(),
                notificationListenerRegistrationId);

        datastore.unregisterDbHook(UserInfo.class, userDbHook);
        datastore.unregisterDbHook(AuthConfigInfo.class, authConfigDbHook);

        stopBackgroundJobs();
    }

    /**
     * Starts the token rotation job unless tests turned background jobs off.
     */
    private void startBackgroundJobs() {
        if (skipBackgroundJobs) {
            // For unit testing
            return;
        }

        // Scheduled as a leader task on the cluster every PERIODIC_JOBS_FREQUENCY_SECONDS.
        cluster.scheduleLeaderTask("updateExpiredUserTokens", this::updateExpiredUserTokens,
                PERIODIC_JOBS_FREQUENCY_SECONDS, TimeUnit.SECONDS);
    }

    /*
     * Invalidates entry in user info guava cache
     */
    void invalidateCache(String domain, String user) {
        // The key lowercases the user name but not the domain, matching how fetchUserAndValidate
        // and getUserInfoIfExists build keys. Any other casing of the domain is a different entry.
        upnToUserInfoCache.invalidate(new Upn(user.toLowerCase(), domain));
    }

    @PristineCleaning
    public void invalidateCache() {
        // Drops every cached user, so the next lookup of each reads the datastore again.
        upnToUserInfoCache.invalidateAll();
    }

    private void stopBackgroundJobs() {
        if (skipBackgroundJobs) {
            // For unit testing
            return;
        }
    }

    /**
     * For each user whose refresh time is at or before now, this moves the current token into the
     * previous slot, stores a fresh random token and pushes the refresh time ahead. With a max age
     * of 3600 s the new refresh time is now plus 3,600,000 ms. Tokens issued before the rotation
     * stay valid until the next one, because the previous token is still accepted.
     */
    private void updateExpiredUserTokens() {
        LOG.debug("Updating expired user tokens");
        DateTime now = DateTime.now();
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            List<UserInfo> usersWithExpiredTokens = datastore.readAll(UserInfo.class,
                    UserInfo.Field.USER_TOKEN_REFRESH_TIME.lessThanOrEqual(now));
            for (UserInfo userInfo : usersWithExpiredTokens) {
                String newUserToken = generateRandomString();
                DateTime newUserTokenRefreshTime = now.plus(configuration.getAuthTokenMaxAgeSeconds() * 1000);
                // The update matches on both id and the current token as read. If another writer
                // replaced the token after the read, the row no longer matches and is left alone.
                datastore.update(UserInfo.class, Query.and(
                        UserInfo.Field.ID.isEqualTo(userInfo.getId()),
                        UserInfo.Field.CURRENT_USER_TOKEN.isEqualTo(userInfo.getCurrentUserToken())),
                        ImmutableList.of(
                                UserInfo.Field.CURRENT_USER_TOKEN.set(newUserToken),
                                UserInfo.Field.USER_TOKEN_REFRESH_TIME.set(newUserTokenRefreshTime),
                                UserInfo.Field.PREVIOUS_USER_TOKEN.set(userInfo.getCurrentUserToken())));
                LOG.debug("Updating user token for user {}", userInfo.getName());
                tx.commit();
            }
        }
        LOG.info("Done updating expired user tokens");
    }

    @Override
    public Pair<SerenityPrincipal, UserInfo> authenticate(SerenityCredentials credentials) {
        // Checks credential types in a fixed order. A credentials object of any other type,
        // including null, ends in a RuntimeException rather than an AuthenticationException.
        if (credentials instanceof SerenityUserPasswordCredentials) {
            return authenticateWithUserPasswordCredentials((SerenityUserPasswordCredentials) credentials);
        }

        if (credentials instanceof SerenityAuthTokenCredentials) {
            return authenticateWithAuthToken((SerenityAuthTokenCredentials) credentials);
        }

        if (credentials instanceof SerenityDigestCredentials) {
            return authenticateWithDigest((SerenityDigestCredentials) credentials);
        }

        if (credentials instanceof SerenityNegotiateCredentials) {
            return authenticateWithNegotiate((SerenityNegotiateCredentials) credentials);
        }

        if (credentials instanceof SerenityTokenCredentials) {
            return authenticateWithSerenityToken((SerenityTokenCredentials) credentials);
        }

        throw new RuntimeException("Unrecognized credential type: [" + credentials + "]");
    }

    /**
     * Chooses LDAP or the stored password hash. When the stored hash is accepted and its type
     * needs migration, it re-hashes the password the user just typed.
     */
    private Pair<SerenityPrincipal, UserInfo> authenticateWithUserPasswordCredentials(SerenityUserPasswordCredentials
                                                                                              credentials) {
        // Relies on start having created the LDAP config row, otherwise the Optional get throws.
        LdapConfigInfo ldapConfig = ldapConfigCache.get().get();
        // A user not in the datastore gives null here instead of an exception, so the LDAP path
        // can still create the user through sync.
        UserInfo userInfo = getUserInfoIfExists(credentials).orElse(null);
        // Internal user names never go to LDAP. An existing user flagged bypassLdap is checked
        // locally even when LDAP is on.
        boolean useLdap = ldapConfig.isEnabled() &&
                !SerenityConstants.INTERNAL_USER_NAMES.contains(credentials.getUser());
        if (useLdap && userInfo != null) {
            useLdap = !userInfo.isBypassLdap();
        }
        if (useLdap) {
            userInfo = authenticateWithLdap(ldapConfig, credentials);
        } else {
            // A missing user counts as invalid credentials, so an unknown name and a wrong
            // password produce the same error.
            boolean validCreds = userInfo != null && PasswordDigester.passwordMatches(userInfo, credentials.getPassword());
            if (validCreds && userInfo.getPasswordType().needsMigration()) {
                // The user is re-read inside the transaction and needsMigration is checked again.
                // If another login migrated the hash meanwhile, nothing is rewritten.
                try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
                    UserInfo updatedUserInfo = datastore.getById(UserInfo.class, userInfo.getId()).orElse(null);
                    if (updatedUserInfo.getPasswordType().needsMigration()) {
                        PasswordDigester.migratePassword(updatedUserInfo, credentials.getPassword());
                        tx.commitAndClose();
                    }
                }
            }
            if (validCreds) {
                // Runs only after the password matched, so account-disabled, run-as and
                // expired-password errors are reported only to callers who know the password.
                validate(userInfo, credentials.getRunAsUser(), credentials.getRunAsPriority(), credentials.getAgent());
            } else {
                throw new AuthenticationException("Invalid credentials");
            }
        }
        // The user name comes from the stored record, keeping its stored casing, while the domain
        // is taken from the credentials as given.
        SerenityPrincipal principal = SerenityPrincipal.builder()
                .domain(credentials.getDomain())
                .user(userInfo.getName())
                .agent(credentials.getAgent().orElse(null))
                .runAsUser(credentials.getRunAsUser().orElse(null))
                .runAsPriority(credentials.getRunAsPriority().orElse(null))
                .build();
        return Pair.of(principal, userInfo);
    }

    private Optional<UserInfo> getUserInfoIfExists(SerenityUserPasswordCredentials credentials) {
        try {
            // Lowercasing the name makes "Alice" and "alice" in the same domain share one cache
            // entry.
            return Optional.of(upnToUserInfoCache.get(new Upn(credentials.getUser().toLowerCase(), credentials.getDomain())));
        } catch (ExecutionException | UncheckedExecutionException e) {
            Throwable wrappedThrowable = e.getCause();
            // Only a missing user becomes empty. Other unchecked causes are rethrown unchanged,
            // and checked causes are wrapped in RuntimeException.
            if (wrappedThrowable instanceof AuthenticationException) {
                return Optional.empty();
            }
            Throwables.throwIfUnchecked(wrappedThrowable);
            throw new RuntimeException(wrappedThrowable);
        }
    }

    /**
     * Validates the Digest response against the user's auth token string, not the stored password.
     * Clients must therefore hash the same value the auth_token cookie carries.
     */
    private Pair<SerenityPrincipal, UserInfo> authenticateWithDigest(SerenityDigestCredentials credentials) {
        ParsedDigestCredentials parsedCredentials = parseDigestCredentials(credentials);
        // Account checks run before the response is compared, so a disabled account fails with its
        // own message whatever the digest was.
        UserInfo userInfo = fetchUserAndValidate(parsedCredentials.getDomain(), parsedCredentials.getUser(),
                parsedCredentials.getRunAsUser(), parsedCredentials.getRunAsPriority(), parsedCredentials.getAgent());
        boolean validCreds = validateDigestCredentials(parsedCredentials, userInfo);
        if (!validCreds) {
            // Account for clock skew between server and client
            DateTime now = DateTime.now();
            Range<DateTime> clockSkewRange = Range.closed(now.minusSeconds(CLOCK_SKEW_SECONDS),
                    now.plusSeconds(CLOCK_SKEW_SECONDS));
            // Example: refresh time 12:00:10 and now 12:00:00 lie within [11:59:30, 12:00:30]. The
            // cached user may still hold the token from before a rotation, so it is dropped and
            // reloaded for one more try.
            if (clockSkewRange.contains(userInfo.getUserTokenRefreshTime())) {
                invalidateCache(parsedCredentials.getDomain(), parsedCredentials.getUser());
                userInfo = fetchUserAndValidate(parsedCredentials.getDomain(), parsedCredentials.getUser(),
                        parsedCredentials.getRunAsUser(), parsedCredentials.getRunAsPriority(), parsedCredentials.getAgent());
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
     * Rebuilds the auth token string from the Digest domain, agent and run-as values plus the
     * stored user name and token. It tries the current token first and then the previous token, if
     * there is one.
     */
    private boolean validateDigestCredentials(ParsedDigestCredentials parsedCredentials, UserInfo userInfo) {
        try {
            String authTokenAsString = calculateAuthTokenAsString(
                    parsedCredentials, userInfo.getName(), userInfo.getCurrentUserToken());
            String expectedResponse = calculateDigest(parsedCredentials, authTokenAsString);
            if (expectedResponse.equals(parsedCredentials.getResponse())) {
                return true;
            }

            if (!userInfo.getPreviousUserToken().isPresent()) {
                return false;
            }

            authTokenAsString = calculateAuthTokenAsString(
                    parsedCredentials, userInfo.getName(), userInfo.getPreviousUserToken().get());
            expectedResponse = calculateDigest(parsedCredentials, authTokenAsString);
            return expectedResponse.equals(parsedCredentials.getResponse());
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new AuthenticationException(e);
        }
    }

    /**
     * The credential is base64 text of an AuthToken in JSON. Any decoding or parsing error,
     * whatever its type, becomes AuthenticationException.
     */
    private Pair<SerenityPrincipal, UserInfo> authenticateWithAuthToken(SerenityAuthTokenCredentials credentials) {
        AuthToken authToken;
        try {
            String authTokenAsString = StringUtils.base64Decode(credentials.getAuthToken());
            authToken = objectMapper.readValue(authTokenAsString, AuthToken.class);
        } catch (Exception ex) {
            LOG.warn("Could not unmarshal auth token", ex);
            throw new AuthenticationException("Could not marshal auth token", ex);
        }
        UserInfo userInfo = fetchUserAndValidate(authToken.getDomain(), authToken.getUser(),
                authToken.getRunAsUser(), authToken.getRunAsPriority(), authToken.getAgent());
        // Accepts the user's current token or, if one exists, the previous token left by the last
        // rotation.
        boolean validCreds = userInfo.getCurrentUserToken().equals(authToken.getUserToken())
                || userInfo.getPreviousUserToken()
                .map(t -> t.equals(authToken.getUserToken()))
                .orElse(false);
        if (!validCreds) {
            // Account for clock skew between server and client
            DateTime now = DateTime.now();
            Range<DateTime> clockSkewRange = Range.closed(now.minusSeconds(CLOCK_SKEW_SECONDS),
                    now.plusSeconds(CLOCK_SKEW_SECONDS));
            // Same one-time reload as the Digest path, for a token that changed within 30 seconds
            // of now.
            if (clockSkewRange.contains(userInfo.getUserTokenRefreshTime())) {
                invalidateCache(authToken.getDomain(), authToken.getUser());
                userInfo = fetchUserAndValidate(authToken.getDomain(), authToken.getUser(),
                        authToken.getRunAsUser(), authToken.getRunAsPriority(), authToken.getAgent());
                validCreds = userInfo.getCurrentUserToken().equals(authToken.getUserToken())
                        || userInfo.getPreviousUserToken()
                        .map(t -> t.equals(authToken.getUserToken()))
                        .orElse(false);
            }
        }
        if (!validCreds) {
            throw new AuthenticationException("Invalid user token");
        }
        // Unlike the password path, the principal's user name is copied from the token rather than
        // from the stored record.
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
     * Requires SSO in the LDAP config. Kerberos validates the tickets and yields a user name that
     * is always placed in the LOCAL domain.
     */
    private Pair<SerenityPrincipal, UserInfo> authenticateWithNegotiate(SerenityNegotiateCredentials credentials) {
        LdapConfigInfo ldapConfig = ldapConfigCache.get().get();
        if (!ldapConfig.isSso()) {
            throw new AuthenticationException("Single sign-on disabled");
        }

        UserInfo userInfo = null;
        String userName = krb5AuthenticationUtil.validateTickets(
                credentials.getTickets(), credentials.getConnectionId());
        Upn ldapCacheKey = new Upn(userName.toLowerCase(), "LOCAL");
        // User data is fetched only when LDAP supplies users and roles and no recent sync is
        // recorded for this name.
        boolean retrieveUserData = ldapConfig.isLdapUsersAndRoles()
                && ldapSyncCache.getIfPresent(ldapCacheKey) == null;
        if (retrieveUserData) {
            // Kerberos has already proved identity, so LDAP is asked only for user data and gets a
            // null password.
            boolean authenticateAgainstLdap = false;
            LdapUserData ldapUserData = ldapAuthenticationUtil.authenticateAndRetrieveUserData(
                    userName, null, ldapConfig, authenticateAgainstLdap, retrieveUserData).orElse(null);
            if (ldapUserData != null) {
                ldapSyncCache.put(ldapCacheKey, Boolean.TRUE);
                userInfo = syncWithLdapData(ldapUserData, "LOCAL", userName);
            }
        }
        if (userInfo == null) {
            // Reached when no sync ran or LDAP returned no data. Here no run-as, priority or agent
            // is checked.
            userInfo = fetchUserAndValidate("LOCAL", userName, Optional.empty(), Optional.empty(), Optional.empty());
        }
        // Only the user name is set on this principal, so its domain, agent and run-as values stay
        // unset.
        SerenityPrincipal principal = SerenityPrincipal.builder().user(userName).build();
        return Pair.of(principal, userInfo);
    }

    private Pair<SerenityPrincipal, UserInfo> authenticateWithSerenityToken(SerenityTokenCredentials credentials) {
        SerenityToken serenityToken;
        try {
            serenityToken = objectMapper.readValue(StringUtils.base64Decode(credentials.getToken()), SerenityToken.class);
        } catch (Exception ex) {
            LOG.warn("Could not unmarshal serenity token", ex);
            throw new AuthenticationException("Could not marshal serenity token", ex);
        }
        // A connection id takes precedence over an organization id, and a token with neither is
        // rejected.
        String ephemeralId = serenityToken.getConnectionId().orElse(serenityToken.getOrganizationId().orElse(null));
        if (ephemeralId == null) {
            throw new AuthenticationException("Invalid organization or token");
        }
        Upn upn = getEphemeralUpn(ephemeralId);
        // Assumes the ephemeral UPN always carries a domain, as Optional.get throws otherwise.
        // Run-as is never allowed on this path.
        UserInfo userInfo = fetchUserAndValidate(upn.getDomain().get(), upn.getUserName(), Optional.empty(),
                Optional.empty(), credentials.getAgent());
        return serenityTokenAuth.authenticateWithSerenityToken(serenityToken, credentials.getAgent(), userInfo);
    }

    /*
     * The user an organization or connection id authenticates as
     */
    Upn getEphemeralUpn(String id) {
        return serenityTokenAuth.getEphemeralUpn(id);
    }

    @Override
    public Optional<UserInfo> getEphemeralUser(String authToken) {
        AuthToken token;
        try {
            token = objectMapper.readValue(StringUtils.base64Decode(authToken), AuthToken.class);
        } catch (Exception ex) {
            LOG.debug("Not an auth token", ex);
            return Optional.empty();
        }
        return serenityTokenAuth.queryEphemeralUserByUpn(new Upn(token.getUser(), token.getDomain()));
    }

    @Override
    public String buildSerenityToken(String user, String agent, String domain) {
        UserInfo userInfo = fetchUserAndValidate(domain, user, Optional.empty(), Optional.empty(),
                Optional.ofNullable(agent));
        return calculateAuthTokenAsString(domain, userInfo.getName(), Optional.ofNullable(agent), Optional.empty(),
                Optional.empty(), userInfo.getCurrentUserToken());
    }

    @Override
    public String generateAuthTokenToImpersonate(UserInfo user, String agent) {
        return calculateAuthTokenAsString(user.getDomain(), user.getName(), Optional.ofNullable(agent),
                Optional.empty(), Optional.empty(), user.getCurrentUserToken());
    }

    /**
     * Unlike getUserInfoIfExists, a missing user here surfaces as the loader's
     * AuthenticationException, unwrapped by throwIfUnchecked.
     */
    private UserInfo fetchUserAndValidate(String domain, String user, Optional<String> runAsUser,
                                          Optional<Integer> priority, Optional<String> agent) {
        UserInfo userInfo;
        try {
            userInfo = upnToUserInfoCache.get(new Upn(user.toLowerCase(), domain));
        } catch (Exception e) {
            Throwable wrappedThrowable = e.getCause();
            Throwables.throwIfUnchecked(wrappedThrowable);
            throw new RuntimeException(wrappedThrowable);
        }
        validate(userInfo, runAsUser, priority, agent);
        return userInfo;
    }

    /**
     * Checks run in this order: missing user, disabled account, run-as permission, then password
     * expiry. The first failure stops the rest.
     */
    private void validate(UserInfo userInfo, Optional<String> runAsUser,
                          Optional<Integer> priority, Optional<String> agent) {
        if (userInfo == null) {
            throw new AuthenticationException("Invalid user");
        }

        if (!userInfo.isEnabled()) {
            throw new AuthenticationException("Account disabled");
        }

        if (runAsUser.isPresent() && !userInfo.isAllowRunAs()) {
            String message = String.format("User [%s] does not have runAsUser permission", userInfo.getName());
            throw new AuthenticationException(message);
        }
        if (isPasswordExpired(userInfo)) {
            // The expired-password exception carries both the user and a full principal, agent and
            // run-as values included.
            SerenityPrincipal principal = SerenityPrincipal.builder().
                    agent(agent.orElse(null)).runAsPriority(priority.orElse(null)).
                    domain(userInfo.getDomain()).user(userInfo.getName()).runAsUser(runAsUser.orElse(null)).build();
            throw new AuthExpiredException("Password Expired", userInfo, principal);
        }


    }

    /**
     * Checks to see if the password has expired
     *
     * @param user The user info for the account to check
     * @return True if the password has expired, else false
     */
    private boolean isPasswordExpired(UserInfo user) {
        //If date is unexpectedly expired, or cannot be determined, then we say its expired
        if (user.getLastPasswordChanged().isBefore(new DateTime(1))) {
            // DateTime(0), as written by expirePasswordForUser, is before DateTime(1). It
            // therefore counts as expired even when expiration is off globally or for this user.
            return true;
        }
        // Read through the cache started in the constructor. It relies on the auth config row
        // existing.
        AuthConfigInfo authConfigInfo = authConfigCache.get().get();
        if (authConfigInfo.isPasswordExpirationEnabled()) {
            // Example: with expiration set to 90 days, a password changed 100 days ago is before
            // the cutoff and so expired, while one changed 30 days ago is not.
            DateTime oldestValidPasswordChangeDate = DateTime.now().minusDays(authConfigInfo.getPasswordExpiration());
            // The per-user opt-out is consulted only when expiration is enabled globally.
            if (user.isPasswordExpirationDisabled()) {
                return false;
            }
            if (user.getLastPasswordChanged().isBefore(oldestValidPasswordChangeDate)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public NewCookie generateAuthTokenCookie(SerenityPrincipal principal, boolean isHttps) {
        // When the datastore is unavailable, this returns a placeholder cookie with a 5-second max
        // age instead of an auth token, without touching the user cache.
        if (!datastore.isAvailable()) {
            return new NewCookie("db-down", "its down", AUTH_TOKEN_COOKIE_PATH, null, null, 5, false);
        }

        // The user is validated first, so a disabled or expired account gets no cookie.
        UserInfo userInfo = fetchUserAndValidate(principal.getDomain(), principal.getUser(), principal.getRunAsUser(),
                principal.getRunAsPriority(), principal.getAgent());
        String authTokenAsString = calculateAuthTokenAsString(principal, userInfo.getCurrentUserToken());
        // Path is "/", and max age equals the token lifetime. The cookie is marked Secure only for
        // HTTPS and is always HttpOnly.
        NewCookie authTokenCookie = new NewCookie("auth_token", authTokenAsString, AUTH_TOKEN_COOKIE_PATH, null, null,
                configuration.getAuthTokenMaxAgeSeconds(), isHttps, true);
        return authTokenCookie;
    }

    @Override
    public NewCookie generateDeleteAuthTokenCookie() {
        // A null value with max age 0 tells the browser to drop the auth_token cookie.
        return new NewCookie("auth_token", null, AUTH_TOKEN_COOKIE_PATH, null, null, 0, false);
    }

    /**
     * Copies every identity field of the principal into the token.
     */
    private String calculateAuthTokenAsString(SerenityPrincipal principal, String userToken) {
        return calculateAuthTokenAsString(principal.getDomain(), principal.getUser(), principal.getAgent(),
                principal.getRunAsUser(), principal.getRunAsPriority(), userToken);
    }

    /**
     * The user name is passed separately so Digest checks use the stored name rather than the
     * parsed one.
     */
    private String calculateAuthTokenAsString(ParsedDigestCredentials parsedDigestCreds, String user, String userToken) {
        return calculateAuthTokenAsString(parsedDigestCreds.getDomain(), user, parsedDigestCreds.getAgent(),
                parsedDigestCreds.getRunAsUser(), parsedDigestCreds.getRunAsPriority(), userToken);
    }

    /**
     * Serializes the AuthToken to JSON and base64-encodes it. Absent optional values are stored as
     * null. authenticateWithAuthToken and getEphemeralUser reverse this.
     */
    private String calculateAuthTokenAsString(String domain, String user,
                                              Optional<String> agent, Optional<String> runAsUser,
                                              Optional<Integer> runAsPriority, String userToken) {
        AuthToken authToken = new AuthToken(domain, user, agent.orElse(null), runAsUser.orElse(null),
                runAsPriority.orElse(null), userToken);
        try {
            return StringUtils.base64Encode(objectMapper.writeValueAsString(authToken));
        } catch (JsonProcessingException ex) {
            LOG.error("Could not marshal auth token", ex);
            throw new RuntimeException("Could not marshal auth token", ex);
        }
    }

    /**
     * Each call issues a new random nonce. The algorithm and qop written here match
     * DIGEST_ALGORITHM and DIGEST_QOP.
     */
    public String generateDigestWwwAuthenticateHeader(String realm) {
        String nonce = generateRandomString();
        return "Digest realm=\"" + realm + "\", nonce=\"" + nonce + "\", algorithm=MD5, qop=\"auth\"";
    }

    @Override
    public PasswordValidationResult setInitialUserInfo(UserInfo.Builder builder, String password,
                                                       PasswordType passwordType, boolean validatePassword) {
        // Without a current user, validatePassword checks only length.
        PasswordValidationResult result = validatePassword
                ? validatePassword(Optional.empty(), password)
                : PasswordValidationResult.success();
        // On failure the builder is left untouched, so no token or password fields are set.
        if (result.isSuccess()) {
            builder.currentUserToken(generateRandomString());
            // The first token gets the same lifetime as a rotated one, so the rotation job
            // replaces it once that time passes.
            builder.userTokenRefreshTime(DateTime.now().plus(configuration.getAuthTokenMaxAgeSeconds() * 1000));
            PasswordDigester.setPasswordFields(builder, password, passwordType);
        }
        return result;
    }

    @Override
    public PasswordValidationResult updatePassword(UserInfo userInfo, String password, boolean validatePassword) {
        // With a user present, validatePassword also rejects the current password.
        PasswordValidationResult result = validatePassword
                ? validatePassword(Optional.of(userInfo), password)
                : PasswordValidationResult.success();
        if (result.isSuccess()) {
            // Only the passed object changes, and no transaction is opened here. Resetting the
            // change date restarts the expiry period.
            PasswordDigester.setPasswordFields(userInfo, password);
            userInfo.setLastPasswordChanged(DateTime.now());
        }
        return result;
    }

    /**
     * Length is checked before similarity, so a short password reuse reports PASSWORD_TOO_SHORT.
     */
    private PasswordValidationResult validatePassword(Optional<UserInfo> userInfo, String password) {
        if (password.length() < MIN_PASSWORD_LENGTH) {
            return PasswordValidationResult.failure(SerenityCode.PASSWORD_TOO_SHORT, "Password is too short");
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
     * Builds ParsedDigestCredentials from the request URI's query string and the Authorization
     * header. It throws AuthenticationException on any malformed or unexpected attribute.
     */
    private ParsedDigestCredentials parseDigestCredentials(SerenityDigestCredentials credentials) {
        URI uri = credentials.getUri();

        // Read some extra authentication attributes from the query string
        Map<String, String> queryParams = queryStringToMap(uri);
        String agent = queryParams.get("agent");
        String runAsUser = queryParams.get("runAsUser");
        String runAsPriorityString = queryParams.get("runAsPriority");
        // A non-numeric runAsPriority throws NumberFormatException from Integer.parseInt, not
        // AuthenticationException.
        Integer runAsPriority = runAsPriorityString == null ? null : Integer.parseInt(runAsPriorityString);

        // Parse the authorization header attributes
        String authorizationHeader = credentials.getAuthorizationHeader().trim();
        // The prefix check is case-sensitive, and substring(6) removes exactly "Digest".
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

        // Splits on every comma, so a quoted value that contains a comma would be cut into two
        // tokens.
        StringTokenizer st = new StringTokenizer(authorizationHeader.substring(6), ",");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            // Splitting at the first '=' lets values such as base64 text ending in '=' keep their
            // trailing characters.
            int pos = token.indexOf('=');
            if (pos < 0) {
                throw new AuthenticationException("Invalid digest header attribute " + token);
            }
            String attributeName = token.substring(0, pos).trim();
            String attributeValue = token.substring(pos + 1).trim();
            // Surrounding quotes are stripped only when both are present. A value with just an
            // opening quote is rejected.
            if (attributeValue.startsWith("\"")) {
                if (!attributeValue.endsWith("\"")) {
                    throw new AuthenticationException("Invalid digest header attribute value " + attributeValue);
                }
                attributeValue = attributeValue.substring(1, attributeValue.length() - 1);
            }
            // Example: "alice" gives domain LOCAL and user alice, "alice@corp" gives corp and
            // alice, and "a@b@c" is rejected. The full username string is still used for HA1.
            if (attributeName.equals("username")) {
                username = attributeValue;
                String[] parts = username.split("@");
                if (parts.length == 1) {
                    domain = "LOCAL";
                    user = parts[0];
                } else if (parts.length == 2) {
                    domain = parts[1];
                    user = parts[0];
                } else {
                    throw new AuthenticationException("Invalid digest username");
                }
            } else if (attributeName.equals("realm")) {
                if (!attributeValue.equals(credentials.getRealm())) {
                    throw new AuthenticationException("Invalid realm");
                }
            } else if (attributeName.equals("uri")) {
                // The uri attribute must equal the request URI's string form exactly.
                if (!attributeValue.equals(uri.toString())) {
                    throw new AuthenticationException("Invalid realm");
                }
            } else if (attributeName.equals("nonce")) {
                nonce = attributeValue;
                // TODO: Keep a timed nonce cache to prevent replay attacks
            } else if (attributeName.equals("nc")) {
                nonceCount = attributeValue;
                // TODO: Check the nonce count to prevent replay attacks
            } else if (attributeName.equals("cnonce")) {
                cnonce = attributeValue;
            } else if (attributeName.equals("qop")) {
                if (!attributeValue.equals(DIGEST_QOP)) {
                    throw new AuthenticationException("qop " + attributeValue + " not supported");
                }
                qop = attributeValue;
            } else if (attributeName.equals("response")) {
                response = attributeValue;
            } else {
                // Any attribute not listed above is rejected.
                throw new AuthenticationException("Unknown digest attribute " + attributeName);
            }
        }

        // When qop is present, nc and cnonce must be too, because calculateDigest reads both with
        // Optional.get.
        if (qop != null && (nonceCount == null || cnonce == null)) {
            throw new AuthenticationException("nc and cnonce required if qop is " + DIGEST_QOP);
        }

        // Each header value not sent stays null.
        return new ParsedDigestCredentials(uri, credentials.getMethod(), credentials.getRealm(),
                username, domain, user, agent, runAsUser, runAsPriority, nonce, nonceCount,
                cnonce, qop, response);
    }

    /**
     * Keeps only the first value of a repeated parameter. Each kept value is passed through
     * UriUtil.decode, and parameters with no values are dropped.
     */
    private static Map<String, String> queryStringToMap(URI uri) {
        QueryStringDecoder queryStringDecoder = new QueryStringDecoder(uri);
        Map<String, List<String>> params = queryStringDecoder.parameters();
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<String, List<String>> paramEntry : params.entrySet()) {
            String key = paramEntry.getKey();
            List<String> values = paramEntry.getValue();
            if (!values.isEmpty()) {
                // Only keep the first parameter value for duplicate parameters
                String encodedValue = values.get(0);
                String decodedValue = UriUtil.decode(encodedValue);
                map.put(key, decodedValue);
            }
        }
        return map;
    }

    /**
     * Computes HA1 = MD5(username:realm:password) and HA2 = MD5(method:uri). The result is
     * MD5(HA1:nonce:HA2), or with qop MD5(HA1:nonce:nc:cnonce:auth:HA2), where HA1 and HA2 are
     * lowercase hex.
     */
    private String calculateDigest(ParsedDigestCredentials credentials, String password)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance(DIGEST_ALGORITHM);

        // Calculate H(A1) as per spec
        md.update(credentials.getUsername().getBytes(DIGEST_CHARSET));
        md.update((byte) ':');
        md.update(credentials.getRealm().getBytes(DIGEST_CHARSET));
        md.update((byte) ':');
        md.update(password.getBytes(DIGEST_CHARSET));
        byte[] ha1 = md.digest();
        md.reset();

        // Calculate H(A2) as per spec
        md.update(credentials.getMethod().getBytes(DIGEST_CHARSET));
        md.update((byte) ':');
        md.update(credentials.getUri().toString().getBytes(DIGEST_CHARSET));
        byte[] ha2 = md.digest();
        md.reset();

        // Calculate the digest as per spec
        String qop = credentials.getQop().orElse(null);
        if (qop == null) {
            md.update(encode(ha1).getBytes(DIGEST_CHARSET));
            md.update((byte) ':');
            md.update(credentials.getNonce().getBytes(DIGEST_CHARSET));
            md.update((byte) ':');
            md.update(encode(ha2).getBytes(DIGEST_CHARSET));
        } else {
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

        // Encode the digest as per spec
        return encode(digest);
    }

    /**
     * Lowercase hex, two characters per byte, so a 16-byte MD5 result becomes 32 characters.
     */
    private static String encode(byte[] binaryData) {
        return Hex.encodeHexString(binaryData).toLowerCase();
    }

    /**
     * Draws 32 bytes (256 bits) from SecureRandom and base64-encodes them. It serves as user
     * token, nonce and unknown initial password for LDAP-created users.
     */
    private String generateRandomString() {
        byte[] randomBytes = new byte[32];
        random.nextBytes(randomBytes);
        return StringUtils.base64Encode(randomBytes);
    }

    public boolean isLdapEnabled() {
        // Relies on the LDAP config row existing.
        return ldapConfigCache.get().get().isEnabled();
    }

    public boolean isLdapUsersAndRoles() {
        return ldapConfigCache.get().get().isLdapUsersAndRoles();
    }

    /**
     * Gives every user a fresh token and clears the previous one, all in one transaction. Every
     * auth token and Digest response issued before this fails at once.
     */
    @Command(description = "Expire all auth tokens")
    public void expireAuthTokens() {
        LOG.info("Expiring auth tokens for all users");
        DateTime now = DateTime.now();

        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            Iterable<UserInfo> users = datastore.readAll(UserInfo.class);
            for (UserInfo userInfo : users) {
                expireAuthToken(userInfo, now);
            }
            tx.commit();
        }
        LOG.info("Done expiring auth tokens for all users");
    }

    public void expireExternalUserAuthTokens() {
        LOG.info("Expiring auth tokens for all external users");
        DateTime now = DateTime.now();

        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            // External means any user whose name is not in INTERNAL_USER_NAMES.
            Iterable<UserInfo> users = datastore.readAll(UserInfo.class, UserInfo.Field.NAME.isNotIn(SerenityConstants.INTERNAL_USER_NAMES));
            for (UserInfo userInfo : users) {
                expireAuthToken(userInfo, now);
            }
            tx.commit();
        }
        LOG.info("Done expiring auth tokens for all external users");
    }

    @Override
    public void expireAuthTokenForUser(UserInfo user) {
        LOG.info("Expiring auth tokens for user {}", user.getName());
        DateTime now = DateTime.now();

        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            // Re-reads the user inside the transaction. If the id no longer exists, nothing is
            // committed.
            UserInfo userInfo = datastore.getById(UserInfo.class, user.getId()).orElse(null);
            if (userInfo != null) {
                expireAuthToken(userInfo, now);
                tx.commit();
            }
        }
        LOG.info("Done expiring auth tokens for user {}", user.getName());
    }

    /**
     * Only mutates the passed object, so persistence depends on the caller's transaction commit.
     * Clearing the previous token makes older tokens fail immediately, unlike the periodic
     * rotation.
     */
    private void expireAuthToken(UserInfo userInfo, DateTime now) {
        String newUserToken = generateRandomString();
        DateTime newUserTokenRefreshTime = now.plus(configuration.getAuthTokenMaxAgeSeconds() * 1000);
        userInfo.setCurrentUserToken(newUserToken);
        userInfo.setPreviousUserToken(null);
        userInfo.setUserTokenRefreshTime(newUserTokenRefreshTime);
    }

    public SerenityPrincipal simpleAuthentication(SerenityCredentials credentials) throws AuthenticationException {
        return authenticate(credentials).getLeft();
    }

    @Override
    public boolean supportsNegotiate() {
        // Returns false when no LDAP config row exists, where other readers of the cache would
        // throw.
        return ldapConfigCache.get().map(l -> l.isSso()).orElse(false);
    }

    /**
     * Applies LDAP data in one transaction. It creates missing roles by name, then creates the
     * user or updates the existing one, replacing roles and reconciling phones by type.
     */
    private UserInfo syncWithLdapData(LdapUserData ldapUserData, String domain, String userName) {
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            List<RoleInfo> existingRoles = datastore.readAll(RoleInfo.class,
                    RoleInfo.Field.NAME.isIn(ldapUserData.getRoleNames()));
            Set<String> existingRoleNames = existingRoles.stream()
                    .map(r -> r.getName())
                    .collect(Collectors.toSet());

            // Roles named by LDAP but absent in the datastore get new random ids.
            List<RoleInfo> newRoles = ldapUserData.getRoleNames().stream()
                    .filter(rn -> !existingRoleNames.contains(rn))
                    .map(rn -> new RoleInfo.Builder().id(UUID.randomUUID().toString()).name(rn).build())
                    .collect(Collectors.toList());
            newRoles.forEach(lr -> {
                datastore.insert(lr);
                LOG.info("LDAP synchronization created role {}", lr);
            });

            // The UPN keeps the user name as given, and only upnInLowerCase is stored lowercased.
            Upn upn = new Upn(userName, domain);
            UserInfo user = datastore.readOne(UserInfo.class, UserUtil.queryByUpn(upn)).orElse(null);
            if (user == null) {
                UserInfo.Builder userBld = UserInfo.builder()
                        .id(UUID.randomUUID().toString())
                        .name(userName)
                        .domain(domain)
                        .upnInLowerCase(upn.toString().toLowerCase())
                        .firstName(ldapUserData.getFirstName().orElse(null))
                        .lastName(ldapUserData.getLastName().orElse(null))
                        .email(ldapUserData.getEmail().orElse(null))
                        .addRoles(existingRoles)
                        .addRoles(newRoles);
                // A new user gets a random password that no one is told, hashed as PBKDF2 and not
                // validated. Sign-in therefore continues to go through LDAP or Kerberos.
                setInitialUserInfo(userBld, generateRandomString(), PasswordType.HASH_PBKDF2_512_100, false);
                user = userBld.build();
                datastore.insert(user);
                LOG.info("LDAP synchronization created user {}", user);

                for (Pair<PhoneTypeEnum, String> ldapPhone : ldapUserData.getPhoneNumbers()) {
                    PhoneNumberInfo phone = PhoneNumberInfo.builder()
                            .user(user)
                            .type(ldapPhone.getLeft())
                            .number(ldapPhone.getRight())
                            .build();
                    datastore.insert(phone);
                    user.addPhoneNumbers(phone);
                }
            } else {
                // LDAP fields that are absent overwrite the stored values with null.
                user.setFirstName(ldapUserData.getFirstName().orElse(null));
                user.setLastName(ldapUserData.getLastName().orElse(null));
                user.setEmail(ldapUserData.getEmail().orElse(null));
                // Roles are replaced wholesale by the LDAP set, so roles assigned locally are
                // removed.
                user.clearRoles();
                user.addRoles(newRoles);
                user.addRoles(existingRoles);

                // Assumes at most one stored phone per type, since Collectors.toMap throws
                // IllegalStateException on a repeated key.
                Map<PhoneTypeEnum, PhoneNumberInfo> existingPhones = user.getPhoneNumbers()
                        .stream().collect(Collectors.toMap(p -> p.getType(), p -> p));
                user.clearPhoneNumbers();
                for (Pair<PhoneTypeEnum, String> ldapPhone : ldapUserData.getPhoneNumbers()) {
                    // Removing matched entries leaves only phones LDAP no longer reports. Example:
                    // stored HOME and WORK, LDAP sends WORK and MOBILE, so WORK is updated, MOBILE
                    // inserted and HOME deleted below.
                    PhoneNumberInfo existingPhone = existingPhones.remove(ldapPhone.getLeft());
                    if (existingPhone != null) {
                        existingPhone.setNumber(ldapPhone.getRight());
                        user.addPhoneNumbers(existingPhone);
                    } else {
                        PhoneNumberInfo newPhone = PhoneNumberInfo.builder()
                                .type(ldapPhone.getLeft())
                                .number(ldapPhone.getRight())
                                .user(user)
                                .build();
                        datastore.insert(newPhone);
                        user.addPhoneNumbers(newPhone);
                    }
                }
                existingPhones.forEach((t, p) -> datastore.remove(p));
            }

            tx.commit();
            return user;
        }
    }

    /**
     * LDAP is contacted only when user data is due for sync or the password differs from the
     * cached one. A repeat login with the same password and a recent sync goes straight to
     * fetchUserAndValidate.
     */
    private UserInfo authenticateWithLdap(LdapConfigInfo ldapConfig, SerenityUserPasswordCredentials credentials) {
        Upn ldapCacheKey = new Upn(credentials.getUser().toLowerCase(), credentials.getDomain());
        boolean retrieveUserData = ldapConfig.isLdapUsersAndRoles()
                && ldapSyncCache.getIfPresent(ldapCacheKey) == null;
        String cachedPassword = ldapPasswordCache.getIfPresent(ldapCacheKey);
        // A missing cache entry and a mismatch both force a directory check.
        boolean authenticateAgainstLdap = cachedPassword == null
                || !PasswordDigester.matchesCachedPassword(cachedPassword, credentials.getPassword());
        LdapUserData ldapUserData = null;
        if (retrieveUserData || authenticateAgainstLdap) {
            ldapUserData = ldapAuthenticationUtil.authenticateAndRetrieveUserData(
                    credentials.getUser(), credentials.getPassword(),
                    ldapConfig, authenticateAgainstLdap, retrieveUserData).orElse(null);
        }
        if (authenticateAgainstLdap) {
            // Stored only after a directory check that did not throw, replacing any older cached
            // password.
            ldapPasswordCache.put(ldapCacheKey, PasswordDigester.getPasswordForCache(credentials.getPassword()));
        }
        // Data was returned, so the sync is recorded and the synced user returned.
        if (ldapUserData != null) {
            ldapSyncCache.put(ldapCacheKey, Boolean.TRUE);
            return syncWithLdapData(ldapUserData, credentials.getDomain(), credentials.getUser());
        }
        return fetchUserAndValidate(credentials.getDomain(), credentials.getUser(),
                credentials.getRunAsUser(), credentials.getRunAsPriority(), credentials.getAgent());
    }

    /**
     * Validates the LDAP settings first and the Kerberos settings only if LDAP reported no error.
     * At most one error is returned.
     */
    public Optional<SerenityError> validateLdapConfiguration(Optional<String> userName, Optional<String> userPassword,
                                                             LdapConfigInfo ldapConfigInfo) {
        Optional<SerenityError> errorOpt = ldapAuthenticationUtil.validateConfiguration(
                userName, userPassword, ldapConfigInfo);
        if (errorOpt.isPresent()) {
            return errorOpt;
        }

        errorOpt = krb5AuthenticationUtil.validateConfiguration(ldapConfigInfo);
        return errorOpt;
    }

    private void createLdapDataStoreEntryIfNecessary() {
        // Decides by cache presence and inserts a default-built row, leaving existing settings
        // alone.
        if (!ldapConfigCache.get().isPresent()) {
            LOG.info("Creating initial LDAP entry in database");
            LdapConfigInfo ldapConfigInfo = LdapConfigInfo.builder().build();
            datastore.insert(ldapConfigInfo);
        }
    }

    private void createAuthConfigEntryIfNecessary() {
        // Inserts a default-built row only when none exists.
        Optional<AuthConfigInfo> authConfig = datastore.readOne(AuthConfigInfo.class);
        if (!authConfig.isPresent()) {
            LOG.info("Creating initial auth config entry in database");
            AuthConfigInfo info = AuthConfigInfo.builder().build();
            datastore.insert(info);
        }
    }

    /**
     * Exposes the shared LDAP config cache that every LDAP decision here reads.
     */
    public SingletonDataCache<LdapConfigInfo> getLdapConfig() {
        return ldapConfigCache;
    }

    /**
     * Exposes the same auth config cache isPasswordExpired reads.
     */
    public SingletonDataCache<AuthConfigInfo> getAuthConfig() {
        return authConfigCache;
    }

    /**
     * When expiration is on, stamps now as the change date for every user without a per-user
     * opt-out. With LDAP on, only users that bypass LDAP are stamped.
     */
    public void setLastPasswordChanged() {
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            Optional<AuthConfigInfo> authConfigInfo = datastore.readOne(AuthConfigInfo.class);

            // Returning here closes the transaction without a commit, so nothing is written.
            if (!authConfigInfo.get().isPasswordExpirationEnabled()) {
                LOG.info("Password expiration is disabled");
                return;
            }
            Query<UserInfo> userQuery = Query.and(UserInfo.Field.PASSWORD_EXPIRATION_DISABLED.isEqualTo(false));
            if (ldapConfigCache.get().get().isEnabled()) {
                // Narrows the query to users whose passwords are checked locally.
                userQuery.addOperation(UserInfo.Field.BYPASS_LDAP.isEqualTo(true));
            }
            datastore.readAll(UserInfo.class, userQuery).forEach(user -> {
                LOG.info("Setting password last changed for user {}", user.getName());
                user.setLastPasswordChanged(DateTime.now());
            });
            tx.commit();
        }
    }

    /**
     * Finds the user by name alone, clears the opt-out and sets the change date to DateTime(0),
     * which isPasswordExpired always treats as expired.
     */
    public void expirePasswordForUser(String userName) {
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            Optional<UserInfo> user = datastore.readOne(UserInfo.class, UserInfo.Field.NAME.isEqualTo(userName));
            user.get().setPasswordExpirationDisabled(false);
            user.get().setLastPasswordChanged(new DateTime(0));
            tx.commitAndClose();
        }
    }

    @Command(description = "List all users with password expiration data")
    public void upd(ShellPrintWriter printWriter) {
        OutputTable table = OutputTable.builder()
                .title("List all users with password expiration data:")
                .column("User ID").column("User Name")
                .column("Password Expiration Disabled").column("Date Password Changed")
                .column("Password Expired").column("Bypass LDAP")
                .shellPrintWriter(printWriter)
                .build();
        try (Resource r = datastore.beginReadOnlyBlock()) {
            List<UserInfo> users = datastore.readAll(UserInfo.class);
            users.forEach(user -> {
                table.addRow(user.getId(), user.getName(), user.isPasswordExpirationDisabled(),
                        user.getLastPasswordChanged(), isPasswordExpired(user), user.isBypassLdap());
            });
        }
        table.print();
    }

    @Command(description = "Set last password changed date")
    public void setLastPasswordChanged(String userName, long date) {
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            Optional<UserInfo> user = datastore.readOne(UserInfo.class, UserInfo.Field.NAME.isEqualTo(userName));
            if (user.isPresent()) {
                user.get().setLastPasswordChanged(new DateTime(date));
                tx.commitAndClose();
            }
        }
    }

    /**
     * Takes effect only when called before start, because start and stop read the flag.
     */
    void skipBackgroundJobsForTestingOnly() {
        this.skipBackgroundJobs = true;
    }
}
