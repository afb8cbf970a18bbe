/*
 * Defines the wire contract of a gRPC service with 48 methods, plus the client and server code
 * built on it. Static MethodDescriptor constants fix each method's full name, call type and
 * protobuf marshallers, and every other part refers to them. Clients call through three stub kinds
 * that share one Channel; each stub method creates a fresh ClientCall from a descriptor and the
 * stub's CallOptions. On the server, a subclass of MeldavikToolsServiceImplBase overrides the
 * handlers it supports. bindService wraps each handler in a MethodHandlers keyed by a METHODID
 * constant, and gRPC routes each incoming call through that id to the matching override. The
 * descriptor list in getServiceDescriptor, the addMethod chain and the id switches must stay in
 * step.
 */
package com.meldavik.vms.pelcotools.grpc;

import static io.grpc.MethodDescriptor.generateFullMethodName;
import static io.grpc.stub.ClientCalls.asyncBidiStreamingCall;
import static io.grpc.stub.ClientCalls.asyncClientStreamingCall;
import static io.grpc.stub.ClientCalls.asyncServerStreamingCall;
import static io.grpc.stub.ClientCalls.asyncUnaryCall;
import static io.grpc.stub.ClientCalls.blockingServerStreamingCall;
import static io.grpc.stub.ClientCalls.blockingUnaryCall;
import static io.grpc.stub.ClientCalls.futureUnaryCall;
import static io.grpc.stub.ServerCalls.asyncBidiStreamingCall;
import static io.grpc.stub.ServerCalls.asyncClientStreamingCall;
import static io.grpc.stub.ServerCalls.asyncServerStreamingCall;
import static io.grpc.stub.ServerCalls.asyncUnaryCall;
import static io.grpc.stub.ServerCalls.asyncUnimplementedStreamingCall;
import static io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall;

/**
 * Holds only static final state and nested types: the descriptors, the method ids and the stub
 * factories. Nothing here changes after class initialisation, so every thread sees the same
 * values.
 */
public class MeldavikToolsServiceGrpc {

  /**
   * Private, so the holder itself is never instantiated; callers use the static factories,
   * constants and nested classes.
   */
  private MeldavikToolsServiceGrpc() {}

  /**
   * The service part of every full method name; gRPC routes on SERVICE_NAME + "/Login" and the
   * like. The descriptors below repeat this name as a literal, so a rename must change every
   * literal as well, or getServiceDescriptor rejects any method whose service part differs.
   */
  public static final String SERVICE_NAME = "pelcotools.MeldavikToolsService";

  // Static method descriptors that strictly reflect the proto.
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<ChangeStreamRequest,
      Change> METHOD_CHANGE_STREAM =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "ChangeStream"),
          io.grpc.protobuf.ProtoUtils.marshaller(ChangeStreamRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(Change.getDefaultInstance()));
  /**
   * Unary: the client sends exactly one LoginRequest and gets back one LoginResponse or an error
   * status. The default instance given to ProtoUtils.marshaller provides the parser that decodes
   * incoming bytes, so each marshaller type must match the descriptor's generic parameter.
   */
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<LoginRequest,
      LoginResponse> METHOD_LOGIN =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "Login"),
          io.grpc.protobuf.ProtoUtils.marshaller(LoginRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(LoginResponse.getDefaultInstance()));
  /**
   * Unary pair from LogoutRequest to LogoutResponse. Its full name, SERVICE_NAME + "/Logout", is
   * what the server matches when it routes a call, so changing the method string breaks clients
   * built against the old name.
   */
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<LogoutRequest,
      LogoutResponse> METHOD_LOGOUT =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "Logout"),
          io.grpc.protobuf.ProtoUtils.marshaller(LogoutRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(LogoutResponse.getDefaultInstance()));
  /**
   * Unary, but the response is the LocalConfig message itself rather than a wrapper response type,
   * so clients read that message directly.
   */
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<GetLocalConfigRequest,
      LocalConfig> METHOD_GET_LOCAL_CONFIG =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "GetLocalConfig"),
          io.grpc.protobuf.ProtoUtils.marshaller(GetLocalConfigRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(LocalConfig.getDefaultInstance()));
  /**
   * Unary from UpdateLocalConfigRequest to UpdateLocalConfigResponse; it is available on all three
   * stub kinds, including the future stub.
   */
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<UpdateLocalConfigRequest,
      UpdateLocalConfigResponse> METHOD_UPDATE_LOCAL_CONFIG =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "UpdateLocalConfig"),
          io.grpc.protobuf.ProtoUtils.marshaller(UpdateLocalConfigRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(UpdateLocalConfigResponse.getDefaultInstance()));
  /**
   * Unary from AddSiteRequest to AddSiteResponse; one request and one reply per call, with
   * failures reported as a status rather than a message.
   */
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<AddSiteRequest,
      AddSiteResponse> METHOD_ADD_SITE =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "AddSite"),
          io.grpc.protobuf.ProtoUtils.marshaller(AddSiteRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(AddSiteResponse.getDefaultInstance()));
  /**
   * Server streaming: one GetSitesRequest yields zero or more Site messages and then a final
   * status. An empty result is a stream that completes without any message. Because it streams,
   * the future stub has no getSites.
   */
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<GetSitesRequest,
      Site> METHOD_GET_SITES =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "GetSites"),
          io.grpc.protobuf.ProtoUtils.marshaller(GetSitesRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(Site.getDefaultInstance()));
  /**
   * Declared UNARY, so exactly one MonitorSiteResponse comes back per request and the call then
   * ends.
   */
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<MonitorSiteRequest,
      MonitorSiteResponse> METHOD_MONITOR_SITE =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "MonitorSite"),
          io.grpc.protobuf.ProtoUtils.marshaller(MonitorSiteRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(MonitorSiteResponse.getDefaultInstance()));
  /**
   * Unary from RemoveSiteRequest to RemoveSiteResponse.
   */
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<RemoveSiteRequest,
      RemoveSiteResponse> METHOD_REMOVE_SITE =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "RemoveSite"),
          io.grpc.protobuf.ProtoUtils.marshaller(RemoveSiteRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(RemoveSiteResponse.getDefaultInstance()));
  /**
   * Unary from UpdateSiteRequest to UpdateSiteResponse.
   */
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<UpdateSiteRequest,
      UpdateSiteResponse> METHOD_UPDATE_SITE =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "UpdateSite"),
          io.grpc.protobuf.ProtoUtils.marshaller(UpdateSiteRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(UpdateSiteResponse.getDefaultInstance()));
  /**
   * Unary from AddMdRequest to AddMdResponse.
   */
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<AddMdRequest,
      AddMdResponse> METHOD_ADD_MD =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "AddMd"),
          io.grpc.protobuf.ProtoUtils.marshaller(AddMdRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(AddMdResponse.getDefaultInstance()));
  /**
   * Server streaming of Md messages for one GetMdsRequest; it has async and blocking stub forms
   * only.
   */
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<GetMdsRequest,
      Md> METHOD_GET_MDS =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "GetMds"),
          io.grpc.protobuf.ProtoUtils.marshaller(GetMdsRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(Md.getDefaultInstance()));
  /**
   * Unary from RemoveMdRequest to RemoveMdResponse.
   */
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<RemoveMdRequest,
      RemoveMdResponse> METHOD_REMOVE_MD =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "RemoveMd"),
          io.grpc.protobuf.ProtoUtils.marshaller(RemoveMdRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(RemoveMdResponse.getDefaultInstance()));
  /**
   * Unary from UpdateMdRequest to UpdateMdResponse.
   */
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<UpdateMdRequest,
      UpdateMdResponse> METHOD_UPDATE_MD =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "UpdateMd"),
          io.grpc.protobuf.ProtoUtils.marshaller(UpdateMdRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(UpdateMdResponse.getDefaultInstance()));
  /**
   * Unary. Its response type, AddDeviceResponse, is also the response of AddGenericDevice, so any
   * change to that message affects both methods.
   */
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<AddDeviceRequest,
      AddDeviceResponse> METHOD_ADD_DEVICE =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "AddDevice"),
          io.grpc.protobuf.ProtoUtils.marshaller(AddDeviceRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(AddDeviceResponse.getDefaultInstance()));
  /**
   * Unary with its own request type but the shared AddDeviceResponse reply; the server handler's
   * observer is typed accordingly.
   */
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<AddGenericDeviceRequest,
      AddDeviceResponse> METHOD_ADD_GENERIC_DEVICE =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "AddGenericDevice"),
          io.grpc.protobuf.ProtoUtils.marshaller(AddGenericDeviceRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(AddDeviceResponse.getDefaultInstance()));
  /**
   * Server streaming of Device messages. It uses the same element type as GetDevices, so client
   * code can treat both streams alike.
   */
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<DiscoverRequest,
      Device> METHOD_DISCOVER =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "Discover"),
          io.grpc.protobuf.ProtoUtils.marshaller(DiscoverRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(Device.getDefaultInstance()));
  /**
   * Server streaming: one GetDevicesRequest yields any number of Device messages, with an empty
   * stream for no devices.
   */
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<GetDevicesRequest,
      Device> METHOD_GET_DEVICES =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "GetDevices"),
          io.grpc.protobuf.ProtoUtils.marshaller(GetDevicesRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(Device.getDefaultInstance()));
  /**
   * Server streaming of SearchProtocol messages for one GetSearchProtocolsRequest.
   */
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<GetSearchProtocolsRequest,
      SearchProtocol> METHOD_GET_SEARCH_PROTOCOLS =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "GetSearchProtocols"),
          io.grpc.protobuf.ProtoUtils.marshaller(GetSearchProtocolsRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(SearchProtocol.getDefaultInstance()));
  /**
   * Unary from RemoveDeviceRequest to RemoveDeviceResponse.
   */
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<RemoveDeviceRequest,
      RemoveDeviceResponse> METHOD_REMOVE_DEVICE =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "RemoveDevice"),
          io.grpc.protobuf.ProtoUtils.marshaller(RemoveDeviceRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(RemoveDeviceResponse.getDefaultInstance()));
  /**
   * Unary from UpdateDeviceRequest to UpdateDeviceResponse.
   */
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<UpdateDeviceRequest,
      UpdateDeviceResponse> METHOD_UPDATE_DEVICE =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "UpdateDevice"),
          io.grpc.protobuf.ProtoUtils.marshaller(UpdateDeviceRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(UpdateDeviceResponse.getDefaultInstance()));
  /**
   * Unary from GetDeviceCredentialsRequest to GetDeviceCredentialsResponse.
   */
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<GetDeviceCredentialsRequest,
      GetDeviceCredentialsResponse> METHOD_GET_DEVICE_CREDENTIALS =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "GetDeviceCredentials"),
          io.grpc.protobuf.ProtoUtils.marshaller(GetDeviceCredentialsRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(GetDeviceCredentialsResponse.getDefaultInstance()));
  /**
   * Unary from ApplyDeviceCredentialsToSiteRequest to ApplyDeviceCredentialsToSiteResponse; it is
   * one of the longest full names, SERVICE_NAME + "/ApplyDeviceCredentialsToSite".
   */
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<ApplyDeviceCredentialsToSiteRequest,
      ApplyDeviceCredentialsToSiteResponse> METHOD_APPLY_DEVICE_CREDENTIALS_TO_SITE =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "ApplyDeviceCredentialsToSite"),
          io.grpc.protobuf.ProtoUtils.marshaller(ApplyDeviceCredentialsToSiteRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(ApplyDeviceCredentialsToSiteResponse.getDefaultInstance()));
  /**
   * Unary: the whole result arrives as one GetDeviceDriversResponse, unlike GetDevices, which
   * streams.
   */
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<GetDeviceDriversRequest,
      GetDeviceDriversResponse> METHOD_GET_DEVICE_DRIVERS =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "GetDeviceDrivers"),
          io.grpc.protobuf.ProtoUtils.marshaller(GetDeviceDriversRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(GetDeviceDriversResponse.getDefaultInstance()));
  /**
   * Unary from DoesDeviceHaveDriverRequest to DoesDeviceHaveDriverResponse.
   */
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<DoesDeviceHaveDriverRequest,
      DoesDeviceHaveDriverResponse> METHOD_DOES_DEVICE_HAVE_DRIVER =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "DoesDeviceHaveDriver"),
          io.grpc.protobuf.ProtoUtils.marshaller(DoesDeviceHaveDriverRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(DoesDeviceHaveDriverResponse.getDefaultInstance()));
  /**
   * Unary, so the whole GetSnapshotResponse travels as one message and is bound by the channel's
   * maximum inbound message size. GetFile, by contrast, can return several messages.
   */
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<GetSnapshotRequest,
      GetSnapshotResponse> METHOD_GET_SNAPSHOT =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "GetSnapshot"),
          io.grpc.protobuf.ProtoUtils.marshaller(GetSnapshotRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(GetSnapshotResponse.getDefaultInstance()));
  /**
   * Unary from UpdateDataSourceRequest to UpdateDataSourceResponse.
   */
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<UpdateDataSourceRequest,
      UpdateDataSourceResponse> METHOD_UPDATE_DATA_SOURCE =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "UpdateDataSource"),
          io.grpc.protobuf.ProtoUtils.marshaller(UpdateDataSourceRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(UpdateDataSourceResponse.getDefaultInstance()));
  /**
   * Unary from UpdateAccessPointRequest to UpdateAccessPointResponse.
   */
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<UpdateAccessPointRequest,
      UpdateAccessPointResponse> METHOD_UPDATE_ACCESS_POINT =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "UpdateAccessPoint"),
          io.grpc.protobuf.ProtoUtils.marshaller(UpdateAccessPointRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(UpdateAccessPointResponse.getDefaultInstance()));
  /**
   * Unary from UpdateAlarmInputRequest to UpdateAlarmInputResponse.
   */
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<UpdateAlarmInputRequest,
      UpdateAlarmInputResponse> METHOD_UPDATE_ALARM_INPUT =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "UpdateAlarmInput"),
          io.grpc.protobuf.ProtoUtils.marshaller(UpdateAlarmInputRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(UpdateAlarmInputResponse.getDefaultInstance()));
  /**
   * Unary from UpdateRelayOutputRequest to UpdateRelayOutputResponse.
   */
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<UpdateRelayOutputRequest,
      UpdateRelayOutputResponse> METHOD_UPDATE_RELAY_OUTPUT =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "UpdateRelayOutput"),
          io.grpc.protobuf.ProtoUtils.marshaller(UpdateRelayOutputRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(UpdateRelayOutputResponse.getDefaultInstance()));
  /**
   * Unary from TriggerRelayOutputRequest to TriggerRelayOutputResponse; it has the same shape as
   * UpdateRelayOutput but its own message types.
   */
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<TriggerRelayOutputRequest,
      TriggerRelayOutputResponse> METHOD_TRIGGER_RELAY_OUTPUT =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "TriggerRelayOutput"),
          io.grpc.protobuf.ProtoUtils.marshaller(TriggerRelayOutputRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(TriggerRelayOutputResponse.getDefaultInstance()));
  /**
   * Server streaming: one GetConfigRequest yields a sequence of ConfigSetting messages.
   */
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<GetConfigRequest,
      ConfigSetting> METHOD_GET_CONFIG =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "GetConfig"),
          io.grpc.protobuf.ProtoUtils.marshaller(GetConfigRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(ConfigSetting.getDefaultInstance()));
  /**
   * Bidirectional streaming: both sides send independent message streams over one call, so stubs
   * return a request observer instead of taking a request. Only the async stub exposes it. Its
   * server id, 46, comes after all unary and server-streaming ids because the other invoke
   * overload dispatches it.
   */
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<SetConfigRequest,
      SetConfigResponse> METHOD_SET_CONFIG =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.BIDI_STREAMING,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "SetConfig"),
          io.grpc.protobuf.ProtoUtils.marshaller(SetConfigRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(SetConfigResponse.getDefaultInstance()));
  /**
   * Server streaming of ReportSchema messages for one GetReportSchemasRequest.
   */
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<GetReportSchemasRequest,
      ReportSchema> METHOD_GET_REPORT_SCHEMAS =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "GetReportSchemas"),
          io.grpc.protobuf.ProtoUtils.marshaller(GetReportSchemasRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(ReportSchema.getDefaultInstance()));
  /**
   * Unary: one GenerateReportRequest yields one GenerateReportResponse.
   */
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<GenerateReportRequest,
      GenerateReportResponse> METHOD_GENERATE_REPORT =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "GenerateReport"),
          io.grpc.protobuf.ProtoUtils.marshaller(GenerateReportRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(GenerateReportResponse.getDefaultInstance()));
  /**
   * Unary from AddReportTemplateRequest to AddReportTemplateResponse.
   */
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<AddReportTemplateRequest,
      AddReportTemplateResponse> METHOD_ADD_REPORT_TEMPLATE =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "AddReportTemplate"),
          io.grpc.protobuf.ProtoUtils.marshaller(AddReportTemplateRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(AddReportTemplateResponse.getDefaultInstance()));
  /**
   * Server streaming of ReportTemplate messages; an empty stream means none are returned.
   */
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<GetReportTemplatesRequest,
      ReportTemplate> METHOD_GET_REPORT_TEMPLATES =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "GetReportTemplates"),
          io.grpc.protobuf.ProtoUtils.marshaller(GetReportTemplatesRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(ReportTemplate.getDefaultInstance()));
  /**
   * Unary from RemoveReportTemplateRequest to RemoveReportTemplateResponse.
   */
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<RemoveReportTemplateRequest,
      RemoveReportTemplateResponse> METHOD_REMOVE_REPORT_TEMPLATE =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "RemoveReportTemplate"),
          io.grpc.protobuf.ProtoUtils.marshaller(RemoveReportTemplateRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(RemoveReportTemplateResponse.getDefaultInstance()));
  /**
   * Unary from UpdateReportTemplateRequest to UpdateReportTemplateResponse.
   */
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<UpdateReportTemplateRequest,
      UpdateReportTemplateResponse> METHOD_UPDATE_REPORT_TEMPLATE =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "UpdateReportTemplate"),
          io.grpc.protobuf.ProtoUtils.marshaller(UpdateReportTemplateRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(UpdateReportTemplateResponse.getDefaultInstance()));
  /**
   * Client streaming: the client sends any number of AddFileRequest messages and then completes,
   * and the server replies once with AddFileResponse. Only the async stub offers it, and the
   * observer-returning invoke handles its id, 47.
   */
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<AddFileRequest,
      AddFileResponse> METHOD_ADD_FILE =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.CLIENT_STREAMING,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "AddFile"),
          io.grpc.protobuf.ProtoUtils.marshaller(AddFileRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(AddFileResponse.getDefaultInstance()));
  /**
   * Server streaming: one GetFileRequest can yield several GetFileResponse messages, so the
   * content is not bound by a single message's size limit.
   */
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<GetFileRequest,
      GetFileResponse> METHOD_GET_FILE =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "GetFile"),
          io.grpc.protobuf.ProtoUtils.marshaller(GetFileRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(GetFileResponse.getDefaultInstance()));
  /**
   * Server streaming of FileInfo messages for one GetFileInfoRequest.
   */
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<GetFileInfoRequest,
      FileInfo> METHOD_GET_FILE_INFO =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "GetFileInfo"),
          io.grpc.protobuf.ProtoUtils.marshaller(GetFileInfoRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(FileInfo.getDefaultInstance()));
  /**
   * Unary from RemoveFileRequest to RemoveFileResponse.
   */
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<RemoveFileRequest,
      RemoveFileResponse> METHOD_REMOVE_FILE =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "RemoveFile"),
          io.grpc.protobuf.ProtoUtils.marshaller(RemoveFileRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(RemoveFileResponse.getDefaultInstance()));
  /**
   * Unary from GetAnalyticRulesRequest to GetAnalyticRulesResponse.
   */
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<GetAnalyticRulesRequest,
      GetAnalyticRulesResponse> METHOD_GET_ANALYTIC_RULES =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "GetAnalyticRules"),
          io.grpc.protobuf.ProtoUtils.marshaller(GetAnalyticRulesRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(GetAnalyticRulesResponse.getDefaultInstance()));
  /**
   * Its message types are AnalyticRulesConfigRequest and AnalyticRulesConfigResponse, not names
   * based on the method, so search for those when tracing its payload. The wire name stays
   * SaveAnalyticRules.
   */
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<AnalyticRulesConfigRequest,
      AnalyticRulesConfigResponse> METHOD_SAVE_ANALYTIC_RULES =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "SaveAnalyticRules"),
          io.grpc.protobuf.ProtoUtils.marshaller(AnalyticRulesConfigRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(AnalyticRulesConfigResponse.getDefaultInstance()));
  /**
   * Unary: the result comes as one GetPtzPresetsResponse rather than as a stream.
   */
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<GetPtzPresetsRequest,
      GetPtzPresetsResponse> METHOD_GET_PTZ_PRESETS =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "GetPtzPresets"),
          io.grpc.protobuf.ProtoUtils.marshaller(GetPtzPresetsRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(GetPtzPresetsResponse.getDefaultInstance()));
  /**
   * Unary from CreatePtzPresetRequest to CreatePtzPresetResponse.
   */
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<CreatePtzPresetRequest,
      CreatePtzPresetResponse> METHOD_CREATE_PTZ_PRESET =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "CreatePtzPreset"),
          io.grpc.protobuf.ProtoUtils.marshaller(CreatePtzPresetRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(CreatePtzPresetResponse.getDefaultInstance()));
  /**
   * Unary from TriggerPtzPresetRequest to TriggerPtzPresetResponse; it is last in the descriptor
   * list and holds the last unary id, 45.
   */
  @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/1901")
  public static final io.grpc.MethodDescriptor<TriggerPtzPresetRequest,
      TriggerPtzPresetResponse> METHOD_TRIGGER_PTZ_PRESET =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "TriggerPtzPreset"),
          io.grpc.protobuf.ProtoUtils.marshaller(TriggerPtzPresetRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(TriggerPtzPresetResponse.getDefaultInstance()));

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static MeldavikToolsServiceStub newStub(io.grpc.Channel channel) {
    // Each call wraps the given channel with default CallOptions. Stubs are cheap to create, and
    // the stub never closes the channel, whose lifecycle stays with the caller.
    return new MeldavikToolsServiceStub(channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static MeldavikToolsServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // Calls run on the caller's thread and wait for their result. This stub has no setConfig or
    // addFile, because those need a request stream.
    return new MeldavikToolsServiceBlockingStub(channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static MeldavikToolsServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // Only the 35 unary methods appear on this stub, since a future holds one value; streaming
    // methods must use the async or blocking stub.
    return new MeldavikToolsServiceFutureStub(channel);
  }

  /**
   * Server-side base class: subclass it and override the handlers you support. Each default
   * answers with an UNIMPLEMENTED status instead of throwing, so a partial subclass still binds
   * and serves the methods it overrides. A server builder's addService calls bindService to get
   * the routing table.
   */
  public static abstract class MeldavikToolsServiceImplBase implements io.grpc.BindableService {

    /**
     * Server-streaming handler: an override may call onNext any number of times and must end with
     * exactly one onCompleted or onError. The default closes the call at once with UNIMPLEMENTED,
     * which works the same for streaming output.
     */
    public void changeStream(ChangeStreamRequest request,
        io.grpc.stub.StreamObserver<Change> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_CHANGE_STREAM, responseObserver);
    }

    /**
     * An override must give its single LoginResponse through onNext and then call onCompleted, or
     * call onError with a status; leaving the observer open keeps the client waiting until its
     * deadline.
     */
    public void login(LoginRequest request,
        io.grpc.stub.StreamObserver<LoginResponse> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_LOGIN, responseObserver);
    }

    /**
     * Unary handler for LogoutRequest; it follows the same completion rule of one onNext then
     * onCompleted, or onError.
     */
    public void logout(LogoutRequest request,
        io.grpc.stub.StreamObserver<LogoutResponse> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_LOGOUT, responseObserver);
    }

    /**
     * The observer is typed with LocalConfig directly, matching the descriptor, so an override
     * sends that message itself.
     */
    public void getLocalConfig(GetLocalConfigRequest request,
        io.grpc.stub.StreamObserver<LocalConfig> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_GET_LOCAL_CONFIG, responseObserver);
    }

    /**
     * Unary handler; an exception thrown from an override reaches the client as a failed call, not
     * as a response message.
     */
    public void updateLocalConfig(UpdateLocalConfigRequest request,
        io.grpc.stub.StreamObserver<UpdateLocalConfigResponse> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_UPDATE_LOCAL_CONFIG, responseObserver);
    }

    /**
     * Unary handler for AddSiteRequest; until overridden, clients get UNIMPLEMENTED.
     */
    public void addSite(AddSiteRequest request,
        io.grpc.stub.StreamObserver<AddSiteResponse> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_ADD_SITE, responseObserver);
    }

    /**
     * Streaming handler: call onNext once per Site. Finishing with onCompleted and no onNext gives
     * the client an empty list.
     */
    public void getSites(GetSitesRequest request,
        io.grpc.stub.StreamObserver<Site> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_GET_SITES, responseObserver);
    }

    /**
     * Unary handler; exactly one MonitorSiteResponse is expected before completion.
     */
    public void monitorSite(MonitorSiteRequest request,
        io.grpc.stub.StreamObserver<MonitorSiteResponse> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_MONITOR_SITE, responseObserver);
    }

    /**
     * Unary handler for RemoveSiteRequest.
     */
    public void removeSite(RemoveSiteRequest request,
        io.grpc.stub.StreamObserver<RemoveSiteResponse> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_REMOVE_SITE, responseObserver);
    }

    /**
     * Unary handler for UpdateSiteRequest.
     */
    public void updateSite(UpdateSiteRequest request,
        io.grpc.stub.StreamObserver<UpdateSiteResponse> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_UPDATE_SITE, responseObserver);
    }

    /**
     * Unary handler for AddMdRequest.
     */
    public void addMd(AddMdRequest request,
        io.grpc.stub.StreamObserver<AddMdResponse> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_ADD_MD, responseObserver);
    }

    /**
     * Streaming handler that emits Md messages; the stream lasts until the override calls
     * onCompleted or onError.
     */
    public void getMds(GetMdsRequest request,
        io.grpc.stub.StreamObserver<Md> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_GET_MDS, responseObserver);
    }

    /**
     * Unary handler for RemoveMdRequest.
     */
    public void removeMd(RemoveMdRequest request,
        io.grpc.stub.StreamObserver<RemoveMdResponse> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_REMOVE_MD, responseObserver);
    }

    /**
     * Unary handler for UpdateMdRequest.
     */
    public void updateMd(UpdateMdRequest request,
        io.grpc.stub.StreamObserver<UpdateMdResponse> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_UPDATE_MD, responseObserver);
    }

    /**
     * Unary handler that answers with AddDeviceResponse, the same type addGenericDevice uses.
     */
    public void addDevice(AddDeviceRequest request,
        io.grpc.stub.StreamObserver<AddDeviceResponse> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_ADD_DEVICE, responseObserver);
    }

    /**
     * Takes AddGenericDeviceRequest but replies with AddDeviceResponse, as its descriptor
     * declares.
     */
    public void addGenericDevice(AddGenericDeviceRequest request,
        io.grpc.stub.StreamObserver<AddDeviceResponse> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_ADD_GENERIC_DEVICE, responseObserver);
    }

    /**
     * Streaming handler that emits Device messages one at a time; it has the same element type as
     * getDevices.
     */
    public void discover(DiscoverRequest request,
        io.grpc.stub.StreamObserver<Device> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_DISCOVER, responseObserver);
    }

    /**
     * Streaming handler for GetDevicesRequest; an empty stream means there are no devices.
     */
    public void getDevices(GetDevicesRequest request,
        io.grpc.stub.StreamObserver<Device> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_GET_DEVICES, responseObserver);
    }

    /**
     * Streaming handler that emits SearchProtocol messages.
     */
    public void getSearchProtocols(GetSearchProtocolsRequest request,
        io.grpc.stub.StreamObserver<SearchProtocol> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_GET_SEARCH_PROTOCOLS, responseObserver);
    }

    /**
     * Unary handler for RemoveDeviceRequest.
     */
    public void removeDevice(RemoveDeviceRequest request,
        io.grpc.stub.StreamObserver<RemoveDeviceResponse> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_REMOVE_DEVICE, responseObserver);
    }

    /**
     * Unary handler for UpdateDeviceRequest.
     */
    public void updateDevice(UpdateDeviceRequest request,
        io.grpc.stub.StreamObserver<UpdateDeviceResponse> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_UPDATE_DEVICE, responseObserver);
    }

    /**
     * Unary handler for GetDeviceCredentialsRequest.
     */
    public void getDeviceCredentials(GetDeviceCredentialsRequest request,
        io.grpc.stub.StreamObserver<GetDeviceCredentialsResponse> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_GET_DEVICE_CREDENTIALS, responseObserver);
    }

    /**
     * Unary handler for ApplyDeviceCredentialsToSiteRequest.
     */
    public void applyDeviceCredentialsToSite(ApplyDeviceCredentialsToSiteRequest request,
        io.grpc.stub.StreamObserver<ApplyDeviceCredentialsToSiteResponse> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_APPLY_DEVICE_CREDENTIALS_TO_SITE, responseObserver);
    }

    /**
     * Unary handler; the whole driver result goes in one GetDeviceDriversResponse.
     */
    public void getDeviceDrivers(GetDeviceDriversRequest request,
        io.grpc.stub.StreamObserver<GetDeviceDriversResponse> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_GET_DEVICE_DRIVERS, responseObserver);
    }

    /**
     * Unary handler for DoesDeviceHaveDriverRequest.
     */
    public void doesDeviceHaveDriver(DoesDeviceHaveDriverRequest request,
        io.grpc.stub.StreamObserver<DoesDeviceHaveDriverResponse> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_DOES_DEVICE_HAVE_DRIVER, responseObserver);
    }

    /**
     * Unary handler; the single GetSnapshotResponse must fit within the message size limits set
     * for the server.
     */
    public void getSnapshot(GetSnapshotRequest request,
        io.grpc.stub.StreamObserver<GetSnapshotResponse> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_GET_SNAPSHOT, responseObserver);
    }

    /**
     * Unary handler for UpdateDataSourceRequest.
     */
    public void updateDataSource(UpdateDataSourceRequest request,
        io.grpc.stub.StreamObserver<UpdateDataSourceResponse> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_UPDATE_DATA_SOURCE, responseObserver);
    }

    /**
     * Unary handler for UpdateAccessPointRequest.
     */
    public void updateAccessPoint(UpdateAccessPointRequest request,
        io.grpc.stub.StreamObserver<UpdateAccessPointResponse> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_UPDATE_ACCESS_POINT, responseObserver);
    }

    /**
     * Unary handler for UpdateAlarmInputRequest.
     */
    public void updateAlarmInput(UpdateAlarmInputRequest request,
        io.grpc.stub.StreamObserver<UpdateAlarmInputResponse> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_UPDATE_ALARM_INPUT, responseObserver);
    }

    /**
     * Unary handler for UpdateRelayOutputRequest.
     */
    public void updateRelayOutput(UpdateRelayOutputRequest request,
        io.grpc.stub.StreamObserver<UpdateRelayOutputResponse> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_UPDATE_RELAY_OUTPUT, responseObserver);
    }

    /**
     * Unary handler for TriggerRelayOutputRequest.
     */
    public void triggerRelayOutput(TriggerRelayOutputRequest request,
        io.grpc.stub.StreamObserver<TriggerRelayOutputResponse> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_TRIGGER_RELAY_OUTPUT, responseObserver);
    }

    /**
     * Streaming handler that emits ConfigSetting messages.
     */
    public void getConfig(GetConfigRequest request,
        io.grpc.stub.StreamObserver<ConfigSetting> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_GET_CONFIG, responseObserver);
    }

    /**
     * Returns the observer that receives the client's SetConfigRequest stream. An override returns
     * it right away and uses responseObserver to send SetConfigResponse messages whenever it
     * chooses. The default replies UNIMPLEMENTED and returns an observer that ignores any input.
     */
    public io.grpc.stub.StreamObserver<SetConfigRequest> setConfig(
        io.grpc.stub.StreamObserver<SetConfigResponse> responseObserver) {
      return asyncUnimplementedStreamingCall(METHOD_SET_CONFIG, responseObserver);
    }

    /**
     * Streaming handler that emits ReportSchema messages.
     */
    public void getReportSchemas(GetReportSchemasRequest request,
        io.grpc.stub.StreamObserver<ReportSchema> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_GET_REPORT_SCHEMAS, responseObserver);
    }

    /**
     * Unary handler for GenerateReportRequest.
     */
    public void generateReport(GenerateReportRequest request,
        io.grpc.stub.StreamObserver<GenerateReportResponse> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_GENERATE_REPORT, responseObserver);
    }

    /**
     * Unary handler for AddReportTemplateRequest.
     */
    public void addReportTemplate(AddReportTemplateRequest request,
        io.grpc.stub.StreamObserver<AddReportTemplateResponse> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_ADD_REPORT_TEMPLATE, responseObserver);
    }

    /**
     * Streaming handler that emits ReportTemplate messages.
     */
    public void getReportTemplates(GetReportTemplatesRequest request,
        io.grpc.stub.StreamObserver<ReportTemplate> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_GET_REPORT_TEMPLATES, responseObserver);
    }

    /**
     * Unary handler for RemoveReportTemplateRequest.
     */
    public void removeReportTemplate(RemoveReportTemplateRequest request,
        io.grpc.stub.StreamObserver<RemoveReportTemplateResponse> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_REMOVE_REPORT_TEMPLATE, responseObserver);
    }

    /**
     * Unary handler for UpdateReportTemplateRequest.
     */
    public void updateReportTemplate(UpdateReportTemplateRequest request,
        io.grpc.stub.StreamObserver<UpdateReportTemplateResponse> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_UPDATE_REPORT_TEMPLATE, responseObserver);
    }

    /**
     * Client-streaming handler: the returned observer gets each AddFileRequest and then
     * onCompleted when the client finishes, and the override should answer once with
     * AddFileResponse at that point. An onError on the returned observer means the client
     * cancelled or the call failed.
     */
    public io.grpc.stub.StreamObserver<AddFileRequest> addFile(
        io.grpc.stub.StreamObserver<AddFileResponse> responseObserver) {
      return asyncUnimplementedStreamingCall(METHOD_ADD_FILE, responseObserver);
    }

    /**
     * Streaming handler; it may split its output over several GetFileResponse messages.
     */
    public void getFile(GetFileRequest request,
        io.grpc.stub.StreamObserver<GetFileResponse> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_GET_FILE, responseObserver);
    }

    /**
     * Streaming handler that emits FileInfo messages.
     */
    public void getFileInfo(GetFileInfoRequest request,
        io.grpc.stub.StreamObserver<FileInfo> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_GET_FILE_INFO, responseObserver);
    }

    /**
     * Unary handler for RemoveFileRequest.
     */
    public void removeFile(RemoveFileRequest request,
        io.grpc.stub.StreamObserver<RemoveFileResponse> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_REMOVE_FILE, responseObserver);
    }

    /**
     * Unary handler for GetAnalyticRulesRequest.
     */
    public void getAnalyticRules(GetAnalyticRulesRequest request,
        io.grpc.stub.StreamObserver<GetAnalyticRulesResponse> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_GET_ANALYTIC_RULES, responseObserver);
    }

    /**
     * The parameter type is AnalyticRulesConfigRequest even though the method is named
     * saveAnalyticRules; that matches the descriptor.
     */
    public void saveAnalyticRules(AnalyticRulesConfigRequest request,
        io.grpc.stub.StreamObserver<AnalyticRulesConfigResponse> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_SAVE_ANALYTIC_RULES, responseObserver);
    }

    /**
     * Unary handler; all presets go back in one GetPtzPresetsResponse.
     */
    public void getPtzPresets(GetPtzPresetsRequest request,
        io.grpc.stub.StreamObserver<GetPtzPresetsResponse> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_GET_PTZ_PRESETS, responseObserver);
    }

    /**
     * Unary handler for CreatePtzPresetRequest.
     */
    public void createPtzPreset(CreatePtzPresetRequest request,
        io.grpc.stub.StreamObserver<CreatePtzPresetResponse> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_CREATE_PTZ_PRESET, responseObserver);
    }

    /**
     * Unary handler for TriggerPtzPresetRequest; it is the last method in every list in this
     * class.
     */
    public void triggerPtzPreset(TriggerPtzPresetRequest request,
        io.grpc.stub.StreamObserver<TriggerPtzPresetResponse> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_TRIGGER_PTZ_PRESET, responseObserver);
    }

    /**
     * Builds the routing table a server uses: each addMethod pairs a descriptor with a call-type
     * adapter and a MethodHandlers that carries this instance and an id. The adapter must match
     * the descriptor's type, because it decides which invoke overload runs. build() checks the
     * bound methods against getServiceDescriptor(), so a descriptor without an addMethod, or the
     * reverse, fails here.
     */
    @java.lang.Override
    public io.grpc.ServerServiceDefinition bindService() {
      // getServiceDescriptor() makes a fresh descriptor on each call. The builder takes the
      // service name from it and checks completeness against it, for example
      // asyncServerStreamingCall for GetSites and asyncClientStreamingCall for AddFile.
      return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            METHOD_CHANGE_STREAM,
            asyncServerStreamingCall(
              new MethodHandlers<
                ChangeStreamRequest,
                Change>(
                  this, METHODID_CHANGE_STREAM)))
          .addMethod(
            METHOD_LOGIN,
            asyncUnaryCall(
              new MethodHandlers<
                LoginRequest,
                LoginResponse>(
                  this, METHODID_LOGIN)))
          .addMethod(
            METHOD_LOGOUT,
            asyncUnaryCall(
              new MethodHandlers<
                LogoutRequest,
                LogoutResponse>(
                  this, METHODID_LOGOUT)))
          .addMethod(
            METHOD_GET_LOCAL_CONFIG,
            asyncUnaryCall(
              new MethodHandlers<
                GetLocalConfigRequest,
                LocalConfig>(
                  this, METHODID_GET_LOCAL_CONFIG)))
          .addMethod(
            METHOD_UPDATE_LOCAL_CONFIG,
            asyncUnaryCall(
              new MethodHandlers<
                UpdateLocalConfigRequest,
                UpdateLocalConfigResponse>(
                  this, METHODID_UPDATE_LOCAL_CONFIG)))
          .addMethod(
            METHOD_ADD_SITE,
            asyncUnaryCall(
              new MethodHandlers<
                AddSiteRequest,
                AddSiteResponse>(
                  this, METHODID_ADD_SITE)))
          .addMethod(
            METHOD_GET_SITES,
            asyncServerStreamingCall(
              new MethodHandlers<
                GetSitesRequest,
                Site>(
                  this, METHODID_GET_SITES)))
          .addMethod(
            METHOD_MONITOR_SITE,
            asyncUnaryCall(
              new MethodHandlers<
                MonitorSiteRequest,
                MonitorSiteResponse>(
                  this, METHODID_MONITOR_SITE)))
          .addMethod(
            METHOD_REMOVE_SITE,
            asyncUnaryCall(
              new MethodHandlers<
                RemoveSiteRequest,
                RemoveSiteResponse>(
                  this, METHODID_REMOVE_SITE)))
          .addMethod(
            METHOD_UPDATE_SITE,
            asyncUnaryCall(
              new MethodHandlers<
                UpdateSiteRequest,
                UpdateSiteResponse>(
                  this, METHODID_UPDATE_SITE)))
          .addMethod(
            METHOD_ADD_MD,
            asyncUnaryCall(
              new MethodHandlers<
                AddMdRequest,
                AddMdResponse>(
                  this, METHODID_ADD_MD)))
          .addMethod(
            METHOD_GET_MDS,
            asyncServerStreamingCall(
              new MethodHandlers<
                GetMdsRequest,
                Md>(
                  this, METHODID_GET_MDS)))
          .addMethod(
            METHOD_REMOVE_MD,
            asyncUnaryCall(
              new MethodHandlers<
                RemoveMdRequest,
                RemoveMdResponse>(
                  this, METHODID_REMOVE_MD)))
          .addMethod(
            METHOD_UPDATE_MD,
            asyncUnaryCall(
              new MethodHandlers<
                UpdateMdRequest,
                UpdateMdResponse>(
                  this, METHODID_UPDATE_MD)))
          .addMethod(
            METHOD_ADD_DEVICE,
            asyncUnaryCall(
              new MethodHandlers<
                AddDeviceRequest,
                AddDeviceResponse>(
                  this, METHODID_ADD_DEVICE)))
          .addMethod(
            METHOD_ADD_GENERIC_DEVICE,
            asyncUnaryCall(
              new MethodHandlers<
                AddGenericDeviceRequest,
                AddDeviceResponse>(
                  this, METHODID_ADD_GENERIC_DEVICE)))
          .addMethod(
            METHOD_DISCOVER,
            asyncServerStreamingCall(
              new MethodHandlers<
                DiscoverRequest,
                Device>(
                  this, METHODID_DISCOVER)))
          .addMethod(
            METHOD_GET_DEVICES,
            asyncServerStreamingCall(
              new MethodHandlers<
                GetDevicesRequest,
                Device>(
                  this, METHODID_GET_DEVICES)))
          .addMethod(
            METHOD_GET_SEARCH_PROTOCOLS,
            asyncServerStreamingCall(
              new MethodHandlers<
                GetSearchProtocolsRequest,
                SearchProtocol>(
                  this, METHODID_GET_SEARCH_PROTOCOLS)))
          .addMethod(
            METHOD_REMOVE_DEVICE,
            asyncUnaryCall(
              new MethodHandlers<
                RemoveDeviceRequest,
                RemoveDeviceResponse>(
                  this, METHODID_REMOVE_DEVICE)))
          .addMethod(
            METHOD_UPDATE_DEVICE,
            asyncUnaryCall(
              new MethodHandlers<
                UpdateDeviceRequest,
                UpdateDeviceResponse>(
                  this, METHODID_UPDATE_DEVICE)))
          .addMethod(
            METHOD_GET_DEVICE_CREDENTIALS,
            asyncUnaryCall(
              new MethodHandlers<
                GetDeviceCredentialsRequest,
                GetDeviceCredentialsResponse>(
                  this, METHODID_GET_DEVICE_CREDENTIALS)))
          .addMethod(
            METHOD_APPLY_DEVICE_CREDENTIALS_TO_SITE,
            asyncUnaryCall(
              new MethodHandlers<
                ApplyDeviceCredentialsToSiteRequest,
                ApplyDeviceCredentialsToSiteResponse>(
                  this, METHODID_APPLY_DEVICE_CREDENTIALS_TO_SITE)))
          .addMethod(
            METHOD_GET_DEVICE_DRIVERS,
            asyncUnaryCall(
              new MethodHandlers<
                GetDeviceDriversRequest,
                GetDeviceDriversResponse>(
                  this, METHODID_GET_DEVICE_DRIVERS)))
          .addMethod(
            METHOD_DOES_DEVICE_HAVE_DRIVER,
            asyncUnaryCall(
              new MethodHandlers<
                DoesDeviceHaveDriverRequest,
                DoesDeviceHaveDriverResponse>(
                  this, METHODID_DOES_DEVICE_HAVE_DRIVER)))
          .addMethod(
            METHOD_GET_SNAPSHOT,
            asyncUnaryCall(
              new MethodHandlers<
                GetSnapshotRequest,
                GetSnapshotResponse>(
                  this, METHODID_GET_SNAPSHOT)))
          .addMethod(
            METHOD_UPDATE_DATA_SOURCE,
            asyncUnaryCall(
              new MethodHandlers<
                UpdateDataSourceRequest,
                UpdateDataSourceResponse>(
                  this, METHODID_UPDATE_DATA_SOURCE)))
          .addMethod(
            METHOD_UPDATE_ACCESS_POINT,
            asyncUnaryCall(
              new MethodHandlers<
                UpdateAccessPointRequest,
                UpdateAccessPointResponse>(
                  this, METHODID_UPDATE_ACCESS_POINT)))
          .addMethod(
            METHOD_UPDATE_ALARM_INPUT,
            asyncUnaryCall(
              new MethodHandlers<
                UpdateAlarmInputRequest,
                UpdateAlarmInputResponse>(
                  this, METHODID_UPDATE_ALARM_INPUT)))
          .addMethod(
            METHOD_UPDATE_RELAY_OUTPUT,
            asyncUnaryCall(
              new MethodHandlers<
                UpdateRelayOutputRequest,
                UpdateRelayOutputResponse>(
                  this, METHODID_UPDATE_RELAY_OUTPUT)))
          .addMethod(
            METHOD_TRIGGER_RELAY_OUTPUT,
            asyncUnaryCall(
              new MethodHandlers<
                TriggerRelayOutputRequest,
                TriggerRelayOutputResponse>(
                  this, METHODID_TRIGGER_RELAY_OUTPUT)))
          .addMethod(
            METHOD_GET_CONFIG,
            asyncServerStreamingCall(
              new MethodHandlers<
                GetConfigRequest,
                ConfigSetting>(
                  this, METHODID_GET_CONFIG)))
          .addMethod(
            METHOD_SET_CONFIG,
            asyncBidiStreamingCall(
              new MethodHandlers<
                SetConfigRequest,
                SetConfigResponse>(
                  this, METHODID_SET_CONFIG)))
          .addMethod(
            METHOD_GET_REPORT_SCHEMAS,
            asyncServerStreamingCall(
              new MethodHandlers<
                GetReportSchemasRequest,
                ReportSchema>(
                  this, METHODID_GET_REPORT_SCHEMAS)))
          .addMethod(
            METHOD_GENERATE_REPORT,
            asyncUnaryCall(
              new MethodHandlers<
                GenerateReportRequest,
                GenerateReportResponse>(
                  this, METHODID_GENERATE_REPORT)))
          .addMethod(
            METHOD_ADD_REPORT_TEMPLATE,
            asyncUnaryCall(
              new MethodHandlers<
                AddReportTemplateRequest,
                AddReportTemplateResponse>(
                  this, METHODID_ADD_REPORT_TEMPLATE)))
          .addMethod(
            METHOD_GET_REPORT_TEMPLATES,
            asyncServerStreamingCall(
              new MethodHandlers<
                GetReportTemplatesRequest,
                ReportTemplate>(
                  this, METHODID_GET_REPORT_TEMPLATES)))
          .addMethod(
            METHOD_REMOVE_REPORT_TEMPLATE,
            asyncUnaryCall(
              new MethodHandlers<
                RemoveReportTemplateRequest,
                RemoveReportTemplateResponse>(
                  this, METHODID_REMOVE_REPORT_TEMPLATE)))
          .addMethod(
            METHOD_UPDATE_REPORT_TEMPLATE,
            asyncUnaryCall(
              new MethodHandlers<
                UpdateReportTemplateRequest,
                UpdateReportTemplateResponse>(
                  this, METHODID_UPDATE_REPORT_TEMPLATE)))
          .addMethod(
            METHOD_ADD_FILE,
            asyncClientStreamingCall(
              new MethodHandlers<
                AddFileRequest,
                AddFileResponse>(
                  this, METHODID_ADD_FILE)))
          .addMethod(
            METHOD_GET_FILE,
            asyncServerStreamingCall(
              new MethodHandlers<
                GetFileRequest,
                GetFileResponse>(
                  this, METHODID_GET_FILE)))
          .addMethod(
            METHOD_GET_FILE_INFO,
            asyncServerStreamingCall(
              new MethodHandlers<
                GetFileInfoRequest,
                FileInfo>(
                  this, METHODID_GET_FILE_INFO)))
          .addMethod(
            METHOD_REMOVE_FILE,
            asyncUnaryCall(
              new MethodHandlers<
                RemoveFileRequest,
                RemoveFileResponse>(
                  this, METHODID_REMOVE_FILE)))
          .addMethod(
            METHOD_GET_ANALYTIC_RULES,
            asyncUnaryCall(
              new MethodHandlers<
                GetAnalyticRulesRequest,
                GetAnalyticRulesResponse>(
                  this, METHODID_GET_ANALYTIC_RULES)))
          .addMethod(
            METHOD_SAVE_ANALYTIC_RULES,
            asyncUnaryCall(
              new MethodHandlers<
                AnalyticRulesConfigRequest,
                AnalyticRulesConfigResponse>(
                  this, METHODID_SAVE_ANALYTIC_RULES)))
          .addMethod(
            METHOD_GET_PTZ_PRESETS,
            asyncUnaryCall(
              new MethodHandlers<
                GetPtzPresetsRequest,
                GetPtzPresetsResponse>(
                  this, METHODID_GET_PTZ_PRESETS)))
          .addMethod(
            METHOD_CREATE_PTZ_PRESET,
            asyncUnaryCall(
              new MethodHandlers<
                CreatePtzPresetRequest,
                CreatePtzPresetResponse>(
                  this, METHODID_CREATE_PTZ_PRESET)))
          .addMethod(
            METHOD_TRIGGER_PTZ_PRESET,
            asyncUnaryCall(
              new MethodHandlers<
                TriggerPtzPresetRequest,
                TriggerPtzPresetResponse>(
                  this, METHODID_TRIGGER_PTZ_PRESET)))
          .build();
    }
  }

  /**
   * Non-blocking client: each method starts its call at once and delivers results to the given
   * StreamObserver on the channel's executor. It covers all four call types, including the two
   * request-streaming methods that return an observer for outgoing messages.
   */
  public static final class MeldavikToolsServiceStub extends io.grpc.stub.AbstractStub<MeldavikToolsServiceStub> {
    /**
     * Reached only through newStub, so every stub starts with default CallOptions.
     */
    private MeldavikToolsServiceStub(io.grpc.Channel channel) {
      super(channel);
    }

    /**
     * Used by build() to carry changed options, such as a deadline, into a new stub; the original
     * stub keeps its own options.
     */
    private MeldavikToolsServiceStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub's withDeadline, withCallCredentials and similar methods call this to make their
     * copy, which keeps stubs immutable and shareable across threads.
     */
    @java.lang.Override
    protected MeldavikToolsServiceStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new MeldavikToolsServiceStub(channel, callOptions);
    }

    /**
     * Starts a server-streaming call: each Change arrives through onNext, and the stream ends with
     * onCompleted, or with onError carrying the status. A deadline set on this stub bounds the
     * whole stream, not each message.
     */
    public void changeStream(ChangeStreamRequest request,
        io.grpc.stub.StreamObserver<Change> responseObserver) {
      asyncServerStreamingCall(
          getChannel().newCall(METHOD_CHANGE_STREAM, getCallOptions()), request, responseObserver);
    }

    /**
     * Sends the request and returns at once; the single LoginResponse arrives through onNext
     * followed by onCompleted, or onError on failure.
     */
    public void login(LoginRequest request,
        io.grpc.stub.StreamObserver<LoginResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_LOGIN, getCallOptions()), request, responseObserver);
    }

    /**
     * Async unary call. getCallOptions() is read on every call, so options set with a with-method
     * apply only to the stub copy that carries them.
     */
    public void logout(LogoutRequest request,
        io.grpc.stub.StreamObserver<LogoutResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_LOGOUT, getCallOptions()), request, responseObserver);
    }

    /**
     * Async unary call delivering one LocalConfig.
     */
    public void getLocalConfig(GetLocalConfigRequest request,
        io.grpc.stub.StreamObserver<LocalConfig> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_GET_LOCAL_CONFIG, getCallOptions()), request, responseObserver);
    }

    /**
     * Async unary call; the observer sees onNext and onCompleted on success, or onError alone.
     */
    public void updateLocalConfig(UpdateLocalConfigRequest request,
        io.grpc.stub.StreamObserver<UpdateLocalConfigResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_UPDATE_LOCAL_CONFIG, getCallOptions()), request, responseObserver);
    }

    /**
     * Async unary call for AddSiteRequest.
     */
    public void addSite(AddSiteRequest request,
        io.grpc.stub.StreamObserver<AddSiteResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_ADD_SITE, getCallOptions()), request, responseObserver);
    }

    /**
     * Streams Site messages into the observer until the server completes or fails the call.
     */
    public void getSites(GetSitesRequest request,
        io.grpc.stub.StreamObserver<Site> responseObserver) {
      asyncServerStreamingCall(
          getChannel().newCall(METHOD_GET_SITES, getCallOptions()), request, responseObserver);
    }

    /**
     * Async unary call; one MonitorSiteResponse and then completion.
     */
    public void monitorSite(MonitorSiteRequest request,
        io.grpc.stub.StreamObserver<MonitorSiteResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_MONITOR_SITE, getCallOptions()), request, responseObserver);
    }

    /**
     * Async unary call for RemoveSiteRequest.
     */
    public void removeSite(RemoveSiteRequest request,
        io.grpc.stub.StreamObserver<RemoveSiteResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_REMOVE_SITE, getCallOptions()), request, responseObserver);
    }

    /**
     * Async unary call for UpdateSiteRequest.
     */
    public void updateSite(UpdateSiteRequest request,
        io.grpc.stub.StreamObserver<UpdateSiteResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_UPDATE_SITE, getCallOptions()), request, responseObserver);
    }

    /**
     * Async unary call for AddMdRequest.
     */
    public void addMd(AddMdRequest request,
        io.grpc.stub.StreamObserver<AddMdResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_ADD_MD, getCallOptions()), request, responseObserver);
    }

    /**
     * Streams Md messages into the observer; an empty result shows up as onCompleted with no
     * onNext.
     */
    public void getMds(GetMdsRequest request,
        io.grpc.stub.StreamObserver<Md> responseObserver) {
      asyncServerStreamingCall(
          getChannel().newCall(METHOD_GET_MDS, getCallOptions()), request, responseObserver);
    }

    /**
     * Async unary call for RemoveMdRequest.
     */
    public void removeMd(RemoveMdRequest request,
        io.grpc.stub.StreamObserver<RemoveMdResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_REMOVE_MD, getCallOptions()), request, responseObserver);
    }

    /**
     * Async unary call for UpdateMdRequest.
     */
    public void updateMd(UpdateMdRequest request,
        io.grpc.stub.StreamObserver<UpdateMdResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_UPDATE_MD, getCallOptions()), request, responseObserver);
    }

    /**
     * Async unary call whose reply type it shares with addGenericDevice.
     */
    public void addDevice(AddDeviceRequest request,
        io.grpc.stub.StreamObserver<AddDeviceResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_ADD_DEVICE, getCallOptions()), request, responseObserver);
    }

    /**
     * Async unary call; the reply is an AddDeviceResponse, like addDevice.
     */
    public void addGenericDevice(AddGenericDeviceRequest request,
        io.grpc.stub.StreamObserver<AddDeviceResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_ADD_GENERIC_DEVICE, getCallOptions()), request, responseObserver);
    }

    /**
     * Streams Device messages, the same element type as getDevices.
     */
    public void discover(DiscoverRequest request,
        io.grpc.stub.StreamObserver<Device> responseObserver) {
      asyncServerStreamingCall(
          getChannel().newCall(METHOD_DISCOVER, getCallOptions()), request, responseObserver);
    }

    /**
     * Streams Device messages for one GetDevicesRequest.
     */
    public void getDevices(GetDevicesRequest request,
        io.grpc.stub.StreamObserver<Device> responseObserver) {
      asyncServerStreamingCall(
          getChannel().newCall(METHOD_GET_DEVICES, getCallOptions()), request, responseObserver);
    }

    /**
     * Streams SearchProtocol messages into the observer.
     */
    public void getSearchProtocols(GetSearchProtocolsRequest request,
        io.grpc.stub.StreamObserver<SearchProtocol> responseObserver) {
      asyncServerStreamingCall(
          getChannel().newCall(METHOD_GET_SEARCH_PROTOCOLS, getCallOptions()), request, responseObserver);
    }

    /**
     * Async unary call for RemoveDeviceRequest.
     */
    public void removeDevice(RemoveDeviceRequest request,
        io.grpc.stub.StreamObserver<RemoveDeviceResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_REMOVE_DEVICE, getCallOptions()), request, responseObserver);
    }

    /**
     * Async unary call for UpdateDeviceRequest.
     */
    public void updateDevice(UpdateDeviceRequest request,
        io.grpc.stub.StreamObserver<UpdateDeviceResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_UPDATE_DEVICE, getCallOptions()), request, responseObserver);
    }

    /**
     * Async unary call for GetDeviceCredentialsRequest.
     */
    public void getDeviceCredentials(GetDeviceCredentialsRequest request,
        io.grpc.stub.StreamObserver<GetDeviceCredentialsResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_GET_DEVICE_CREDENTIALS, getCallOptions()), request, responseObserver);
    }

    /**
     * Async unary call for ApplyDeviceCredentialsToSiteRequest.
     */
    public void applyDeviceCredentialsToSite(ApplyDeviceCredentialsToSiteRequest request,
        io.grpc.stub.StreamObserver<ApplyDeviceCredentialsToSiteResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_APPLY_DEVICE_CREDENTIALS_TO_SITE, getCallOptions()), request, responseObserver);
    }

    /**
     * Async unary call; the whole result arrives as one message.
     */
    public void getDeviceDrivers(GetDeviceDriversRequest request,
        io.grpc.stub.StreamObserver<GetDeviceDriversResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_GET_DEVICE_DRIVERS, getCallOptions()), request, responseObserver);
    }

    /**
     * Async unary call for DoesDeviceHaveDriverRequest.
     */
    public void doesDeviceHaveDriver(DoesDeviceHaveDriverRequest request,
        io.grpc.stub.StreamObserver<DoesDeviceHaveDriverResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_DOES_DEVICE_HAVE_DRIVER, getCallOptions()), request, responseObserver);
    }

    /**
     * Async unary call; the one GetSnapshotResponse is bound by the channel's inbound size limit.
     */
    public void getSnapshot(GetSnapshotRequest request,
        io.grpc.stub.StreamObserver<GetSnapshotResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_GET_SNAPSHOT, getCallOptions()), request, responseObserver);
    }

    /**
     * Async unary call for UpdateDataSourceRequest.
     */
    public void updateDataSource(UpdateDataSourceRequest request,
        io.grpc.stub.StreamObserver<UpdateDataSourceResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_UPDATE_DATA_SOURCE, getCallOptions()), request, responseObserver);
    }

    /**
     * Async unary call for UpdateAccessPointRequest.
     */
    public void updateAccessPoint(UpdateAccessPointRequest request,
        io.grpc.stub.StreamObserver<UpdateAccessPointResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_UPDATE_ACCESS_POINT, getCallOptions()), request, responseObserver);
    }

    /**
     * Async unary call for UpdateAlarmInputRequest.
     */
    public void updateAlarmInput(UpdateAlarmInputRequest request,
        io.grpc.stub.StreamObserver<UpdateAlarmInputResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_UPDATE_ALARM_INPUT, getCallOptions()), request, responseObserver);
    }

    /**
     * Async unary call for UpdateRelayOutputRequest.
     */
    public void updateRelayOutput(UpdateRelayOutputRequest request,
        io.grpc.stub.StreamObserver<UpdateRelayOutputResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_UPDATE_RELAY_OUTPUT, getCallOptions()), request, responseObserver);
    }

    /**
     * Async unary call for TriggerRelayOutputRequest.
     */
    public void triggerRelayOutput(TriggerRelayOutputRequest request,
        io.grpc.stub.StreamObserver<TriggerRelayOutputResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_TRIGGER_RELAY_OUTPUT, getCallOptions()), request, responseObserver);
    }

    /**
     * Streams ConfigSetting messages into the observer.
     */
    public void getConfig(GetConfigRequest request,
        io.grpc.stub.StreamObserver<ConfigSetting> responseObserver) {
      asyncServerStreamingCall(
          getChannel().newCall(METHOD_GET_CONFIG, getCallOptions()), request, responseObserver);
    }

    /**
     * Returns the request observer right away. The caller sends SetConfigRequest messages through
     * it and must finish with onCompleted, or onError to cancel, while responses arrive
     * independently on responseObserver. StreamObserver is not thread-safe, so calls on the
     * returned observer must not overlap.
     */
    public io.grpc.stub.StreamObserver<SetConfigRequest> setConfig(
        io.grpc.stub.StreamObserver<SetConfigResponse> responseObserver) {
      return asyncBidiStreamingCall(
          getChannel().newCall(METHOD_SET_CONFIG, getCallOptions()), responseObserver);
    }

    /**
     * Streams ReportSchema messages into the observer.
     */
    public void getReportSchemas(GetReportSchemasRequest request,
        io.grpc.stub.StreamObserver<ReportSchema> responseObserver) {
      asyncServerStreamingCall(
          getChannel().newCall(METHOD_GET_REPORT_SCHEMAS, getCallOptions()), request, responseObserver);
    }

    /**
     * Async unary call for GenerateReportRequest.
     */
    public void generateReport(GenerateReportRequest request,
        io.grpc.stub.StreamObserver<GenerateReportResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_GENERATE_REPORT, getCallOptions()), request, responseObserver);
    }

    /**
     * Async unary call for AddReportTemplateRequest.
     */
    public void addReportTemplate(AddReportTemplateRequest request,
        io.grpc.stub.StreamObserver<AddReportTemplateResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_ADD_REPORT_TEMPLATE, getCallOptions()), request, responseObserver);
    }

    /**
     * Streams ReportTemplate messages into the observer.
     */
    public void getReportTemplates(GetReportTemplatesRequest request,
        io.grpc.stub.StreamObserver<ReportTemplate> responseObserver) {
      asyncServerStreamingCall(
          getChannel().newCall(METHOD_GET_REPORT_TEMPLATES, getCallOptions()), request, responseObserver);
    }

    /**
     * Async unary call for RemoveReportTemplateRequest.
     */
    public void removeReportTemplate(RemoveReportTemplateRequest request,
        io.grpc.stub.StreamObserver<RemoveReportTemplateResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_REMOVE_REPORT_TEMPLATE, getCallOptions()), request, responseObserver);
    }

    /**
     * Async unary call for UpdateReportTemplateRequest.
     */
    public void updateReportTemplate(UpdateReportTemplateRequest request,
        io.grpc.stub.StreamObserver<UpdateReportTemplateResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_UPDATE_REPORT_TEMPLATE, getCallOptions()), request, responseObserver);
    }

    /**
     * Returns an observer for outgoing AddFileRequest messages. The server's single
     * AddFileResponse reaches responseObserver only after the caller calls onCompleted on the
     * returned observer, so forgetting that call leaves the RPC open.
     */
    public io.grpc.stub.StreamObserver<AddFileRequest> addFile(
        io.grpc.stub.StreamObserver<AddFileResponse> responseObserver) {
      return asyncClientStreamingCall(
          getChannel().newCall(METHOD_ADD_FILE, getCallOptions()), responseObserver);
    }

    /**
     * Streams GetFileResponse messages; the caller must handle several pieces of one result.
     */
    public void getFile(GetFileRequest request,
        io.grpc.stub.StreamObserver<GetFileResponse> responseObserver) {
      asyncServerStreamingCall(
          getChannel().newCall(METHOD_GET_FILE, getCallOptions()), request, responseObserver);
    }

    /**
     * Streams FileInfo messages into the observer.
     */
    public void getFileInfo(GetFileInfoRequest request,
        io.grpc.stub.StreamObserver<FileInfo> responseObserver) {
      asyncServerStreamingCall(
          getChannel().newCall(METHOD_GET_FILE_INFO, getCallOptions()), request, responseObserver);
    }

    /**
     * Async unary call for RemoveFileRequest.
     */
    public void removeFile(RemoveFileRequest request,
        io.grpc.stub.StreamObserver<RemoveFileResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_REMOVE_FILE, getCallOptions()), request, responseObserver);
    }

    /**
     * Async unary call for GetAnalyticRulesRequest.
     */
    public void getAnalyticRules(GetAnalyticRulesRequest request,
        io.grpc.stub.StreamObserver<GetAnalyticRulesResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_GET_ANALYTIC_RULES, getCallOptions()), request, responseObserver);
    }

    /**
     * Async unary call using the AnalyticRulesConfig message pair.
     */
    public void saveAnalyticRules(AnalyticRulesConfigRequest request,
        io.grpc.stub.StreamObserver<AnalyticRulesConfigResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_SAVE_ANALYTIC_RULES, getCallOptions()), request, responseObserver);
    }

    /**
     * Async unary call; all presets arrive in one message.
     */
    public void getPtzPresets(GetPtzPresetsRequest request,
        io.grpc.stub.StreamObserver<GetPtzPresetsResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_GET_PTZ_PRESETS, getCallOptions()), request, responseObserver);
    }

    /**
     * Async unary call for CreatePtzPresetRequest.
     */
    public void createPtzPreset(CreatePtzPresetRequest request,
        io.grpc.stub.StreamObserver<CreatePtzPresetResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_CREATE_PTZ_PRESET, getCallOptions()), request, responseObserver);
    }

    /**
     * Async unary call for TriggerPtzPresetRequest.
     */
    public void triggerPtzPreset(TriggerPtzPresetRequest request,
        io.grpc.stub.StreamObserver<TriggerPtzPresetResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_TRIGGER_PTZ_PRESET, getCallOptions()), request, responseObserver);
    }
  }

  /**
   * Synchronous client: each method blocks the calling thread, and failures surface as
   * StatusRuntimeException rather than through an observer. Server-streaming methods return an
   * Iterator instead of a list.
   */
  public static final class MeldavikToolsServiceBlockingStub extends io.grpc.stub.AbstractStub<MeldavikToolsServiceBlockingStub> {
    /**
     * Reached only through newBlockingStub, so options start at their defaults.
     */
    private MeldavikToolsServiceBlockingStub(io.grpc.Channel channel) {
      super(channel);
    }

    /**
     * Carries changed CallOptions into a new blocking stub built by build().
     */
    private MeldavikToolsServiceBlockingStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Called by the with-methods; the stub that is copied keeps its own options.
     */
    @java.lang.Override
    protected MeldavikToolsServiceBlockingStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new MeldavikToolsServiceBlockingStub(channel, callOptions);
    }

    /**
     * Returns an iterator whose hasNext and next block until the next Change arrives or the stream
     * ends; an error status is thrown from the iterator as StatusRuntimeException. The call stays
     * open until the iterator reports its end or the call fails.
     */
    public java.util.Iterator<Change> changeStream(
        ChangeStreamRequest request) {
      return blockingServerStreamingCall(
          getChannel(), METHOD_CHANGE_STREAM, getCallOptions(), request);
    }

    /**
     * Waits for the single response and returns it, or throws StatusRuntimeException, including
     * DEADLINE_EXCEEDED when a deadline set on the stub passes.
     */
    public LoginResponse login(LoginRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_LOGIN, getCallOptions(), request);
    }

    /**
     * Blocks until the LogoutResponse or an error status arrives.
     */
    public LogoutResponse logout(LogoutRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_LOGOUT, getCallOptions(), request);
    }

    /**
     * Blocks and returns the LocalConfig message itself.
     */
    public LocalConfig getLocalConfig(GetLocalConfigRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_GET_LOCAL_CONFIG, getCallOptions(), request);
    }

    /**
     * Blocking unary call; a non-OK status becomes StatusRuntimeException.
     */
    public UpdateLocalConfigResponse updateLocalConfig(UpdateLocalConfigRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_UPDATE_LOCAL_CONFIG, getCallOptions(), request);
    }

    /**
     * Blocking unary call for AddSiteRequest.
     */
    public AddSiteResponse addSite(AddSiteRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_ADD_SITE, getCallOptions(), request);
    }

    /**
     * Iterator over Site messages; each next() may block waiting on the network.
     */
    public java.util.Iterator<Site> getSites(
        GetSitesRequest request) {
      return blockingServerStreamingCall(
          getChannel(), METHOD_GET_SITES, getCallOptions(), request);
    }

    /**
     * Blocking unary call returning one MonitorSiteResponse.
     */
    public MonitorSiteResponse monitorSite(MonitorSiteRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_MONITOR_SITE, getCallOptions(), request);
    }

    /**
     * Blocking unary call for RemoveSiteRequest.
     */
    public RemoveSiteResponse removeSite(RemoveSiteRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_REMOVE_SITE, getCallOptions(), request);
    }

    /**
     * Blocking unary call for UpdateSiteRequest.
     */
    public UpdateSiteResponse updateSite(UpdateSiteRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_UPDATE_SITE, getCallOptions(), request);
    }

    /**
     * Blocking unary call for AddMdRequest.
     */
    public AddMdResponse addMd(AddMdRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_ADD_MD, getCallOptions(), request);
    }

    /**
     * Iterator over Md messages; hasNext returns false once the server completes.
     */
    public java.util.Iterator<Md> getMds(
        GetMdsRequest request) {
      return blockingServerStreamingCall(
          getChannel(), METHOD_GET_MDS, getCallOptions(), request);
    }

    /**
     * Blocking unary call for RemoveMdRequest.
     */
    public RemoveMdResponse removeMd(RemoveMdRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_REMOVE_MD, getCallOptions(), request);
    }

    /**
     * Blocking unary call for UpdateMdRequest.
     */
    public UpdateMdResponse updateMd(UpdateMdRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_UPDATE_MD, getCallOptions(), request);
    }

    /**
     * Blocking unary call returning AddDeviceResponse.
     */
    public AddDeviceResponse addDevice(AddDeviceRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_ADD_DEVICE, getCallOptions(), request);
    }

    /**
     * Returns the same AddDeviceResponse type as addDevice.
     */
    public AddDeviceResponse addGenericDevice(AddGenericDeviceRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_ADD_GENERIC_DEVICE, getCallOptions(), request);
    }

    /**
     * Iterator over Device messages, which may block between elements.
     */
    public java.util.Iterator<Device> discover(
        DiscoverRequest request) {
      return blockingServerStreamingCall(
          getChannel(), METHOD_DISCOVER, getCallOptions(), request);
    }

    /**
     * Iterator over Device messages; an empty iterator means an empty result.
     */
    public java.util.Iterator<Device> getDevices(
        GetDevicesRequest request) {
      return blockingServerStreamingCall(
          getChannel(), METHOD_GET_DEVICES, getCallOptions(), request);
    }

    /**
     * Iterator over SearchProtocol messages.
     */
    public java.util.Iterator<SearchProtocol> getSearchProtocols(
        GetSearchProtocolsRequest request) {
      return blockingServerStreamingCall(
          getChannel(), METHOD_GET_SEARCH_PROTOCOLS, getCallOptions(), request);
    }

    /**
     * Blocking unary call for RemoveDeviceRequest.
     */
    public RemoveDeviceResponse removeDevice(RemoveDeviceRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_REMOVE_DEVICE, getCallOptions(), request);
    }

    /**
     * Blocking unary call for UpdateDeviceRequest.
     */
    public UpdateDeviceResponse updateDevice(UpdateDeviceRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_UPDATE_DEVICE, getCallOptions(), request);
    }

    /**
     * Blocking unary call for GetDeviceCredentialsRequest.
     */
    public GetDeviceCredentialsResponse getDeviceCredentials(GetDeviceCredentialsRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_GET_DEVICE_CREDENTIALS, getCallOptions(), request);
    }

    /**
     * Blocking unary call for ApplyDeviceCredentialsToSiteRequest.
     */
    public ApplyDeviceCredentialsToSiteResponse applyDeviceCredentialsToSite(ApplyDeviceCredentialsToSiteRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_APPLY_DEVICE_CREDENTIALS_TO_SITE, getCallOptions(), request);
    }

    /**
     * Blocking unary call returning the whole driver result at once.
     */
    public GetDeviceDriversResponse getDeviceDrivers(GetDeviceDriversRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_GET_DEVICE_DRIVERS, getCallOptions(), request);
    }

    /**
     * Blocking unary call for DoesDeviceHaveDriverRequest.
     */
    public DoesDeviceHaveDriverResponse doesDeviceHaveDriver(DoesDeviceHaveDriverRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_DOES_DEVICE_HAVE_DRIVER, getCallOptions(), request);
    }

    /**
     * Blocking unary call; the whole snapshot response is held in memory once it returns.
     */
    public GetSnapshotResponse getSnapshot(GetSnapshotRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_GET_SNAPSHOT, getCallOptions(), request);
    }

    /**
     * Blocking unary call for UpdateDataSourceRequest.
     */
    public UpdateDataSourceResponse updateDataSource(UpdateDataSourceRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_UPDATE_DATA_SOURCE, getCallOptions(), request);
    }

    /**
     * Blocking unary call for UpdateAccessPointRequest.
     */
    public UpdateAccessPointResponse updateAccessPoint(UpdateAccessPointRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_UPDATE_ACCESS_POINT, getCallOptions(), request);
    }

    /**
     * Blocking unary call for UpdateAlarmInputRequest.
     */
    public UpdateAlarmInputResponse updateAlarmInput(UpdateAlarmInputRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_UPDATE_ALARM_INPUT, getCallOptions(), request);
    }

    /**
     * Blocking unary call for UpdateRelayOutputRequest.
     */
    public UpdateRelayOutputResponse updateRelayOutput(UpdateRelayOutputRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_UPDATE_RELAY_OUTPUT, getCallOptions(), request);
    }

    /**
     * Blocking unary call for TriggerRelayOutputRequest.
     */
    public TriggerRelayOutputResponse triggerRelayOutput(TriggerRelayOutputRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_TRIGGER_RELAY_OUTPUT, getCallOptions(), request);
    }

    /**
     * Iterator over ConfigSetting messages. There is no blocking setConfig, because that method
     * needs a request stream.
     */
    public java.util.Iterator<ConfigSetting> getConfig(
        GetConfigRequest request) {
      return blockingServerStreamingCall(
          getChannel(), METHOD_GET_CONFIG, getCallOptions(), request);
    }

    /**
     * Iterator over ReportSchema messages.
     */
    public java.util.Iterator<ReportSchema> getReportSchemas(
        GetReportSchemasRequest request) {
      return blockingServerStreamingCall(
          getChannel(), METHOD_GET_REPORT_SCHEMAS, getCallOptions(), request);
    }

    /**
     * Blocking unary call for GenerateReportRequest.
     */
    public GenerateReportResponse generateReport(GenerateReportRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_GENERATE_REPORT, getCallOptions(), request);
    }

    /**
     * Blocking unary call for AddReportTemplateRequest.
     */
    public AddReportTemplateResponse addReportTemplate(AddReportTemplateRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_ADD_REPORT_TEMPLATE, getCallOptions(), request);
    }

    /**
     * Iterator over ReportTemplate messages.
     */
    public java.util.Iterator<ReportTemplate> getReportTemplates(
        GetReportTemplatesRequest request) {
      return blockingServerStreamingCall(
          getChannel(), METHOD_GET_REPORT_TEMPLATES, getCallOptions(), request);
    }

    /**
     * Blocking unary call for RemoveReportTemplateRequest.
     */
    public RemoveReportTemplateResponse removeReportTemplate(RemoveReportTemplateRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_REMOVE_REPORT_TEMPLATE, getCallOptions(), request);
    }

    /**
     * Blocking unary call for UpdateReportTemplateRequest.
     */
    public UpdateReportTemplateResponse updateReportTemplate(UpdateReportTemplateRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_UPDATE_REPORT_TEMPLATE, getCallOptions(), request);
    }

    /**
     * Iterator over GetFileResponse pieces; read it to the end to get the full result. There is no
     * blocking addFile, because that method needs a request stream.
     */
    public java.util.Iterator<GetFileResponse> getFile(
        GetFileRequest request) {
      return blockingServerStreamingCall(
          getChannel(), METHOD_GET_FILE, getCallOptions(), request);
    }

    /**
     * Iterator over FileInfo messages.
     */
    public java.util.Iterator<FileInfo> getFileInfo(
        GetFileInfoRequest request) {
      return blockingServerStreamingCall(
          getChannel(), METHOD_GET_FILE_INFO, getCallOptions(), request);
    }

    /**
     * Blocking unary call for RemoveFileRequest.
     */
    public RemoveFileResponse removeFile(RemoveFileRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_REMOVE_FILE, getCallOptions(), request);
    }

    /**
     * Blocking unary call for GetAnalyticRulesRequest.
     */
    public GetAnalyticRulesResponse getAnalyticRules(GetAnalyticRulesRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_GET_ANALYTIC_RULES, getCallOptions(), request);
    }

    /**
     * Blocking unary call with the AnalyticRulesConfig message pair.
     */
    public AnalyticRulesConfigResponse saveAnalyticRules(AnalyticRulesConfigRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_SAVE_ANALYTIC_RULES, getCallOptions(), request);
    }

    /**
     * Blocking unary call returning all presets in one response.
     */
    public GetPtzPresetsResponse getPtzPresets(GetPtzPresetsRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_GET_PTZ_PRESETS, getCallOptions(), request);
    }

    /**
     * Blocking unary call for CreatePtzPresetRequest.
     */
    public CreatePtzPresetResponse createPtzPreset(CreatePtzPresetRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_CREATE_PTZ_PRESET, getCallOptions(), request);
    }

    /**
     * Blocking unary call for TriggerPtzPresetRequest.
     */
    public TriggerPtzPresetResponse triggerPtzPreset(TriggerPtzPresetRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_TRIGGER_PTZ_PRESET, getCallOptions(), request);
    }
  }

  /**
   * Each method returns a Guava ListenableFuture that completes with the response or fails with
   * StatusRuntimeException. Cancelling a returned future cancels the RPC. Only unary methods exist
   * here.
   */
  public static final class MeldavikToolsServiceFutureStub extends io.grpc.stub.AbstractStub<MeldavikToolsServiceFutureStub> {
    /**
     * Reached only through newFutureStub.
     */
    private MeldavikToolsServiceFutureStub(io.grpc.Channel channel) {
      super(channel);
    }

    /**
     * Carries changed CallOptions into a new future stub.
     */
    private MeldavikToolsServiceFutureStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Called by the with-methods so that each option change yields a separate stub.
     */
    @java.lang.Override
    protected MeldavikToolsServiceFutureStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new MeldavikToolsServiceFutureStub(channel, callOptions);
    }

    /**
     * The call starts at once; get() on the future blocks, while listeners run when the response
     * arrives.
     */
    public com.google.common.util.concurrent.ListenableFuture<LoginResponse> login(
        LoginRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_LOGIN, getCallOptions()), request);
    }

    /**
     * Future for one LogoutResponse.
     */
    public com.google.common.util.concurrent.ListenableFuture<LogoutResponse> logout(
        LogoutRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_LOGOUT, getCallOptions()), request);
    }

    /**
     * Future that yields the LocalConfig message itself.
     */
    public com.google.common.util.concurrent.ListenableFuture<LocalConfig> getLocalConfig(
        GetLocalConfigRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_GET_LOCAL_CONFIG, getCallOptions()), request);
    }

    /**
     * Future for UpdateLocalConfigResponse.
     */
    public com.google.common.util.concurrent.ListenableFuture<UpdateLocalConfigResponse> updateLocalConfig(
        UpdateLocalConfigRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_UPDATE_LOCAL_CONFIG, getCallOptions()), request);
    }

    /**
     * Future for AddSiteResponse. There is no getSites here, because it streams.
     */
    public com.google.common.util.concurrent.ListenableFuture<AddSiteResponse> addSite(
        AddSiteRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_ADD_SITE, getCallOptions()), request);
    }

    /**
     * Future for MonitorSiteResponse.
     */
    public com.google.common.util.concurrent.ListenableFuture<MonitorSiteResponse> monitorSite(
        MonitorSiteRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_MONITOR_SITE, getCallOptions()), request);
    }

    /**
     * Future for RemoveSiteResponse.
     */
    public com.google.common.util.concurrent.ListenableFuture<RemoveSiteResponse> removeSite(
        RemoveSiteRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_REMOVE_SITE, getCallOptions()), request);
    }

    /**
     * Future for UpdateSiteResponse.
     */
    public com.google.common.util.concurrent.ListenableFuture<UpdateSiteResponse> updateSite(
        UpdateSiteRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_UPDATE_SITE, getCallOptions()), request);
    }

    /**
     * Future for AddMdResponse. There is no getMds here, because it streams.
     */
    public com.google.common.util.concurrent.ListenableFuture<AddMdResponse> addMd(
        AddMdRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_ADD_MD, getCallOptions()), request);
    }

    /**
     * Future for RemoveMdResponse.
     */
    public com.google.common.util.concurrent.ListenableFuture<RemoveMdResponse> removeMd(
        RemoveMdRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_REMOVE_MD, getCallOptions()), request);
    }

    /**
     * Future for UpdateMdResponse.
     */
    public com.google.common.util.concurrent.ListenableFuture<UpdateMdResponse> updateMd(
        UpdateMdRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_UPDATE_MD, getCallOptions()), request);
    }

    /**
     * Future for AddDeviceResponse.
     */
    public com.google.common.util.concurrent.ListenableFuture<AddDeviceResponse> addDevice(
        AddDeviceRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_ADD_DEVICE, getCallOptions()), request);
    }

    /**
     * Future of the same AddDeviceResponse type as addDevice. Discover and getDevices are absent
     * because they stream.
     */
    public com.google.common.util.concurrent.ListenableFuture<AddDeviceResponse> addGenericDevice(
        AddGenericDeviceRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_ADD_GENERIC_DEVICE, getCallOptions()), request);
    }

    /**
     * Future for RemoveDeviceResponse.
     */
    public com.google.common.util.concurrent.ListenableFuture<RemoveDeviceResponse> removeDevice(
        RemoveDeviceRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_REMOVE_DEVICE, getCallOptions()), request);
    }

    /**
     * Future for UpdateDeviceResponse.
     */
    public com.google.common.util.concurrent.ListenableFuture<UpdateDeviceResponse> updateDevice(
        UpdateDeviceRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_UPDATE_DEVICE, getCallOptions()), request);
    }

    /**
     * Future for GetDeviceCredentialsResponse.
     */
    public com.google.common.util.concurrent.ListenableFuture<GetDeviceCredentialsResponse> getDeviceCredentials(
        GetDeviceCredentialsRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_GET_DEVICE_CREDENTIALS, getCallOptions()), request);
    }

    /**
     * Future for ApplyDeviceCredentialsToSiteResponse.
     */
    public com.google.common.util.concurrent.ListenableFuture<ApplyDeviceCredentialsToSiteResponse> applyDeviceCredentialsToSite(
        ApplyDeviceCredentialsToSiteRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_APPLY_DEVICE_CREDENTIALS_TO_SITE, getCallOptions()), request);
    }

    /**
     * Future for the single GetDeviceDriversResponse.
     */
    public com.google.common.util.concurrent.ListenableFuture<GetDeviceDriversResponse> getDeviceDrivers(
        GetDeviceDriversRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_GET_DEVICE_DRIVERS, getCallOptions()), request);
    }

    /**
     * Future for DoesDeviceHaveDriverResponse.
     */
    public com.google.common.util.concurrent.ListenableFuture<DoesDeviceHaveDriverResponse> doesDeviceHaveDriver(
        DoesDeviceHaveDriverRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_DOES_DEVICE_HAVE_DRIVER, getCallOptions()), request);
    }

    /**
     * Future for GetSnapshotResponse.
     */
    public com.google.common.util.concurrent.ListenableFuture<GetSnapshotResponse> getSnapshot(
        GetSnapshotRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_GET_SNAPSHOT, getCallOptions()), request);
    }

    /**
     * Future for UpdateDataSourceResponse.
     */
    public com.google.common.util.concurrent.ListenableFuture<UpdateDataSourceResponse> updateDataSource(
        UpdateDataSourceRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_UPDATE_DATA_SOURCE, getCallOptions()), request);
    }

    /**
     * Future for UpdateAccessPointResponse.
     */
    public com.google.common.util.concurrent.ListenableFuture<UpdateAccessPointResponse> updateAccessPoint(
        UpdateAccessPointRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_UPDATE_ACCESS_POINT, getCallOptions()), request);
    }

    /**
     * Future for UpdateAlarmInputResponse.
     */
    public com.google.common.util.concurrent.ListenableFuture<UpdateAlarmInputResponse> updateAlarmInput(
        UpdateAlarmInputRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_UPDATE_ALARM_INPUT, getCallOptions()), request);
    }

    /**
     * Future for UpdateRelayOutputResponse.
     */
    public com.google.common.util.concurrent.ListenableFuture<UpdateRelayOutputResponse> updateRelayOutput(
        UpdateRelayOutputRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_UPDATE_RELAY_OUTPUT, getCallOptions()), request);
    }

    /**
     * Future for TriggerRelayOutputResponse. GetConfig and setConfig are absent because they
     * stream.
     */
    public com.google.common.util.concurrent.ListenableFuture<TriggerRelayOutputResponse> triggerRelayOutput(
        TriggerRelayOutputRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_TRIGGER_RELAY_OUTPUT, getCallOptions()), request);
    }

    /**
     * Future for GenerateReportResponse.
     */
    public com.google.common.util.concurrent.ListenableFuture<GenerateReportResponse> generateReport(
        GenerateReportRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_GENERATE_REPORT, getCallOptions()), request);
    }

    /**
     * Future for AddReportTemplateResponse.
     */
    public com.google.common.util.concurrent.ListenableFuture<AddReportTemplateResponse> addReportTemplate(
        AddReportTemplateRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_ADD_REPORT_TEMPLATE, getCallOptions()), request);
    }

    /**
     * Future for RemoveReportTemplateResponse.
     */
    public com.google.common.util.concurrent.ListenableFuture<RemoveReportTemplateResponse> removeReportTemplate(
        RemoveReportTemplateRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_REMOVE_REPORT_TEMPLATE, getCallOptions()), request);
    }

    /**
     * Future for UpdateReportTemplateResponse.
     */
    public com.google.common.util.concurrent.ListenableFuture<UpdateReportTemplateResponse> updateReportTemplate(
        UpdateReportTemplateRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_UPDATE_REPORT_TEMPLATE, getCallOptions()), request);
    }

    /**
     * Future for RemoveFileResponse. The file upload, listing and download methods are absent
     * because they stream.
     */
    public com.google.common.util.concurrent.ListenableFuture<RemoveFileResponse> removeFile(
        RemoveFileRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_REMOVE_FILE, getCallOptions()), request);
    }

    /**
     * Future for GetAnalyticRulesResponse.
     */
    public com.google.common.util.concurrent.ListenableFuture<GetAnalyticRulesResponse> getAnalyticRules(
        GetAnalyticRulesRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_GET_ANALYTIC_RULES, getCallOptions()), request);
    }

    /**
     * Future for AnalyticRulesConfigResponse.
     */
    public com.google.common.util.concurrent.ListenableFuture<AnalyticRulesConfigResponse> saveAnalyticRules(
        AnalyticRulesConfigRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_SAVE_ANALYTIC_RULES, getCallOptions()), request);
    }

    /**
     * Future for GetPtzPresetsResponse.
     */
    public com.google.common.util.concurrent.ListenableFuture<GetPtzPresetsResponse> getPtzPresets(
        GetPtzPresetsRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_GET_PTZ_PRESETS, getCallOptions()), request);
    }

    /**
     * Future for CreatePtzPresetResponse.
     */
    public com.google.common.util.concurrent.ListenableFuture<CreatePtzPresetResponse> createPtzPreset(
        CreatePtzPresetRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_CREATE_PTZ_PRESET, getCallOptions()), request);
    }

    /**
     * Future for TriggerPtzPresetResponse.
     */
    public com.google.common.util.concurrent.ListenableFuture<TriggerPtzPresetResponse> triggerPtzPreset(
        TriggerPtzPresetRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_TRIGGER_PTZ_PRESET, getCallOptions()), request);
    }
  }

  /**
   * Ids select cases in the MethodHandlers switches. Ids 0 to 45 are the unary and
   * server-streaming methods handled by invoke(request, observer); 46 and 47 are the
   * request-streaming methods handled by invoke(observer). The order differs from the descriptor
   * list, where SetConfig is 33rd but has id 46, so ids are not positions in that list.
   */
  private static final int METHODID_CHANGE_STREAM = 0;
  private static final int METHODID_LOGIN = 1;
  private static final int METHODID_LOGOUT = 2;
  private static final int METHODID_GET_LOCAL_CONFIG = 3;
  private static final int METHODID_UPDATE_LOCAL_CONFIG = 4;
  private static final int METHODID_ADD_SITE = 5;
  private static final int METHODID_GET_SITES = 6;
  private static final int METHODID_MONITOR_SITE = 7;
  private static final int METHODID_REMOVE_SITE = 8;
  private static final int METHODID_UPDATE_SITE = 9;
  private static final int METHODID_ADD_MD = 10;
  private static final int METHODID_GET_MDS = 11;
  private static final int METHODID_REMOVE_MD = 12;
  private static final int METHODID_UPDATE_MD = 13;
  private static final int METHODID_ADD_DEVICE = 14;
  private static final int METHODID_ADD_GENERIC_DEVICE = 15;
  private static final int METHODID_DISCOVER = 16;
  private static final int METHODID_GET_DEVICES = 17;
  private static final int METHODID_GET_SEARCH_PROTOCOLS = 18;
  private static final int METHODID_REMOVE_DEVICE = 19;
  private static final int METHODID_UPDATE_DEVICE = 20;
  private static final int METHODID_GET_DEVICE_CREDENTIALS = 21;
  private static final int METHODID_APPLY_DEVICE_CREDENTIALS_TO_SITE = 22;
  private static final int METHODID_GET_DEVICE_DRIVERS = 23;
  private static final int METHODID_DOES_DEVICE_HAVE_DRIVER = 24;
  private static final int METHODID_GET_SNAPSHOT = 25;
  private static final int METHODID_UPDATE_DATA_SOURCE = 26;
  private static final int METHODID_UPDATE_ACCESS_POINT = 27;
  private static final int METHODID_UPDATE_ALARM_INPUT = 28;
  private static final int METHODID_UPDATE_RELAY_OUTPUT = 29;
  private static final int METHODID_TRIGGER_RELAY_OUTPUT = 30;
  private static final int METHODID_GET_CONFIG = 31;
  private static final int METHODID_GET_REPORT_SCHEMAS = 32;
  private static final int METHODID_GENERATE_REPORT = 33;
  private static final int METHODID_ADD_REPORT_TEMPLATE = 34;
  private static final int METHODID_GET_REPORT_TEMPLATES = 35;
  private static final int METHODID_REMOVE_REPORT_TEMPLATE = 36;
  private static final int METHODID_UPDATE_REPORT_TEMPLATE = 37;
  private static final int METHODID_GET_FILE = 38;
  private static final int METHODID_GET_FILE_INFO = 39;
  private static final int METHODID_REMOVE_FILE = 40;
  private static final int METHODID_GET_ANALYTIC_RULES = 41;
  private static final int METHODID_SAVE_ANALYTIC_RULES = 42;
  private static final int METHODID_GET_PTZ_PRESETS = 43;
  private static final int METHODID_CREATE_PTZ_PRESET = 44;
  private static final int METHODID_TRIGGER_PTZ_PRESET = 45;
  /**
   * Ids must be distinct; a duplicate fails to compile, because the ids are switch case labels.
   */
  private static final int METHODID_SET_CONFIG = 46;
  /**
   * A new method needs a new id here, a case in the matching invoke overload, a descriptor, an
   * addMethod entry and an entry in getServiceDescriptor.
   */
  private static final int METHODID_ADD_FILE = 47;

  /**
   * One adapter class serves every call type by implementing all four ServerCalls method
   * interfaces, and the wrapper chosen in bindService decides which invoke overload gRPC calls.
   * The unary and server-streaming interfaces share one invoke signature, so a single method
   * satisfies both; the two request-streaming interfaces share the other.
   */
  private static class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * The service object whose overrides receive the calls; all handlers from one bindService
     * result share it.
     */
    private final MeldavikToolsServiceImplBase serviceImpl;
    /**
     * Selects the switch case; it is set once, from a METHODID constant, in bindService.
     */
    private final int methodId;

    public MethodHandlers(MeldavikToolsServiceImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    /**
     * Casts the erased request and observer to the concrete types for the id and forwards them to
     * the override. The unchecked casts line up only because bindService builds each handler with
     * matching type arguments and id; pairing an id with another method's descriptor would throw
     * ClassCastException when a call arrives.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // For example, a GetSites call arrives with methodId 6, takes the METHODID_GET_SITES case
      // and ends in serviceImpl.getSites with a Site-typed observer.
      switch (methodId) {
        case METHODID_CHANGE_STREAM:
          serviceImpl.changeStream((ChangeStreamRequest) request,
              (io.grpc.stub.StreamObserver<Change>) responseObserver);
          // Each break is needed; without it, control would fall into the next case and invoke a
          // second handler with wrongly cast arguments.
          break;
        case METHODID_LOGIN:
          serviceImpl.login((LoginRequest) request,
              (io.grpc.stub.StreamObserver<LoginResponse>) responseObserver);
          break;
        case METHODID_LOGOUT:
          serviceImpl.logout((LogoutRequest) request,
              (io.grpc.stub.StreamObserver<LogoutResponse>) responseObserver);
          break;
        case METHODID_GET_LOCAL_CONFIG:
          serviceImpl.getLocalConfig((GetLocalConfigRequest) request,
              (io.grpc.stub.StreamObserver<LocalConfig>) responseObserver);
          break;
        case METHODID_UPDATE_LOCAL_CONFIG:
          serviceImpl.updateLocalConfig((UpdateLocalConfigRequest) request,
              (io.grpc.stub.StreamObserver<UpdateLocalConfigResponse>) responseObserver);
          break;
        case METHODID_ADD_SITE:
          serviceImpl.addSite((AddSiteRequest) request,
              (io.grpc.stub.StreamObserver<AddSiteResponse>) responseObserver);
          break;
        case METHODID_GET_SITES:
          serviceImpl.getSites((GetSitesRequest) request,
              (io.grpc.stub.StreamObserver<Site>) responseObserver);
          break;
        case METHODID_MONITOR_SITE:
          serviceImpl.monitorSite((MonitorSiteRequest) request,
              (io.grpc.stub.StreamObserver<MonitorSiteResponse>) responseObserver);
          break;
        case METHODID_REMOVE_SITE:
          serviceImpl.removeSite((RemoveSiteRequest) request,
              (io.grpc.stub.StreamObserver<RemoveSiteResponse>) responseObserver);
          break;
        case METHODID_UPDATE_SITE:
          serviceImpl.updateSite((UpdateSiteRequest) request,
              (io.grpc.stub.StreamObserver<UpdateSiteResponse>) responseObserver);
          break;
        case METHODID_ADD_MD:
          serviceImpl.addMd((AddMdRequest) request,
              (io.grpc.stub.StreamObserver<AddMdResponse>) responseObserver);
          break;
        case METHODID_GET_MDS:
          serviceImpl.getMds((GetMdsRequest) request,
              (io.grpc.stub.StreamObserver<Md>) responseObserver);
          break;
        case METHODID_REMOVE_MD:
          serviceImpl.removeMd((RemoveMdRequest) request,
              (io.grpc.stub.StreamObserver<RemoveMdResponse>) responseObserver);
          break;
        case METHODID_UPDATE_MD:
          serviceImpl.updateMd((UpdateMdRequest) request,
              (io.grpc.stub.StreamObserver<UpdateMdResponse>) responseObserver);
          break;
        case METHODID_ADD_DEVICE:
          serviceImpl.addDevice((AddDeviceRequest) request,
              (io.grpc.stub.StreamObserver<AddDeviceResponse>) responseObserver);
          break;
        // The observer is cast to the AddDeviceResponse type, matching the shared reply type in
        // the descriptor.
        case METHODID_ADD_GENERIC_DEVICE:
          serviceImpl.addGenericDevice((AddGenericDeviceRequest) request,
              (io.grpc.stub.StreamObserver<AddDeviceResponse>) responseObserver);
          break;
        // Discover and getDevices both cast the observer to Device, as their descriptors declare.
        case METHODID_DISCOVER:
          serviceImpl.discover((DiscoverRequest) request,
              (io.grpc.stub.StreamObserver<Device>) responseObserver);
          break;
        case METHODID_GET_DEVICES:
          serviceImpl.getDevices((GetDevicesRequest) request,
              (io.grpc.stub.StreamObserver<Device>) responseObserver);
          break;
        case METHODID_GET_SEARCH_PROTOCOLS:
          serviceImpl.getSearchProtocols((GetSearchProtocolsRequest) request,
              (io.grpc.stub.StreamObserver<SearchProtocol>) responseObserver);
          break;
        case METHODID_REMOVE_DEVICE:
          serviceImpl.removeDevice((RemoveDeviceRequest) request,
              (io.grpc.stub.StreamObserver<RemoveDeviceResponse>) responseObserver);
          break;
        case METHODID_UPDATE_DEVICE:
          serviceImpl.updateDevice((UpdateDeviceRequest) request,
              (io.grpc.stub.StreamObserver<UpdateDeviceResponse>) responseObserver);
          break;
        case METHODID_GET_DEVICE_CREDENTIALS:
          serviceImpl.getDeviceCredentials((GetDeviceCredentialsRequest) request,
              (io.grpc.stub.StreamObserver<GetDeviceCredentialsResponse>) responseObserver);
          break;
        case METHODID_APPLY_DEVICE_CREDENTIALS_TO_SITE:
          serviceImpl.applyDeviceCredentialsToSite((ApplyDeviceCredentialsToSiteRequest) request,
              (io.grpc.stub.StreamObserver<ApplyDeviceCredentialsToSiteResponse>) responseObserver);
          break;
        case METHODID_GET_DEVICE_DRIVERS:
          serviceImpl.getDeviceDrivers((GetDeviceDriversRequest) request,
              (io.grpc.stub.StreamObserver<GetDeviceDriversResponse>) responseObserver);
          break;
        case METHODID_DOES_DEVICE_HAVE_DRIVER:
          serviceImpl.doesDeviceHaveDriver((DoesDeviceHaveDriverRequest) request,
              (io.grpc.stub.StreamObserver<DoesDeviceHaveDriverResponse>) responseObserver);
          break;
        case METHODID_GET_SNAPSHOT:
          serviceImpl.getSnapshot((GetSnapshotRequest) request,
              (io.grpc.stub.StreamObserver<GetSnapshotResponse>) responseObserver);
          break;
        case METHODID_UPDATE_DATA_SOURCE:
          serviceImpl.updateDataSource((UpdateDataSourceRequest) request,
              (io.grpc.stub.StreamObserver<UpdateDataSourceResponse>) responseObserver);
          break;
        case METHODID_UPDATE_ACCESS_POINT:
          serviceImpl.updateAccessPoint((UpdateAccessPointRequest) request,
              (io.grpc.stub.StreamObserver<UpdateAccessPointResponse>) responseObserver);
          break;
        case METHODID_UPDATE_ALARM_INPUT:
          serviceImpl.updateAlarmInput((UpdateAlarmInputRequest) request,
              (io.grpc.stub.StreamObserver<UpdateAlarmInputResponse>) responseObserver);
          break;
        case METHODID_UPDATE_RELAY_OUTPUT:
          serviceImpl.updateRelayOutput((UpdateRelayOutputRequest) request,
              (io.grpc.stub.StreamObserver<UpdateRelayOutputResponse>) responseObserver);
          break;
        case METHODID_TRIGGER_RELAY_OUTPUT:
          serviceImpl.triggerRelayOutput((TriggerRelayOutputRequest) request,
              (io.grpc.stub.StreamObserver<TriggerRelayOutputResponse>) responseObserver);
          break;
        // SetConfig has no case in this switch: it has a request stream and goes through the other
        // invoke.
        case METHODID_GET_CONFIG:
          serviceImpl.getConfig((GetConfigRequest) request,
              (io.grpc.stub.StreamObserver<ConfigSetting>) responseObserver);
          break;
        case METHODID_GET_REPORT_SCHEMAS:
          serviceImpl.getReportSchemas((GetReportSchemasRequest) request,
              (io.grpc.stub.StreamObserver<ReportSchema>) responseObserver);
          break;
        case METHODID_GENERATE_REPORT:
          serviceImpl.generateReport((GenerateReportRequest) request,
              (io.grpc.stub.StreamObserver<GenerateReportResponse>) responseObserver);
          break;
        case METHODID_ADD_REPORT_TEMPLATE:
          serviceImpl.addReportTemplate((AddReportTemplateRequest) request,
              (io.grpc.stub.StreamObserver<AddReportTemplateResponse>) responseObserver);
          break;
        case METHODID_GET_REPORT_TEMPLATES:
          serviceImpl.getReportTemplates((GetReportTemplatesRequest) request,
              (io.grpc.stub.StreamObserver<ReportTemplate>) responseObserver);
          break;
        case METHODID_REMOVE_REPORT_TEMPLATE:
          serviceImpl.removeReportTemplate((RemoveReportTemplateRequest) request,
              (io.grpc.stub.StreamObserver<RemoveReportTemplateResponse>) responseObserver);
          break;
        case METHODID_UPDATE_REPORT_TEMPLATE:
          serviceImpl.updateReportTemplate((UpdateReportTemplateRequest) request,
              (io.grpc.stub.StreamObserver<UpdateReportTemplateResponse>) responseObserver);
          break;
        case METHODID_GET_FILE:
          serviceImpl.getFile((GetFileRequest) request,
              (io.grpc.stub.StreamObserver<GetFileResponse>) responseObserver);
          break;
        case METHODID_GET_FILE_INFO:
          serviceImpl.getFileInfo((GetFileInfoRequest) request,
              (io.grpc.stub.StreamObserver<FileInfo>) responseObserver);
          break;
        case METHODID_REMOVE_FILE:
          serviceImpl.removeFile((RemoveFileRequest) request,
              (io.grpc.stub.StreamObserver<RemoveFileResponse>) responseObserver);
          break;
        case METHODID_GET_ANALYTIC_RULES:
          serviceImpl.getAnalyticRules((GetAnalyticRulesRequest) request,
              (io.grpc.stub.StreamObserver<GetAnalyticRulesResponse>) responseObserver);
          break;
        // The cast follows the descriptor's AnalyticRulesConfigRequest type, not the method's
        // name.
        case METHODID_SAVE_ANALYTIC_RULES:
          serviceImpl.saveAnalyticRules((AnalyticRulesConfigRequest) request,
              (io.grpc.stub.StreamObserver<AnalyticRulesConfigResponse>) responseObserver);
          break;
        case METHODID_GET_PTZ_PRESETS:
          serviceImpl.getPtzPresets((GetPtzPresetsRequest) request,
              (io.grpc.stub.StreamObserver<GetPtzPresetsResponse>) responseObserver);
          break;
        case METHODID_CREATE_PTZ_PRESET:
          serviceImpl.createPtzPreset((CreatePtzPresetRequest) request,
              (io.grpc.stub.StreamObserver<CreatePtzPresetResponse>) responseObserver);
          break;
        case METHODID_TRIGGER_PTZ_PRESET:
          serviceImpl.triggerPtzPreset((TriggerPtzPresetRequest) request,
              (io.grpc.stub.StreamObserver<TriggerPtzPresetResponse>) responseObserver);
          break;
        // Reached only for an id without a case here, for example METHODID_SET_CONFIG (46) if it
        // were bound with a unary adapter; it signals a wiring error, not bad client input.
        default:
          throw new AssertionError();
      }
    }

    /**
     * Handles the two request-streaming methods: the override returns the observer that gRPC feeds
     * with client messages. The cast back to StreamObserver<Req> relies on the same pairing of id
     * and types as the other invoke.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // For example, an AddFile call carries id 47 and reaches serviceImpl.addFile, and every
      // AddFileRequest the client sends goes to the observer returned here.
      switch (methodId) {
        case METHODID_SET_CONFIG:
          return (io.grpc.stub.StreamObserver<Req>) serviceImpl.setConfig(
              (io.grpc.stub.StreamObserver<SetConfigResponse>) responseObserver);
        case METHODID_ADD_FILE:
          return (io.grpc.stub.StreamObserver<Req>) serviceImpl.addFile(
              (io.grpc.stub.StreamObserver<AddFileResponse>) responseObserver);
        // Reached only if a unary or server-streaming id, 0 to 45, were bound with a
        // client-streaming or bidi adapter.
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Builds a new ServiceDescriptor on every call, listing all 48 descriptors; bindService uses it
   * to name and check the service. ServiceDescriptor checks that each full method name belongs to
   * SERVICE_NAME and that no method repeats, so the descriptor literals and the constant must
   * agree.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    // The list follows descriptor order, not METHODID order; it only has to contain each method
    // once.
    return new io.grpc.ServiceDescriptor(SERVICE_NAME,
        new io.grpc.MethodDescriptor<?, ?>[]{
            METHOD_CHANGE_STREAM,
            METHOD_LOGIN,
            METHOD_LOGOUT,
            METHOD_GET_LOCAL_CONFIG,
            METHOD_UPDATE_LOCAL_CONFIG,
            METHOD_ADD_SITE,
            METHOD_GET_SITES,
            METHOD_MONITOR_SITE,
            METHOD_REMOVE_SITE,
            METHOD_UPDATE_SITE,
            METHOD_ADD_MD,
            METHOD_GET_MDS,
            METHOD_REMOVE_MD,
            METHOD_UPDATE_MD,
            METHOD_ADD_DEVICE,
            METHOD_ADD_GENERIC_DEVICE,
            METHOD_DISCOVER,
            METHOD_GET_DEVICES,
            METHOD_GET_SEARCH_PROTOCOLS,
            METHOD_REMOVE_DEVICE,
            METHOD_UPDATE_DEVICE,
            METHOD_GET_DEVICE_CREDENTIALS,
            METHOD_APPLY_DEVICE_CREDENTIALS_TO_SITE,
            METHOD_GET_DEVICE_DRIVERS,
            METHOD_DOES_DEVICE_HAVE_DRIVER,
            METHOD_GET_SNAPSHOT,
            METHOD_UPDATE_DATA_SOURCE,
            METHOD_UPDATE_ACCESS_POINT,
            METHOD_UPDATE_ALARM_INPUT,
            METHOD_UPDATE_RELAY_OUTPUT,
            METHOD_TRIGGER_RELAY_OUTPUT,
            METHOD_GET_CONFIG,
            METHOD_SET_CONFIG,
            METHOD_GET_REPORT_SCHEMAS,
            METHOD_GENERATE_REPORT,
            METHOD_ADD_REPORT_TEMPLATE,
            METHOD_GET_REPORT_TEMPLATES,
            METHOD_REMOVE_REPORT_TEMPLATE,
            METHOD_UPDATE_REPORT_TEMPLATE,
            METHOD_ADD_FILE,
            METHOD_GET_FILE,
            METHOD_GET_FILE_INFO,
            METHOD_REMOVE_FILE,
            METHOD_GET_ANALYTIC_RULES,
            METHOD_SAVE_ANALYTIC_RULES,
            METHOD_GET_PTZ_PRESETS,
            METHOD_CREATE_PTZ_PRESET,
            METHOD_TRIGGER_PTZ_PRESET});
  }
}
