/*
 * Finds the driver-side camera object for a device ID after checking the stored device record.
 * First the data store record has to exist, be of type CAMERA and be available. Then the device's
 * driver is asked for its cameras, and the first one that matches the ID is returned. A failed
 * check raises IllegalStateException, and the public getCamera turns that into a NOT_FOUND error
 * on the gRPC response observer.
 */
package com.meldavik.vms.pelcotools.utils;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.GeneratedMessageV3;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.onvif.OnvifCameraDevice;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.db.types.DeviceDbObject;
import com.meldavik.vms.pelcotools.grpc.Device;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CameraUtil {

    private static final Logger LOG = LoggerFactory.getLogger(CameraUtil.class);

    /**
     * These strings serve as Guava checkState message templates; they have no %s, so Guava appends
     * the device ID in square brackets, e.g. "No such device [cam-7]", and that text becomes the
     * gRPC status description.
     */
    static final String NO_SUCH_DEVICE = "No such device";
    static final String DEVICE_IS_NOT_A_CAMERA = "Device is not a camera";
    static final String DEVICE_IS_NOT_AVAILABLE = "Device is not available";
    static final String UNABLE_TO_LOCATE_CAMERA_DEVICE = "Unable to locate camera device";

    private CameraUtil() {
        LOG.debug("Unused");
    }
    /**
     * Returns the camera, or an empty Optional after sending NOT_FOUND to the observer, so a
     * caller must stop when the Optional is empty and must not call the observer again. Only
     * IllegalStateException is caught here.
     */
    public static Optional<CameraDevice> getCamera(DataStoreManager dataStore,
                                                   DriverManager driverManager,
                                                   String deviceId,
                                                   StreamObserver<? extends GeneratedMessageV3> responseObserver) {
        CameraDevice cameraDevice = null;
        try {
            cameraDevice = getCamera(dataStore, driverManager, deviceId);
        } catch (IllegalStateException ise) {
            LOG.warn("Unable to locate camera for device with ID {}", deviceId, ise);
            responseObserver.onError(Status.NOT_FOUND.withDescription(ise.getMessage()).asException());
        }

        return Optional.ofNullable(cameraDevice);
    }

    /**
     * Throws IllegalStateException when any device check fails or no camera matches; the device
     * checks run first, so the driver is never asked about a device that fails them.
     */
    private static CameraDevice getCamera(DataStoreManager dataStore,
                                          DriverManager driverManager,
                                          String deviceId) {
        validateDeviceIsAvailable(dataStore, deviceId);
        // When no driver owns the ID, the empty list makes the search find nothing, and the check
        // below fails instead of throwing NoSuchElementException.
        Optional<CameraDevice> cameraDevice = driverManager.getDriverFromDeviceId(deviceId)
                .map(DeviceDriver::getCameraDevices).orElseGet(ImmutableList::of).stream()
                .filter(c -> doesCameraDeviceMatchId(c, deviceId))
                .findFirst()
                .map(CameraDevice.class::cast);

        Preconditions.checkState(cameraDevice.isPresent(), UNABLE_TO_LOCATE_CAMERA_DEVICE, deviceId);

        return cameraDevice.get();
    }

    /**
     * Java binds && tighter than ||, so it matches when the device ID starts with the camera's ID
     * (e.g. camera "cam1" and device "cam1-stream2"), or, for ONVIF cameras only, when the
     * data-sources camera ID starts with the device ID.
     */
    private static boolean doesCameraDeviceMatchId(CameraDevice cameraDevice, String deviceId) {
        return deviceId.startsWith(cameraDevice.getId())
                || cameraDevice instanceof OnvifCameraDevice
                && ((OnvifCameraDevice) cameraDevice).getDataSourcesManager().getCameraId().startsWith(deviceId);
    }

    /**
     * Runs three checks in order, stopping at the first that fails. The null check must come first
     * so getType and getState are never called on a missing record.
     */
    private static void validateDeviceIsAvailable(DataStoreManager dataStore, String deviceId) {
        DeviceDbObject deviceDBObject = dataStore.getDevice(deviceId).orElse(null);

        Preconditions.checkState(deviceDBObject != null, NO_SUCH_DEVICE, deviceId);
        Preconditions.checkState(deviceDBObject.getType() == Device.Type.CAMERA, DEVICE_IS_NOT_A_CAMERA, deviceId);
        Preconditions.checkState(deviceDBObject.getState().isAvailable(), DEVICE_IS_NOT_AVAILABLE, deviceId);
    }


}
