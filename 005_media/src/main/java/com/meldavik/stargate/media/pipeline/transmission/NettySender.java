/*
 * Frames each buffer as an interleaved packet (a '$' marker byte, the channel number, a two-byte
 * length and then the payload) and writes it to a Netty channel. The calling thread blocks until
 * that write completes.
 */
package com.meldavik.stargate.media.pipeline.transmission;

import com.google.common.base.Throwables;
import com.meldavik.stargate.media.pipeline.PipelineException;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;

public class NettySender implements Sink {
    private static final byte ASCII_DOLLAR_SIGN = 0x24;
    private final Channel channel;
    private final byte channelNumber;

    public NettySender(Channel channel, int channelNumber) {
        this.channel = channel;
        // The cast keeps only the low 8 bits, so a channel number of 257 is sent as 1.
        this.channelNumber = (byte) channelNumber;
    }

    @Override
    public boolean writeBuffer(WrappedBuffer buf) {
        if (!channel.isActive()) {
            throw new PipelineException(PipelineException.Severity.DEBUG, "Interleaved channel is not active");
        }
        ByteBuf buffer = Unpooled.buffer();
        buffer.writeByte(ASCII_DOLLAR_SIGN);
        buffer.writeByte(channelNumber);
        // The length field is two bytes, big-endian, and it counts only the readable bytes of the
        // payload.
        buffer.writeShort(buf.getBufferForRead().readableBytes());
        buffer.writeBytes(buf.getBufferForRead());
        try {
            // await waits for the write to finish but does not check whether it succeeded.
            channel.writeAndFlush(buffer).await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing the exception unchecked.
            Thread.currentThread().interrupt();
            throw Throwables.propagate(e);
        }
        return true;
    }

    @Override
    public void stop() {

    }
}
