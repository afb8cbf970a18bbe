/*
 * Authenticates and authorizes each REST request, then answers permission and restriction
 * questions for the rest of that request. A JAX-RS filter reads credentials from base64-encoded
 * headers or an auth_token cookie and authenticates them. It loads the user's permission tree
 * through a cache keyed by domain and user name. It then checks the resource class's @Authorized
 * types against the CRUD operations the request implies, and on success stores principal, user and
 * permission in AuthContext. The public query methods read that stored context. Cache
 * invalidations are published over the cluster, and notifications received from other nodes clear
 * only the local cache.
 */
package com.meldavik.vms.auth;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authentication;
import com.meldavik.vms.auth.api.AuthenticationException;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.auth.api.CrudOperation;
import com.meldavik.vms.auth.api.NoAuthorizationRequired;
import com.meldavik.vms.auth.api.ResourceRestrictions;
import com.meldavik.vms.auth.api.SerenityAuthTokenCredentials;
import com.meldavik.vms.auth.api.SerenityCredentials;
import com.meldavik.vms.auth.api.SerenityPrincipal;
import com.meldavik.vms.auth.api.SerenityUserPasswordCredentials;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.db.api.DataStore;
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
import com.meldavik.vms.serenity.SerenityRelationEnum;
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
import com.meldavik.vms.vxs.db.types.AnalyticSessionInfo;
import com.meldavik.vms.vxs.db.types.BookmarkInfo;
import com.meldavik.vms.vxs.db.types.DataObjectInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.DrawingInfo;
import com.meldavik.vms.vxs.db.types.EventInfo;
import com.meldavik.vms.vxs.db.types.ExportInfo;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;
import com.meldavik.vms.vxs.db.types.RelayOutputInfo;
import com.meldavik.vms.vxs.db.types.TagInfo;
import com.meldavik.vms.vxs.db.types.TagUtil;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Priority;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The RESTful API authentication and authorization mechanism	
 *
 */
@Component
public class AuthorizationImpl implements Authorization {
	private static final Logger LOG = LoggerFactory
			.getLogger(AuthorizationImpl.class);

	private final RestServlet rest;
	private final DataStore dataStore;
	private final Authentication authentication;
	private final Cluster cluster;

	/**
	 * Built when the object is created, while the deauthorization filter needs the Authentication
	 * service and is built in start; stop unregisters both handlers in the same order start
	 * registered them.
	 */
	private AuthenticationFilter auth = new AuthenticationFilter();
	private DeauthorizationFilter deauth;

	/**
	 * Holds at most one Permission per (domain, user name) pair; an entry is dropped after an hour
	 * without being read, or earlier by the invalidate methods below.
	 */
	private Cache<Pair<String, String>, Permission> permCache = CacheBuilder
			.newBuilder().expireAfterAccess(1, TimeUnit.HOURS).build();

	/**
	 * Kept so that stop can unregister exactly the listener that start registered.
	 */
	private String notificationListenerRegistrationId;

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

		// The listener gets this instance, so notifications from other nodes can reach the
		// package-private handle methods, which clear the local cache without publishing again.
		notificationListenerRegistrationId = cluster.registerMessageListener("AuthorizationImplNotification", AuthorizationImplNotification.class, new AuthorizationImplNotificationListener(this));
	}

	@Deactivate
	public void stop() {
		cluster.unregisterMessageListener("AuthorizationImplNotification", notificationListenerRegistrationId);

		rest.unregisterHandler(deauth);
		rest.unregisterHandler(auth);
	}

	/**
	 * Authentication filter to provide the {@link SerenityPrincipal} and
	 * {@link Permission} for the request.
	 */
	@Authorized
	@Priority(2000)
	class AuthenticationFilter implements ContainerRequestFilter,  RestSingleton {

		@Context
		private ResourceInfo info;

		@Context
		private HttpServletRequest request;

		@Override
		public void filter(ContainerRequestContext ctx) throws IOException {
			if (info.getResourceMethod().isAnnotationPresent(NoAuthorizationRequired.class)) {
				return;
			}

			// Each header is base64-decoded when present and is null when absent, so the later
			// null checks test whether a header was sent.
			String user = Optional.ofNullable(request.getHeader("X-Serenity-User")).map(StringUtils::base64Decode).orElse(null);
			String domain = Optional.ofNullable(request.getHeader("X-Serenity-Domain")).map(StringUtils::base64Decode).orElse(null);
			String password = Optional.ofNullable(request.getHeader("X-Serenity-Password")).map(StringUtils::base64Decode).orElse(null);
			String agent = Optional.ofNullable(request.getHeader("X-Serenity-Agent")).map(StringUtils::base64Decode).orElse(null);
			String as = Optional.ofNullable(request.getHeader("X-Serenity-As")).map(StringUtils::base64Decode).orElse(null);

			String authToken = null;
			// The servlet API returns null instead of an empty array when the request has no
			// cookies; if several auth_token cookies exist, findAny takes one of them.
			if (request.getCookies() != null) {
				authToken = Arrays.stream(request.getCookies())
					.filter(c -> c.getName().equals("auth_token"))
					.map(c -> c.getValue())
					.findAny()
					.orElse(null);
			}

			SerenityCredentials credentials ;
			// Sending the user header alone selects username/password auth, even when the password
			// header is missing; only without it is the cookie token used.
			if (user != null) {
				// username/password auth
				SerenityUserPasswordCredentials.Builder builder = SerenityUserPasswordCredentials.builder()
					.user(user)
					.password(password);

				if (domain != null) {
					builder.domain(domain);
				}

				builder.agent(agent);

				// The run-as header is split on ';' and then on '='. For example, "bob;prio=100"
				// runs as bob with priority 100, "bob;100" gives 250 because the second part has
				// no '=', and "bob" alone sets no priority. A non-numeric priority makes
				// Integer.parseInt throw here, outside the try below.
				if (as != null) {
					List<String> parts = StringUtils.parseDelimitedList(as, ";");
					builder.runAsUser(parts.get(0));
					if (parts.size() == 2) {
						List<String> prioParts = StringUtils.parseDelimitedList(parts.get(1), "=");
						int prio = prioParts.size() == 2 ? Integer.parseInt(prioParts.get(1)) : 250;
						builder.runAsPriority(prio);
					}
				}

				credentials = builder.build();
			} else {
				// An empty cookie value is rejected the same way as a missing one.
				if (Strings.isNullOrEmpty(authToken)) {
					ctx.abortWith(buildErrorResponse(SerenityCode.UNAUTHENTICATED, "Username or password is missing"));
					return;
				}

				credentials = new SerenityAuthTokenCredentials(authToken);
			}

			try (SteppedTimeLogger log = new SteppedTimeLogger(LOG, 100, "Authorization")) {
				SerenityPrincipal serenityPrincipal;
				UserInfo userInfo;
				Permission permission;
				// Any exception from authentication or permission loading lands in the catch,
				// including AuthenticationException from getPermission when the user record is
				// gone.
				try {
					Pair<SerenityPrincipal, UserInfo> authResult = authentication.authenticate(credentials);
					serenityPrincipal = authResult.getLeft();
					userInfo = authResult.getRight();
					permission = getPermission(userInfo);
				} catch (Exception ex) {
					// try to bypass db if offline
					if (dataStore.isAvailable()) {
						ctx.abortWith(buildErrorResponse(SerenityCode.UNAUTHENTICATED, ex.getMessage()));
						return;
					} else {
						SerenityPrincipal.Builder builder = SerenityPrincipal.builder();
						builder.user(user == null ? "nodb" : user);
						if (domain != null) {
							builder.domain(domain);
						}
						serenityPrincipal = builder.build();
						userInfo = UserInfo.builder()
							.name(serenityPrincipal.getUser())
							.upnInLowerCase(serenityPrincipal.getUser().toLowerCase())
							.id("dbdown")
							.userId(1L)
							.domain(serenityPrincipal.getDomain())
							.password("123")
							.passwordSalt("456")
							.currentUserToken("")
							.userTokenRefreshTime(DateTime.now())
							.build();
						permission = new DbDownPermission();
					}
				}

				// User has logged in for the first time.
				if (!authentication.isLdapEnabled() && userInfo.isForcePasswordReset() && !info.getResourceClass().equals(ResetPasswordHandler.class)) {
					LOG.info("User {} logged in for the first time. Needs to change password", userInfo.getName());
					ctx.abortWith(buildResetPasswordResponse(userInfo.getId(), SerenityCode.AUTH_EXPIRED, "First login. Please change password"));
					return;
				}

				// gather permissions and allow if annotation matches
				Set<CrudOperationEnum> ops = methodToOp(ctx.getMethod(), info.getResourceMethod());
				// The lambda below needs an effectively final variable, and permission is assigned
				// in both the try and the catch branch, so it is copied here.
				Permission p = permission;

				// Only the resource class's @Authorized annotation counts, and a class without it
				// yields an empty stream and is refused. Access is granted if any listed resource
				// type permits any of the operations. For example, a POST to a class marked
				// @Authorized(DEVICE) passes if DEVICE allows either CREATE or UPDATE.
				boolean allowed = Stream.of(info.getResourceClass())
					.filter(c -> c.isAnnotationPresent(Authorized.class))
					.map(c -> c.getAnnotation(Authorized.class))
					.flatMap(a -> Arrays.stream(a.value()))
					.anyMatch(c -> ops.stream()
						.anyMatch(op -> p.isPermitted(c, op)));

				if (allowed) {
					// Every context-based method in this class reads what is registered here for
					// the rest of the request.
					AuthContext.register(serenityPrincipal, userInfo, permission);
				} else {
					LOG.trace("{} is not authorized to access {}", userInfo.getName(), ctx.getUriInfo().getPath());
					ctx.abortWith(buildErrorResponse(SerenityCode.UNAUTHORIZED, "User is not authorized for this resource"));
				}
			}

		}

	}

	/**
	 * On a cache miss the user is read again by id inside a read-only-preferred block and the tree
	 * is built from that fresh record. A missing user raises AuthenticationException, and nothing
	 * is cached in that case.
	 */
	private Permission getPermission(UserInfo userInfo) {
		Preconditions.checkNotNull(userInfo);

		// Permissions are cached by domain/user name pair
		Pair<String, String> upn = Pair.of(userInfo.getDomain(), userInfo.getName());
		Permission permission = permCache.getIfPresent(upn);
		if (permission == null) {
			try (Resource res = dataStore.beginReadOnlyPreferredBlock()) {
				userInfo = dataStore.getById(UserInfo.class, userInfo.getId()).orElseThrow(() -> new AuthenticationException("User doesn't exist"));
				permission = PermissionTreeBuilder.build(userInfo);
			}

			permCache.put(upn, permission);
		}
		return permission;
	}

	/**
	 * Both error builders answer 403 whatever the SerenityCode is; clients tell UNAUTHENTICATED
	 * from UNAUTHORIZED by the code in the body.
	 */
	static Response buildErrorResponse(SerenityCode statusCode, String message) {
		return Response
				.status(Response.Status.FORBIDDEN)
				.entity(SerenityError.builder().code(statusCode).message(message).build())
				.header("Content-Type", "application/vnd.meldavik.resource+json")
				.build();
	}

	/**
	 * Like buildErrorResponse, but the body carries a link to the change-password URI for the
	 * given user id.
	 */
	static Response buildResetPasswordResponse(String id, SerenityCode statusCode, String message) {
		return Response
				.status(Response.Status.FORBIDDEN)
				.entity(SerenityError.builder()
						.code(statusCode)
						.message(message)
						.addLinks(SerenityRelationEnum.MELDAVIK_REL_NEW_PASSWORD, ResetPasswordHandler.createUriToChangePassword(id))
						.build())
				.header("Content-Type", "application/vnd.meldavik.resource+json")
				.build();
	}

	private Set<CrudOperationEnum> methodToOp(String method, Method resourceMethod) {
		if (resourceMethod.isAnnotationPresent(CrudOperation.class)) {
			return EnumSet.of(resourceMethod.getAnnotation(CrudOperation.class).value());
		}

		switch (method) {
		case "PATCH":
			return ImmutableSet.of(CrudOperationEnum.UPDATE);
		case "PUT":
		case "POST":
			return ImmutableSet.of(CrudOperationEnum.UPDATE, CrudOperationEnum.CREATE);
		case "DELETE":
			return ImmutableSet.of(CrudOperationEnum.DELETE);
		case "GET":
		default:
			return ImmutableSet.of(CrudOperationEnum.READ);
		}
	}

	/**
	 * For a newly stored entity, adds it to every tag that restricts the current user's privileges
	 * of that type, in one read-write transaction. It then drops that user's cached permission
	 * locally and across the cluster so the next request rebuilds it. Without a context it does
	 * nothing.
	 */
	public void updateRestrictions(ResourceTypeEnum type, EntityWithId newThing) {
		AuthContext.Context ctx = AuthContext.getContextOpt().orElse(null);
		if (ctx != null) {
			LOG.debug("Updating privileges for {} to include {}", ctx.getSerenityPrincipal().getUser(), newThing);

			// Read tags and update restrictions
			Stream<PrivilegeInfo> stream = ctx.getPerms()
			    .getRestrictedPrivilegesFor(type);

			List<Operation<TagInfo>> tagPks = stream
				.filter(p -> p.getRestrictions().isPresent())
				.map(p -> p.getRestrictions().get().identity())
				.collect(Collectors.toList());

			// The transaction is skipped entirely when no restricting privilege has restrictions,
			// so no OrExpression is built with no operands.
			if (!tagPks.isEmpty()) {
				try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
					dataStore.readAll(TagInfo.class, new OrExpression(tagPks))
						.forEach(restriction -> TagUtil.addResource(newThing, restriction));
					tx.commit();
				}
			}

			// invalidate the current user's cached permissions
			invalidateCachedPermissions(ctx.getSerenityPrincipal().getDomain(), ctx.getSerenityPrincipal().getUser());
		}
	}

	/**
	 * Both overloads deny, returning false, when no context is registered for the current request.
	 */
	public boolean isPermissible(ResourceTypeEnum resourceType, Object resource, String id, Optional<String> parentId, CrudOperationEnum op) {
		return AuthContext.getContextOpt().map(c -> c.getPerms().isPermitted(resourceType, resource, id, parentId, op)).orElse(false);
	}

	public boolean isPermissible(ResourceTypeEnum resourceType, CrudOperationEnum crudOperationEnum) {
		return AuthContext.getContextOpt().map(c -> c.getPerms().isPermitted(resourceType, crudOperationEnum)).orElse(false);
	}

	/**
	 * Clears every entry here and asks other nodes to do the same; the receiving handler below
	 * does not publish again, so notifications cannot bounce between nodes.
	 */
	@PristineCleaning
	@Command(description="Invalidate cached permissions")
	public void invalidateCachedPermissions() {
		permCache.invalidateAll();
		cluster.publishMessage("AuthorizationImplNotification", AuthorizationImplNotification.createInvalidateCacheNotification());
	}

	void handleInvalidateCachedPermissionNotification() {
		permCache.invalidateAll();
	}

	/**
	 * Key order must match getPermission's Pair.of(domain, name), or the entry is never found.
	 */
	public void invalidateCachedPermissions(String domain, String user) {
		permCache.invalidate(Pair.of(domain, user));
		cluster.publishMessage("AuthorizationImplNotification", AuthorizationImplNotification.createInvalidateCacheEntryNotification(domain, user));
	}

	void handleInvalidateCachedPermissionNotification(String domain, String user) {
		permCache.invalidate(Pair.of(domain, user));
	}

	@Override
	public Optional<UserInfo> getContextUser() {
		return AuthContext.getContextOpt().map(c -> c.getUserDbObj());
	}

	public Optional<String> getAgentId() {
		return AuthContext.getContextOpt().map(c -> c.getSerenityPrincipal().getAgent().orElse(null));
	}

	/**
	 * Without a context the result is Integer.MAX_VALUE.
	 */
	public int getPriority(ResourceTypeEnum resourceType, Optional<Object> resource, Optional<String> resourceId, Optional<String> parentId, CrudOperationEnum op) {
		return AuthContext.getContextOpt().map(c -> c.getPerms().getPriority(resourceType, resource, resourceId, parentId, op)).orElse(Integer.MAX_VALUE);
	}

	public Object getAuthorizationContext() {
		return AuthContext.getContext();
	}

	public Optional<String> getRunAsUser() {
		return AuthContext.getContextOpt().map(c -> c.getSerenityPrincipal().getRunAsUser().orElse(null));
	}

	public Optional<Integer> getRunAsPriority() {
		return AuthContext.getContextOpt().map(c -> c.getSerenityPrincipal().getRunAsPriority().orElse(null));
	}

	/**
	 * Swaps in the context of the given user, built from a UserInfo through the permission cache
	 * or passed as a ready Context. The returned Resource restores the previous context, or
	 * unregisters if there was none, so callers should close it, typically in try-with-resources.
	 * Any other argument type throws IllegalArgumentException before the context changes.
	 */
	public Resource runAs(Object runAsUser) {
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

		return oldCtx == null ? AuthContext::unregister : () -> AuthContext.setContext(oldCtx);
	}

	/**
	 * Looks up the user named "internal", ignoring case, and runs as that user.
	 */
	public Resource runAsInternalUser() {
		UserInfo internal = dataStore
			.readOne(UserInfo.class, UserInfo.Field.NAME.isEqualIgnoringCase("internal"))
			.get();

		return runAs(internal);
	}

	/**
	 * Ends the current context and returns a Set-Cookie header that deletes the auth token.
	 * Without a context it returns the 403 UNAUTHENTICATED response with no message.
	 */
	public Response clearAuthToken() {
		if (AuthContext.hasContext()) {
			AuthContext.unregister();

			LOG.info("Invalidated current user's auth_token");
			return Response.status(Response.Status.OK)
				.header("Set-Cookie", authentication.generateDeleteAuthTokenCookie())
				.build();
		}

		return buildErrorResponse(SerenityCode.UNAUTHENTICATED, null);
	}

	/**
	 * Without a context the caller gets a fresh ResourceRestrictions that nothing has filled in.
	 */
	public ResourceRestrictions getRestrictions(ResourceTypeEnum type) {
		ResourceRestrictions resourceRestrictions = new ResourceRestrictions();
		AuthContext.Context ctx = AuthContext.getContextOpt().orElse(null);
		if (ctx != null) {
			ctx.getPerms().getResourceRestrictions(type, resourceRestrictions);
		}
		return resourceRestrictions;
	}

	/**
	 * Returns an expression which matches all the devices the user is allowed
	 * to access. In addition to the tag restrictions, the device restrictions
	 * of the current permissions are included.
	 *
	 * @return the query to check against
	 */
	public Operation<DeviceInfo> getDeviceRestrictions() {
		// The tag query and the permission's device restrictions are combined with OR, so a device
		// matches if it passes either one.
		ResourceRestrictions restrict = getRestrictions(ResourceTypeEnum.DEVICE);
		Query<DeviceInfo> restrictionQuery = Query.or(restrict.getQuery(DeviceInfo.Field.TAGS));

		AuthContext.Context ctx = AuthContext.getContextOpt().orElse(null);
		if (ctx != null) {
			ctx.getPerms().getDeviceRestrictions().ifPresent(restrictionQuery::addOperation);
		}

		return restrictionQuery;
	}

	public Operation<DataSourceInfo> getDataSourceRestrictions() {
		ResourceRestrictions restrict = getRestrictions(ResourceTypeEnum.DATA_SOURCE);
		Query<DataSourceInfo> restrictionQuery = Query.or(restrict.getQuery(DataSourceInfo.Field.TAGS));

		AuthContext.Context ctx = AuthContext.getContextOpt().orElse(null);
		if (ctx != null) {
			ctx.getPerms().getDataSourceRestrictions().ifPresent(restrictionQuery::addOperation);
		}

		return restrictionQuery;
	}

	/**
	 * Drawings and relay outputs are restricted by tags alone, and these methods return the tag
	 * query directly without an allowsAll short-circuit.
	 */
	public Operation<DrawingInfo> getDrawingRestrictions() {
		ResourceRestrictions restrict = getRestrictions(ResourceTypeEnum.DRAWING);
		return restrict.getQuery(DrawingInfo.Field.TAGS);
	}

	/**
	 * An empty Optional here means no filtering at all. Otherwise a context must exist, or
	 * checkState throws IllegalStateException, and the permission supplies the event filter. The
	 * export, bookmark and analytic methods below follow the same pattern.
	 */
	public Optional<Operation<EventInfo>> getEventRestrictions() {
		ResourceRestrictions restrict = getRestrictions(ResourceTypeEnum.EVENT);
		if (restrict.allowsAll()) {
			return Optional.empty();
		}
		AuthContext.Context ctx = AuthContext.getContextOpt().orElse(null);
		Preconditions.checkState(ctx != null);
		return ctx.getPerms().getEventRestrictions();
	}

    public Operation<UserInfo> getUserRestrictions() {
	    ResourceRestrictions restrict = getRestrictions(ResourceTypeEnum.USER);
        // The current user's own identity is ORed in, so users always match themselves whenever a
        // context exists.
        Query<UserInfo> restrictionQuery = Query.or(restrict.getQuery(UserInfo.Field.TAGS));
        getContextUser()
        	.ifPresent(user -> restrictionQuery.addOperation(user.identity()));
        return restrictionQuery;
    }

	public Optional<Operation<DataObjectInfo>> getDataObjectRestrictions() {
		ResourceRestrictions restrict = getRestrictions(ResourceTypeEnum.DATA_OBJECT);
		if (restrict.allowsAll()) {
			return Optional.empty();
		}

		// A data object matches if its owner is a user matching the tag query, or if it passes the
		// permission's own data-object restrictions.
		Query<DataObjectInfo> restrictionQuery = Query.or();
		restrictionQuery.addOperation(DataObjectInfo.Field.OWNER
			.join(restrict.getQuery(UserInfo.Field.TAGS)));

		AuthContext.Context ctx = AuthContext.getContextOpt().orElse(null);
		Preconditions.checkState(ctx != null);

		ctx.getPerms().getDataObjectRestrictions()
			.ifPresent(restrictionQuery::addOperation);

		return Optional.of(restrictionQuery);
	}

	public Optional<Operation<ExportInfo>> getExportsRestrictions() {
		ResourceRestrictions restrict = getRestrictions(ResourceTypeEnum.EXPORT);
		if (restrict.allowsAll()) {
			return Optional.empty();
		}

		AuthContext.Context ctx = AuthContext.getContextOpt().orElse(null);
		Preconditions.checkState(ctx != null);
		return ctx.getPerms().getExportRestrictions();
	}

	public Optional<Operation<BookmarkInfo>> getBookmarkRestrictions() {
		ResourceRestrictions restrict = getRestrictions(ResourceTypeEnum.BOOKMARK);
		if (restrict.allowsAll()) {
			return Optional.empty();
		}

		AuthContext.Context ctx = AuthContext.getContextOpt().orElse(null);
		Preconditions.checkState(ctx != null);
		return ctx.getPerms().getBookmarkRestrictions();
	}

	public Operation<RelayOutputInfo> getRelayOutputRestrictions() {
		ResourceRestrictions restrict = getRestrictions(ResourceTypeEnum.RELAY_OUTPUT);
		return restrict.getQuery(RelayOutputInfo.Field.TAGS);
	}

	public Optional<Operation<AnalyticBehaviorInfo>> getAnalyticBehaviorRestrictions() {
		ResourceRestrictions restrict = getRestrictions(ResourceTypeEnum.ANALYTIC_BEHAVIOR);
		if (restrict.allowsAll()) {
			return Optional.empty();
		}

		AuthContext.Context ctx = AuthContext.getContextOpt().orElse(null);
		Preconditions.checkState(ctx != null);
		return ctx.getPerms().getAnalyticBehaviorRestrictions();
	}

	public Optional<Operation<AnalyticSessionInfo>> getAnalyticSessionRestrictions() {
		ResourceRestrictions restrict = getRestrictions(ResourceTypeEnum.ANALYTIC_SESSION);
		if (restrict.allowsAll()) {
			return Optional.empty();
		}

		AuthContext.Context ctx = AuthContext.getContextOpt().orElse(null);
		Preconditions.checkState(ctx != null);
		return ctx.getPerms().getAnalyticSessionRestrictions();
	}
}
