/*
 * Translates serenity device enums into the gRPC and database enum types. Device type and state
 * are mapped one constant at a time through switch statements, and status collections are mapped
 * element by element. Each mapping has a default branch, so a constant without an explicit case
 * becomes the matching UNKNOWN value rather than failing. The class offers only static methods
 * behind a private constructor.
 */
package com.meldavik.vms.pelcotools.utils;

import com.meldavik.vms.pelcotools.db.types.DeviceState;
import com.meldavik.vms.pelcotools.grpc.Device;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class DeviceSerenityMapper {

    private DeviceSerenityMapper() {
    }

    /**
     * Most names carry over unchanged, but ACCESORY_SERVER becomes ACC, CORE_SERVER becomes CORE,
     * MG_SERVER becomes MG and VX_DATABASE becomes DATABASE. Switching on a null type throws
     * NullPointerException.
     */
    public static Device.Type getGRPCDeviceType(DeviceTypeEnum type) {
        Device.Type grpcDeviceType;
        switch (type) {
            case ACCESS_CONTROLLER:
                grpcDeviceType = Device.Type.ACCESS_CONTROLLER;
                break;
            case ACCESORY_SERVER:
                grpcDeviceType = Device.Type.ACC;
                break;
            case ALL_IN_ONE:
                grpcDeviceType = Device.Type.ALL_IN_ONE;
                break;
            case ANALYTIC_SERVER:
                grpcDeviceType = Device.Type.ANALYTIC_SERVER;
                break;
            case CAMERA:
                grpcDeviceType = Device.Type.CAMERA;
                break;
            case CORE_SERVER:
                grpcDeviceType = Device.Type.CORE;
                break;
            case DECODER:
                grpcDeviceType = Device.Type.DECODER;
                break;
            case ENCODER:
                grpcDeviceType = Device.Type.ENCODER;
                break;
            case EXTERNAL:
                grpcDeviceType = Device.Type.EXTERNAL;
                break;
            case GENERIC:
                grpcDeviceType = Device.Type.GENERIC;
                break;
            case MG_SERVER:
                grpcDeviceType = Device.Type.MG;
                break;
            case MONITOR:
                grpcDeviceType = Device.Type.MONITOR;
                break;
            case RECORDER:
                grpcDeviceType = Device.Type.RECORDER;
                break;
            case UI:
                grpcDeviceType = Device.Type.UI;
                break;
            case VX_DATABASE:
                grpcDeviceType = Device.Type.DATABASE;
                break;
            default:
                grpcDeviceType = Device.Type.UNKNOWN;
        }
        return grpcDeviceType;
    }

    /**
     * Returns the database DeviceState type; anything other than ONLINE or OFFLINE becomes
     * UNKNOWN.
     */
    public static DeviceState getGRPCDeviceState(DeviceStateEnum state) {
        DeviceState grpcDeviceState;
        switch (state) {
            case ONLINE:
                grpcDeviceState = DeviceState.ONLINE;
                break;
            case OFFLINE:
                grpcDeviceState = DeviceState.OFFLINE;
                break;
            default:
                grpcDeviceState = DeviceState.UNKNOWN;
        }
        return grpcDeviceState;
    }

    /**
     * A null collection yields an empty list; otherwise each status is mapped in the collection's
     * iteration order, with duplicates kept.
     */
    public static List<Device.Status> getGRPCDeviceStatuses(Collection<DeviceStatusEnum> statuses) {
        if(statuses != null) {
            return statuses.stream().map(DeviceSerenityMapper::mapStatus).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Any status without its own case maps to UNKNOWN_STATUS.
     */
    private static Device.Status mapStatus(DeviceStatusEnum status) {
        switch (status) {
            case ID_INCONSISTENT:
                return Device.Status.ID_INCONSISTENT;
            case INITIALIZING:
                return Device.Status.INITIALIZING;
            case NSM_MANAGER:
                return Device.Status.NSM_MANAGER;
            case NSM_MEMBER:
                return Device.Status.NSM_MEMBER;
            case UNAUTHENTICATED:
                return Device.Status.UNAUTHENTICATED;
            case AUTH_EXPIRED:
                return Device.Status.AUTH_EXPIRED;
            default:
                return Device.Status.UNKNOWN_STATUS;

        }
    }

}
