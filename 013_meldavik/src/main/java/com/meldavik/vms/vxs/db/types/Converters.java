/*
 * Maps stored enum values for database columns through one small converter class per enum type.
 * Every nested class extends EnumConverterBase, builds a private static EnumUtil from its enum's
 * values() once at class initialization, and hands that table plus one constant of the same enum
 * to the base constructor. All conversion logic lives in the base class and EnumUtil. The
 * converters share no state with each other and take only a no-argument constructor, so instances
 * can be created in any order and in any number. Most converters pass a sentinel such as
 * __INVALID, UNKNOWN or NONE, while a handful pass an ordinary domain constant.
 */
package com.meldavik.vms.vxs.db.types;

import com.meldavik.vms.auth.api.PasswordType;
import com.meldavik.vms.db.api.EnumConverterBase;
import com.meldavik.vms.serenity.types.AccessPointTypeEnum;
import com.meldavik.vms.serenity.types.AccessStatusEnum;
import com.meldavik.vms.serenity.types.AckStateEnum;
import com.meldavik.vms.serenity.types.AlarmInputTypeEnum;
import com.meldavik.vms.serenity.types.AlarmStateEnum;
import com.meldavik.vms.serenity.types.AnalyticBehaviorTypeEnum;
import com.meldavik.vms.serenity.types.AnalyticObjectTypeEnum;
import com.meldavik.vms.serenity.types.BackupStatusEnum;
import com.meldavik.vms.serenity.types.BackupStatusReasonEnum;
import com.meldavik.vms.serenity.types.BookmarkRetentionPolicyEnum;
import com.meldavik.vms.serenity.types.CellLayoutEnum;
import com.meldavik.vms.serenity.types.ConnectionStatusEnum;
import com.meldavik.vms.serenity.types.ConnectionStatusReasonEnum;
import com.meldavik.vms.serenity.types.DataSourceCapabilityEnum;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.DataStorageTypeEnum;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.DrawingProviderEnum;
import com.meldavik.vms.serenity.types.ExportStatusEnum;
import com.meldavik.vms.serenity.types.ExportStatusReasonEnum;
import com.meldavik.vms.serenity.types.ExportStreamStatusEnum;
import com.meldavik.vms.serenity.types.ExportStreamStatusReasonEnum;
import com.meldavik.vms.serenity.types.MemberStateEnum;
import com.meldavik.vms.serenity.types.MgTranscastEnum;
import com.meldavik.vms.serenity.types.MotionModeEnum;
import com.meldavik.vms.serenity.types.PermissionIDEnum;
import com.meldavik.vms.serenity.types.PhoneTypeEnum;
import com.meldavik.vms.serenity.types.RelayStateEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.RotationTypeEnum;
import com.meldavik.vms.serenity.types.RtspCapabilityEnum;
import com.meldavik.vms.serenity.types.ScheduleActionEnum;
import com.meldavik.vms.serenity.types.StreamSourceEnum;
import com.meldavik.vms.serenity.types.SupEventTypeEnum;
import com.meldavik.vms.serenity.types.VxConfigStatusEnum;
import com.meldavik.vms.serenity.types.XCastEnum;
import com.meldavik.vms.util.serialization.EnumUtil;

/**
 * Contains all enum converters for database types.
 */
public class Converters {

    /**
     * This class is static nested, so it can be created with new
     * Converters.DeviceTypeEnumConverter() without an outer Converters instance. The same holds
     * for every converter below, and the outer class itself carries no fields or methods of its
     * own.
     */
    public static class DeviceTypeEnumConverter extends EnumConverterBase<DeviceTypeEnum> {

        /**
         * An enum's values() returns a fresh array copy on every call, so building the EnumUtil
         * once per class rather than once per instance avoids that copy each time a converter is
         * constructed. Because the array comes from values(), a constant added to DeviceTypeEnum
         * is included without editing this class.
         */
        private static final EnumUtil<DeviceTypeEnum> UTIL = new EnumUtil<>(DeviceTypeEnum.values());

        /**
         * Static fields are initialized when the class initializes, and that happens before the
         * first instance is constructed. UTIL is therefore already set when it is passed to super
         * here, even though it is referenced inside the super call.
         */
        public DeviceTypeEnumConverter() {
            // The second argument is the enum's UNKNOWN constant rather than a sentinel named
            // __INVALID. It must be a constant of DeviceTypeEnum itself, because the base is typed
            // by that enum and a constant of another enum fails to compile.
            super(UTIL, DeviceTypeEnum.UNKNOWN);
        }
    }

    public static class DeviceStateEnumConverter extends EnumConverterBase<DeviceStateEnum> {

        private static final EnumUtil<DeviceStateEnum> UTIL = new EnumUtil<>(DeviceStateEnum.values());

        public DeviceStateEnumConverter() {
            // __INVALID is passed here, as it is for DeviceStatus, DataSourceType, RtspCapability,
            // VxConfigStatus, MgTranscast, DataStorageType, SupEventType, both analytic enums,
            // AckState, all four export enums and CellLayout. Each of those enums must keep a
            // constant with exactly that name, or its converter stops compiling.
            super(UTIL, DeviceStateEnum.__INVALID);
        }
    }

    public static class DeviceStatusEnumConverter extends EnumConverterBase<DeviceStatusEnum> {

        private static final EnumUtil<DeviceStatusEnum> UTIL = new EnumUtil<>(DeviceStatusEnum.values());

        public DeviceStatusEnumConverter() {
            super(UTIL, DeviceStatusEnum.__INVALID);
        }
    }

    public static class DataSourceTypeEnumConverter extends EnumConverterBase<DataSourceTypeEnum> {

        private static final EnumUtil<DataSourceTypeEnum> UTIL = new EnumUtil<>(DataSourceTypeEnum.values());

        public DataSourceTypeEnumConverter() {
            super(UTIL, DataSourceTypeEnum.__INVALID);
        }
    }

    public static class DataSourceCapabilityEnumConverter extends EnumConverterBase<DataSourceCapabilityEnum> {

        /**
         * Like every UTIL, this one is built from values(), which lists constants in declaration
         * order. Reordering or inserting constants in DataSourceCapabilityEnum therefore changes
         * the array this table is built from.
         */
        private static final EnumUtil<DataSourceCapabilityEnum> UTIL = new EnumUtil<>(DataSourceCapabilityEnum.values());

        public DataSourceCapabilityEnumConverter() {
            super(UTIL, DataSourceCapabilityEnum.UNKNOWN);
        }
    }

    public static class ResourceTypeEnumConverter extends EnumConverterBase<ResourceTypeEnum> {

        private static final EnumUtil<ResourceTypeEnum> UTIL = new EnumUtil<>(ResourceTypeEnum.values());

        public ResourceTypeEnumConverter() {
            // NONE rather than UNKNOWN is the constant chosen for ResourceTypeEnum, and this is
            // the only converter that passes a constant of that name.
            super(UTIL, ResourceTypeEnum.NONE);
        }
    }

    public static class RelayStateEnumConverter extends EnumConverterBase<RelayStateEnum> {

        private static final EnumUtil<RelayStateEnum> UTIL = new EnumUtil<>(RelayStateEnum.values());

        public RelayStateEnumConverter() {
            super(UTIL, RelayStateEnum.UNKNOWN);
        }
    }

    public static class AlarmInputTypeEnumConverter extends EnumConverterBase<AlarmInputTypeEnum> {

        private static final EnumUtil<AlarmInputTypeEnum> UTIL = new EnumUtil<>(AlarmInputTypeEnum.values());

        public AlarmInputTypeEnumConverter() {
            super(UTIL, AlarmInputTypeEnum.UNKNOWN);
        }
    }

    public static class AlarmStateEnumConverter extends EnumConverterBase<AlarmStateEnum> {

        private static final EnumUtil<AlarmStateEnum> UTIL = new EnumUtil<>(AlarmStateEnum.values());

        public AlarmStateEnumConverter() {
            super(UTIL, AlarmStateEnum.UNKNOWN);
        }
    }

    public static class RtspCapabilityEnumConverter extends EnumConverterBase<RtspCapabilityEnum> {

        private static final EnumUtil<RtspCapabilityEnum> UTIL = new EnumUtil<>(RtspCapabilityEnum.values());

        public RtspCapabilityEnumConverter() {
            super(UTIL, RtspCapabilityEnum.__INVALID);
        }
    }

    public static class MemberStateEnumConverter extends EnumConverterBase<MemberStateEnum> {

        private static final EnumUtil<MemberStateEnum> UTIL = new EnumUtil<>(MemberStateEnum.values());

        public MemberStateEnumConverter() {
            super(UTIL, MemberStateEnum.UNKNOWN);
        }
    }

    public static class MotionModeEnumConverter extends EnumConverterBase<MotionModeEnum> {

        private static final EnumUtil<MotionModeEnum> UTIL = new EnumUtil<>(MotionModeEnum.values());

        public MotionModeEnumConverter() {
            // DISABLED is a regular MotionModeEnum constant rather than a sentinel, so the base
            // receives a value that cannot be told apart from an ordinary motion setting.
            super(UTIL, MotionModeEnum.DISABLED);
        }
    }

    public static class VxConfigStatusEnumConverter extends EnumConverterBase<VxConfigStatusEnum> {

        private static final EnumUtil<VxConfigStatusEnum> UTIL = new EnumUtil<>(VxConfigStatusEnum.values());

        public VxConfigStatusEnumConverter() {
            super(UTIL, VxConfigStatusEnum.__INVALID);
        }
    }

    public static class MgTranscastEnumConverter extends EnumConverterBase<MgTranscastEnum> {

        private static final EnumUtil<MgTranscastEnum> UTIL = new EnumUtil<>(MgTranscastEnum.values());

        public MgTranscastEnumConverter() {
            super(UTIL, MgTranscastEnum.__INVALID);
        }
    }

    public static class DataStorageTypeEnumConverter extends EnumConverterBase<DataStorageTypeEnum> {

        private static final EnumUtil<DataStorageTypeEnum> UTIL = new EnumUtil<>(DataStorageTypeEnum.values());

        public DataStorageTypeEnumConverter() {
            super(UTIL, DataStorageTypeEnum.__INVALID);
        }
    }

    public static class SupEventTypeEnumConverter extends EnumConverterBase<SupEventTypeEnum> {

        private static final EnumUtil<SupEventTypeEnum> UTIL = new EnumUtil<>(SupEventTypeEnum.values());

        public SupEventTypeEnumConverter() {
            super(UTIL, SupEventTypeEnum.__INVALID);
        }
    }

    public static class RotationTypeEnumConverter extends EnumConverterBase<RotationTypeEnum> {

        private static final EnumUtil<RotationTypeEnum> UTIL = new EnumUtil<>(RotationTypeEnum.values());

        public RotationTypeEnumConverter() {
            super(UTIL, RotationTypeEnum.UNKNOWN);
        }
    }

    public static class PhoneTypeEnumConverter extends EnumConverterBase<PhoneTypeEnum> {

        private static final EnumUtil<PhoneTypeEnum> UTIL = new EnumUtil<>(PhoneTypeEnum.values());

        public PhoneTypeEnumConverter() {
            // OTHER is passed rather than an UNKNOWN or __INVALID sentinel. Changing it changes
            // the constant that every PhoneTypeEnumConverter instance gives its base.
            super(UTIL, PhoneTypeEnum.OTHER);
        }
    }

    public static class AccessStatusEnumConverter extends EnumConverterBase<AccessStatusEnum> {

        private static final EnumUtil<AccessStatusEnum> UTIL = new EnumUtil<>(AccessStatusEnum.values());

        public AccessStatusEnumConverter() {
            super(UTIL, AccessStatusEnum.UNKNOWN);
        }
    }

    public static class AccessPointTypeEnumConverter extends EnumConverterBase<AccessPointTypeEnum> {

        private static final EnumUtil<AccessPointTypeEnum> UTIL = new EnumUtil<>(AccessPointTypeEnum.values());

        public AccessPointTypeEnumConverter() {
            super(UTIL, AccessPointTypeEnum.UNKNOWN);
        }
    }

    public static class AnalyticBehaviorTypeEnumConverter extends EnumConverterBase<AnalyticBehaviorTypeEnum> {

        private static final EnumUtil<AnalyticBehaviorTypeEnum> UTIL = new EnumUtil<>(AnalyticBehaviorTypeEnum.values());

        public AnalyticBehaviorTypeEnumConverter() {
            super(UTIL, AnalyticBehaviorTypeEnum.__INVALID);
        }
    }

    public static class AnalyticObjectTypeEnumConverter extends EnumConverterBase<AnalyticObjectTypeEnum> {

        private static final EnumUtil<AnalyticObjectTypeEnum> UTIL = new EnumUtil<>(AnalyticObjectTypeEnum.values());

        public AnalyticObjectTypeEnumConverter() {
            super(UTIL, AnalyticObjectTypeEnum.__INVALID);
        }
    }

    public static class XCastEnumConverter extends EnumConverterBase<XCastEnum> {

        private static final EnumUtil<XCastEnum> UTIL = new EnumUtil<>(XCastEnum.values());

        public XCastEnumConverter() {
            // UNICAST is one of the real XCastEnum modes, as PRIMARY is for stream sources and
            // SERENITY is for drawing providers below. These three converters therefore hand the
            // base a working setting instead of a marker value.
            super(UTIL, XCastEnum.UNICAST);
        }
    }

    public static class StreamSourceEnumConverter extends EnumConverterBase<StreamSourceEnum> {

        /**
         * Each converter keeps its own private UTIL, so no converter reuses another's table, even
         * when two enums happen to have the same number of constants.
         */
        private static final EnumUtil<StreamSourceEnum> UTIL = new EnumUtil<>(StreamSourceEnum.values());

        public StreamSourceEnumConverter() {
            super(UTIL, StreamSourceEnum.PRIMARY);
        }
    }

    public static class BackupStatusEnumConverter extends EnumConverterBase<BackupStatusEnum> {

        private static final EnumUtil<BackupStatusEnum> UTIL = new EnumUtil<>(BackupStatusEnum.values());

        public BackupStatusEnumConverter() {
            super(UTIL, BackupStatusEnum.UNKNOWN);
        }
    }

    public static class BackupStatusReasonEnumConverter extends EnumConverterBase<BackupStatusReasonEnum> {

        private static final EnumUtil<BackupStatusReasonEnum> UTIL = new EnumUtil<>(BackupStatusReasonEnum.values());

        public BackupStatusReasonEnumConverter() {
            super(UTIL, BackupStatusReasonEnum.UNKNOWN);
        }
    }

    public static class DrawingProviderEnumConverter extends EnumConverterBase<DrawingProviderEnum> {

        private static final EnumUtil<DrawingProviderEnum> UTIL = new EnumUtil<>(DrawingProviderEnum.values());

        public DrawingProviderEnumConverter() {
            super(UTIL, DrawingProviderEnum.SERENITY);
        }
    }

    public static class AckStateEnumConverter extends EnumConverterBase<AckStateEnum> {

        private static final EnumUtil<AckStateEnum> UTIL = new EnumUtil<>(AckStateEnum.values());

        public AckStateEnumConverter() {
            super(UTIL, AckStateEnum.__INVALID);
        }
    }

    public static class ExportStatusEnumConverter extends EnumConverterBase<ExportStatusEnum> {

        private static final EnumUtil<ExportStatusEnum> UTIL = new EnumUtil<>(ExportStatusEnum.values());

        public ExportStatusEnumConverter() {
            super(UTIL, ExportStatusEnum.__INVALID);
        }
    }

    public static class ExportStatusReasonEnumConverter extends EnumConverterBase<ExportStatusReasonEnum> {

        private static final EnumUtil<ExportStatusReasonEnum> UTIL = new EnumUtil<>(ExportStatusReasonEnum.values());

        public ExportStatusReasonEnumConverter() {
            super(UTIL, ExportStatusReasonEnum.__INVALID);
        }
    }

    public static class ExportStreamStatusEnumConverter extends EnumConverterBase<ExportStreamStatusEnum> {

        private static final EnumUtil<ExportStreamStatusEnum> UTIL = new EnumUtil<>(ExportStreamStatusEnum.values());

        public ExportStreamStatusEnumConverter() {
            super(UTIL, ExportStreamStatusEnum.__INVALID);
        }
    }

    public static class ExportStreamStatusReasonEnumConverter extends EnumConverterBase<ExportStreamStatusReasonEnum> {

        private static final EnumUtil<ExportStreamStatusReasonEnum> UTIL = new EnumUtil<>(ExportStreamStatusReasonEnum.values());

        public ExportStreamStatusReasonEnumConverter() {
            super(UTIL, ExportStreamStatusReasonEnum.__INVALID);
        }
    }

    public static class CellLayoutEnumConverter extends EnumConverterBase<CellLayoutEnum> {

        private static final EnumUtil<CellLayoutEnum> UTIL = new EnumUtil<>(CellLayoutEnum.values());

        public CellLayoutEnumConverter() {
            super(UTIL, CellLayoutEnum.__INVALID);
        }
    }

    public static class PermissionIDEnumConverter extends EnumConverterBase<PermissionIDEnum> {

        private static final EnumUtil<PermissionIDEnum> UTIL = new EnumUtil<>(PermissionIDEnum.values());

        public PermissionIDEnumConverter() {
            // INVALID_UNKNOWN is spelled differently from the __INVALID and UNKNOWN constants used
            // elsewhere. Copying a neighbouring converter's constant name here will not compile
            // unless PermissionIDEnum defines that name too.
            super(UTIL, PermissionIDEnum.INVALID_UNKNOWN);
        }
    }

    public static class ScheduleActionEnumConverter extends EnumConverterBase<ScheduleActionEnum> {

        private static final EnumUtil<ScheduleActionEnum> UTIL = new EnumUtil<>(ScheduleActionEnum.values());

        public ScheduleActionEnumConverter() {
            // EVENT_SOURCE_RECORD is a concrete schedule action, so the base is given a real
            // action rather than a marker value.
            super(UTIL, ScheduleActionEnum.EVENT_SOURCE_RECORD);
        }
    }

    /**
     * This is the only converter whose enum comes from the auth.api package instead of
     * serenity.types. It is also the only class name that drops the Enum suffix, matching
     * PasswordType's own name.
     */
    public static class PasswordTypeConverter extends EnumConverterBase<PasswordType> {

        private static final EnumUtil<PasswordType> UTIL = new EnumUtil<>(PasswordType.values());

        public PasswordTypeConverter() {
            // A concrete PasswordType constant is passed here, not a sentinel. Editing it alters
            // the constant that every instance of this converter hands to its base.
            super(UTIL, PasswordType.HASH_PBKDF2_512_100);
        }
    }

    public static class BookmarkRetentionPolicyEnumConverter extends EnumConverterBase<BookmarkRetentionPolicyEnum> {

        private static final EnumUtil<BookmarkRetentionPolicyEnum> UTIL = new EnumUtil<>(BookmarkRetentionPolicyEnum.values());

        public BookmarkRetentionPolicyEnumConverter() {
            // DELETE_AFTER_RECORDING is a real retention policy constant, so this converter, like
            // the schedule and password ones above, passes a working value rather than a marker.
            super(UTIL, BookmarkRetentionPolicyEnum.DELETE_AFTER_RECORDING);
        }
    }

    /**
     * A stored status that names no constant reads as FAILED: the connection is not known to work.
     */
    public static class ConnectionStatusEnumConverter extends EnumConverterBase<ConnectionStatusEnum> {

        private static final EnumUtil<ConnectionStatusEnum> UTIL = new EnumUtil<>(ConnectionStatusEnum.values());

        public ConnectionStatusEnumConverter() {
            super(UTIL, ConnectionStatusEnum.FAILED);
        }
    }

    public static class ConnectionStatusReasonEnumConverter extends EnumConverterBase<ConnectionStatusReasonEnum> {

        private static final EnumUtil<ConnectionStatusReasonEnum> UTIL = new EnumUtil<>(ConnectionStatusReasonEnum.values());

        public ConnectionStatusReasonEnumConverter() {
            // ConnectionStatusEnumConverter passes FAILED, but this reason converter passes
            // UNKNOWN. Elsewhere the status-and-reason pairs match: both backup converters pass
            // UNKNOWN, and all four export converters pass __INVALID.
            super(UTIL, ConnectionStatusReasonEnum.UNKNOWN);
        }
    }
}
