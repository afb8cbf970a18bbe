/*
 * Rejects requests whose count query parameter is negative or cannot be parsed as an integer,
 * aborting them with a bare 400 response before they reach a handler; requests without count pass
 * through.
 */
package com.meldavik.vms.serenity.filters;

import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class ValidateFiltersFilter implements ContainerRequestFilter, RestSingleton {

    private static final Logger LOG = LoggerFactory.getLogger(ValidateFiltersFilter.class);

    @Override
    public void filter(ContainerRequestContext requestCtx) throws IOException {
        MultivaluedMap<String, String> qp = requestCtx.getUriInfo().getQueryParameters();
        try {
            // validate count attribute, if it is found
            if(qp.containsKey("count") && Integer.parseInt(qp.getFirst("count")) < 0) {
                abort(requestCtx);
            }
        } catch(Exception ex) {
            abort(requestCtx);
            LOG.debug("Failed validating filters", ex);
        }
    }

    private void abort(ContainerRequestContext requestCtx) {
        requestCtx.abortWith(Response.status(Response.Status.BAD_REQUEST).build());
    }
}
