/*
 * Turns driver and camera failures into REST error responses, and looks up cameras and drivers
 * that are online, turning missing or offline ones into Serenity error codes. Handlers pass caught
 * exceptions to handleException. For failures that are neither authentication nor
 * unsupported-operation errors, it also asks the DriverManager to refresh the device. Those
 * refreshes are throttled per device id through a time-limited cache shared by every caller of
 * this instance.
 */
package com.meldavik.vms.serenity.handler.devices;

import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.inject.Inject;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.exception.UnAuthorizedException;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.inject.ConditionUtil;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.validation.ErrorResponse;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Condition(target = ConditionUtil.class, method = "hasFeature", args = "drivers")
public class DriverUtil {
    private static final Logger LOG = LoggerFactory.getLogger(DriverUtil.class);

    private DriverManager         driverManager;
    // Ids of devices refreshed recently; a device is refreshed at most once per 15 minutes
    private Cache<String, Boolean> refreshTimeoutCache    = CacheBuilder.newBuilder().expireAfterWrite(15, TimeUnit.MINUTES).build();

    @Inject
    public DriverUtil(DriverManager driverManager) {
        this.driverManager = driverManager;
    }

    /**
     * Same as the four-argument form with treatUnsupportedAsFailure false, so an
     * UnsupportedOperationException yields UNPROCESSABLE and no refresh.
     */
    public Response handleException(String deviceId, String action, Exception ex) {
        return handleException(deviceId, action, ex, false);
    }

    /**
     * Checks run in order: credentials first, then unsupported operations, then everything else.
     * For example, an UnsupportedOperationException with treatUnsupportedAsFailure true skips the
     * second branch and ends in a throttled refresh plus OPERATION_FAILED.
     */
    public Response handleException(String deviceId, String action, 
                                    Exception ex, boolean treatUnsupportedAsFailure) {

        // Bad credentials are not treated as a device fault, so this branch returns before any
        // refresh is triggered.
        if (ex instanceof UnAuthorizedException) {
            LOG.info("Camera {} has invalid credentials", deviceId);
            return ErrorResponse.buildErrorResponse(SerenityCode.NOT_READY_UNAUTHENTICATED);
        } 
        
        if ((!treatUnsupportedAsFailure) && (ex instanceof UnsupportedOperationException)) {
            LOG.warn("Attempted operation '{}' on camera {} that does not support it", action, deviceId);
            return ErrorResponse.buildErrorResponse(SerenityCode.UNPROCESSABLE);
        } 
        
        tryRefreshDueToUnexpectedState(deviceId);
        LOG.warn("Operation failed while {} on {}", action, deviceId, ex);
        return ErrorResponse.buildErrorResponse(SerenityCode.OPERATION_FAILED,
                "Failed to communicate with camera");

    }

    /**
     * Null or empty ids are rejected with NotFound before the DriverManager is asked. A known
     * camera that is offline is filtered out, so callers get an empty Optional both for unknown
     * and for offline cameras.
     */
    public Optional<CameraDevice> getCameraDevice(String deviceId, String dataSourceId) {
        SerenityPreconditions.checkCondition(!Strings.isNullOrEmpty(dataSourceId),
                SerenityPreconditions.NotFound, "Invalid Datasource");
        SerenityPreconditions.checkCondition(!Strings.isNullOrEmpty(deviceId), 
                                             SerenityPreconditions.NotFound, "Invalid Device");
        
        return driverManager.getCameraByIds(dataSourceId, deviceId)
                .filter(CameraDevice::isOnline);
    }
    
    public CameraDevice getCameraDeviceIfAvailable(String deviceId, String dataSourceId) {
        SerenityPreconditions.checkCondition(!Strings.isNullOrEmpty(dataSourceId),
                SerenityPreconditions.NotFound, "Invalid Datasource");
        SerenityPreconditions.checkCondition(!Strings.isNullOrEmpty(deviceId), 
                                             SerenityPreconditions.NotFound, "Invalid Device");
        
        // Absent here covers both an unknown and an offline camera, and both become
        // CAMERA_UNAVAILABLE.
        Optional<CameraDevice> cameraOpt = getCameraDevice(deviceId, dataSourceId);
        CameraDevice camera = SerenityPreconditions.checkIsPresent(cameraOpt,
                SerenityPreconditions.serenityErrorThrower(SerenityCode.CAMERA_UNAVAILABLE));
        return camera;


    }

    /**
     * A device id with no driver yields NOT_READY, while a driver that exists but is offline
     * yields CAMERA_UNAVAILABLE.
     */
    public DeviceDriver getDeviceIfAvailable(String id) {

        DeviceDriver driver = SerenityPreconditions.checkIsPresent(driverManager.getDriverFromDeviceId(id),
                SerenityPreconditions.serenityErrorThrower(SerenityCode.NOT_READY));
        SerenityPreconditions.checkCondition(driver.isOnline(),
                SerenityPreconditions.serenityErrorThrower(SerenityCode.CAMERA_UNAVAILABLE),
                "Device is offline");

        return driver;
    }

    public void tryRefreshDueToUnexpectedState(String deviceId) {
        // putIfAbsent is the check and the insert in one call and leaves an existing entry as it is,
        // so a device whose id is already cached skips the refresh call until its entry expires.
        if (refreshTimeoutCache.asMap().putIfAbsent(deviceId, Boolean.TRUE) == null) {
            driverManager.refreshDevice(deviceId);
        }
    }



}
