/*
 * Serves the analytic configuration of one analytic-server device, addressed by device ID in the
 * path. GET reads the stored configuration and creates and commits an empty one on first access,
 * so the read uses a read-write transaction. PATCH changes only an existing configuration: it
 * checks update permission, applies the patch through the translator and commits. Both methods
 * join the config's analytic device on the given ID to find the row.
 */
package com.meldavik.vms.serenity.handler.config;

import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.translator.ConfigAnalyticTranslator;
import com.meldavik.vms.serenity.types.ConfigAnalytic;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.vxs.db.types.AnalyticConfigInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

import java.net.URI;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serenity CRUD operations on {@link ConfigAnalytic}.
 */
@Component
@Path(ConfigAnalyticHandler.PATH)
@Authorized(ResourceTypeEnum.CONFIG_ANALYTIC)
@Consumes("application/vnd.meldavik.resource+json")
@Produces("application/vnd.meldavik.resource+json")
public class ConfigAnalyticHandler implements RestSingleton {
    static final String PATH = "/system/{version}/config/analytic/{device_id}";
    private static final Logger LOG = LoggerFactory.getLogger(ConfigAnalyticHandler.class);
    private final ConfigAnalyticTranslator translator;
    private final DataStore datastore;
    private final Authorization auth;

    /**
     * Construct the handler.
     *
     * @param auth authorization utilities
     * @param datastore datastore
     * @param translator translator
     */
    @Inject
    public ConfigAnalyticHandler(Authorization auth, DataStore datastore,
            ConfigAnalyticTranslator translator) {
        this.translator = translator;
        this.datastore = datastore;
        this.auth = auth;
    }

    /**
     * Retrieve Analytic config, creating an empty one if none exists yet.
     *
     * @param id Device ID of analytic server
     * @return Analytic config for the given device ID
     */
    @GET
    public ConfigAnalytic get(@PathParam("device_id") String id) {
        // A read-write transaction is needed because a first GET may insert a new config.
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            // The config is looked up through its analytic device's ID; absence is allowed here
            // and handled below.
            AnalyticConfigInfo config = datastore.readOne(AnalyticConfigInfo.class, AnalyticConfigInfo.Field.ANALYTIC_DEVICE
                .join(DeviceInfo.Field.ID.isEqualTo(id))
            ).orElse(null);

            // The device must exist and be an analytic server, otherwise BadRequest; this applies
            // even when a config row was found.
            DeviceInfo device = SerenityPreconditions.checkIsPresent(datastore.getById(DeviceInfo.class, id),
                SerenityPreconditions.BadRequest);
            SerenityPreconditions.checkCondition(device.getType() == DeviceTypeEnum.ANALYTIC_SERVER,
                SerenityPreconditions.BadRequest, "Device ID is not analytic server");

            // On first access a config with a null x resolution is created for the device and
            // committed only in this branch.
            if (config == null) {
                config = AnalyticConfigInfo.builder()
                    .analyticDevice(device)
                    .xResolution(null)
                    .build();

                datastore.insert(config);
                tx.commit();
            }

            // READ permission is checked against the stored config, including one just created
            // above.
            SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.CONFIG_ANALYTIC,
                config, null, id, CrudOperationEnum.READ));

            return translator.translate(config);
        }
    }

    /**
     * Patch analytic config.
     *
     * @param id analytic device id
     * @param patch Patch information
     * @return 204 No Content on success, or error code
     */
    @PATCH
    @Consumes("application/vnd.meldavik.patch+json")
    public Response patch(@PathParam("device_id") String id, ConfigAnalytic.Patch patch) {
        SerenityPreconditions.checkNotNull(patch, SerenityPreconditions.BadRequest, "Must provide a patch");

        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            // Unlike GET, PATCH never creates a config; a missing one yields NotFound.
            AnalyticConfigInfo config = SerenityPreconditions.checkIsPresent(datastore.readOne(AnalyticConfigInfo.class, AnalyticConfigInfo.Field.ANALYTIC_DEVICE
                .join(DeviceInfo.Field.ID.isEqualTo(id))), SerenityPreconditions.NotFound);

            SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.CONFIG_ANALYTIC,
                config, null, id, CrudOperationEnum.UPDATE));

            LOG.debug("Patching: {}", patch);

            // Changes the translator applies to config are persisted by the commit that follows;
            // an exception before it leaves the transaction uncommitted.
            translator.patch(patch, config);
            tx.commit();
        }

        // Success returns 204 with no body.
        return Response.noContent().build();
    }

    /**
     * Create a URI to this request.
     *
     * @param deviceId for the analytic device
     * @return URI to request
     */
    public static URI createUriForDeviceAnalyticConfig(String deviceId) {
        // build fills {version} then {device_id}, so v1 and dev1 give
        // /system/v1/config/analytic/dev1.
        return UriBuilder.fromPath(PATH).build(RequestContext.getVersion(), deviceId);
    }

}
