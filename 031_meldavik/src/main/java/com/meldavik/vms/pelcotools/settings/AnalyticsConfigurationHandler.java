package com.meldavik.vms.pelcotools.settings;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.AdvancedAnalyticZones;
import com.meldavik.camera.driver.api.AnalyticCapability;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.PTZPreset;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.grpc.AnalyticObject;
import com.meldavik.vms.pelcotools.grpc.AnalyticRulesConfigRequest;
import com.meldavik.vms.pelcotools.grpc.AnalyticRulesConfigResponse;
import com.meldavik.vms.pelcotools.grpc.AnalyticRulesConfiguration;
import com.meldavik.vms.pelcotools.grpc.AnalyticType;
import com.meldavik.vms.pelcotools.grpc.GenericResponseStatus;
import com.meldavik.vms.pelcotools.grpc.GetAnalyticRulesRequest;
import com.meldavik.vms.pelcotools.grpc.GetAnalyticRulesResponse;
import com.meldavik.vms.pelcotools.utils.AnalyticsMapper;
import com.meldavik.vms.pelcotools.utils.CameraUtil;
import com.meldavik.vms.util.AnalyticsUtil;

import io.grpc.stub.StreamObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bridges analytics requests to the camera driver. Each public call ends the response stream
 * exactly once, unless CameraUtil.getCamera finds no camera, in which case that call writes
 * nothing further.
 */
public class AnalyticsConfigurationHandler {
    private static final Logger LOG = LoggerFactory.getLogger(AnalyticsConfigurationHandler.class);
    private final DataStoreManager dataStore;
    private final DriverManager driverManager;

    public AnalyticsConfigurationHandler(DataStoreManager dataStore,
                                         DriverManager driverManager) {
        this.dataStore = dataStore;
        this.driverManager = driverManager;
    }

    public void getAnalyticRules(GetAnalyticRulesRequest request,
            StreamObserver<GetAnalyticRulesResponse> responseObserver) {
        CameraUtil.getCamera(dataStore, driverManager, request.getDeviceId(), responseObserver)
                .ifPresent(cameraDevice -> getAnalyticRules(cameraDevice, responseObserver));
    }

    public void saveAnalyticRules(AnalyticRulesConfigRequest request,
            StreamObserver<AnalyticRulesConfigResponse> responseObserver) {
        CameraUtil.getCamera(dataStore, driverManager, request.getDeviceId(), responseObserver)
                .ifPresent(cameraDevice -> saveAnalyticRules(cameraDevice, request, responseObserver));
    }

    /**
     * Always replies with exactly one response and then completes. Any failure while reading or
     * mapping downgrades the status to ERROR but still sends whatever was set on the builder up to
     * that point.
     */
    private void getAnalyticRules(CameraDevice cameraDevice, StreamObserver<GetAnalyticRulesResponse> responseObserver) {
        GetAnalyticRulesResponse.Builder responseBuilder = GetAnalyticRulesResponse.newBuilder();
        responseBuilder.setStatus(GenericResponseStatus.OK);

        try {
            AnalyticRulesConfiguration.Builder analyticRulesConfigBuilder = AnalyticRulesConfiguration.newBuilder();
            // Every element is cast to AdvancedAnalyticZones below, so an element of any other
            // type throws ClassCastException and produces an ERROR response.
            List<Object> advancedAnalyticZones = cameraDevice.getAnalyticsConfig();

            // This list is filled in by getSupportedAnalytics, so it must exist before that call
            // and is read only after it.
            List<AnalyticCapability> analyticCapabilities = new ArrayList<>();
            // Driver enum values are mapped to the gRPC enum by name. A driver constant with no
            // gRPC twin makes valueOf throw IllegalArgumentException, which turns the whole reply
            // into ERROR.
            List<AnalyticType> supportedZoneTypeList = cameraDevice.getSupportedAnalytics(analyticCapabilities).stream()
                    .map(zoneTypeEnum -> AnalyticType.valueOf(zoneTypeEnum.name()))
                    .collect(Collectors.toList());

            advancedAnalyticZones.forEach(analyticZones ->
                    AnalyticsMapper.mapCameraDataToAppData((AdvancedAnalyticZones) analyticZones,
                                                           analyticRulesConfigBuilder));

            responseBuilder.setConfig(analyticRulesConfigBuilder);
            responseBuilder.addAllSupportedZoneTypes(supportedZoneTypeList);
            // The capability enums are also matched by name, with the same failure if a name is
            // missing on the gRPC side.
            responseBuilder.addAllAnalyticCapabilities(
                    analyticCapabilities.stream()
                            .map(analyticCapability -> com.meldavik.vms.pelcotools.grpc.AnalyticCapability
                                    .valueOf(analyticCapability.name()))
                            .collect(Collectors.toList()));
        } catch (Exception e) {
            LOG.warn("Error getting analytic settings from device {}.", cameraDevice.getId(), e);
            responseBuilder.setStatus(GenericResponseStatus.ERROR);
        }

        responseObserver.onNext(responseBuilder.build());
        responseObserver.onCompleted();
    }

    /**
     * Save analytic rules configuration from a {@link AnalyticRulesConfigRequest} to the camera.
     * Analytic object zones are configured per preset, with a
     * height, width and associated minimum confidence.
     *
     * @param cameraDevice the camera device
     * @param request the request message holding the config
     * @param responseObserver the response observer responsible for sending the response
     */
    private void saveAnalyticRules(CameraDevice cameraDevice, AnalyticRulesConfigRequest request,
            StreamObserver<AnalyticRulesConfigResponse> responseObserver) {

        // Construct a response object and specify an initial OK status.
        AnalyticRulesConfigResponse.Builder analyticRulesConfigResponseBuilder
                = AnalyticRulesConfigResponse.newBuilder();

        // The status starts as OK and is changed only when the license activation or the configure
        // step fails.
        analyticRulesConfigResponseBuilder.setStatus(GenericResponseStatus.OK);

        // Before we save the analytics configuration, make sure we first
        // make a request to activate the trial license.
        if (!activateTrialLicense(cameraDevice)) {
            LOG.warn("Error saving analytic settings to device {}. "
                    + "Valid trial license found but failed to activate.",
                    cameraDevice.getId());
            analyticRulesConfigResponseBuilder.setStatus(GenericResponseStatus.ERROR);
            responseObserver.onNext(analyticRulesConfigResponseBuilder.build());
            responseObserver.onCompleted();
            return;
        }

        // Keeps the list of AdvancedAnalyticZones (i.e the analytics configuration
        // per-preset) to send to the camera. Initialize an initial empty list.
        List<Object> advancedAnalyticZonesList = new ArrayList<>();

        // The finally block guarantees one onNext/onCompleted pair whether configureAnalytics
        // succeeds or throws.
        try {
            //get camera device presets;
            List<String> presetTokens = getPresetsTokensIfAny(cameraDevice);

            // Regardless of whether the camera supports presets or not, build one
            // AdvancedAnalyticZones object per preset token; a missing PtzPreset is treated as "".
            presetTokens.forEach(presetToken -> {
                //filter analytic object from list of config param associated with presetToken
                List<AnalyticObject> analyticObjectList = request.getConfig()
                        .getAnalyticObjectsList().stream()
                        .filter(zone -> Objects.toString(zone.getPtzPreset(), "").equals(presetToken))
                        .collect(Collectors.toList());

                //create new zone using analyticObjectList config;
                advancedAnalyticZonesList.add(createZoneConfig(analyticObjectList, presetToken));
            });

            //finally configure analytics;
            cameraDevice.configureAnalytics(advancedAnalyticZonesList);

        } catch (Exception e) {
            LOG.warn("Error saving analytic settings to device {}.", cameraDevice.getId(), e);
            analyticRulesConfigResponseBuilder.setStatus(GenericResponseStatus.ERROR);

        } finally {
            responseObserver.onNext(analyticRulesConfigResponseBuilder.build());
            responseObserver.onCompleted();
        }
    }

    /**
     * Returns true when no driver is found for the device id, so the save goes ahead without
     * activation in that case.
     */
    private boolean activateTrialLicense(CameraDevice cameraDevice) {
        return driverManager.getDriverFromDeviceId(cameraDevice.getId())
                .map(AnalyticsUtil::activateTrialLicense)
                .orElse(true);
        // Fall back to true if the driver could not be retrieved from the cameraDevice id.
    }

    /**
     * Builds one per-preset zone. With no objects, it uses a 1x1 coordinate size, confidence 0.5
     * and an empty object list.
     */
    private AdvancedAnalyticZones createZoneConfig(List<AnalyticObject> analyticZoneList, String presetToken) {

        if (analyticZoneList.isEmpty()) {
            return AdvancedAnalyticZones.builder()
                    .analyticObjectList(ImmutableList.of())
                    .xSize(1)
                    .ySize(1)
                    .minimumConfidence(0.5f)
                    .ptzPresetToken(presetToken)
                    .build();
        }

        // Use the first item as representative to determine the zone's height, width and minimum confidence.
        AnalyticObject firstZone = analyticZoneList.get(0);
        // Only the first object's width, height and minimum confidence are used. Later objects
        // with other values are mapped using the first object's frame.
        return AdvancedAnalyticZones.builder()
                .analyticObjectList(AnalyticsMapper.mapAppDataToCameraData(analyticZoneList))
                .xSize(firstZone.getCoordinateSystem().getWidth())
                .ySize(firstZone.getCoordinateSystem().getHeight())
                .minimumConfidence(firstZone.getMinimumConfidence())
                .ptzPresetToken(presetToken)
                .build();
    }

    /**
     * A camera without PTZ support yields the single token "", so exactly one zone is still built
     * and sent.
     */
    private List<String> getPresetsTokensIfAny(CameraDevice cameraDevice) {
        try {
            return cameraDevice.getPTZController().getPTZPresets().stream()
                    .map(PTZPreset::getId)
                    .collect(Collectors.toList());
        } catch (UnsupportedOperationException e) {
            // When UnsupportedOperationException is thrown, create a 1-item list containing an empty element
            // This makes it possible to configure analytics for cameras that do not support PTZ presets.
            return Collections.singletonList("");
        }
    }
}
