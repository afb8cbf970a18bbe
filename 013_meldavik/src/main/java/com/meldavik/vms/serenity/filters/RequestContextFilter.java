/*
 * Fills the per-request context at the start of each request and clears it once the response is
 * ready. The request filter stores the URI info, records whether the client is the ops center or
 * might be a PySerenity accessory server, and, for paths that start with system and have a second
 * segment, sets the API version from that segment. The response filter's clearContext() call is
 * what releases the context, so the two filters run as a pair.
 */
package com.meldavik.vms.serenity.filters;

import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.util.SerenityVersion;

import java.io.IOException;
import java.util.List;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.PathSegment;
import javax.ws.rs.core.UriInfo;

/**
 * Under standard JAX-RS ordering, priority 1000 runs this request filter before filters with
 * larger values such as the link expansion filter (5000). Its response filter runs after theirs,
 * so the context is still set while those filters read it.
 */
@Component (service = RestSingleton.class)
@Priority(1000)
public class RequestContextFilter implements RestSingleton, ContainerRequestFilter, ContainerResponseFilter {

    static final String OPS_CENTER_USER_AGENT = "VxOpsCenter";

    /** {@inheritDoc}. */
    @Override
    public void filter(final ContainerRequestContext req, final ContainerResponseContext resp) throws IOException {
        // Clean up resources for the current request
        RequestContext.clearContext();
    }

    /** {@inheritDoc}. */
    @Override
    public void filter(final ContainerRequestContext reqCtx) throws IOException {
        // Create the request context
        RequestContext ctx = RequestContext.getContext();
        final UriInfo uriInfo = reqCtx.getUriInfo();
        ctx.setUriInfo(uriInfo);

        final MultivaluedMap<String, String> headers = reqCtx.getHeaders();

        boolean mightBeAccessoryServer = false;

        // The User-Agent header tells whether the client is VxOpsCenter or a PySerenity based accessory server.
        final List<String> agents = headers.get("User-Agent");
        if (agents != null) {
            // The ops-center flag needs a header value exactly equal to the constant, while the
            // accessory check only needs a PySerenity prefix. With no User-Agent header, neither
            // flag is set here.
            ctx.setOpsCenterIsClient(agents.contains(OPS_CENTER_USER_AGENT));
            mightBeAccessoryServer = agents.stream().anyMatch((agent) -> agent.startsWith("PySerenity"));

        }

        List<PathSegment> pathSegments = uriInfo.getPathSegments();
        // For example, a path system/X/devices yields the version string X. A bare system path has
        // only one segment and leaves the version untouched.
        if (pathSegments.size() > 1 && pathSegments.get(0).getPath().equals("system")) {
            final String version = pathSegments.get(1).getPath();
            // A PySerenity client is pinned to V5_2 whatever version segment it sent. For any
            // other client, a segment that fromString cannot parse leaves the version unset
            // instead of failing the request.
            if (mightBeAccessoryServer) {
                // intercept accessory servers in flight
                ctx.setVersion(SerenityVersion.V5_2);
            } else {
                // normal discovery
                SerenityVersion.fromString(version).ifPresent(ctx::setVersion);
            }
        }
    }
}
