package com.meldavik.vms.driver.management;

import com.meldavik.stargate.media.pipeline.AbstractSource;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.Source;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Splits the buffers of a camera source by track: a buffer goes on through the channel adapter of
 * the track its channel number names (tracks are numbered from 1). Buffers of a track no adapter
 * was taken for are dropped.
 */
class TrackDemuxer implements Sink {

    private final Map<Integer, ChannelAdapter> channels = new ConcurrentHashMap<>();

    /**
     * The source carrying the buffers of one track; asking twice for a track gives the same source.
     */
    public Source getChannelAdapter(int track) {
        return channels.computeIfAbsent(track, t -> new ChannelAdapter());
    }

    @Override
    public boolean writeBuffer(WrappedBuffer buf) {
        ChannelAdapter adapter = channels.get((int) buf.getChannel());
        return adapter != null && adapter.forward(buf);
    }

    /**
     * Buffers written after this are dropped; an adapter passes them on again once started anew.
     */
    @Override
    public void stop() {
        channels.values().forEach(adapter -> adapter.setFlushing(true));
    }

    private static class ChannelAdapter extends AbstractSource {
        boolean forward(WrappedBuffer buf) {
            return pushBuffer(buf);
        }
    }
}
