/*
 * Extends InterfaceConfig with recording bitrate and stream limits, audio and error-event flags, a
 * binary resource path and the OperatingMode.
 */
package com.meldavik.vms.vxs.api.config;

import com.meldavik.vms.business.api.InterfaceConfig;

import java.nio.file.Path;

public interface JudiConfiguration extends InterfaceConfig {
    int getMaxRecordingBitrate();

    int getMaxRecordingStreams();

    Boolean recordAudio();

    Path getBinaryResourceLocation();

    Boolean sendEventOnError();

    OperatingMode getOperatingMode();
}
