package com.meldavik.stargate.media.pipeline.reception;

import java.util.Optional;
import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class just observes a processing stream and rejects any item whose time reference
 * lies before the start time or past the end time.
 * Items without a time reference are passed on.
 */
public class TimeFilter extends AbstractTransform {

    private static final Logger LOG = LoggerFactory.getLogger(TimeFilter.class);
    /**
     * The optional start time.
     */
    private Optional<DateTime> startTimeOpt;
    /**
     * The optional end time.
     */
    private Optional<DateTime> endTimeOpt;
    /**
     * True if any packets have been discarded.
     */
    private boolean discarded = false;

    /**
     * Constructor.
     *
     * @param startTimeOpt Optional start time.
     * @param endTimeOpt   Optional end time.
     */
    public TimeFilter(final Optional<DateTime> startTimeOpt, final Optional<DateTime> endTimeOpt) {
        this.startTimeOpt = startTimeOpt;
        this.endTimeOpt = endTimeOpt;
    }

    @Override
    public boolean writeBuffer(WrappedBuffer buf) {
        if (buf.getTimeReferenceOpt().isPresent()) {
            DateTime timeReference = buf.getTimeReferenceOpt().get();
            // Both bounds are inclusive: a time equal to the start or end time is kept. An absent
            // bound does not limit that side.
            if (endTimeOpt.isPresent() && endTimeOpt.get().isBefore(timeReference) || startTimeOpt.isPresent()
                    && startTimeOpt.get().isAfter(timeReference)) {
                LOG.debug("Filtering out time {} for session {}", timeReference, buf.getId());
                // we are outside the requested time range...
                discarded = true;
                return false;
            }
        }
        // Buffers without a time reference are always pushed.
        return pushBuffer(buf);
    }

    /**
     * Replaces both bounds, e.g. for a new play range; buffers already passed are not checked
     * again.
     */
    public void setStartAndEndTimes(final Optional<DateTime> startTimeOpt, final Optional<DateTime> endTimeOpt) {
        this.startTimeOpt = startTimeOpt;
        this.endTimeOpt = endTimeOpt;
    }

    public boolean hasDiscarded() {
        return discarded;
    }
}
