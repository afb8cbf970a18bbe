package com.meldavik.camera.driver.api;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Optional;

/**
 * One camera (one video channel) of a device: its video streams, and its PTZ and focus/iris
 * controls when getCapabilities lists them.
 */
public interface CameraDevice {

    /**
     * Id of the camera, unique and stable on its device (the data source ddid).
     */
    String getId();

    String getFriendlyName();

    boolean isOnline();

    ImmutableSet<Capabilities> getCapabilities();

    /**
     * The camera's streams, the primary one first.
     */
    ImmutableList<? extends VideoDataSource> getVideoDataSources();

    /**
     * Only for a camera whose capabilities include PTZ operations.
     */
    default PTZController getPTZController() {
        throw new UnsupportedOperationException("Camera has no PTZ control");
    }

    /**
     * Only for a camera whose capabilities include focus or iris operations.
     */
    default FocusIrisController getFocusIrisController() {
        throw new UnsupportedOperationException("Camera has no focus or iris control");
    }

    /**
     * A JPEG image of what the camera sees, at the resolution asked when the camera can.
     */
    ByteBuffer getSnapShot(Optional<Resolution> resolution);

    /**
     * Settings of each stream, keyed by stream id.
     */
    ImmutableMap<String, VideoStreamSettings> getStreamSettings();

    /**
     * Changes settings of streams, keyed by stream id.
     */
    void setStreamSettings(ImmutableListMultimap<String, DeviceSetting> settingsMap);

    /**
     * Id the camera had in the older system, for cameras that had one.
     */
    default Optional<String> getMeldavikLegacyId() {
        return Optional.empty();
    }

    default Settings getSettings() {
        throw new UnsupportedOperationException("Driver does not support this operatation ");
    }

    default void setSettings(Settings settings) {
        throw new UnsupportedOperationException("Driver does not support this operatation ");
    }

    /**
     * Resolutions the camera offers for its primary or secondary stream in the given encoding.
     */
    default List<Resolution> getAvailableResolutions(boolean isPrimary, String encoding) {
        throw new UnsupportedOperationException("Driver does not support this operatation ");
    }

    /**
     * The object-in-zone detection zones configured on the camera; empty for a camera without
     * advanced analytics.
     */
    default Optional<AdvancedAnalyticZones> getAdvancedAnalyticZones() {
        return Optional.empty();
    }

    default void setAdvancedAnalyticZones(AdvancedAnalyticZones advancedAnalyticZones) {
        throw new UnsupportedOperationException("Driver does not support this operatation ");
    }
}
