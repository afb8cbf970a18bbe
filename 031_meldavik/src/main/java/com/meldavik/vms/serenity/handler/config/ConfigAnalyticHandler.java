/*
 * Serves the analytic configuration of one device as a REST resource. A GET finds the config by
 * joining on the device id; if the device is an analytic server with no config yet, it stores an
 * empty one. It then returns the config after the translator converts it. A PATCH applies
 * translator changes to an existing config and commits them. Both check permission on the config
 * record and device id before returning or changing data, and a static helper builds this
 * resource's URI.
 */
package com.meldavik.vms.serenity.handler.config;

import static com.meldavik.vms.serenity.validation.SerenityPreconditions.BadRequest;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.NotFound;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkAuthorization;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkCondition;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkIsPresent;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkNotNull;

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

@Component
@Path(ConfigAnalyticHandler.PATH)
@Authorized(ResourceTypeEnum.CONFIG_ANALYTIC)
@Consumes("application/vnd.meldavik.resource+json")
@Produces("application/vnd.meldavik.resource+json")
public class ConfigAnalyticHandler implements RestSingleton {
    /**
     * Both placeholders are filled by position, version first and then device id, by the URI
     * helper at the bottom.
     */
    static final String PATH = "/system/{version}/config/analytic/{device_id}";
    private static final Logger LOG = LoggerFactory.getLogger(ConfigAnalyticHandler.class);
    private final ConfigAnalyticTranslator translator;
    private final DataStore datastore;
    private final Authorization auth;

    @Inject
    public ConfigAnalyticHandler(final Authorization auth, final DataStore datastore,
            final ConfigAnalyticTranslator translator) {
        this.translator = translator;
        this.datastore = datastore;
        this.auth = auth;
    }

    /**
     * Get the analytic config, creating it if the device has none yet.
     *
     * @response 400 Device is not an Analytic Server
     */
    @GET
    public ConfigAnalytic get(@PathParam("device_id") final String id) {
        // A read-write transaction is opened even for GET because a missing config may be inserted
        // here.
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            // The config is looked up through its device's id rather than its own key, so it is
            // found only while its device link exists.
            AnalyticConfigInfo config = datastore.readOne(AnalyticConfigInfo.class,
                    AnalyticConfigInfo.Field.ANALYTIC_DEVICE.join(DeviceInfo.Field.ID.isEqualTo(id))).orElse(null);
            // A missing device yields 400 rather than 404, matching the documented response.
            DeviceInfo device = checkIsPresent(datastore.getById(DeviceInfo.class, id), BadRequest);
            checkCondition(device.getType() == DeviceTypeEnum.ANALYTIC_SERVER, BadRequest, "Device ID is not analytic server");
            // Creation happens only after the device is confirmed to be an analytic server. The
            // new config starts with no x resolution.
            if (config == null) {
                config = AnalyticConfigInfo.builder()
                        .analyticDevice(device)
                        .xResolution(null)
                        .build();
                datastore.insert(config);
                // Committing only on insert means a plain read makes no changes, and the
                // transaction closes without a commit.
                tx.commit();
            }

            // Permission is checked against the resolved config, so a newly created record is the
            // one checked.
            checkAuthorization(auth.isPermissible(ResourceTypeEnum.CONFIG_ANALYTIC, config, null, id, CrudOperationEnum.READ));
            return translator.translate(config);
        }
    }

    /**
     * Patch analytic config
     *
     * @response 204
     */
    @PATCH
    @Consumes("application/vnd.meldavik.patch+json")
    public Response patch(@PathParam("device_id") final String id, ConfigAnalytic.Patch patch) {
        // A null body is rejected before any transaction is opened.
        checkNotNull(patch, BadRequest, "Must provide a patch");

        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            // Unlike GET, a patch never creates the config, so a device without one gets 404.
            AnalyticConfigInfo config = checkIsPresent(datastore.readOne(AnalyticConfigInfo.class,
                    AnalyticConfigInfo.Field.ANALYTIC_DEVICE.join(DeviceInfo.Field.ID.isEqualTo(id))), NotFound);

            checkAuthorization(auth.isPermissible(ResourceTypeEnum.CONFIG_ANALYTIC, config, null, id, CrudOperationEnum.UPDATE));
            LOG.debug("Patching: {}", patch);
            // The translator changes the loaded record in place, and the commit that follows
            // persists those changes.
            translator.patch(patch, config);
            tx.commit();
            return Response.noContent().build();
        }
    }

    public static URI createUriForDeviceAnalyticConfig(final String deviceId) {
        // With device "d7" and request version "v1", this builds "/system/v1/config/analytic/d7".
        return UriBuilder.fromPath(PATH).build(RequestContext.getVersion(), deviceId);
    }
}
