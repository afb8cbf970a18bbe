/*
 * Fans out the buffers at the end of one track's pipeline to several selection sources, each
 * feeding its own sink, and watches time references for forward jumps. Sources are asked in
 * registration order, and an exclusive criterion that selects hides the buffer from later sources.
 * On a jump, every source first receives a marker buffer with the new buffer's metadata, and the
 * gap callback gets the old and new times.
 */
package com.meldavik.vms.framestore.recording;

import com.google.common.net.MediaType;
import com.meldavik.stargate.media.pipeline.AbstractSource;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.Source;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoutingSink implements Sink {
    /**
     * Fixed marker buffer, wrapped anew on each time jump and sent to every selection source ahead
     * of the buffer after the jump.
     */
    public static final ByteBuf FORCE_NEW_FILE = Unpooled.buffer().writeBytes(new byte[] { 0x6, 0x5, 0x1, 0x0 });
    private static final Logger LOG = LoggerFactory.getLogger(RoutingSink.class);

    private static final Seconds TIME_JUMP_THRESHOLD = Seconds.seconds(5);

    private final List<SelectionSource> sources = new ArrayList<>();
    /**
     * A year ahead, so the first buffer gives a negative difference and never counts as a jump.
     */
    private DateTime lastBufTime = DateTime.now().plusYears(1);
    private String id;
    private BiConsumer<DateTime, DateTime> gapCallback;
    private boolean ignoreGaps;
    public RoutingSink(String id, BiConsumer<DateTime, DateTime> gapCallback, MediaType type) {
        this.id = id;
        // Metadata (application) streams skip jump detection and never update lastBufTime.
        ignoreGaps = type.is(MediaType.ANY_APPLICATION_TYPE);

        this.gapCallback = gapCallback;
    }
    public interface SelectionCriteria {
        boolean select(WrappedBuffer buf);
        boolean isExclusive();
    }

    private class SelectionSource extends AbstractSource {
        private SelectionCriteria criteria;

        SelectionSource(SelectionCriteria criteria) {
            this.criteria = criteria;
        }

        SelectionCriteria getCriteria() {
            return criteria;
        }


        @Override
        public void stop() {
            //no-op
        }

        /**
         * Hands the buffer to whatever sink is attached downstream of this source.
         */
        public boolean writeBuffer(WrappedBuffer buf) {
            return pushBuffer(buf);
        }
    }

    /**
     * Routing order follows the order of these calls.
     */
    public Source getSelectionSource(SelectionCriteria criteria) {
        LOG.debug("Adding selection criteria {}", criteria);
        SelectionSource source = new SelectionSource(criteria);
        sources.add(source);
        return source;
    }

    @Override
    public void stop() {
        // no-op
    }

    @Override
    public boolean writeBuffer(WrappedBuffer buf) {
        WrappedBuffer delivery = buf;
        boolean ret = false;
        WrappedBuffer forceNewFileWrappedBuffer = null;
        if (!ignoreGaps && buf.getTimeReferenceOpt().isPresent()) {

            // secondsBetween truncates to whole seconds and only forward steps count: 12:00:00 to
            // 12:00:06 is a jump, to 12:00:05.9 is not, nor is any step backwards.
            if (Seconds.secondsBetween(lastBufTime, buf.getTimeReferenceOpt().get()).isGreaterThan(TIME_JUMP_THRESHOLD)) {
                LOG.info("Time jump over threshold detected {} for {}", Seconds.secondsBetween(lastBufTime, buf.getTimeReferenceOpt().get()).getSeconds(), id);
                forceNewFileWrappedBuffer = WrappedBuffer.wrap(FORCE_NEW_FILE); // force new file on time jump
                forceNewFileWrappedBuffer.copyMetadata(buf);
                gapCallback.accept(lastBufTime, buf.getTimeReferenceOpt().get());
            }
            lastBufTime = buf.getTimeReferenceOpt().get();
       }

        boolean exclusiveTaken = false;
        for (SelectionSource src : sources) {
            // force new file on every selection source
            if (forceNewFileWrappedBuffer != null) {
                src.writeBuffer(forceNewFileWrappedBuffer);
            }
            if (!exclusiveTaken && src.getCriteria().select(delivery)) {
                // The result is true if any source given the real buffer accepted it; marker
                // writes do not affect it.
                ret |= src.writeBuffer(delivery);
                if (src.getCriteria().isExclusive()) {
                    exclusiveTaken = true;
                }
            }

        }
        return ret;
    }
}
