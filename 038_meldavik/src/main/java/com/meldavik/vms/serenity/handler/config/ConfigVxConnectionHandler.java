package com.meldavik.vms.serenity.handler.config;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.elevate.ConnectionManager;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.inject.ConditionUtil;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.translator.ConfigVxConnectionTranslator;
import com.meldavik.vms.serenity.types.ConfigVxConnection;
import com.meldavik.vms.serenity.types.ConnectionStatusEnum;
import com.meldavik.vms.serenity.types.Organization;
import com.meldavik.vms.serenity.types.ResourceString;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.util.StringUtils;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.vxs.db.types.VxConnectionConfigInfo;

import java.net.URI;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler that encapsulates the CRUD operations for configuration related to VX
 * Connections
 */
@Component
@Condition(target = ConditionUtil.class, method = "hasFeature", args = "elevate-connection")
@Path(ConfigVxConnectionHandler.PATH)
@Authorized(ResourceTypeEnum.CONFIG_VX_CONNECTION)
public class ConfigVxConnectionHandler implements RestSingleton {

    public static final String PATH = "/system/{version}/config/vx_connection";
    public static final String CONNECT = "connect";
    public static final String DISABLE = "disable";
    public static final String DISCONNECT = "disconnect";
    public static final String ENABLE = "enable";
    public static final String ORGANIZATION = "organization";
    public static final String X_ELEVATE_HOST = "X-Elevate-Host";
    public static final String DEFAULT_HOST = Boolean.getBoolean("pristine.it")
            ? "127.0.0.8"
            : VxConnectionConfigInfo.builder().build().getHost();

    private static final Logger LOG = LoggerFactory.getLogger(ConfigVxConnectionHandler.class);

    private final DataStore dataStore;
    private final ConnectionManager connectionManager;
    private final ConfigVxConnectionTranslator translator = new ConfigVxConnectionTranslator();

    public static URI createUriForVxConnectionConfig() {
        // The {version} placeholder is filled from the version of the request currently being
        // handled.
        return UriBuilder.fromPath(PATH).build(RequestContext.getVersion());
    }

    /**
     *  Builds URI for the endpoint to re-enable a connection whose status is DISABLED.
     *  A 204 (No Content) will be returned if the update is successful.
     *  <p>
     *
     * @return ${host}/system/${version}/config/vx_connection/enable
     */
    public static URI createUriForVxConnectionEnable() {
        return UriBuilder
                .fromPath(PATH)
                .path(ENABLE)
                .build(RequestContext.getVersion());
    }

    /**
     * Builds URI for the endpoint to switch the connection status from CONNECTED or DISABLED_REMOTELY to DISABLED.
     *  <p>
     *
     * @return ${host}/system/${version}/config/vx_connection/disable
     */
    public static URI createUriForVxConnectionDisable() {
        return UriBuilder
                .fromPath(PATH)
                .path(DISABLE)
                .build(RequestContext.getVersion());
    }


    /**
     *  Builds URI for the endpoint to initiate a connection between the System and the Serenity Cloud Controller.
     *  Send a JSON POST body request to this endpoint with the token filled in to initiate a connection.
     *  A 204 (No Content) will be returned if the update is successful.
     *  <p>
     *
     * @return ${host}/system/${version}/config/vx_connection/connect
     */
    public static URI createUriForVxConnectionConnect() {
        return UriBuilder
                .fromPath(PATH)
                .path(CONNECT)
                .build(RequestContext.getVersion());
    }


    /**
     * Builds URI for the endpoint to disconnect System and the Serenity Cloud Controller and reset the values to default
     *  <p>
     *
     * @return ${host}/system/${version}/config/vx_connection/disconnect
     */
    public static URI createUriForVxConnectionDisconnect() {
        return UriBuilder
                .fromPath(PATH)
                .path(DISCONNECT)
                .build(RequestContext.getVersion());
    }

    /**
     * Builds URI for the endpoint to obtain information about the organization controlling the VX Connection.
     * <p>
     *
     * @return ${host}/system/${version}/config/vx_connection/organization
     */
    public static URI createUriForOrganization() {
        return UriBuilder
                .fromPath(PATH)
                .path(ORGANIZATION)
                .build(RequestContext.getVersion());
    }

    @Inject
    public ConfigVxConnectionHandler(DataStore dataStore, ConnectionManager connectionManager) {
        this.dataStore = dataStore;
        this.connectionManager = connectionManager;
    }

    /**
     * Get the configuration of System
     * @return The current configuration.
     */
    @GET
    @Produces("application/vnd.meldavik.resource+json")
    public ConfigVxConnection getConfigVxConnection() {
        VxConnectionConfigInfo config = checkConfigExists();
        return translator.translate(config);
    }

    /**
     *
     * @return The organization controlling the VX connection.
     */
    @GET
    @Path(ORGANIZATION)
    @Produces("application/vnd.meldavik.resource+json")
    public Organization getOrganization() {
        // The organization is only served while the status is CONNECTED or DISABLED. Any failure
        // from the connection manager is logged at debug level and returned as OPERATION_FAILED
        // carrying the exception message.
        checkConfigStatus(ConnectionStatusEnum.CONNECTED, ConnectionStatusEnum.DISABLED);
        try {
            return connectionManager.getConnectedOrganization();
        } catch (Exception ex) {
            LOG.debug("Could not get the connected organization", ex);
            throw SerenityPreconditions.serenityErrorThrower(SerenityCode.OPERATION_FAILED).doThrow(ex.getMessage());
        }
    }

    /**
     * Handle a connect request from a supervisor
     * @param tokenValue e.g. {"value": "skljasklja..."}
     * @return http 204 No Content
     */
    @POST
    @Path(CONNECT)
    @Consumes("application/vnd.meldavik.resource+json")
    @Produces("application/vnd.meldavik.resource+json")
    public Response connectVxConnection(@Context HttpServletRequest request, ResourceString tokenValue) {
        // The header is optional. When it is absent, empty or only whitespace, the default host
        // set by reset() is kept.
        String elevateHost = request.getHeader(X_ELEVATE_HOST);
        // The null check has to come before validate(), which would otherwise be called on a null
        // body.
        SerenityPreconditions.checkNotNull(tokenValue, SerenityPreconditions.BadRequest, "Token is required");
        tokenValue.validate();

        // The status check and all the writes share one read-write transaction. Nothing is stored
        // unless commit() is reached.
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            // A connect is only accepted from DISCONNECTED or FAILED. Any other status fails as
            // UNPROCESSABLE before anything is changed.
            VxConnectionConfigInfo config = checkConfigStatus(
                    ConnectionStatusEnum.DISCONNECTED,
                    ConnectionStatusEnum.FAILED);
            // Clears the host, token and reason left over from an earlier attempt before the new
            // values are applied. Without this, a connect with no token would keep a stale one.
            reset(config);
            String token = tokenValue != null ? tokenValue.getValue() : null;
            // A null token is an acceptable input
            if (!Strings.isNullOrEmpty(token)) {
                // The token is only stored in encrypted form.
                token = CryptoUtil.encryptString(token);
                config.setToken(token);
            }
            // Override the default host value if one is provided.
            if (!StringUtils.isNullOrEmptyOrWhitespace(elevateHost)) {
                config.setHost(elevateHost.trim());
            }
            // Overrides the DISCONNECTED status that reset() just set.
            config.setStatus(ConnectionStatusEnum.PENDING);
            config.setStatusReason(null);
            tx.commit();
        }

        // Runs after the try block has closed the transaction, so the PENDING config is committed
        // first. If the commit throws, no connection is requested.
        connectionManager.requestConnection();

        return Response.noContent().build();
    }

    /**
     * Enable blocked status.
     *
     * @return http 204 No Content
     */
    @POST
    @Path(ENABLE)
    @Produces("application/vnd.meldavik.resource+json")
    public Response enableVxConnection() {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            // Only a DISABLED connection can be enabled. It goes straight back to CONNECTED.
            VxConnectionConfigInfo config = checkConfigStatus(ConnectionStatusEnum.DISABLED);

            config.setStatus(ConnectionStatusEnum.CONNECTED);
            tx.commit();
        }

        // The connection manager is told only after the new status is committed.
        connectionManager.updateConnectionStatus();
        return Response.noContent().build();
    }

    /**
     * Disable connected status.
     *
     * @return http 204 No Content
     */
    @POST
    @Path(DISABLE)
    @Produces("application/vnd.meldavik.resource+json")
    public Response disableVxConnection() {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            // DISCONNECTED, PENDING and FAILED cannot be disabled and return UNPROCESSABLE.
            VxConnectionConfigInfo config = checkConfigStatus(ConnectionStatusEnum.CONNECTED,
                ConnectionStatusEnum.DISABLED_REMOTELY);

            config.setStatus(ConnectionStatusEnum.DISABLED);
            tx.commit();
        }
        return Response.noContent().build();
    }

    /**
     * Handle a disconnect request from a supervisor.
     * Disconnects the system from the CCP and clears any previous connection configuration.
     * @return http 204 No Content
     */
    @POST
    @Path(DISCONNECT)
    @Produces("application/vnd.meldavik.resource+json")
    public Response disconnectVxConnection() {
      // Runs before the transaction and whatever the current status is. If it throws, the stored
      // config is left unchanged.
      connectionManager.disconnect();
      try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
          // Unlike the other actions, a disconnect accepts any status.
          VxConnectionConfigInfo config = checkConfigExists();
          reset(config);
          tx.commit();
      }
      return Response.noContent().build();
    }

    /**
     * Leaves the config in the same state a successful disconnect does: DISCONNECTED, default
     * host, no token, no status reason. The caller must commit for this to persist.
     */
    private void reset(VxConnectionConfigInfo config) {
        config.setStatus(ConnectionStatusEnum.DISCONNECTED);
        config.setHost(DEFAULT_HOST);
        config.setToken(null);
        config.setStatusReason(null);
    }

    /**
     * A missing config row is treated as a server fault and returns 500, not 404.
     */
    private VxConnectionConfigInfo checkConfigExists() {
        Optional<VxConnectionConfigInfo> vxConnConfigInfo = dataStore.readOne(VxConnectionConfigInfo.class);

        return SerenityPreconditions.checkIsPresent(vxConnConfigInfo, InternalServerErrorException::new);
    }

    /**
     * Returns the config only when its status matches one of the given statuses. If it matches
     * none, or none are given, an UNPROCESSABLE error is thrown with the current status in the
     * message.
     */
    private VxConnectionConfigInfo checkConfigStatus(ConnectionStatusEnum...expectedStatuses) {
        VxConnectionConfigInfo config = checkConfigExists();
        ConnectionStatusEnum currentStatus = config.getStatus();
        boolean isExpectedStatus = false;
        for (ConnectionStatusEnum expectedStatus : expectedStatuses) {
            if (currentStatus.equals(expectedStatus)) {
                isExpectedStatus = true;
                break;
            }
        }

        String message = String.format("Connection status %s is not an expected status", config.getStatus());
        SerenityPreconditions.checkCondition(isExpectedStatus,
                SerenityPreconditions.serenityErrorThrower(SerenityCode.UNPROCESSABLE), message);

        return config;
    }
}
