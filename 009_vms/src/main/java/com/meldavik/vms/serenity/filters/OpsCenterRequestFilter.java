/*
 * Marks whether the current request came from the ops center client. It does this in a
 * thread-local that is set by the request filter and cleared by the response filter.
 * isOpsCenterRequest() is only meaningful between those two calls.
 */
package com.meldavik.vms.serenity.filters;

import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;

import java.io.IOException;
import java.util.List;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;

@Priority(Priorities.AUTHORIZATION)
@Component
public class OpsCenterRequestFilter
    implements RestSingleton, ContainerRequestFilter, ContainerResponseFilter{

    static final String OPS_CENTER_USER_AGENT = "VxOpsCenter";
    private static final ThreadLocal<Boolean> tlIsOpsCenter = new ThreadLocal<>();

    @Override
    public void filter(ContainerRequestContext req, ContainerResponseContext resp) throws IOException {
        // Clearing here keeps the flag from carrying over to a later request that reuses the same
        // thread.
        tlIsOpsCenter.remove();
    }

    @Override
    public void filter(ContainerRequestContext reqCtx) throws IOException {
        List<String> userAgentList = reqCtx.getHeaders().get("User-Agent");

        if (userAgentList != null) {
            // The flag is true only when one User-Agent value equals "VxOpsCenter" exactly;
            // "VxOpsCenter/2" gives false. If the header is absent, the flag is left unset.
            tlIsOpsCenter.set(userAgentList.contains(OPS_CENTER_USER_AGENT));
        }
    }

    public static boolean isOpsCenterRequest() {
        // The flag is a boxed boolean, so an unset value (null) and false both give false here.
        return tlIsOpsCenter.get() == Boolean.TRUE;
    }
}
