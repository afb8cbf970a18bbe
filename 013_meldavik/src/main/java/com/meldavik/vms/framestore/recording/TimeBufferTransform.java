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
import com.meldavik.vms.util.DateTimeUtil;

import java.util.Iterator;
import java.util.Optional;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds incoming buffers for a delay window so that record events arriving late can still mark
 * earlier frames for keeping. Buffers leave in arrival order, each tagged with its FrameAction as
 * user data.
 */
public class TimeBufferTransform implements Transform, EventConsumer {

    private static final Logger LOG = LoggerFactory.getLogger(TimeBufferTransform.class);

    /**
     * Default maximum number of bytes held in the buffer queue.
     */
    private static final long DEFAULT_BUFFER_SIZE = 50_000_000L;

    private Optional<Sink> sink;

    /**
     * Written only when a non-TRASH frame goes downstream; firstKeepTime is set once and never
     * reset, even by start or stop.
     */
    private AtomicReference<DateTime> lastKeepTime = new AtomicReference<>();
    private AtomicReference<DateTime> firstKeepTime = new AtomicReference<>();

    private BlockingDeque<WrappedBuffer> bufferQueue = new LinkedBlockingDeque<>();

    private Duration delayDuration;

    private FrameActionCache frameActionCache = new FrameActionCache();
    private final long maxBufferBytes;
    private long currentBufferBytes = 0;
    private String registration;
    private EventManager eventManager;
    private boolean hasReceivedData = false;

    public TimeBufferTransform(final int bufferTime, final TimeUnit timeUnit) {
        this(bufferTime, timeUnit, DEFAULT_BUFFER_SIZE);
    }

    public TimeBufferTransform(final int bufferTime, final TimeUnit timeUnit, final long maxBufferBytes) {
        // The delay is truncated to whole seconds, so 1500 ms gives a 1 second delay and anything
        // under one second gives zero.
        this.delayDuration = Duration.standardSeconds(timeUnit.toSeconds(bufferTime));
        this.maxBufferBytes = maxBufferBytes;
    }

    public void register(EventManager eventManager, String dataSourceId) {
        this.eventManager = eventManager;
        // Only RecordActionEvents for this data source reach addEvent, which relies on this filter
        // for its unchecked cast.
        this.registration = eventManager.register(EventTopicEnum.INTERNAL_RECORD, this,
                e -> e instanceof RecordActionEvent && dataSourceId.equals(((RecordActionEvent) e).getDataSourceId()));
    }

    @Override
    public void stop() {
        // Write out the remaining queued frames so that we get a clean shutdown.
        if (sink.isPresent()) {
            // The drain uses the overload that looks up the frame action, so queued buffers
            // without a time reference are dropped here.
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

    /*
     * (non-Javadoc)
     *
     * @see com.meldavik.stargate.media.pipeline.Sink#writeBuffer(com.meldavik. stargate.media.pipeline.WrappedBuffer)
     */
    @Override
    public boolean writeBuffer(WrappedBuffer buffer) {
        // first put the buffer into the queue
        bufferQueue.add(buffer);

        // Byte accounting uses buffer capacity, not the readable length, and the same measure must
        // be subtracted when a buffer leaves.
        currentBufferBytes += buffer.getBufferForRead().capacity();

        // now we need to see which queued buffers to push downstream
        pushDelayedBuffers(buffer);

        // Set only after the push loop, so a call that throws while pushing leaves it unchanged.
        hasReceivedData = true;

        return true;
    }

    @Override
    public void setFlushing(boolean flush) {
        if (flush) {
            // Discards queued frames without sending them downstream, unlike stop.
            bufferQueue.clear();
            currentBufferBytes = 0;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.meldavik.stargate.media.pipeline.Transform#setLinkOut(com.meldavik. stargate.media.pipeline.Sink)
     */
    @Override
    public void setLinkOut(Sink nextSink) {
        this.sink = Optional.of(nextSink);
    }

    @Override
    public void start() {
        bufferQueue.clear();
        currentBufferBytes = 0;
    }

    /**
     * Checks the head of the queue and pushes buffers downstream if the delay time has been elapsed.
     */
    public void pushDelayedBuffers(WrappedBuffer buffer) {

        DateTime now = DateTime.now();

        WrappedBuffer queuedBuffer;
        // Stops at the first buffer that may wait, so later buffers never overtake the head even
        // if they are already marked for keep.
        while ((queuedBuffer = bufferQueue.peek()) != null) {

            Optional<DateTime> timeReferenceOpt = queuedBuffer.getTimeReferenceOpt();
            // check to see if the frame keep action is or has been cached
            FrameAction frameAction = timeReferenceOpt.isPresent()
                    ? frameActionCache.getFrameAction(timeReferenceOpt.get(), true)
                    : FrameAction.TRASH;

            // check each condition to flush the buffer
            // 1) when the buffer queue has exceed the maximum bytes
            // 2) when the buffer has been delayed for the max delay
            // 3) when the time for a buffer is cached and set to keep in downstream
            if (!isFrameMarkedForKeep(frameAction, queuedBuffer.getIsCleanPoint().orElse(true))
                    && !isMaximumDelayExceeded(now, timeReferenceOpt) && !isMaximumBufferSizeExceeded()) {
                // The head is held only when it is not marked for keep, is still within the delay
                // and the queue is within its byte limit.
                return;
            }

            // Subtract before polling so the size check for the next head sees the reduced total.
            currentBufferBytes = currentBufferBytes - queuedBuffer.getBufferForRead().capacity();
            queuedBuffer.linkDiagnosticChain(buffer);
            writeBufferDownstream(bufferQueue.poll(), frameAction);
        }
    }

    /**
     * @param frameAction to check keep, trash
     * @param isCleanPoint to check when FrameAction == KEEP HQ
     * @return if the Framaction should be kept
     */
    private boolean isFrameMarkedForKeep(FrameAction frameAction, boolean isCleanPoint) {
        // A KEEP_HQ frame is kept only at a clean point; a buffer with no clean-point flag counts
        // as one.
        return frameAction == FrameAction.KEEP || (frameAction == FrameAction.KEEP_HQ && isCleanPoint);
    }

    private boolean isMaximumBufferSizeExceeded() {
        // Strictly greater, so a queue holding exactly maxBufferBytes is not forced out.
        return currentBufferBytes > maxBufferBytes;
    }

    private boolean isMaximumDelayExceeded(DateTime now, Optional<DateTime> timeReferenceOpt) {
        // A buffer with no time reference counts as overdue. With a 10 s delay, a frame stamped
        // 12:00:00 leaves once now is after 12:00:10.
        return !timeReferenceOpt.isPresent() || now.minus(delayDuration).isAfter(timeReferenceOpt.get());
    }

    public int getDelayedBufferCount() {
        return bufferQueue.size();
    }

    /**
     * Writes a buffer out to the next sink. This should be the only place that ever writes buffers downstream
     *
     * @param wrappedBuffer
     */
    private void writeBufferDownstream(WrappedBuffer wrappedBuffer, FrameAction frameAction) {
        if (sink.isPresent()) {
            wrappedBuffer.setUserData(frameAction);
            sink.get().writeBuffer(wrappedBuffer);

            if (frameAction != FrameAction.TRASH) {
                // A kept frame without a time reference sets lastKeepTime to null, so
                // getLastKeepTime can go back to empty.
                DateTime time = wrappedBuffer.getTimeReferenceOpt().orElse(null);
                lastKeepTime.set(time);
                firstKeepTime.compareAndSet(null, time);
            }
        }
    }

    /**
     * Writes a buffer out to the next sink. This should be the only place that ever writes buffers downstream.
     *
     * This version always looks up the frame action for the buffer. It should not be used for normal processing, only
     * when draining the buffer.
     *
     * @param wrappedBuffer
     */
    private void writeBufferDownstream(WrappedBuffer wrappedBuffer) {
        if (wrappedBuffer.getTimeReferenceOpt().isPresent()) {
            FrameAction frameAction = frameActionCache
                    .getFrameAction(
                            wrappedBuffer.getTimeReferenceOpt().get(), true);
            writeBufferDownstream(wrappedBuffer, frameAction);
        }
    }

    @Override
    public void addEvent(EventTopicEnum topic, Event event) {
        RecordActionEvent recordEvent = (RecordActionEvent) event;

        LOG.trace("Got event {}: {}", topic, recordEvent);

        DateTime eventStartTime = recordEvent.getTime();

        // Only open-ended events move their start back to a clean point; events with an end time
        // keep their exact start.
        if (!recordEvent.getEndTime().isPresent()) {
            // we need to make sure we always keep the frames for recording starting at the last clean point
            // otherwise, we might not have the intra frame frame that we need to saved data;
            eventStartTime = getLastCleanPointTime(eventStartTime);
        }

        FrameAction frameAction = recordEvent.getFramerate() == RecordFramerateEnum.NORMAL
                ? FrameAction.KEEP
                : FrameAction.KEEP_HQ;

        frameActionCache.addFrameAction(recordEvent.getEventId(), eventStartTime, recordEvent.getEndTime(),
                frameAction);
    }

    /**
     * Iterates through the buffer queue from newest to oldest and returns the timestamp of the latest clean point at or
     * before the given dateTime. If there is none, the earliest clean point after the given dateTime is returned, or the
     * given dateTime itself if the queue holds no clean point with a timestamp.
     *
     * @param dateTime the dateTime for which to find the last clean point.
     * @return the DateTime for the last clean point before the given dateTime.
     */
    protected DateTime getLastCleanPointTime(DateTime dateTime) {
        // Walks from newest to oldest; each clean point after dateTime replaces the result, so the
        // one kept is the earliest such point.
        Iterator<WrappedBuffer> it = bufferQueue.descendingIterator(); // Queue contains most recent data last.

        // Set the given dateTime as the default result; If all else fails, this will become the Record Event's Start
        // Time in the caching logic later.
        DateTime lastCleanPoint = dateTime;

        while (it.hasNext()) {
            WrappedBuffer buffer = it.next();

            if (buffer.getIsCleanPoint().orElse(Boolean.FALSE)) {
                DateTime bufferTime = buffer.getTimeReferenceOpt().orElse(null);

                if (bufferTime == null) {
                    continue;
                }
                else if (bufferTime.isBefore(dateTime) || bufferTime.isEqual(dateTime)) {
                    // The first match walking backwards is the latest clean point at or before
                    // dateTime.
                    return bufferTime;
                }

                lastCleanPoint = bufferTime;
            }
        }
        return lastCleanPoint;
    }

    /**
     * @return the last time a frame was saved
     */
    public Optional<DateTime> getLastKeepTime() {
        return Optional.ofNullable(lastKeepTime.get());
    }

    /**
     * @return the first time a frame has been saved
     */
    public Optional<DateTime> getFirstKeepTime() {
        return Optional.ofNullable(firstKeepTime.get());
    }

    /**
     * @return if the buffer could recording right now
     */
    public boolean isRecording() {
        // Passes false, unlike the buffer paths, so this check uses the cache in a different mode
        // from frame processing.
        FrameAction action = frameActionCache.getFrameAction(DateTime.now(), false);
        return action != FrameAction.TRASH;
    }

    /**
     * @return if a buffer has been received from the upstream link
     */
    public boolean hasReceivedData() {
        return hasReceivedData;
    }

    /**
     * Marks every frame to be kept, without an end time.
     */
    public void keepAll() {
        // Starts at DateTimeUtil.ZERO with no end time, so every frame from then on maps to KEEP;
        // -1 is the event id.
        frameActionCache.addFrameAction(-1L, DateTimeUtil.ZERO, Optional.empty(), FrameAction.KEEP);
    }
}
