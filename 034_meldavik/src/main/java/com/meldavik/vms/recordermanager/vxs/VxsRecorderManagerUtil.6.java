package com.meldavik.vms.recordermanager.vxs;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.assignment.api.AssignmentResponse;
import com.meldavik.vms.assignment.api.AssignmentResponseCode;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.discovery.ssdp.DdfDevice;
import com.meldavik.vms.discovery.ssdp.DdfRootDevice;
import com.meldavik.vms.recordermanager.RecorderManagerImpl;
import com.meldavik.vms.recordermanager.RecorderManagerUtil;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.api.SerenityClient;
import com.meldavik.vms.serenity.client.api.SerenityClientException;
import com.meldavik.vms.serenity.client.api.SerenityResponse;
import com.meldavik.vms.serenity.client.jaxrs2.SerenityResponseImpl;
import com.meldavik.vms.serenity.types.DataStorage;
import com.meldavik.vms.serenity.types.DataStorageTypeEnum;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.Devices;
import com.meldavik.vms.serenity.types.NewDevice;
import com.meldavik.vms.serenity.types.NewDeviceAssignment;
import com.meldavik.vms.serenity.types.NewDeviceAssignments;
import com.meldavik.vms.serenity.types.NewPasswordRequest;
import com.meldavik.vms.serenity.types.ResourceRef;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SASLString;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityResourceRefs;
import com.meldavik.vms.serenity.types.SystemRepresentation;
import com.meldavik.vms.serenity.util.SerenityVersion;
import com.meldavik.vms.util.Comparables;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.crypto.HashUtil;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.util.network.UriUtil;
import com.meldavik.vms.vxs.db.types.DataSourceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import java.net.URI;
import java.util.Collections;
import java.util.Optional;
import java.util.UUID;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.core.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VxsRecorderManagerUtil {

    private static final Logger LOG = LoggerFactory.getLogger(VxsRecorderManagerUtil.class);

    private final DataStore datastore;

    private final RecorderManagerImpl recorderManager;

    /**
     * Builds a DataStorageInfo for a VideoXpert Storage or T1000 found through its DDF. It returns
     * empty for other models, a missing model, or a recorder that cannot be queried for reasons
     * other than authentication.
     */
    public static Optional<DataStorageInfo> discoverRecorder(Host deviceIp,
                                                             URI ddfUri,
                                                             DdfRootDevice ddfRootDevice,
                                                             Optional<String> usernameOpt,
                                                             Optional<String> passwordOpt,
                                                             Optional<String> passwordKeyOpt,
                                                             Optional<String> recorderName,
                                                             int connectTimeoutMillis,
                                                             int readTimeoutMillis,
                                                             boolean isForceHttp,
                                                             Client jaxRsClient) {
        DdfDevice baseDevice = ddfRootDevice.getDevice();

        String modelName = baseDevice.getModelName().orElse(null);
        if (modelName == null) {
            return Optional.empty();
        }

        if (!modelName.equals("VideoXpert Storage") && !modelName.equals("T1000")) {
            return Optional.empty();
        }

        LOG.info("Found a VxStorage at {}", ddfUri);

        // The DDF UDN carries a "uuid:" prefix, and the device ID is the bare UUID.
        String recorderDeviceId = baseDevice.getUdn().replaceFirst("uuid:", "");
        DeviceInfo.Builder recorderDeviceBuilder = DeviceInfo.builder()
                .id(recorderDeviceId)
                .port(UriUtil.getPortOrDefault(ddfUri))
                .state(DeviceStateEnum.ONLINE)
                .ddfUri(ddfUri.toString())
                .ip(deviceIp.toIp())
                .hostname(deviceIp.toHostname(false).orElse(null))
                .name(recorderName.orElse(baseDevice.getFriendlyName()))
                .type(DeviceTypeEnum.RECORDER)
                .vendor("Meldavik")
                .model(modelName);

        // Fall back to default credentials when none are given
        String username = usernameOpt.orElse("admin");
        String password = passwordOpt.orElse("admin");
        // The key is derived from the effective password, so a defaulted password also gets a
        // matching key.
        String passwordKey = passwordKeyOpt.orElseGet(() -> HashUtil.getPBKDF2Hash(password));

        recorderDeviceBuilder.username(username);
        // Only the encrypted form of the password is stored on the device record.
        recorderDeviceBuilder.password(CryptoUtil.encryptString(password));
        recorderDeviceBuilder.passwordKey(passwordKey);

        DeviceInfo recorderDevice = recorderDeviceBuilder.build();
        DataStorageInfo.Builder dataStorageBuilder = DataStorageInfo.builder()
                .addDevices(recorderDevice)
                .name(recorderDevice.getName().orElse(null))
                .local(false)
                .type(DataStorageTypeEnum.VXS);

        try {
            VxStorageClient vxStorageClient =
                    new VxStorageClient(recorderDevice, jaxRsClient, connectTimeoutMillis, readTimeoutMillis, isForceHttp);

            com.meldavik.vms.serenity.types.Device vxStorageDevice = vxStorageClient.getDevice(recorderDeviceId).orElse(null);
            recorderDevice.setVendor(vxStorageDevice.getVendor().orElse(null));
            recorderDevice.setSerial(vxStorageDevice.getSerial().orElse(null));
            // Values reported by the recorder override those taken from the DDF. The model falls
            // back to the DDF model name when the recorder omits it.
            recorderDevice.setModel(vxStorageDevice.getModel().orElse(modelName));
            recorderDevice.setVersion(vxStorageDevice.getVersion().orElse(null));

            // The recorder's own data storage ID becomes the VMS data storage ID, keeping both
            // systems on the same identifier.
            DataStorage vxStorageDataStorage = vxStorageClient.getResourceFromUri(DataStorage.class,
                    vxStorageDevice.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DATA_STORAGE).get(),
                    Collections.emptyMap());

            dataStorageBuilder.id(vxStorageDataStorage.getId())
                    .failoverEnabled(vxStorageDataStorage.isFailover().orElse(false));
        } catch (SerenityClientException ex) {
            // A 403 with UNAUTHENTICATED or AUTH_EXPIRED still yields a data storage, marked by
            // device status, so the recorder can be listed and credentials fixed later. Any other
            // failure discards the discovery.
            if (ex.getResponseCode() == Response.Status.FORBIDDEN.getStatusCode()
                    && ex.getError().map(error -> error.getCode() == SerenityCode.UNAUTHENTICATED).orElse(false)) {
                recorderDeviceBuilder.addStatus(DeviceStatusEnum.UNAUTHENTICATED);

                // The recorder's data storage ID cannot be read, so use a random one
                dataStorageBuilder.id(UUID.randomUUID().toString());
            } else if (ex.getResponseCode() == Response.Status.FORBIDDEN.getStatusCode()
                    && ex.getError().map(error -> error.getCode() == SerenityCode.AUTH_EXPIRED).orElse(false)) {
                // An expired password is also unauthenticated, so both statuses are set.
                recorderDeviceBuilder.addStatus(DeviceStatusEnum.UNAUTHENTICATED);
                recorderDeviceBuilder.addStatus(DeviceStatusEnum.AUTH_EXPIRED);

                // The recorder's data storage ID cannot be read, so use a random one
                dataStorageBuilder.id(UUID.randomUUID().toString());
            } else {
                LOG.warn("Could not retrieve the VxS device from VxS {}", ddfUri.getHost(), ex);
                return Optional.empty();
            }
        } catch (Exception ex) {
            LOG.warn("Could not retrieve the VxS device from VxS {}", ddfUri.getHost(), ex);
            return Optional.empty();
        }

        DataStorageInfo dataStorage = dataStorageBuilder.build();
        // The device is linked back to the data storage after build, because the data storage
        // needs the device first.
        recorderDevice.setDataStorage(dataStorage);

        return Optional.of(dataStorage);
    }

    /**
     * Probes the recorder with the current credentials. A password is set only when the probe
     * fails with 403 AUTH_EXPIRED. It returns false on success of the probe and on any other
     * failure.
     */
    public static boolean resetExpiredPassword(Host deviceIp,
                                               int httpsPort,
                                               String newPassword,
                                               String username,
                                               String password,
                                               int connectTimeoutMillis,
                                               int readTimeoutMillis,
                                               boolean isForceHttp,
                                               Client jaxRsClient) {

        // Declared outside the try so the catch block can pass the already-created client to
        // resetPassword.
        SerenityClient serenityClient = null;
        try {
            serenityClient = VxStorageClient.createSerenityClient(deviceIp, httpsPort,
                    Optional.ofNullable(username),
                    Optional.ofNullable(password),
                    jaxRsClient, connectTimeoutMillis, readTimeoutMillis,
                    isForceHttp);

            serenityClient.requestUri("/system").get(SystemRepresentation.class);
        } catch (SerenityClientException ex) {
            if (ex.getResponseCode() == Response.Status.FORBIDDEN.getStatusCode()
                    && ex.getError().map(error -> error.getCode() == SerenityCode.AUTH_EXPIRED).orElse(false)) {
                URI uri = ex.getError()
                            .get()
                            .getLinkUri(SerenityRelationEnum.MELDAVIK_REL_NEW_PASSWORD)
                            .get();

                // The client built above is reused, so its credentials are the ones the recorder
                // reported as expired. The new-password link comes from the error body of that
                // failed call.
                return resetPassword(deviceIp, uri, newPassword, serenityClient);
            } else {
                LOG.warn("Failed to reset expired password for VxS {}", deviceIp, ex);
            }
        } catch (Exception ex) {
            LOG.warn("Failed to reset expired password for VxS {}", deviceIp, ex);
        }
        return false;
    }

    private static boolean resetPassword(Host deviceIp, URI uri,
                                         String password,
                                         SerenityClient serenityClient) {

        // changePassword is false, meaning a new password is set via the expired-password link
        // rather than a regular change.
        NewPasswordRequest request = NewPasswordRequest.builder()
                                                       .changePassword(false)
                                                       .newPassword(new SASLString(password))
                                                       .build();
        try (SerenityResponse serenityResponse = serenityClient.requestUri(uri).post(request)) {
            // Only 204 No Content counts as success, and any other 2xx returns false.
            return serenityResponse.getResponseCode() == Response.Status.NO_CONTENT.getStatusCode();
        } catch (Exception ex) {
            LOG.warn("Failed to reset expired password for VxS {}", deviceIp, ex);
        }
        return false;
    }

    /**
     * Posts the camera to the recorder's add-device collection. On a 403 conflict it deletes the
     * recorder's devices that share the camera's IP and tries exactly once more.
     */
    private SerenityResponse addDeviceToVxStorage(DeviceInfo recorderDevice, VxStorageClient vxStorageClient, NewDevice newDevice) {
        LOG.info("Adding device {} to VxS {}", newDevice, recorderDevice.getHost());

        // The ID is required because duplicate handling compares it with each recorder device.
        Preconditions.checkArgument(newDevice.getId().isPresent());
        URI addDeviceUri = vxStorageClient.getRelFromCollectionOffSystem(
                SerenityRelationEnum.MELDAVIK_REL_DEVICES,
                SerenityRelationEnum.MELDAVIK_REL_ADD_DEVICE);
        SerenityResponse vxsResponse = vxStorageClient.postResourceToUri(addDeviceUri, newDevice);
        // Buffer the entity so that isConflict can read the body and the same response can still
        // be read by the caller if it is returned unchanged.
        vxsResponse.bufferEntity();
        if (vxsResponse.getResponseCode() == Response.Status.FORBIDDEN.getStatusCode()
                && isConflict(vxsResponse)) {

            // Try to delete any duplicate devices by IP, then try once more
            Host newDeviceHost = newDevice.getHost().orElse(newDevice.getIp().map(Ip::toHost).orElse(null));
            Devices devicesWithSameIp = vxStorageClient.getResourceOffSystemResource(
                    Devices.class,
                    SerenityRelationEnum.MELDAVIK_REL_DEVICES,
                    ImmutableMap.of("ip", newDeviceHost.toIp().toString()));

            if (devicesWithSameIp.getDevices().isEmpty()) {
                LOG.warn("Cannot add new device {} to VxS {}, no duplicates found", newDevice,
                        recorderDevice.getHost());
                return vxsResponse;
            }

            for (Device deviceWithSameIp : devicesWithSameIp.getDevices()) {
                // A duplicate with the same ID as the new device means the device is already
                // present. Nothing is deleted and a synthetic 201 response pointing at its SELF
                // link is returned, so callers see success.
                if (deviceWithSameIp.getId().equals(newDevice.getId().get())) {
                    // The same device is already on the VxS, so report it as created
                    vxsResponse.close();
                    return new SerenityResponseImpl(Response.created(deviceWithSameIp.getLinkUri(SerenityRelationEnum.SELF).get()).build());
                }
                LOG.info("Deleting duplicate device with ID {} and IP {} from VxS {}",
                        deviceWithSameIp.getId(),
                        deviceWithSameIp.getIp(),
                        recorderDevice.getHost());
                URI deleteDeviceUri = deviceWithSameIp.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DELETE).orElse(null);
                deleteResourceWithUri(deleteDeviceUri, vxStorageClient);
            }
            // Every device sharing the IP but with a different ID has been deleted by now. The
            // conflict response is closed before the retry replaces it.
            vxsResponse.close();

            // Try to add the device once more since the conflict should have been resolved
            vxsResponse = vxStorageClient.postResourceToUri(addDeviceUri, newDevice);
        }
        // The retried post is returned as-is, and a second conflict is not retried. The caller
        // owns the returned response and must close it.
        return vxsResponse;
    }

    /**
     * Adds the camera to the recorder if it is missing there, assigns it to the built-in data
     * storage when required, then records the assignment locally. Failures are returned as
     * response codes rather than thrown.
     */
    public AssignmentResponse assign(DataStorageInfo dataStorage, DeviceInfo cameraDevice,
                                     Optional<String> driverType, Optional<String> volumeGroupId) {
        Preconditions.checkNotNull(dataStorage);

        Preconditions.checkNotNull(cameraDevice);
        // Only the first device of the data storage is used as the recorder, so the set must not
        // be empty.
        DeviceInfo recorderDevice = dataStorage.getDevices().iterator().next();
        VxStorageClient vxStorageClient = getVxStorageClient(recorderDevice);

        SerenityResponse vxsResponse = null;
        try {
            DataStorage vxsDataStorage = vxStorageClient.getBuiltInDataStorage(recorderDevice);

            boolean shouldCreateAssignment = true;
            com.meldavik.vms.serenity.types.Device vxsCameraDevice = vxStorageClient.getDevice(cameraDevice.getId()).orElse(null);
            if (vxsCameraDevice == null) {
                // A driver is needed only when the camera must be created on the recorder.
                Preconditions.checkState(
                        cameraDevice.getDriver().isPresent(),
                        "Cannot assign without driver");

                NewDevice newDevice = buildNewDevice(cameraDevice);
                vxsResponse = addDeviceToVxStorage(recorderDevice, vxStorageClient, newDevice);
                if (!ResponseUtil.isSuccessful(vxsResponse)) {
                    // The error body is read defensively, because a failure here must not hide the
                    // rejection.
                    String message = getResponseData(vxsResponse);
                    return new AssignmentResponse(AssignmentResponseCode.RECORDER_REJECTION, message);
                } else {
                    // Closed here because the variable may be replaced by the assignment response
                    // below.
                    vxsResponse.close();
                    // A recorder at version 4.9 or lower needs an explicit assignment after the
                    // device is added. A newer recorder skips that step for a device it has just
                    // received. When the device already existed, the assignment is always posted.
                    shouldCreateAssignment = Comparables.lessThanOrEqualTo(vxStorageClient.getVersion(), SerenityVersion.V4_9);
                }
            }

            if (shouldCreateAssignment) {
                // Assign the device via the data storage's 'assign' URI
                NewDeviceAssignment newDeviceAssignment = NewDeviceAssignment.builder()
                        .deviceId(cameraDevice.getId())
                        .volumeGroupId(volumeGroupId.orElse(null))
                        .build();

                NewDeviceAssignments newDeviceAssignments = NewDeviceAssignments.builder().addAssignments(newDeviceAssignment).build();
                URI assignUri = vxsDataStorage.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_ASSIGN).orElse(null);

                vxsResponse = vxStorageClient.postResourceToUri(assignUri, newDeviceAssignments);
                if (!ResponseUtil.isSuccessful(vxsResponse)) {
                    return new AssignmentResponse(AssignmentResponseCode.RECORDER_REJECTION,
                            vxsResponse.getResponseData());
                }
            }

            // The local datastore is updated only after the recorder has accepted the device or
            // the assignment.
            return updateDatastoreAfterAssign(dataStorage, cameraDevice, recorderDevice);
        } catch (ProcessingException ex) {
            String errorMessage = String.format("Communication error when assigning camera %s to VxS %s",
                    cameraDevice.getId(), recorderDevice.getHost());
            LOG.warn(errorMessage, ex);
            return new AssignmentResponse(AssignmentResponseCode.COMMUNICATION_FAILURE, errorMessage);
        } catch (Exception ex) {
            String errorMessage = String.format("Unexpected exception when assigning camera %s to VxS %s, exception message %s",
                    cameraDevice.getId(), recorderDevice.getHost(), ex.getMessage());
            LOG.warn(errorMessage, ex);
            return new AssignmentResponse(AssignmentResponseCode.OTHER_FAILURE, errorMessage);
        } finally {
            if (vxsResponse != null) {
                vxsResponse.close();
            }
        }
    }

    /**
     * Returns a fixed message instead of throwing when the body cannot be read.
     */
    private String getResponseData(SerenityResponse vxsResponse) {
        try {
            return vxsResponse.getResponseData();
        } catch (Exception e) {
            String msg = "Unable to obtain response data";
            LOG.error(msg, e);
            return msg;
        }
    }

    /**
     * Inserts one device assignment and one data source assignment per camera data source in a
     * single transaction. None is visible unless commit is reached.
     */
    private AssignmentResponse updateDatastoreAfterAssign(DataStorageInfo dataStorage, DeviceInfo cameraDevice,
                                                          DeviceInfo recorderDevice) {
        // Update the VMS datastore
        DeviceAssignmentInfo assignment = DeviceAssignmentInfo.builder()
                .id(UUID.randomUUID().toString())
                .dataStorage(dataStorage)
                .camera(cameraDevice)
                .build();

        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            datastore.insert(assignment);

            for (DataSourceInfo dataSource : cameraDevice.getDataSources()) {
                // The recorder manager is notified for each data source before its assignment row
                // is inserted. Both use the recorder device ID.
                recorderManager.onStartRecordingDataSource(dataSource.getId(), recorderDevice.getId());
                DataSourceAssignmentInfo newDataSourceAssignment = DataSourceAssignmentInfo.builder()
                        .dataSource(dataSource)
                        .parent(assignment)
                        .recording(false)
                        .capturing(false)
                        .build();
                datastore.insert(newDataSourceAssignment);
            }

            tx.commit();
        }

        return new AssignmentResponse(AssignmentResponseCode.OK, assignment.getId());
    }

    /**
     * Maps the stored camera to the recorder's NewDevice payload. The IP is resolved from the
     * host, and the stored password is decrypted so the recorder receives it in clear form.
     */
    private NewDevice buildNewDevice(DeviceInfo cameraDevice) {
        return NewDevice.builder()
                        .driverType(cameraDevice.getDriver().map(UUID::toString).orElse(null))
                        .driverData(cameraDevice.getDriverData().orElse(null))
                        .id(cameraDevice.getId())
                        .host(cameraDevice.getHost())
                        .ip(cameraDevice.getHost().toIp())
                        .port(cameraDevice.getPort().orElse(null))
                        .endpoints(ImmutableList.copyOf(cameraDevice.getEndpoints()))
                        .name(cameraDevice.getName().orElse(null))
                        .username(cameraDevice.getUsername().orElse(null))
                        .password(cameraDevice.getPassword().map(CryptoUtil::decryptString).orElse(null))
                        .type(cameraDevice.getType())
                        .build();
    }

    /**
     * Removes the camera from the recorder's built-in data storage. The local assignment is
     * deleted only when the recorder answers with a 2xx status.
     */
    public AssignmentResponse unssign(DataStorageInfo dataStorage, DeviceInfo cameraDevice, DeviceAssignmentInfo assignment) {
        Preconditions.checkNotNull(dataStorage);

        Preconditions.checkNotNull(cameraDevice);
        DeviceInfo recorderDevice = dataStorage.getDevices().iterator().next();
        VxStorageClient vxStorageClient = getVxStorageClient(recorderDevice);

        ResourceRef resourceRef = new ResourceRef(cameraDevice.getId(), ResourceTypeEnum.DEVICE);
        SerenityResourceRefs resourceRefs = SerenityResourceRefs.builder().addRefs(resourceRef).build();

        SerenityResponse vxsResponse = null;
        try {
            DataStorage vxsDataStorage = vxStorageClient.getBuiltInDataStorage(recorderDevice);

            URI assignUri = vxsDataStorage.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_UNASSIGN).orElse(null);
            vxsResponse = vxStorageClient.postResourceToUri(assignUri, resourceRefs);

            // The local record is kept on any non-2xx answer, so both sides stay consistent.
            if (Response.Status.fromStatusCode(vxsResponse.getResponseCode()).getFamily() == Response.Status.Family.SUCCESSFUL) {
                datastore.remove(assignment);
                // Runs on each data source assignment of the removed assignment, after the
                // datastore removal.
                assignment.getDataSourceAssignments().forEach(RecorderManagerUtil::setDataSourceLastModifiedIfNecessary);
            }

            AssignmentResponse response;
            if (Response.Status.fromStatusCode(vxsResponse.getResponseCode()).getFamily() == Response.Status.Family.SUCCESSFUL) {
                response = new AssignmentResponse(AssignmentResponseCode.OK, assignment.getId());
            } else {
                response = new AssignmentResponse(AssignmentResponseCode.RECORDER_REJECTION,
                        vxsResponse.getResponseData());
            }

            return response;
        } catch (ProcessingException ex) {
            String errorMessage = String.format("Communication error when assigning camera %s to VxS %s",
                    cameraDevice.getId(), recorderDevice.getHost());
            LOG.warn(errorMessage, ex);
            return new AssignmentResponse(AssignmentResponseCode.COMMUNICATION_FAILURE, errorMessage);
        } catch (Exception ex) {
            String errorMessage = String.format("Unexpected exception when assigning camera %s to VxS %s, exception message %s",
                    cameraDevice.getId(), recorderDevice.getHost(), ex.getMessage());
            LOG.warn(errorMessage, ex);
            return new AssignmentResponse(AssignmentResponseCode.OTHER_FAILURE, errorMessage);
        } finally {
            if (vxsResponse != null) {
                vxsResponse.close();
            }
        }
    }

}
