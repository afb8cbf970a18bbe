package com.meldavik.vms.serenity.handler.config;

import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.types.ConfigAuth;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.vxs.db.types.AuthConfigInfo;

import java.net.URI;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

/**
 * The auth configuration of the system (password expiration), linked from the configuration root
 * (ConfigHandler). Its one row is created by the authentication at its start.
 */
@Component
@Path(ConfigAuthHandler.PATH)
@Authorized(ResourceTypeEnum.CONFIG_AUTH)
public class ConfigAuthHandler implements RestSingleton {

    public static final String PATH = "/system/{version}/config/auth";

    private final DataStore dataStore;
    private final Authorization auth;

    @Inject
    public ConfigAuthHandler(DataStore dataStore, Authorization auth) {
        this.dataStore = dataStore;
        this.auth = auth;
    }

    /**
     * The version is taken from the current request, so this URI can only be built while a
     * request is being handled.
     */
    public static URI createUriForAuthConfig() {
        return UriBuilder.fromPath(PATH).build(RequestContext.getVersion());
    }

    @GET
    @Produces("application/vnd.meldavik.resource+json")
    public ConfigAuth getConfigAuth() {
        SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.CONFIG_AUTH, CrudOperationEnum.READ));
        AuthConfigInfo config = dataStore.readOne(AuthConfigInfo.class).orElse(null);
        SerenityPreconditions.checkCondition(config != null, InternalServerErrorException::new,
                "Configuration doesn't exist");
        return ConfigAuth.builder()
                .systemId(SystemIdProvider.getSystemId())
                .passwordExpiration(config.getPasswordExpiration())
                .passwordExpirationEnabled(config.isPasswordExpirationEnabled())
                .addLinks(SerenityRelationEnum.SELF, createUriForAuthConfig())
                .addLinks(SerenityRelationEnum.EDIT, createUriForAuthConfig())
                .build();
    }

    /**
     * A field set to null keeps its stored value. Switching expiration on starts every password's
     * age from now (the authentication's hook on this row).
     */
    @PATCH
    @Consumes("application/vnd.meldavik.patch+json")
    public Response modifyConfigAuth(@PatchReader.Validate(ConfigAuth.FieldEnum.class) ConfigAuth.Patch patch) {
        SerenityPreconditions.checkNotNull(patch, SerenityPreconditions.BadRequest, "Must provide a patch");
        SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.CONFIG_AUTH, CrudOperationEnum.UPDATE));
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            AuthConfigInfo config = dataStore.readOne(AuthConfigInfo.class).orElse(null);
            SerenityPreconditions.checkCondition(config != null, InternalServerErrorException::new,
                    "Configuration doesn't exist");
            patch.getPasswordExpiration().ifPresent(config::setPasswordExpiration);
            patch.isPasswordExpirationEnabled().ifPresent(config::setPasswordExpirationEnabled);
            tx.commit();
        }
        return Response.noContent().build();
    }
}
