package com.meldavik.vms.framestore.recording;

import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.Transform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.vms.eventing.api.Event;
import com.meldavik.vms.eventing.api.EventConsumer;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.scheduling.api.RecordActionEvent;
import com.meldavik.vms.serenity.types.RecordFramerateEnum;

import java.util.Iterator;
import java.util.Optional;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeBufferTransform implements Transform, EventConsumer {

    private static final Logger LOG = LoggerFactory.getLogger(TimeBufferTransform.class);
    private static final long DEFAULT_BUFFER_SIZE = 50000000;

    private Optional<Sink> sink;
    private Optional<DateTime> lastKeepTime = Optional.empty();
    private BlockingDeque<WrappedBuffer> bufferQueue = new LinkedBlockingDeque<>();
    private Duration delayDuration;
    private FrameActionCache frameActionCache = new FrameActionCache();
    private final long maxBufferBytes;
    private long currentBufferBytes = 0;

    private String registration;
    private EventManager eventManager;


    /**
     * Constructs a TimeBufferTransform with a default max buffer size of 50Mb
     *
     * @param bufferTime
     *            The buffer time
     * @param timeUnit
     *            The time unit of the buffer time
     */
    public TimeBufferTransform(int bufferTime, TimeUnit timeUnit) {
        this(bufferTime, timeUnit, DEFAULT_BUFFER_SIZE);
    }

    /**
     * Constructs a TimeBufferTransform with a max buffer size
     *
     * @param bufferTime
     *            The buffer time
     * @param timeUnit
     *            The time unit of the buffer time
     * @param maxBufferBytes
     *            The maximum allowed buffer size
     */
    public TimeBufferTransform(int bufferTime, TimeUnit timeUnit, long maxBufferBytes) {
        // Converts through whole seconds, so sub-second delays truncate: 1500 ms becomes 1 s, and
        // anything under one second becomes zero, releasing buffers on the next write.
        delayDuration = Duration.standardSeconds(timeUnit.toSeconds(bufferTime));
        this.maxBufferBytes = maxBufferBytes;
    }

    public void register(EventManager eventManager, String dataSourceId) {
        this.eventManager = eventManager;
        registration = eventManager.register(EventTopicEnum.INTERNAL_RECORD, this, (e) -> {
            return e instanceof RecordActionEvent && dataSourceId.equals(((RecordActionEvent) e).getDataSourceId());
        });
    }

    @Override
    public void stop() {
        if (sink.isPresent()) {
            // write out remaining buffers when stopping the service
            for (WrappedBuffer buf : bufferQueue) {
                writeBufferDownstream(buf);
            }
        }
        bufferQueue.clear();
        currentBufferBytes = 0;
        if (eventManager != null) {
            eventManager.unregister(registration);
        }
    }

    @Override
    public boolean writeBuffer(WrappedBuffer buffer) {
        // cache the current buffer
        bufferQueue.add(buffer);
        // Counts capacity, not readable bytes, so the byte cap is measured against allocated
        // buffer size.
        currentBufferBytes += buffer.getBufferForRead().capacity();
        pushDelayedBuffers(buffer);
        return true;
    }


    @Override
    public void setFlushing(boolean flush) {
        if (flush) {
            bufferQueue.clear();
            currentBufferBytes = 0;
        }
    }

    @Override
    public void setLinkOut(Sink sink) {
        this.sink = Optional.of(sink);
    }

    /**
     * Start the transform, clear out any delayed buffers
     */
    @Override
    public void start() {
        // clear out any previous delayed buffers
        bufferQueue.clear();
        currentBufferBytes = 0;
    }

    public void pushDelayedBuffers(WrappedBuffer buffer) {
        if (sink.isPresent()) {
            // get current time
            DateTime now = DateTime.now();

            WrappedBuffer queuedBuffer;

            // pull out any buffers from the queue that have existed for longer
            // than delayDuration
            while ((queuedBuffer = bufferQueue.peek()) != null) {
                Optional<DateTime> timeReferenceOpt = queuedBuffer.getTimeReferenceOpt();
                // A buffer without a time reference has no cached action and is passed through as TRASH.
                FrameAction frameAction = timeReferenceOpt.isPresent()
                        ? frameActionCache.getFrameAction(timeReferenceOpt.get(), true) : FrameAction.TRASH;
                // A buffer leaves the queue when it has no time, has aged past the delay, the
                // queue is over its byte cap, or it is already marked KEEP. Only the head is
                // tested, so release stays in arrival order.
                if (!timeReferenceOpt.isPresent() || now.minus(delayDuration).isAfter(timeReferenceOpt.get())
                        || currentBufferBytes > maxBufferBytes || frameAction == FrameAction.KEEP) {

                    // The byte count is reduced before the poll and must mirror the capacity added
                    // in writeBuffer, or the cap check drifts.
                    currentBufferBytes -= queuedBuffer.getBufferForRead().capacity();
                    // Links the released buffer's diagnostics to the buffer whose arrival
                    // triggered its release.
                    queuedBuffer.linkDiagnosticChain(buffer);
                    writeBufferDownstream(bufferQueue.poll(), frameAction);

                } else {
                    // else they aren't old enough so we are done
                    break;
                }
            }
        }
    }

    /**
     * @return the delayed buffer count
     */
    public int getDelayedBufferCount() {
        return bufferQueue.size();
    }

    private void writeBufferDownstream(WrappedBuffer wrappedBuffer, FrameAction frameAction) {
        if (sink.isPresent()) {
            wrappedBuffer.setUserData(frameAction);
            sink.get().writeBuffer(wrappedBuffer);
            // Any action other than TRASH, including KEEP_HQ, counts as kept for getLastKeepTime.
            if (frameAction != FrameAction.TRASH) {
                lastKeepTime = wrappedBuffer.getTimeReferenceOpt();
            }
        }
    }

    private void writeBufferDownstream(WrappedBuffer wrappedBuffer) {
        // Buffers with no time reference are dropped here because no frame action can be looked up
        // for them.
        if( wrappedBuffer.getTimeReferenceOpt().isPresent() ){
        FrameAction frameAction = frameActionCache.getFrameAction(wrappedBuffer.getTimeReferenceOpt().get(), true);
        writeBufferDownstream(wrappedBuffer, frameAction);
        }
    }

    @Override
    public void addEvent(EventTopicEnum topic, Event event) {

        RecordActionEvent recordEvent = (RecordActionEvent) event;
        LOG.trace("Got event {}: {}", topic, recordEvent);
        DateTime eventStartTime = recordEvent.getTime();

        // For open-ended events, move the start back so that it begins at a clean point.
        if (!recordEvent.getEndTime().isPresent()) {
            eventStartTime = getLastCleanPointTime(eventStartTime);
        }

        // Any framerate other than NORMAL maps to KEEP_HQ.
        FrameAction frameAction = recordEvent.getFramerate() == RecordFramerateEnum.NORMAL ? FrameAction.KEEP
                : FrameAction.KEEP_HQ;

        frameActionCache.addFrameAction(recordEvent.getEventId(),
                eventStartTime,
                recordEvent.getEndTime(),
                frameAction);
    }

    protected DateTime getLastCleanPointTime(DateTime dateTime) {
        // walking backwards through the delay buffer list
        Iterator<WrappedBuffer> it = bufferQueue.descendingIterator();
        DateTime lastCleanPoint = dateTime;
        while (it.hasNext()) {
            WrappedBuffer buffer = it.next();
            if (buffer.getIsCleanPoint().orElse(Boolean.FALSE)) {
                DateTime bufferTime = buffer.getTimeReferenceOpt().orElse(null);
                if (bufferTime == null) {
                    // no buffer time so it is unusable - skip to the next frame
                    continue;
                } else if (bufferTime.isBefore(dateTime) || bufferTime.isEqual(dateTime)) {
                    // if the time is before or equal to our given date time
                    // this is our last clean point
                    return bufferTime;
                }
                // Remembers the earliest clean point seen after the given time, used when no clean
                // point precedes it. With clean points at 10 s and 12 s and a start of 9 s, 10 s
                // is returned.
                lastCleanPoint = bufferTime;
            }
        }
        // Returns the given time unchanged when the queue holds no usable clean point.
        return lastCleanPoint;
    }

    /**
     * @return the time reference of the last buffer written downstream that was not trashed
     */
    public Optional<DateTime> getLastKeepTime() {
        return lastKeepTime;
    }

    /**
     * @return True if actively recording, false otherwise
     */
    public boolean isRecording() {
        // Passes false where buffer lookups pass true.
        return frameActionCache.getFrameAction(DateTime.now(), false) != FrameAction.TRASH;
    }
}
