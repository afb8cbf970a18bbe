package com.meldavik.vms.serenity.handler.ptz;

import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableSet;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.PTZPosition;
import com.meldavik.vms.serenity.handler.devices.DriverUtil;
import com.meldavik.vms.serenity.types.PtzController;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends validated PTZ patches to the cameras off the request thread. While a patch for a camera is
 * being sent, newer patches for the same camera replace one another, so only the latest one waits:
 * a burst of joystick moves ends at the last position or velocity asked for instead of working
 * through a queue of stale ones. Patches for different cameras run independently.
 */
public class PtzAsyncRequestHandler {
    private static final Logger LOG = LoggerFactory.getLogger(PtzAsyncRequestHandler.class);

    private final ExecutorService executor;
    private final DriverUtil ptzUtil;
    private final LoadingCache<Pair<String, String>, PTZPosition> positionCache;
    private final LoadingCache<Pair<String, String>, PTZPosition> velocityCache;
    private final LoadingCache<Pair<String, String>, Integer> vfCache;
    private final LoadingCache<Pair<String, String>, Integer> viCache;

    /**
     * The latest patch not yet sent, by (device id, data source id).
     */
    private final Map<Pair<String, String>, PtzController.Patch> pending = new HashMap<>();
    /**
     * Cameras for which a sender is running.
     */
    private final Set<Pair<String, String>> sending = new HashSet<>();

    public PtzAsyncRequestHandler(ExecutorService executor, DriverUtil ptzUtil,
            LoadingCache<Pair<String, String>, PTZPosition> positionCache,
            LoadingCache<Pair<String, String>, PTZPosition> velocityCache,
            LoadingCache<Pair<String, String>, Integer> vfCache,
            LoadingCache<Pair<String, String>, Integer> viCache) {
        this.executor = executor;
        this.ptzUtil = ptzUtil;
        this.positionCache = positionCache;
        this.velocityCache = velocityCache;
        this.vfCache = vfCache;
        this.viCache = viCache;
    }

    /**
     * Queues a patch for a camera, replacing one still waiting for it.
     */
    public void submit(String deviceId, String dataSourceId, PtzController.Patch patch) {
        Pair<String, String> key = Pair.of(deviceId, dataSourceId);
        synchronized (this) {
            pending.put(key, patch);
            if (!sending.add(key)) {
                return;
            }
        }
        executor.execute(() -> send(key));
    }

    private void send(Pair<String, String> key) {
        while (true) {
            PtzController.Patch patch;
            synchronized (this) {
                patch = pending.remove(key);
                if (patch == null) {
                    sending.remove(key);
                    return;
                }
            }
            apply(key, patch);
        }
    }

    /**
     * Position fields take precedence over velocity fields, as in the validation; focus and iris
     * velocities are applied independently. Failures are logged (and may refresh the device); the
     * request that asked for the move has already been answered.
     */
    private void apply(Pair<String, String> key, PtzController.Patch patch) {
        String deviceId = key.getLeft();
        String dataSourceId = key.getRight();
        try {
            CameraDevice cameraDevice = ptzUtil.getCameraDeviceIfAvailable(deviceId, dataSourceId);
            ImmutableSet<Capabilities> capabilities = cameraDevice.getCapabilities();

            if (capabilities.contains(Capabilities.SET_POSITION)
                    || capabilities.contains(Capabilities.SET_PAN_TILT_VELOCITY)
                    || capabilities.contains(Capabilities.SET_ZOOM_VELOCITY)) {
                if (patch.getX().isPresent() || patch.getY().isPresent() || patch.getZ().isPresent()) {
                    PTZPosition position = new PTZPosition();
                    position.setX(patch.getX().asOptional());
                    position.setY(patch.getY().asOptional());
                    position.setZ(patch.getZ().asOptional());
                    cameraDevice.getPTZController().setPosition(position);
                    positionCache.invalidate(key);
                } else if (patch.getVx().isPresent() || patch.getVy().isPresent() || patch.getVz().isPresent()) {
                    cameraDevice.getPTZController().setVelocity(patch.getVx().asOptional(),
                            patch.getVy().asOptional(), patch.getVz().asOptional());
                    velocityCache.invalidate(key);
                    // A velocity command moves the camera, so the cached position is dropped too.
                    positionCache.invalidate(key);
                }
            }

            if (patch.getVfocus().isPresent()) {
                cameraDevice.getFocusIrisController().setFocusVelocity(patch.getVfocus().get());
                vfCache.invalidate(key);
            }
            if (patch.getViris().isPresent()) {
                cameraDevice.getFocusIrisController().setIrisVelocity(patch.getViris().get());
                viCache.invalidate(key);
            }
        } catch (Exception ex) {
            LOG.debug("PTZ patch of {} on {} failed", dataSourceId, deviceId);
            ptzUtil.handleException(deviceId, "ptz camera", ex, true);
        }
    }
}
