/*
 * Authorizes REST requests and answers permission questions for whoever is the current caller. On
 * activation it registers two request filters, a cluster message listener and database hooks. The
 * authorization filter builds credentials from headers, an auth_token cookie or Negotiate tickets,
 * and authenticates them. It then fetches a permission tree per user, cached by domain and user
 * name, checks it against the handler's resource types and the operations the request needs, and
 * stores principal, user and tree in AuthContext. The other methods read that AuthContext to grant
 * permits and build per-entity query restrictions, while cache clears made here are also published
 * to other cluster nodes.
 */
package com.meldavik.vms.auth;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.AuthExpiredException;
import com.meldavik.vms.auth.api.Authentication;
import com.meldavik.vms.auth.api.AuthenticationException;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.auth.api.CrudOperation;
import com.meldavik.vms.auth.api.LdapCommunicationException;
import com.meldavik.vms.auth.api.NegotiateContinueException;
import com.meldavik.vms.auth.api.NoAuthorizationRequired;
import com.meldavik.vms.auth.api.PermitRequest;
import com.meldavik.vms.auth.api.PermitResponse;
import com.meldavik.vms.auth.api.ResourceRestrictions;
import com.meldavik.vms.auth.api.SerenityAuthTokenCredentials;
import com.meldavik.vms.auth.api.SerenityCredentials;
import com.meldavik.vms.auth.api.SerenityNegotiateCredentials;
import com.meldavik.vms.auth.api.SerenityPrincipal;
import com.meldavik.vms.auth.api.SerenityUserPasswordCredentials;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.http.api.RestServlet;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.permissions.Permission;
import com.meldavik.vms.permissions.PermissionTreeBuilder;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.ReportTypeEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityError;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.StringUtils;
import com.meldavik.vms.util.debug.SteppedTimeLogger;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.OrExpression;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.shell.Command;
import com.meldavik.vms.util.shell.CommandHandlerUtil;
import com.meldavik.vms.util.test.PristineCleaning;
import com.meldavik.vms.vxs.db.types.AnalyticBehaviorInfo;
import com.meldavik.vms.vxs.db.types.AnalyticConfigInfo;
import com.meldavik.vms.vxs.db.types.AnalyticSessionInfo;
import com.meldavik.vms.vxs.db.types.BookmarkInfo;
import com.meldavik.vms.vxs.db.types.DataObjectInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.DrawingInfo;
import com.meldavik.vms.vxs.db.types.EventInfo;
import com.meldavik.vms.vxs.db.types.ExportInfo;
import com.meldavik.vms.vxs.db.types.MarkerInfo;
import com.meldavik.vms.vxs.db.types.OrganizationInfo;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;
import com.meldavik.vms.vxs.db.types.RelayOutputInfo;
import com.meldavik.vms.vxs.db.types.ResourceRefInfo;
import com.meldavik.vms.vxs.db.types.TagInfo;
import com.meldavik.vms.vxs.db.types.TagUtil;
import com.meldavik.vms.vxs.db.types.UserInfo;
import com.meldavik.vms.vxs.db.types.UserUtil;
import com.meldavik.vms.vxs.db.types.VxConnectionInfo;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Priority;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class AuthorizationImpl implements Authorization {
    private static final Logger LOG = LoggerFactory.getLogger(AuthorizationImpl.class);
    /**
     * Situation type strings whose events can be read through read access to the service resource
     * they reference; computed once from the enum's permissive flag and shared by
     * requestPermission and the event restriction query.
     */
    private static final Collection<String> PERMISSIVE_SITUATION_LIST  = Arrays.stream(InternalSituationTypeEnum.values())
        .filter(InternalSituationTypeEnum::isSituationIsPermissive).map(InternalSituationTypeEnum::getType).collect(Collectors.toSet());
    private final RestServlet rest;
    private final DataStore dataStore;
    private final Authentication authentication;
    private final Cluster cluster;
    private AuthenticationFilter auth = new AuthenticationFilter();
    /**
     * Built in start with the injected Authentication and removed again in stop.
     */
    private DeauthorizationFilter deauth;
    /**
     * Permission trees keyed by (domain, user name); an entry is dropped after an hour without any
     * read or write, so an entry that keeps being used is only replaced through an explicit
     * invalidation.
     */
    private Cache<Pair<String, String>, Permission> permCache =
        CacheBuilder.newBuilder().expireAfterAccess(1, TimeUnit.HOURS).build();
    /**
     * Handle returned by the cluster registration in start; stop needs it to unregister the same
     * listener.
     */
    private String notificationListenerRegistrationId;
    /**
     * Every hook registered in start, kept with its entity class so stop can unregister the same
     * instances; raw types let hooks for different entity types share one map.
     */
    private Map<Class<EntityWithId>, DbHook<EntityWithId>> dbHooks = new HashMap<>();

    /**
     * Database hook that clears cached permissions after an update touches its watched field; for
     * most types the whole cache is cleared, for users only that user's entry.
     */
    private class InvalidateCacheIfIdChangesDbHook<T extends EntityWithId> implements DbHook<T> {
        private DbField<T> idField;

        private InvalidateCacheIfIdChangesDbHook(DbField<T> idField) {
            this.idField = idField;
        }

        @Override
        public void postUpdate(T original, T modified) {
            // If the watched field has changed, then invalidate entire permission cache
            // (even if the update was for another user, resource and other domain object)
            if (modified.hasModifiedFields((Enum<?>) idField)) {
                if (modified instanceof UserInfo) {
                    // Can handle user differently as we only have to invalidate cache of modified user
                    invalidateCachedPermissions(((UserInfo) modified).getDomain(), ((UserInfo) modified).getName());
                } else {
                    // A non-user entity has no single user to target, so every entry is cleared on
                    // this node and the clear is published to the other nodes.
                    invalidateCachedPermissions();
                }
            }

        }

    }


    @Inject
    public AuthorizationImpl(RestServlet rest, DataStore dataStore, Authentication authentication, Cluster cluster) {
        this.rest = rest;
        this.dataStore = dataStore;
        this.authentication = authentication;
        this.cluster = cluster;
    }

    @Activate
    public void start() {
        deauth = new DeauthorizationFilter(authentication);
        rest.registerHandler(deauth);
        rest.registerHandler(auth);
        CommandHandlerUtil.registerHandlers(this);
        // Subscribes to the same topic the invalidate methods publish on, so a cache clear made on
        // one node can reach the others.
        notificationListenerRegistrationId = cluster.registerMessageListener("AuthorizationImplNotification",
            AuthorizationImplNotification.class,
            new AuthorizationImplNotificationListener(this));

        // Invalidate cached permissions whenever one of these watched fields changes
        registerHook(DeviceInfo.class, DeviceInfo.Field.ID);
        // For users the watched field is ROLES rather than the id, since a role change alters that
        // user's permission tree.
        registerHook(UserInfo.class, UserInfo.Field.ROLES);
        registerHook(DataSourceInfo.class, DataSourceInfo.Field.ID);
        registerHook(RelayOutputInfo.class, RelayOutputInfo.Field.ID);
    }

    /**
     * Wraps the field in an invalidation hook, registers it with the datastore and remembers it
     * for stop; registering the same class twice would leave only the later hook in the map.
     */
    private <T extends EntityWithId> void registerHook(Class<T> clazz, DbField<T> idField) {
        DbHook<T> dbHook = new InvalidateCacheIfIdChangesDbHook<>(idField);
        dataStore.registerDbHook(clazz, dbHook);
        dbHooks.put((Class) clazz, (DbHook) dbHook);
    }

    /**
     * Undoes start: the cluster listener, both filters and each remembered hook are unregistered.
     */
    @Deactivate
    public void stop() {
        cluster.unregisterMessageListener("AuthorizationImplNotification", notificationListenerRegistrationId);
        rest.unregisterHandler(deauth);
        rest.unregisterHandler(auth);

        // Each map entry is passed to unregisterDbHook as its class and hook pair.
        dbHooks.forEach(dataStore::unregisterDbHook);
    }

    /**
     * Request filter at the JAX-RS authorization priority; it either aborts the request with an
     * error response or leaves an AuthContext for the matched handler to use.
     */
    @Authorized
    @Priority(Priorities.AUTHORIZATION)
    class AuthenticationFilter implements ContainerRequestFilter, RestSingleton {
        @Context
        private ResourceInfo info;

        @Context
        private HttpServletRequest request;

        @Override
        public void filter(ContainerRequestContext ctx) throws IOException {
            // Handler methods marked @NoAuthorizationRequired skip every check and get no
            // AuthContext.
            if (info.getResourceMethod().isAnnotationPresent(NoAuthorizationRequired.class)) {
                return;
            }

            SerenityCredentials creds = null;

            // Identity headers arrive base64-encoded; an absent header becomes null rather than an
            // empty string.
            String user = Optional.ofNullable(request.getHeader("X-Serenity-User")).map(StringUtils::base64Decode).orElse(null);
            String agent = Optional.ofNullable(request.getHeader("X-Serenity-Agent")).map(StringUtils::base64Decode).orElse(null);

            Integer runAsPriority = null;
            // format is rest_user { ; runAsPriority=<priority> }
            String asUser = Optional.ofNullable(request.getHeader("X-Serenity-As")).map(StringUtils::base64Decode).orElse(null);
            String domain = null;
            if (asUser != null) {
                // Worked example: "alice;runAsPriority=10" gives asUser "alice" and priority 10,
                // "alice;x" gives priority 250 because the second part has no "=", and plain
                // "alice" leaves the priority null.
                List<String> parts = StringUtils.parseDelimitedList(asUser, ";");
                asUser = parts.get(0);
                if (parts.size() == 2) {
                    List<String> prioParts = StringUtils.parseDelimitedList(parts.get(1), "=");
                    // Only the number of parts decides; the key before "=" is not checked, and a
                    // non-numeric value makes Integer.parseInt throw NumberFormatException.
                    runAsPriority = prioParts.size() == 2 ? Integer.parseInt(prioParts.get(1)) : 250;
                }
            }

            // Header credentials take precedence over cookie and Negotiate: a user header alone
            // selects this path, even when the password header is missing and the password stays
            // null.
            if (user != null) {
                // Domain is read only when a user header is present; it is reused later for the
                // principal built when the datastore is down.
                domain = Optional.ofNullable(request.getHeader("X-Serenity-Domain")).map(StringUtils::base64Decode).orElse(null);

                String password = Optional.ofNullable(request.getHeader("X-Serenity-Password")).map(StringUtils::base64Decode).orElse(null);
                SerenityUserPasswordCredentials.Builder builder = SerenityUserPasswordCredentials.builder().user(user).password(password);
                if (domain != null) {
                    builder.domain(domain);
                }

                builder.agent(agent);
                builder.runAsUser(asUser);
                builder.runAsPriority(runAsPriority);
                creds = builder.build();

            }

            // Falls back to an auth_token cookie; an empty value counts as absent, and if several
            // such cookies are sent any one of them may be picked.
            if (creds == null && request.getCookies() != null) {
                String authToken = Arrays.stream(request.getCookies()).filter(c -> c.getName().equals(
                    "auth_token")).map(c -> c.getValue()).findAny().orElse(null);
                if (!Strings.isNullOrEmpty(authToken)) {
                    creds = new SerenityAuthTokenCredentials(authToken);
                }
            }

            if (creds == null && authentication.supportsNegotiate()) {
                // Negotiate tickets are tied to the connection they arrive on
                List<String> negotiateTickets = getNegotiateTickets();
                if (!negotiateTickets.isEmpty()) {
                    String connectionId = request.getLocalAddr() + ":" + request.getLocalPort() + "-" +
                        request.getRemoteAddr() + ":" + request.getRemotePort();
                    creds = SerenityNegotiateCredentials.builder()
                        .tickets(negotiateTickets)
                        .connectionId(connectionId)
                        .runAsUser(asUser)
                        .runAsPriority(runAsPriority)
                        .agent(agent)
                        .build();
                }
            }

            // No credentials of any kind: with Negotiate support the client gets a 401 challenge
            // so it can retry with a ticket, otherwise a 403 error body from buildErrorResponse.
            if (creds == null) {
                Response response;
                if (authentication.supportsNegotiate()) {
                    // TODO: support using NTLM as well as negotiate (Krb or Ntlm)
                    // add ", NTLM" to support that once we do, and check if agent
                    response = Response.status(Response.Status.UNAUTHORIZED).header("WWW-Authenticate", "Negotiate").build();
                } else {
                    response = buildErrorResponse(SerenityCode.UNAUTHENTICATED, "Username or password is missing");
                }
                ctx.abortWith(response);
                return;
            }

            // The logger times the steps of authentication, permission lookup and the access
            // decision, and is closed when this block exits on every path.
            try (SteppedTimeLogger log = new SteppedTimeLogger(LOG, 100, "Authorization")) {
                SerenityPrincipal serenityPrincipal;
                UserInfo userInfo;
                Permission permission;
                try {
                    // Authentication returns the principal and stored user, then the permission
                    // tree is fetched from cache or built, so a failure in either step lands in
                    // the catches below.
                    Pair<SerenityPrincipal, UserInfo> authResult = authentication.authenticate(creds);
                    serenityPrincipal = authResult.getLeft();
                    userInfo = authResult.getRight();
                    permission = getPermission(userInfo);
                } catch (LdapCommunicationException ex) {
                    // Each failure type maps to its own response and ends the filter without
                    // registering an AuthContext.
                    ctx.abortWith(buildErrorResponse(SerenityCode.LDAP_UNAVAILABLE, ex.getMessage()));
                    return;
                } catch (AuthenticationException ex) {
                    ctx.abortWith(buildErrorResponse(SerenityCode.UNAUTHENTICATED, ex.getMessage()));
                    return;
                } catch (NegotiateContinueException ex) {
                    // negotiate allows for more requests to validate server if needed.
                    Response response = Response.status(Response.Status.UNAUTHORIZED).header("WWW-Authenticate", "Negotiate " +
                        ex.getServerTicket()).build();
                    // The challenge header becomes "Negotiate " followed by the server ticket,
                    // letting the client continue the exchange on a later request.
                    ctx.abortWith(response);
                    return;
                } catch (AuthExpiredException ex) {
                    // An expired password still lets the request through only for the
                    // reset-password handler; every other handler gets a 403 carrying a link to
                    // change the password.
                    userInfo = ex.getUserInfo();
                    if (!info.getResourceClass().equals(ResetPasswordHandler.class)) {
                        LOG.info("User {}'s password has expired. Needs to change password", userInfo.getName());
                        ctx.abortWith(buildResetPasswordResponse(userInfo.getId(), SerenityCode.AUTH_EXPIRED,
                            ex.getMessage()));
                        return;
                    }
                    serenityPrincipal = ex.getSerenityPrincipal();
                    // For the reset handler the request continues with the user's normal
                    // permission tree.
                    permission = getPermission(userInfo);
                } catch (Exception ex) {
                    // Allow any "bootstrap" users to log in if datastore is down or if no datastore is being used
                    // (ex UNavailableException)
                    if (!dataStore.isAvailable() || ex instanceof DataStoreException) {
                        // The fallback principal uses the header user, or "nodb" when the request
                        // came by cookie or Negotiate, and later gets a DbDownPermission instead
                        // of a tree built from the store.
                        SerenityPrincipal.Builder builder = SerenityPrincipal.builder();
                        builder.user(user == null ? "nodb" : user);
                        if (domain != null) {
                            builder.domain(domain);
                        }
                        serenityPrincipal = builder.build();

                        LOG.warn("Datastore is unavailable, allowing user {} to log in with limited permissions",
                            serenityPrincipal.getUser());

                        // In-memory user record with the fixed id "dbdown"; it is built only for
                        // this request's AuthContext and is not written to the datastore or the
                        // cache.
                        userInfo = UserInfo.builder()
                            .name(serenityPrincipal.getUser())
                            .upnInLowerCase(serenityPrincipal.getUser().toLowerCase(Locale.ROOT))
                            .id("dbdown")
                            .userId(1L)
                            .domain(serenityPrincipal.getDomain())
                            .password("123")
                            .passwordSalt("456")
                            .currentUserToken("")
                            .userTokenRefreshTime(DateTime.now()).build();
                        permission = new DbDownPermission();

                    } else {
                        // Any other failure while the datastore is up yields 503 with the
                        // exception message as the body.
                        ctx.abortWith(Response.status(Response.Status.SERVICE_UNAVAILABLE).entity(ex.getMessage()).build());
                        return;
                    }
                }

                // allowed if any operation of the request is permitted on any resource type the handler is annotated with
                Set<CrudOperationEnum> ops = methodToOp(ctx.getMethod(), info.getResourceMethod());
                // Copied into an effectively final local because permission is assigned in several
                // branches above and the lambda below must capture it.
                Permission p = permission;
                // Only the resource class's own @Authorized annotation is read; a class without it
                // yields an empty stream, so anyMatch is false and the request is refused.
                // Example: a POST to a class annotated with one resource type checks UPDATE and
                // CREATE on it and passes if either is permitted.
                boolean allowed = Stream.of(info.getResourceClass())
                    .filter(c -> c.isAnnotationPresent(Authorized.class))
                    .map(c -> c.getAnnotation(Authorized.class))
                    .flatMap(a -> Arrays.stream(a.value()))
                    .anyMatch(c -> ops.stream()
                        .anyMatch(op -> p.isPermitted(PermitRequest.builder()
                            .resourceType(c)
                            .operation(op)
                            .build())
                        )
                    );

                if (allowed) {
                    // TODO: Should also support that permission returned for permissive situations are also
                    // handled in the event handlers
                    AuthContext.register(serenityPrincipal, userInfo, permission);
                } else {
                    LOG.trace("{} is not authorized to access {}", userInfo.getName(), ctx.getUriInfo().getPath());
                    // A refusal uses the same 403 error format as the authentication failures,
                    // with code UNAUTHORIZED.
                    ctx.abortWith(buildErrorResponse(SerenityCode.UNAUTHORIZED, "User is not authorized for this resource"));
                }
            }
        }

        /**
         * Collects the token from each "Authorization: Negotiate <token>" header; headers with
         * another scheme or not exactly two space-separated parts are ignored, and an empty list
         * is returned when none match.
         */
        private List<String> getNegotiateTickets() {
            List<String> result = null;
            Enumeration<String> it = request.getHeaders("Authorization");
            while (it.hasMoreElements()) {
                String hdrValue = it.nextElement();
                List<String> parts = StringUtils.parseDelimitedList(hdrValue, " ");
                if (parts.size() == 2 && parts.get(0).equals("Negotiate")) {
                    if (result == null) {
                        result = new ArrayList<>();
                    }
                    result.add(parts.get(1));
                }
            }
            return result == null ? Collections.emptyList() : result;
        }
    }

    /**
     * Returns the cached tree for the user's (domain, name) key, or on a miss rereads the user by
     * id, builds the tree and caches it; concurrent misses for one user may both build, and the
     * later put stays.
     */
    private Permission getPermission(UserInfo userInfo) {
        Preconditions.checkNotNull(userInfo);

        Permission permission;
        Pair<String, String> upn = Pair.of(userInfo.getDomain(), userInfo.getName());
        permission = permCache.getIfPresent(upn);
        if (permission == null) {
            // The reread uses the id of the passed user; a user no longer in the store raises
            // AuthenticationException and nothing is cached.
            try (Resource resource = dataStore.beginReadOnlyPreferredBlock()) {
                // reload user to ensure roles / tags / perms are fully loaded
                userInfo = dataStore.getById(UserInfo.class, userInfo.getId()).orElseThrow(() -> new
                    AuthenticationException("User doesn't exist"));
                permission = PermissionTreeBuilder.build(userInfo);
            }

            // The key was computed from the argument before the reread, so it matches later
            // lookups made with the same user.
            permCache.put(upn, permission);
        }
        return permission;
    }

    /**
     * Every error built here, whatever its code, is sent as HTTP 403 with a SerenityError body in
     * the vendor JSON media type.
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
     * Same 403 format as buildErrorResponse, plus a NEW_PASSWORD link built from the user id so
     * the client can reach the reset handler.
     */
    static Response buildResetPasswordResponse(String id, SerenityCode statusCode, String message) {
        return Response.status(Response.Status.FORBIDDEN)
            .entity(SerenityError.builder()
                .code(statusCode)
                .message(message)
                .addLinks(SerenityError.Rel.NEW_PASSWORD, ResetPasswordHandler.createUriToChangePassword(id))
                .build()
            )
            .header("Content-Type", "application/vnd.meldavik.resource+json")
            .build();
    }

    private Set<CrudOperationEnum> methodToOp(String method, Method handlerMethod) {
        if (handlerMethod.isAnnotationPresent(CrudOperation.class)) {
            return EnumSet.of(handlerMethod.getAnnotation(CrudOperation.class).value());
        } else {
            switch (method) {
                case "PATCH":
                    return ImmutableSet.of(CrudOperationEnum.UPDATE);
                case "POST":
                case "PUT":
                    return ImmutableSet.of(CrudOperationEnum.UPDATE, CrudOperationEnum.CREATE);
                case "DELETE":
                    return ImmutableSet.of(CrudOperationEnum.DELETE);
                case "GET":
                default:
                    return ImmutableSet.of(CrudOperationEnum.READ);
            }
        }
    }

    /**
     * Called after the current caller adds an entity: for each restricted privilege of this type
     * the caller holds, the entity is added to the restricting tags so it falls inside those
     * restrictions, then the caller's cached tree is dropped. Without a context nothing happens.
     */
    public void updateRestrictions(ResourceTypeEnum type, EntityWithId newThing) {
        AuthContext.Context ctx = AuthContext.getContextOpt().orElse(null);
        if (ctx != null) {
            LOG.debug("Updating privileges for {} to include {}", ctx.getSerenityPrincipal().getUser(), newThing);
            // if this resource type is restricted, add the new entity to every tag restricting it
            Stream<PrivilegeInfo> stream = ctx.getPerms().getRestrictedPrivilegesFor(type);
            // Each privilege with a restriction contributes its tag's identity query; privileges
            // without one are filtered out.
            List<Operation<TagInfo>> tagPks = stream
                .filter(p-> p.getRestrictions().isPresent())
                .map(p -> p.getRestrictions().get().identity())
                .collect(Collectors.toList());
            if (!tagPks.isEmpty()) { // if no restriction, people by definition have all access to this resource
                // All matching tags are read with one OR query and updated inside one transaction,
                // which is committed only after every tag has been handled.
                try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                    dataStore.readAll(TagInfo.class, new OrExpression<>(tagPks))
                        .forEach(restriction -> TagUtil.addResource(newThing, restriction));
                    tx.commit();
                }
            }
            // invalidate cached copy of permissions
            invalidateCachedPermissions(ctx.getSerenityPrincipal().getDomain(), ctx.getSerenityPrincipal().getUser());
        }
    }

    /**
     * The current context's permission priority decides the answer, with Integer.MAX_VALUE, also
     * used when there is no context, meaning refused. A refused READ on an event that has a
     * service reference and a permissive situation type is retried against the referenced
     * resource, flagged as a permissive-situation request.
     */
    @Override
    public PermitResponse requestPermission(PermitRequest permitRequest) {
        int priority = AuthContext.getContextOpt()
            .map(c -> c.getPerms().getPriority(permitRequest))
            .orElse(Integer.MAX_VALUE);

        PermitResponse ret = new PermitResponse(priority != Integer.MAX_VALUE, priority);

        Object resource = permitRequest.getResource().orElse(null);

        if (!ret.isPermitted() && permitRequest.getOperation() == CrudOperationEnum.READ &&
            resource instanceof EventInfo) {
            EventInfo event = (EventInfo) resource;
            if (event.getServiceRef().isPresent() && PERMISSIVE_SITUATION_LIST.contains(event.getSituationType())) {
                ResourceRefInfo ref = event.getServiceRef().get();
                // The retried request carries no resource object, so the event branch cannot
                // trigger again and recursion stops after one level.
                ret = requestPermission(PermitRequest.builder()
                    .id(ref.getId())
                    .parentId(ref.getParentId().orElse(null))
                    .resourceType(ref.getType())
                    .permissiveSituationRequest(true)
                    .build());
            }
        }

        return ret;
    }

    /**
     * Clears this node's whole cache and publishes a notice so other nodes do the same; also
     * exposed as a shell command.
     */
    @PristineCleaning
    @Command(description = "Invalidate cached permissions")
    @Override
    public void invalidateCachedPermissions() {
        permCache.invalidateAll();
        cluster.publishMessage("AuthorizationImplNotification", AuthorizationImplNotification.createInvalidateCacheNotification());
    }

    /**
     * Local-only clear with no publish, unlike invalidateCachedPermissions, so handling a received
     * notice cannot send another one.
     */
    void handleInvalidateCachedPermissionNotification() {
        permCache.invalidateAll();
    }

    @Override
    public void invalidateCachedPermissions(String domain, String user) {
        permCache.invalidate(Pair.of(domain, user));
        cluster.publishMessage("AuthorizationImplNotification", AuthorizationImplNotification
            .createInvalidateCacheEntryNotification(domain, user));
    }

    /**
     * Local-only removal of one entry, again without publishing.
     */
    void handleInvalidateCachedPermissionNotification(String domain, String user) {
        permCache.invalidate(Pair.of(domain, user));
    }

    @Override
    public Optional<UserInfo> getContextUser() {
        // Empty when no AuthContext is registered for the caller.
        return AuthContext.getContextOpt().map(c -> c.getUserDbObj());
    }

    @Override
    public Optional<String> getAgentId() {
        // Empty both when there is no context and when the principal has no agent, because map
        // turns a null result into an empty Optional.
        return AuthContext.getContextOpt().map(c -> c.getSerenityPrincipal().getAgent().orElse(null));
    }

    @Override
    public Object getAuthorizationContext()  {
        // Returns the raw context object, which runAs accepts to make it current again.
        return AuthContext.getContext();
    }

    @Override
    public Optional<String> getRunAsUser() {
        // Empty when there is no context or the principal was not given a run-as user.
        return AuthContext.getContextOpt().map(c -> c.getSerenityPrincipal().getRunAsUser().orElse(null));
    }

    @Override
    public Optional<Integer> getRunAsPriority() {
        // Empty when there is no context or no run-as priority was parsed from the request.
        return AuthContext.getContextOpt().map(c -> c.getSerenityPrincipal().getRunAsPriority().orElse(null));
    }

    @Override
    public Resource runAs(Object runAsUser) {
        // Switches to a given context, or to one built from a UserInfo and its permission tree,
        // returning a Resource that restores the previous context or unregisters when there was
        // none; any other argument throws IllegalArgumentException. Use it in try-with-resources
        // so the old context always comes back.
        AuthContext.Context oldCtx = AuthContext.getContextOpt().orElse(null);
        AuthContext.Context newCtx;
        if (runAsUser instanceof AuthContext.Context) {
            newCtx = (AuthContext.Context) runAsUser;
        } else if (runAsUser instanceof UserInfo) {
            UserInfo user = (UserInfo) runAsUser;
            SerenityPrincipal serenityPrincipal = SerenityPrincipal.builder()
                .user(user.getName())
                .domain(user.getDomain())
                .build();
            newCtx = new AuthContext.Context(serenityPrincipal, user, getPermission(user));
        } else {
            throw new IllegalArgumentException("Invalid runAsUser object: " + runAsUser);
        }
        AuthContext.setContext(newCtx);
        // The old context was captured before the switch, so the returned closer can put it back.
        return oldCtx == null ? AuthContext::unregister : () -> AuthContext.setContext(oldCtx);
    }

    @Override
    public Resource runAsInternalUser() {
        // Finds the user named "internal" case-insensitively; get() throws NoSuchElementException
        // if no such user exists.
        UserInfo internal = dataStore.readOne(UserInfo.class, UserInfo.Field.NAME.isEqualIgnoringCase("internal")).get();
        return runAs(internal);
    }

    @Override
    public ResourceRestrictions getRestrictions(ResourceTypeEnum type) {
        // A fresh ResourceRestrictions is filled in by the context's permission tree for the type;
        // with no context it is returned untouched.
        ResourceRestrictions resourceRestrictions = new ResourceRestrictions();
        AuthContext.Context ctx = AuthContext.getContextOpt().orElse(null);
        if (ctx != null) {
            ctx.getPerms().getResourceRestrictions(type, resourceRestrictions);
        }
        return resourceRestrictions;
    }

    @Override
    public Operation<DeviceInfo> getDeviceRestrictions() {
        ResourceRestrictions restrict = getRestrictions(ResourceTypeEnum.DEVICE);
        // OR of the tag-based query and any device-specific restriction the tree adds, so a device
        // matching either is visible.
        Query<DeviceInfo> restrictionQuery = Query.or(restrict.getQuery(DeviceInfo.Field.TAGS));

        AuthContext.Context ctx = AuthContext.getContextOpt().orElse(null);
        if (ctx != null) {
            ctx.getPerms().getDeviceRestrictions().ifPresent(restrictionQuery::addOperation);
        }
        return restrictionQuery;
    }

    @Override
    public Operation<DataSourceInfo> getDataSourceRestrictions() {
        ResourceRestrictions restrict = getRestrictions(ResourceTypeEnum.DATA_SOURCE);
        // Same pattern as devices: tag query OR any data-source-specific restriction from the
        // tree.
        Query<DataSourceInfo> restrictionQuery = Query.or(restrict.getQuery(DataSourceInfo.Field.TAGS));

        AuthContext.Context ctx = AuthContext.getContextOpt().orElse(null);
        if (ctx != null) {
            ctx.getPerms().getDataSourceRestrictions().ifPresent(restrictionQuery::addOperation);
        }
        return restrictionQuery;
    }

    @Override
    public Operation<DrawingInfo> getDrawingRestrictions() {
        ResourceRestrictions restrict = getRestrictions(ResourceTypeEnum.DRAWING);
        // Drawings are limited by tags alone, with no extra tree restriction.
        return restrict.getQuery(DrawingInfo.Field.TAGS);
    }

    @Override
    public Optional<Operation<EventInfo>> getEventRestrictions() {
        // Empty means no event filter is needed; without a context this relies on the untouched
        // restrictions allowing all, or the checkState below fails.
        if (getRestrictions(ResourceTypeEnum.EVENT).allowsAll()) {
            return Optional.empty();
        }

        AuthContext.Context ctx = AuthContext.getContextOpt().orElse(null);
        Preconditions.checkState(ctx != null);

        // Visible events are those of a permissive situation type whose service reference points
        // at a resource the caller may see, OR those passing the tree's own event restriction.
        Operation<EventInfo> permissivePart = Query.and(
            EventInfo.Field.SITUATION_TYPE.isIn(PERMISSIVE_SITUATION_LIST),
            EventInfo.Field.SERVICE_REF.join(buildQueryForPermittedResourceRefs())
        );

        Optional<Operation<EventInfo>> restrictOpt = ctx.getPerms().getEventRestrictions();
        Operation<EventInfo> ret = restrictOpt.isPresent() ? Query.or(permissivePart, restrictOpt.get()) : permissivePart;

        return Optional.of(ret);
    }

    private Query<ResourceRefInfo> buildQueryForPermittedResourceRefs() {

        // Builds an OR over references of five types: fully allowed types share one TYPE-in
        // clause, devices and data sources are joined to their restriction queries, and drawings
        // only when some are allowed. Alarm inputs and access points that are not fully allowed
        // add no clause, so references to them do not match.
        Query<ResourceRefInfo> refLimit = Query.or();
        Set<ResourceTypeEnum> allowAllTypes = EnumSet.noneOf(ResourceTypeEnum.class);

        Arrays.asList(ResourceTypeEnum.DRAWING, ResourceTypeEnum.DEVICE, ResourceTypeEnum.DATA_SOURCE,
            ResourceTypeEnum.ALARM_INPUT, ResourceTypeEnum.ACCESS_POINT).forEach(type -> {
            // note that there should be child positive restrcitions, so if no child, person isn't allows any of those
            // kind of children, so no need to return it
            ResourceRestrictions restrictions = getRestrictions(type);
            if (restrictions.allowsAll()) {
                allowAllTypes.add(type);
            } else if (type == ResourceTypeEnum.DEVICE) {
                refLimit.addOperation(Query.and(
                    ResourceRefInfo.Field.TYPE.isEqualTo(type),
                    ResourceRefInfo.Field.DEVICE.join(getDeviceRestrictions())));
            } else if (type == ResourceTypeEnum.DATA_SOURCE) {
                refLimit.addOperation(Query.and(
                    ResourceRefInfo.Field.TYPE.isEqualTo(type),
                    ResourceRefInfo.Field.DATA_SOURCE.join(getDataSourceRestrictions())));
            } else if (type == ResourceTypeEnum.DRAWING && !restrictions.allowsNone()) {
                // Drawings that allow none add no clause here, leaving them out of the OR.
                refLimit.addOperation(Query.and(
                    ResourceRefInfo.Field.TYPE.isEqualTo(type),
                    ResourceRefInfo.Field.DRAWING.join(getDrawingRestrictions())));
            }
        });

        // Example: if DEVICE and ALARM_INPUT allow all, a single clause TYPE in {DEVICE,
        // ALARM_INPUT} joins the other clauses.
        if (!allowAllTypes.isEmpty()) {
            refLimit.addOperation(ResourceRefInfo.Field.TYPE.isIn(allowAllTypes));
        }

        return refLimit;
    }

    @Override
    public Operation<MarkerInfo> getMarkerRestrictions() {
        // Markers with no reference are always visible; others only when their reference passes
        // the permitted-reference query.
        return Query.or(
            MarkerInfo.Field.REFERENCE.doesNotExist(),
            MarkerInfo.Field.REFERENCE.join(buildQueryForPermittedResourceRefs()));
    }

    @Override
    public Operation<UserInfo> getUserRestrictions() {
        // Tag-based visibility from the USER restrictions, OR'd with the caller's own identity
        // below.
        ResourceRestrictions restrict = getRestrictions(ResourceTypeEnum.USER);
        Query<UserInfo> restrictionQuery = Query.or(restrict.getQuery(UserInfo.Field.TAGS));
        // Users can always see themselves
        getContextUser().ifPresent(user -> restrictionQuery.addOperation(user.identity()));

        return restrictionQuery;
    }

    @Override
    public Optional<Operation<DataObjectInfo>> getDataObjectRestrictions() {
        // Empty when data objects are unrestricted; otherwise objects whose owner passes the
        // USER-tag query of the DATA_OBJECT restrictions, OR objects passing the tree's own
        // data-object restriction.
        ResourceRestrictions restrict = getRestrictions(ResourceTypeEnum.DATA_OBJECT);
        if (restrict.allowsAll()) {
            return Optional.empty();
        }

        Query<DataObjectInfo> restrictionQuery = Query.or();
        // restrictions on users
        restrictionQuery.addOperation(DataObjectInfo.Field.OWNER.join(restrict.getQuery(UserInfo.Field.TAGS)));

        // due to restrict.allowAll() check, we know there is some restriction on user data objects, so no need to
        // worry about restricting access to that
        AuthContext.Context ctx = AuthContext.getContextOpt().orElse(null);
        Preconditions.checkState(ctx != null);
        ctx.getPerms().getDataObjectRestrictions().ifPresent(restrictionQuery::addOperation);

        return Optional.of(restrictionQuery);
    }

    @Override
    public Optional<Operation<UserInfo>> getReportOwnerRestrictions() {
        // Holding DELETE on SYSTEM lifts every report-owner limit; otherwise only the caller's own
        // identity is allowed, and with no context user the result is also empty.
        if (isPermissible(ResourceTypeEnum.SYSTEM, CrudOperationEnum.DELETE)) {
            // if can modify system, then may do anything
            return Optional.empty();
        } else {
            return getContextUser().map(UserInfo::identity);
        }
    }

    @Override
    public Optional<Operation<ExportInfo>> getExportsRestrictions() {
        // Pattern shared with the following restriction getters: empty when the type allows all,
        // otherwise whatever the context's tree supplies, which may itself be empty; a missing
        // context fails the checkState.
        ResourceRestrictions restrict = getRestrictions(ResourceTypeEnum.EXPORT);
        if (restrict.allowsAll()) {
            return Optional.empty();
        }

        AuthContext.Context ctx = AuthContext.getContextOpt().orElse(null);
        Preconditions.checkState(ctx != null);
        return ctx.getPerms().getExportRestrictions();
    }

    @Override
    public Optional<Operation<BookmarkInfo>> getBookmarkRestrictions() {
        ResourceRestrictions restrict = getRestrictions(ResourceTypeEnum.BOOKMARK);
        if (restrict.allowsAll()) {
            return Optional.empty();
        }

        AuthContext.Context ctx = AuthContext.getContextOpt().orElse(null);
        Preconditions.checkState(ctx != null);
        return ctx.getPerms().getBookmarkRestrictions();
    }

    @Override
    public Operation<RelayOutputInfo> getRelayOutputRestrictions() {
        // Relay outputs, like drawings, are limited by tags only and always return a query.
        ResourceRestrictions restrict = getRestrictions(ResourceTypeEnum.RELAY_OUTPUT);
        return restrict.getQuery(RelayOutputInfo.Field.TAGS);
    }

    @Override
    public Optional<Operation<AnalyticBehaviorInfo>> getAnalyticBehaviorRestrictions() {
        ResourceRestrictions restrict = getRestrictions(ResourceTypeEnum.ANALYTIC_BEHAVIOR);
        if (restrict.allowsAll()) {
            return Optional.empty();
        }

        AuthContext.Context ctx = AuthContext.getContextOpt().orElse(null);
        Preconditions.checkState(ctx != null);
        return ctx.getPerms().getAnalyticBehaviorRestrictions();
    }

    @Override
    public Optional<Operation<AnalyticConfigInfo>> getAnalyticConfigRestrictions() {
        ResourceRestrictions restrict = getRestrictions(ResourceTypeEnum.ANALYTIC_CONFIG);
        if (restrict.allowsAll()) {
            return Optional.empty();
        }

        AuthContext.Context ctx = AuthContext.getContextOpt().orElse(null);
        Preconditions.checkState(ctx != null);
        return ctx.getPerms().getAnalyticConfigRestrictions();
    }

    @Override
    public Optional<Operation<AnalyticSessionInfo>> getAnalyticSessionRestrictions() {
        ResourceRestrictions restrict = getRestrictions(ResourceTypeEnum.ANALYTIC_SESSION);
        if (restrict.allowsAll()) {
            return Optional.empty();
        }

        AuthContext.Context ctx = AuthContext.getContextOpt().orElse(null);
        Preconditions.checkState(ctx != null);
        return ctx.getPerms().getAnalyticSessionRestrictions();
    }

    @Override
    public Optional<Operation<OrganizationInfo>> getOrganizationRestrictions() {
        ResourceRestrictions restrict = getRestrictions(ResourceTypeEnum.ORGANIZATION);
        if (restrict.allowsAll()) {
            return Optional.empty();
        }

        AuthContext.Context ctx = AuthContext.getContextOpt().orElse(null);
        Preconditions.checkState(ctx != null);
        return ctx.getPerms().getOrganizationRestrictions();
    }

    @Override
    public Optional<Operation<VxConnectionInfo>> getVxConnectionRestrictions() {
        ResourceRestrictions restrict = getRestrictions(ResourceTypeEnum.VX_CONNECTION);
        if (restrict.allowsAll()) {
            return Optional.empty();
        }

        AuthContext.Context ctx = AuthContext.getContextOpt().orElse(null);
        Preconditions.checkState(ctx != null);
        return ctx.getPerms().getVxConnectionRestrictions();
    }

    @Override
    public Set<ReportTypeEnum> getPermittedReportTypes() {
        // Requires a context; the permitted report types streamed by the tree are gathered into a
        // set, so duplicates collapse.
        AuthContext.Context ctx = AuthContext.getContextOpt().orElse(null);
        Preconditions.checkState(ctx != null);
        return ctx.getPerms().getPermittedReportTypes().collect(Collectors.toSet());
    }

    // Checks playback permission on the data source as the given user
    public boolean authorizedForPlayback(String user, String dataSourceId) {
        boolean result = false;
        if (user != null) {
            // The user is resolved by UPN; a null or unknown user name gives false without any
            // permission check.
            UserInfo userInfo = dataStore.readOne(UserInfo.class, UserUtil.queryByUpn(user)).orElse(null);
            if (userInfo == null) {
                return false;
            }

            // The check runs under that user's context, and try-with-resources restores the
            // caller's context afterwards even if the check throws.
            try (Resource restoreAuthContext = runAs(userInfo)) {
                result = isPermissible(ResourceTypeEnum.MEDIA_PLAYBACK, dataSourceId, CrudOperationEnum.READ);
            }
        }
        return result;
    }

}
