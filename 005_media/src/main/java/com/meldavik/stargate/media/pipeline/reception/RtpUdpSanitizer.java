package com.meldavik.stargate.media.pipeline.reception;

import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.rtp.RtpPacket;
import com.meldavik.stargate.media.rtp.SequenceNumber;

import java.util.Comparator;
import java.util.PriorityQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The purpose of this class is to sanitize UDP streams produced by media
 * sources (cams or recording servers).
 * Packets carrying an RTP sequence number that has already been seen are dropped,
 * so that each sequence number is passed on only once.
 * The remaining packets are held in a reordering buffer and pushed on in sequence order,
 * which puts slightly out-of-order packets back in order.
 */
public class RtpUdpSanitizer extends AbstractTransform {
    private static final Logger LOG = LoggerFactory.getLogger(RtpUdpSanitizer.class);
    private Cache<Integer, Boolean> sequenceCache;
    protected PriorityQueue<WrappedBuffer> reorderQueue;
    private int reorderBufferSize;

    /**
     * Orders buffers by the sequence number stored as user data in writeBuffer, so every queued
     * buffer must carry it; SequenceNumber.compare decides how wrapped numbers order.
     */
    private static class SequenceComparator implements Comparator<WrappedBuffer> {
        @Override
        public int compare(WrappedBuffer a, WrappedBuffer b) {
            Integer seqA = (Integer)a.getUserData().get();
            Integer seqB = (Integer)b.getUserData().get();
            return SequenceNumber.compare(seqA, seqB);
        }
    }
    
    /**
     * Create a new Sanitizer, with the specified reordering buffer.
     * @param reorderBufferSize The size of the reordering buffer. Must be greater than 0.
     *   Increase the size to allow for more reordering.
     * @param sequenceCacheSize The size of the sequence cache. Must be greater than 0.
     */
    public RtpUdpSanitizer(int reorderBufferSize, int sequenceCacheSize) {
        Preconditions.checkArgument(reorderBufferSize > 0);
        Preconditions.checkArgument(sequenceCacheSize > 0);
        this.reorderBufferSize = reorderBufferSize;
        // The queue holds at most reorderBufferSize buffers after each write; the capacity given
        // here is only the initial size.
        this.reorderQueue = new PriorityQueue<>(reorderBufferSize, new SequenceComparator());
        // Only the most recent sequenceCacheSize numbers are remembered, so a duplicate arriving
        // after more distinct numbers than that have been seen is passed on again.
        this.sequenceCache = CacheBuilder.newBuilder().maximumSize(sequenceCacheSize).build();
    }
    
    @Override
    public boolean writeBuffer(WrappedBuffer buf) {
        // Decodes from a slice so the buffer's own reader index stays where it was for the next
        // stage.
        RtpPacket pkt = RtpPacket.decode(buf.getBufferForRead().slice());
        if (sequenceCache.getIfPresent(pkt.sequenceNumber()) == null) {
            buf.setUserData(pkt.sequenceNumber());
            sequenceCache.put(pkt.sequenceNumber(), Boolean.TRUE);
            reorderQueue.add(buf);
        } else {
            // drop with no push
            LOG.trace("Dropping packet with duplicated sequence {}", pkt.sequenceNumber());
            return false;
        }
        // The packet just added is released only once more than reorderBufferSize packets wait, so
        // each packet waits for at least that many later ones.
        pushDelayedBuffers();
        return true;
    }
    
    private void pushDelayedBuffers() {
        // Pops the lowest sequence number first; with a size of 0 this drains the whole queue.
        while(reorderQueue.size() > reorderBufferSize) {
            pushBuffer(reorderQueue.poll());
        }
    }

    @Override
    public void stop() {
        setFlushing(true);
    }

    @Override
    public void setFlushing(boolean flush) {
        LOG.debug("Flushing reorder buffer");
        // Drops the limit to 0 for one drain so every held buffer is pushed, then restores it so
        // later writes reorder as before.
        int tmp = reorderBufferSize;
        reorderBufferSize = 0;
        pushDelayedBuffers();
        reorderBufferSize = tmp;
        super.setFlushing(flush);
    }
    
}
