/*
 * Turns the per-buffer motion flag of a media pipeline into motion start and stop events for one
 * data source. A buffer counts as motion unless it carries FrameAction.TRASH, and its time
 * reference drives a three-state machine. INACTIVE goes to ACTIVE on motion and emits
 * ANALYTIC_MOTION, and ACTIVE goes to DWELL on the first buffer without motion. DWELL returns to
 * ACTIVE on motion, or goes to INACTIVE with an ANALYTIC_NO_MOTION event once the quiet spell
 * exceeds five seconds. Each buffer is then handed to pushBuffer whatever the state.
 */
package com.meldavik.vms.analytics;

import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.vms.eventing.api.EventConsumer;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.SerenityEvent;
import com.meldavik.vms.framestore.recording.FrameAction;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventGeneratorTransform extends AbstractTransform {

    private static final Logger LOG = LoggerFactory.getLogger(EventGeneratorTransform.class);
    private static final Duration DWELL_TIME = Duration.standardSeconds(5);

    private EventConsumer eventConsumer;
    private State state = State.INACTIVE;
    /**
     * Time of the first buffer without motion; set when entering DWELL and read only while in
     * DWELL.
     */
    private DateTime firstNoMotion;
    private String dataSourceId;
    private String deviceId;

    public EventGeneratorTransform(EventConsumer eventConsumer, String dataSourceId, String deviceId) {
        this.eventConsumer = eventConsumer;
        this.dataSourceId = dataSourceId;
        this.deviceId = deviceId;
    }

    private enum State {
        ACTIVE, INACTIVE, DWELL
    }

    @Override
    public boolean writeBuffer(WrappedBuffer buf) {

        boolean hasMotion = !buf.hasFlag(FrameAction.TRASH);
        DateTime streamTime = buf.getTimeReferenceOpt().get();

        switch (state) {
        case ACTIVE: {
            whenActive(hasMotion, streamTime);
            break;
        }

        case DWELL: {
            whenDwell(hasMotion, streamTime);
            break;
        }

        // INACTIVE, the initial state, is handled by this default branch.
        default: {
            whenInactive(hasMotion, streamTime);
        }
        }

        // The state is updated before forwarding, and pushBuffer's result is returned as is.
        return pushBuffer(buf);
    }

    private void whenInactive(boolean hasMotion, DateTime streamTime) {
        if (hasMotion) {
            LOG.trace("Inactive to active for {} at {}", dataSourceId, streamTime);
            state = State.ACTIVE;
            eventConsumer.addEvent(EventTopicEnum.INTERNAL_SERENITY, SerenityEvent.builder()
                                   .situation(InternalSituationTypeEnum.ANALYTIC_MOTION)
                                   .time(streamTime)
                                   .addProperties(EventPropertyKey.DATA_SOURCE_ID, dataSourceId)
                                   .sourceDeviceId(deviceId)
                                   .build());
        }
    }

    private void whenDwell(boolean hasMotion, DateTime streamTime) {
        if (hasMotion) {
            LOG.trace("Dwell to active for {} at {}", dataSourceId, streamTime);
            // Going back from DWELL to ACTIVE emits no event, so a quiet gap of up to five seconds
            // does not split one motion period in two.
            state = State.ACTIVE;
        } else if (new Duration(firstNoMotion, streamTime).isLongerThan(DWELL_TIME)) {
            // isLongerThan is strict: with firstNoMotion at 12:00:00, a buffer at 12:00:05 keeps
            // DWELL and one at 12:00:05.001 ends it, and the event carries that later buffer's
            // time.
            LOG.trace("Dwell to inactive for {} at {}", dataSourceId, streamTime);
            state = State.INACTIVE;
            eventConsumer.addEvent(EventTopicEnum.INTERNAL_SERENITY, SerenityEvent.builder()
                    .situation(InternalSituationTypeEnum.ANALYTIC_NO_MOTION)
                    .time(streamTime)
                    .addProperties(EventPropertyKey.DATA_SOURCE_ID, dataSourceId)
                    .sourceDeviceId(deviceId)
                    .build());
        }
    }

    private void whenActive(boolean hasMotion, DateTime streamTime) {
        if (!hasMotion) {
            LOG.trace("Active to dwell for {} at {}", dataSourceId, streamTime);
            state = State.DWELL;
            // Only the first quiet buffer sets this; later quiet buffers arrive in DWELL and leave
            // it as is.
            firstNoMotion = streamTime;
        }
    }
}
