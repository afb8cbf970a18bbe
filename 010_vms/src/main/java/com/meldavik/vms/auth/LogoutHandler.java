package com.meldavik.vms.auth;

import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.http.api.RestSingleton;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Provides REST Handlers for Logout.
 *
 */
@Path("/logout")
@Authorized
@Component(immediate = true)
public class LogoutHandler implements RestSingleton {

	private Authorization auth;

	@Reference
	public void bindAuth(Authorization auth) {
		this.auth = auth;
	}

    @GET
    public Response logoutUser() {
    	// Removes the current token from the cache and returns a response that clears the cookie,
    	// or a 403 UNAUTHENTICATED when there is no context.
    	return auth.expireAuthToken();
	}
}
