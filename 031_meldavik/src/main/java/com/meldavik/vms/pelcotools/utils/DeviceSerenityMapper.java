/*
 * Static tables that translate the serenity enums into the gRPC device enums and the stored
 * DeviceState. Each method is a switch that maps the listed constants one to one and sends every
 * other constant to an UNKNOWN-style fallback, so an unlisted value degrades to unknown rather
 * than failing.
 */
package com.meldavik.vms.pelcotools.utils;

import com.meldavik.vms.pelcotools.db.types.DeviceState;
import com.meldavik.vms.pelcotools.grpc.Device;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.InitializationStatusReasonEnum;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class DeviceSerenityMapper {

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private DeviceSerenityMapper() {
    }

    /**
     * Fifteen constants map explicitly, several to shorter names (CORE_SERVER to CORE, MG_SERVER
     * to MG, VX_DATABASE to DATABASE); a null argument throws NullPointerException from the
     * switch.
     */
    public static Device.Type getGRPCDeviceType(DeviceTypeEnum deviceType) {
        switch (deviceType) {
            case ACCESORY_SERVER:
                return Device.Type.ACC;

            case ACCESS_CONTROLLER:
                return Device.Type.ACCESS_CONTROLLER;

            case ALL_IN_ONE:
                return Device.Type.ALL_IN_ONE;

            case ANALYTIC_SERVER:
                return Device.Type.ANALYTIC_SERVER;

            case CAMERA:
                return Device.Type.CAMERA;

            case DECODER:
                return Device.Type.DECODER;

            case CORE_SERVER:
                return Device.Type.CORE;

            case ENCODER:
                return Device.Type.ENCODER;

            case EXTERNAL:
                return Device.Type.EXTERNAL;

            case GENERIC:
                return Device.Type.GENERIC;

            case MG_SERVER:
                return Device.Type.MG;

            case MONITOR:
                return Device.Type.MONITOR;

            case RECORDER:
                return Device.Type.RECORDER;

            case UI:
                return Device.Type.UI;

            case VX_DATABASE:
                return Device.Type.DATABASE;

            default:
                return Device.Type.UNKNOWN;
        }
    }

    /**
     * Returns the stored DeviceState rather than a gRPC enum; anything besides ONLINE and OFFLINE
     * becomes UNKNOWN.
     */
    public static DeviceState getGRPCDeviceState(DeviceStateEnum deviceState) {
        switch (deviceState) {
            case ONLINE:
                return DeviceState.ONLINE;

            case OFFLINE:
                return DeviceState.OFFLINE;

            default:
                return DeviceState.UNKNOWN;
        }
    }

    /**
     * Maps each status in iteration order into a new list, keeping duplicates; a null collection
     * yields an empty immutable list.
     */
    public static List<Device.Status> getGRPCDeviceStatuses(Collection<DeviceStatusEnum> statuses) {
        if (statuses != null) {
            return statuses.stream().map((status) -> mapStatus(status)).collect(Collectors.toList());
        }

        return Collections.emptyList();
    }

    /**
     * Eight statuses map by identical name; any other constant becomes UNKNOWN_STATUS.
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

            case FAILED_TO_INITIALIZE:
                return Device.Status.FAILED_TO_INITIALIZE;

            case USER_REQUIRED:
                return Device.Status.USER_REQUIRED;

            default:
                return Device.Status.UNKNOWN_STATUS;
        }
    }

    /**
     * Six reasons map by identical name; any other constant becomes UNKNOWN_REASON, and null
     * throws from the switch.
     */
    public static Device.InitializationStatusReason getInitializationStatusReason(InitializationStatusReasonEnum reason) {
        switch (reason) {
            case CONNECT_FAILED:
                return Device.InitializationStatusReason.CONNECT_FAILED;

            case NO_RESPONSE:
                return Device.InitializationStatusReason.NO_RESPONSE;

            case NOT_SUPPORTED:
                return Device.InitializationStatusReason.NOT_SUPPORTED;

            case SERVER_OFFLINE:
                return Device.InitializationStatusReason.SERVER_OFFLINE;

            case SOAP_FAULT:
                return Device.InitializationStatusReason.SOAP_FAULT;

            case TIMED_OUT:
                return Device.InitializationStatusReason.TIMED_OUT;

            default:
                return Device.InitializationStatusReason.UNKNOWN_REASON;
        }
    }

}
