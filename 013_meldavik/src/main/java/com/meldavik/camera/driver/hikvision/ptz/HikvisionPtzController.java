package com.meldavik.camera.driver.hikvision.ptz;

import com.meldavik.camera.driver.api.PTZLimits;
import com.meldavik.camera.driver.core.BasePTZController;
import com.meldavik.camera.driver.core.DriverContext;
import com.meldavik.camera.driver.hikvision.HikvisionClient;

import java.util.Objects;
import java.util.Optional;

/**
 * Continuous pan, tilt and zoom of one ISAPI PTZ channel. Speeds are the device's own -100 to
 * 100; an axis left empty stands still.
 */
public class HikvisionPtzController extends BasePTZController {
    private static final int MAX_SPEED = 100;

    private final HikvisionClient client;
    private final PTZChannel channel;

    public HikvisionPtzController(DriverContext context, HikvisionClient client, PTZChannel channel) {
        super(context);
        this.client = Objects.requireNonNull(client);
        this.channel = Objects.requireNonNull(channel);
        if (channel.getIsPanSupported().orElse(false) && channel.getIsTiltSupported().orElse(false)) {
            addSetPanTiltVelocityCapability();
        }
        if (channel.getIsZoomSupported().orElse(false)) {
            addSetZoomVelocityCapability();
        }
    }

    @Override
    public PTZLimits getVelocityLimits() {
        PTZLimits.Builder limits = PTZLimits.builder();
        if (supportsPanTiltVelocity()) {
            limits.panLimits(MAX_SPEED, -MAX_SPEED).tiltLimits(MAX_SPEED, -MAX_SPEED);
        }
        if (supportsZoomVelocity()) {
            limits.zoomLimits(MAX_SPEED, -MAX_SPEED);
        }
        return limits.build();
    }

    @Override
    public void setVelocity(Optional<Integer> panVelocity, Optional<Integer> tiltVelocity, Optional<Integer> zoomVelocity) {
        checkVelocitySupport(panVelocity, tiltVelocity, zoomVelocity);
        client.continuousMove(channel.getId(), clamp(panVelocity), clamp(tiltVelocity), clamp(zoomVelocity));
    }

    private static int clamp(Optional<Integer> speed) {
        return Math.max(-MAX_SPEED, Math.min(MAX_SPEED, speed.orElse(0)));
    }
}
