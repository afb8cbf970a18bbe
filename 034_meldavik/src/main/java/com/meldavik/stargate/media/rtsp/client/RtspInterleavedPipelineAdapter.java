/*
 * Routes interleaved media buffers arriving on an RTSP channel to per-channel sources. A caller
 * registers a source for each interleaved channel number with getChannelAdapter. channelRead0 then
 * stamps each buffer with the session id, if one is set, and pushes it into the matching source;
 * buffers for unregistered channels are dropped.
 */
package com.meldavik.stargate.media.rtsp.client;

import com.meldavik.stargate.media.pipeline.AbstractSource;
import com.meldavik.stargate.media.pipeline.Source;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sharable, because RtspClient adds this same instance to the pipeline of each channel it builds.
 */
@ChannelHandler.Sharable
public class RtspInterleavedPipelineAdapter extends
        SimpleChannelInboundHandler<WrappedBuffer> {
    private static final Logger LOG = LoggerFactory.getLogger(RtspInterleavedPipelineAdapter.class);

    static class AdapterInternal extends AbstractSource {
        void writeBuffer(WrappedBuffer buf) {
            pushBuffer(buf);
        }
    }

    private Optional<String> sessionId = Optional.empty();

    /**
     * Plain map keyed by interleaved channel number; registering a number again replaces the
     * earlier source.
     */
    private final Map<Integer, AdapterInternal> channels = new HashMap<>();

    public RtspInterleavedPipelineAdapter() {
    }

    public Source getChannelAdapter(int channel) {
        LOG.debug("Setting up channel adapter for {}", channel);
        AdapterInternal channelAdapter = new AdapterInternal();
        channels.put(channel, channelAdapter);
        return channelAdapter;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = Optional.of(sessionId);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx,
                                WrappedBuffer msg) throws Exception {
        // Boxed, so the key compares equal to the Integer keys stored by getChannelAdapter.
        Integer channel = (int) msg.getChannel();
        if (channels.containsKey(channel)) {
            try {
                if (sessionId.isPresent()) {
                    msg.setId(sessionId.get());
                }
                channels.get(channel).writeBuffer(msg);
            } catch (RuntimeException e) {
                LOG.warn("Error while processing interleaved data!", e);
                // Only the failing source is set to flushing, and later buffers for that channel
                // are still routed to it.
                channels.get(channel).setFlushing(true);
                LOG.warn("Flushing remaining data");
            }
        } else {
            LOG.debug("No such channel! {}", channel);
        }

    }
}
