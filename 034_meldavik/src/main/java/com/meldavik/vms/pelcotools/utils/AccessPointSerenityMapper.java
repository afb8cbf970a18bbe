/*
 * Translates access-point enums between the Serenity types and the gRPC AccessPoint message types,
 * with one static method per enum and direction. Status, type and state are mapped toward gRPC,
 * and only type has a reverse method. Each switch maps same-meaning constants one to one and sends
 * every other constant to the target's unknown value, so an unmatched enum value never throws.
 */
package com.meldavik.vms.pelcotools.utils;

import com.meldavik.vms.pelcotools.grpc.AccessPoint;
import com.meldavik.vms.serenity.types.AccessPointTypeEnum;
import com.meldavik.vms.serenity.types.AccessStatusEnum;
import com.meldavik.vms.serenity.types.DeviceStateEnum;

import java.util.List;
import java.util.stream.Collectors;

public class AccessPointSerenityMapper {

    /**
     * The private constructor keeps this static-only helper from being instantiated.
     */
    private AccessPointSerenityMapper() {

    }

    /**
     * Maps each element in order, so list length, order and duplicates are kept; a null element
     * makes the single-value switch throw a NullPointerException.
     */
    public static List<AccessPoint.Status> getGRPCAccessPointStatus(List<AccessStatusEnum> accessStatus) {
        return accessStatus.stream().map(s -> getGRPCAccessPointStatus(s)).collect(Collectors.toList());
    }

    public static AccessPoint.Status getGRPCAccessPointStatus(AccessStatusEnum accessStatus) {

        switch (accessStatus) {
            case CLOSED:
                return AccessPoint.Status.CLOSED;
            case FORCED:
                return AccessPoint.Status.FORCED;
            case LOCKED:
                return AccessPoint.Status.LOCKED;
            case OPENED:
                return AccessPoint.Status.OPENED;
            case PROPPED:
                return AccessPoint.Status.PROPPED;
            case UNLOCKED:
                return AccessPoint.Status.UNLOCKED;
            case FAULTED:
                return AccessPoint.Status.FAULTED;
            default:
                // Any Serenity status without a gRPC counterpart becomes UNKNOWN_STATUS rather
                // than failing.
                return AccessPoint.Status.UNKNOWN_STATUS;
        }
    }

    public static AccessPoint.Type getGRPCAccessPointType(AccessPointTypeEnum accessPointType) {

        switch (accessPointType) {
            case DOOR_DEVICE:
                return AccessPoint.Type.DOOR;
            case DOOR_WITH_READER:
                return AccessPoint.Type.DOOR_WITH_READER;
            case GATE:
                return AccessPoint.Type.GATE;
            case UNKNOWN:
            default:
                return AccessPoint.Type.UNKNOWN;
        }
    }

    public static AccessPoint.State getGRPCAccessPointState(DeviceStateEnum accessPointState) {

        // Only ONLINE and OFFLINE have counterparts, renamed to ACTIVE and INACTIVE; every other
        // device state becomes UNKNOWN_STATE.
        switch (accessPointState) {
            case ONLINE:
                return AccessPoint.State.ACTIVE;
            case OFFLINE:
                return AccessPoint.State.INACTIVE;
            default:
                return AccessPoint.State.UNKNOWN_STATE;
        }
    }

    public static AccessPointTypeEnum getSerenityAccessPointType(AccessPoint.Type accessPointType) {

        // Reverses getGRPCAccessPointType for DOOR, DOOR_WITH_READER and GATE, and sends any other
        // gRPC constant to Serenity UNKNOWN, so an unknown type survives a round trip unchanged.
        switch (accessPointType) {
            case DOOR:
                return AccessPointTypeEnum.DOOR_DEVICE;
            case DOOR_WITH_READER:
                return AccessPointTypeEnum.DOOR_WITH_READER;
            case GATE:
                return AccessPointTypeEnum.GATE;
            case UNKNOWN:
            default:
                return AccessPointTypeEnum.UNKNOWN;
        }
    }


}
