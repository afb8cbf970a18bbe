/*
 * Authorizes REST requests and answers permission questions for the current thread.
 * AuthenticationFilter runs before each resource call. It may check the password against LDAP,
 * then builds a PermissionContext from a username and password (issuing and caching a new auth
 * token) or looks one up by an existing token. It then matches the HTTP method's CRUD operations
 * against the resource class's @Authorized types. The resolved context goes into a thread-local
 * that isPermissible, getPriority and the run-as accessors read later on the same thread. Cached
 * contexts are flagged invalid when permissions change and are rebuilt the next time their token
 * is used.
 */
package com.meldavik.vms.auth;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.auth.api.LdapAuthenticator;
import com.meldavik.vms.auth.api.NoAuthorizationRequired;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.http.api.RestServlet;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.permissions.Permission;
import com.meldavik.vms.permissions.PermissionTreeBuilder;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityConstants;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityError;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.StringUtils;
import com.meldavik.vms.util.debug.SteppedTimeLogger;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.osgi.CommandHandlerUtil;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;
import com.meldavik.vms.vxs.db.types.TagInfo;
import com.meldavik.vms.vxs.db.types.TagUtil;
import com.meldavik.vms.vxs.db.types.UserInfo;
import com.meldavik.vms.vxs.db.types.UserUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.annotation.Priority;
import javax.naming.AuthenticationException;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

import org.apache.felix.service.command.Descriptor;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation class for the {@link Authorization} interface.
 *
 */
@Component(immediate = true)
public class AuthorizationImpl implements Authorization {

    private static final Logger LOG = LoggerFactory.getLogger(AuthorizationImpl.class);

    /**
     * Each thread starts with a fresh PermissionContext whose perms are null and whose invalid
     * flag is true, so permission checks on a thread the filter never set up return false. After
     * remove(), the next get() creates another such default.
     */
    private static ThreadLocal<PermissionContext> permissionCtx = ThreadLocal.withInitial(PermissionContext::new);


    /**
     * Lets the cleanup filter reset the thread-local.
     */
    static void clearThreadPermissionContext() {
        permissionCtx.remove();
    }


    /**
     * The same instance can sit in permCache and in several threads' thread-locals at once, so
     * setting invalid on a cached entry is also seen by requests already running with it. The
     * invalid flag turns false only once perms has been built.
     */
    static class PermissionContext {
        Permission perms;
        UserInfo user;
        boolean invalid = true;
        String agent;
        String runAsUser;
        Integer runAsPriority;

        @Override
        public String toString() {
            return invalid ? "Invalid context" : UserUtil.makeUpn(user);
        }
    }

    private RestServlet rest;
    private AuthenticationFilter auth = new AuthenticationFilter();
    /**
     * Keyed by auth token; an entry is dropped one hour after it was last read or written, which
     * is what ends an idle token's validity.
     */
    private Cache<String, PermissionContext> permCache = CacheBuilder.newBuilder()
                                                                     .expireAfterAccess(1, TimeUnit.HOURS).build();

    private DataStore dataStore;

    private LdapAuthenticator ldapAuth;

    private Resource cmds;


    @Reference
    public void bindRestServlet(RestServlet rest) {
        this.rest = rest;
    }


    @Reference
    public void bindDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }


    @Reference
    public void bindLdapAuth(LdapAuthenticator ldapAuth) {
        this.ldapAuth = ldapAuth;
    }

    /**
     * The filter instance is registered as an object, not a class, because it is an inner class
     * that uses this component's data store, LDAP authenticator and cache. The command Resource is
     * kept so stop() can close it.
     */
    @Activate
    public void start() {
        rest.registerHandler(AuthContextFilter.class);
        rest.registerHandler(DeauthorizationFilter.class);
        rest.registerHandler(auth);
        cmds = CommandHandlerUtil.registerHandler(this, "meldavik", "expireAuthTokens");
    }


    @Deactivate
    public void stop() {
        rest.unregisterHandler(AuthContextFilter.class);
        rest.unregisterHandler(DeauthorizationFilter.class);
        rest.unregisterHandler(auth);
        cmds.close();
    }


    /**
     * Check if a username is one of the internal usernames.
     */
    private boolean isInternalUser(String userName) {
        // Lowercasing with a fixed locale keeps the lookup independent of the JVM default locale;
        // a null name would throw, so callers check for null first.
        return SerenityConstants.INTERNAL_USER_NAMES.contains(userName.toLowerCase(Locale.US));
    }


    /**
     * Inner, non-static class, so each filter shares the enclosing component's fields. It reads
     * the per-thread AuthContext, which must already hold the request's credentials or token when
     * this filter runs.
     */
    @Authorized
    @Priority(Priorities.AUTHENTICATION + 1000)
    class AuthenticationFilter implements ContainerRequestFilter, RestSingleton {
        @Context
        private ResourceInfo info;


        /**
         * {@inheritDoc}
         */
        @Override
        public void filter(ContainerRequestContext ctx) throws IOException {
            // Methods marked this way skip authentication entirely and leave the thread-local
            // permission context untouched.
            if (info.getResourceMethod().isAnnotationPresent(NoAuthorizationRequired.class)) {
                return;
            }

            boolean authenticatedByLdap = false;
            String username = AuthContext.getContext().username;
            if (username != null) {
                // LDAP is consulted only for credential logins of non-internal users when LDAP is
                // enabled. Token requests and internal users fall through to the local check in
                // normalAuth. An LDAP rejection aborts with 403 UNAUTHENTICATED.
                if (ldapAuth.isEnabled() && !isInternalUser(username)) {
                    authenticatedByLdap = authenticateLdapUser(username, AuthContext.getContext().password);
                    if (!authenticatedByLdap) {
                        ctx.abortWith(buildErrorResponse(SerenityCode.UNAUTHENTICATED, null));
                        return;
                    }
                }
            }
            try (SteppedTimeLogger log = new SteppedTimeLogger(LOG, 100, "Authorization")) {
                PermissionContext permCtx = normalAuth(authenticatedByLdap);

                // Null comes back for wrong credentials, a run-as header from another user, an
                // unknown user, or an unknown or expired token. A user of null means the user was
                // deleted while a cached context was being rebuilt.
                if (permCtx == null || permCtx.user == null) {
                    ctx.abortWith(buildErrorResponse(SerenityCode.UNAUTHENTICATED, null));
                    return;
                }

                // normalAuth returns a context for a disabled account with correct credentials
                // (user set, no perms), so it is rejected here with a distinct message.
                if (!permCtx.user.isEnabled()) {
                    ctx.abortWith(buildErrorResponse(SerenityCode.UNAUTHORIZED, "User account disabled"));
                    return;
                }

                // Set before the checks below so that isPermissible, called through the stream,
                // can read this context.
                permissionCtx.set(permCtx);

                // When a reset is pending, requests to ResetPasswordHandler proceed and all other
                // requests get 403 AUTH_EXPIRED with a password-change link. Either way the
                // AuthContext is cleared and the @Authorized permission match below is skipped.
                if (!ldapAuth.isEnabled() && permCtx.user.isForcePasswordReset()) {
                    if (!info.getResourceClass().equals(ResetPasswordHandler.class)) {
                        LOG.info("User {} logged in for the first time. Needs to change password", permCtx.user.getName());
                        ctx.abortWith(buildResetPasswordResponse(permCtx.user.getId(),
                                                              SerenityCode.AUTH_EXPIRED,
                                                              "First login. Please change password"));
                    }
                    AuthContext.unregister();
                    return;
                }

                Set<CrudOperationEnum> ops = methodToOp(ctx.getMethod());

                // Only the resource class's annotation counts. Access is granted if any listed
                // type permits any operation in ops. For example, PUT gives {UPDATE, CREATE}, so a
                // class annotated with USER passes if USER allows either one. A class with no
                // annotation, or an empty value array, produces no matches and is refused.
                boolean allowed = Stream.of(info.getResourceClass())
                                            .filter(c -> c.isAnnotationPresent(Authorized.class))
                                            .map(c -> c.getAnnotation(Authorized.class))
                                            .flatMap(a -> Arrays.stream(a.value()))
                                            .anyMatch(c -> ops.stream().anyMatch(op -> {
                                                return isPermissible(c, op);
                                            }));

                if (allowed) {
                    // Exposes the token to later filters through a request property and replaces
                    // the AuthContext username with the stored name, so handlers see the database
                    // spelling and the loaded UserInfo.
                    ctx.setProperty("SERENITY_AUTH_TOKEN", AuthContext.getContext().authToken);
                    AuthContext.getContext().username = permCtx.user.getName();
                    AuthContext.getContext().userDbObj = permCtx.user;
                } else {
                    LOG.trace("{} is not authorized to access {}", permCtx.user.getName(), ctx.getUriInfo().getPath());
                    ctx.abortWith(buildErrorResponse(SerenityCode.UNAUTHORIZED, "User is not authorized for this resource"));
                    return;
                }

            } catch (DataStoreException ex) {
                // Any data store failure during the lookup is reported to the client as
                // UNAUTHENTICATED, not as a server error.
                LOG.warn("User lookup failed", ex);
                ctx.abortWith(buildErrorResponse(SerenityCode.UNAUTHENTICATED, null));
                return;
            }
        }

        /**
         * A non-empty username selects the credential path, which reads the user and issues a new
         * token. Otherwise a non-empty auth token selects the cache path. With neither, null is
         * returned.
         */
        private PermissionContext normalAuth(boolean ldapAuthenticated) {
            AuthContext.Context context = AuthContext.getContext();
            PermissionContext permCtx = null;

            if (!Strings.isNullOrEmpty(context.username)) {
                String username = context.username;
                // A username without a domain throws NullPointerException here, and this filter
                // does not catch it.
                String domain = Preconditions.checkNotNull(context.domain);

                // only the aggregator may send a run-as header
                if (context.runAsHeader != null && !username.equalsIgnoreCase("aggregator")) {
                    return null;
                }

                try (Resource block = dataStore.beginReadOnlyBlock()) {
                    Optional<UserInfo> userOpt = dataStore.readOne(UserInfo.class,
                                                                   Query.and(UserInfo.Field.NAME.isEqualTo(username),
                                                                       UserInfo.Field.DOMAIN.isEqualTo(domain)));
                    LOG.debug("Got user {} for {}@{}", userOpt, username, domain);

                    if (userOpt.isPresent()) {
                        UserInfo userInfo = userOpt.get();
                        // A successful LDAP check replaces the local password comparison.
                        if (ldapAuthenticated || UserUtil.checkPassword(userInfo, context.password)) {
                            permCtx = new PermissionContext();
                            permCtx.user = userInfo;
                            // For a disabled user, the context keeps perms null and invalid true,
                            // no token is issued, and nothing is cached.
                            if (userInfo.isEnabled()) {
                                // Every credential login mints a fresh random token. Earlier
                                // tokens for the same user stay valid until they expire or are
                                // invalidated.
                                context.authToken = UUID.randomUUID().toString();
                                permCtx.agent = context.agent;
                                addRunAsIfPresent(context.runAsHeader, permCtx);
                                permCtx.perms = PermissionTreeBuilder.build(permCtx.user);
                                permCtx.invalid = false;

                                // cache the context for lookup with the auth token
                                // set in the cookie
                                permCache.put(context.authToken, permCtx);
                            }
                        }
                    }
                }
            }
            else if (!Strings.isNullOrEmpty(context.authToken)) {
                // A cached context that is still valid is reused as is, without touching the data
                // store.
                permCtx = permCache.getIfPresent(context.authToken);
                if (permCtx != null && permCtx.invalid) {
                    // cached context was invalidated, so reload the user from the db
                    // and rebuild the permissions
                    try (Resource block = dataStore.beginReadOnlyBlock()) {
                        // The user is reloaded by identity. If it was deleted or disabled, the
                        // token is evicted and the returned context still carries the null or
                        // disabled user, which the filter then rejects. Otherwise the permissions
                        // are rebuilt in place, so every holder of this object sees them.
                        permCtx.user = dataStore.readOne(UserInfo.class, permCtx.user.identity()).orElse(null);
                        if (permCtx.user == null || !permCtx.user.isEnabled()) {
                            permCache.invalidate(context.authToken);
                        } else {
                            permCtx.perms = PermissionTreeBuilder.build(permCtx.user);
                            permCtx.invalid = false;
                        }
                    }
                }
            }
            return permCtx;
        }


        /**
         * The first ';' part is the run-as user. With exactly two parts, the second is split on
         * '='; if that yields two pieces, the second is parsed as the priority, otherwise 250 is
         * used. For example, "bob;prio=100" gives user bob and priority 100. With one part or more
         * than two, runAsPriority stays null. A non-numeric value throws NumberFormatException.
         */
        private void addRunAsIfPresent(String runAsHeader, PermissionContext permCtx) {
            if (runAsHeader != null) {
                List<String> parts = StringUtils.parseDelimitedList(runAsHeader, ";");
                permCtx.runAsUser = parts.get(0);

                if (parts.size() == 2) {
                    List<String> prioParts = StringUtils.parseDelimitedList(parts.get(1), "=");
                    permCtx.runAsPriority = prioParts.size() == 2 ? Integer.parseInt(prioParts.get(1)) : 250;
                }
            }
        }


        /**
         * Only the checked AuthenticationException becomes false; any other exception from the
         * authenticator propagates to the filter.
         */
        private boolean authenticateLdapUser(String username, String password) {
            boolean isAuthenticated = false;
            try {
                ldapAuth.checkAuthentication(username, password);
                isAuthenticated = true;
            } catch (AuthenticationException ex) {
                isAuthenticated = false;
            }
            return isAuthenticated;
        }

    }


    /**
     * The HTTP status is always 403; the SerenityCode in the body tells unauthenticated,
     * unauthorized and expired apart. The message may be null.
     */
    static Response buildErrorResponse(SerenityCode statusCode, String message) {
        return Response.status(Response.Status.FORBIDDEN)
                .entity(SerenityError.builder()
                        .code(statusCode)
                        .message(message)
                        .build())
                .header("Content-Type", "application/vnd.meldavik.resource+json")
                .build();
    }


    /**
     * Same 403 shape, plus a link to the password-change URI built from the user id, so the client
     * knows where to set a new password.
     */
    static Response buildResetPasswordResponse(String id, SerenityCode statusCode, String message) {
        return Response.status(Response.Status.FORBIDDEN)
                .entity(SerenityError.builder()
                                     .code(statusCode)
                                     .message(message)
                                     .addLinks(SerenityRelationEnum.MELDAVIK_REL_NEW_PASSWORD,
                                               ResetPasswordHandler.createUriToChangePassword(id))
                                     .build())
                .header("Content-Type", "application/vnd.meldavik.resource+json")
                .build();
    }

    /**
     * The match is case-sensitive and the default shares the GET branch, so HEAD, OPTIONS, or a
     * lowercase "get" all need only READ. POST and PUT pass if either UPDATE or CREATE is granted.
     */
    private Set<CrudOperationEnum> methodToOp(String method) {
        Set<CrudOperationEnum> ops;
        switch (method)
        {
            case "GET":
            default:
                ops = ImmutableSet.of(CrudOperationEnum.READ);
                break;
            case "POST":
            case "PUT":
                ops = ImmutableSet.of(CrudOperationEnum.UPDATE, CrudOperationEnum.CREATE);
                break;
            case "DELETE":
                ops = ImmutableSet.of(CrudOperationEnum.DELETE);
                break;
            case "PATCH":
                ops = ImmutableSet.of(CrudOperationEnum.UPDATE);
        }
        return ops;
    }


    @Override
    public void updateRestrictions(ResourceTypeEnum type, EntityWithId newThing) {
        PermissionContext ctx = permissionCtx.get();
        if (ctx.perms != null) {
            LOG.debug("Updating privileges for {} to include {}", ctx.user.getName(), newThing);
            try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                Stream<PrivilegeInfo> stream = ctx.perms.getRestrictedPrivilegesFor(type);
                stream.forEach(p -> {
                    TagInfo priv = dataStore.readOne(TagInfo.class, p.getRestrictions().get().identity()).get();
                    TagUtil.addResource(newThing, priv);
                });
                tx.commit();
            }
            ctx.invalid = true;
        }
    }


    @Override
    public boolean isPermissible(ResourceTypeEnum resourceType, Object resource, String id, Optional<String> parentId,
            CrudOperationEnum op) {
        PermissionContext ctx = permissionCtx.get();
        // A thread without built permissions, including the default context, is denied.
        if (ctx.perms != null) {
            return ctx.perms.isPermitted(resourceType, resource, id, parentId, op);
        }
        return false;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPermissible(ResourceTypeEnum resourceType, CrudOperationEnum crudOperationEnum) {
        PermissionContext ctx = permissionCtx.get();
        if (ctx.perms != null) {
            return ctx.perms.isPermitted(resourceType, crudOperationEnum);
        }
        return false;
    }


    @Override
    public void invalidateCachedPermissions() {
        // Contexts are flagged invalid rather than evicted, so tokens stay usable and their
        // permissions are rebuilt on next use.
        permCache.asMap().values().forEach(ctx -> ctx.invalid = true);
    }


    @Override
    public void expireExternalUserAuthTokens() {
        // Keeps only contexts whose stored user name is in the internal-name set; the name is
        // compared as stored.
        permCache.asMap().entrySet().stream()
                             .filter(e -> !SerenityConstants.INTERNAL_USER_NAMES.contains(e.getValue().user.getName()))
                             .forEach(e -> {
                                 permCache.invalidate(e.getKey());
                                 LOG.info("Invalidated auth token for {}", e.getValue().user.getName());
                             });
    }


    @Override
    public Optional<UserInfo> getContextUser() {
        // The user can be present even when perms is null, for example for a disabled account
        // after the filter rejected it.
        return Optional.ofNullable(permissionCtx.get().user);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<String> getAgentId() {
        return Optional.ofNullable(permissionCtx.get().agent);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int getPriority(ResourceTypeEnum resourceType, Optional<Object> resource, Optional<String> resourceId,
            Optional<String> parentId, CrudOperationEnum op) {
        PermissionContext permissionContext = permissionCtx.get();
        // Checking invalid first also avoids dereferencing the null perms of a default context.
        if (permissionContext.invalid) {
            // don't have any permissions, set the privilege to minimum
            return Integer.MAX_VALUE;
        }
        return permissionContext.perms.getPriority(resourceType, resource, resourceId, parentId, op);
    }


    @Override
    public Object getAuthorizationContext() {
        // Returns the live context object, which can later be handed to runAs to install it on
        // another thread.
        return permissionCtx.get();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<String> getRunAsUser() {
        return Optional.ofNullable(permissionCtx.get().runAsUser);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<Integer> getRunAsPriority() {
        return Optional.ofNullable(permissionCtx.get().runAsPriority);
    }

    @Override
    public Resource runAs(Object runAsUser) {
        // A PermissionContext is installed as the same shared object. A UserInfo is reloaded and
        // gets freshly built permissions that are not cached and have no token; if the user is
        // gone, a RuntimeException is thrown. Any other argument leaves the thread-local
        // unchanged.
        if (runAsUser instanceof PermissionContext) {
            permissionCtx.set((PermissionContext) runAsUser);
        } else if (runAsUser instanceof UserInfo) {
            PermissionContext ctx = new PermissionContext();
            try (Resource tx = dataStore.beginReadOnlyBlock()) {
                UserInfo user = dataStore.readOne(UserInfo.class,
                        ((UserInfo)runAsUser).identity()).orElseThrow(RuntimeException::new);
                ctx.user = user;
                ctx.perms = PermissionTreeBuilder.build(user);
                ctx.invalid = false;
                permissionCtx.set(ctx);
            }
        }

        // Closing removes the thread-local entry rather than restoring what was there before, so
        // the thread falls back to a fresh default context.
        return () -> permissionCtx.remove();
    }

    @Descriptor("Expire all auth tokens")
    public void expireAuthTokens() {
        // Clears every token, so every client has to authenticate again.
        permCache.invalidateAll();
    }

    ///////////////////////////////////////////////////////////////////////////
    // REST methods

    @Override
    public Response expireAuthToken() {
        // Evicts the current token, clears the AuthContext, and sends the cookie back with an
        // expiry at the epoch, no max-age and the HttpOnly flag, so a browser discards it. Without
        // a context the answer is 403 UNAUTHENTICATED.
        if (AuthContext.hasContext()) {
            AuthContext.Context context = AuthContext.getContext();
            permCache.invalidate(context.authToken);
            AuthContext.unregister();
            LOG.info("Invalidated current user's auth_token");
            Cookie cookie = new Cookie("auth_token", context.authToken, "/", null);
            return Response.status(Response.Status.OK).header("Set-Cookie", new NewCookie(cookie, null, -1, new Date(0), false, true)).build();
        }
        return buildErrorResponse(SerenityCode.UNAUTHENTICATED, null);
    }

    @Override
    public void expireAllAuthTokensForUser(UserInfo user) {
        // Tokens are matched by user id rather than name. Eviction during the walk goes through
        // the cache's concurrent map view, so iteration continues.
        permCache.asMap().forEach((authToken, permCtx) -> {
            if (permCtx.user != null && permCtx.user.getId().equals(user.getId())) {
                permCache.invalidate(authToken);
            }
        });
    }
}
