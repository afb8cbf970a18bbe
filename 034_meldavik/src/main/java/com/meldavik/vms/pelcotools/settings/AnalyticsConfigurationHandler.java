/*
 * Serves gRPC requests that read or write a camera's analytic detection zones. Each public entry
 * point first resolves the device id to a driver-level camera through getCamera. That step checks
 * the data store record (it exists, is a camera and is available) and then searches the owning
 * driver's camera list. A failed check ends the stream with NOT_FOUND, and nothing further is
 * sent. When a camera is found, the private overloads convert between the gRPC configuration and
 * the driver zone model through AnalyticsMapper, then send one response marked OK or ERROR and
 * complete the stream.
 */
package com.meldavik.vms.pelcotools.settings;

import static com.google.common.base.Preconditions.checkState;

import com.google.common.collect.ImmutableList;
import com.google.protobuf.GeneratedMessageV3;
import com.meldavik.camera.driver.api.AdvancedAnalyticZones;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.onvif.OnvifCameraDevice;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.db.types.DeviceDbObject;
import com.meldavik.vms.pelcotools.grpc.AnalyticRuleResponseStatus;
import com.meldavik.vms.pelcotools.grpc.AnalyticRulesConfigRequest;
import com.meldavik.vms.pelcotools.grpc.AnalyticRulesConfigResponse;
import com.meldavik.vms.pelcotools.grpc.AnalyticRulesConfiguration;
import com.meldavik.vms.pelcotools.grpc.Device;
import com.meldavik.vms.pelcotools.grpc.GetAnalyticRulesRequest;
import com.meldavik.vms.pelcotools.grpc.GetAnalyticRulesResponse;
import com.meldavik.vms.pelcotools.grpc.ObjectInZone;
import com.meldavik.vms.pelcotools.grpc.Resolution;
import com.meldavik.vms.pelcotools.utils.AnalyticsMapper;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyticsConfigurationHandler {
    private static final Logger LOG = LoggerFactory.getLogger(AnalyticsConfigurationHandler.class);

    /**
     * These strings are the checkState message templates and become the NOT_FOUND description.
     * They have no %s placeholder, so Guava appends the device id in square brackets, e.g. "No
     * such device [abc]".
     */
    static final String NO_SUCH_DEVICE = "No such device";
    static final String DEVICE_IS_NOT_A_CAMERA = "Device is not a camera";
    static final String DEVICE_IS_NOT_AVAILABLE = "Device is not available";
    static final String UNABLE_TO_LOCATE_CAMERA_DEVICE = "Unable to locate camera device";

    private final DataStoreManager dataStore;
    private final DriverManager driverManager;

    public AnalyticsConfigurationHandler(DataStoreManager dataStore, DriverManager driverManager) {
        this.dataStore = dataStore;
        this.driverManager = driverManager;
    }

    public void getAnalyticRules(GetAnalyticRulesRequest request, StreamObserver<GetAnalyticRulesResponse> responseObserver) {
        getCamera(request.getDeviceId(), responseObserver).ifPresent(cameraDevice -> getAnalyticRules(cameraDevice, responseObserver));
    }

    public void saveAnalyticRules(AnalyticRulesConfigRequest request, StreamObserver<AnalyticRulesConfigResponse> responseObserver) {
        getCamera(request.getDeviceId(), responseObserver).ifPresent(cameraDevice -> saveAnalyticRules(cameraDevice, request, responseObserver));
    }

    /**
     * A camera that reports no zones still gets an OK response, holding an empty configuration. If
     * mapping throws, setConfig is skipped and the response carries only the ERROR status.
     */
    private void getAnalyticRules(CameraDevice cameraDevice, StreamObserver<GetAnalyticRulesResponse> responseObserver) {
        GetAnalyticRulesResponse.Builder responseBuilder = GetAnalyticRulesResponse.newBuilder();
        responseBuilder.setStatus(AnalyticRuleResponseStatus.OK);

        try {
            AnalyticRulesConfiguration.Builder analyticRulesConfigBuilder = AnalyticRulesConfiguration.newBuilder();
            Optional<AdvancedAnalyticZones> advancedAnalyticZones = cameraDevice.getAdvancedAnalyticZones();
            advancedAnalyticZones.ifPresent(analyticZones -> {
                AnalyticsMapper.mapCameraDataToAppData(analyticZones.getZoneList(), analyticZones.getXSize(), analyticZones.getYSize(), analyticRulesConfigBuilder);
            });
            responseBuilder.setConfig(analyticRulesConfigBuilder);
        } catch (Exception e) {
            LOG.warn("Error getting analytic settings from device {}.", cameraDevice.getId(), e);
            responseBuilder.setStatus(AnalyticRuleResponseStatus.ERROR);
        }
        responseObserver.onNext(responseBuilder.build());
        responseObserver.onCompleted();
    }

    /**
     * The coordinate system comes from the first detection zone only; for example, a first zone at
     * 640x480 gives xSize 640 and ySize 480. With no zones, the sizes stay 1x1 and the mapped zone
     * list is still written to the camera.
     */
    private void saveAnalyticRules(CameraDevice cameraDevice, AnalyticRulesConfigRequest request, StreamObserver<AnalyticRulesConfigResponse> responseObserver) {
        AnalyticRulesConfigResponse.Builder analyticRulesConfigResponseBuilder = AnalyticRulesConfigResponse.newBuilder();
        analyticRulesConfigResponseBuilder.setStatus(AnalyticRuleResponseStatus.OK);

        try {
            int xSize = 1;
            int ySize = 1;
            Optional<ObjectInZone> firstObjectInZone = request.getConfig().getDetectionZonesList().stream().findFirst();
            if (firstObjectInZone.isPresent()) {
                Resolution coordinateSystem = firstObjectInZone.get().getCoordinateSystem();
                xSize = coordinateSystem.getWidth();
                ySize = coordinateSystem.getHeight();
            }
            cameraDevice.setAdvancedAnalyticZones(AdvancedAnalyticZones.builder()
                    .zoneList(AnalyticsMapper.mapAppDataToCameraData(request))
                    .xSize(xSize)
                    .ySize(ySize).build());
        } catch (Exception e) {
            LOG.warn("Error saving analytic settings to device {}.", cameraDevice.getId(), e);
            analyticRulesConfigResponseBuilder.setStatus(AnalyticRuleResponseStatus.ERROR);
        }
        responseObserver.onNext(analyticRulesConfigResponseBuilder.build());
        responseObserver.onCompleted();
    }

    /**
     * Only IllegalStateException from the lookup chain is turned into onError; other exceptions
     * propagate to the caller. After onError the result is empty, so callers must not touch the
     * observer again, which the ifPresent calls above respect.
     */
    Optional<CameraDevice> getCamera(String deviceId,  StreamObserver<? extends GeneratedMessageV3> responseObserver) {
        CameraDevice cameraDevice = null;
        try {
            cameraDevice = getCamera(deviceId);
        } catch (IllegalStateException ise) {
            LOG.warn("Unable to locate camera for device with ID {}", deviceId, ise);
            responseObserver.onError(Status.NOT_FOUND.withDescription(ise.getMessage()).asException());
        }

        return Optional.ofNullable(cameraDevice);
    }

    /**
     * Checks run in order: the data store record first, then the driver search. If no driver owns
     * the id, the camera list is empty and the final checkState fails with
     * UNABLE_TO_LOCATE_CAMERA_DEVICE.
     */
    private CameraDevice getCamera(String deviceId) {
        validateDeviceIsAvailable(deviceId);

        Optional<CameraDevice> cameraDevice = driverManager.getDriverFromDeviceId(deviceId)
                .map(DeviceDriver::getCameraDevices)
                .orElseGet(ImmutableList::of)
                .stream()
                .filter(c -> doesCameraDeviceMatchId(c, deviceId))
                .findFirst()
                .map(CameraDevice.class::cast);

        checkState(cameraDevice.isPresent(), UNABLE_TO_LOCATE_CAMERA_DEVICE, deviceId);
        return cameraDevice.get();
    }

    /**
     * The two prefix tests run in opposite directions. A camera with id "abc" matches device id
     * "abc1" because the device id starts with the camera id. For an ONVIF camera whose
     * data-source camera id is "abc1", device id "abc" matches because the camera id starts with
     * the device id.
     */
    private boolean doesCameraDeviceMatchId(CameraDevice cameraDevice, String deviceId) {
        return deviceId.startsWith(cameraDevice.getId()) ||
                cameraDevice instanceof OnvifCameraDevice && ((OnvifCameraDevice)cameraDevice).getDataSourcesManager().getCameraId().startsWith(deviceId);
    }

    private void validateDeviceIsAvailable(String deviceId) {
        DeviceDbObject deviceDBObject = dataStore.getDevice(deviceId).orElse(null);
        // The null check must come first, because the next two checks call methods on the record.
        checkState(deviceDBObject != null, NO_SUCH_DEVICE, deviceId);
        checkState(deviceDBObject.getType() == Device.Type.CAMERA, DEVICE_IS_NOT_A_CAMERA, deviceId);
        checkState(deviceDBObject.getState().isAvailable(), DEVICE_IS_NOT_AVAILABLE, deviceId);
    }
}
