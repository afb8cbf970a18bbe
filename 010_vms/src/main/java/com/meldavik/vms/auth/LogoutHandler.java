package com.meldavik.vms.auth;

import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authentication;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.util.Optional;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

/**
 * Provides REST Handlers for Logout. Every user may read their own user, so every user may log
 * out.
 *
 */
@Path("/logout")
@Authorized(ResourceTypeEnum.USER)
@Component
public class LogoutHandler implements RestSingleton {

	private final Authorization auth;
	private final Authentication authentication;

	@Inject
	public LogoutHandler(Authorization auth, Authentication authentication) {
		this.auth = auth;
		this.authentication = authentication;
	}

    @GET
    public Response logoutUser() {
    	// Expires the current user's auth tokens and returns a response that clears the cookie,
    	// or a 403 UNAUTHENTICATED when there is no context.
    	Optional<UserInfo> user = auth.getContextUser();
    	if (!user.isPresent()) {
    		return AuthorizationImpl.buildErrorResponse(SerenityCode.UNAUTHENTICATED, null);
    	}
    	authentication.expireAuthTokenForUser(user.get());
    	// Without a context the response filter hands out no new token.
    	AuthContext.unregister();
    	return Response.status(Response.Status.OK)
    			.header(HttpHeaders.SET_COOKIE, authentication.generateDeleteAuthTokenCookie()).build();
	}
}
