package com.meldavik.vms.http;

import com.meldavik.vms.http.api.NoCompress;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;

/**
 * Runs for the resources and methods marked {@link NoCompress} and marks their responses so that
 * ContentEncodingFilter leaves them uncompressed. Response filters run from the highest priority
 * down, so this one runs before it.
 */
@NoCompress
@Priority(Priorities.HEADER_DECORATOR + 1)
public class NoCompressFilter implements ContainerResponseFilter {

    static final String NO_COMPRESS = NoCompressFilter.class.getName();

    @Override
    public void filter(ContainerRequestContext request, ContainerResponseContext response) {
        request.setProperty(NO_COMPRESS, Boolean.TRUE);
    }
}
