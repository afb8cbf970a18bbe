/*
 * Registers a new camera in two phases. The synchronous phase checks the IP and id, writes or
 * revives the device record as INITIALIZING and OFFLINE, optionally assigns it to storage and
 * reports that, then returns the record. The asynchronous phase runs on a ten-thread pool, asks
 * the driver manager to connect, and then sets the record's final state. An
 * interference-protection resource from the assignment controller spans both phases: the
 * synchronous phase releases it only on rollback, and the asynchronous task closes it when it
 * finishes. start must run before addCamera, because it caches the local recorder id used in
 * assignment events.
 */
package com.meldavik.vms.serenity.handler.devices;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.meldavik.camera.driver.api.exception.UnAuthorizedException;
import com.meldavik.vms.assignment.api.AssignmentController;
import com.meldavik.vms.assignment.api.AssignmentResponse;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.driver.management.api.DriverRunLevel;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.handler.common.ErrorResponse;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.Ip;
import com.meldavik.vms.serenity.types.NewDevice;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityError;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.crypto.HashUtil;
import com.meldavik.vms.util.exceptional.Transaction;
import com.meldavik.vms.util.osgi.ServiceTracker;
import com.meldavik.vms.vxs.db.types.CameraDeviceInfo;
import com.meldavik.vms.vxs.db.types.CredentialInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.RecorderDeviceInfo;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = AddDevicesManager.class)
public class AddDevicesManager {

    private static final Logger LOG = LoggerFactory.getLogger(AddDevicesManager.class);
    /**
     * A fixed pool of ten threads runs addCameraAsync, so at most ten driver connections proceed
     * at once and further additions wait in its queue.
     */
    private ExecutorService addDevicePool = Executors.newFixedThreadPool(10);
    private DataStore datastore;
    private Authorization auth;
    private DriverManager driverManager;
    private EventReporting eventReporter;
    /**
     * Tracks an optional AssignmentController; get() yields an Optional, so protection and
     * assignment are skipped when the service is absent.
     */
    private ServiceTracker<AssignmentController> assignmentController = new ServiceTracker<>(AssignmentController.class, this);
    /**
     * Id of the local recorder, cached by start and written into ADMIN_DEVICE_ASSIGNED events.
     */
    private String dataStorageId;

    @Inject
    public void bindDataStore(DataStore ds) {
        datastore = ds;
    }

    @Inject
    public void bindAuth(Authorization auth) {
        this.auth = auth;
    }

    @Inject
    public void bindDriverManager(DriverManager mgr) {
        this.driverManager = mgr;
    }

    @Inject
    public void bindEventReporter(EventReporting eventReporter) {
        this.eventReporter = eventReporter;
    }

    @Activate
    public void start() {
        // get() throws NoSuchElementException when no recorder has LOCAL set to true, so
        // activation fails in that case.
        dataStorageId = datastore.readOne(RecorderDeviceInfo.class, RecorderDeviceInfo.Field.LOCAL.isEqualTo(true)).get().getId();
    }

    @Deactivate
    public void shutDown() throws InterruptedException {
        // shutdown lets queued and running additions continue; awaitTermination waits at most one
        // second, and the tracker is closed after that wait whether or not the pool has finished.
        addDevicePool.shutdown();
        addDevicePool.awaitTermination(1, TimeUnit.SECONDS);
        this.assignmentController.close();
    }

    /**
     * Returns the record as the synchronous phase wrote it, still INITIALIZING, while the driver
     * connection completes later on the pool. Fails with CONFLICT when a live device already has
     * the IP or id, and with INSUFFICIENT_RESOURCES when assignment exceeds its limits.
     */
    public CameraDeviceInfo addCamera(NewDevice newDevice) {
        // A random UUID is generated on every call but is used only when the request carries no
        // id.
        String newDeviceId = newDevice.getId().orElse(UUID.randomUUID().toString());
        try(Transaction<RuntimeException> tx = Transaction.begin()) {
            // The protection is released by the asynchronous addition, or on rollback
            Resource protection = assignmentController.get().map(ac -> ac.protectDeviceAdditionAgainstInterference(newDeviceId)).orElse(Resource.NO_OP);
            // Registered first, so the protection is released even if the IP check or the record
            // write below throws.
            tx.registerRollbackAction(protection::close);
            Ip addr = newDevice.getIp();
            Optional<CameraDeviceInfo> deviceWithIp = datastore.readOne(CameraDeviceInfo.class, DeviceInfo.Field.IP.isEqualTo(addr));
            // A soft-deleted device with the same IP does not block the addition; any other match
            // fails with CONFLICT.
            deviceWithIp.ifPresent(dev->Preconditions.checkCondition(dev.isDeleted(), Preconditions.serenityErrorThrower(SerenityCode.CONFLICT), "Device with that IP already exists"));

            // addOrUpdateDevice commits its own database transaction, so the record is already
            // stored before the asynchronous task is submitted.
            CameraDeviceInfo initializingCamera = addOrUpdateDevice(newDeviceId, addr.toAddress(), newDevice);
            // Registered only after the write succeeded; on rollback the record is soft-deleted
            // and its IP cleared, so a later addition can reuse that IP.
            tx.registerRollbackAction(() -> rollBackCameraAddition(newDeviceId));

            // Assignment needs both a requested data storage and CREATE permission on device
            // assignments; otherwise the camera is added unassigned and no assignment event is
            // reported.
            if (newDevice.getDataStorageId().isPresent() && auth.isPermissible(ResourceTypeEnum.DEVICE_ASSIGNMENT, CrudOperationEnum.CREATE)) {
                assignmentController.doIfPresent(ac-> {
                    AssignmentResponse ar = ac.assignDevice(newDeviceId, Optional.empty(), newDevice.getVolumeGroupId());
                    // Throws WebApplicationException for OVER_BITRATE or OVER_COUNT, so tx.end is
                    // never reached and the registered rollback actions apply.
                    validateAssignmentResponse(ar);
                    ac.invalidateAssignmentCache();
                    ImmutableMap.Builder<EventPropertyKey, Object> props = ImmutableMap.builder();
                    // The controller's response message is reported as the device assignment id.
                    props.put(EventPropertyKey.DATA_STORAGE_ID, dataStorageId)
                         .put(EventPropertyKey.DEVICE_ASSIGNMENT_ID, ar.getMessage())
                         .put(EventPropertyKey.DEVICE_ID, newDeviceId)
                         .put(EventPropertyKey.DEVICE_IP, addr);
                    newDevice.getName().ifPresent(name -> props.put(EventPropertyKey.DEVICE_NAME, name));
                    eventReporter.report(InternalSituationTypeEnum.ADMIN_DEVICE_ASSIGNED, props.build());
                });
            }
            // Submitted before tx.end; the task takes over the protection and closes it when the
            // driver call finishes.
            addDevicePool.submit(() -> addCameraAsync(newDevice, newDeviceId, addr.toAddress(), protection));
            // Marks the transaction as successful, so the rollback actions registered above do not
            // run when it closes.
            tx.end();
            return initializingCamera;
        }
    }

    private void rollBackCameraAddition(final NewDevice newDevice) {
        try(DbTransaction tx = datastore.beginReadWriteTransaction()) {
            Optional<CameraDeviceInfo> device = datastore.readOne(CameraDeviceInfo.class,
                    DeviceInfo.Field.IP.isEqualTo(newDevice.getIp()));
            if (device.isPresent()) {
                device.get().setDeleted(true).setIp(null);
            }
            tx.commit();
        }
    }

    /**
     * Soft-deletes the camera and clears its IP in a new read-write transaction; an unknown id
     * leaves the store unchanged.
     */
    private void rollBackCameraAddition(final String deviceId) {
        try(DbTransaction tx = datastore.beginReadWriteTransaction()) {
            // Looked up by id so an older soft-deleted record sharing the IP is not picked.
            datastore.getById(CameraDeviceInfo.class, deviceId).ifPresent(dev -> dev.setDeleted(true).setIp(null));
            tx.commit();
        }
    }

    /**
     * Writes the record in its own committed transaction: a soft-deleted record with this id is
     * revived, a live one fails with CONFLICT on field id, and an unknown id gets a new insert.
     * Either way the record ends up OFFLINE with INITIALIZING status.
     */
    private CameraDeviceInfo addOrUpdateDevice(String deviceId, InetAddress addr, final NewDevice newDevice) {
        // A driver type that is not a valid UUID string makes fromString throw
        // IllegalArgumentException; a missing driver type yields the placeholder driver.
        UUID driverId = newDevice.getDriverType().map(UUID::fromString).orElse(DriverManager.PLACEHOLDER_DRIVER_ID);
        CameraDeviceInfo ret;
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            Optional<CameraDeviceInfo> existing = datastore.getById(CameraDeviceInfo.class, deviceId);

            if (existing.isPresent()) {
                ret = existing.get();
                Preconditions.checkCondition(existing.get().isDeleted(),
                        Preconditions.serenityErrorThrower(SerenityCode.CONFLICT, "id"),
                        "Device with that ID already exists");
                // A revived record keeps its old model, name, serial, vendor, version and
                // credential unless the request supplies new values below.
                existing.get().setDriver(driverId).setDeleted(false).setIp(new Ip(addr)).setState(DeviceStateEnum.OFFLINE)
                        .addStatus(DeviceStatusEnum.INITIALIZING);
                LOG.info("Overwriting device {}", addr);
            } else {
                final CameraDeviceInfo init = CameraDeviceInfo.builder().driver(driverId).id(deviceId)
                        .ip(new Ip(addr)).addStatus(DeviceStatusEnum.INITIALIZING).state(DeviceStateEnum.OFFLINE).build();
                ret = (CameraDeviceInfo) datastore.insert(init);
                LOG.info("Adding new device {}", addr);
            }
            // A credential is set only when a username is given; the password is stored together
            // with its PBKDF2 hash, and both are null when no password is given.
            newDevice.getUsername().ifPresent(username->{
                Optional<String> passwordOpt = newDevice.getPassword();
                ret.setCredential(CredentialInfo.builder().device(ret).username(username)
                        .password(passwordOpt.orElse(null))
                        .passwordKey(passwordOpt.map(HashUtil::getPBKDF2Hash).orElse(null)).build());
            });
            // Absent optional fields leave the existing values untouched.
            newDevice.getModel().ifPresent(ret::setModel);
            newDevice.getName().ifPresent(ret::setName);
            newDevice.getSerial().ifPresent(ret::setSerial);
            newDevice.getVendor().ifPresent(ret::setVendor);
            newDevice.getVersion().ifPresent(ret::setVersion);
            tx.commit();
        }
        return ret;
    }

    /**
     * The driver call decides the final state: success reports INITIALIZED, UnAuthorizedException
     * marks the device UNAUTHENTICATED, and any other exception marks it OFFLINE.
     */
    private void addCameraAsync(NewDevice newDevice, String newDeviceId, InetAddress addr, Resource protection) {
        try {
            // The inner try-with-resources closes the protection before either catch block runs,
            // whether or not the driver call succeeded.
            try(Resource toClose = protection) {
                // The run level is EVENTS when a data storage was requested, otherwise INIT.
                driverManager.addNewDevice(addr, newDevice.getUsername(), newDevice.getPassword(), newDevice.getDriverType(), newDeviceId,
                        newDevice.getDataStorageId().isPresent() ? DriverRunLevel.EVENTS : DriverRunLevel.INIT);
                sendEvent(InternalSituationTypeEnum.SYSTEM_DEVICE_STATUS_INITIALIZED, newDeviceId, newDevice.getName());
            }
        } catch (UnAuthorizedException ex) {
            markDeviceAsUnauthenticated(newDeviceId);
        } catch (Exception ex) {
            LOG.warn("Failed to communicate with device {}", addr, ex);
            markDeviceAsOffline(newDeviceId);
        }
    }

    /**
     * Only OVER_BITRATE and OVER_COUNT are rejected, as INSUFFICIENT_RESOURCES carrying the
     * controller's message; every other code passes.
     */
    private void validateAssignmentResponse(AssignmentResponse response) {
        SerenityError.Builder error = SerenityError.builder().message(response.getMessage());

        switch (response.getCode()) {
        case OVER_BITRATE:
        case OVER_COUNT:
            error.code(SerenityCode.INSUFFICIENT_RESOURCES);
            Response resp = ErrorResponse.buildErrorResponse(error.build());
            throw new WebApplicationException(resp);
        default:
            break;
        }

    }

    /**
     * Throws the NotFound error if the record is missing. The INITIALIZED event is still reported,
     * so listeners learn that initialization ended even though the device stays OFFLINE.
     */
    private void markDeviceAsOffline(String deviceId) {
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            final CameraDeviceInfo dev = Preconditions.checkIsPresent(datastore.getById(CameraDeviceInfo.class, deviceId),
                            Preconditions.NotFound);

            dev.setState(DeviceStateEnum.OFFLINE).removeStatus(DeviceStatusEnum.INITIALIZING);
            sendEvent(InternalSituationTypeEnum.SYSTEM_DEVICE_STATUS_INITIALIZED, deviceId, dev.getName());
            tx.commit();
        }
    }

    private void markDeviceAsUnauthenticated(String deviceId) {
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            final CameraDeviceInfo dev = Preconditions.checkIsPresent(datastore.getById(CameraDeviceInfo.class, deviceId),
                            Preconditions.NotFound);

            // The device is set ONLINE, with UNAUTHENTICATED replacing INITIALIZING.
            dev.setState(DeviceStateEnum.ONLINE).removeStatus(DeviceStatusEnum.INITIALIZING).addStatus(DeviceStatusEnum.UNAUTHENTICATED);
            sendEvent(InternalSituationTypeEnum.SYSTEM_DEVICE_STATUS_UNAUTHENTICATED, deviceId, dev.getName());
            tx.commit();
        }
    }

    /**
     * Each event carries the device id and, when known, its name; the initial capacity of two fits
     * those two keys.
     */
    private void sendEvent(InternalSituationTypeEnum situation, String id, Optional<String> nameOpt) {
        HashMap<EventPropertyKey, Object> eventProps = new HashMap<>(2);
        eventProps.put(EventPropertyKey.DEVICE_ID, id);
        nameOpt.ifPresent(name -> eventProps.put(EventPropertyKey.DEVICE_NAME, name));
        eventReporter.report(situation, eventProps);
    }
}
