/*
 * Answers GET on the HTTP root with a 303 See Other redirect. In VXS operating mode the target is
 * the web configuration app; in any other mode it is the portal.
 */
package com.meldavik.vms.internal.handler;

import com.google.inject.Inject;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.vxs.api.config.JudiConfiguration;
import com.meldavik.vms.vxs.api.config.OperatingMode;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

/**
 * Redirects the HTTP root to the web configuration app or the portal,
 * depending on the operating mode.
 *
 */
@Path(RootHandler.PATH)
@Component
public class RootHandler implements RestSingleton {

    public static final String PATH = "/";
    public static final String WEBCONFIG_PATH = "/webconfig/app/index.html";
    public static final String PORTAL_PATH = "/webconfig/portal/index.html";
    private JudiConfiguration judiConfig;

    @Inject
    public void bindJudiConfig(JudiConfiguration judiConfig) {
        this.judiConfig = judiConfig;
    }

    @GET
    public Response getHttpRoot() {
        // The mode is read on every request, so a change to the configuration affects the next
        // redirect without a restart.
        if (judiConfig.getOperatingMode() == OperatingMode.VXS) {
            return Response.seeOther(UriBuilder.fromUri(WEBCONFIG_PATH).build()).build();
        }
        else {
            return Response.seeOther(UriBuilder.fromUri(PORTAL_PATH).build()).build();
        }
    }
}
