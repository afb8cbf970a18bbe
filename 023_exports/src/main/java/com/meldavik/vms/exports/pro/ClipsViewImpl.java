/*
 * Adapts a stored export clip record, plus an optional audio data source, to the export clip view
 * model. Times and data-source details are read straight from the clip on each call. RTSP playback
 * URIs are built on demand for the loopback host on the given port: one for the clip's video
 * source and, only when an audio source was given, one for the audio.
 */
package com.meldavik.vms.exports.pro;

import com.meldavik.vms.exports.viewmodel.ExportClipViewModel;
import com.meldavik.vms.serenity.types.RenderTypeEnum;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.serialization.EnumUtil;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.ExportClipInfo;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.UriBuilder;

import org.joda.time.DateTime;

public class ClipsViewImpl implements ExportClipViewModel {

    /**
     * Shared by all instances; it turns the render type name stored on the data source into the
     * enum, and its Optional result is returned unchanged.
     */
    private static EnumUtil<RenderTypeEnum> renderMapping = new EnumUtil<RenderTypeEnum>(RenderTypeEnum.values());

    private ExportClipInfo clip;
    private Optional<DataSourceInfo> audioAssociation;
    private int rtspPort;

    public ClipsViewImpl(ExportClipInfo clip, DataSourceInfo audioAssociation, int rtspPort) {
        this.clip = clip;
        this.rtspPort = rtspPort;
        // A null audio source becomes an empty Optional, so both audio getters return empty rather
        // than failing.
        this.audioAssociation = Optional.ofNullable(audioAssociation);
    }

    @Override
    public DateTime getStartTime() {
        return this.clip.getStartTime();
    }

    @Override
    public DateTime getEndTime() {
        return this.clip.getEndTime();
    }

    @Override
    public String getDataSourceId() {
        return clip.getDataSource().getId();
    }

    @Override
    public Optional<String> getDataSourceName() {
        return clip.getDataSource().getName();
    }

    @Override
    public Optional<Integer> getDataSourceNumber() {
        return clip.getDataSource().getNumber();
    }

    @Override
    public URI getRtspEndpoint() {
        return UriBuilder.fromPath("/control/{data_source_id}/playback")
                .host("127.0.0.1")
                .port(this.rtspPort)
                .scheme("rtsp")
                .queryParam("start_time", this.clip.getStartTime())
                .build(this.clip.getDataSource().getId());
    }

    @Override
    public Optional<String> getAudioDataSourceId() {
        return this.audioAssociation.map(DataSourceInfo::getId);
    }

    @Override
    public Optional<URI> getAudioRtspEndpoint() {
        return this.audioAssociation.map(dataSource -> {
            // Built the same way as the video endpoint, but with the audio source id; the start
            // time still comes from the clip, so both streams begin at the same instant.
            return UriBuilder.fromPath("/control/{data_source_id}/playback")
                    .host("127.0.0.1")
                    .port(this.rtspPort)
                    .scheme("rtsp")
                    .queryParam("start_time", this.clip.getStartTime())
                    .build(dataSource.getId());
        });
    }

    @Override
    public Optional<RenderTypeEnum> getRenderType() {
        return renderMapping.fromName(this.clip.getDataSource().getRenderType());
    }

    @Override
    public Resource tryAcquirePermitToDownload(int time, TimeUnit unit) {
        // Always hands back the no-op resource, whatever the wait time, so callers never block or
        // get refused here.
        return Resource.NO_OP;
    }
}
