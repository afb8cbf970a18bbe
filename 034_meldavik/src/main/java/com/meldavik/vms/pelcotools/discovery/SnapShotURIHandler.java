/*
 * Serves one gRPC snapshot request. It looks up the requested data source; for a video source it
 * checks that the device is usable, finds the device's driver and matching camera, fetches a
 * snapshot, detects the image format with ImageIO and sends the bytes and mapped type to the
 * response observer. Non-video sources get an empty snapshot whose type is mapped from an empty
 * string. Failures along the way are recorded as a message, and one finally block ends the call
 * with either a NOT_FOUND error carrying that message or completion.
 */
package com.meldavik.vms.pelcotools.discovery;

import com.google.common.base.Throwables;
import com.google.protobuf.ByteString;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DriverNotFoundException;
import com.meldavik.camera.driver.api.exception.DeviceNotAvailableException;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.db.types.DataSourceDbObject;
import com.meldavik.vms.pelcotools.db.types.DeviceDbObject;
import com.meldavik.vms.pelcotools.db.types.DeviceState;
import com.meldavik.vms.pelcotools.grpc.DataSource;
import com.meldavik.vms.pelcotools.grpc.Device;
import com.meldavik.vms.pelcotools.grpc.GetSnapshotRequest;
import com.meldavik.vms.pelcotools.grpc.GetSnapshotResponse;
import com.meldavik.vms.pelcotools.utils.ImageTypeMapper;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Optional;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the stores plus the single request and observer it answers; the constructor only stores
 * its arguments, and getSnapShotImage does all the work.
 */
public class SnapShotURIHandler {

    private static final Logger LOG = LoggerFactory.getLogger(SnapShotURIHandler.class);
    private static final String EMPTY_STRING = "";
    private DataStoreManager dataStore;
    private DriverManager deviceManager;
    private GetSnapshotRequest snapShotRequest;
    private StreamObserver<GetSnapshotResponse> responseObserver;

    public SnapShotURIHandler(DataStoreManager dataStore, DriverManager deviceManager, GetSnapshotRequest snapshotRequest, StreamObserver<GetSnapshotResponse> responseObserver) {
        this.dataStore = dataStore;
        this.deviceManager = deviceManager;
        this.snapShotRequest = snapshotRequest;
        this.responseObserver = responseObserver;
    }

    /**
     * A missing data source, an unavailable device or a camera that cannot be matched becomes a
     * DeviceNotAvailableException, and its message is sent as the error description.
     */
    public void getSnapShotImage() {
        Optional<DataSourceDbObject> dataSourceDbObject = dataStore.getDataSource(snapShotRequest.getId());
        // Starts as an empty buffer, so the non-video branch sends zero bytes and capacity() stays
        // 0 unless the camera returns data.
        ByteBuffer snapShotImage = ByteBuffer.allocate(0);
        // Null means success; any non-null value set below makes the finally block send onError
        // instead of onCompleted.
        String snapShotfailure = null;
        try {
            DataSourceDbObject dataSourceDbObjectReceived = dataSourceDbObject
                    .orElseThrow(() -> new DeviceNotAvailableException("DataSource Not Found"));
            if (dataSourceDbObjectReceived.getType().equals(DataSource.Type.VIDEO)) {
                DeviceDbObject deviceDbObject = dataSourceDbObjectReceived.getDevice();
                // A status set containing UNAUTHENTICATED, or a stored state that is not
                // available, stops the request before any driver is touched.
                if (!isDeviceAvailable(deviceDbObject)) {
                    throw new DeviceNotAvailableException("Device not Authenticated or "
                            + "Reboot|Upgrade|Restore operation is Requested ");
                }
                String deviceId = deviceDbObject.getId();
                InetAddress deviceIp = deviceDbObject.getIp();
                LOG.debug("Getting SnapShot image for {}", deviceIp);
                try {
                    Optional<DeviceDriver> driver = deviceManager.getDriverFromDeviceId(deviceId);
                    if (driver.isPresent()) {
                        // The camera chosen is the first, in the driver's order, whose id is a
                        // prefix of the data source id: a data source "cam1-video" matches camera
                        // "cam1". If none matches, the request fails with "No such DataSource".
                        CameraDevice cameraDevice = driver
                                .orElseThrow(() -> new DriverNotFoundException(
                                        "Could not get proper driver for the device at " + deviceIp))
                                .getCameraDevices().stream()
                                .filter(c -> dataSourceDbObjectReceived.getId().startsWith(c.getId())).findFirst()
                                .orElseThrow(() -> new DeviceNotAvailableException("No such DataSource"));
                        try {
                            snapShotImage = cameraDevice.getSnapShot(Optional.empty());
                            // A successful snapshot shows the device is reachable, so the driver's
                            // online flag and a stored OFFLINE state are both brought back to
                            // online.
                            if (!driver.get().isOnline()) {
                                driver.get().updateOnlineStatus();
                            }
                            if (deviceDbObject.getState() == DeviceState.OFFLINE) {
                                dataStore.updateDeviceState(deviceId, DeviceState.ONLINE);
                            }
                        } catch (UnsupportedOperationException ex) {
                            // The return still runs the finally block, which reports "Unsupported"
                            // as a NOT_FOUND error.
                            LOG.debug("Camera at {} does not support snapshots", deviceIp);
                            snapShotfailure = "Unsupported";
                            return;
                        } catch (Exception e) {
                            // Any other failure triggers a driver refresh. If the refresh itself
                            // throws, the device is reported offline; otherwise the request still
                            // fails with "Unknown error".
                            LOG.warn("Failed to get snapshot, possibly because of HTTP/HTTPS change. Refreshing driver.",
                                    e);
                            try {
                                deviceManager.refreshDevice(deviceId);
                            } catch (Exception ex) {
                                snapShotfailure = "Device is offline";
                                return;
                            }
                            snapShotfailure = "Unknown error";
                            return;
                        }
                        // A zero-capacity buffer means the camera sent nothing, and it is reported
                        // as an error rather than as an empty image.
                        if (snapShotImage.capacity() > 0) {
                            // array() gives the buffer's whole backing array, which is copied into
                            // the ByteString for the reply and also read by ImageIO to find the
                            // format.
                            byte[] snapShotImageBytes = snapShotImage.array();
                            ByteString snapShotImageByteString = ByteString.copyFrom(snapShotImageBytes);
                            try (ImageInputStream snapShotImageStream = ImageIO
                                    .createImageInputStream(new ByteArrayInputStream(snapShotImageBytes))) {
                                Iterator<ImageReader> snapShotImageReaders = ImageIO
                                        .getImageReaders(snapShotImageStream);
                                String snapShotImageType = null;
                                // Only the first matching reader is used; if ImageIO recognises no
                                // format, the type stays null and that null is passed to
                                // ImageTypeMapper.
                                if (snapShotImageReaders.hasNext()) {
                                    ImageReader reader = snapShotImageReaders.next();
                                    snapShotImageType = reader.getFormatName();
                                }
                                responseObserver.onNext(GetSnapshotResponse.newBuilder()
                                        .setSnapshot(snapShotImageByteString)
                                        .setType(ImageTypeMapper.getGRPCImageType(snapShotImageType)).build());
                            } catch (IOException e) {
                                LOG.warn(
                                        "Exception occurred while generating from the SnapShotURI for device {}, {}",
                                        deviceIp, e);
                                // The snapshot was fetched but no response was sent; this message
                                // turns the call into an error.
                                snapShotfailure ="Error getting the snapshot image Type";
                            }
                        } else {
                            LOG.warn("An empty snapshot image was returned for device at {}", deviceIp);
                            snapShotfailure = "Unable to retrieve Image";
                        }
                    } else {
                        // The exception thrown next is caught by the DriverNotFoundException
                        // handler below, which turns its message into the error description.
                        LOG.warn("Failed to retrieve snapshot due to lack of driver for the device at {}", deviceIp);
                        throw new DriverNotFoundException(
                                "Could not get proper driver for the device at " + deviceIp);
                    }
                } catch (DriverNotFoundException e) {
                    LOG.warn("Driver not found for device at {} , got exception {}", deviceIp, e);
                    snapShotfailure = e.getMessage();
                } catch (DriverException e) {
                    // A DeviceNotAvailableException reaching this handler is rethrown so that the
                    // outer handler records it; other driver errors are logged and their message
                    // is sent.
                    Throwables.throwIfInstanceOf(e, DeviceNotAvailableException.class);
                    LOG.warn("Sending error, got exception", e);
                    snapShotfailure = e.getMessage();
                }
            } else {
                // Non-video sources are answered with the empty buffer and the type mapped from an
                // empty string, then completed as a success.
                ByteString snapShotImageByteString = ByteString.copyFrom(snapShotImage.array());
                responseObserver.onNext(GetSnapshotResponse.newBuilder().setSnapshot(snapShotImageByteString)
                        .setType(ImageTypeMapper.getGRPCImageType(EMPTY_STRING)).build());
            }
        } catch (DeviceNotAvailableException e) {
            snapShotfailure = e.getMessage();
        } finally {
            // Runs on every exit from the try, including the early returns, so the observer gets
            // one terminal call: NOT_FOUND with the recorded message, or completion.
            if (snapShotfailure != null) {
                responseObserver.onError(Status.NOT_FOUND.withDescription(snapShotfailure).asException());
            } else {
                responseObserver.onCompleted();
            }
        }
    }


    /**
     * Both conditions must hold: the status set must lack UNAUTHENTICATED, and the stored state
     * must report itself available.
     */
    private boolean isDeviceAvailable(DeviceDbObject deviceDbObject) {
        return !deviceDbObject.getStatus().contains(Device.Status.UNAUTHENTICATED)
                && deviceDbObject.getState().isAvailable();
    }
}
