package com.meldavik.camera.driver.rtsp;

import com.meldavik.stargate.media.pipeline.Pipeline;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.Source;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.rtp.RtpPacket;

import io.netty.buffer.ByteBuf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class to receive RTP packets via an RTSP pipeline.
 */
public abstract class RtpPacketReceiver extends MediaReceiver
{
    /**
     * Receiving and decoding runs in RtpSink, and every failure from decoding or from newPacket is
     * routed to unhandledException.
     */
    private static final Logger LOG = LoggerFactory.getLogger(RtpPacketReceiver.class);

    protected final class RtpSink implements Sink
    {
        TrackInformation trackInfo;

        public RtpSink(final TrackInformation info)
        {
            this.trackInfo = info;
        }

        // This is effectively a no-op
        @Override
        public void stop()
        {
        }

        @Override
        public boolean writeBuffer(final WrappedBuffer buffer)
        {
            final ByteBuf readBuf = buffer.getBufferForRead();
            // Marks the read position so the finally block can restore it whether decoding
            // succeeds or throws.
            readBuf.markReaderIndex();
            try
            {
                newPacket(RtpPacket.decode(buffer.getBufferForRead()), trackInfo);
            }
            catch (Exception e)
            {
                // The result is true on both paths, so a packet that fails is reported the same
                // way as one that was handled.
                unhandledException(e);
                // continue dropping data and hope it gets better
                return true;
            }
            finally
            {
                readBuf.resetReaderIndex();
            }
            return true;
        }
    }

    /**
     * Attaches a {@link RtpSink} to pass received RTP packets to the
     * {@link #newPacket} method
     */
    @Override
    protected Pipeline createPipeline(final Source source, final TrackInformation trackInfo)
    {
        // The source feeds the sink directly, with no transform between them.
        return Pipeline.builder().source(source).sink(new RtpSink(trackInfo)).build();
    }

    /**
     * Sub classes must override this method to handle the new packets
     *
     * @param rtp the packet that was just received
     */
    protected abstract void newPacket(final RtpPacket rtp, final TrackInformation trackInfo);

    /**
     * Subclasses can override to alter the default behavior of logging errors.
     *
     * By default this method simply logs the exception.
     *
     * NOTE: DO NOT THROW EXCEPTIONS FROM THIS METHOD!
     */
    protected void unhandledException(final Exception e)
    {
        LOG.warn("Received unhandled exception while processing RTP packet", e);
    }

}
