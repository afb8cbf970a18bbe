/*
 * Serves the /system/devices REST resource as an OSGi component that creates, reads, lists,
 * patches and deletes devices held in the DataStore. Creation branches on device type: cameras and
 * encoders go to AddDevicesManager under a license check, recorders are first probed through
 * FailoverGroupConfig, and other types are inserted directly. Each creation then reports an event
 * and may commission the device through Licensing. The mandatory services (translator, data store,
 * paging session manager, authorization) are bound before activate builds the paging factory,
 * while optional services are reached through ServiceTrackers that each call checks for presence
 * and deactivate closes. Handler-side writes run in a read-write DbTransaction, and calls to
 * failover, licensing, assignment and event services mostly follow the commit.
 */
package com.meldavik.vms.serenity.handler.devices;

import com.google.common.collect.ImmutableSet;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;
import com.meldavik.camera.driver.api.exception.UnAuthorizedException;
import com.meldavik.vms.assignment.api.AssignmentController;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.CommissionResponseEnum;
import com.meldavik.vms.business.api.Licensing;
import com.meldavik.vms.business.api.LicensingGuard;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.failover.api.FailoverGroupConfig;
import com.meldavik.vms.hardware.api.HardwareSupport;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.api.SerenityClientException;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.ErrorResponse;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.handler.common.ReversePatchBuilder;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.handler.paging.AdvancedPagingSessionFactory;
import com.meldavik.vms.serenity.handler.paging.PagingHandler;
import com.meldavik.vms.serenity.queryfilter.UltraFilter;
import com.meldavik.vms.serenity.queryfilter.enums.DeviceQueryEnum;
import com.meldavik.vms.serenity.translator.DeviceTranslator;
import com.meldavik.vms.serenity.types.CollectionHeader;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.Devices;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.Ip;
import com.meldavik.vms.serenity.types.NewDevice;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.Resources;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.util.crypto.HashUtil;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.log.AlwaysLogger;
import com.meldavik.vms.util.osgi.ServiceTracker;
import com.meldavik.vms.vxs.db.types.BookmarkInfo;
import com.meldavik.vms.vxs.db.types.CameraDeviceInfo;
import com.meldavik.vms.vxs.db.types.CredentialInfo;
import com.meldavik.vms.vxs.db.types.DataSourceAssociationInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.RecorderDeviceInfo;
import com.meldavik.vms.vxs.db.types.ScheduleInfo;
import com.meldavik.vms.vxs.db.types.TagInfo;

import java.net.URI;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.joda.time.DateTime;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path(DevicesHandler.PATH)
@Authorized(ResourceTypeEnum.DEVICE)
@SystemLink(SerenityRelationEnum.MELDAVIK_REL_DEVICES)
@Component(immediate = true)
public class DevicesHandler implements RestSingleton {
    /**
     * Base path shared by the resource annotation, the created-resource URIs and the add-device
     * link in collection responses.
     */
    public static final String PATH = "/system/devices";
    private final static Logger LOG = LoggerFactory.getLogger(DevicesHandler.class);
    /**
     * URI template for the untagged listing; {tag_id} is filled from the path, for example "t1"
     * gives /system/devices/not_tagged/t1.
     */
    private static final String NOT_TAGGED = "/not_tagged/{tag_id}";
    /**
     * Optional services are held in trackers rather than bound references, so each use checks for
     * presence through get() or doIfPresent and simply skips or fails when the service is gone.
     */
    private ServiceTracker<DriverManager> driverManagerRef = new ServiceTracker<>(DriverManager.class, this);
    private DeviceTranslator deviceTranslator;
    private ServiceTracker<HardwareSupport> hardwareMonitor = new ServiceTracker<>(HardwareSupport.class, this);
    private ServiceTracker<AssignmentController> assignmentController = new ServiceTracker<>(AssignmentController.class, this);
    private ServiceTracker<FailoverGroupConfig> failoverMonitor = new ServiceTracker<>(FailoverGroupConfig.class, this);
    private ServiceTracker<AddDevicesManager> addDevicesManagerRef = new ServiceTracker<>(AddDevicesManager.class, this);
    private ServiceTracker<EventReporting> eventReportingRef = new ServiceTracker<>(EventReporting.class, this);
    /**
     * Translates request query parameters on Device fields into a DeviceInfo query; a fresh
     * Instance is made per request from this shared factory.
     */
    private UltraFilter<Device, DeviceInfo> filterFactory = UltraFilter.create(Device.FieldEnum.class, DeviceQueryEnum.class);
    private ServiceTracker<Licensing> licensingRef = new ServiceTracker<>(Licensing.class, this);
    private DataStore dataStore;
    /**
     * Built in activate from the bound translator, data store and session manager, so it is null
     * until activation.
     */
    private AdvancedPagingSessionFactory<Device, DeviceInfo> pagingFactory;
    private PagingHandler sessionManager;
    private Authorization auth;

    /**
     * Appends the id as a path segment, for example "abc" gives /system/devices/abc; used for the
     * Location header after a POST.
     */
    public static URI createUriForSingleDevice(String deviceId) {
        return UriBuilder.fromUri(PATH).path(deviceId).build();
    }

    /**
     * The tag id fills the {tag_id} template variable rather than being appended as a literal
     * segment.
     */
    public static URI createUriForNotTagged(String tagId) {
        return UriBuilder.fromPath(PATH).path(NOT_TAGGED).build(tagId);
    }

    @Reference
    public void bindTranslator(final DeviceTranslator translator) {
        this.deviceTranslator = translator;
    }

    @Reference
    public void bindDataStore(final DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Reference
    public void bindSessionManager(final PagingHandler sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Reference
    public void bindAuthorization(final Authorization auth) {
        this.auth = auth;
    }

    @Activate
    public void activate() {
        // DeviceInfo.Field.ID is the key the paging session orders and resumes by, and each stored
        // DeviceInfo is turned into a Device with the translator.
        this.pagingFactory = AdvancedPagingSessionFactory.builder(DeviceInfo.Field.ID,
                    deviceTranslator::translate)
                .withDataStore(this.dataStore, DeviceInfo.class)
                .withFinalizer(this::finalizeCollection)
                .withSessionManager(sessionManager)
                .build();
    }

    /**
     * Wraps one page of translated devices. Only the exact Boolean.TRUE instance picks the Devices
     * form: getDevices passes TRUE, getDevicesNotTagged passes FALSE, and anything else, null
     * included, yields a plain Resources list.
     */
    private SerenityResource finalizeCollection(List<Device> devices, CollectionHeader header, Object normal) {
        if (normal == Boolean.TRUE) {
            Devices.Builder builder = Devices.builder()
                .addDevices(devices)
                .collectionHeader(header);
            // The add-device link is offered only to callers allowed to create devices, so the
            // response advertises only actions the user may take.
            if (auth.isPermissible(ResourceTypeEnum.DEVICE, CrudOperationEnum.CREATE)) {
                builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_ADD_DEVICE, URI.create(PATH));
            }
            return builder.build();
        } else {
            Resources.Builder builder = Resources.builder().collectionHeader(header);
            devices.forEach(builder::addResources);
            return builder.build();
        }
    }

    /**
     * Releases every tracker opened by the field initializers; the bound references need no
     * cleanup here.
     */
    @Deactivate
    public void deactivate() {
        hardwareMonitor.close();
        addDevicesManagerRef.close();
        driverManagerRef.close();
        eventReportingRef.close();
        failoverMonitor.close();
        assignmentController.close();
        licensingRef.close();
    }

    @POST
    @Consumes("application/vnd.meldavik.resource+json")
    public Response postDevice(NewDevice newDevice) throws DataStoreException, UnknownHostException {
        // Authorization is checked against the requested device itself, with no id yet because
        // none is assigned until insertion.
        Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.DEVICE, newDevice,
                null, CrudOperationEnum.CREATE));
        Preconditions.checkNotNull(newDevice, Preconditions.BadRequest, "Must provide a NewDevice");
        LOG.debug("Got a device: {}", newDevice);
        DeviceInfo ret;
        // CAMERA and ENCODER share one path; RECORDER needs a live probe of the remote recorder;
        // all other types get a plain database row.
        switch (newDevice.getType()) {
        case CAMERA:
        case ENCODER:
            // Fails the request as service-unavailable when the add-devices manager is not
            // tracked, before any license check or write.
            AddDevicesManager addDevicesManager = Preconditions.checkIsPresent(addDevicesManagerRef.get(),
                    Preconditions.ServiceUnavailable);
            // Camera and encoder creation requires one of the two listed product licenses;
            // recorders and generic devices skip this check.
            Preconditions.checkLicense(LicensingGuard.check(ProductInformation.ProductType.VXPRO,
                    ProductInformation.ProductType.VXS));
            ret = addDevicesManager.addCamera(newDevice);
            break;
        case RECORDER:
            ret = onNewRecorderDevice(newDevice);
            break;
        default:
            ret = onNewGenericDevice(newDevice);
            break;
        }
        // Lets the authorization layer record the new device so later per-device permission checks
        // account for it.
        auth.updateRestrictions(ResourceTypeEnum.DEVICE, ret);
        Map<EventPropertyKey, Object> eventProps = new HashMap<>();
        eventProps.put(EventPropertyKey.DEVICE_ID, ret.getId());
        eventProps.put(EventPropertyKey.DEVICE_IP, newDevice.getIp());
        // The name is optional on a device, so it is added to the event only when present.
        ret.getName().ifPresent((name) -> eventProps.put(EventPropertyKey.DEVICE_NAME, name));
        eventReportingRef.doIfPresent(ev ->
            ev.report(InternalSituationTypeEnum.ADMIN_DEVICE_ADDED, eventProps));
        // Commissioning is attempted only when the request asks for it and Licensing is tracked;
        // failure is logged but does not fail the request, since the device is already stored.
        if (newDevice.isAutoCommission().orElse(false)) {
            licensingRef.doIfPresent((licensing) -> {
                CommissionResponseEnum commissionResponse = licensing.commission(ret.getId());
                if (commissionResponse == CommissionResponseEnum.OK) {
                    AlwaysLogger.log("Auto-commissioned device {}", eventProps);
                    eventReportingRef.doIfPresent(ev ->
                        ev.report(InternalSituationTypeEnum.ADMIN_DEVICE_COMMISSIONED, eventProps));
                } else {
                    AlwaysLogger.log("Failed to auto-commission device {} ({})", eventProps, commissionResponse);
                }
            });
        }

        // Replies 201 Created with the device URI in Location and the id repeated in
        // X-Resource-Id.
        return Response.created(createUriForSingleDevice(ret.getId())).header("X-Resource-Id", ret.getId()).build();
    }

    /**
     * Applies the request's name, credential, undeleted flag and IP to a freshly inserted or
     * revived device; callers run it inside their open transaction before committing.
     */
    private void genericPostDeviceStuff(NewDevice newDevice, DeviceInfo ret) {
        CredentialInfo credential = null;
        // A credential is built only when a username is given; a password alone is ignored. The
        // plain password and its PBKDF2 hash are both stored, each null when no password was sent.
        if (newDevice.getUsername().isPresent()) {
            credential = CredentialInfo.builder()
                .device(ret)
                .username(newDevice.getUsername().get())
                .password(newDevice.getPassword().orElse(null))
                .passwordKey(newDevice.getPassword().map(HashUtil::getPBKDF2Hash).orElse(null))
                .build();
        }

        // Overwrites any existing values, so a revived recorder loses its old name when the
        // request has none, and setDeleted(false) undoes an earlier soft delete.
        ret.setName(newDevice.getName().orElse(null))
           .setCredential(credential)
           .setDeleted(false)
           .setIp(newDevice.getIp());
    }

    private DeviceInfo onNewGenericDevice(NewDevice newDevice) throws DataStoreException {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            // Missing fields fall back to defaults: a random UUID id, "unknown" model and vendor,
            // version "1.0"; the device starts ONLINE and marked commissioned only if
            // auto-commission was requested.
            DeviceInfo dev = new DeviceInfo.Builder()
                    .id(newDevice.getId().orElse(UUID.randomUUID().toString()))
                    .ip(newDevice.getIp())
                    .name(newDevice.getName().orElse(null))
                    .model(newDevice.getModel().orElse("unknown"))
                    .vendor(newDevice.getVendor().orElse("unknown"))
                    .version(newDevice.getVersion().orElse("1.0"))
                    .type(newDevice.getType())
                    .serial(newDevice.getSerial().orElse(null))
                    .state(DeviceStateEnum.ONLINE)
                    .commissioned(newDevice.isAutoCommission().orElse(false))
                    .build();
            // The inserted instance replaces the local one so later changes apply to the object
            // the store returned.
            dev = dataStore.insert(dev);
            genericPostDeviceStuff(newDevice, dev);
            tx.commit();
            return dev;
        }
    }

    private DeviceInfo onNewRecorderDevice(NewDevice newDevice) throws DataStoreException, UnknownHostException {
        // The remote recorder is queried before the transaction opens, so a slow or failing device
        // does not hold a read-write transaction.
        RecorderDeviceInfo newRecorder = fetchRecorderInfo(newDevice);
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            Ip addr = newDevice.getIp();
            // Looks for a recorder already registered at the same IP; any other device type at
            // that address is not matched here.
            Optional<DeviceInfo> existing = dataStore.readOne(DeviceInfo.class, Query.and(
                    DeviceInfo.Field.IP.isEqualTo(addr),
                    DeviceInfo.Field.TYPE.isEqualTo(DeviceTypeEnum.RECORDER)));
            if (existing.isPresent()) {
                // Only a soft-deleted recorder may hold the address; a live one fails with a
                // CONFLICT on "ip". The deleted row's IP is then cleared so two rows do not share
                // it.
                Preconditions.checkCondition(existing.get().isDeleted(),
                        Preconditions.serenityErrorThrower(SerenityCode.CONFLICT, "ip"),
                        "Device at that IP address already exists");
                existing.get().setIp(null);
            }

            // The id comes from the recorder's own answer, so re-adding a recorder that was
            // deleted earlier finds its old row.
            existing = dataStore.getById(DeviceInfo.class, newRecorder.getId());
            RecorderDeviceInfo recorder;
            if (existing.isPresent()) {
                // A live device with that id is a CONFLICT on "id"; a soft-deleted one is reused
                // and refreshed with the probed values instead of inserting a duplicate row.
                Preconditions.checkCondition(existing.get().isDeleted(),
                        Preconditions.serenityErrorThrower(SerenityCode.CONFLICT, "id"),
                        "Device with that ID already exists");
                recorder = (RecorderDeviceInfo)existing.get();
                recorder.setVideoStreamSource(newRecorder.getVideoStreamSource())
                        .setRetentionLimit(newRecorder.getRetentionLimit())
                        .setSystemId(newRecorder.getSystemId())
                        .setVendor(newRecorder.getVendor())
                        .setVersion(newRecorder.getVersion())
                        .setMeldavikHardware(newRecorder.isMeldavikHardware())
                        .setIp(addr)
                        .setModel(newRecorder.getModel());
            } else {
                recorder = dataStore.insert(newRecorder);
            }
            // Also sets deleted to false, which is what brings a reused recorder row back.
            genericPostDeviceStuff(newDevice, recorder);
            tx.commit();
            return recorder;
        }
    }

    private RecorderDeviceInfo fetchRecorderInfo(NewDevice newDevice) {
        // Throws service-unavailable before the try block, so that exception is not caught by the
        // handlers below.
        FailoverGroupConfig monitor = Preconditions.checkIsPresent(failoverMonitor.get(),
                Preconditions.ServiceUnavailable);
        try {
            return monitor.addNewRecorder(newDevice.getIp().toString(),
                    newDevice.getUsername(), newDevice.getPassword());
        } catch (SerenityClientException ex) {
            // A 403 from the recorder is reported as an invalid username; any other client error
            // becomes 502 Bad Gateway carrying the client's message.
            if (ex.getResponseCode() == 403) {
                throw new  WebApplicationException(
                    ErrorResponse.buildErrorResponse(SerenityCode.INVALID_VALUE,
                            "Failed to communicate with the device", "username"));
            } else {
                throw new WebApplicationException(Response.status(Response.Status.BAD_GATEWAY)
                    .entity(ex.getMessage())
                    .build());
            }
        } catch (Exception ex) {
            // Any other failure, such as an unreachable host, is logged and blamed on the "ip"
            // field.
            LOG.warn("Failed to add recorder {}: ", newDevice.getIp(), ex);
            throw new  WebApplicationException(
                    ErrorResponse.buildErrorResponse(SerenityCode.INVALID_VALUE,
                            "Failed to communicate with the device", "ip"));
        }
    }

    @GET
    @Path("/{device_id}")
    @Produces("application/vnd.meldavik.resource+json")
    public Device getDevice(@Context UriInfo requestCtx, @PathParam("device_id") String deviceId) {
        // An absent device, a soft-deleted one or a store error all end as 404 here.
        Optional<Device> deviceOpt = getDeviceById(deviceId, requestCtx);
        return Preconditions.checkIsPresent(deviceOpt, Preconditions.NotFound);
    }

    private Optional<Device> getDeviceById(String deviceId, UriInfo requestCtx) {
        try {
            Optional<DeviceInfo> info = dataStore.getById(DeviceInfo.class, deviceId);
            // Soft-deleted rows are treated as missing; the translator may still return empty.
            if (info.isPresent()  && !info.get().isDeleted()) {
                return deviceTranslator.translate(requestCtx, info.get());
            }
        } catch (DataStoreException ex) {
            // Store errors are logged only at debug level and mapped to an empty result, hence
            // 404, not a server error.
            LOG.debug("Device not found", ex);
        }
        return Optional.empty();
    }

    @DELETE
    @Path("/{device_id}")
    public Response deleteDevice(@PathParam("device_id") String deviceId) throws DataStoreException {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            // Existence and not-deleted are checked before authorization, so an unknown or
            // already-deleted id gives 404 whatever the caller's rights.
            DeviceInfo deviceInfo = Preconditions.checkIsPresent(dataStore.getById(DeviceInfo.class, deviceId),
                    Preconditions.NotFound);
            Preconditions.checkCondition(!deviceInfo.isDeleted(), Preconditions.NotFound,
                    "Device is already deleted");
            Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.DEVICE, deviceInfo, deviceId,
                    CrudOperationEnum.DELETE));
            Map<EventPropertyKey, Object> eventProps = new HashMap<>();
            eventProps.put(EventPropertyKey.DEVICE_ID, deviceId);
            eventProps.put(EventPropertyKey.DEVICE_TYPE, deviceInfo.getType());
            deviceInfo.getIp().ifPresent((ip) -> eventProps.put(EventPropertyKey.DEVICE_IP, ip));
            deviceInfo.getName().ifPresent(name -> eventProps.put(EventPropertyKey.DEVICE_NAME, name));
            // Recorders are soft-deleted, cameras are soft-deleted with their dependent data
            // cleaned up, and every other type is removed outright.
            if (deviceInfo instanceof RecorderDeviceInfo) {
                RecorderDeviceInfo recorderDeviceInfo = (RecorderDeviceInfo)deviceInfo;
                // The local recorder cannot be deleted and fails as not-allowed. Remote recorders
                // are unmonitored, flagged deleted, stripped of IP and decommissioned so the row
                // can be revived by a later POST.
                Preconditions.checkCondition(!recorderDeviceInfo.isLocal(), Preconditions.NotAllowed,
                        "Cannot delete local reocorder device");
                LOG.warn("Deleting Recorder device {}", deviceId);
                recorderDeviceInfo.setMonitored(false)
                    .setDeleted(true)
                    .setIp(null)
                    .setCommissioned(false);
                // Failover refresh and decommissioning run only after the commit, so those
                // services see the recorder already marked deleted.
                tx.commitAndClose();
                failoverMonitor.doIfPresent((a) -> a.refresh(recorderDeviceInfo));
                licensingRef.doIfPresent((l) -> l.decommission(deviceId));
            } else if  (deviceInfo instanceof CameraDeviceInfo) {
                LOG.warn("Deleting device {}", deviceId);

                CameraDeviceInfo cameraDeviceInfo = (CameraDeviceInfo)deviceInfo;

                // Copied into an immutable set because the same snapshot of the camera's data
                // sources is used for schedules, bookmarks, associations and the flag reset below.
                Set<DataSourceInfo> datasources = ImmutableSet.copyOf(
                        dataStore.readAll(DataSourceInfo.class, DataSourceInfo.Field.PARENT.isEqualTo(cameraDeviceInfo)));
                // Every schedule is scanned and each of this camera's data sources is removed from
                // it.
                for (ScheduleInfo sch : dataStore.readAll(ScheduleInfo.class)) {
                    datasources.forEach(sch::removeDataSources);
                }
                datasources.stream().forEach(ds -> dataStore.removeAll(
                        BookmarkInfo.class,
                        BookmarkInfo.Field.DATASOURCE.isEqualTo(ds)
                ));
                // Drops the camera's assignments before marking it deleted; the assignment cache
                // is invalidated after commit so it cannot keep stale entries.
                dataStore.removeAll(DeviceAssignmentInfo.class, DeviceAssignmentInfo.Field.CAMERA.isEqualTo(cameraDeviceInfo));
                cameraDeviceInfo.setDeleted(true)
                    .setIp(null);
                // An association is removed when either its video or its audio side belongs to
                // this camera, and the surviving data sources lose their manually-set flag.
                dataStore.removeAll(DataSourceAssociationInfo.class,
                        Query.or(DataSourceAssociationInfo.Field.VIDEO.isIn(datasources),
                                 DataSourceAssociationInfo.Field.AUDIO.isIn(datasources)));
                datasources.forEach(ds -> ds.setAssociationManuallySet(false));
                tx.commitAndClose();
                assignmentController.doIfPresent((f) -> f.invalidateAssignmentCache());
                licensingRef.doIfPresent((l) -> l.decommission(deviceId));
            } else {
                dataStore.remove(deviceInfo);
                tx.commitAndClose();
            }

            // Runs after whichever branch committed, so the removal event is reported only for a
            // committed delete.
            eventReportingRef.doIfPresent(ev ->
                ev.report(InternalSituationTypeEnum.ADMIN_DEVICE_REMOVED, eventProps));
        }

        // Replies 204 with the deleted id in X-Resource-Id.
        return Response.noContent().header("X-Resource-Id", deviceId).build();
    }

    @GET
    @Produces("application/vnd.meldavik.resource+json")
    public SerenityResource getDevices(@Context UriInfo requestCtx) throws DataStoreException {
        // The filter is built from the request's query parameters and the current user, and
        // soft-deleted devices are then excluded on top of it.
        UltraFilter<Device, DeviceInfo>.Instance filter = filterFactory.newInstance(requestCtx, auth.getContextUser());
        Query<DeviceInfo> query = filter.getQuery();
        query.addOperation(DeviceInfo.Field.DELETED.isEqualTo(false));
        return pagingFactory.getFirstPage(filter, Boolean.TRUE);
    }

    @GET
    @Path(NOT_TAGGED)
    @Produces("application/vnd.meldavik.resource+json")
    public SerenityResource getDevicesNotTagged(@Context UriInfo requestCtx, @PathParam("tag_id") String tagId) throws DataStoreException {
        UltraFilter<Device, DeviceInfo>.Instance filter = filterFactory.newInstance(requestCtx, auth.getContextUser());
        Query<DeviceInfo> query = filter.getQuery();
        query.addOperation(DeviceInfo.Field.DELETED.isEqualTo(false));
        // When the tag id matches no tag, no tag condition is added and the listing returns every
        // non-deleted device matching the filter.
        dataStore.getById(TagInfo.class, tagId)
            .ifPresent(tag -> {
                query.addOperation(DeviceInfo.Field.TAGS.doesNotContain(tag));
            });
        // Boolean.FALSE makes finalizeCollection return a plain Resources list without the
        // add-device link.
        return pagingFactory.getFirstPage(filter, Boolean.FALSE);
    }

    @PATCH
    @Path("/{device_id}")
    @Consumes("application/vnd.meldavik.patch+json")
    public Response updateDevice(@PathParam("device_id") String deviceId,
            @PatchReader.Validate(Device.FieldEnum.class) Device.Patch patch)
            throws DataStoreException, UnknownHostException {
        Preconditions.checkNotNull(patch, Preconditions.BadRequest, "Must provide a patch");
        LOG.debug("Patching device: {}", patch);
        // Captures the prior values of the patched fields so the change event can carry both the
        // original and the new values.
        ReversePatchBuilder<DeviceInfo, Device> rpb = ReversePatchBuilder.create(
                Device.FieldEnum.class, deviceTranslator::translate);
        Map<EventPropertyKey, Object> eventProps = new HashMap<>();
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DeviceInfo existing = dataStore.getById(DeviceInfo.class, deviceId).orElse(null);
            // Missing or soft-deleted devices return 404 directly, before authorization is
            // checked.
            if (existing == null || existing.isDeleted()) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.DEVICE,
                    existing, deviceId, CrudOperationEnum.UPDATE));
            // Must run before any setter below, since it reads the values the patch is about to
            // overwrite.
            Map<String, Object> reversePatch = rpb.buildReversePatch(existing, patch);
            eventProps.put(EventPropertyKey.MOD_ORIGINAL, reversePatch);
            eventProps.put(EventPropertyKey.MOD_CHANGES, patch.toMap());
            eventProps.put(EventPropertyKey.DEVICE_ID, existing.getId());
            eventProps.put(EventPropertyKey.DEVICE_IP, existing.getIp().get());
            existing.getName().ifPresent((name) -> eventProps.put(EventPropertyKey.DEVICE_NAME, name));

            // The modification time is updated on every accepted patch, even when no field
            // actually changes.
            existing.setLastModified(DateTime.now());
            boolean updatingAddress = false;
            // Evaluated before the IP step; it may already change the credential on the entity,
            // and its result decides whether the camera driver is updated.
            boolean updatingCredentials = updateCredentialsIfNecessary(patch, existing);
            boolean unauthenticated = false;
            // An IP equal to the stored one does not count as an address change, so it does not
            // trigger a driver restart.
            if (patch.getIp().isPresent() &&  !patch.getIp().asOptional().equals(existing.getIp())) {
                Ip addr = patch.getIp().get();
                existing.setIp(addr);
                updatingAddress = true;
            }

            // Update the device name if requested
            if (patch.isNameSet()) {
                existing.setName(patch.getName().orElseNull());
            }

            // Update the device version if requested
            if (patch.getVersion().isPresent()) {
                existing.setVersion(patch.getVersion().get());
            }

            // Push address or credential changes to the camera driver; refresh recorders
            if (existing instanceof CameraDeviceInfo) {
                // The driver is touched only when the address or credentials really changed,
                // because restarting it interrupts recording.
                if (updatingCredentials || updatingAddress) {
                    AlwaysLogger.log("Driver for {} is being updated due to IP change or new Credentials.  This will cause a recording gap.", existing.getId());
                    Optional<DriverManager> driverManagerOpt = driverManagerRef.get();
                    // With no DriverManager tracked, the database is still updated but the driver
                    // keeps its old settings.
                    if (driverManagerOpt.isPresent()) {
                        DriverManager driverManager = driverManagerOpt.get();
                        try {
                            CameraDeviceInfo cameraDeviceInfo = (CameraDeviceInfo)existing;
                            driverManager.updateDevice(deviceId,
                                    cameraDeviceInfo.getIp().get().toAddress(),
                                    cameraDeviceInfo.getCredential().map(CredentialInfo::getUsername),
                                    cameraDeviceInfo.getCredential().flatMap(CredentialInfo::getPassword),
                                    cameraDeviceInfo.getDriver());
                        } catch (UnAuthorizedException ex) {
                            existing.setState(DeviceStateEnum.ONLINE)
                                .addStatus(DeviceStatusEnum.UNAUTHENTICATED);
                            unauthenticated = true;
                        } catch (DeviceNotSupportedException ex) {
                            LOG.warn("Failed to communicate with {} after update: offline or invalid credentials?",
                                existing.getIp(), ex);
                        }
                    }
                }
            } else if (existing instanceof RecorderDeviceInfo) {
                // Unlike delete, the recorder refresh happens before the commit.
                failoverMonitor.doIfPresent((f) -> f.refresh((RecorderDeviceInfo)existing));
            }
            // Update the database.
            tx.commitAndClose();
            // Copied into a final local because the lambda below can only capture effectively
            // final variables.
            final boolean sendUnauthenticatedEvent = unauthenticated;
            eventReportingRef.doIfPresent(ev -> {
                if (sendUnauthenticatedEvent) {
                    ev.report(InternalSituationTypeEnum.SYSTEM_DEVICE_STATUS_UNAUTHENTICATED, EventPropertyKey.DEVICE_ID, deviceId);
                }
                ev.report(InternalSituationTypeEnum.ADMIN_DEVICE_MODIFIED, eventProps);
            });
        }
        return Response.noContent().build();
    }

    /**
     * Returns whether the stored credential changed. Example: stored user "a" with password "x"
     * and a patch setting only password "y" copies "a", sets "y" with its hash, differs from the
     * stored value, updates it in place and returns true.
     */
    private boolean updateCredentialsIfNecessary(final Device.Patch patch, final DeviceInfo device) {
        boolean credentialsChanged = false;
        Optional<CredentialInfo> existing = device.getCredential();
        if (patch.isUsernameSet() || patch.isPasswordSet()) {
            // Starting from a copy of the existing credential keeps fields the patch does not
            // mention.
            final CredentialInfo.Builder builder = existing.isPresent() ?
                    CredentialInfo.builder(existing.get()) : CredentialInfo.builder().device(device);
            if (patch.isUsernameSet()) {
                // An explicit null username removes the credential entirely and reports a change,
                // even when no credential existed before.
                if (!patch.getUsername().isPresent()) {
                    device.setCredential(null);
                    return true;
                }
                builder.username(patch.getUsername().get());
            } else if (!existing.isPresent()) {
                // Setting a password with neither a username in the patch nor a stored credential
                // is rejected as invalid on the "password" field.
                Preconditions.checkValid(false, "password", "setting password when no username is set");
            }
            if (patch.isPasswordSet()) {
                // An explicit null password clears both the password and its hash.
                builder.password(patch.getPassword().orElseNull());
                builder.passwordKey(patch.getPassword().map(HashUtil::getPBKDF2Hash).orElseNull());
            }
            Optional<CredentialInfo> newCredentials = Optional.of(builder.build());
            // Compares with Optional.equals, which delegates to CredentialInfo.equals, so a patch
            // repeating the stored values counts as no change.
            credentialsChanged = !existing.equals(newCredentials);
            if (credentialsChanged) {
                // An existing credential is mutated in place rather than replaced; only a device
                // without one gets the new object attached.
                if (existing.isPresent()) {
                    existing.get().setUsername(newCredentials.get().getUsername());
                    existing.get().setPassword(newCredentials.get().getPassword().orElse(null));
                    existing.get().setPasswordKey(newCredentials.get().getPasswordKey().orElse(null));
                } else {
                    device.setCredential(newCredentials.get());
                }
            }
        }
        return credentialsChanged;
    }
}
