/*
 * Lists the kinds of event the eventing API carries, each with a lowercase label, and maps an
 * event kind plus its active flag to an internal situation type. toString returns the label rather
 * than the constant name, so text built from an EventType reads motion rather than MOTION. The
 * static lookup covers the motion, alarm, video-loss and analytic kinds and returns an empty
 * result for the rest.
 */
package com.meldavik.vms.eventing.api;

import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;

import java.util.Optional;

public enum EventType {
    MOTION ("motion"),
    ALARM ("alarm"),
    TIMED ("timed"),
    UNKNOWN("unknown"),
    VIDEO_LOSS ("video_loss"),
    MANUAL ("manual"),

    ABANDONED_OBJECT ("abandoned_object"),
    ADAPTIVE_MOTION ("adaptive_motion"),
    DIRECTIONAL_MOTION ("directional_motion"),
    LOITERING ("loitering"),
    OBJECT_IN_ZONE ("object_in_zone"),
    OBJECT_COUNT ("object_count"),
    OBJECT_REMOVAL ("object_removal"),
    SABOTAGE ("sabotage"),
    STOPPED_VEHICLE ("stopped_vehicle"),
    INTRUSION ("intrusion"),
    TRIPWIRE ("tripwire"),
    IMAGE_TOO_DARK ("image_too_dark"),

    DIAGNOSTIC ("diagnostic"),
    FAILOVER ("failover"),

    RECORDING_JOB_STATE ("recording_job_state"),

    // Generic Event
    EVENT ("event");

    private String strType;

    /**
     * The label is fixed per constant, but valueOf still expects the constant name:
     * valueOf("video_loss") throws IllegalArgumentException, while valueOf("VIDEO_LOSS") succeeds.
     */
    EventType(String strType) {
        this.strType = strType;
    }

    @Override
    public String toString() {
        return strType;
    }

    /**
     * Most matched types have a pair of situations chosen by active; for example, (ALARM, true)
     * gives SYSTEM_ALARM_ACTIVE and (ALARM, false) gives SYSTEM_ALARM_INACTIVE. TIMED, UNKNOWN,
     * MANUAL, DIAGNOSTIC, FAILOVER, RECORDING_JOB_STATE and EVENT match no case, so situationType
     * stays null. A null eventType makes the switch throw NullPointerException.
     */
    public static Optional<InternalSituationTypeEnum> getSituationType(EventType eventType, boolean active) {
        InternalSituationTypeEnum situationType = null;
        switch (eventType) {
            case MOTION:
                situationType = active ? InternalSituationTypeEnum.ANALYTIC_MOTION : InternalSituationTypeEnum.ANALYTIC_NO_MOTION;
                break;
            case ALARM:
                situationType = active ? InternalSituationTypeEnum.SYSTEM_ALARM_ACTIVE : InternalSituationTypeEnum.SYSTEM_ALARM_INACTIVE;
                break;
            case VIDEO_LOSS:
                situationType = active ? InternalSituationTypeEnum.HARDWARE_INPUT_LOSS : InternalSituationTypeEnum.HARDWARE_INPUT_RESTORED;
                break;
            case ABANDONED_OBJECT:
                situationType = active ? InternalSituationTypeEnum.ANALYTIC_ABANDONED_OBJECT : InternalSituationTypeEnum.ANALYTIC_NO_ABANDONED_OBJECT;
                break;
            case ADAPTIVE_MOTION:
                situationType = active ? InternalSituationTypeEnum.ANALYTIC_ADAPTIVE_MOTION : InternalSituationTypeEnum.ANALYTIC_NO_ADAPTIVE_MOTION;
                break;
            case DIRECTIONAL_MOTION:
                situationType = active ? InternalSituationTypeEnum.ANALYTIC_DIRECTIONAL_MOTION : InternalSituationTypeEnum.ANALYTIC_NO_DIRECTIONAL_MOTION;
                break;
            case LOITERING:
                situationType = active ? InternalSituationTypeEnum.ANALYTIC_LOITERING : InternalSituationTypeEnum.ANALYTIC_NO_LOITERING;
                break;
            case OBJECT_IN_ZONE:
                situationType = active ? InternalSituationTypeEnum.ANALYTIC_OBJECT_IN_ZONE : InternalSituationTypeEnum.ANALYTIC_NO_OBJECT_IN_ZONE;
                break;
            case OBJECT_COUNT:
                situationType = active ? InternalSituationTypeEnum.ANALYTIC_OBJECT_COUNT : InternalSituationTypeEnum.ANALYTIC_NO_OBJECT_COUNT;
                break;
            case OBJECT_REMOVAL:
                situationType = active ? InternalSituationTypeEnum.ANALYTIC_OBJECT_REMOVAL : InternalSituationTypeEnum.ANALYTIC_NO_OBJECT_REMOVAL;
                break;
            case SABOTAGE:
                situationType = active ? InternalSituationTypeEnum.ANALYTIC_SABOTAGE : InternalSituationTypeEnum.ANALYTIC_NO_SABOTAGE;
                break;
            case STOPPED_VEHICLE:
                situationType = active ? InternalSituationTypeEnum.ANALYTIC_STOPPED_VEHICLE : InternalSituationTypeEnum.ANALYTIC_NO_STOPPED_VEHICLE;
                break;
            case INTRUSION:
                situationType = active ? InternalSituationTypeEnum.ANALYTIC_INTRUSION : InternalSituationTypeEnum.ANALYTIC_NO_INTRUSION;
                break;
            // Tripwire has one situation only, so active is ignored and both true and false give
            // ANALYTIC_TRIPWIRE.
            case TRIPWIRE:
                situationType = InternalSituationTypeEnum.ANALYTIC_TRIPWIRE;
                break;
            case IMAGE_TOO_DARK:
                situationType = active ? InternalSituationTypeEnum.ANALYTIC_IMAGE_TOO_DARK : InternalSituationTypeEnum.ANALYTIC_NO_IMAGE_TOO_DARK;
                break;
        }
        // An unmatched type becomes an empty Optional, so callers must handle kinds that have no
        // situation.
        return Optional.ofNullable(situationType);
    }
}
