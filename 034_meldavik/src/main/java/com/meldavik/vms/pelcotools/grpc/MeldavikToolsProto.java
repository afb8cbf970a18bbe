/*
 * Builds the protobuf file descriptor for a schema of messages about sites, devices,
 * configuration, reports, files and PTZ presets, and hands it out through getDescriptor. The
 * static initializer parses the serialized schema chunks, linking them against the duration,
 * timestamp and wrapper schemas that the schema imports. An assigner callback stores the finished
 * descriptor. Then each top-level message is fetched by its position and paired with an accessor
 * table of camel-case field names. The paired fields are package-private, so classes in this
 * package can reach them. The order of steps matters: the descriptor must be stored before any
 * lookup, and every position has to match the schema's message order.
 */
package com.meldavik.vms.pelcotools.grpc;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.DurationProto;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3.FieldAccessorTable;
import com.google.protobuf.TimestampProto;
import com.google.protobuf.WrappersProto;

/**
 * A holder with only static members: it is final and never instantiated, so its state is fixed
 * once the static initializer finishes. The first access to getDescriptor or to any of the
 * package-private pairs runs the whole build. If that build throws, the JVM marks the class as
 * failed and does not retry. Every later access then fails with NoClassDefFoundError instead of
 * rebuilding.
 */
public final class MeldavikToolsProto {
  /**
   * Each message gets two fields: its descriptor, fetched from the file descriptor by position,
   * and an accessor table wrapped around that descriptor. This one comes from position 0, the
   * first top-level message. Because it is static final, it is assigned exactly once, inside the
   * static block, and it cannot be reassigned after class initialization.
   */
  static final Descriptor internal_static_pelcotools_Change_descriptor;
  /**
   * Holds seven camel-case names for the message at position 0: six field names followed by
   * MsgChange. The table resolves no methods when the static block builds it. It finds getters and
   * setters by these names later, when a message class first initializes the table against its own
   * class and builder.
   */
  static final FieldAccessorTable internal_static_pelcotools_Change_fieldAccessorTable;
  /**
   * Fetched from position 1. Its table holds a single name, AuthToken. The one-name AuthToken
   * shape recurs for the login response, the logout request, the local-config request and
   * response, and the requests that list sites, Md entries, search protocols, drivers, report
   * schemas and report templates.
   */
  static final Descriptor internal_static_pelcotools_ChangeStreamRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_ChangeStreamRequest_fieldAccessorTable;
  /**
   * Position 2. Unlike most request tables here, its names do not start with AuthToken; they are
   * Password, Username and ClientName. The response at position 3 holds only AuthToken, the name
   * that leads most request tables further down.
   */
  static final Descriptor internal_static_pelcotools_LoginRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_LoginRequest_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_LoginResponse_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_LoginResponse_fieldAccessorTable;
  /**
   * Positions 4 and 5. The response at 5 gets an empty name array, which is how a message with no
   * fields is described. Eighteen messages in this file take an empty array, and each of them is a
   * response.
   */
  static final Descriptor internal_static_pelcotools_LogoutRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_LogoutRequest_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_LogoutResponse_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_LogoutResponse_fieldAccessorTable;
  /**
   * Positions 6 through 9 form one group. It holds a one-name request, then LocalConfig with
   * Username and Config, then an update request with four names, then a response whose only name
   * is AuthToken.
   */
  static final Descriptor internal_static_pelcotools_GetLocalConfigRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_GetLocalConfigRequest_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_LocalConfig_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_LocalConfig_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_UpdateLocalConfigRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_UpdateLocalConfigRequest_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_UpdateLocalConfigResponse_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_UpdateLocalConfigResponse_fieldAccessorTable;
  /**
   * Position 10 carries sixteen names, more than any other message before the Device message at
   * 59. Fourteen are field names, and the last two, DefaultValue and ForParentValue, are oneof
   * names that the table reads after the fields.
   */
  static final Descriptor internal_static_pelcotools_ConfigSchema_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_ConfigSchema_fieldAccessorTable;
  /**
   * Position 11 carries ten names, ending with Value, the oneof name that follows ValueBool,
   * ValueInt32, ValueString and ChildSetting.
   */
  static final Descriptor internal_static_pelcotools_ConfigSetting_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_ConfigSetting_fieldAccessorTable;
  /**
   * Positions 12 to 15 make up the get/set configuration group. The get request names AuthToken
   * and HostId. The set request ends with the oneof name NewValue, the error carries Description
   * and Status, and the set response ends with the oneof name ReturnValue.
   */
  static final Descriptor internal_static_pelcotools_GetConfigRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_GetConfigRequest_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_SetConfigRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_SetConfigRequest_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_SetConfigError_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_SetConfigError_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_SetConfigResponse_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_SetConfigResponse_fieldAccessorTable;
  /**
   * Positions 16 to 25 form the site group: add request, add response, list request, monitor
   * request and response, remove request and response, the Site record, and update request and
   * response. The three responses at 20, 22 and 25 have no fields.
   */
  static final Descriptor internal_static_pelcotools_AddSiteRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_AddSiteRequest_fieldAccessorTable;
  /**
   * Position 17 uses the Id, Added, Duplicate shape. The same three names appear at 27 and 63, the
   * add responses for Md entries and devices.
   */
  static final Descriptor internal_static_pelcotools_AddSiteResponse_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_AddSiteResponse_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_GetSitesRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_GetSitesRequest_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_MonitorSiteRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_MonitorSiteRequest_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_MonitorSiteResponse_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_MonitorSiteResponse_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_RemoveSiteRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_RemoveSiteRequest_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_RemoveSiteResponse_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_RemoveSiteResponse_fieldAccessorTable;
  /**
   * Position 23 carries twelve names, from Alias to Authorized. The update request at 24 takes a
   * subset of these plus AuthToken and ServerVersion.
   */
  static final Descriptor internal_static_pelcotools_Site_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_Site_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_UpdateSiteRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_UpdateSiteRequest_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_UpdateSiteResponse_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_UpdateSiteResponse_fieldAccessorTable;
  /**
   * Positions 26 to 33 form the Md group: add request and response, list request, remove request
   * and response, the Md record, and update request and response. It mirrors the site group's
   * layout but has no monitor messages.
   */
  static final Descriptor internal_static_pelcotools_AddMdRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_AddMdRequest_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_AddMdResponse_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_AddMdResponse_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_GetMdsRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_GetMdsRequest_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_RemoveMdRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_RemoveMdRequest_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_RemoveMdResponse_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_RemoveMdResponse_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_Md_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_Md_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_UpdateMdRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_UpdateMdRequest_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_UpdateMdResponse_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_UpdateMdResponse_fieldAccessorTable;
  /**
   * Positions 34 and 35: a two-name request and a response with Type and Snapshot.
   */
  static final Descriptor internal_static_pelcotools_GetSnapshotRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_GetSnapshotRequest_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_GetSnapshotResponse_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_GetSnapshotResponse_fieldAccessorTable;
  /**
   * Positions 36 to 46 are update and trigger requests for data sources, access points, alarm
   * inputs and relay outputs. Each request is paired with a response that has no fields.
   */
  static final Descriptor internal_static_pelcotools_UpdateDataSourceRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_UpdateDataSourceRequest_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_UpdateDataSourceResponse_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_UpdateDataSourceResponse_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_AccessPoint_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_AccessPoint_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_UpdateAccessPointRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_UpdateAccessPointRequest_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_UpdateAccessPointResponse_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_UpdateAccessPointResponse_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_UpdateAlarmInputRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_UpdateAlarmInputRequest_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_UpdateAlarmInputResponse_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_UpdateAlarmInputResponse_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_UpdateRelayOutputRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_UpdateRelayOutputRequest_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_UpdateRelayOutputResponse_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_UpdateRelayOutputResponse_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_TriggerRelayOutputRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_TriggerRelayOutputRequest_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_TriggerRelayOutputResponse_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_TriggerRelayOutputResponse_fieldAccessorTable;
  /**
   * Positions 47 to 49 are the record messages for data sources, alarm inputs and relay outputs.
   * They take thirteen, five and five names.
   */
  static final Descriptor internal_static_pelcotools_DataSource_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_DataSource_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_AlarmInput_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_AlarmInput_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_RelayOutput_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_RelayOutput_fieldAccessorTable;
  /**
   * Positions 50 to 58 form the analytics group: Point, Polygon and Resolution, the zone record
   * ObjectInZone, a configuration that holds DetectionZones, and the get and save requests and
   * responses. Both responses carry a Status name.
   */
  static final Descriptor internal_static_pelcotools_Point_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_Point_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_Polygon_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_Polygon_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_Resolution_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_Resolution_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_ObjectInZone_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_ObjectInZone_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_AnalyticRulesConfiguration_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_AnalyticRulesConfiguration_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_GetAnalyticRulesRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_GetAnalyticRulesRequest_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_GetAnalyticRulesResponse_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_GetAnalyticRulesResponse_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_AnalyticRulesConfigRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_AnalyticRulesConfigRequest_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_AnalyticRulesConfigResponse_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_AnalyticRulesConfigResponse_fieldAccessorTable;
  /**
   * Position 59, the Device message, carries thirty-four names, the largest table in the file.
   */
  static final Descriptor internal_static_pelcotools_Device_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_Device_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_DeviceLicense_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_DeviceLicense_fieldAccessorTable;
  /**
   * Positions 61 to 63 hold two add requests with six names each and a shared add response in the
   * Id, Added, Duplicate shape.
   */
  static final Descriptor internal_static_pelcotools_AddDeviceRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_AddDeviceRequest_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_AddGenericDeviceRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_AddGenericDeviceRequest_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_AddDeviceResponse_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_AddDeviceResponse_fieldAccessorTable;
  /**
   * Positions 64 to 71 hold the discovery, listing, search-protocol, remove and update messages
   * for devices. The update request at 70 carries ten names, ending with NewPassword.
   */
  static final Descriptor internal_static_pelcotools_DiscoverRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_DiscoverRequest_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_GetDevicesRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_GetDevicesRequest_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_GetSearchProtocolsRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_GetSearchProtocolsRequest_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_RemoveDeviceRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_RemoveDeviceRequest_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_RemoveDeviceResponse_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_RemoveDeviceResponse_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_SearchProtocol_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_SearchProtocol_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_UpdateDeviceRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_UpdateDeviceRequest_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_UpdateDeviceResponse_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_UpdateDeviceResponse_fieldAccessorTable;
  /**
   * Positions 72 to 75 hold the credential messages. The get response carries Password and
   * Username, and the apply response has no fields.
   */
  static final Descriptor internal_static_pelcotools_GetDeviceCredentialsRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_GetDeviceCredentialsRequest_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_GetDeviceCredentialsResponse_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_GetDeviceCredentialsResponse_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_ApplyDeviceCredentialsToSiteRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_ApplyDeviceCredentialsToSiteRequest_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_ApplyDeviceCredentialsToSiteResponse_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_ApplyDeviceCredentialsToSiteResponse_fieldAccessorTable;
  /**
   * Positions 76 to 80 hold the Driver record with four names, the driver list request and
   * response, and the check request and response, whose single response name is DriverExists.
   */
  static final Descriptor internal_static_pelcotools_Driver_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_Driver_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_GetDeviceDriversRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_GetDeviceDriversRequest_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_GetDeviceDriversResponse_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_GetDeviceDriversResponse_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_DoesDeviceHaveDriverRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_DoesDeviceHaveDriverRequest_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_DoesDeviceHaveDriverResponse_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_DoesDeviceHaveDriverResponse_fieldAccessorTable;
  /**
   * Positions 81 to 95 form the report group: schema and generation messages, ReportSchema,
   * ReportFilter, ReportField, the template add, list, remove and update messages, ReportTemplate,
   * and ScheduleInfo.
   */
  static final Descriptor internal_static_pelcotools_GetReportSchemasRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_GetReportSchemasRequest_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_GenerateReportRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_GenerateReportRequest_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_GenerateReportResponse_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_GenerateReportResponse_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_ReportSchema_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_ReportSchema_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_ReportFilter_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_ReportFilter_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_ReportField_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_ReportField_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_AddReportTemplateRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_AddReportTemplateRequest_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_AddReportTemplateResponse_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_AddReportTemplateResponse_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_GetReportTemplatesRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_GetReportTemplatesRequest_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_RemoveReportTemplateRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_RemoveReportTemplateRequest_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_RemoveReportTemplateResponse_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_RemoveReportTemplateResponse_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_UpdateReportTemplateRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_UpdateReportTemplateRequest_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_UpdateReportTemplateResponse_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_UpdateReportTemplateResponse_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_ReportTemplate_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_ReportTemplate_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_ScheduleInfo_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_ScheduleInfo_fieldAccessorTable;
  /**
   * Positions 96 to 103 form the file group: add, get, info, the FileInfo record, and remove. Only
   * the remove response at 103 has no fields.
   */
  static final Descriptor internal_static_pelcotools_AddFileRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_AddFileRequest_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_AddFileResponse_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_AddFileResponse_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_GetFileRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_GetFileRequest_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_GetFileResponse_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_GetFileResponse_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_GetFileInfoRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_GetFileInfoRequest_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_FileInfo_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_FileInfo_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_RemoveFileRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_RemoveFileRequest_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_RemoveFileResponse_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_RemoveFileResponse_fieldAccessorTable;
  /**
   * Positions 104 to 110 form the PTZ preset group. It has the PtzPreset record, list, create and
   * trigger messages, and ends with the last top-level message at 110.
   */
  static final Descriptor internal_static_pelcotools_PtzPreset_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_PtzPreset_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_GetPtzPresetsRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_GetPtzPresetsRequest_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_GetPtzPresetsResponse_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_GetPtzPresetsResponse_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_CreatePtzPresetRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_CreatePtzPresetRequest_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_CreatePtzPresetResponse_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_CreatePtzPresetResponse_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_TriggerPtzPresetRequest_descriptor;
  static final FieldAccessorTable internal_static_pelcotools_TriggerPtzPresetRequest_fieldAccessorTable;
  static final Descriptor internal_static_pelcotools_TriggerPtzPresetResponse_descriptor;
  /**
   * Last pair, at index 110. The static block must assign every pair declared here, or the final
   * fields fail to compile.
   */
  static final FieldAccessorTable internal_static_pelcotools_TriggerPtzPresetResponse_fieldAccessorTable;

  /**
   * Blocks instantiation from outside. The class holds only static state, and no code shown
   * creates an instance.
   */
  private MeldavikToolsProto() {
  }

  /**
   * Adds nothing to the registry. Callers can still call it alongside the registration methods of
   * other schemas without checking first whether this schema has anything to register.
   */
  public static void registerAllExtensions(
          ExtensionRegistryLite registry) {
  }

  /**
   * The overload for the full ExtensionRegistry. It exists so callers holding that type can call
   * registerAllExtensions without casting first.
   */
  public static void registerAllExtensions(
          ExtensionRegistry registry) {
    // The cast matters. ExtensionRegistry extends ExtensionRegistryLite, so without the cast
    // overload resolution would pick this same method again. It would then call itself until the
    // stack overflowed. With the cast, the call reaches the Lite overload.
    registerAllExtensions(
        (ExtensionRegistryLite) registry);
  }

  /**
   * Returns the file descriptor that the static initializer stored. The JVM runs that initializer
   * before any outside static call, so callers outside this class always get the built descriptor.
   * Threads that call during the first load wait for initialization to finish. Inside the static
   * block, the value is non-null only after the build call has run the assigner.
   */
  public static Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }

  /**
   * Holder for the gRPC service and object descriptors
   */
  private static Descriptors.FileDescriptor
        descriptor;
  static {
    // The serialized schema for meldavik_tools.proto, split into string chunks. The protobuf runtime
    // joins the chunks and parses the result. The chunk boundaries carry no meaning, but the byte
    // content must match the generated message classes exactly. If the content is edited by hand,
    // parsing or cross-checking fails during class initialization, and every message class in the
    // package then fails to load.
    java.lang.String[] descriptorData = {
            "\n\021pelco_tools.proto\022\npelcotools\032\036google/"
                    + "protobuf/duration.proto\032\037google/protobuf"
                    + "/timestamp.proto\032\036google/protobuf/wrappe"
                    + "rs.proto\"\226\002\n\006Change\022%\n\004type\030\001 \001(\0162\027.pelc"
                    + "otools.Change.Type\022\016\n\006msg_id\030\002 \001(\t\022+\n\006co"
                    + "nfig\030\007 \001(\0132\031.pelcotools.ConfigSettingH\000\022"
                    + "$\n\006device\030\010 \001(\0132\022.pelcotools.DeviceH\000\022 \n"
                    + "\004site\030\t \001(\0132\020.pelcotools.SiteH\000\022)\n\tfile_"
                    + "info\030\n \001(\0132\024.pelcotools.FileInfoH\000\"\'\n\004Ty"
                    + "pe\022\007\n\003Add\020\000\022\n\n\006Update\020\001\022\n\n\006Delete\020\002B\014\n\nm"
                    + "sg_change\")\n\023ChangeStreamRequest\022\022\n\nauth"
                    + "_token\030\001 \001(\t\"G\n\014LoginRequest\022\020\n\010password"
                    + "\030\001 \001(\t\022\020\n\010username\030\002 \001(\t\022\023\n\013client_name\030"
                    + "\004 \001(\t\"#\n\rLoginResponse\022\022\n\nauth_token\030\001 \001"
                    + "(\t\"#\n\rLogoutRequest\022\022\n\nauth_token\030\001 \001(\t\""
                    + "\020\n\016LogoutResponse\"+\n\025GetLocalConfigReque"
                    + "st\022\022\n\nauth_token\030\001 \001(\t\"/\n\013LocalConfig\022\020\n"
                    + "\010username\030\003 \001(\t\022\016\n\006config\030\017 \001(\014\"\273\001\n\030Upda"
                    + "teLocalConfigRequest\022\022\n\nauth_token\030\001 \001(\t"
                    + "\022.\n\010password\030\002 \001(\0132\034.google.protobuf.Str"
                    + "ingValue\022.\n\010username\030\003 \001(\0132\034.google.prot"
                    + "obuf.StringValue\022+\n\006config\030\017 \001(\0132\033.googl"
                    + "e.protobuf.BytesValue\"/\n\031UpdateLocalConf"
                    + "igResponse\022\022\n\nauth_token\030\001 \001(\t\"\353\004\n\014Confi"
                    + "gSchema\022+\n\004type\030\001 \001(\0162\035.pelcotools.Confi"
                    + "gSchema.Type\0228\n\013access_type\030\002 \001(\0162#.pelc"
                    + "otools.ConfigSchema.AccessType\022\027\n\017availa"
                    + "ble_value\030\003 \003(\t\022\021\n\tmax_value\030\004 \001(\005\022\021\n\tmi"
                    + "n_value\030\005 \001(\005\022\034\n\022default_value_bool\030\007 \001("
                    + "\010H\000\022\035\n\023default_value_int32\030\010 \001(\005H\000\022\036\n\024de"
                    + "fault_value_string\030\t \001(\tH\000\022\037\n\025for_parent"
                    + "_value_bool\030\n \001(\010H\001\022 \n\026for_parent_value_"
                    + "int32\030\013 \001(\005H\001\022!\n\027for_parent_value_string"
                    + "\030\014 \001(\tH\001\022\017\n\007confirm\030\r \001(\010\022\017\n\007require\030\016 \001"
                    + "(\010\022(\n multipleDeviceSelectionSupported\030\017"
                    + " \001(\010\";\n\nAccessType\022\r\n\tREAD_ONLY\020\000\022\016\n\nWRI"
                    + "TE_ONLY\020\001\022\016\n\nREAD_WRITE\020\002\"D\n\004Type\022\n\n\006NOR"
                    + "MAL\020\000\022\013\n\007COMMAND\020\001\022\013\n\007FILE_ID\020\005\022\014\n\010PASSW"
                    + "ORD\020\010\022\010\n\004TIME\020\nB\017\n\rdefault_valueB\022\n\020for_"
                    + "parent_value\"\370\001\n\rConfigSetting\022\n\n\002id\030\002 \001"
                    + "(\t\022\017\n\007host_id\030\003 \001(\t\022\014\n\004name\030\004 \001(\t\022\022\n\ngro"
                    + "up_name\030\005 \001(\t\022(\n\006schema\030\006 \001(\0132\030.pelcotoo"
                    + "ls.ConfigSchema\022\024\n\nvalue_bool\030\007 \001(\010H\000\022\025\n"
                    + "\013value_int32\030\010 \001(\005H\000\022\026\n\014value_string\030\t \001"
                    + "(\tH\000\0220\n\rchild_setting\030\017 \003(\0132\031.pelcotools"
                    + ".ConfigSettingB\007\n\005value\"7\n\020GetConfigRequ"
                    + "est\022\022\n\nauth_token\030\001 \001(\t\022\017\n\007host_id\030\003 \001(\t"
                    + "\"\241\001\n\020SetConfigRequest\022\022\n\nauth_token\030\001 \001("
                    + "\t\022\n\n\002id\030\002 \001(\t\022\017\n\007host_id\030\003 \001(\t\022\030\n\016new_va"
                    + "lue_bool\030\007 \001(\010H\000\022\031\n\017new_value_int32\030\010 \001("
                    + "\005H\000\022\032\n\020new_value_string\030\t \001(\tH\000B\013\n\tnew_v"
                    + "alue\"\266\001\n\016SetConfigError\022\023\n\013description\030\001"
                    + " \001(\t\0221\n\006status\030\002 \001(\0162!.pelcotools.SetCon"
                    + "figError.Status\"\\\n\006Status\022\024\n\020INVALID_ARG"
                    + "UMENT\020\000\022\024\n\020OPERATION_FAILED\020\001\022\017\n\013UNAVAIL"
                    + "ABLE\020\002\022\025\n\021PERMISSION_DENIED\020\003\"\221\001\n\021SetCon"
                    + "figResponse\022\017\n\007host_id\030\001 \001(\t\022/\n\007file_id\030"
                    + "\002 \001(\0132\034.google.protobuf.StringValueH\000\022+\n"
                    + "\005error\030\003 \001(\0132\032.pelcotools.SetConfigError"
                    + "H\000B\r\n\013returnValue\"\326\001\n\016AddSiteRequest\022\022\n\n"
                    + "auth_token\030\001 \001(\t\022\r\n\005alias\030\002 \001(\t\022\014\n\004host\030"
                    + "\003 \001(\t\022\020\n\010password\030\004 \001(\t\022\014\n\004port\030\005 \001(\005\022\020\n"
                    + "\010username\030\006 \001(\t\022\032\n\022invalidCertWarning\030\007 "
                    + "\001(\010\022\020\n\010systemId\030\010 \001(\t\0223\n\rserverVersion\030\t"
                    + " \001(\0132\034.google.protobuf.StringValue\"?\n\017Ad"
                    + "dSiteResponse\022\n\n\002id\030\001 \001(\t\022\r\n\005added\030\002 \001(\010"
                    + "\022\021\n\tduplicate\030\003 \001(\010\"%\n\017GetSitesRequest\022\022"
                    + "\n\nauth_token\030\001 \001(\t\"4\n\022MonitorSiteRequest"
                    + "\022\022\n\nauth_token\030\001 \001(\t\022\n\n\002id\030\002 \001(\t\"\025\n\023Moni"
                    + "torSiteResponse\"3\n\021RemoveSiteRequest\022\022\n\n"
                    + "auth_token\030\001 \001(\t\022\n\n\002id\030\002 \001(\t\"\024\n\022RemoveSi"
                    + "teResponse\"\370\002\n\004Site\022\r\n\005alias\030\001 \001(\t\022\n\n\002id"
                    + "\030\002 \001(\t\022\014\n\004host\030\003 \001(\t\022\020\n\010password\030\004 \001(\t\022\014"
                    + "\n\004port\030\005 \001(\005\022%\n\005state\030\006 \001(\0162\026.pelcotools"
                    + ".Site.State\022#\n\004type\030\007 \001(\0162\025.pelcotools.S"
                    + "ite.Type\022\016\n\006vendor\030\010 \001(\t\022\017\n\007version\030\t \001("
                    + "\t\022\020\n\010username\030\n \001(\t\022\032\n\022invalidCertWarnin"
                    + "g\030\013 \001(\010\022.\n\nauthorized\030\017 \001(\0132\032.google.pro"
                    + "tobuf.BoolValue\"3\n\005State\022\021\n\rUNKNOWN_STAT"
                    + "E\020\000\022\n\n\006ONLINE\020\001\022\013\n\007OFFLINE\020\002\"\'\n\004Type\022\013\n\007"
                    + "UNKNOWN\020\000\022\006\n\002VX\020\001\022\n\n\006ENDURA\020\002\"\330\002\n\021Update"
                    + "SiteRequest\022\022\n\nauth_token\030\001 \001(\t\022\n\n\002id\030\002 "
                    + "\001(\t\022+\n\005alias\030\003 \001(\0132\034.google.protobuf.Str"
                    + "ingValue\022.\n\010password\030\004 \001(\0132\034.google.prot"
                    + "obuf.StringValue\022.\n\010username\030\005 \001(\0132\034.goo"
                    + "gle.protobuf.StringValue\022)\n\004port\030\006 \001(\0132\033"
                    + ".google.protobuf.Int32Value\0226\n\022invalidCe"
                    + "rtWarning\030\007 \001(\0132\032.google.protobuf.BoolVa"
                    + "lue\0223\n\rserverVersion\030\t \001(\0132\034.google.prot"
                    + "obuf.StringValue\"\024\n\022UpdateSiteResponse\"\235"
                    + "\001\n\014AddMdRequest\022\022\n\nauth_token\030\001 \001(\t\022\r\n\005a"
                    + "lias\030\002 \001(\t\022\014\n\004host\030\003 \001(\t\022\020\n\010password\030\004 \001"
                    + "(\t\022\014\n\004port\030\005 \001(\005\022\020\n\010username\030\006 \001(\t\022\032\n\022in"
                    + "validCertWarning\030\007 \001(\010\022\016\n\006useSsl\030\010 \001(\010\"="
                    + "\n\rAddMdResponse\022\n\n\002id\030\001 \001(\t\022\r\n\005added\030\002 \001"
                    + "(\010\022\021\n\tduplicate\030\003 \001(\010\"#\n\rGetMdsRequest\022\022"
                    + "\n\nauth_token\030\001 \001(\t\"1\n\017RemoveMdRequest\022\022\n"
                    + "\nauth_token\030\001 \001(\t\022\n\n\002id\030\002 \001(\t\"\022\n\020RemoveM"
                    + "dResponse\"\225\002\n\002Md\022\r\n\005alias\030\001 \001(\t\022\n\n\002id\030\002 "
                    + "\001(\t\022\014\n\004host\030\003 \001(\t\022\020\n\010password\030\004 \001(\t\022\014\n\004p"
                    + "ort\030\005 \001(\005\022#\n\005state\030\006 \001(\0162\024.pelcotools.Md"
                    + ".State\022\020\n\010username\030\010 \001(\t\022\032\n\022invalidCertW"
                    + "arning\030\013 \001(\010\022\016\n\006useSsl\030\t \001(\010\022.\n\nauthoriz"
                    + "ed\030\017 \001(\0132\032.google.protobuf.BoolValue\"3\n\005"
                    + "State\022\021\n\rUNKNOWN_STATE\020\000\022\n\n\006ONLINE\020\001\022\013\n\007"
                    + "OFFLINE\020\002\"\315\002\n\017UpdateMdRequest\022\022\n\nauth_to"
                    + "ken\030\001 \001(\t\022\n\n\002id\030\002 \001(\t\022+\n\005alias\030\003 \001(\0132\034.g"
                    + "oogle.protobuf.StringValue\022.\n\010password\030\004"
                    + " \001(\0132\034.google.protobuf.StringValue\022.\n\010us"
                    + "ername\030\005 \001(\0132\034.google.protobuf.StringVal"
                    + "ue\022)\n\004port\030\006 \001(\0132\033.google.protobuf.Int32"
                    + "Value\0226\n\022invalidCertWarning\030\007 \001(\0132\032.goog"
                    + "le.protobuf.BoolValue\022*\n\006useSsl\030\010 \001(\0132\032."
                    + "google.protobuf.BoolValue\"\022\n\020UpdateMdRes"
                    + "ponse\"4\n\022GetSnapshotRequest\022\022\n\nauth_toke"
                    + "n\030\001 \001(\t\022\n\n\002id\030\002 \001(\t\"\214\001\n\023GetSnapshotRespo"
                    + "nse\0222\n\004type\030\001 \001(\0162$.pelcotools.GetSnapsh"
                    + "otResponse.Type\022\020\n\010snapshot\030\002 \001(\014\"/\n\004Typ"
                    + "e\022\013\n\007UNKNOWN\020\000\022\007\n\003BMP\020\001\022\010\n\004JPEG\020\002\022\007\n\003PNG"
                    + "\020\003\"\277\001\n\027UpdateDataSourceRequest\022\022\n\nauth_t"
                    + "oken\030\001 \001(\t\022\n\n\002id\030\002 \001(\t\022+\n\007enabled\030\003 \001(\0132"
                    + "\032.google.protobuf.BoolValue\022*\n\004name\030\004 \001("
                    + "\0132\034.google.protobuf.StringValue\022+\n\006numbe"
                    + "r\030\005 \001(\0132\033.google.protobuf.Int32Value\"\032\n\030"
                    + "UpdateDataSourceResponse\"\234\003\n\013AccessPoint"
                    + "\022\n\n\002id\030\001 \001(\t\022\014\n\004name\030\002 \001(\t\022,\n\005state\030\003 \001("
                    + "\0162\035.pelcotools.AccessPoint.State\022.\n\006stat"
                    + "us\030\004 \003(\0162\036.pelcotools.AccessPoint.Status"
                    + "\022*\n\004type\030\005 \001(\0162\034.pelcotools.AccessPoint."
                    + "Type\"4\n\005State\022\021\n\rUNKNOWN_STATE\020\000\022\n\n\006ACTI"
                    + "VE\020\001\022\014\n\010INACTIVE\020\002\"t\n\006Status\022\022\n\016UNKNOWN_"
                    + "STATUS\020\000\022\n\n\006CLOSED\020\001\022\013\n\007FAULTED\020\002\022\n\n\006FOR"
                    + "CED\020\003\022\n\n\006LOCKED\020\004\022\n\n\006OPENED\020\005\022\013\n\007PROPPED"
                    + "\020\006\022\014\n\010UNLOCKED\020\007\"=\n\004Type\022\013\n\007UNKNOWN\020\000\022\010\n"
                    + "\004DOOR\020\001\022\024\n\020DOOR_WITH_READER\020\002\022\010\n\004GATE\020\003\""
                    + "\222\001\n\030UpdateAccessPointRequest\022\022\n\nauth_tok"
                    + "en\030\001 \001(\t\022\n\n\002id\030\002 \001(\t\022*\n\004name\030\003 \001(\0132\034.goo"
                    + "gle.protobuf.StringValue\022*\n\004type\030\004 \001(\0162\034"
                    + ".pelcotools.AccessPoint.Type\"\033\n\031UpdateAc"
                    + "cessPointResponse\"\303\001\n\027UpdateAlarmInputRe"
                    + "quest\022\022\n\nauth_token\030\001 \001(\t\022\n\n\002id\030\002 \001(\t\0221\n"
                    + "\013description\030\003 \001(\0132\034.google.protobuf.Str"
                    + "ingValue\022*\n\004name\030\004 \001(\0132\034.google.protobuf"
                    + ".StringValue\022)\n\004type\030\005 \001(\0162\033.pelcotools."
                    + "AlarmInput.Type\"\032\n\030UpdateAlarmInputRespo"
                    + "nse\"\306\001\n\030UpdateRelayOutputRequest\022\022\n\nauth"
                    + "_token\030\001 \001(\t\022\n\n\002id\030\002 \001(\t\0221\n\013description\030"
                    + "\003 \001(\0132\034.google.protobuf.StringValue\022*\n\004n"
                    + "ame\030\004 \001(\0132\034.google.protobuf.StringValue\022"
                    + "+\n\007enabled\030\005 \001(\0132\032.google.protobuf.BoolV"
                    + "alue\"\033\n\031UpdateRelayOutputResponse\"i\n\031Tri"
                    + "ggerRelayOutputRequest\022\022\n\nauth_token\030\001 \001"
                    + "(\t\022\n\n\002id\030\002 \001(\t\022,\n\005state\030\003 \001(\0162\035.pelcotoo"
                    + "ls.RelayOutput.State\"\034\n\032TriggerRelayOutp"
                    + "utResponse\"\227\004\n\nDataSource\022\n\n\002id\030\001 \001(\t\022\n\n"
                    + "\002ip\030\002 \001(\t\022\014\n\004name\030\003 \001(\t\022+\n\006number\030\004 \001(\0132"
                    + "\033.google.protobuf.Int32Value\022)\n\004type\030\005 \001"
                    + "(\0162\033.pelcotools.DataSource.Type\022+\n\007enabl"
                    + "ed\030\006 \001(\0132\032.google.protobuf.BoolValue\022-\n\t"
                    + "capturing\030\017 \001(\0132\032.google.protobuf.BoolVa"
                    + "lue\022-\n\trecording\030\020 \001(\0132\032.google.protobuf"
                    + ".BoolValue\022(\n\004live\030\021 \001(\0132\032.google.protob"
                    + "uf.BoolValue\022,\n\010recorded\030\022 \001(\0132\032.google."
                    + "protobuf.BoolValue\022\'\n\003ptz\030\023 \001(\0132\032.google"
                    + ".protobuf.BoolValue\022-\n\tpanoramic\030\024 \001(\0132\032"
                    + ".google.protobuf.BoolValue\022\027\n\017device_end"
                    + "point\030\025 \001(\t\"7\n\004Type\022\013\n\007UNKNOWN\020\000\022\t\n\005AUDI"
                    + "O\020\001\022\t\n\005VIDEO\020\002\022\014\n\010METADATA\020\003\"\362\001\n\nAlarmIn"
                    + "put\022\n\n\002id\030\001 \001(\t\022\014\n\004name\030\002 \001(\t\022\023\n\013descrip"
                    + "tion\030\003 \001(\t\022+\n\005state\030\004 \001(\0162\034.pelcotools.A"
                    + "larmInput.State\022)\n\004type\030\005 \001(\0162\033.pelcotoo"
                    + "ls.AlarmInput.Type\".\n\005State\022\013\n\007UNKNOWN\020\000"
                    + "\022\n\n\006ACTIVE\020\001\022\014\n\010INACTIVE\020\002\"-\n\004Type\022\020\n\014UN"
                    + "KNOWN_TYPE\020\000\022\t\n\005ALARM\020\001\022\010\n\004FIRE\020\002\"\307\001\n\013Re"
                    + "layOutput\022\n\n\002id\030\001 \001(\t\022\014\n\004name\030\002 \001(\t\022\023\n\013d"
                    + "escription\030\003 \001(\t\022,\n\005state\030\004 \001(\0162\035.pelcot"
                    + "ools.RelayOutput.State\022+\n\007enabled\030\005 \001(\0132"
                    + "\032.google.protobuf.BoolValue\".\n\005State\022\013\n\007"
                    + "UNKNOWN\020\000\022\n\n\006ACTIVE\020\001\022\014\n\010INACTIVE\020\002\"\035\n\005P"
                    + "oint\022\t\n\001x\030\001 \001(\002\022\t\n\001y\030\002 \001(\002\",\n\007Polygon\022!\n"
                    + "\006points\030\001 \003(\0132\021.pelcotools.Point\"+\n\nReso"
                    + "lution\022\r\n\005width\030\001 \001(\r\022\016\n\006height\030\002 \001(\r\"\201\002"
                    + "\n\014ObjectInZone\022\n\n\002id\030\001 \001(\t\022\014\n\004name\030\002 \001(\t"
                    + "\022,\n\004type\030\003 \001(\0162\036.pelcotools.AnalyticObje"
                    + "ctType\022\017\n\007enabled\030\004 \001(\010\022\022\n\nptz_preset\030\005 "
                    + "\001(\t\022\026\n\016event_severity\030\006 \001(\r\022\023\n\013sensitivi"
                    + "ty\030\007 \001(\r\0221\n\021coordinate_system\030\010 \001(\0132\026.pe"
                    + "lcotools.Resolution\022$\n\007polygon\030\t \001(\0132\023.p"
                    + "elcotools.Polygon\"O\n\032AnalyticRulesConfig"
                    + "uration\0221\n\017detection_zones\030\001 \003(\0132\030.pelco"
                    + "tools.ObjectInZone\"@\n\027GetAnalyticRulesRe"
                    + "quest\022\022\n\nauth_token\030\001 \001(\t\022\021\n\tdevice_id\030\002"
                    + " \001(\t\"\212\001\n\030GetAnalyticRulesResponse\0226\n\006sta"
                    + "tus\030\001 \001(\0162&.pelcotools.AnalyticRuleRespo"
                    + "nseStatus\0226\n\006config\030\002 \001(\0132&.pelcotools.A"
                    + "nalyticRulesConfiguration\"{\n\032AnalyticRul"
                    + "esConfigRequest\022\022\n\nauth_token\030\001 \001(\t\022\021\n\td"
                    + "evice_id\030\002 \001(\t\0226\n\006config\030\003 \001(\0132&.pelcoto"
                    + "ols.AnalyticRulesConfiguration\"U\n\033Analyt"
                    + "icRulesConfigResponse\0226\n\006status\030\001 \001(\0162&."
                    + "pelcotools.AnalyticRuleResponseStatus\"\204\016"
                    + "\n\006Device\022\n\n\002id\030\001 \001(\t\022\n\n\002ip\030\002 \001(\t\022\014\n\004name"
                    + "\030\003 \001(\t\022\022\n\ndate_added\030\004 \001(\t\022\013\n\003mac\030\005 \001(\t\022"
                    + "\r\n\005model\030\006 \001(\t\022\016\n\006serial\030\007 \001(\t\022\026\n\016site_d"
                    + "evice_id\030\010 \001(\t\022\017\n\007site_id\030\t \001(\t\022\032\n\022local"
                    + "ly_discovered\030\n \001(\010\022&\n\006source\030\013 \003(\0132\026.pe"
                    + "lcotools.DataSource\022\'\n\005state\030\014 \001(\0162\030.pel"
                    + "cotools.Device.State\022%\n\004type\030\r \001(\0162\027.pel"
                    + "cotools.Device.Type\022\020\n\010username\030\016 \001(\t\022\016\n"
                    + "\006vendor\030\017 \001(\t\022\017\n\007version\030\020 \001(\t\022\022\n\nwebapp"
                    + "_url\030\021 \001(\t\022\021\n\tdriver_id\030\024 \001(\t\022\023\n\013driver_"
                    + "data\030\035 \001(\t\022.\n\nauthorized\030\022 \001(\0132\032.google."
                    + "protobuf.BoolValue\0220\n\014commissioned\030\023 \001(\013"
                    + "2\032.google.protobuf.BoolValue\0223\n\017site_aut"
                    + "horized\030\025 \001(\0132\032.google.protobuf.BoolValu"
                    + "e\0223\n\017id_inconsistent\030\026 \001(\0132\032.google.prot"
                    + "obuf.BoolValue\022,\n\nsite_state\030\027 \001(\0162\030.pel"
                    + "cotools.Device.State\022)\n\004port\030\030 \001(\0132\033.goo"
                    + "gle.protobuf.Int32Value\022)\n\006status\030\031 \003(\0162"
                    + "\031.pelcotools.Device.Status\022.\n\013site_statu"
                    + "s\030\032 \003(\0162\031.pelcotools.Device.Status\022-\n\014ac"
                    + "cess_point\030\037 \003(\0132\027.pelcotools.AccessPoin"
                    + "t\022%\n\005alarm\030\033 \003(\0132\026.pelcotools.AlarmInput"
                    + "\022&\n\005relay\030\034 \003(\0132\027.pelcotools.RelayOutput"
                    + "\022.\n\010hostname\030\036 \001(\0132\034.google.protobuf.Str"
                    + "ingValue\0226\n\022site_allows_delete\030  \001(\0132\032.g"
                    + "oogle.protobuf.BoolValue\022+\n\010licenses\030! \003"
                    + "(\0132\031.pelcotools.DeviceLicense\022S\n\034initial"
                    + "ization_status_reason\030\" \003(\0162-.pelcotools"
                    + ".Device.InitializationStatusReason\"3\n\005St"
                    + "ate\022\021\n\rUNKNOWN_STATE\020\000\022\n\n\006ONLINE\020\001\022\013\n\007OF"
                    + "FLINE\020\002\"\334\001\n\004Type\022\013\n\007UNKNOWN\020\000\022\007\n\003ACC\020\001\022\016"
                    + "\n\nALL_IN_ONE\020\002\022\n\n\006CAMERA\020\003\022\010\n\004CORE\020\004\022\013\n\007"
                    + "DECODER\020\005\022\013\n\007ENCODER\020\006\022\014\n\010EXTERNAL\020\007\022\013\n\007"
                    + "GENERIC\020\010\022\006\n\002MG\020\t\022\013\n\007MONITOR\020\n\022\014\n\010RECORD"
                    + "ER\020\013\022\006\n\002UI\020\014\022\023\n\017ANALYTIC_SERVER\020\r\022\025\n\021ACC"
                    + "ESS_CONTROLLER\020\016\022\014\n\010DATABASE\020\017\"\315\001\n\006Statu"
                    + "s\022\022\n\016UNKNOWN_STATUS\020\000\022\023\n\017UNAUTHENTICATED"
                    + "\020\001\022\020\n\014INITIALIZING\020\002\022\023\n\017ID_INCONSISTENT\020"
                    + "\003\022\017\n\013NSM_MANAGER\020\004\022\016\n\nNSM_MEMBER\020\005\022\023\n\017IP"
                    + "_INCONSISTENT\020\006\022\020\n\014AUTH_EXPIRED\020\007\022\021\n\rUSE"
                    + "R_REQUIRED\020\010\022\030\n\024FAILED_TO_INITIALIZE\020\t\"\233"
                    + "\001\n\032InitializationStatusReason\022\022\n\016UNKNOWN"
                    + "_REASON\020\000\022\022\n\016CONNECT_FAILED\020\001\022\017\n\013NO_RESP"
                    + "ONSE\020\002\022\021\n\rNOT_SUPPORTED\020\003\022\022\n\016SERVER_OFFL"
                    + "INE\020\004\022\016\n\nSOAP_FAULT\020\005\022\r\n\tTIMED_OUT\020\006\"<\n\r"
                    + "DeviceLicense\022\031\n\021LicensableFeature\030\001 \001(\t"
                    + "\022\020\n\010licensed\030\002 \001(\010\"\230\001\n\020AddDeviceRequest\022"
                    + "\022\n\nauth_token\030\001 \001(\t\022\014\n\004host\030\002 \001(\t\022\020\n\010pas"
                    + "sword\030\003 \001(\t\022\020\n\010username\030\004 \001(\t\022)\n\004port\030\005 "
                    + "\001(\0132\033.google.protobuf.Int32Value\022\023\n\013driv"
                    + "er_type\030\006 \001(\t\"z\n\027AddGenericDeviceRequest"
                    + "\022\022\n\nauth_token\030\001 \001(\t\022\014\n\004host\030\002 \001(\t\022\014\n\004na"
                    + "me\030\003 \001(\t\022\020\n\010username\030\004 \001(\t\022\020\n\010password\030\005"
                    + " \001(\t\022\013\n\003uri\030\006 \003(\t\"A\n\021AddDeviceResponse\022\n"
                    + "\n\002id\030\001 \001(\t\022\r\n\005added\030\002 \001(\010\022\021\n\tduplicate\030\003"
                    + " \001(\010\"X\n\017DiscoverRequest\022\022\n\nauth_token\030\001 "
                    + "\001(\t\0221\n\010protocol\030\002 \003(\0162\037.pelcotools.Searc"
                    + "hProtocol.Type\"\201\001\n\021GetDevicesRequest\022\022\n\n"
                    + "auth_token\030\001 \001(\t\022-\n\007site_id\030\002 \001(\0132\034.goog"
                    + "le.protobuf.StringValue\022)\n\005local\030\003 \001(\0132\032"
                    + ".google.protobuf.BoolValue\"/\n\031GetSearchP"
                    + "rotocolsRequest\022\022\n\nauth_token\030\001 \001(\t\"5\n\023R"
                    + "emoveDeviceRequest\022\022\n\nauth_token\030\001 \001(\t\022\n"
                    + "\n\002id\030\002 \001(\t\"\026\n\024RemoveDeviceResponse\"z\n\016Se"
                    + "archProtocol\022-\n\004type\030\001 \001(\0162\037.pelcotools."
                    + "SearchProtocol.Type\022\014\n\004name\030\002 \001(\t\"+\n\004Typ"
                    + "e\022\010\n\004SSDP\020\000\022\017\n\013WSDISCOVERY\020\001\022\010\n\004DEEP\020\t\"\255"
                    + "\003\n\023UpdateDeviceRequest\022\022\n\nauth_token\030\001 \001"
                    + "(\t\022\n\n\002id\030\002 \001(\t\022*\n\004name\030\003 \001(\0132\034.google.pr"
                    + "otobuf.StringValue\022.\n\010password\030\004 \001(\0132\034.g"
                    + "oogle.protobuf.StringValue\022.\n\010username\030\005"
                    + " \001(\0132\034.google.protobuf.StringValue\0221\n\013dr"
                    + "iver_type\030\006 \001(\0132\034.google.protobuf.String"
                    + "Value\022(\n\002ip\030\007 \001(\0132\034.google.protobuf.Stri"
                    + "ngValue\022.\n\010hostname\030\010 \001(\0132\034.google.proto"
                    + "buf.StringValue\022)\n\004port\030\t \001(\0132\033.google.p"
                    + "rotobuf.Int32Value\0222\n\014new_password\030\n \001(\013"
                    + "2\034.google.protobuf.StringValue\"\026\n\024Update"
                    + "DeviceResponse\"=\n\033GetDeviceCredentialsRe"
                    + "quest\022\022\n\nauth_token\030\001 \001(\t\022\n\n\002id\030\002 \001(\t\"~\n"
                    + "\034GetDeviceCredentialsResponse\022.\n\010passwor"
                    + "d\030\001 \001(\0132\034.google.protobuf.StringValue\022.\n"
                    + "\010username\030\002 \001(\0132\034.google.protobuf.String"
                    + "Value\"E\n#ApplyDeviceCredentialsToSiteReq"
                    + "uest\022\022\n\nauth_token\030\001 \001(\t\022\n\n\002id\030\002 \001(\t\"&\n$"
                    + "ApplyDeviceCredentialsToSiteResponse\"E\n\006"
                    + "Driver\022\014\n\004type\030\001 \001(\t\022\014\n\004name\030\002 \001(\t\022\016\n\006ve"
                    + "ndor\030\003 \001(\t\022\017\n\007version\030\004 \001(\t\"-\n\027GetDevice"
                    + "DriversRequest\022\022\n\nauth_token\030\001 \001(\t\"?\n\030Ge"
                    + "tDeviceDriversResponse\022#\n\007drivers\030\001 \003(\0132"
                    + "\022.pelcotools.Driver\"C\n\033DoesDeviceHaveDri"
                    + "verRequest\022\022\n\nauth_token\030\001 \001(\t\022\020\n\010device"
                    + "Id\030\002 \001(\t\"4\n\034DoesDeviceHaveDriverResponse"
                    + "\022\024\n\014driverExists\030\001 \001(\010\"-\n\027GetReportSchem"
                    + "asRequest\022\022\n\nauth_token\030\001 \001(\t\"\\\n\025Generat"
                    + "eReportRequest\022\022\n\nauth_token\030\001 \001(\t\022/\n\rre"
                    + "port_schema\030\002 \001(\0132\030.pelcotools.ReportSch"
                    + "ema\"$\n\026GenerateReportResponse\022\n\n\002id\030\002 \001("
                    + "\t\"\214\004\n\014ReportSchema\022+\n\004type\030\001 \001(\0162\035.pelco"
                    + "tools.ReportSchema.Type\022\r\n\005title\030\002 \001(\t\022\r"
                    + "\n\005local\030\r \001(\010\022.\n\nstart_time\030\003 \001(\0132\032.goog"
                    + "le.protobuf.Timestamp\022+\n\010duration\030\004 \001(\0132"
                    + "\031.google.protobuf.Duration\022/\n\rreport_fil"
                    + "ter\030\n \003(\0132\030.pelcotools.ReportFilter\022&\n\005f"
                    + "ield\030\013 \003(\0132\027.pelcotools.ReportField\0229\n\006f"
                    + "ormat\030\014 \003(\0162).pelcotools.ReportSchema.Re"
                    + "portFormatType\"/\n\020ReportFormatType\022\007\n\003Cs"
                    + "v\020\000\022\007\n\003Pdf\020\001\022\t\n\005Plain\020\002\"\216\001\n\004Type\022\n\n\006Came"
                    + "ra\020\000\022\t\n\005Event\020\001\022\020\n\014RecordingGap\020\002\022\010\n\004Rol"
                    + "e\020\003\022\013\n\007Storage\020\004\022\n\n\006System\020\005\022\010\n\004User\020\006\022\016"
                    + "\n\nUserAction\020\007\022\024\n\020CameraRoleAccess\020\010\022\n\n\006"
                    + "Device\020\t\"\370\001\n\014ReportFilter\022-\n\007site_id\030\001 \001"
                    + "(\0132\034.google.protobuf.StringValue\0225\n\004type"
                    + "\030\002 \001(\0162\'.pelcotools.ReportFilter.DataFil"
                    + "terType\022\026\n\016data_filter_id\030\003 \003(\t\"j\n\016DataF"
                    + "ilterType\022\010\n\004None\020\000\022\016\n\nDataSource\020\001\022\017\n\013D"
                    + "ataStorage\020\002\022\n\n\006Device\020\003\022\r\n\tSituation\020\004\022"
                    + "\010\n\004User\020\005\022\010\n\004Role\020\006\"\200\025\n\013ReportField\022*\n\004t"
                    + "ype\030\001 \001(\0162\034.pelcotools.ReportField.Type\022"
                    + "\014\n\004name\030\002 \001(\t\022\020\n\010selected\030\003 \001(\010\022-\n\014child"
                    + "_fields\030\n \003(\0132\027.pelcotools.ReportField\"\365"
                    + "\023\n\004Type\022\017\n\013field_group\020\000\022\021\n\ralarminput_i"
                    + "d\020\001\022\023\n\017alarminput_name\020\002\022\031\n\025camera_strea"
                    + "m_bitrate\020\024\022\030\n\024camera_stream_format\020\025\022\033\n"
                    + "\027camera_stream_framerate\020\026\022\034\n\030camera_str"
                    + "eam_resolution\020\027\022\035\n\031camera_stream_encodi"
                    + "ng_id\020\030\022\034\n\030configured_max_retention\020\031\022\021\n"
                    + "\rdatasource_id\020(\022\023\n\017datasource_name\020)\022\025\n"
                    + "\021datasource_number\020*\022\030\n\024datasource_recor"
                    + "ding\020+\022\024\n\020datasource_state\020,\022\023\n\017datasour"
                    + "ce_type\020-\022\030\n\024datastorage_failover\020<\022\022\n\016d"
                    + "atastorage_id\020=\022\024\n\020datastorage_name\020>\022\024\n"
                    + "\020datastorage_type\020?\022\031\n\025datastorage_reten"
                    + "tion\020@\022\r\n\tdevice_id\020Q\022\r\n\tdevice_ip\020R\022\020\n\014"
                    + "device_model\020S\022\017\n\013device_name\020T\022\021\n\rdevic"
                    + "e_serial\020U\022\020\n\014device_state\020V\022\021\n\rdevice_v"
                    + "endor\020W\022\022\n\016device_version\020X\022\027\n\023device_co"
                    + "mmissioned\020Y\022\017\n\013device_port\020Z\022\017\n\013device_"
                    + "type\020[\022\023\n\017device_hostname\020\\\022\014\n\010event_id\020"
                    + "d\022\027\n\023event_ack_client_id\020e\022\031\n\025event_ack_"
                    + "client_name\020f\022\023\n\017event_ack_state\020g\022\022\n\016ev"
                    + "ent_ack_time\020h\022\022\n\016event_ack_user\020i\022\022\n\016ev"
                    + "ent_severity\020j\022\030\n\024event_situation_type\020k"
                    + "\022\032\n\026event_source_client_id\020l\022\032\n\026event_so"
                    + "urce_device_id\020m\022\034\n\030event_source_device_"
                    + "name\020n\022\032\n\026event_source_user_name\020o\022\016\n\nev"
                    + "ent_time\020p\022\r\n\tgap_start\020x\022\013\n\007gap_end\020y\022\016"
                    + "\n\ngap_reason\020z\022\025\n\021gap_filler_status\020{\022\031\n"
                    + "\024privilege_permission\020\214\001\022\027\n\022privilege_pr"
                    + "iority\020\215\001\022\031\n\024privilege_restricted\020\216\001\022\021\n\014"
                    + "property_ids\020\240\001\022\022\n\rproperty_mods\020\241\001\022\023\n\016p"
                    + "roperty_other\020\242\001\022\035\n\030permission_surveil_v"
                    + "ideo\020\252\001\022!\n\034permission_surveil_video_ptz\020"
                    + "\253\001\022&\n!permission_surveil_video_ptz_lock\020"
                    + "\254\001\022$\n\037permission_surveil_video_record\020\255\001"
                    + "\022\034\n\027permission_invest_clips\020\256\001\022\"\n\035permis"
                    + "sion_invest_clips_marks\020\257\001\022(\n#permission"
                    + "_invest_clips_marks_locks\020\260\001\022 \n\033permissi"
                    + "on_super_ptzpresets\020\261\001\022\034\n\027permission_dev"
                    + "_settings\020\262\001\022\035\n\030permission_sys_recording"
                    + "\020\263\001\022\014\n\007role_id\020\310\001\022\016\n\trole_name\020\311\001\022\023\n\016sit"
                    + "uation_name\020\334\001\022\016\n\tsystem_id\020\360\001\022\020\n\013system"
                    + "_name\020\361\001\022\027\n\022system_num_devices\020\362\001\022!\n\034sys"
                    + "tem_num_video_datasources\020\363\001\022!\n\034system_n"
                    + "um_audio_datasources\020\364\001\022\034\n\027system_num_da"
                    + "tastorages\020\365\001\022\025\n\020system_num_users\020\366\001\022\014\n\007"
                    + "user_id\020\204\002\022\016\n\tuser_name\020\205\002\022\025\n\020user_emplo"
                    + "yee_id\020\206\002\022\024\n\017user_first_name\020\207\002\022\023\n\016user_"
                    + "last_name\020\210\002\022\024\n\017user_role_names\020\211\002\022\016\n\tus"
                    + "er_note\020\212\002\022\026\n\021user_phone_number\020\213\002\022\035\n\030us"
                    + "er_password_expiration\020\215\002\022\020\n\013status_http"
                    + "\020\217\002\022\020\n\013status_rtsp\020\220\002\022\031\n\024status_service_"
                    + "state\020\221\002\022\026\n\021line_counter_name\020\222\002\022\026\n\021line"
                    + "_counter_type\020\223\002\022\022\n\rdatasource_ip\020\224\002\022\027\n\022"
                    + "line_counter_count\020\225\002\022\032\n\025line_counter_in"
                    + "_count\020\226\002\022\033\n\026line_counter_out_count\020\227\002\022\034"
                    + "\n\027line_counter_start_time\020\230\002\022\032\n\025line_cou"
                    + "nter_end_time\020\231\002\022\"\n\035line_counter_count_c"
                    + "orrection\020\232\002\022&\n!line_counter_out_count_c"
                    + "orrection\020\233\002\022%\n line_counter_in_count_co"
                    + "rrection\020\234\002\022\021\n\014license_name\020\235\002\022\032\n\025licens"
                    + "e_activation_id\020\236\002\022\025\n\020license_added_on\020\237"
                    + "\002\022\023\n\016license_status\020\240\002\022\027\n\022license_expira"
                    + "tion\020\241\002\022\022\n\rlicense_total\020\242\002\022\021\n\014license_u"
                    + "sed\020\243\002\022\026\n\021license_remaining\020\244\002\"\213\001\n\030AddRe"
                    + "portTemplateRequest\022\022\n\nauth_token\030\001 \001(\t\022"
                    + "/\n\rreport_schema\030\002 \001(\0132\030.pelcotools.Repo"
                    + "rtSchema\022*\n\010schedule\030\003 \001(\0132\030.pelcotools."
                    + "ScheduleInfo\"\'\n\031AddReportTemplateRespons"
                    + "e\022\n\n\002id\030\001 \001(\t\"/\n\031GetReportTemplatesReque"
                    + "st\022\022\n\nauth_token\030\001 \001(\t\"=\n\033RemoveReportTe"
                    + "mplateRequest\022\022\n\nauth_token\030\001 \001(\t\022\n\n\002id\030"
                    + "\002 \001(\t\"\036\n\034RemoveReportTemplateResponse\"\232\001"
                    + "\n\033UpdateReportTemplateRequest\022\022\n\nauth_to"
                    + "ken\030\001 \001(\t\022\n\n\002id\030\002 \001(\t\022/\n\rreport_schema\030\003"
                    + " \001(\0132\030.pelcotools.ReportSchema\022*\n\010schedu"
                    + "le\030\004 \001(\0132\030.pelcotools.ScheduleInfo\"\036\n\034Up"
                    + "dateReportTemplateResponse\"y\n\016ReportTemp"
                    + "late\022\n\n\002id\030\001 \001(\t\022/\n\rreport_schema\030\002 \001(\0132",
            "\030.pelcotools.ReportSchema\022*\n\010schedule\030\003 "
                    + "\001(\0132\030.pelcotools.ScheduleInfo\"\331\002\n\014Schedu"
                    + "leInfo\0226\n\nrecur_type\030\001 \001(\0162\".pelcotools."
                    + "ScheduleInfo.RecurType\022\r\n\005recur\030\002 \003(\005\022\025\n"
                    + "\rschedule_time\030\003 \001(\005\0221\n\013export_path\030\004 \001("
                    + "\0132\034.google.protobuf.StringValue\0226\n\020netwo"
                    + "rk_username\030\005 \001(\0132\034.google.protobuf.Stri"
                    + "ngValue\0226\n\020network_password\030\006 \001(\0132\034.goog"
                    + "le.protobuf.StringValue\022\026\n\016validate_cred"
                    + "s\030\007 \001(\010\"0\n\tRecurType\022\n\n\006WEEKLY\020\000\022\013\n\007MONT"
                    + "HLY\020\001\022\n\n\006YEARLY\020\002\"\256\001\n\016AddFileRequest\022\022\n\n"
                    + "auth_token\030\001 \001(\t\022\014\n\004data\030\003 \001(\014\022\020\n\010filena"
                    + "me\030\004 \001(\t\022-\n\004type\030\005 \001(\0162\037.pelcotools.AddF"
                    + "ileRequest.Type\022\r\n\005title\030\006 \001(\t\"*\n\004Type\022\n"
                    + "\n\006Normal\020\000\022\n\n\006Update\020\001\022\n\n\006Report\020\002\"\035\n\017Ad"
                    + "dFileResponse\022\n\n\002id\030\002 \001(\t\"0\n\016GetFileRequ"
                    + "est\022\022\n\nauth_token\030\001 \001(\t\022\n\n\002id\030\002 \001(\t\"\037\n\017G"
                    + "etFileResponse\022\014\n\004data\030\001 \001(\014\"\223\001\n\022GetFile"
                    + "InfoRequest\022\022\n\nauth_token\030\001 \001(\t\022\n\n\002id\030\002 "
                    + "\001(\t\0221\n\004type\030\003 \001(\0162#.pelcotools.GetFileIn"
                    + "foRequest.Type\"*\n\004Type\022\n\n\006Normal\020\000\022\n\n\006Up"
                    + "date\020\001\022\n\n\006Report\020\002\"\377\003\n\010FileInfo\022\'\n\004type\030"
                    + "\001 \001(\0162\031.pelcotools.FileInfo.Type\022\n\n\002id\030\002"
                    + " \001(\t\022\020\n\010filename\030\004 \001(\t\022\r\n\005title\030\006 \001(\t\022\025\n"
                    + "\rcreation_time\030\007 \001(\t\022\017\n\007site_id\030\010 \003(\t\022+\n"
                    + "\006status\030\n \001(\0162\033.pelcotools.FileInfo.Stat"
                    + "us\0228\n\rexport_status\030\013 \001(\0162!.pelcotools.F"
                    + "ileInfo.ExportStatus\022:\n\016failure_reason\030\014"
                    + " \001(\0162\".pelcotools.FileInfo.FailureReason"
                    + "\"/\n\006Status\022\t\n\005Ready\020\000\022\016\n\nGenerating\020\001\022\n\n"
                    + "\006Failed\020\n\".\n\rFailureReason\022\013\n\007Unknown\020\000\022"
                    + "\020\n\014Unauthorized\020\001\"E\n\014ExportStatus\022\006\n\002NA\020"
                    + "\000\022\r\n\tExporting\020\001\022\014\n\010Exported\020\002\022\020\n\014Export"
                    + "Failed\020\n\"*\n\004Type\022\n\n\006Normal\020\000\022\n\n\006Update\020\001"
                    + "\022\n\n\006Report\020\002\"3\n\021RemoveFileRequest\022\022\n\naut"
                    + "h_token\030\001 \001(\t\022\n\n\002id\030\002 \001(\t\"\024\n\022RemoveFileR"
                    + "esponse\":\n\tPtzPreset\022\n\n\002id\030\001 \001(\t\022\014\n\004name"
                    + "\030\002 \001(\t\022\023\n\013description\030\003 \001(\t\"6\n\024GetPtzPre"
                    + "setsRequest\022\022\n\nauth_token\030\001 \001(\t\022\n\n\002id\030\002 "
                    + "\001(\t\"?\n\025GetPtzPresetsResponse\022&\n\007presets\030"
                    + "\001 \003(\0132\025.pelcotools.PtzPreset\"y\n\026CreatePt"
                    + "zPresetRequest\022\022\n\nauth_token\030\001 \001(\t\022\n\n\002id"
                    + "\030\002 \001(\t\022\014\n\004name\030\003 \001(\t\0221\n\013description\030\004 \001("
                    + "\0132\034.google.protobuf.StringValue\"@\n\027Creat"
                    + "ePtzPresetResponse\022%\n\006preset\030\001 \001(\0132\025.pel"
                    + "cotools.PtzPreset\"L\n\027TriggerPtzPresetReq"
                    + "uest\022\022\n\nauth_token\030\001 \001(\t\022\n\n\002id\030\002 \001(\t\022\021\n\t"
                    + "preset_id\030\003 \001(\t\"\032\n\030TriggerPtzPresetRespo"
                    + "nse*G\n\022AnalyticObjectType\022\013\n\007UNKNOWN\020\000\022\n"
                    + "\n\006PERSON\020\001\022\013\n\007VEHICLE\020\002\022\013\n\007BICYCLE\020\003*/\n\032"
                    + "AnalyticRuleResponseStatus\022\006\n\002OK\020\000\022\t\n\005ER"
                    + "ROR\020\0012\274 \n\024MeldavikToolsService\022G\n\014Change"
                    + "Stream\022\037.pelcotools.ChangeStreamRequest\032"
                    + "\022.pelcotools.Change\"\0000\001\022>\n\005Login\022\030.pelco"
                    + "tools.LoginRequest\032\031.pelcotools.LoginRes"
                    + "ponse\"\000\022A\n\006Logout\022\031.pelcotools.LogoutReq"
                    + "uest\032\032.pelcotools.LogoutResponse\"\000\022N\n\016Ge"
                    + "tLocalConfig\022!.pelcotools.GetLocalConfig"
                    + "Request\032\027.pelcotools.LocalConfig\"\000\022b\n\021Up"
                    + "dateLocalConfig\022$.pelcotools.UpdateLocal"
                    + "ConfigRequest\032%.pelcotools.UpdateLocalCo"
                    + "nfigResponse\"\000\022D\n\007AddSite\022\032.pelcotools.A"
                    + "ddSiteRequest\032\033.pelcotools.AddSiteRespon"
                    + "se\"\000\022=\n\010GetSites\022\033.pelcotools.GetSitesRe"
                    + "quest\032\020.pelcotools.Site\"\0000\001\022P\n\013MonitorSi"
                    + "te\022\036.pelcotools.MonitorSiteRequest\032\037.pel"
                    + "cotools.MonitorSiteResponse\"\000\022M\n\nRemoveS"
                    + "ite\022\035.pelcotools.RemoveSiteRequest\032\036.pel"
                    + "cotools.RemoveSiteResponse\"\000\022M\n\nUpdateSi"
                    + "te\022\035.pelcotools.UpdateSiteRequest\032\036.pelc"
                    + "otools.UpdateSiteResponse\"\000\022>\n\005AddMd\022\030.p"
                    + "elcotools.AddMdRequest\032\031.pelcotools.AddM"
                    + "dResponse\"\000\0227\n\006GetMds\022\031.pelcotools.GetMd"
                    + "sRequest\032\016.pelcotools.Md\"\0000\001\022G\n\010RemoveMd"
                    + "\022\033.pelcotools.RemoveMdRequest\032\034.pelcotoo"
                    + "ls.RemoveMdResponse\"\000\022G\n\010UpdateMd\022\033.pelc"
                    + "otools.UpdateMdRequest\032\034.pelcotools.Upda"
                    + "teMdResponse\"\000\022J\n\tAddDevice\022\034.pelcotools"
                    + ".AddDeviceRequest\032\035.pelcotools.AddDevice"
                    + "Response\"\000\022X\n\020AddGenericDevice\022#.pelcoto"
                    + "ols.AddGenericDeviceRequest\032\035.pelcotools"
                    + ".AddDeviceResponse\"\000\022?\n\010Discover\022\033.pelco"
                    + "tools.DiscoverRequest\032\022.pelcotools.Devic"
                    + "e\"\0000\001\022C\n\nGetDevices\022\035.pelcotools.GetDevi"
                    + "cesRequest\032\022.pelcotools.Device\"\0000\001\022[\n\022Ge"
                    + "tSearchProtocols\022%.pelcotools.GetSearchP"
                    + "rotocolsRequest\032\032.pelcotools.SearchProto"
                    + "col\"\0000\001\022S\n\014RemoveDevice\022\037.pelcotools.Rem"
                    + "oveDeviceRequest\032 .pelcotools.RemoveDevi"
                    + "ceResponse\"\000\022S\n\014UpdateDevice\022\037.pelcotool"
                    + "s.UpdateDeviceRequest\032 .pelcotools.Updat"
                    + "eDeviceResponse\"\000\022k\n\024GetDeviceCredential"
                    + "s\022\'.pelcotools.GetDeviceCredentialsReque"
                    + "st\032(.pelcotools.GetDeviceCredentialsResp"
                    + "onse\"\000\022\203\001\n\034ApplyDeviceCredentialsToSite\022"
                    + "/.pelcotools.ApplyDeviceCredentialsToSit"
                    + "eRequest\0320.pelcotools.ApplyDeviceCredent"
                    + "ialsToSiteResponse\"\000\022_\n\020GetDeviceDrivers"
                    + "\022#.pelcotools.GetDeviceDriversRequest\032$."
                    + "pelcotools.GetDeviceDriversResponse\"\000\022k\n"
                    + "\024DoesDeviceHaveDriver\022\'.pelcotools.DoesD"
                    + "eviceHaveDriverRequest\032(.pelcotools.Does"
                    + "DeviceHaveDriverResponse\"\000\022P\n\013GetSnapsho"
                    + "t\022\036.pelcotools.GetSnapshotRequest\032\037.pelc"
                    + "otools.GetSnapshotResponse\"\000\022_\n\020UpdateDa"
                    + "taSource\022#.pelcotools.UpdateDataSourceRe"
                    + "quest\032$.pelcotools.UpdateDataSourceRespo"
                    + "nse\"\000\022b\n\021UpdateAccessPoint\022$.pelcotools."
                    + "UpdateAccessPointRequest\032%.pelcotools.Up"
                    + "dateAccessPointResponse\"\000\022_\n\020UpdateAlarm"
                    + "Input\022#.pelcotools.UpdateAlarmInputReque"
                    + "st\032$.pelcotools.UpdateAlarmInputResponse"
                    + "\"\000\022b\n\021UpdateRelayOutput\022$.pelcotools.Upd"
                    + "ateRelayOutputRequest\032%.pelcotools.Updat"
                    + "eRelayOutputResponse\"\000\022e\n\022TriggerRelayOu"
                    + "tput\022%.pelcotools.TriggerRelayOutputRequ"
                    + "est\032&.pelcotools.TriggerRelayOutputRespo"
                    + "nse\"\000\022H\n\tGetConfig\022\034.pelcotools.GetConfi"
                    + "gRequest\032\031.pelcotools.ConfigSetting\"\0000\001\022"
                    + "N\n\tSetConfig\022\034.pelcotools.SetConfigReque"
                    + "st\032\035.pelcotools.SetConfigResponse\"\000(\0010\001\022"
                    + "U\n\020GetReportSchemas\022#.pelcotools.GetRepo"
                    + "rtSchemasRequest\032\030.pelcotools.ReportSche"
                    + "ma\"\0000\001\022Y\n\016GenerateReport\022!.pelcotools.Ge"
                    + "nerateReportRequest\032\".pelcotools.Generat"
                    + "eReportResponse\"\000\022b\n\021AddReportTemplate\022$"
                    + ".pelcotools.AddReportTemplateRequest\032%.p"
                    + "elcotools.AddReportTemplateResponse\"\000\022[\n"
                    + "\022GetReportTemplates\022%.pelcotools.GetRepo"
                    + "rtTemplatesRequest\032\032.pelcotools.ReportTe"
                    + "mplate\"\0000\001\022k\n\024RemoveReportTemplate\022\'.pel"
                    + "cotools.RemoveReportTemplateRequest\032(.pe"
                    + "lcotools.RemoveReportTemplateResponse\"\000\022"
                    + "k\n\024UpdateReportTemplate\022\'.pelcotools.Upd"
                    + "ateReportTemplateRequest\032(.pelcotools.Up"
                    + "dateReportTemplateResponse\"\000\022F\n\007AddFile\022"
                    + "\032.pelcotools.AddFileRequest\032\033.pelcotools"
                    + ".AddFileResponse\"\000(\001\022F\n\007GetFile\022\032.pelcot"
                    + "ools.GetFileRequest\032\033.pelcotools.GetFile"
                    + "Response\"\0000\001\022G\n\013GetFileInfo\022\036.pelcotools"
                    + ".GetFileInfoRequest\032\024.pelcotools.FileInf"
                    + "o\"\0000\001\022M\n\nRemoveFile\022\035.pelcotools.RemoveF"
                    + "ileRequest\032\036.pelcotools.RemoveFileRespon"
                    + "se\"\000\022_\n\020GetAnalyticRules\022#.pelcotools.Ge"
                    + "tAnalyticRulesRequest\032$.pelcotools.GetAn"
                    + "alyticRulesResponse\"\000\022f\n\021SaveAnalyticRul"
                    + "es\022&.pelcotools.AnalyticRulesConfigReque"
                    + "st\032\'.pelcotools.AnalyticRulesConfigRespo"
                    + "nse\"\000\022V\n\rGetPtzPresets\022 .pelcotools.GetP"
                    + "tzPresetsRequest\032!.pelcotools.GetPtzPres"
                    + "etsResponse\"\000\022\\\n\017CreatePtzPreset\022\".pelco"
                    + "tools.CreatePtzPresetRequest\032#.pelcotool"
                    + "s.CreatePtzPresetResponse\"\000\022_\n\020TriggerPt"
                    + "zPreset\022#.pelcotools.TriggerPtzPresetReq"
                    + "uest\032$.pelcotools.TriggerPtzPresetRespon"
                    + "se\"\000B8\n com.meldavik.vms.pelcotools.grpc"
                    + "B\022MeldavikToolsProtoP\001b\006proto3"
    };
    // The callback handed to the build call below. The protobuf runtime passes the finished file
    // descriptor to it, and it is the route by which the descriptor reaches the static field,
    // since the code keeps no result from the build call itself.
    FileDescriptor.InternalDescriptorAssigner assigner =
        new FileDescriptor.InternalDescriptorAssigner() {
          // Runs once, inside the build call, after the schema bytes are parsed and their type
          // references are linked against the three dependency descriptors. So by the time the
          // build call returns, the field has been set.
          public ExtensionRegistry assignDescriptors(
              FileDescriptor root) {
            // This store must happen before any lookup by position. getDescriptor reads this
            // field, and each get(n) below would throw a NullPointerException if the field were
            // still null.
            descriptor = root;
            // Returning null tells the runtime that no extension registry is needed. The runtime
            // then keeps the descriptor as parsed instead of parsing the schema bytes a second
            // time to resolve option extensions.
            return null;
          }
        };
    // Joins the string chunks, parses the result as a serialized file descriptor, and links each
    // type reference to a message or enum in this schema or in a dependency. The dependency array
    // must hold every schema this one imports. Asking the duration, timestamp and wrapper classes
    // for their descriptors here also makes those classes initialize first. A parse or linking
    // failure is thrown from here, and it aborts this class's initialization.
    FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new FileDescriptor[] {
          com.google.protobuf.DurationProto.getDescriptor(),
          com.google.protobuf.TimestampProto.getDescriptor(),
          com.google.protobuf.WrappersProto.getDescriptor(),
        }, assigner);
    // getMessageTypes lists only top-level messages, in the order the schema declares them. Nested
    // enums and nested messages are reached through their parent and take no position here. So
    // position 0 is the first top-level message, and each later get(n) depends on that same order.
    internal_static_pelcotools_Change_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // Seven names for the descriptor above. When a message class later initializes this table,
    // entry i names field i of the descriptor, and entries past the field count name the oneofs in
    // order. So MsgChange, the seventh entry, is matched to the first oneof after the six fields.
    // From a name such as MsgId, the runtime derives accessor method names like getMsgId on the
    // message and setMsgId on its builder.
    internal_static_pelcotools_Change_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_Change_descriptor,
        new java.lang.String[] { "Type", "MsgId", "Config", "Device", "Site", "FileInfo", "MsgChange", });
    // Every later lookup repeats the same two steps: fetch by position, then wrap in a table. The
    // pair for position n must use index n, because the code never checks that the fetched
    // descriptor's name matches the field it is stored in. For example, swapping get(1) and get(2)
    // would silently pair the login descriptor with the one-name AuthToken table.
    internal_static_pelcotools_ChangeStreamRequest_descriptor =
      getDescriptor().getMessageTypes().get(1);
    // A single entry, AuthToken. The same one-name table recurs at positions 3, 4, 6, 9, 18, 28,
    // 66, 77, 81 and 89. Each of those tables is built separately, because a table is tied to the
    // descriptor it wraps.
    internal_static_pelcotools_ChangeStreamRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_ChangeStreamRequest_descriptor,
        new java.lang.String[] { "AuthToken", });
    internal_static_pelcotools_LoginRequest_descriptor =
      getDescriptor().getMessageTypes().get(2);
    // Order matters here: Password, Username, ClientName. Entry i is bound to field i, so listing
    // Username first would bind that name to whichever field the schema declares first. The
    // mismatch would show up only when the table is initialized, not at this point.
    internal_static_pelcotools_LoginRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_LoginRequest_descriptor,
        new java.lang.String[] { "Password", "Username", "ClientName", });
    internal_static_pelcotools_LoginResponse_descriptor =
      getDescriptor().getMessageTypes().get(3);
    // AuthToken again, this time in a response rather than a request. The table treats the name
    // the same way in both cases.
    internal_static_pelcotools_LoginResponse_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_LoginResponse_descriptor,
        new java.lang.String[] { "AuthToken", });
    internal_static_pelcotools_LogoutRequest_descriptor =
      getDescriptor().getMessageTypes().get(4);
    internal_static_pelcotools_LogoutRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_LogoutRequest_descriptor,
        new java.lang.String[] { "AuthToken", });
    internal_static_pelcotools_LogoutResponse_descriptor =
      getDescriptor().getMessageTypes().get(5);
    // An empty name array. The descriptor at position 5 has no fields, so the table has nothing to
    // bind. The same empty array recurs at positions 20, 22, 25, 30, 33, 37, 40, 42, 44, 46, 68,
    // 71, 75, 91, 93, 103 and 110, which makes eighteen messages in all.
    internal_static_pelcotools_LogoutResponse_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_LogoutResponse_descriptor,
        new java.lang.String[] { });
    internal_static_pelcotools_GetLocalConfigRequest_descriptor =
      getDescriptor().getMessageTypes().get(6);
    internal_static_pelcotools_GetLocalConfigRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_GetLocalConfigRequest_descriptor,
        new java.lang.String[] { "AuthToken", });
    internal_static_pelcotools_LocalConfig_descriptor =
      getDescriptor().getMessageTypes().get(7);
    // Two names, Username and Config. The update request at position 8 carries both of them too,
    // but after AuthToken and Password, so the same name can sit at different indices in different
    // tables.
    internal_static_pelcotools_LocalConfig_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_LocalConfig_descriptor,
        new java.lang.String[] { "Username", "Config", });
    internal_static_pelcotools_UpdateLocalConfigRequest_descriptor =
      getDescriptor().getMessageTypes().get(8);
    // Four names, AuthToken, Password, Username and Config. They are bound by position to this
    // descriptor's fields, independently of the record at position 7.
    internal_static_pelcotools_UpdateLocalConfigRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_UpdateLocalConfigRequest_descriptor,
        new java.lang.String[] { "AuthToken", "Password", "Username", "Config", });
    internal_static_pelcotools_UpdateLocalConfigResponse_descriptor =
      getDescriptor().getMessageTypes().get(9);
    // A response at position 9 whose only name is AuthToken, the same shape as the login response
    // at 3.
    internal_static_pelcotools_UpdateLocalConfigResponse_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_UpdateLocalConfigResponse_descriptor,
        new java.lang.String[] { "AuthToken", });
    internal_static_pelcotools_ConfigSchema_descriptor =
      getDescriptor().getMessageTypes().get(10);
    // Sixteen names against fourteen fields, worked through: entries 0 to 13 bind to fields 0 to
    // 13, from Type to MultipleDeviceSelectionSupported. Entry 14, DefaultValue, binds to oneof 0,
    // and entry 15, ForParentValue, binds to oneof 1. Inserting a new field name anywhere but its
    // schema position would shift both oneof names onto the wrong slots.
    internal_static_pelcotools_ConfigSchema_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_ConfigSchema_descriptor,
        new java.lang.String[] { "Type", "AccessType", "AvailableValue", "MaxValue", "MinValue", "DefaultValueBool", "DefaultValueInt32", "DefaultValueString", "ForParentValueBool", "ForParentValueInt32", "ForParentValueString", "Confirm", "Require", "MultipleDeviceSelectionSupported", "DefaultValue", "ForParentValue", });
    internal_static_pelcotools_ConfigSetting_descriptor =
      getDescriptor().getMessageTypes().get(11);
    // Ten names. The first nine bind to fields, from Id through ChildSetting, and the tenth,
    // Value, binds to the oneof that follows them. Adding a field to this message means placing
    // its name before Value, at the index the schema gives the field.
    internal_static_pelcotools_ConfigSetting_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_ConfigSetting_descriptor,
        new java.lang.String[] { "Id", "HostId", "Name", "GroupName", "Schema", "ValueBool", "ValueInt32", "ValueString", "ChildSetting", "Value", });
    internal_static_pelcotools_GetConfigRequest_descriptor =
      getDescriptor().getMessageTypes().get(12);
    // Two names, AuthToken and HostId. HostId also appears in the record at position 11 and in
    // both set messages at 13 and 15, each time at its own index.
    internal_static_pelcotools_GetConfigRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_GetConfigRequest_descriptor,
        new java.lang.String[] { "AuthToken", "HostId", });
    internal_static_pelcotools_SetConfigRequest_descriptor =
      getDescriptor().getMessageTypes().get(13);
    // Seven names: AuthToken, Id and HostId, then NewValueBool, NewValueInt32 and NewValueString,
    // then NewValue last as the oneof name. Worked through, six fields take entries 0 to 5, and
    // entry 6 goes to oneof 0.
    internal_static_pelcotools_SetConfigRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_SetConfigRequest_descriptor,
        new java.lang.String[] { "AuthToken", "Id", "HostId", "NewValueBool", "NewValueInt32", "NewValueString", "NewValue", });
    internal_static_pelcotools_SetConfigError_descriptor =
      getDescriptor().getMessageTypes().get(14);
    // Two names, Description and Status. Position 15 refers to this message by the name Error.
    internal_static_pelcotools_SetConfigError_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_SetConfigError_descriptor,
        new java.lang.String[] { "Description", "Status", });
    internal_static_pelcotools_SetConfigResponse_descriptor =
      getDescriptor().getMessageTypes().get(15);
    // Four names: HostId, FileId, Error, then ReturnValue. With three fields taking entries 0 to
    // 2, entry 3 is read as oneof 0.
    internal_static_pelcotools_SetConfigResponse_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_SetConfigResponse_descriptor,
        new java.lang.String[] { "HostId", "FileId", "Error", "ReturnValue", });
    internal_static_pelcotools_AddSiteRequest_descriptor =
      getDescriptor().getMessageTypes().get(16);
    // Nine names, from AuthToken to ServerVersion. The later add requests at 26 and 61 share
    // several of these names, but each binds them against its own descriptor.
    internal_static_pelcotools_AddSiteRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_AddSiteRequest_descriptor,
        new java.lang.String[] { "AuthToken", "Alias", "Host", "Password", "Port", "Username", "InvalidCertWarning", "SystemId", "ServerVersion", });
    internal_static_pelcotools_AddSiteResponse_descriptor =
      getDescriptor().getMessageTypes().get(17);
    // Id, Added, Duplicate. Tables at 27 and 63 repeat these exact three names for other messages.
    internal_static_pelcotools_AddSiteResponse_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_AddSiteResponse_descriptor,
        new java.lang.String[] { "Id", "Added", "Duplicate", });
    internal_static_pelcotools_GetSitesRequest_descriptor =
      getDescriptor().getMessageTypes().get(18);
    // Position 18, another one-name AuthToken request.
    internal_static_pelcotools_GetSitesRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_GetSitesRequest_descriptor,
        new java.lang.String[] { "AuthToken", });
    internal_static_pelcotools_MonitorSiteRequest_descriptor =
      getDescriptor().getMessageTypes().get(19);
    // AuthToken, then Id. The same two-name shape recurs for requests at 21, 29, 34, 67, 72, 74,
    // 90, 98, 102 and 105.
    internal_static_pelcotools_MonitorSiteRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_MonitorSiteRequest_descriptor,
        new java.lang.String[] { "AuthToken", "Id", });
    internal_static_pelcotools_MonitorSiteResponse_descriptor =
      getDescriptor().getMessageTypes().get(20);
    // Position 20 is a response with no fields, so its array is empty.
    internal_static_pelcotools_MonitorSiteResponse_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_MonitorSiteResponse_descriptor,
        new java.lang.String[] { });
    internal_static_pelcotools_RemoveSiteRequest_descriptor =
      getDescriptor().getMessageTypes().get(21);
    internal_static_pelcotools_RemoveSiteRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_RemoveSiteRequest_descriptor,
        new java.lang.String[] { "AuthToken", "Id", });
    internal_static_pelcotools_RemoveSiteResponse_descriptor =
      getDescriptor().getMessageTypes().get(22);
    // Position 22, again with no fields and an empty array.
    internal_static_pelcotools_RemoveSiteResponse_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_RemoveSiteResponse_descriptor,
        new java.lang.String[] { });
    internal_static_pelcotools_Site_descriptor =
      getDescriptor().getMessageTypes().get(23);
    // Twelve names, from Alias to Authorized. State and Type here bind to fields whose value sets
    // are defined in the schema, but the table only needs the names.
    internal_static_pelcotools_Site_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_Site_descriptor,
        new java.lang.String[] { "Alias", "Id", "Host", "Password", "Port", "State", "Type", "Vendor", "Version", "Username", "InvalidCertWarning", "Authorized", });
    internal_static_pelcotools_UpdateSiteRequest_descriptor =
      getDescriptor().getMessageTypes().get(24);
    // Eight names: AuthToken and Id, then six that reappear in the record at position 23, from
    // Alias to InvalidCertWarning, and finally ServerVersion. The order follows this request's own
    // field order, not the record's.
    internal_static_pelcotools_UpdateSiteRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_UpdateSiteRequest_descriptor,
        new java.lang.String[] { "AuthToken", "Id", "Alias", "Password", "Username", "Port", "InvalidCertWarning", "ServerVersion", });
    internal_static_pelcotools_UpdateSiteResponse_descriptor =
      getDescriptor().getMessageTypes().get(25);
    // Position 25 has no fields and an empty array.
    internal_static_pelcotools_UpdateSiteResponse_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_UpdateSiteResponse_descriptor,
        new java.lang.String[] { });
    internal_static_pelcotools_AddMdRequest_descriptor =
      getDescriptor().getMessageTypes().get(26);
    // Eight names, with UseSsl last. The first seven match the first seven of the site add request
    // at position 16.
    internal_static_pelcotools_AddMdRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_AddMdRequest_descriptor,
        new java.lang.String[] { "AuthToken", "Alias", "Host", "Password", "Port", "Username", "InvalidCertWarning", "UseSsl", });
    internal_static_pelcotools_AddMdResponse_descriptor =
      getDescriptor().getMessageTypes().get(27);
    // The second use of the Id, Added, Duplicate shape, after position 17.
    internal_static_pelcotools_AddMdResponse_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_AddMdResponse_descriptor,
        new java.lang.String[] { "Id", "Added", "Duplicate", });
    internal_static_pelcotools_GetMdsRequest_descriptor =
      getDescriptor().getMessageTypes().get(28);
    // Position 28, a one-name AuthToken request.
    internal_static_pelcotools_GetMdsRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_GetMdsRequest_descriptor,
        new java.lang.String[] { "AuthToken", });
    internal_static_pelcotools_RemoveMdRequest_descriptor =
      getDescriptor().getMessageTypes().get(29);
    internal_static_pelcotools_RemoveMdRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_RemoveMdRequest_descriptor,
        new java.lang.String[] { "AuthToken", "Id", });
    internal_static_pelcotools_RemoveMdResponse_descriptor =
      getDescriptor().getMessageTypes().get(30);
    // Position 30 has no fields and an empty array.
    internal_static_pelcotools_RemoveMdResponse_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_RemoveMdResponse_descriptor,
        new java.lang.String[] { });
    internal_static_pelcotools_Md_descriptor =
      getDescriptor().getMessageTypes().get(31);
    // Ten names. Username comes before InvalidCertWarning and UseSsl in this list. Each entry is
    // bound to whichever field the schema declares at that index, so the list has to follow the
    // schema's field declaration order.
    internal_static_pelcotools_Md_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_Md_descriptor,
        new java.lang.String[] { "Alias", "Id", "Host", "Password", "Port", "State", "Username", "InvalidCertWarning", "UseSsl", "Authorized", });
    internal_static_pelcotools_UpdateMdRequest_descriptor =
      getDescriptor().getMessageTypes().get(32);
    // Eight names ending in UseSsl. The shape is the site update request's, with ServerVersion
    // replaced by UseSsl.
    internal_static_pelcotools_UpdateMdRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_UpdateMdRequest_descriptor,
        new java.lang.String[] { "AuthToken", "Id", "Alias", "Password", "Username", "Port", "InvalidCertWarning", "UseSsl", });
    internal_static_pelcotools_UpdateMdResponse_descriptor =
      getDescriptor().getMessageTypes().get(33);
    // Position 33 has no fields and an empty array.
    internal_static_pelcotools_UpdateMdResponse_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_UpdateMdResponse_descriptor,
        new java.lang.String[] { });
    internal_static_pelcotools_GetSnapshotRequest_descriptor =
      getDescriptor().getMessageTypes().get(34);
    // Position 34, a two-name AuthToken, Id request.
    internal_static_pelcotools_GetSnapshotRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_GetSnapshotRequest_descriptor,
        new java.lang.String[] { "AuthToken", "Id", });
    internal_static_pelcotools_GetSnapshotResponse_descriptor =
      getDescriptor().getMessageTypes().get(35);
    // Two names, Type and Snapshot, for the response at 35.
    internal_static_pelcotools_GetSnapshotResponse_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_GetSnapshotResponse_descriptor,
        new java.lang.String[] { "Type", "Snapshot", });
    internal_static_pelcotools_UpdateDataSourceRequest_descriptor =
      getDescriptor().getMessageTypes().get(36);
    // Five names: AuthToken and Id, then Enabled, Name and Number. These are a subset of the names
    // in the data source record at position 47.
    internal_static_pelcotools_UpdateDataSourceRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_UpdateDataSourceRequest_descriptor,
        new java.lang.String[] { "AuthToken", "Id", "Enabled", "Name", "Number", });
    internal_static_pelcotools_UpdateDataSourceResponse_descriptor =
      getDescriptor().getMessageTypes().get(37);
    // Position 37 has no fields and an empty array.
    internal_static_pelcotools_UpdateDataSourceResponse_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_UpdateDataSourceResponse_descriptor,
        new java.lang.String[] { });
    internal_static_pelcotools_AccessPoint_descriptor =
      getDescriptor().getMessageTypes().get(38);
    // Five names for the access point record. Status is one of them, and tables at 56, 58 and 59
    // also carry a Status name, each bound within its own message.
    internal_static_pelcotools_AccessPoint_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_AccessPoint_descriptor,
        new java.lang.String[] { "Id", "Name", "State", "Status", "Type", });
    internal_static_pelcotools_UpdateAccessPointRequest_descriptor =
      getDescriptor().getMessageTypes().get(39);
    // Four names: AuthToken, Id, Name, Type.
    internal_static_pelcotools_UpdateAccessPointRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_UpdateAccessPointRequest_descriptor,
        new java.lang.String[] { "AuthToken", "Id", "Name", "Type", });
    internal_static_pelcotools_UpdateAccessPointResponse_descriptor =
      getDescriptor().getMessageTypes().get(40);
    // Position 40 has no fields and an empty array.
    internal_static_pelcotools_UpdateAccessPointResponse_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_UpdateAccessPointResponse_descriptor,
        new java.lang.String[] { });
    internal_static_pelcotools_UpdateAlarmInputRequest_descriptor =
      getDescriptor().getMessageTypes().get(41);
    // Five names: AuthToken, Id, Description, Name, Type.
    internal_static_pelcotools_UpdateAlarmInputRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_UpdateAlarmInputRequest_descriptor,
        new java.lang.String[] { "AuthToken", "Id", "Description", "Name", "Type", });
    internal_static_pelcotools_UpdateAlarmInputResponse_descriptor =
      getDescriptor().getMessageTypes().get(42);
    // Position 42 has no fields and an empty array.
    internal_static_pelcotools_UpdateAlarmInputResponse_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_UpdateAlarmInputResponse_descriptor,
        new java.lang.String[] { });
    internal_static_pelcotools_UpdateRelayOutputRequest_descriptor =
      getDescriptor().getMessageTypes().get(43);
    // Five names, ending with Enabled instead of the alarm request's Type.
    internal_static_pelcotools_UpdateRelayOutputRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_UpdateRelayOutputRequest_descriptor,
        new java.lang.String[] { "AuthToken", "Id", "Description", "Name", "Enabled", });
    internal_static_pelcotools_UpdateRelayOutputResponse_descriptor =
      getDescriptor().getMessageTypes().get(44);
    // Position 44 has no fields and an empty array.
    internal_static_pelcotools_UpdateRelayOutputResponse_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_UpdateRelayOutputResponse_descriptor,
        new java.lang.String[] { });
    internal_static_pelcotools_TriggerRelayOutputRequest_descriptor =
      getDescriptor().getMessageTypes().get(45);
    // Three names: AuthToken, Id, State.
    internal_static_pelcotools_TriggerRelayOutputRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_TriggerRelayOutputRequest_descriptor,
        new java.lang.String[] { "AuthToken", "Id", "State", });
    internal_static_pelcotools_TriggerRelayOutputResponse_descriptor =
      getDescriptor().getMessageTypes().get(46);
    // Position 46 has no fields and an empty array.
    internal_static_pelcotools_TriggerRelayOutputResponse_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_TriggerRelayOutputResponse_descriptor,
        new java.lang.String[] { });
    internal_static_pelcotools_DataSource_descriptor =
      getDescriptor().getMessageTypes().get(47);
    // Thirteen names, from Id to DeviceEndpoint. The Device record at position 59 lists Source
    // among its names.
    internal_static_pelcotools_DataSource_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_DataSource_descriptor,
        new java.lang.String[] { "Id", "Ip", "Name", "Number", "Type", "Enabled", "Capturing", "Recording", "Live", "Recorded", "Ptz", "Panoramic", "DeviceEndpoint", });
    internal_static_pelcotools_AlarmInput_descriptor =
      getDescriptor().getMessageTypes().get(48);
    // Five names for the alarm input record: Id, Name, Description, State, Type.
    internal_static_pelcotools_AlarmInput_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_AlarmInput_descriptor,
        new java.lang.String[] { "Id", "Name", "Description", "State", "Type", });
    internal_static_pelcotools_RelayOutput_descriptor =
      getDescriptor().getMessageTypes().get(49);
    // Five names for the relay output record, with Enabled in the slot where the alarm input
    // record has Type.
    internal_static_pelcotools_RelayOutput_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_RelayOutput_descriptor,
        new java.lang.String[] { "Id", "Name", "Description", "State", "Enabled", });
    internal_static_pelcotools_Point_descriptor =
      getDescriptor().getMessageTypes().get(50);
    // Two single-letter names. The runtime still derives accessor method names from them the same
    // way as for longer names.
    internal_static_pelcotools_Point_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_Point_descriptor,
        new java.lang.String[] { "X", "Y", });
    internal_static_pelcotools_Polygon_descriptor =
      getDescriptor().getMessageTypes().get(51);
    // One name, Points.
    internal_static_pelcotools_Polygon_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_Polygon_descriptor,
        new java.lang.String[] { "Points", });
    internal_static_pelcotools_Resolution_descriptor =
      getDescriptor().getMessageTypes().get(52);
    // Two names, Width and Height.
    internal_static_pelcotools_Resolution_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_Resolution_descriptor,
        new java.lang.String[] { "Width", "Height", });
    internal_static_pelcotools_ObjectInZone_descriptor =
      getDescriptor().getMessageTypes().get(53);
    // Nine names, from Id to Polygon. CoordinateSystem and Polygon sit at indices 7 and 8, after
    // the plain values.
    internal_static_pelcotools_ObjectInZone_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_ObjectInZone_descriptor,
        new java.lang.String[] { "Id", "Name", "Type", "Enabled", "PtzPreset", "EventSeverity", "Sensitivity", "CoordinateSystem", "Polygon", });
    internal_static_pelcotools_AnalyticRulesConfiguration_descriptor =
      getDescriptor().getMessageTypes().get(54);
    // One name, DetectionZones.
    internal_static_pelcotools_AnalyticRulesConfiguration_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_AnalyticRulesConfiguration_descriptor,
        new java.lang.String[] { "DetectionZones", });
    internal_static_pelcotools_GetAnalyticRulesRequest_descriptor =
      getDescriptor().getMessageTypes().get(55);
    // Two names, AuthToken and DeviceId. The driver check request at 79 uses the same pair.
    internal_static_pelcotools_GetAnalyticRulesRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_GetAnalyticRulesRequest_descriptor,
        new java.lang.String[] { "AuthToken", "DeviceId", });
    internal_static_pelcotools_GetAnalyticRulesResponse_descriptor =
      getDescriptor().getMessageTypes().get(56);
    // Two names, Status and Config.
    internal_static_pelcotools_GetAnalyticRulesResponse_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_GetAnalyticRulesResponse_descriptor,
        new java.lang.String[] { "Status", "Config", });
    internal_static_pelcotools_AnalyticRulesConfigRequest_descriptor =
      getDescriptor().getMessageTypes().get(57);
    // Three names, AuthToken, DeviceId and Config. This request is the get request at 55 with one
    // added name.
    internal_static_pelcotools_AnalyticRulesConfigRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_AnalyticRulesConfigRequest_descriptor,
        new java.lang.String[] { "AuthToken", "DeviceId", "Config", });
    internal_static_pelcotools_AnalyticRulesConfigResponse_descriptor =
      getDescriptor().getMessageTypes().get(58);
    // One name, Status.
    internal_static_pelcotools_AnalyticRulesConfigResponse_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_AnalyticRulesConfigResponse_descriptor,
        new java.lang.String[] { "Status", });
    internal_static_pelcotools_Device_descriptor =
      getDescriptor().getMessageTypes().get(59);
    // Thirty-four names, so the descriptor at position 59 must expose thirty-four fields for each
    // entry to bind. Adding a field to the schema means inserting its name at the index the field
    // takes in the schema's field order, which need not be the end. Worked example: inserting a
    // message before Device in the schema would make get(59) return the message that used to sit
    // at 58, and these thirty-four names would then be paired with the wrong descriptor.
    internal_static_pelcotools_Device_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_Device_descriptor,
        new java.lang.String[] { "Id", "Ip", "Name", "DateAdded", "Mac", "Model", "Serial", "SiteDeviceId", "SiteId", "LocallyDiscovered", "Source", "State", "Type", "Username", "Vendor", "Version", "WebappUrl", "DriverId", "DriverData", "Authorized", "Commissioned", "SiteAuthorized", "IdInconsistent", "SiteState", "Port", "Status", "SiteStatus", "AccessPoint", "Alarm", "Relay", "Hostname", "SiteAllowsDelete", "Licenses", "InitializationStatusReason", });
    internal_static_pelcotools_DeviceLicense_descriptor =
      getDescriptor().getMessageTypes().get(60);
    // Two names, LicensableFeature and Licensed.
    internal_static_pelcotools_DeviceLicense_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_DeviceLicense_descriptor,
        new java.lang.String[] { "LicensableFeature", "Licensed", });
    internal_static_pelcotools_AddDeviceRequest_descriptor =
      getDescriptor().getMessageTypes().get(61);
    // Six names, ending with DriverType. The update request at 70 carries DriverType too, at index
    // 5 in both tables.
    internal_static_pelcotools_AddDeviceRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_AddDeviceRequest_descriptor,
        new java.lang.String[] { "AuthToken", "Host", "Password", "Username", "Port", "DriverType", });
    internal_static_pelcotools_AddGenericDeviceRequest_descriptor =
      getDescriptor().getMessageTypes().get(62);
    // Six names: AuthToken, Host, Name, Username, Password, Uri. Username and Password come in the
    // opposite order from the request at 61, which is harmless because each table binds by its own
    // descriptor's order.
    internal_static_pelcotools_AddGenericDeviceRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_AddGenericDeviceRequest_descriptor,
        new java.lang.String[] { "AuthToken", "Host", "Name", "Username", "Password", "Uri", });
    internal_static_pelcotools_AddDeviceResponse_descriptor =
      getDescriptor().getMessageTypes().get(63);
    // The third use of the Id, Added, Duplicate shape. Both add requests above are answered with
    // this one shape.
    internal_static_pelcotools_AddDeviceResponse_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_AddDeviceResponse_descriptor,
        new java.lang.String[] { "Id", "Added", "Duplicate", });
    internal_static_pelcotools_DiscoverRequest_descriptor =
      getDescriptor().getMessageTypes().get(64);
    // Two names, AuthToken and Protocol.
    internal_static_pelcotools_DiscoverRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_DiscoverRequest_descriptor,
        new java.lang.String[] { "AuthToken", "Protocol", });
    internal_static_pelcotools_GetDevicesRequest_descriptor =
      getDescriptor().getMessageTypes().get(65);
    // Three names: AuthToken, SiteId, Local.
    internal_static_pelcotools_GetDevicesRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_GetDevicesRequest_descriptor,
        new java.lang.String[] { "AuthToken", "SiteId", "Local", });
    internal_static_pelcotools_GetSearchProtocolsRequest_descriptor =
      getDescriptor().getMessageTypes().get(66);
    // Position 66, a one-name AuthToken request.
    internal_static_pelcotools_GetSearchProtocolsRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_GetSearchProtocolsRequest_descriptor,
        new java.lang.String[] { "AuthToken", });
    internal_static_pelcotools_RemoveDeviceRequest_descriptor =
      getDescriptor().getMessageTypes().get(67);
    // Position 67, a two-name AuthToken, Id request.
    internal_static_pelcotools_RemoveDeviceRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_RemoveDeviceRequest_descriptor,
        new java.lang.String[] { "AuthToken", "Id", });
    internal_static_pelcotools_RemoveDeviceResponse_descriptor =
      getDescriptor().getMessageTypes().get(68);
    // Position 68 has no fields and an empty array.
    internal_static_pelcotools_RemoveDeviceResponse_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_RemoveDeviceResponse_descriptor,
        new java.lang.String[] { });
    internal_static_pelcotools_SearchProtocol_descriptor =
      getDescriptor().getMessageTypes().get(69);
    // Two names, Type and Name.
    internal_static_pelcotools_SearchProtocol_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_SearchProtocol_descriptor,
        new java.lang.String[] { "Type", "Name", });
    internal_static_pelcotools_UpdateDeviceRequest_descriptor =
      getDescriptor().getMessageTypes().get(70);
    // Ten names, from AuthToken to NewPassword. Password and NewPassword are separate entries
    // bound to separate fields, at indices 3 and 9.
    internal_static_pelcotools_UpdateDeviceRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_UpdateDeviceRequest_descriptor,
        new java.lang.String[] { "AuthToken", "Id", "Name", "Password", "Username", "DriverType", "Ip", "Hostname", "Port", "NewPassword", });
    internal_static_pelcotools_UpdateDeviceResponse_descriptor =
      getDescriptor().getMessageTypes().get(71);
    // Position 71 has no fields and an empty array.
    internal_static_pelcotools_UpdateDeviceResponse_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_UpdateDeviceResponse_descriptor,
        new java.lang.String[] { });
    internal_static_pelcotools_GetDeviceCredentialsRequest_descriptor =
      getDescriptor().getMessageTypes().get(72);
    internal_static_pelcotools_GetDeviceCredentialsRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_GetDeviceCredentialsRequest_descriptor,
        new java.lang.String[] { "AuthToken", "Id", });
    internal_static_pelcotools_GetDeviceCredentialsResponse_descriptor =
      getDescriptor().getMessageTypes().get(73);
    // Two names, Password and Username. There is no AuthToken here because this is a response.
    internal_static_pelcotools_GetDeviceCredentialsResponse_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_GetDeviceCredentialsResponse_descriptor,
        new java.lang.String[] { "Password", "Username", });
    internal_static_pelcotools_ApplyDeviceCredentialsToSiteRequest_descriptor =
      getDescriptor().getMessageTypes().get(74);
    // Position 74, a two-name AuthToken, Id request.
    internal_static_pelcotools_ApplyDeviceCredentialsToSiteRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_ApplyDeviceCredentialsToSiteRequest_descriptor,
        new java.lang.String[] { "AuthToken", "Id", });
    internal_static_pelcotools_ApplyDeviceCredentialsToSiteResponse_descriptor =
      getDescriptor().getMessageTypes().get(75);
    // Position 75 has no fields and an empty array.
    internal_static_pelcotools_ApplyDeviceCredentialsToSiteResponse_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_ApplyDeviceCredentialsToSiteResponse_descriptor,
        new java.lang.String[] { });
    internal_static_pelcotools_Driver_descriptor =
      getDescriptor().getMessageTypes().get(76);
    // Four names: Type, Name, Vendor, Version.
    internal_static_pelcotools_Driver_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_Driver_descriptor,
        new java.lang.String[] { "Type", "Name", "Vendor", "Version", });
    internal_static_pelcotools_GetDeviceDriversRequest_descriptor =
      getDescriptor().getMessageTypes().get(77);
    // Position 77, a one-name AuthToken request.
    internal_static_pelcotools_GetDeviceDriversRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_GetDeviceDriversRequest_descriptor,
        new java.lang.String[] { "AuthToken", });
    internal_static_pelcotools_GetDeviceDriversResponse_descriptor =
      getDescriptor().getMessageTypes().get(78);
    // One name, Drivers.
    internal_static_pelcotools_GetDeviceDriversResponse_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_GetDeviceDriversResponse_descriptor,
        new java.lang.String[] { "Drivers", });
    internal_static_pelcotools_DoesDeviceHaveDriverRequest_descriptor =
      getDescriptor().getMessageTypes().get(79);
    // Two names, AuthToken and DeviceId.
    internal_static_pelcotools_DoesDeviceHaveDriverRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_DoesDeviceHaveDriverRequest_descriptor,
        new java.lang.String[] { "AuthToken", "DeviceId", });
    internal_static_pelcotools_DoesDeviceHaveDriverResponse_descriptor =
      getDescriptor().getMessageTypes().get(80);
    // One name, DriverExists.
    internal_static_pelcotools_DoesDeviceHaveDriverResponse_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_DoesDeviceHaveDriverResponse_descriptor,
        new java.lang.String[] { "DriverExists", });
    internal_static_pelcotools_GetReportSchemasRequest_descriptor =
      getDescriptor().getMessageTypes().get(81);
    // Position 81, a one-name AuthToken request.
    internal_static_pelcotools_GetReportSchemasRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_GetReportSchemasRequest_descriptor,
        new java.lang.String[] { "AuthToken", });
    internal_static_pelcotools_GenerateReportRequest_descriptor =
      getDescriptor().getMessageTypes().get(82);
    // Two names, AuthToken and ReportSchema. The template requests at 87 and 92 also carry
    // ReportSchema, at index 1 and index 2.
    internal_static_pelcotools_GenerateReportRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_GenerateReportRequest_descriptor,
        new java.lang.String[] { "AuthToken", "ReportSchema", });
    internal_static_pelcotools_GenerateReportResponse_descriptor =
      getDescriptor().getMessageTypes().get(83);
    // One name, Id.
    internal_static_pelcotools_GenerateReportResponse_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_GenerateReportResponse_descriptor,
        new java.lang.String[] { "Id", });
    internal_static_pelcotools_ReportSchema_descriptor =
      getDescriptor().getMessageTypes().get(84);
    // Eight names, from Type to Format. The schema imports the duration and timestamp schemas, so
    // their descriptors must already be built by the time the build call links this message's
    // fields. The dependency array handles that ordering.
    internal_static_pelcotools_ReportSchema_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_ReportSchema_descriptor,
        new java.lang.String[] { "Type", "Title", "Local", "StartTime", "Duration", "ReportFilter", "Field", "Format", });
    internal_static_pelcotools_ReportFilter_descriptor =
      getDescriptor().getMessageTypes().get(85);
    // Three names: SiteId, Type, DataFilterId.
    internal_static_pelcotools_ReportFilter_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_ReportFilter_descriptor,
        new java.lang.String[] { "SiteId", "Type", "DataFilterId", });
    internal_static_pelcotools_ReportField_descriptor =
      getDescriptor().getMessageTypes().get(86);
    // Four names: Type, Name, Selected, ChildFields.
    internal_static_pelcotools_ReportField_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_ReportField_descriptor,
        new java.lang.String[] { "Type", "Name", "Selected", "ChildFields", });
    internal_static_pelcotools_AddReportTemplateRequest_descriptor =
      getDescriptor().getMessageTypes().get(87);
    // Three names: AuthToken, ReportSchema, Schedule.
    internal_static_pelcotools_AddReportTemplateRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_AddReportTemplateRequest_descriptor,
        new java.lang.String[] { "AuthToken", "ReportSchema", "Schedule", });
    internal_static_pelcotools_AddReportTemplateResponse_descriptor =
      getDescriptor().getMessageTypes().get(88);
    // One name, Id.
    internal_static_pelcotools_AddReportTemplateResponse_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_AddReportTemplateResponse_descriptor,
        new java.lang.String[] { "Id", });
    internal_static_pelcotools_GetReportTemplatesRequest_descriptor =
      getDescriptor().getMessageTypes().get(89);
    // Position 89, the last one-name AuthToken request.
    internal_static_pelcotools_GetReportTemplatesRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_GetReportTemplatesRequest_descriptor,
        new java.lang.String[] { "AuthToken", });
    internal_static_pelcotools_RemoveReportTemplateRequest_descriptor =
      getDescriptor().getMessageTypes().get(90);
    // Position 90, a two-name AuthToken, Id request.
    internal_static_pelcotools_RemoveReportTemplateRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_RemoveReportTemplateRequest_descriptor,
        new java.lang.String[] { "AuthToken", "Id", });
    internal_static_pelcotools_RemoveReportTemplateResponse_descriptor =
      getDescriptor().getMessageTypes().get(91);
    // Position 91 has no fields and an empty array.
    internal_static_pelcotools_RemoveReportTemplateResponse_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_RemoveReportTemplateResponse_descriptor,
        new java.lang.String[] { });
    internal_static_pelcotools_UpdateReportTemplateRequest_descriptor =
      getDescriptor().getMessageTypes().get(92);
    // Four names. This is the add request at 87 with Id inserted at index 1, which shifts
    // ReportSchema and Schedule one slot later.
    internal_static_pelcotools_UpdateReportTemplateRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_UpdateReportTemplateRequest_descriptor,
        new java.lang.String[] { "AuthToken", "Id", "ReportSchema", "Schedule", });
    internal_static_pelcotools_UpdateReportTemplateResponse_descriptor =
      getDescriptor().getMessageTypes().get(93);
    // Position 93 has no fields and an empty array.
    internal_static_pelcotools_UpdateReportTemplateResponse_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_UpdateReportTemplateResponse_descriptor,
        new java.lang.String[] { });
    internal_static_pelcotools_ReportTemplate_descriptor =
      getDescriptor().getMessageTypes().get(94);
    // Three names: Id, ReportSchema, Schedule. These are the update request's names without
    // AuthToken.
    internal_static_pelcotools_ReportTemplate_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_ReportTemplate_descriptor,
        new java.lang.String[] { "Id", "ReportSchema", "Schedule", });
    internal_static_pelcotools_ScheduleInfo_descriptor =
      getDescriptor().getMessageTypes().get(95);
    // Seven names, from RecurType to ValidateCreds.
    internal_static_pelcotools_ScheduleInfo_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_ScheduleInfo_descriptor,
        new java.lang.String[] { "RecurType", "Recur", "ScheduleTime", "ExportPath", "NetworkUsername", "NetworkPassword", "ValidateCreds", });
    internal_static_pelcotools_AddFileRequest_descriptor =
      getDescriptor().getMessageTypes().get(96);
    // Five names: AuthToken, Data, Filename, Type, Title.
    internal_static_pelcotools_AddFileRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_AddFileRequest_descriptor,
        new java.lang.String[] { "AuthToken", "Data", "Filename", "Type", "Title", });
    internal_static_pelcotools_AddFileResponse_descriptor =
      getDescriptor().getMessageTypes().get(97);
    // One name, Id.
    internal_static_pelcotools_AddFileResponse_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_AddFileResponse_descriptor,
        new java.lang.String[] { "Id", });
    internal_static_pelcotools_GetFileRequest_descriptor =
      getDescriptor().getMessageTypes().get(98);
    // Position 98, a two-name AuthToken, Id request.
    internal_static_pelcotools_GetFileRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_GetFileRequest_descriptor,
        new java.lang.String[] { "AuthToken", "Id", });
    internal_static_pelcotools_GetFileResponse_descriptor =
      getDescriptor().getMessageTypes().get(99);
    // One name, Data. It matches the name at index 1 of the add request at 96, but the two
    // bindings are independent.
    internal_static_pelcotools_GetFileResponse_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_GetFileResponse_descriptor,
        new java.lang.String[] { "Data", });
    internal_static_pelcotools_GetFileInfoRequest_descriptor =
      getDescriptor().getMessageTypes().get(100);
    // Three names: AuthToken, Id, Type.
    internal_static_pelcotools_GetFileInfoRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_GetFileInfoRequest_descriptor,
        new java.lang.String[] { "AuthToken", "Id", "Type", });
    internal_static_pelcotools_FileInfo_descriptor =
      getDescriptor().getMessageTypes().get(101);
    // Nine names, from Type to FailureReason. Status and ExportStatus are separate entries bound
    // to separate fields.
    internal_static_pelcotools_FileInfo_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_FileInfo_descriptor,
        new java.lang.String[] { "Type", "Id", "Filename", "Title", "CreationTime", "SiteId", "Status", "ExportStatus", "FailureReason", });
    internal_static_pelcotools_RemoveFileRequest_descriptor =
      getDescriptor().getMessageTypes().get(102);
    // Position 102, a two-name AuthToken, Id request.
    internal_static_pelcotools_RemoveFileRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_RemoveFileRequest_descriptor,
        new java.lang.String[] { "AuthToken", "Id", });
    internal_static_pelcotools_RemoveFileResponse_descriptor =
      getDescriptor().getMessageTypes().get(103);
    // Position 103 has no fields and an empty array.
    internal_static_pelcotools_RemoveFileResponse_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_RemoveFileResponse_descriptor,
        new java.lang.String[] { });
    internal_static_pelcotools_PtzPreset_descriptor =
      getDescriptor().getMessageTypes().get(104);
    // Three names: Id, Name, Description.
    internal_static_pelcotools_PtzPreset_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_PtzPreset_descriptor,
        new java.lang.String[] { "Id", "Name", "Description", });
    internal_static_pelcotools_GetPtzPresetsRequest_descriptor =
      getDescriptor().getMessageTypes().get(105);
    // Position 105, the last two-name AuthToken, Id request.
    internal_static_pelcotools_GetPtzPresetsRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_GetPtzPresetsRequest_descriptor,
        new java.lang.String[] { "AuthToken", "Id", });
    internal_static_pelcotools_GetPtzPresetsResponse_descriptor =
      getDescriptor().getMessageTypes().get(106);
    // One name, Presets.
    internal_static_pelcotools_GetPtzPresetsResponse_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_GetPtzPresetsResponse_descriptor,
        new java.lang.String[] { "Presets", });
    internal_static_pelcotools_CreatePtzPresetRequest_descriptor =
      getDescriptor().getMessageTypes().get(107);
    // Four names: AuthToken, Id, Name, Description.
    internal_static_pelcotools_CreatePtzPresetRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_CreatePtzPresetRequest_descriptor,
        new java.lang.String[] { "AuthToken", "Id", "Name", "Description", });
    internal_static_pelcotools_CreatePtzPresetResponse_descriptor =
      getDescriptor().getMessageTypes().get(108);
    // One name, Preset.
    internal_static_pelcotools_CreatePtzPresetResponse_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_CreatePtzPresetResponse_descriptor,
        new java.lang.String[] { "Preset", });
    internal_static_pelcotools_TriggerPtzPresetRequest_descriptor =
      getDescriptor().getMessageTypes().get(109);
    // Three names: AuthToken, Id, PresetId.
    internal_static_pelcotools_TriggerPtzPresetRequest_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_TriggerPtzPresetRequest_descriptor,
        new java.lang.String[] { "AuthToken", "Id", "PresetId", });
    // Index 110 is the last top-level message. A new message appended to the schema would take
    // index 111 and need its own pair of fields and lookups.
    internal_static_pelcotools_TriggerPtzPresetResponse_descriptor =
      getDescriptor().getMessageTypes().get(110);
    // The final empty array, for the field-less message at position 110. This completes the 111
    // pairs that the static final fields require.
    internal_static_pelcotools_TriggerPtzPresetResponse_fieldAccessorTable = new
      FieldAccessorTable(
        internal_static_pelcotools_TriggerPtzPresetResponse_descriptor,
        new java.lang.String[] { });
    // Asks each dependency class for its descriptor once more, after all tables are built. The
    // descriptors were already built when the dependency array was filled, so these three calls
    // return existing objects, and their results are not stored.
    DurationProto.getDescriptor();
    TimestampProto.getDescriptor();
    WrappersProto.getDescriptor();
  }

}
