/*
 * Adapts one stored export clip into the view model the exporter reads. Each getter delegates to
 * the clip record or to its video data source, and the audio values are optional. Download permits
 * come from a shared keyed semaphore keyed by the host of the clip's playback URI, so clips served
 * from the same host draw on the same permit count.
 */
package com.meldavik.vms.server.exports;

import com.meldavik.vms.cluster.api.KeyedSemaphore;
import com.meldavik.vms.exports.viewmodel.ExportClipViewModel;
import com.meldavik.vms.serenity.types.RenderTypeEnum;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.serialization.EnumUtil;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.ExportClipInfo;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class ClipsViewImpl implements ExportClipViewModel {

    /**
     * Shared by every instance; it turns the render-type name stored on the data source into the
     * enum, and the result is an Optional that callers must handle when it is empty.
     */
    private static EnumUtil<RenderTypeEnum> renderMapping = new EnumUtil<>(RenderTypeEnum.values());

    private ExportClipInfo clip;
    private KeyedSemaphore permitController;

    public ClipsViewImpl(ExportClipInfo clip, KeyedSemaphore permitController) {
        this.clip = clip;
        this.permitController = permitController;
    }

    @Override
    public DateTime getStartTime() {
        return clip.getStartTime();
    }

    @Override
    public DateTime getEndTime() {
        return clip.getEndTime();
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
        return clip.getPlaybackUri();
    }

    @Override
    public Optional<String> getAudioDataSourceId() {
        // The audio data source is optional, so the id is present only when the clip has an audio
        // source; otherwise the result is empty.
        return clip.getAudioDataSource().map(DataSourceInfo::getId);
    }

    @Override
    public Optional<URI> getAudioRtspEndpoint() {
        return clip.getAudioPlaybackUri();
    }

    @Override
    public Optional<RenderTypeEnum> getRenderType() {
        return renderMapping.fromName(clip.getDataSource().getRenderType());
    }

    @Override
    public Resource tryAcquirePermitToDownload(int time, TimeUnit unit) {
        // The permit key is the RTSP endpoint's host, so all clips from one host compete for the
        // same permits. java.net.URI.getHost returns null for a URI that has no host part.
        return permitController.tryAcquire(getRtspEndpoint().getHost(), time, unit);
    }
}
