/*
 * Describes one clip to export: its start and end times, a video source with an RTSP endpoint, an
 * optional audio source and render type, and a way to request a download permit.
 */
package com.meldavik.vms.exports.viewmodel;

import com.meldavik.vms.serenity.types.RenderTypeEnum;
import com.meldavik.vms.util.Resource;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public interface ExportClipViewModel {

    DateTime getStartTime();

    DateTime getEndTime();

    String getDataSourceId();

    Optional<String> getDataSourceName();

    Optional<Integer> getDataSourceNumber();

    URI getRtspEndpoint();

    Resource tryAcquirePermitToDownload(int timeout, TimeUnit timeoutUnit);

    /**
     * Audio source and endpoint are both Optional, so a clip can be video only.
     */
    Optional<String> getAudioDataSourceId();

    Optional<URI> getAudioRtspEndpoint();

    Optional<RenderTypeEnum> getRenderType();
}
