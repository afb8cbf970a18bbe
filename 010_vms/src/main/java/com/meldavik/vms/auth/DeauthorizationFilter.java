package com.meldavik.vms.auth;

import com.meldavik.vms.auth.api.AuthExpiredException;
import com.meldavik.vms.auth.api.Authentication;
import com.meldavik.vms.auth.api.AuthenticationException;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.auth.api.NoAuthorizationRequired;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityError;

import java.io.IOException;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter to remove user state from the thread local storage, and to hand the user an auth token
 * cookie for the next requests.
 *
 */
@Priority(Priorities.AUTHENTICATION + 1000)
@Authorized
class DeauthorizationFilter implements ContainerResponseFilter {
    private static final Logger LOG = LoggerFactory.getLogger(DeauthorizationFilter.class);

    private final Authentication authentication;

    @Context
    private ResourceInfo info;

    DeauthorizationFilter(Authentication authentication) {
        this.authentication = authentication;
    }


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
        // The thread-local is cleared before the response goes out, whatever the outcome, so
        // nothing leaks to the next request on this thread.
        AuthContext.unregister();
        // Principals authenticated by a serenity token get no auth token cookie.
        if (!context.getSerenityPrincipal().getUseAuthToken()) {
            return;
        }

        if (resp.getStatus() == Response.Status.FORBIDDEN.getStatusCode()
                && resp.hasEntity() && resp.getEntity() instanceof SerenityError) {
            SerenityError error = (SerenityError) resp.getEntity();
            // An unauthenticated failure expires the cookie. Any other response refreshes it.
            if (error.getCode() == SerenityCode.UNAUTHENTICATED) {
                resp.getHeaders().add(HttpHeaders.SET_COOKIE, authentication.generateDeleteAuthTokenCookie());
                return;
            }
        }

        try {
            resp.getHeaders().add(HttpHeaders.SET_COOKIE,
                    authentication.generateAuthTokenCookie(context.getSerenityPrincipal(), req.getSecurityContext().isSecure()));
        } catch (AuthenticationException | AuthExpiredException ex) {
            LOG.debug("No auth token for {}: {}", context.getSerenityPrincipal(), ex.getMessage());
        }
    }

}
