/*
 * Fans each incoming buffer out to selection sources and marks forward time jumps by sending a
 * force-new-file marker before the buffer. Callers chain further stages onto the source returned
 * by getSelectionSource, and writeBuffer tests each source's criteria in turn.
 */
package com.meldavik.vms.framestore.recording;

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

/**
 * Routing sink allows selection of buffers based on SelectionCriteria objects
 * supplied by sources requesting data through the getSelectionSource(SelectionCriteria)
 * method.  The iteration order will be the order in which getSelectionSource is 
 * called. Selection is inclusive unless an exclusive selection is made, in which case
 * no later selections will receive the buffer.
 *
 */
public class RoutingSink implements Sink
{
    /**
     * One shared buffer for all routers; each jump wraps it afresh and copies the triggering
     * buffer's metadata onto the wrapper.
     */
    public static final ByteBuf FORCE_NEW_FILE = Unpooled.buffer().writeBytes(new byte[] {6, 5, 1, 0});
	private static final Logger LOG = LoggerFactory.getLogger(RoutingSink.class);
	private static final Seconds TIME_JUMP_THRESHOLD = Seconds.seconds(2);
	private final List<SelectionSource> sources = new ArrayList<>();
	/**
	 * Starting a year ahead makes the first buffer's gap negative, so the first frame never counts
	 * as a jump.
	 */
	private DateTime lastBufTime = DateTime.now().plusYears(1);
	private String id;

	private BiConsumer<DateTime, DateTime> gapCallback;

	public RoutingSink(String id, BiConsumer<DateTime, DateTime> gapCallback)
	{
		this.id = id;
		this.gapCallback = gapCallback;
	}


	/**
	 * Interface used to provide control over selection of which buffers are delivered to sources.
	 */
	public static interface SelectionCriteria
	{
		boolean select(WrappedBuffer buf);
		
		boolean isExclusive();
	}
		

	private class SelectionSource extends AbstractSource
	{
		private SelectionCriteria criteria;
		
		SelectionSource(SelectionCriteria criteria)
		{
			this.criteria = criteria;
		}
		
		SelectionCriteria getCriteria()
		{
			return this.criteria;
		}

		public boolean writeBuffer(WrappedBuffer buf)
		{
			return pushBuffer(buf);
		}

		/**
		 * Intentionally does nothing.
		 */
		public void stop()
		{
		}
		
	}
		
	
	public Source getSelectionSource(SelectionCriteria criteria)
	{
		LOG.debug("Adding selection criteria {}", criteria);
		SelectionSource source = new SelectionSource(criteria);
		// A source added while buffers flow sees only later buffers.
		sources.add(source);
		return source;
	}

	public void stop()
	{
	}
	
	@Override
	public boolean writeBuffer(WrappedBuffer buf)
	{
        WrappedBuffer delivery = buf;
        boolean ret = false;
        WrappedBuffer forceNewFileWrappedBuffer = null;
        // Buffers without a time reference skip the jump check and leave lastBufTime unchanged.
        if (buf.getTimeReferenceOpt().isPresent())
        {
            // Whole seconds, forward only: 10:00:00 to 10:00:03 gives 3 and emits a marker,
            // 10:00:02.9 truncates to 2 and does not, and backward steps never do.
            if (Seconds.secondsBetween(lastBufTime, buf.getTimeReferenceOpt().get()).isGreaterThan(TIME_JUMP_THRESHOLD))
            {
                LOG.info("Time jump over threshold detected {} for {}", Seconds.secondsBetween(lastBufTime, buf.getTimeReferenceOpt().get()).getSeconds(), id);
                forceNewFileWrappedBuffer = WrappedBuffer.wrap(FORCE_NEW_FILE);
                forceNewFileWrappedBuffer.copyMetadata(buf);
                gapCallback.accept(lastBufTime, buf.getTimeReferenceOpt().get());
            }
            lastBufTime = buf.getTimeReferenceOpt().get();
        }

        for (SelectionSource src : sources)
        {
            // Each source reached gets the marker whatever its criteria, and its result is
            // ignored; after an exclusive match breaks the loop, later sources get neither marker
            // nor buffer.
            if (forceNewFileWrappedBuffer != null) {
                src.writeBuffer(forceNewFileWrappedBuffer);
            }

            if (src.getCriteria().select(delivery))
            {
                // Returns true if any selected source accepted the buffer.
                ret |= src.writeBuffer(delivery);
                if (src.getCriteria().isExclusive())
                {
                    break;
                }
            }
        }
        return ret;
    }
}
