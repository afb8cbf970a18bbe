package com.meldavik.vms.auth;

import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.auth.api.NoAuthorizationRequired;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityError;

import java.io.IOException;
import java.util.Date;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

/**
 * Filter to remove user state from the thread local storage.
 *
 */
@Priority(Priorities.AUTHENTICATION + 1000)
@Authorized
class DeauthorizationFilter implements ContainerResponseFilter {
    @Context
    private ResourceInfo info;


    /**
     * {@inheritDoc}
     */
    @Override
    public void filter(ContainerRequestContext req, ContainerResponseContext resp) throws IOException {
        // This filter runs only for requests that passed through the authentication stage and
        // still hold a context. A forced password reset unregisters the context, so that request
        // is skipped here.
        if (!AuthContext.hasContext() || info.getResourceMethod().isAnnotationPresent(NoAuthorizationRequired.class)) {
            return;
        }

        AuthContext.Context context = AuthContext.getContext();
        // Both thread-locals are cleared before the response goes out, whatever the outcome, so
        // nothing leaks to the next request on this thread.
        AuthContext.unregister();
        AuthorizationImpl.clearThreadPermissionContext();
        if (context.authToken == null) {
            return;
        }

        Cookie cookie = new Cookie("auth_token", context.authToken, "/", null);
        if (resp.getStatus() == Response.Status.FORBIDDEN.getStatusCode()
                && resp.hasEntity() && resp.getEntity() instanceof SerenityError) {
            SerenityError error = (SerenityError) resp.getEntity();
            // An unauthenticated failure expires the cookie. Any other response refreshes it with
            // a one-hour max-age, the same span as the cache's idle expiry.
            if (error.getCode() == SerenityCode.UNAUTHENTICATED) {
                resp.getHeaders().add("Set-Cookie", new NewCookie(cookie, null, -1, new Date(0), false, true));
                return;
            }
        }

        resp.getHeaders().add("Set-Cookie", new NewCookie(cookie, null, 3600, null, false, true));
    }

}
