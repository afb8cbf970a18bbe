/*
 * Serves the REST endpoints under /system/{version}/devices that create, read, list, patch and
 * delete device records. Creation is routed by device type. A registered specialized addition
 * handler takes the request whole. Other types are built here, stored in one read-write
 * transaction, optionally assigned to the local recorder and then passed to the addition helper.
 * Reads and listings run inside read-only blocks, and both listings use one paging factory whose
 * query is narrowed by deletion state, the caller's device restrictions and the request version.
 * Patch and delete both check authorization and then report an admin event built from the device's
 * properties.
 */
package com.meldavik.vms.serenity.handler.devices;

import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_ADD_DEVICE;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_DEVICES;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.DEVICE;
import static com.meldavik.vms.serenity.types.SerenityCode.INVALID_VALUE;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.BadRequest;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.NotFound;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.NotImplemented;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkAuthorization;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkCondition;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkIsPresent;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkLicense;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkNotNull;

import com.google.inject.Inject;
import com.meldavik.vms.assignment.api.AssignmentResponse;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.Licensing;
import com.meldavik.vms.business.api.LicensingGuard;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.ProductInformation.ProductType;
import com.meldavik.vms.business.api.ServersManager;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.recordermanager.api.RecorderManager;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.filters.PatchReader.Validate;
import com.meldavik.vms.serenity.handler.common.ModPropertiesUtil;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.handler.paging.SerenityPagingHelper;
import com.meldavik.vms.serenity.handler.paging.SerenityPagingHelper.Instance;
import com.meldavik.vms.serenity.queryfilter.enums.DeviceQueryEnum;
import com.meldavik.vms.serenity.translator.DeviceTranslator;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.Devices;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.NewDevice;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.Resources;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.serenity.util.SerenityVersion;
import com.meldavik.vms.serenity.validation.ErrorResponse;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.crypto.HashUtil;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.log.AlwaysLogger;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.TagInfo;

import java.net.URI;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Path(DevicesHandler.PATH)
@Authorized(ResourceTypeEnum.DEVICE)
@SystemLink(MELDAVIK_REL_DEVICES)
public class DevicesHandler implements RestSingleton {
    public final static String PATH = "/system/{version}/devices";

    private static final Logger LOG = LoggerFactory.getLogger(DevicesHandler.class);

    /**
     * Relative sub-path under PATH, shared by the not-tagged listing endpoint and
     * createUriForNotTagged so the two build the same address.
     */
    private static final String NOT_TAGGED = "/not_tagged/{tag_id}";

    private DeviceTranslator deviceTranslator;

    private EventReporting eventReporting;

    /**
     * When empty, deleteDevice skips the licensing release step.
     */
    private Optional<Licensing> licensingRef;

    private DataStore dataStore;

    private Authorization auth;

    private ModPropertiesUtil<DeviceInfo, Device> modUtil;

    private SerenityPagingHelper.Factory<Device, DeviceInfo> pagingFactory;

    /**
     * Keyed by the type each handler reports. Any type absent from this map goes through
     * onNewGenericDevice instead.
     */
    private Map<DeviceTypeEnum, SpecializedDeviceAdditionHandler> specializedHandlers;

    private DeviceAdditionHelper additionHelper;

    private DeviceDeleter deviceDeleter;

    private ProductInformation productInfo;

    private ServersManager serversManager;

    private RecorderManager recorderManager;

    /**
     * Performs the actual removal of a device record. deleteDevice calls it only after all of its
     * checks pass, and before the licensing release and event reporting.
     */
    public interface DeviceDeleter {
        void delete(DeviceInfo device);
    }

    @Inject
    public DevicesHandler(DeviceTranslator deviceTranslator,
                          DeviceDeleter deviceDeleter,
                          EventReporting eventReporting,
                          Optional<Licensing> licensingRef,
                          DataStore dataStore,
                          Authorization auth,
                          SerenityPagingHelper pagingHelper,
                          DeviceAdditionHelper additionHelper,
                          Set<SpecializedDeviceAdditionHandler> specializedHandlers,
                          ProductInformation productInfo,
                          ServersManager serversManager,
                          RecorderManager recorderManager) {
        this.deviceTranslator = deviceTranslator;
        this.deviceDeleter = deviceDeleter;
        this.eventReporting = eventReporting;
        this.licensingRef = licensingRef;
        this.dataStore = dataStore;
        this.auth = auth;
        this.additionHelper = additionHelper;
        this.productInfo = productInfo;
        this.serversManager = serversManager;
        this.recorderManager = recorderManager;
        // Collectors.toMap throws IllegalStateException when two injected handlers report the same
        // type, so construction fails on duplicate registrations.
        this.specializedHandlers = specializedHandlers.stream()
				.collect(Collectors.toMap(SpecializedDeviceAdditionHandler::getTypeHandled, Function.identity()));
        // Encoders and generic devices are added through the camera handler; without one they
        // take the generic path, as cameras do.
        Optional.ofNullable(this.specializedHandlers.get(DeviceTypeEnum.CAMERA)).ifPresent(cameraHandler -> {
            this.specializedHandlers.put(DeviceTypeEnum.ENCODER, cameraHandler);
            this.specializedHandlers.put(DeviceTypeEnum.GENERIC, cameraHandler);
        });
        // Builds the reverse patches and change maps used by updateDevice, turning DeviceInfo into
        // Device through the translator.
        this.modUtil = ModPropertiesUtil.create(Device.FieldEnum.class, deviceTranslator::translate);

        // One factory serves both listing endpoints. Each request takes its own instance and query
        // from it, with the DeviceInfo ID field as the paging key.
        pagingFactory = pagingHelper.newFactory(DeviceInfo.class, DeviceInfo.Field.ID, Device.FieldEnum.class, DeviceQueryEnum.class);
    }

    /**
     * Fills {version} from the current request context and appends the id, so version V and id abc
     * give /system/V/devices/abc. postDevice uses it for the Location header.
     */
    public static URI createUriForSingleDevice(String deviceId) {
        return UriBuilder
                .fromUri(PATH)
                .path("/{device_id}")
                .build(RequestContext.getVersion(), deviceId);
    }

    /**
     * Same pattern with the not-tagged sub-path: tag t1 under version V gives
     * /system/V/devices/not_tagged/t1.
     */
    public static URI createUriForNotTagged(String tagId) {
        return UriBuilder
                .fromPath(PATH)
                .path(NOT_TAGGED)
                .build(RequestContext.getVersion(), tagId);
    }

    /**
     * Checks run in this order: authorization, non-null body, license, then rejection of
     * CORE_SERVER. A type with a specialized handler returns that handler's response directly and
     * skips the recorder assignment and afterDeviceAddition below. Otherwise the generic path
     * stores the device and answers 201 with the new id in both Location and X-Resource-Id.
     */
    @POST
    @Consumes("application/vnd.meldavik.resource+json")
    public Response postDevice(NewDevice newDevice) throws DataStoreException, UnknownHostException {
        checkAuthorization(auth.isPermissible(ResourceTypeEnum.DEVICE, newDevice, null, CrudOperationEnum.CREATE));
        checkNotNull(newDevice, BadRequest, "Must provide a NewDevice");
        LOG.debug("Got a device: {}", newDevice);

        checkLicense(LicensingGuard.check(ProductType.VXPRO, ProductType.VXCORE, ProductType.VXS));

        checkCondition(newDevice.getType() != DeviceTypeEnum.CORE_SERVER, BadRequest, "Cannot add Core devices via this API");
        DeviceInfo ret = null;
        try {
            if (specializedHandlers.containsKey(newDevice.getType())) {
                return specializedHandlers.get(newDevice.getType()).addDevice(newDevice);
            }
            ret = onNewGenericDevice(newDevice);
        } catch (Exception e) {
            // indexOfType walks the whole cause chain and matches subclasses. An
            // UnknownHostException wrapped by any layer therefore becomes an INVALID_VALUE error
            // on the host field instead of propagating, while any other exception is rethrown
            // unchanged.
            if (ExceptionUtils.indexOfType(e, UnknownHostException.class) >= 0){
                return ErrorResponse.buildErrorResponse(INVALID_VALUE, "Unknown host", "host");
            }
            throw e;
        }

        // A recorder assigns a device it receives with a driver (its core posts no assignment to
        // recorders newer than 4.9) to itself, in the volume group named.
        if (productInfo.getProductType() == ProductType.VXS && ret.getDriver().isPresent()) {
            // The first argument is null and the third is empty. The driver UUID is passed as a
            // string along with the requested volume group. The response is only logged, so a
            // failed assignment does not stop the creation.
            AssignmentResponse assigned = recorderManager.assign(null, ret.getId(), Optional.empty(),
                    ret.getDriver().map(UUID::toString), newDevice.getVolumeGroupId());
            LOG.info("Assigning new device {}: {} {}", ret.getId(), assigned.getCode(), assigned.getMessage());
        }
        // Auto-commission defaults to false when the request leaves it out.
        additionHelper.afterDeviceAddition(newDevice.isAutoCommission().orElse(false), ret);
        return Response.created(createUriForSingleDevice(ret.getId())).header("X-Resource-Id", ret.getId()).build();
    }

    /**
     * Prefers an explicit host and falls back to the IP converted to a host. An exception from the
     * uniqueness check, the insert or the credential step leaves the method before tx.commit() is
     * reached.
     */
    private DeviceInfo onNewGenericDevice(NewDevice newDevice) throws DataStoreException {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            Host theNewHost = newDevice.getHost().orElse(newDevice.getIp().map(Ip::toHost).orElse(null));

            // Unset optional fields get defaults: a random UUID id, "unknown" for model and
            // vendor, and version "1.0". Every new device starts ONLINE and not commissioned. A
            // driver type that is not a valid UUID makes UUID.fromString throw
            // IllegalArgumentException.
            DeviceInfo dev = DeviceInfo.builder()
                    .id(newDevice.getId().orElse(UUID.randomUUID().toString()))
                    .ip(theNewHost.toIp())
                    .hostname(theNewHost.toHostname(serversManager.isReverseDnsLookupEnabled()).orElse(null))
                    .name(newDevice.getName().orElse(null))
                    .model(newDevice.getModel().orElse("unknown"))
                    .vendor(newDevice.getVendor().orElse("unknown"))
                    .version(newDevice.getVersion().orElse("1.0"))
                    .type(newDevice.getType())
                    .serial(newDevice.getSerial().orElse(null))
                    .state(DeviceStateEnum.ONLINE)
                    .commissioned(false)
                    .port(newDevice.getPort().orElse(null))
                    .driver(newDevice.getDriverType().map(UUID::fromString).orElse(null))
                    .build();
            // The URIs a generic device streams from go to its driver (the generic URI driver).
            newDevice.getEndpoints().ifPresent(dev::addEndpoints);

            // Runs before the insert so a duplicate is refused before any row is written.
            additionHelper.checkDeviceUniqueness(dev);

            dev = dataStore.insert(dev);

            // Credentials are set on the stored instance while the transaction is still open. The
            // password is kept both encrypted and as a PBKDF2 hash in the password key. With a
            // username but no password, both of those are null. Without a username, none of the
            // three fields is set.
            if (newDevice.getUsername().isPresent()) {
                dev.setUsername(newDevice.getUsername().get())
                        .setPassword(newDevice.getPassword().map(CryptoUtil::encryptString).orElse(null))
                        .setPasswordKey(newDevice.getPassword().map(HashUtil::getPBKDF2Hash).orElse(null));
            }

            tx.commit();
            return dev;
        }
    }

    /**
     * A deleted device answers NotFound just as a missing one does. Authorization is checked only
     * after both checks, against the loaded record.
     */
    @GET
    @Path("/{device_id}")
    @Produces("application/vnd.meldavik.resource+json")
    public Device getDevice(@PathParam("device_id") String deviceId) {
        try (Resource rx = dataStore.beginReadOnlyBlock()) {
            DeviceInfo deviceInfo = checkIsPresent(dataStore.getById(DeviceInfo.class, deviceId), NotFound);
            checkCondition(!deviceInfo.isDeleted(), NotFound, "Device has been deleted");
            checkAuthorization(auth.isPermissible(ResourceTypeEnum.DEVICE, deviceInfo, deviceId, CrudOperationEnum.READ));

            return deviceTranslator.translate(deviceInfo).get();
        }
    }

    /**
     * Refusals come in this order: missing (NotFound), aggregated (BadRequest), local manager
     * (NotImplemented), already deleted (NotFound), then authorization. Event properties are
     * gathered before the deleter runs, so they describe the device as it stood. If the deleter
     * throws, the event and the 204 response are not reached.
     */
    @DELETE
    @Path("/{device_id}")
    public Response deleteDevice(@PathParam("device_id") String deviceId) throws DataStoreException {
        // Get the device
        DeviceInfo deviceInfo = checkIsPresent(dataStore.getById(DeviceInfo.class, deviceId), NotFound);

        // Check that it is not an aggregated datasource
        checkCondition(!deviceInfo.isAggregated(), BadRequest, "This is not the handler you are looking for");

        checkCondition(!isLocalManager(deviceInfo), NotImplemented, "Cannot delete a local manager device");
        
        // Check it is not already deleted
        checkCondition(!deviceInfo.isDeleted(), NotFound, "Device is already deleted");
        checkAuthorization(auth.isPermissible(ResourceTypeEnum.DEVICE, deviceInfo, deviceId, CrudOperationEnum.DELETE));

        Map<EventPropertyKey, Object> eventProps = new HashMap<>();
        eventProps.put(EventPropertyKey.DEVICE_ID, deviceId);
        eventProps.put(EventPropertyKey.DEVICE_TYPE, deviceInfo.getType());
        eventProps.put(EventPropertyKey.DEVICE_IP, deviceInfo.getIp());
        deviceInfo.getHostname().ifPresent(hostname -> eventProps.put(EventPropertyKey.DEVICE_HOSTNAME, hostname));

        deviceInfo.getName().ifPresent(name -> eventProps.put(EventPropertyKey.DEVICE_NAME, name));

        AlwaysLogger.log("Deleting device {}", deviceId);
        deviceDeleter.delete(deviceInfo);
        // Release the device from licensing once it is deleted: a refused delete leaves it as it was
        licensingRef.ifPresent(l -> l.decommission(deviceId));

        eventReporting.report(InternalSituationTypeEnum.ADMIN_DEVICE_REMOVED, eventProps);

        return Response.noContent().header("X-Resource-Id", deviceId).build();
    }

    /**
     * Decides by product type. Outside VXCORE, the device is the local manager only when its id
     * equals the product's own device id.
     */
    private boolean isLocalManager(DeviceInfo deviceInfo) {

        switch (productInfo.getProductType()){
            case VXCORE:
                // On a VXCORE, a device that belongs to a cluster counts as the local manager
                return deviceInfo.getCluster().isPresent();
            default:
                return deviceInfo.getId().equals(productInfo.getDeviceId());
        }

    }

    /**
     * Narrows the paging query with three filters before fetching: not deleted, the caller's
     * device restrictions and the version compatibility filter. Results are translated without a
     * per-device authorization check because the query already carries the restrictions. The
     * add-device link appears only when the caller may create devices.
     */
    @GET
    @Produces("application/vnd.meldavik.resource+json")
    public SerenityResource getDevices(@Context UriInfo requestCtx) {
        Instance<Device, DeviceInfo> pagingInstance = pagingFactory.newInstance(requestCtx, auth.getContextUser());

        Query<DeviceInfo> query = pagingInstance.getQuery();
        query.addOperation(DeviceInfo.Field.DELETED.isEqualTo(false));

        // Restrict by authorization
        query.addOperation(auth.getDeviceRestrictions());

        getCompatibilityFilter().ifPresent(query::addOperation);

        try (Resource rx = dataStore.beginReadOnlyBlock()) {
            Devices.Builder builder = Devices.builder();

            pagingInstance.getResults()
                    .stream()
                    .map(dev -> deviceTranslator.translateNoAuth(dev, false))
                    .forEach(builder::addDevices);

            if (auth.isPermissible(DEVICE, CrudOperationEnum.CREATE)) {
                builder.addLinks(MELDAVIK_REL_ADD_DEVICE, UriBuilder.fromUri(PATH).build(RequestContext.getVersion()));
            }

            return builder.collectionHeader(pagingInstance.buildHeader())
                    .build();
        }
    }

    /**
     * Applies the same filtering as getDevices, plus exclusion of devices carrying the given tag.
     * An unknown tag id adds no tag filter, so every visible device comes back. Items are returned
     * as generic resources, and no add-device link is offered.
     */
    @GET
    @Path(NOT_TAGGED)
    @Produces("application/vnd.meldavik.resource+json")
    public SerenityResource getDevicesNotTagged(@Context UriInfo requestCtx, @PathParam("tag_id") String tagId) throws DataStoreException {
        Instance<Device, DeviceInfo> pagingInstance = pagingFactory.newInstance(requestCtx, auth.getContextUser());

        Query<DeviceInfo> query = pagingInstance.getQuery();
        query.addOperation(DeviceInfo.Field.DELETED.isEqualTo(false));

        // Restrict by authorization
        query.addOperation(auth.getDeviceRestrictions());

        getCompatibilityFilter().ifPresent(query::addOperation);

        try (Resource rx = dataStore.beginReadOnlyBlock()) {

            // Restrict by tag we don't want
            dataStore.getById(TagInfo.class, tagId).ifPresent(tag -> {
                query.addOperation(DeviceInfo.Field.TAGS.doesNotContain(tag));
            });

            Resources.Builder builder = Resources.builder();

            pagingInstance.getResults()
                    .stream()
                    .map(dev -> deviceTranslator.translateNoAuth(dev, false))
                    .forEach(builder::addResources);

            return builder.collectionHeader(pagingInstance.buildHeader())
                    .build();
        }
    }

    /**
     * A missing or deleted device yields a bare 404 response rather than a precondition error. The
     * reverse patch is built before patchDevice changes the record, so it is computed from the
     * stored values.
     */
    @PATCH
    @Path("/{device_id}")
    @Consumes("application/vnd.meldavik.patch+json")
    public Response updateDevice(
            @PathParam("device_id") String deviceId,
            @Validate(Device.FieldEnum.class) Device.Patch patch
    ) throws DataStoreException, UnknownHostException {
        checkNotNull(patch, BadRequest, "Must provide a patch");
        LOG.debug("Patching device: {}", patch);

        Map<EventPropertyKey, Object> eventProps = new HashMap<>();
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            // Try to get the device
            DeviceInfo existing = dataStore.getById(DeviceInfo.class, deviceId).orElse(null);
            if (existing == null || existing.isDeleted()) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }

            checkAuthorization(auth.isPermissible(ResourceTypeEnum.DEVICE, existing, deviceId, CrudOperationEnum.UPDATE));

            Map<String, Object> reversePatch = modUtil.buildReversePatch(existing, patch);
            eventProps.put(EventPropertyKey.MOD_ORIGINAL, reversePatch);
            eventProps.put(EventPropertyKey.MOD_CHANGES, modUtil.buildModChanges(patch));

            // Apply the patch
            DeviceTranslator.patchDevice(patch, existing, productInfo);

            // Check uniqueness
            if (existing.hasModifiedFields(DeviceInfo.Field.IP, DeviceInfo.Field.PORT)) {
                additionHelper.checkDeviceUniqueness(existing);
            }

            // The event properties are read after the commit, so they reflect the patched record.
            // A failed uniqueness check above leaves the method before this commit.
            tx.commitAndClose();

            eventProps.put(EventPropertyKey.DEVICE_ID, existing.getId());
            eventProps.put(EventPropertyKey.DEVICE_IP, existing.getIp());
            existing.getHostname().ifPresent(hostname -> eventProps.put(EventPropertyKey.DEVICE_HOSTNAME, hostname));

            existing.getName().ifPresent(name -> eventProps.put(EventPropertyKey.DEVICE_NAME, name));

            eventReporting.report(InternalSituationTypeEnum.ADMIN_DEVICE_MODIFIED, eventProps);
        }

        return Response.noContent().build();
    }

    /**
     * Both list endpoints use this filter. A request at version 5.2 gets a TYPE != VX_DATABASE
     * filter, while version 5.3 or later gets none.
     */
    private Optional<Operation<DeviceInfo>> getCompatibilityFilter() {
        // Hide VX_DATABASE types when running against version <= 5.2
        if (RequestContext.isVersionLessThan(SerenityVersion.V5_3)) {
            return Optional.of(DeviceInfo.Field.TYPE.notEqualTo(DeviceTypeEnum.VX_DATABASE));
        } else {
           return Optional.empty();
        }
    }
}
