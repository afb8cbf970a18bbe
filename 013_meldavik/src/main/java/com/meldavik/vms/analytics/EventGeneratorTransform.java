/*
 * Turns a stream of per-frame motion flags into motion start and end events, and passes every
 * frame on unchanged. Each buffer is classified and handed to the handler for the current state:
 * whenInactive, whenActive or whenDwell, each of which may change state and emit events. Motion
 * start is reported on the first moving frame. Motion end is reported only after quiet frames span
 * more than DWELL_TIME of stream time, so short pauses inside one motion episode produce no
 * events. Frames must arrive in stream order, since the dwell check subtracts the stored first
 * quiet time from the current frame time.
 */
package com.meldavik.vms.analytics;

import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.vms.eventing.api.BasicEvent;
import com.meldavik.vms.eventing.api.EventConsumer;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.EventType;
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
    /**
     * Quiet period that must be exceeded, in stream time, before motion is reported as ended;
     * exactly five seconds still counts as dwell because the check uses a strict longer-than.
     */
    private static final Duration DWELL_TIME = Duration.standardSeconds(5);

    private EventConsumer eventConsumer;
    /**
     * Starts INACTIVE, so the first frame with motion raises a motion-start event.
     */
    private EventGeneratorTransform.State state = EventGeneratorTransform.State.INACTIVE;
    /**
     * Stream time of the frame that moved ACTIVE to DWELL; read only while in DWELL.
     */
    private DateTime firstNoMotion;
    private String dataSourceId;
    private String deviceId;

    /**
     * ACTIVE means motion is reported and the last frame moved, DWELL means motion is reported but
     * recent frames are quiet, and INACTIVE means no motion is reported.
     */
    private enum State {
        ACTIVE, INACTIVE, DWELL
    }

    public EventGeneratorTransform(EventConsumer eventConsumer, String dataSourceId, String deviceId) {
        this.eventConsumer = eventConsumer;
        this.dataSourceId = dataSourceId;
        this.deviceId = deviceId;
    }

    @Override
    public boolean writeBuffer(WrappedBuffer buf) {
        // Frames the upstream detector flagged TRASH count as no motion; every other frame counts
        // as motion.
        boolean hasMotion = !buf.hasFlag(FrameAction.TRASH);
        // Times come from the buffer's stream time, not the wall clock; a buffer without a time
        // reference makes this get throw.
        DateTime streamTime = buf.getTimeReferenceOpt().get();
        switch (state) {
            case ACTIVE:
                whenActive( hasMotion, streamTime );
                break;

            case DWELL:
                whenDwell( hasMotion, streamTime );
                break;
            //Whichever, we've been inactive
            default:
                whenInactive( hasMotion, streamTime );
        }

        // Every buffer goes downstream whatever the state machine did.
        return pushBuffer(buf);
    }

    private void whenInactive( boolean hasMotion, DateTime streamTime ) {
        if ( hasMotion ) {
            LOG.trace( "Inactive to active for {} at {}", dataSourceId, streamTime );
            state = EventGeneratorTransform.State.ACTIVE;
            // Two events announce motion start: a MOTION BasicEvent with active true on INCOMING,
            // and an ANALYTIC_MOTION situation on INTERNAL_SERENITY.
            eventConsumer.addEvent(EventTopicEnum.INCOMING, BasicEvent.builder()
                    .active(hasMotion)
                    .dataSourceId(dataSourceId)
                    .source("ServerSideMotion-" + dataSourceId)
                    .type(EventType.MOTION)
                    .time(streamTime)
                    .deviceId(deviceId)
                    .build());
            eventConsumer.addEvent(EventTopicEnum.INTERNAL_SERENITY, SerenityEvent.builder()
                    .situation( InternalSituationTypeEnum.ANALYTIC_MOTION )
                    .time( streamTime )
                    .addProperties( EventPropertyKey.DATA_SOURCE_ID, dataSourceId )
                    .sourceDeviceId( deviceId )
                    .build());
        }
    }

    private void whenDwell( boolean hasMotion, DateTime streamTime ) {
        if ( hasMotion ) {
            LOG.trace( "Dwell to active for {} at {}", dataSourceId, streamTime );
            // Motion resumed inside the dwell window, so no event is sent; the earlier start still
            // stands.
            state = EventGeneratorTransform.State.ACTIVE;
        } else if( new Duration(firstNoMotion, streamTime).isLongerThan( DWELL_TIME ) ){
            LOG.trace("Dwell to inactive for {} at {}", dataSourceId, streamTime );
            state = EventGeneratorTransform.State.INACTIVE;
            // Mirrors the start events, but active is false here and the situation is
            // ANALYTIC_NO_MOTION.
            eventConsumer.addEvent( EventTopicEnum.INCOMING, BasicEvent.builder()
                    .active( hasMotion )
                    .dataSourceId( dataSourceId )
                    .source( "ServerSideMotion-" + dataSourceId )
                    .type( EventType.MOTION )
                    .time( streamTime )
                    .deviceId( deviceId )
                    .build() );
            eventConsumer.addEvent(EventTopicEnum.INTERNAL_SERENITY, SerenityEvent.builder()
                    .situation( InternalSituationTypeEnum.ANALYTIC_NO_MOTION )
                    .time( streamTime )
                    .addProperties( EventPropertyKey.DATA_SOURCE_ID, dataSourceId )
                    .sourceDeviceId( deviceId )
                    .build());
        }
    }

    /**
     * Only the first quiet frame after motion records firstNoMotion; later quiet frames go to
     * whenDwell, so they never restart the timer.
     */
    private void whenActive( boolean hasMotion, DateTime streamTime ) {
        if ( !hasMotion ) {
            LOG.trace("Active to dwell for {} at {}", dataSourceId, streamTime );
            state = EventGeneratorTransform.State.DWELL;
            firstNoMotion = streamTime;
        }
    }
}
