package com.meldavik.camera.driver.generic;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.core.BaseCameraDevice;
import com.meldavik.camera.driver.core.DriverContext;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.Optional;

/**
 * A camera of the generic URI driver: one video stream (RTSP track or HTTP JPEG URI) and nothing
 * else the driver can control. Its id is the id of its data source.
 */
public class GenericCameraDevice extends BaseCameraDevice {
    private final VideoDataSource dataSource;

    public GenericCameraDevice(DriverContext context, VideoDataSource dataSource) {
        super(context, 1);
        this.dataSource = Objects.requireNonNull(dataSource);
    }

    @Override
    public String getId() {
        return dataSource.getId();
    }

    @Override
    public ImmutableSet<Capabilities> getCapabilities() {
        return ImmutableSet.of();
    }

    @Override
    public ImmutableList<? extends VideoDataSource> getVideoDataSources() {
        return ImmutableList.of(dataSource);
    }

    @Override
    public ByteBuffer getSnapShot(Optional<Resolution> resolution) {
        throw new UnsupportedOperationException("A generic URI camera has no snapshot endpoint");
    }
}
