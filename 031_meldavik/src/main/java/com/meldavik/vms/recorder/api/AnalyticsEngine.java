package com.meldavik.vms.recorder.api;

import com.meldavik.stargate.media.transcode.transcoders.Overlay;
import com.meldavik.vms.recorder.api.types.RecorderClip;
import com.meldavik.vms.serenity.types.NewPixelSearch;
import com.meldavik.vms.util.collections.PagingCollection;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;

/**
 * The recorder's video analytics: motion recorded beside the video, searched afterwards.
 */
public interface AnalyticsEngine {

    /**
     * The clips of the data source where motion was found in the searched area.
     */
    PagingCollection<RecorderClip> getPixelSearchClips(DataSourceInfo dataSource, NewPixelSearch newSearch);

    /**
     * An overlay that draws the data source's live motion over its video.
     */
    Overlay getMotionOverlay(String dataSourceId);
}
