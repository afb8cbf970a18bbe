/*
 * Forwards delete, update, diagnostic and configuration requests for devices that belong to remote
 * sites, and builds the local URIs that point to these forwards. Each endpoint loads the local
 * DeviceInfo together with its system and checks permission. It then resolves the remote system id
 * and passes a callback to remoteClientProvider.proxyRequest, which requests a link stored on the
 * device. Failed remote responses are passed through ProxyUtils.translateResponse. Config and VX
 * storage responses are rebuilt so their links point back through this handler rather than to the
 * remote site.
 */
package com.meldavik.vms.serenity.handler.aggregation;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.meldavik.vms.aggregation.api.Aggregation;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.api.SerenityResponse;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.translator.LinkFilterer;
import com.meldavik.vms.serenity.translator.TranslatorBase;
import com.meldavik.vms.serenity.types.Config;
import com.meldavik.vms.serenity.types.ConfigVxStorage;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.serenity.types.Diagnostic;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.log.AlwaysLogger;
import com.meldavik.vms.util.network.UriUtil;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.SystemInfo;

import java.net.URI;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Path(RemoteDevicesHandler.PATH)
@Authorized(ResourceTypeEnum.DEVICE)
@Produces("application/vnd.meldavik.resource+json")
public class RemoteDevicesHandler implements RestSingleton {
    /**
     * URI template for every endpoint here; builders fill {version} from RequestContext first and
     * then the device id, in that order.
     */
    static final String PATH = "/system/{version}/remote_devices/{device_id}";
    /**
     * Sub-path segments appended to PATH for the three GET endpoints.
     */
    static final String DIAGNOSTIC = "diagnostic";
    static final String CONFIG = "config";
    static final String VXS_CONFIG = "vxsconfig";
    private static final Logger LOG = LoggerFactory.getLogger(RemoteDevicesHandler.class);
    private Authorization auth;
    private DataStore datastore;
    private RemoteClientProvider remoteClientProvider;
    private Aggregation aggregation;

    @Inject
    public RemoteDevicesHandler(
        DataStore datastore,
        Authorization auth,
        RemoteClientProvider remoteClientProvider,
        Aggregation aggregation
    ) {
        this.datastore = datastore;
        this.auth = auth;
        this.remoteClientProvider = remoteClientProvider;
        this.aggregation = aggregation;
    }

    @DELETE
    public Response deleteRemoteDevice(@PathParam("device_id") String deviceId) {
        // The read-write transaction stays open across the remote call, so the local removal is
        // committed only from inside the callback and only after the remote site accepted or did
        // not know the delete.
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            DeviceInfo deviceInfo = SerenityPreconditions.checkIsPresent(
                datastore.getById(DeviceInfo.class, deviceId), SerenityPreconditions.NotFound);

            SerenityPreconditions.checkAuthorization(
                auth.isPermissible(ResourceTypeEnum.DEVICE, deviceInfo, deviceId, CrudOperationEnum.DELETE));

            String remoteSystemId = SystemIdProvider.getSystemId(deviceInfo);

            AlwaysLogger.log("Deleting device {} from remote site {}", deviceId, remoteSystemId);

            String link = ProxyUtils.getLink(SerenityRelationEnum.MELDAVIK_REL_DELETE, deviceInfo);

            return remoteClientProvider.proxyRequest(remoteSystemId, client -> {
                try (SerenityResponse resp = client.requestUri(link).delete()) {
                    // A 404 counts as done: the device is already gone remotely, so the local
                    // record is removed anyway, while the 404 is still translated and returned to
                    // the caller.
                    if (ProxyUtils.isSuccessful(resp)
                        || resp.getResponseCode() == Response.Status.NOT_FOUND.getStatusCode()) {
                        datastore.remove(deviceInfo);
                        tx.commit();
                    }

                    return ProxyUtils.translateResponse(resp);
                }
            });
        }
    }

    @PATCH
    @Consumes("application/vnd.meldavik.patch+json")
    public Response updateRemoteDevice(
        @PathParam("device_id") String deviceId,
        @PatchReader.Validate(Device.FieldEnum.class) Device.Patch patch
    ) {
        // Checked before validate() so a missing body gives BadRequest rather than a null
        // dereference.
        SerenityPreconditions.checkNotNull(patch, SerenityPreconditions.BadRequest, "Must provide a patch");
        patch.validate();

        // Loaded in a read-only block that is closed before the remote call runs, so the callback
        // works on the detached object.
        DeviceInfo deviceInfo = getDeviceInfoWithSystemInfoEager(deviceId);

        SerenityPreconditions.checkAuthorization(
            auth.isPermissible(ResourceTypeEnum.DEVICE, deviceInfo, deviceId, CrudOperationEnum.UPDATE));

        String remoteSystemId = SystemIdProvider.getSystemId(deviceInfo);

        LOG.info("Updating device {} on remote site {}", deviceId, remoteSystemId);

        String editLink = ProxyUtils.getLink(SerenityRelationEnum.EDIT, deviceInfo);

        return remoteClientProvider.proxyRequest(remoteSystemId, client -> {
            try (SerenityResponse resp = client.requestUri(editLink).patch(patch)) {
                if (ProxyUtils.isSuccessful(resp)) {
                    LOG.info("Successfully patched remote Device {}", deviceId);

                    // After a successful remote patch the local copy is refreshed from the remote
                    // site; on failure local data is left unchanged.
                    aggregation.syncRemoteSiteResourceWithLocalDb(deviceInfo);
                }

                return ProxyUtils.translateResponse(resp);
            }
        });
    }

    @GET
    @Path(DIAGNOSTIC)
    public Object getDiagnostic(@PathParam("device_id") String deviceId) {
        DeviceInfo deviceInfo = getDeviceInfoWithSystemInfoEager(deviceId);
        // Unlike delete and update, this check uses only the resource type and operation, not the
        // specific device.
        SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.DIAGNOSTIC, CrudOperationEnum.READ));

        String remoteSystemId = SystemIdProvider.getSystemId(deviceInfo);

        // Left null when the device has no links map or no diagnostic relation in it.
        String reqUri = deviceInfo.getLinks()
            .map(m -> m.get(SerenityRelationEnum.MELDAVIK_REL_DIAGNOSTIC.toString()))
            .orElse(null);

        return remoteClientProvider.proxyRequest(remoteSystemId, client -> {
            try (SerenityResponse resp = client.requestUri(UriUtil.decode(reqUri)).get()) {
                // Only successful responses are parsed; any other status is translated and
                // returned as is.
                if (!ProxyUtils.isSuccessful(resp)) {
                    return ProxyUtils.translateResponse(resp);
                }

                Diagnostic diag = resp.getResponseEntity(Diagnostic.class);
                return diag;
            }
        });
    }

    @GET
    @Path(CONFIG)
    public Object getConfiguration(@PathParam("device_id") String deviceId) {
        DeviceInfo deviceInfo = getDeviceInfoWithSystemInfoEager(deviceId);
        SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.CONFIG, CrudOperationEnum.READ));

        String remoteSystemId = SystemIdProvider.getSystemId(deviceInfo);

        String reqUri = deviceInfo.getLinks()
            .map(m -> m.get(SerenityRelationEnum.MELDAVIK_REL_CONFIGURATION.toString()))
            .orElse(null);

        return remoteClientProvider.proxyRequest(remoteSystemId, client -> {
            try (SerenityResponse resp = client.requestUri(UriUtil.decode(reqUri)).get()) {
                if (!ProxyUtils.isSuccessful(resp)) {
                    return ProxyUtils.translateResponse(resp);
                }

                Config config = resp.getResponseEntity(Config.class);
                // The remote config must carry a VX storage link
                SerenityPreconditions.checkIsPresent(config.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_VXS),
                    SerenityPreconditions.NotFound);

                // Copies the remote config with its links removed, so only the links added below
                // reach the client.
                Config.Builder translated = Config.builder(config).clearLinks();

                // Replace remote links with links proxied through this handler
                translated.addLinks(translateConfigLinks(config, deviceInfo, config.getLinks()));

                return translated.build();
            }
        });
    }

    @GET
    @Path(VXS_CONFIG)
    public Object getConfigVxStorage(@PathParam("device_id") String deviceId,
                                     @QueryParam("_link") String potentiallyEncodedLink,
                                     @QueryParam("_link_validator") String hash) {
        // Decoded before the hash check so the hash is compared against the same string that is
        // later requested.
        String link = ProxyUtils.decodeIfNeeded(potentiallyEncodedLink);

        // The link comes from the query string, so it is rejected with BadRequest before any
        // database read or remote call unless ProxyUtils.checkHash accepts it for this device.
        SerenityPreconditions.checkCondition(ProxyUtils.checkHash(link, deviceId, hash),
            SerenityPreconditions.BadRequest, "Link invalid");

        DeviceInfo deviceInfo = getDeviceInfoWithSystemInfoEager(deviceId);
        SerenityPreconditions.checkAuthorization(
            auth.isPermissible(ResourceTypeEnum.CONFIG_VX_STORAGE, CrudOperationEnum.READ));

        String remoteSystemId = SystemIdProvider.getSystemId(deviceInfo);

        return remoteClientProvider.proxyRequest(remoteSystemId, client -> {
            // The checked link itself is requested on the remote site, not a link read from the
            // device record.
            try (SerenityResponse resp = client.requestUri(link).get()) {
                if (!ProxyUtils.isSuccessful(resp)) {
                    return ProxyUtils.translateResponse(resp);
                }

                ConfigVxStorage configVxStorage = resp.getResponseEntity(ConfigVxStorage.class);
                // Same rewrite as in getConfiguration: remote links are dropped and replaced with
                // filtered local ones.
                ConfigVxStorage.Builder translated = ConfigVxStorage.builder(configVxStorage).clearLinks();

                translated.addLinks(translateConfigVxStorageLinks(configVxStorage, deviceInfo, configVxStorage.getLinks()));

                return translated.build();
            }
        });
    }

    /**
     * Builds the link map for a VX storage config through a LinkFilterer for CONFIG_VX_STORAGE and
     * sets SELF to the local config URI. That Optional.get() throws NoSuchElementException if the
     * device has no configuration relation.
     */
    private Map<SerenityRelationEnum, URI> translateConfigVxStorageLinks(
        final ConfigVxStorage configVxStorage,
        final DeviceInfo recorder,
        final ImmutableMap<SerenityRelationEnum, URI> links
    ) {
        final String id = recorder.getId();

        final TranslatorBase.LinkBuilder translated = new LinkFilterer(ResourceTypeEnum.CONFIG_VX_STORAGE, auth)
            .newBuilder(configVxStorage, id, Optional.of(id));

        translated.addOwnLink(SerenityRelationEnum.SELF, createUriForConfig(recorder).get());

        return translated.build();
    }

    /**
     * Builds the config link map with SELF set to the local config URI. The VXS link is rewritten
     * to point to this handler's vxsconfig endpoint for the same device, built by
     * ProxyUtils.proxyUriBuilder from the remote VXS URI. The get() on that VXS link relies on the
     * presence check done in getConfiguration before this is called.
     */
    private Map<SerenityRelationEnum, URI> translateConfigLinks(
        final Config config,
        final DeviceInfo recorder,
        final ImmutableMap<SerenityRelationEnum, URI> links
    ) {
        final String id = recorder.getId();

        final TranslatorBase.LinkBuilder translated = new LinkFilterer(ResourceTypeEnum.CONFIG, auth)
            .newBuilder(config, id, Optional.of(id));

        translated.addOwnLink(SerenityRelationEnum.SELF, createUriForConfig(recorder).get());

        UriBuilder uriBuilder =
            ProxyUtils.proxyUriBuilder(RemoteDevicesHandler.PATH, id,
                config.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_VXS).get());

        // The template is filled with the request version and the device id, then the vxsconfig
        // segment is appended to the builder from proxyUriBuilder.
        translated.addOwnLink(
            ResourceTypeEnum.CONFIG_VX_STORAGE, SerenityRelationEnum.MELDAVIK_REL_VXS,
            uriBuilder.path(RemoteDevicesHandler.VXS_CONFIG)
                .build(RequestContext.getVersion(), id));

        return translated.build();
    }

    /**
     * Returns NotFound if the device or its system is missing. The system is read while the block
     * is still open so callers can use it after the block closes.
     */
    private DeviceInfo getDeviceInfoWithSystemInfoEager(String deviceId) {
        try (Resource resource = datastore.beginReadOnlyBlock()) {
            DeviceInfo deviceInfo =
                SerenityPreconditions.checkIsPresent(datastore.getById(DeviceInfo.class, deviceId),
                    SerenityPreconditions.NotFound);

            SystemInfo systemInfo = SerenityPreconditions.checkIsPresent(deviceInfo.getSystem(),
                SerenityPreconditions.NotFound);
            // Read system's name to fill system object
            systemInfo.getName();

            return deviceInfo;
        }
    }

    /**
     * Returns empty unless the device carries the diagnostic relation. For example, version v1 and
     * id d7 give /system/v1/remote_devices/d7/diagnostic.
     */
    public static Optional<URI> createUriForDiagnostic(DeviceInfo recorder) {
        URI uri = null;
        if (ProxyUtils.resourceHasLinkRel(recorder, SerenityRelationEnum.MELDAVIK_REL_DIAGNOSTIC)) {
            uri = UriBuilder.fromUri(RemoteDevicesHandler.PATH)
                .path(RemoteDevicesHandler.DIAGNOSTIC)
                .build(RequestContext.getVersion(), recorder.getId());
        }
        return Optional.ofNullable(uri);
    }

    /**
     * Returns empty unless the device carries the configuration relation; otherwise PATH plus
     * /config, filled with version and id.
     */
    public static Optional<URI> createUriForConfig(DeviceInfo recorder) {
        URI uri = null;
        if (ProxyUtils.resourceHasLinkRel(recorder, SerenityRelationEnum.MELDAVIK_REL_CONFIGURATION)) {
            uri = UriBuilder.fromUri(RemoteDevicesHandler.PATH)
                .path(RemoteDevicesHandler.CONFIG)
                .build(RequestContext.getVersion(), recorder.getId());
        }
        return Optional.ofNullable(uri);
    }

    /**
     * Edit and delete share the bare PATH URI and differ only by HTTP method (PATCH or DELETE);
     * each is offered only if the device has the matching relation.
     */
    public static Optional<URI> createUriForEdit(DeviceInfo device) {
        URI uri = null;
        if (ProxyUtils.resourceHasLinkRel(device, SerenityRelationEnum.EDIT)) {
            uri = UriBuilder.fromPath(PATH)
                .build(RequestContext.getVersion(), device.getId());
        }
        return Optional.ofNullable(uri);
    }

    public static Optional<URI> createUriForDelete(DeviceInfo device) {
        URI uri = null;
        if (ProxyUtils.resourceHasLinkRel(device, SerenityRelationEnum.MELDAVIK_REL_DELETE)) {
            uri = UriBuilder.fromPath(PATH)
                .build(RequestContext.getVersion(), device.getId());
        }
        return Optional.ofNullable(uri);
    }
}
