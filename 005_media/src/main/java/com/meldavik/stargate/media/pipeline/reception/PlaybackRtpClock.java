package com.meldavik.stargate.media.pipeline.reception;

import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.rtp.OnvifPlaybackRtpHeader;
import com.meldavik.stargate.media.rtp.RtpPacket;

import java.util.function.Consumer;

/**
 * The clock of replayed (recorded) RTP: each frame takes the recording time from the ONVIF replay
 * header extension of its first packet, and the E bit of that header becomes the END flag of the
 * frame. Packets without the extension fall back to the time reference of their buffer.
 */
public class PlaybackRtpClock implements RtpClock {

    /**
     * The profile identifier of the ONVIF replay header extension.
     */
    public static final int ONVIF_REPLAY_EXTENSION_ID = 0xABAC;

    @Override
    public Consumer<WrappedBuffer> stamper(RtpPacket packet, WrappedBuffer buf) {
        if (packet.hasExtension() && packet.extensionHeaderData() == ONVIF_REPLAY_EXTENSION_ID) {
            OnvifPlaybackRtpHeader header = OnvifPlaybackRtpHeader.decode(packet.extensionData());
            return frame -> {
                frame.setTimeReference(header.getTime());
                if (header.isEBitSet()) {
                    frame.setFlag(OnvifPlaybackRtpHeader.FrameFlags.END);
                }
            };
        }
        return RtpClock.BUFFER_TIME.stamper(packet, buf);
    }
}
