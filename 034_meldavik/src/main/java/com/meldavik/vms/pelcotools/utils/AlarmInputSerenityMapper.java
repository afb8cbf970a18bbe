/*
 * Converts alarm-input state and type between Serenity enums and gRPC AlarmInput enums. State is
 * mapped only toward gRPC, while type is mapped both ways. Unmatched constants become the target's
 * unknown value instead of throwing.
 */
package com.meldavik.vms.pelcotools.utils;

import com.meldavik.vms.pelcotools.grpc.AlarmInput;
import com.meldavik.vms.serenity.types.AlarmInputTypeEnum;
import com.meldavik.vms.serenity.types.AlarmStateEnum;

public class AlarmInputSerenityMapper {

    private AlarmInputSerenityMapper() {

    }

    public static AlarmInput.State getGRPCAlarmInputState(AlarmStateEnum alarmInputState) {

        switch (alarmInputState) {
            case ACTIVE:
                return AlarmInput.State.ACTIVE;
            case INACTIVE:
                return AlarmInput.State.INACTIVE;
            default:
                // Serenity states other than ACTIVE and INACTIVE collapse to UNKNOWN.
                return AlarmInput.State.UNKNOWN;
        }

    }

    public static AlarmInput.Type getGRPCAlarmInputType(AlarmInputTypeEnum alarmInputType) {

        switch (alarmInputType) {
            case ALARM:
                return AlarmInput.Type.ALARM;
            case FIRE:
                return AlarmInput.Type.FIRE;
            case UNKNOWN:
            default:
                return AlarmInput.Type.UNKNOWN_TYPE;
        }
    }

    public static AlarmInputTypeEnum getSerenityAlarmInputType(AlarmInput.Type alarmInputType) {

        switch (alarmInputType) {
            case ALARM:
                return AlarmInputTypeEnum.ALARM;
            case FIRE:
                return AlarmInputTypeEnum.FIRE;
            // UNKNOWN_TYPE and any other gRPC constant map back to Serenity UNKNOWN; because
            // Serenity UNKNOWN maps to UNKNOWN_TYPE, an unknown type comes back unchanged after a
            // round trip.
            case UNKNOWN_TYPE:
            default:
                return AlarmInputTypeEnum.UNKNOWN;
        }

    }
}
