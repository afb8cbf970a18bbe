/*
 * Runs as a JAX-RS request filter on resources bound with @Authorized and decides whether a
 * request carries enough to be authenticated, recording what it carries in AuthContext for later
 * stages. Methods marked @NoAuthorizationRequired pass straight through. Otherwise the filter
 * reads an auth_token cookie and the base64-encoded X-Serenity headers. A request with neither a
 * token nor a user and password is aborted as unauthenticated, and malformed header values end in
 * a 400 response.
 */
package com.meldavik.vms.auth;

import com.google.common.base.Strings;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.auth.api.NoAuthorizationRequired;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityError;
import com.meldavik.vms.util.StringUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Optional;

import javax.annotation.Priority;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Core filter for authorization layer. This class does two things:
 * - Extract the auth token cookie and credentials from HTTP headers and store
 *   them in TLS
 * - Abort the request if neither is present, unless the resource method is
 *   annotated with @NoAuthorizationRequired
 */
@Authorized
@Priority(1000)
class AuthContextFilter implements ContainerRequestFilter {
    private static final Logger LOG = LoggerFactory.getLogger(AuthContextFilter.class);

    /**
     * Injected per request by the JAX-RS runtime; info identifies the resource method that was
     * matched.
     */
    @Context
    private HttpServletRequest request;

    @Context
    private ResourceInfo info;

    @Override
    public void filter(ContainerRequestContext ctx) throws IOException {
        // Returns before any context is registered for this request.
        if (info.getResourceMethod().isAnnotationPresent(NoAuthorizationRequired.class)) {
            return;
        }

        boolean hasAuthToken = false;

        LOG.trace("Storing auth tokens in TLS");

        // getCookies returns null rather than an empty array when the request has no cookies.
        if (request.getCookies() != null) {
            // If several auth_token cookies are sent, findAny may pick any one of them.
            String authToken = Arrays.stream(request.getCookies())
               .filter(c -> c.getName().equals("auth_token"))
               .map(c -> c.getValue())
               .findAny()
               .orElse(null);

            // A non-empty auth token cookie sets the auth context
            if (!Strings.isNullOrEmpty(authToken)) {
                AuthContext.register(authToken);
                hasAuthToken = true;
            }
        }

        try {
            String user = Optional.ofNullable(request.getHeader("X-Serenity-User"))
                                  .map(StringUtils::base64Decode)
                                  .orElse(null);
            String password = Optional.ofNullable(request.getHeader("X-Serenity-Password"))
                                  .map(StringUtils::base64Decode)
                                  .orElse(null);
            // When the header is absent, the domain falls back to LOCAL, the domain that internal
            // users are created in.
            String domain = Optional.ofNullable(request.getHeader("X-Serenity-Domain"))
                                  .map(StringUtils::base64Decode)
                                  .orElse("LOCAL");
            String agent = Optional.ofNullable(request.getHeader("X-Serenity-Agent"))
                                  .map(StringUtils::base64Decode)
                                  .orElse(null);
            String as = Optional.ofNullable(request.getHeader("X-Serenity-As"))
                                  .map(StringUtils::base64Decode)
                                  .orElse(null);

            // The user must be non-empty, but the password only has to be present: user "" with
            // any password counts as no credentials, while user "bob" with an empty password
            // counts as credentials.
            boolean hasCredentials = !Strings.isNullOrEmpty(user) && password != null;

            // If there's no credentials and no auth token, abort
            if (!hasAuthToken && !hasCredentials) {
                LOG.info("Aborting due to no credentials from {} ({})", request.getRemoteAddr(), request.getRequestURI());
                ctx.abortWith(AuthorizationImpl.buildErrorResponse(SerenityCode.UNAUTHENTICATED, "Username or password is missing"));
            }

            // If there are credentials, clobber the current auth context to be safe.
            if (hasCredentials) {
                // These credentials are registered after the token, so when both are sent the
                // header credentials replace the cookie's context.
                AuthContext.register(user, domain, password, agent, as);
            }
        } catch (IllegalArgumentException ex) {
            // Covers the decoding calls and the registration above; the error is sent back as a
            // serenity-formatted INVALID_VALUE with status 400.
            LOG.debug("Bad request: auth headers contain invalid character", ex);

            // Return a serenity-formatted error response
            ctx.abortWith(Response.status(400)
                    .entity(SerenityError.builder().message(ex.getMessage()).code(SerenityCode.INVALID_VALUE).build()).build());
        }
    }

}
