/*
 * Handles POST on the clear-auth-token system path by answering 204 No Content with a Set-Cookie
 * header whose value comes from Authentication.generateDeleteAuthTokenCookie. The handler keeps no
 * state of its own, and its SystemLink annotation lists it among the system links.
 */
package com.meldavik.vms.serenity.handler;

import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authentication;
import com.meldavik.vms.auth.api.CrudOperation;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.SystemLink;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

@Path("/system/clear_auth_token")
@Component
@SystemLink(SerenityRelationEnum.MELDAVIK_REL_CLEAR_AUTH_TOKEN)
public class ClearAuthTokenHandler implements RestSingleton {

    private Authentication authentication;

    @Inject
    public ClearAuthTokenHandler(Authentication authentication) {
        this.authentication = authentication;
    }

    @POST
    @CrudOperation(CrudOperationEnum.READ)
    @Produces("application/vnd.meldavik.resource+json")
    public Response clearAuthToken() {
        // The response carries no body; its only effect is the Set-Cookie header produced by the
        // injected Authentication.
        return Response.status(Response.Status.NO_CONTENT)
                .header(HttpHeaders.SET_COOKIE, authentication.generateDeleteAuthTokenCookie())
                .build();
    }
}
