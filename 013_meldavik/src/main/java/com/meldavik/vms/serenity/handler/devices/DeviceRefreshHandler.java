package com.meldavik.vms.serenity.handler.devices;

import static com.meldavik.vms.serenity.validation.SerenityPreconditions.NotFound;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.ServiceUnavailable;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkAuthorization;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkCondition;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkIsPresent;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.server.api.DeviceRefreshService;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

import java.net.URI;
import java.util.Optional;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a device's information again from the device itself on request: the target of a device's
 * refresh link. The link is offered only where this server has a refresh service, and only for
 * devices of this site.
 */
@Component
@Path(DeviceRefreshHandler.PATH)
@Authorized(ResourceTypeEnum.DEVICE)
public class DeviceRefreshHandler implements RestSingleton {
    public static final String PATH = "/system/{version}/devices/{device_id}/refresh";

    private static final Logger LOG = LoggerFactory.getLogger(DeviceRefreshHandler.class);

    private final DataStore dataStore;
    private final Authorization auth;
    private final Optional<DeviceRefreshService> refreshService;

    @Inject
    public DeviceRefreshHandler(DataStore dataStore, Authorization auth, Optional<DeviceRefreshService> refreshService) {
        this.dataStore = dataStore;
        this.auth = auth;
        this.refreshService = refreshService;
    }

    /**
     * The refresh link of a device; empty when this server cannot refresh devices, or when the
     * device belongs to another site (that site refreshes it).
     */
    public Optional<URI> createUriForRefresh(DeviceInfo device) {
        if (!refreshService.isPresent() || device.isAggregated()) {
            return Optional.empty();
        }
        return Optional.of(UriBuilder.fromPath(PATH).build(RequestContext.getVersion(), device.getId()));
    }

    @POST
    public Response refreshDevice(@PathParam("device_id") String deviceId) {
        DeviceRefreshService service = checkIsPresent(refreshService, ServiceUnavailable);
        DeviceInfo device;
        try (Resource rx = dataStore.beginReadOnlyBlock()) {
            device = checkIsPresent(dataStore.getById(DeviceInfo.class, deviceId), NotFound);
            checkCondition(!device.isDeleted(), NotFound, "Device has been deleted");
            checkAuthorization(auth.isPermissible(ResourceTypeEnum.DEVICE, device, deviceId, CrudOperationEnum.UPDATE));
        }
        LOG.debug("Refreshing device {} on request", deviceId);
        service.refreshDevice(device);
        return Response.noContent().build();
    }
}
