package com.meldavik.vms.auth;

import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authentication;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.auth.api.PasswordValidationResult;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.types.NewPasswordRequest;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.net.URI;
import java.util.Optional;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lets a user set a new password. The authorization filter lets a user whose password has expired
 * reach this handler and no other, and links it from the AUTH_EXPIRED error.
 */
@Component
@Path(ResetPasswordHandler.PATH)
@Authorized(ResourceTypeEnum.USER)
@Consumes("application/vnd.meldavik.resource+json")
public class ResetPasswordHandler implements RestSingleton {
    public static final String PATH = "/system/reset_password/{user_id}";
    private static final Logger LOG = LoggerFactory.getLogger(ResetPasswordHandler.class);

    private final DataStore dataStore;
    private final Authorization auth;
    private final Authentication authentication;

    @Inject
    public ResetPasswordHandler(DataStore dataStore, Authorization auth, Authentication authentication) {
        this.dataStore = dataStore;
        this.auth = auth;
        this.authentication = authentication;
    }

    public static URI createUriToChangePassword(String userId) {
        return UriBuilder.fromPath(PATH).build(userId);
    }

    /**
     * Sets the password when the caller may update the user and the password passes the checks;
     * the user's auth tokens are expired afterwards, so the user logs in again with it.
     */
    @POST
    public Response changePassword(@PathParam("user_id") String userId, NewPasswordRequest request) {
        if (request == null) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        UserInfo user;
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            Optional<UserInfo> userOpt = dataStore.getById(UserInfo.class, userId);
            if (!userOpt.isPresent()) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            user = userOpt.get();
            if (!auth.isPermissible(ResourceTypeEnum.USER, user, userId, CrudOperationEnum.UPDATE)) {
                return AuthorizationImpl.buildErrorResponse(SerenityCode.UNAUTHORIZED, "Not allowed to change this password");
            }

            PasswordValidationResult result = authentication.updatePassword(user, request.getNewPassword().toString(), true);
            if (!result.isSuccess()) {
                return AuthorizationImpl.buildErrorResponse(result.getCode(), result.getMessage());
            }
            tx.commit();
        }
        LOG.info("Password of user {} changed", user.getName());
        authentication.expireAuthTokenForUser(user);
        return Response.noContent().build();
    }
}
