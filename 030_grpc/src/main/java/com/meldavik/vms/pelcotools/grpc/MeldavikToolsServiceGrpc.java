/*
 * Declares the gRPC client and server bindings for the service named by SERVICE_NAME, which has
 * thirty-two RPCs for sessions, sites, devices, configuration, reports and files. Each RPC is
 * described once by a static MethodDescriptor that gives its call kind, full wire name and
 * protobuf marshallers, and every stub and the server base class build their calls from those same
 * descriptors. Clients get a stub from newStub, newBlockingStub or newFutureStub, and each stub
 * method opens a fresh call on the channel with that stub's CallOptions. On the server, a subclass
 * of MeldavikToolsServiceImplBase overrides the handlers it supports. bindService registers all
 * thirty-two RPCs and routes each one, through MethodHandlers and an integer method id, to the
 * matching handler; handlers that are not overridden answer with an UNIMPLEMENTED status.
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

import com.google.common.util.concurrent.ListenableFuture;

import io.grpc.BindableService;
import io.grpc.CallOptions;
import io.grpc.MethodDescriptor;
import io.grpc.ServerServiceDefinition;
import io.grpc.ServiceDescriptor;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.AbstractStub;
import io.grpc.stub.ServerCalls.BidiStreamingMethod;
import io.grpc.stub.ServerCalls.ClientStreamingMethod;
import io.grpc.stub.ServerCalls.ServerStreamingMethod;
import io.grpc.stub.ServerCalls.UnaryMethod;
import io.grpc.stub.StreamObserver;

/**
 * Holds only static members and nested types; the descriptors are created once when the class
 * initializes and are shared by every stub and every server binding.
 */
public class MeldavikToolsServiceGrpc {

  /**
   * The private constructor keeps the class from being instantiated, so everything is reached
   * through static members.
   */
  private MeldavikToolsServiceGrpc() {}

  /**
   * Service part of every full method name. getServiceDescriptor passes it to ServiceDescriptor,
   * whose constructor rejects any listed method whose service part differs, so the literal
   * repeated in each descriptor below must stay identical to this value.
   */
  public static final String SERVICE_NAME = "pelcotools.MeldavikToolsService";

  // Static method descriptors that strictly reflect the proto.
  public static final MethodDescriptor<ChangeStreamRequest,
      Change> METHOD_CHANGE_STREAM =
      MethodDescriptor.create(
          MethodDescriptor.MethodType.SERVER_STREAMING,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "ChangeStream"),
          ProtoUtils.marshaller(ChangeStreamRequest.getDefaultInstance()),
          ProtoUtils.marshaller(Change.getDefaultInstance()));
  /**
   * Unary: one LoginRequest in, one LoginResponse out. generateFullMethodName joins service and
   * method with a slash, so the wire name is SERVICE_NAME + "/Login". Each marshaller gets its
   * message parser from the default instance passed here.
   */
  public static final MethodDescriptor<LoginRequest,
      LoginResponse> METHOD_LOGIN =
      MethodDescriptor.create(
          MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "Login"),
          ProtoUtils.marshaller(LoginRequest.getDefaultInstance()),
          ProtoUtils.marshaller(LoginResponse.getDefaultInstance()));
  /**
   * Unary, like Login; the descriptor is shared by all three stubs and by bindService, so changing
   * its type or name changes client and server at once.
   */
  public static final MethodDescriptor<LogoutRequest,
      LogoutResponse> METHOD_LOGOUT =
      MethodDescriptor.create(
          MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "Logout"),
          ProtoUtils.marshaller(LogoutRequest.getDefaultInstance()),
          ProtoUtils.marshaller(LogoutResponse.getDefaultInstance()));
  /**
   * Unary whose response type is the LocalConfig message itself rather than a wrapper response, so
   * a handler passes that message straight to onNext.
   */
  public static final MethodDescriptor<GetLocalConfigRequest,
      LocalConfig> METHOD_GET_LOCAL_CONFIG =
      MethodDescriptor.create(
          MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "GetLocalConfig"),
          ProtoUtils.marshaller(GetLocalConfigRequest.getDefaultInstance()),
          ProtoUtils.marshaller(LocalConfig.getDefaultInstance()));
  /**
   * Unary; both messages are decoded with the parsers of the default instances given here.
   */
  public static final MethodDescriptor<UpdateLocalConfigRequest,
      UpdateLocalConfigResponse> METHOD_UPDATE_LOCAL_CONFIG =
      MethodDescriptor.create(
          MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "UpdateLocalConfig"),
          ProtoUtils.marshaller(UpdateLocalConfigRequest.getDefaultInstance()),
          ProtoUtils.marshaller(UpdateLocalConfigResponse.getDefaultInstance()));
  /**
   * Unary; the site RPCs after it that change data (MonitorSite, RemoveSite, UpdateSite) have the
   * same one-request, one-response shape.
   */
  public static final MethodDescriptor<AddSiteRequest,
      AddSiteResponse> METHOD_ADD_SITE =
      MethodDescriptor.create(
          MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "AddSite"),
          ProtoUtils.marshaller(AddSiteRequest.getDefaultInstance()),
          ProtoUtils.marshaller(AddSiteResponse.getDefaultInstance()));
  /**
   * Server streaming: one GetSitesRequest is sent and the server may answer with any number of
   * Site messages, including none, before closing the call; this call kind is why the blocking
   * stub returns an Iterator for it.
   */
  public static final MethodDescriptor<GetSitesRequest,
      Site> METHOD_GET_SITES =
      MethodDescriptor.create(
          MethodDescriptor.MethodType.SERVER_STREAMING,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "GetSites"),
          ProtoUtils.marshaller(GetSitesRequest.getDefaultInstance()),
          ProtoUtils.marshaller(Site.getDefaultInstance()));
  /**
   * Unary despite its name: the MethodType allows exactly one MonitorSiteResponse per call.
   */
  public static final MethodDescriptor<MonitorSiteRequest,
      MonitorSiteResponse> METHOD_MONITOR_SITE =
      MethodDescriptor.create(
          MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "MonitorSite"),
          ProtoUtils.marshaller(MonitorSiteRequest.getDefaultInstance()),
          ProtoUtils.marshaller(MonitorSiteResponse.getDefaultInstance()));
  /**
   * Unary; RemoveSite and UpdateSite use method ids 8 and 9, matching their order here.
   */
  public static final MethodDescriptor<RemoveSiteRequest,
      RemoveSiteResponse> METHOD_REMOVE_SITE =
      MethodDescriptor.create(
          MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "RemoveSite"),
          ProtoUtils.marshaller(RemoveSiteRequest.getDefaultInstance()),
          ProtoUtils.marshaller(RemoveSiteResponse.getDefaultInstance()));
  public static final MethodDescriptor<UpdateSiteRequest,
      UpdateSiteResponse> METHOD_UPDATE_SITE =
      MethodDescriptor.create(
          MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "UpdateSite"),
          ProtoUtils.marshaller(UpdateSiteRequest.getDefaultInstance()),
          ProtoUtils.marshaller(UpdateSiteResponse.getDefaultInstance()));
  /**
   * Unary; the device RPCs from here through UpdateDataSource take method ids 10 through 19 in the
   * same order.
   */
  public static final MethodDescriptor<AddDeviceRequest,
      AddDeviceResponse> METHOD_ADD_DEVICE =
      MethodDescriptor.create(
          MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "AddDevice"),
          ProtoUtils.marshaller(AddDeviceRequest.getDefaultInstance()),
          ProtoUtils.marshaller(AddDeviceResponse.getDefaultInstance()));
  /**
   * Server streaming of Device messages. DiscoverRequest and GetDevicesRequest both stream Device,
   * so the two RPCs differ only by wire name and method id, not by response type.
   */
  public static final MethodDescriptor<DiscoverRequest,
      Device> METHOD_DISCOVER =
      MethodDescriptor.create(
          MethodDescriptor.MethodType.SERVER_STREAMING,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "Discover"),
          ProtoUtils.marshaller(DiscoverRequest.getDefaultInstance()),
          ProtoUtils.marshaller(Device.getDefaultInstance()));
  /**
   * Server streaming; it uses the same response type as Discover but is a separate descriptor,
   * bound to METHODID_GET_DEVICES.
   */
  public static final MethodDescriptor<GetDevicesRequest,
      Device> METHOD_GET_DEVICES =
      MethodDescriptor.create(
          MethodDescriptor.MethodType.SERVER_STREAMING,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "GetDevices"),
          ProtoUtils.marshaller(GetDevicesRequest.getDefaultInstance()),
          ProtoUtils.marshaller(Device.getDefaultInstance()));
  /**
   * Server streaming; the response stream may carry any number of SearchProtocol messages.
   */
  public static final MethodDescriptor<GetSearchProtocolsRequest,
      SearchProtocol> METHOD_GET_SEARCH_PROTOCOLS =
      MethodDescriptor.create(
          MethodDescriptor.MethodType.SERVER_STREAMING,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "GetSearchProtocols"),
          ProtoUtils.marshaller(GetSearchProtocolsRequest.getDefaultInstance()),
          ProtoUtils.marshaller(SearchProtocol.getDefaultInstance()));
  /**
   * Unary; unlike the device listing RPCs, it returns a single RemoveDeviceResponse.
   */
  public static final MethodDescriptor<RemoveDeviceRequest,
      RemoveDeviceResponse> METHOD_REMOVE_DEVICE =
      MethodDescriptor.create(
          MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "RemoveDevice"),
          ProtoUtils.marshaller(RemoveDeviceRequest.getDefaultInstance()),
          ProtoUtils.marshaller(RemoveDeviceResponse.getDefaultInstance()));
  public static final MethodDescriptor<UpdateDeviceRequest,
      UpdateDeviceResponse> METHOD_UPDATE_DEVICE =
      MethodDescriptor.create(
          MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "UpdateDevice"),
          ProtoUtils.marshaller(UpdateDeviceRequest.getDefaultInstance()),
          ProtoUtils.marshaller(UpdateDeviceResponse.getDefaultInstance()));
  /**
   * Unary with its own wrapper response type, unlike Discover and GetDevices, which stream bare
   * Device messages.
   */
  public static final MethodDescriptor<GetDeviceCredentialsRequest,
      GetDeviceCredentialsResponse> METHOD_GET_DEVICE_CREDENTIALS =
      MethodDescriptor.create(
          MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "GetDeviceCredentials"),
          ProtoUtils.marshaller(GetDeviceCredentialsRequest.getDefaultInstance()),
          ProtoUtils.marshaller(GetDeviceCredentialsResponse.getDefaultInstance()));
  /**
   * Unary. The constant, the method id, the invoke case and the handler and stub names all follow
   * this method name, so renaming it means changing all of them together.
   */
  public static final MethodDescriptor<ApplyDeviceCredentialsToSiteRequest,
      ApplyDeviceCredentialsToSiteResponse> METHOD_APPLY_DEVICE_CREDENTIALS_TO_SITE =
      MethodDescriptor.create(
          MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "ApplyDeviceCredentialsToSite"),
          ProtoUtils.marshaller(ApplyDeviceCredentialsToSiteRequest.getDefaultInstance()),
          ProtoUtils.marshaller(ApplyDeviceCredentialsToSiteResponse.getDefaultInstance()));
  /**
   * Unary: the whole GetSnapshotResponse arrives as one message, unlike GetFile, whose response
   * comes as a series of messages.
   */
  public static final MethodDescriptor<GetSnapshotRequest,
      GetSnapshotResponse> METHOD_GET_SNAPSHOT =
      MethodDescriptor.create(
          MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "GetSnapshot"),
          ProtoUtils.marshaller(GetSnapshotRequest.getDefaultInstance()),
          ProtoUtils.marshaller(GetSnapshotResponse.getDefaultInstance()));
  /**
   * Unary; last of the device group, with method id 19.
   */
  public static final MethodDescriptor<UpdateDataSourceRequest,
      UpdateDataSourceResponse> METHOD_UPDATE_DATA_SOURCE =
      MethodDescriptor.create(
          MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "UpdateDataSource"),
          ProtoUtils.marshaller(UpdateDataSourceRequest.getDefaultInstance()),
          ProtoUtils.marshaller(UpdateDataSourceResponse.getDefaultInstance()));
  /**
   * Server streaming: each ConfigSetting is a separate message in the response stream.
   */
  public static final MethodDescriptor<GetConfigRequest,
      ConfigSetting> METHOD_GET_CONFIG =
      MethodDescriptor.create(
          MethodDescriptor.MethodType.SERVER_STREAMING,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "GetConfig"),
          ProtoUtils.marshaller(GetConfigRequest.getDefaultInstance()),
          ProtoUtils.marshaller(ConfigSetting.getDefaultInstance()));
  /**
   * Bidirectional streaming, one of only two RPCs (with AddFile) whose server handler takes no
   * request argument. Both sides send any number of messages independently, so there is no
   * blocking or future stub method for it.
   */
  public static final MethodDescriptor<SetConfigRequest,
      SetConfigResponse> METHOD_SET_CONFIG =
      MethodDescriptor.create(
          MethodDescriptor.MethodType.BIDI_STREAMING,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "SetConfig"),
          ProtoUtils.marshaller(SetConfigRequest.getDefaultInstance()),
          ProtoUtils.marshaller(SetConfigResponse.getDefaultInstance()));
  /**
   * Server streaming of ReportSchema messages.
   */
  public static final MethodDescriptor<GetReportSchemasRequest,
      ReportSchema> METHOD_GET_REPORT_SCHEMAS =
      MethodDescriptor.create(
          MethodDescriptor.MethodType.SERVER_STREAMING,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "GetReportSchemas"),
          ProtoUtils.marshaller(GetReportSchemasRequest.getDefaultInstance()),
          ProtoUtils.marshaller(ReportSchema.getDefaultInstance()));
  /**
   * Unary: one GenerateReportRequest, one GenerateReportResponse.
   */
  public static final MethodDescriptor<GenerateReportRequest,
      GenerateReportResponse> METHOD_GENERATE_REPORT =
      MethodDescriptor.create(
          MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "GenerateReport"),
          ProtoUtils.marshaller(GenerateReportRequest.getDefaultInstance()),
          ProtoUtils.marshaller(GenerateReportResponse.getDefaultInstance()));
  /**
   * Unary; adding, removing and updating templates are unary, while listing templates streams.
   */
  public static final MethodDescriptor<AddReportTemplateRequest,
      AddReportTemplateResponse> METHOD_ADD_REPORT_TEMPLATE =
      MethodDescriptor.create(
          MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "AddReportTemplate"),
          ProtoUtils.marshaller(AddReportTemplateRequest.getDefaultInstance()),
          ProtoUtils.marshaller(AddReportTemplateResponse.getDefaultInstance()));
  /**
   * Server streaming of ReportTemplate messages.
   */
  public static final MethodDescriptor<GetReportTemplatesRequest,
      ReportTemplate> METHOD_GET_REPORT_TEMPLATES =
      MethodDescriptor.create(
          MethodDescriptor.MethodType.SERVER_STREAMING,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "GetReportTemplates"),
          ProtoUtils.marshaller(GetReportTemplatesRequest.getDefaultInstance()),
          ProtoUtils.marshaller(ReportTemplate.getDefaultInstance()));
  public static final MethodDescriptor<RemoveReportTemplateRequest,
      RemoveReportTemplateResponse> METHOD_REMOVE_REPORT_TEMPLATE =
      MethodDescriptor.create(
          MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "RemoveReportTemplate"),
          ProtoUtils.marshaller(RemoveReportTemplateRequest.getDefaultInstance()),
          ProtoUtils.marshaller(RemoveReportTemplateResponse.getDefaultInstance()));
  public static final MethodDescriptor<UpdateReportTemplateRequest,
      UpdateReportTemplateResponse> METHOD_UPDATE_REPORT_TEMPLATE =
      MethodDescriptor.create(
          MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "UpdateReportTemplate"),
          ProtoUtils.marshaller(UpdateReportTemplateRequest.getDefaultInstance()),
          ProtoUtils.marshaller(UpdateReportTemplateResponse.getDefaultInstance()));
  /**
   * Client streaming: the client sends any number of AddFileRequest messages and the server
   * replies with a single AddFileResponse; only the async stub can make this call.
   */
  public static final MethodDescriptor<AddFileRequest,
      AddFileResponse> METHOD_ADD_FILE =
      MethodDescriptor.create(
          MethodDescriptor.MethodType.CLIENT_STREAMING,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "AddFile"),
          ProtoUtils.marshaller(AddFileRequest.getDefaultInstance()),
          ProtoUtils.marshaller(AddFileResponse.getDefaultInstance()));
  /**
   * Server streaming: the response is a series of GetFileResponse messages, delivered in the order
   * the server sent them.
   */
  public static final MethodDescriptor<GetFileRequest,
      GetFileResponse> METHOD_GET_FILE =
      MethodDescriptor.create(
          MethodDescriptor.MethodType.SERVER_STREAMING,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "GetFile"),
          ProtoUtils.marshaller(GetFileRequest.getDefaultInstance()),
          ProtoUtils.marshaller(GetFileResponse.getDefaultInstance()));
  /**
   * Server streaming: any number of FileInfo messages answer one request.
   */
  public static final MethodDescriptor<GetFileInfoRequest,
      FileInfo> METHOD_GET_FILE_INFO =
      MethodDescriptor.create(
          MethodDescriptor.MethodType.SERVER_STREAMING,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "GetFileInfo"),
          ProtoUtils.marshaller(GetFileInfoRequest.getDefaultInstance()),
          ProtoUtils.marshaller(FileInfo.getDefaultInstance()));
  /**
   * Unary, and the last descriptor; getServiceDescriptor and bindService both end with it. Its
   * method id is 29, because the two streaming-request RPCs take ids 30 and 31.
   */
  public static final MethodDescriptor<RemoveFileRequest,
      RemoveFileResponse> METHOD_REMOVE_FILE =
      MethodDescriptor.create(
          MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "pelcotools.MeldavikToolsService", "RemoveFile"),
          ProtoUtils.marshaller(RemoveFileRequest.getDefaultInstance()),
          ProtoUtils.marshaller(RemoveFileResponse.getDefaultInstance()));

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static MeldavikToolsServiceStub newStub(io.grpc.Channel channel) {
    // Each call wraps the given channel in a new stub with default CallOptions; shutting the
    // channel down remains the caller's job.
    return new MeldavikToolsServiceStub(channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static MeldavikToolsServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // Calls on this stub hold the calling thread until the server answers. The client-streaming
    // AddFile and bidirectional SetConfig RPCs are absent, because they need the caller to send
    // while results arrive.
    return new MeldavikToolsServiceBlockingStub(channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static MeldavikToolsServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // Only the twenty unary RPCs are offered here, since a single future can hold just one
    // response.
    return new MeldavikToolsServiceFutureStub(channel);
  }

  /**
   * Server-side base class. An implementation extends it, overrides the handlers it supports and
   * is registered with a server, which calls bindService to learn every RPC and its handler.
   * Handlers that are not overridden are still bound and answer with UNIMPLEMENTED, so a partial
   * implementation can still start.
   */
  public static abstract class MeldavikToolsServiceImplBase implements BindableService {

    public void changeStream(ChangeStreamRequest request,
        StreamObserver<Change> responseObserver) {
      // Default reply for an RPC that is not overridden: asyncUnimplementedUnaryCall closes
      // responseObserver with an UNIMPLEMENTED status naming METHOD_CHANGE_STREAM. It also works
      // for this server-streaming RPC, because the handler still gets one request and one
      // observer. An override sends each Change with onNext and ends with onCompleted or onError.
      asyncUnimplementedUnaryCall(METHOD_CHANGE_STREAM, responseObserver);
    }

    /**
     * <pre>
     * User Service RPCs
     * </pre>
     */
    public void login(LoginRequest request,
        StreamObserver<LoginResponse> responseObserver) {
      // An override must send exactly one LoginResponse through onNext and then call onCompleted,
      // or call onError with a status instead; a unary call does not accept a second response.
      asyncUnimplementedUnaryCall(METHOD_LOGIN, responseObserver);
    }

    public void logout(LogoutRequest request,
        StreamObserver<LogoutResponse> responseObserver) {
      // Same unary contract as login; the default only reports UNIMPLEMENTED for METHOD_LOGOUT.
      asyncUnimplementedUnaryCall(METHOD_LOGOUT, responseObserver);
    }

    public void getLocalConfig(GetLocalConfigRequest request,
        StreamObserver<LocalConfig> responseObserver) {
      // An override answers with one LocalConfig message; the default leaves the client with an
      // UNIMPLEMENTED status.
      asyncUnimplementedUnaryCall(METHOD_GET_LOCAL_CONFIG, responseObserver);
    }

    public void updateLocalConfig(UpdateLocalConfigRequest request,
        StreamObserver<UpdateLocalConfigResponse> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_UPDATE_LOCAL_CONFIG, responseObserver);
    }

    public void addSite(AddSiteRequest request,
        StreamObserver<AddSiteResponse> responseObserver) {
      // The reply may be sent later from another thread; the call stays open until onCompleted or
      // onError is called.
      asyncUnimplementedUnaryCall(METHOD_ADD_SITE, responseObserver);
    }

    /**
     * <pre>
     * :Site RPC
     * </pre>
     */
    public void getSites(GetSitesRequest request,
        StreamObserver<Site> responseObserver) {
      // Server streaming: an override may call onNext once per Site, any number of times, and must
      // finish with onCompleted or onError; the default closes the stream before any Site is sent.
      asyncUnimplementedUnaryCall(METHOD_GET_SITES, responseObserver);
    }

    public void monitorSite(MonitorSiteRequest request,
        StreamObserver<MonitorSiteResponse> responseObserver) {
      // Unary handler: the call ends after one MonitorSiteResponse.
      asyncUnimplementedUnaryCall(METHOD_MONITOR_SITE, responseObserver);
    }

    public void removeSite(RemoveSiteRequest request,
        StreamObserver<RemoveSiteResponse> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_REMOVE_SITE, responseObserver);
    }

    public void updateSite(UpdateSiteRequest request,
        StreamObserver<UpdateSiteResponse> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_UPDATE_SITE, responseObserver);
    }

    /**
     * <pre>
     * Device RPCs
     * </pre>
     */
    public void addDevice(AddDeviceRequest request,
        StreamObserver<AddDeviceResponse> responseObserver) {
      // Each unary handler from here through updateDataSource gets one request and must answer
      // once.
      asyncUnimplementedUnaryCall(METHOD_ADD_DEVICE, responseObserver);
    }

    public void discover(DiscoverRequest request,
        StreamObserver<Device> responseObserver) {
      // Server streaming: an override streams the Device messages for this request; getDevices
      // below streams the same type under a different method id.
      asyncUnimplementedUnaryCall(METHOD_DISCOVER, responseObserver);
    }

    public void getDevices(GetDevicesRequest request,
        StreamObserver<Device> responseObserver) {
      // Server streaming; an override that never calls onCompleted or onError leaves the client
      // waiting until its deadline passes or it cancels.
      asyncUnimplementedUnaryCall(METHOD_GET_DEVICES, responseObserver);
    }

    public void getSearchProtocols(GetSearchProtocolsRequest request,
        StreamObserver<SearchProtocol> responseObserver) {
      // Server streaming of SearchProtocol messages; calling onCompleted without any onNext is a
      // valid empty result.
      asyncUnimplementedUnaryCall(METHOD_GET_SEARCH_PROTOCOLS, responseObserver);
    }

    public void removeDevice(RemoveDeviceRequest request,
        StreamObserver<RemoveDeviceResponse> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_REMOVE_DEVICE, responseObserver);
    }

    public void updateDevice(UpdateDeviceRequest request,
        StreamObserver<UpdateDeviceResponse> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_UPDATE_DEVICE, responseObserver);
    }

    public void getDeviceCredentials(GetDeviceCredentialsRequest request,
        StreamObserver<GetDeviceCredentialsResponse> responseObserver) {
      // Unary; the reply is one GetDeviceCredentialsResponse.
      asyncUnimplementedUnaryCall(METHOD_GET_DEVICE_CREDENTIALS, responseObserver);
    }

    public void applyDeviceCredentialsToSite(ApplyDeviceCredentialsToSiteRequest request,
        StreamObserver<ApplyDeviceCredentialsToSiteResponse> responseObserver) {
      // Unary handler, reached through method id 17.
      asyncUnimplementedUnaryCall(METHOD_APPLY_DEVICE_CREDENTIALS_TO_SITE, responseObserver);
    }

    public void getSnapshot(GetSnapshotRequest request,
        StreamObserver<GetSnapshotResponse> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_GET_SNAPSHOT, responseObserver);
    }

    public void updateDataSource(UpdateDataSourceRequest request,
        StreamObserver<UpdateDataSourceResponse> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_UPDATE_DATA_SOURCE, responseObserver);
    }

    /**
     * <pre>
     * ConfigManager
     * </pre>
     */
    public void getConfig(GetConfigRequest request,
        StreamObserver<ConfigSetting> responseObserver) {
      // Server streaming: one ConfigSetting per onNext call, then onCompleted.
      asyncUnimplementedUnaryCall(METHOD_GET_CONFIG, responseObserver);
    }

    public StreamObserver<SetConfigRequest> setConfig(
        StreamObserver<SetConfigResponse> responseObserver) {
      // Unlike the single-request handlers, this returns the observer that receives the client's
      // SetConfigRequest messages, and the library keeps passing incoming messages to it. The
      // default sends UNIMPLEMENTED on responseObserver at once and returns an observer that
      // ignores whatever the client still sends.
      return asyncUnimplementedStreamingCall(METHOD_SET_CONFIG, responseObserver);
    }

    /**
     * <pre>
     * Report Services
     * </pre>
     */
    public void getReportSchemas(GetReportSchemasRequest request,
        StreamObserver<ReportSchema> responseObserver) {
      // Server streaming of ReportSchema messages.
      asyncUnimplementedUnaryCall(METHOD_GET_REPORT_SCHEMAS, responseObserver);
    }

    public void generateReport(GenerateReportRequest request,
        StreamObserver<GenerateReportResponse> responseObserver) {
      // Unary handler; one GenerateReportResponse ends the call.
      asyncUnimplementedUnaryCall(METHOD_GENERATE_REPORT, responseObserver);
    }

    public void addReportTemplate(AddReportTemplateRequest request,
        StreamObserver<AddReportTemplateResponse> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_ADD_REPORT_TEMPLATE, responseObserver);
    }

    public void getReportTemplates(GetReportTemplatesRequest request,
        StreamObserver<ReportTemplate> responseObserver) {
      // Server streaming of ReportTemplate messages.
      asyncUnimplementedUnaryCall(METHOD_GET_REPORT_TEMPLATES, responseObserver);
    }

    public void removeReportTemplate(RemoveReportTemplateRequest request,
        StreamObserver<RemoveReportTemplateResponse> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_REMOVE_REPORT_TEMPLATE, responseObserver);
    }

    public void updateReportTemplate(UpdateReportTemplateRequest request,
        StreamObserver<UpdateReportTemplateResponse> responseObserver) {
      // Unary; as with every default here, the UNIMPLEMENTED reply names this handler's own
      // descriptor, so the client can see which method is missing on the server.
      asyncUnimplementedUnaryCall(METHOD_UPDATE_REPORT_TEMPLATE, responseObserver);
    }

    /**
     * <pre>
     * File Service - Upload
     * </pre>
     */
    public StreamObserver<AddFileRequest> addFile(
        StreamObserver<AddFileResponse> responseObserver) {
      // Client streaming: the returned observer gets each AddFileRequest through onNext and the
      // end of the client's input through onCompleted. An override replies once on
      // responseObserver, normally after that onCompleted. The default replies UNIMPLEMENTED right
      // away and drops later requests.
      return asyncUnimplementedStreamingCall(METHOD_ADD_FILE, responseObserver);
    }

    public void getFile(GetFileRequest request,
        StreamObserver<GetFileResponse> responseObserver) {
      // Server streaming: an override sends a sequence of GetFileResponse messages, and gRPC
      // delivers them to the client in the order they were sent.
      asyncUnimplementedUnaryCall(METHOD_GET_FILE, responseObserver);
    }

    public void getFileInfo(GetFileInfoRequest request,
        StreamObserver<FileInfo> responseObserver) {
      // Server streaming of FileInfo messages; the default ends the stream with UNIMPLEMENTED
      // before sending any.
      asyncUnimplementedUnaryCall(METHOD_GET_FILE_INFO, responseObserver);
    }

    public void removeFile(RemoveFileRequest request,
        StreamObserver<RemoveFileResponse> responseObserver) {
      // Unary handler; its id, 29, is the last of the single-request ids.
      asyncUnimplementedUnaryCall(METHOD_REMOVE_FILE, responseObserver);
    }

    /**
     * Registers every RPC with a handler. Each descriptor is paired with the ServerCalls factory
     * for its MethodType, and that factory drives the matching invoke overload of a MethodHandlers
     * that holds this instance and the RPC's id. The id must be the one whose invoke case casts to
     * the same request and response types. A mismatched id sends calls to another handler and
     * fails at the request cast with ClassCastException, or with AssertionError when the id
     * belongs to the other overload's switch.
     */
    @java.lang.Override public ServerServiceDefinition bindService() {
      // build() compares the methods added here with the list from getServiceDescriptor and fails
      // if one is missing or extra, so a new RPC must be added in both places.
      return ServerServiceDefinition.builder(getServiceDescriptor())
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
            METHOD_ADD_DEVICE,
            asyncUnaryCall(
              new MethodHandlers<
                AddDeviceRequest,
                AddDeviceResponse>(
                  this, METHODID_ADD_DEVICE)))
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
          .build();
    }
  }

  /**
   * Async client stub: each method starts the call and returns at once, and results reach the
   * caller's StreamObserver, possibly on a gRPC executor thread. Instances do not change after
   * construction; AbstractStub methods such as withDeadlineAfter return a new stub made by build.
   */
  public static final class MeldavikToolsServiceStub extends AbstractStub<MeldavikToolsServiceStub> {
    /**
     * Private, so stubs come only from newStub or build.
     */
    private MeldavikToolsServiceStub(io.grpc.Channel channel) {
      super(channel);
    }

    private MeldavikToolsServiceStub(io.grpc.Channel channel,
        CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls this from each of its with... methods to copy the stub with changed
     * CallOptions. It must return this same stub type, so that those methods can be chained and
     * the copy still has the service methods.
     */
    @java.lang.Override
    protected MeldavikToolsServiceStub build(io.grpc.Channel channel,
        CallOptions callOptions) {
      return new MeldavikToolsServiceStub(channel, callOptions);
    }

    public void changeStream(ChangeStreamRequest request,
        StreamObserver<Change> responseObserver) {
      // A new ClientCall is created on every invocation from the stub's channel and options, so
      // concurrent calls share no call state. Each Change then arrives as an onNext on
      // responseObserver, followed by onCompleted or onError.
      asyncServerStreamingCall(
          getChannel().newCall(METHOD_CHANGE_STREAM, getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * User Service RPCs
     * </pre>
     */
    public void login(LoginRequest request,
        StreamObserver<LoginResponse> responseObserver) {
      // Sends the one LoginRequest and half-closes. responseObserver later gets the LoginResponse
      // through onNext and then onCompleted, or gets onError carrying the failure status.
      asyncUnaryCall(
          getChannel().newCall(METHOD_LOGIN, getCallOptions()), request, responseObserver);
    }

    public void logout(LogoutRequest request,
        StreamObserver<LogoutResponse> responseObserver) {
      // Unary; this method does not wait for the LogoutResponse, so code after it runs before the
      // reply arrives.
      asyncUnaryCall(
          getChannel().newCall(METHOD_LOGOUT, getCallOptions()), request, responseObserver);
    }

    public void getLocalConfig(GetLocalConfigRequest request,
        StreamObserver<LocalConfig> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_GET_LOCAL_CONFIG, getCallOptions()), request, responseObserver);
    }

    public void updateLocalConfig(UpdateLocalConfigRequest request,
        StreamObserver<UpdateLocalConfigResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_UPDATE_LOCAL_CONFIG, getCallOptions()), request, responseObserver);
    }

    public void addSite(AddSiteRequest request,
        StreamObserver<AddSiteResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_ADD_SITE, getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * :Site RPC
     * </pre>
     */
    public void getSites(GetSitesRequest request,
        StreamObserver<Site> responseObserver) {
      // Server streaming: Site messages arrive through onNext one at a time, until onCompleted or
      // onError.
      asyncServerStreamingCall(
          getChannel().newCall(METHOD_GET_SITES, getCallOptions()), request, responseObserver);
    }

    public void monitorSite(MonitorSiteRequest request,
        StreamObserver<MonitorSiteResponse> responseObserver) {
      // Unary, with the same flow as login: one response, then completion.
      asyncUnaryCall(
          getChannel().newCall(METHOD_MONITOR_SITE, getCallOptions()), request, responseObserver);
    }

    public void removeSite(RemoveSiteRequest request,
        StreamObserver<RemoveSiteResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_REMOVE_SITE, getCallOptions()), request, responseObserver);
    }

    public void updateSite(UpdateSiteRequest request,
        StreamObserver<UpdateSiteResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_UPDATE_SITE, getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Device RPCs
     * </pre>
     */
    public void addDevice(AddDeviceRequest request,
        StreamObserver<AddDeviceResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_ADD_DEVICE, getCallOptions()), request, responseObserver);
    }

    public void discover(DiscoverRequest request,
        StreamObserver<Device> responseObserver) {
      // Device messages for a discovery request arrive through onNext; getDevices below uses the
      // same observer type, so one observer class can serve both calls.
      asyncServerStreamingCall(
          getChannel().newCall(METHOD_DISCOVER, getCallOptions()), request, responseObserver);
    }

    public void getDevices(GetDevicesRequest request,
        StreamObserver<Device> responseObserver) {
      // Server streaming; each invocation opens its own stream, so two getDevices calls in flight
      // deliver to their own observers.
      asyncServerStreamingCall(
          getChannel().newCall(METHOD_GET_DEVICES, getCallOptions()), request, responseObserver);
    }

    public void getSearchProtocols(GetSearchProtocolsRequest request,
        StreamObserver<SearchProtocol> responseObserver) {
      asyncServerStreamingCall(
          getChannel().newCall(METHOD_GET_SEARCH_PROTOCOLS, getCallOptions()), request, responseObserver);
    }

    public void removeDevice(RemoveDeviceRequest request,
        StreamObserver<RemoveDeviceResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_REMOVE_DEVICE, getCallOptions()), request, responseObserver);
    }

    public void updateDevice(UpdateDeviceRequest request,
        StreamObserver<UpdateDeviceResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_UPDATE_DEVICE, getCallOptions()), request, responseObserver);
    }

    public void getDeviceCredentials(GetDeviceCredentialsRequest request,
        StreamObserver<GetDeviceCredentialsResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_GET_DEVICE_CREDENTIALS, getCallOptions()), request, responseObserver);
    }

    public void applyDeviceCredentialsToSite(ApplyDeviceCredentialsToSiteRequest request,
        StreamObserver<ApplyDeviceCredentialsToSiteResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_APPLY_DEVICE_CREDENTIALS_TO_SITE, getCallOptions()), request, responseObserver);
    }

    public void getSnapshot(GetSnapshotRequest request,
        StreamObserver<GetSnapshotResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_GET_SNAPSHOT, getCallOptions()), request, responseObserver);
    }

    public void updateDataSource(UpdateDataSourceRequest request,
        StreamObserver<UpdateDataSourceResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_UPDATE_DATA_SOURCE, getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * ConfigManager
     * </pre>
     */
    public void getConfig(GetConfigRequest request,
        StreamObserver<ConfigSetting> responseObserver) {
      // Each ConfigSetting arrives in its own onNext call.
      asyncServerStreamingCall(
          getChannel().newCall(METHOD_GET_CONFIG, getCallOptions()), request, responseObserver);
    }

    public StreamObserver<SetConfigRequest> setConfig(
        StreamObserver<SetConfigResponse> responseObserver) {
      // The call starts before this returns. The caller sends SetConfigRequest messages through
      // the returned observer and ends with onCompleted, or calls onError to cancel, while
      // SetConfigResponse messages arrive on responseObserver independently of what has been sent.
      return asyncBidiStreamingCall(
          getChannel().newCall(METHOD_SET_CONFIG, getCallOptions()), responseObserver);
    }

    /**
     * <pre>
     * Report Services
     * </pre>
     */
    public void getReportSchemas(GetReportSchemasRequest request,
        StreamObserver<ReportSchema> responseObserver) {
      asyncServerStreamingCall(
          getChannel().newCall(METHOD_GET_REPORT_SCHEMAS, getCallOptions()), request, responseObserver);
    }

    public void generateReport(GenerateReportRequest request,
        StreamObserver<GenerateReportResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_GENERATE_REPORT, getCallOptions()), request, responseObserver);
    }

    public void addReportTemplate(AddReportTemplateRequest request,
        StreamObserver<AddReportTemplateResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_ADD_REPORT_TEMPLATE, getCallOptions()), request, responseObserver);
    }

    public void getReportTemplates(GetReportTemplatesRequest request,
        StreamObserver<ReportTemplate> responseObserver) {
      // Server streaming of ReportTemplate messages to responseObserver.
      asyncServerStreamingCall(
          getChannel().newCall(METHOD_GET_REPORT_TEMPLATES, getCallOptions()), request, responseObserver);
    }

    public void removeReportTemplate(RemoveReportTemplateRequest request,
        StreamObserver<RemoveReportTemplateResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_REMOVE_REPORT_TEMPLATE, getCallOptions()), request, responseObserver);
    }

    public void updateReportTemplate(UpdateReportTemplateRequest request,
        StreamObserver<UpdateReportTemplateResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_UPDATE_REPORT_TEMPLATE, getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * File Service - Upload
     * </pre>
     */
    public StreamObserver<AddFileRequest> addFile(
        StreamObserver<AddFileResponse> responseObserver) {
      // Client streaming: each AddFileRequest goes out through the returned observer's onNext. The
      // single AddFileResponse arrives on responseObserver only after the server replies, and a
      // server that waits for the end of input needs the caller's onCompleted first.
      return asyncClientStreamingCall(
          getChannel().newCall(METHOD_ADD_FILE, getCallOptions()), responseObserver);
    }

    public void getFile(GetFileRequest request,
        StreamObserver<GetFileResponse> responseObserver) {
      // Server streaming: GetFileResponse messages arrive in the order the server sent them.
      asyncServerStreamingCall(
          getChannel().newCall(METHOD_GET_FILE, getCallOptions()), request, responseObserver);
    }

    public void getFileInfo(GetFileInfoRequest request,
        StreamObserver<FileInfo> responseObserver) {
      asyncServerStreamingCall(
          getChannel().newCall(METHOD_GET_FILE_INFO, getCallOptions()), request, responseObserver);
    }

    public void removeFile(RemoveFileRequest request,
        StreamObserver<RemoveFileResponse> responseObserver) {
      // Unary; the RemoveFileResponse arrives once, followed by onCompleted.
      asyncUnaryCall(
          getChannel().newCall(METHOD_REMOVE_FILE, getCallOptions()), request, responseObserver);
    }
  }

  /**
   * Blocking client stub: unary methods return the response and server-streaming methods return an
   * Iterator. A non-OK status is reported by a StatusRuntimeException, which the Iterator throws
   * from hasNext or next.
   */
  public static final class MeldavikToolsServiceBlockingStub extends AbstractStub<MeldavikToolsServiceBlockingStub> {
    private MeldavikToolsServiceBlockingStub(io.grpc.Channel channel) {
      super(channel);
    }

    private MeldavikToolsServiceBlockingStub(io.grpc.Channel channel,
        CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected MeldavikToolsServiceBlockingStub build(io.grpc.Channel channel,
        CallOptions callOptions) {
      // AbstractStub's with... methods call this to copy the stub with new CallOptions, such as a
      // deadline.
      return new MeldavikToolsServiceBlockingStub(channel, callOptions);
    }

    public java.util.Iterator<Change> changeStream(
        ChangeStreamRequest request) {
      // The returned Iterator blocks in hasNext until the next Change arrives or the stream ends;
      // a failure status is thrown as StatusRuntimeException from hasNext or next, not from this
      // method.
      return blockingServerStreamingCall(
          getChannel(), METHOD_CHANGE_STREAM, getCallOptions(), request);
    }

    /**
     * <pre>
     * User Service RPCs
     * </pre>
     */
    public LoginResponse login(LoginRequest request) {
      // Blocks until the single LoginResponse arrives, and throws StatusRuntimeException on an
      // error status; a deadline set with withDeadlineAfter bounds the wait.
      return blockingUnaryCall(
          getChannel(), METHOD_LOGIN, getCallOptions(), request);
    }

    public LogoutResponse logout(LogoutRequest request) {
      // Same blocking unary pattern as login.
      return blockingUnaryCall(
          getChannel(), METHOD_LOGOUT, getCallOptions(), request);
    }

    public LocalConfig getLocalConfig(GetLocalConfigRequest request) {
      // Blocking unary call; it returns the LocalConfig message itself.
      return blockingUnaryCall(
          getChannel(), METHOD_GET_LOCAL_CONFIG, getCallOptions(), request);
    }

    public UpdateLocalConfigResponse updateLocalConfig(UpdateLocalConfigRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_UPDATE_LOCAL_CONFIG, getCallOptions(), request);
    }

    public AddSiteResponse addSite(AddSiteRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_ADD_SITE, getCallOptions(), request);
    }

    /**
     * <pre>
     * :Site RPC
     * </pre>
     */
    public java.util.Iterator<Site> getSites(
        GetSitesRequest request) {
      // Iterator over the Site stream; iteration ends when the server calls onCompleted.
      return blockingServerStreamingCall(
          getChannel(), METHOD_GET_SITES, getCallOptions(), request);
    }

    public MonitorSiteResponse monitorSite(MonitorSiteRequest request) {
      // Returns only after the server has finished the MonitorSite call with its single response.
      return blockingUnaryCall(
          getChannel(), METHOD_MONITOR_SITE, getCallOptions(), request);
    }

    public RemoveSiteResponse removeSite(RemoveSiteRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_REMOVE_SITE, getCallOptions(), request);
    }

    public UpdateSiteResponse updateSite(UpdateSiteRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_UPDATE_SITE, getCallOptions(), request);
    }

    /**
     * <pre>
     * Device RPCs
     * </pre>
     */
    public AddDeviceResponse addDevice(AddDeviceRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_ADD_DEVICE, getCallOptions(), request);
    }

    public java.util.Iterator<Device> discover(
        DiscoverRequest request) {
      // Iterator over the discovered Device messages, in arrival order.
      return blockingServerStreamingCall(
          getChannel(), METHOD_DISCOVER, getCallOptions(), request);
    }

    public java.util.Iterator<Device> getDevices(
        GetDevicesRequest request) {
      // Iterator over the Device messages from GetDevices, separate from any discover iterator.
      return blockingServerStreamingCall(
          getChannel(), METHOD_GET_DEVICES, getCallOptions(), request);
    }

    public java.util.Iterator<SearchProtocol> getSearchProtocols(
        GetSearchProtocolsRequest request) {
      return blockingServerStreamingCall(
          getChannel(), METHOD_GET_SEARCH_PROTOCOLS, getCallOptions(), request);
    }

    public RemoveDeviceResponse removeDevice(RemoveDeviceRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_REMOVE_DEVICE, getCallOptions(), request);
    }

    public UpdateDeviceResponse updateDevice(UpdateDeviceRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_UPDATE_DEVICE, getCallOptions(), request);
    }

    public GetDeviceCredentialsResponse getDeviceCredentials(GetDeviceCredentialsRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_GET_DEVICE_CREDENTIALS, getCallOptions(), request);
    }

    public ApplyDeviceCredentialsToSiteResponse applyDeviceCredentialsToSite(ApplyDeviceCredentialsToSiteRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_APPLY_DEVICE_CREDENTIALS_TO_SITE, getCallOptions(), request);
    }

    public GetSnapshotResponse getSnapshot(GetSnapshotRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_GET_SNAPSHOT, getCallOptions(), request);
    }

    public UpdateDataSourceResponse updateDataSource(UpdateDataSourceRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_UPDATE_DATA_SOURCE, getCallOptions(), request);
    }

    /**
     * <pre>
     * ConfigManager
     * </pre>
     */
    public java.util.Iterator<ConfigSetting> getConfig(
        GetConfigRequest request) {
      // Iterator over ConfigSetting messages. SetConfig has no blocking counterpart, because the
      // caller would have to send while reading.
      return blockingServerStreamingCall(
          getChannel(), METHOD_GET_CONFIG, getCallOptions(), request);
    }

    /**
     * <pre>
     * Report Services
     * </pre>
     */
    public java.util.Iterator<ReportSchema> getReportSchemas(
        GetReportSchemasRequest request) {
      return blockingServerStreamingCall(
          getChannel(), METHOD_GET_REPORT_SCHEMAS, getCallOptions(), request);
    }

    public GenerateReportResponse generateReport(GenerateReportRequest request) {
      // Blocks the calling thread for as long as the server takes to answer; a deadline from
      // withDeadlineAfter bounds the wait.
      return blockingUnaryCall(
          getChannel(), METHOD_GENERATE_REPORT, getCallOptions(), request);
    }

    public AddReportTemplateResponse addReportTemplate(AddReportTemplateRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_ADD_REPORT_TEMPLATE, getCallOptions(), request);
    }

    public java.util.Iterator<ReportTemplate> getReportTemplates(
        GetReportTemplatesRequest request) {
      // Iterator over ReportTemplate messages, in arrival order.
      return blockingServerStreamingCall(
          getChannel(), METHOD_GET_REPORT_TEMPLATES, getCallOptions(), request);
    }

    public RemoveReportTemplateResponse removeReportTemplate(RemoveReportTemplateRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_REMOVE_REPORT_TEMPLATE, getCallOptions(), request);
    }

    public UpdateReportTemplateResponse updateReportTemplate(UpdateReportTemplateRequest request) {
      return blockingUnaryCall(
          getChannel(), METHOD_UPDATE_REPORT_TEMPLATE, getCallOptions(), request);
    }

    public java.util.Iterator<GetFileResponse> getFile(
        GetFileRequest request) {
      // Iterator over GetFileResponse messages, in the order they were sent.
      return blockingServerStreamingCall(
          getChannel(), METHOD_GET_FILE, getCallOptions(), request);
    }

    public java.util.Iterator<FileInfo> getFileInfo(
        GetFileInfoRequest request) {
      return blockingServerStreamingCall(
          getChannel(), METHOD_GET_FILE_INFO, getCallOptions(), request);
    }

    public RemoveFileResponse removeFile(RemoveFileRequest request) {
      // Last blocking method; like the others, it throws StatusRuntimeException on a non-OK
      // status.
      return blockingUnaryCall(
          getChannel(), METHOD_REMOVE_FILE, getCallOptions(), request);
    }
  }

  /**
   * Future stub for the twenty unary RPCs only: each method starts the call and returns a
   * ListenableFuture that completes with the response or fails with the call's status.
   */
  public static final class MeldavikToolsServiceFutureStub extends AbstractStub<MeldavikToolsServiceFutureStub> {
    private MeldavikToolsServiceFutureStub(io.grpc.Channel channel) {
      super(channel);
    }

    private MeldavikToolsServiceFutureStub(io.grpc.Channel channel,
        CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected MeldavikToolsServiceFutureStub build(io.grpc.Channel channel,
        CallOptions callOptions) {
      // AbstractStub's with... methods call this to copy the stub with changed CallOptions.
      return new MeldavikToolsServiceFutureStub(channel, callOptions);
    }

    /**
     * <pre>
     * User Service RPCs
     * </pre>
     */
    public ListenableFuture<LoginResponse> login(
        LoginRequest request) {
      // The returned future completes with the LoginResponse. get() wraps a failure status in an
      // ExecutionException whose cause is a StatusRuntimeException, and cancelling the future
      // cancels the RPC.
      return futureUnaryCall(
          getChannel().newCall(METHOD_LOGIN, getCallOptions()), request);
    }

    public ListenableFuture<LogoutResponse> logout(
        LogoutRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_LOGOUT, getCallOptions()), request);
    }

    public ListenableFuture<LocalConfig> getLocalConfig(
        GetLocalConfigRequest request) {
      // The future completes with the LocalConfig message itself.
      return futureUnaryCall(
          getChannel().newCall(METHOD_GET_LOCAL_CONFIG, getCallOptions()), request);
    }

    public ListenableFuture<UpdateLocalConfigResponse> updateLocalConfig(
        UpdateLocalConfigRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_UPDATE_LOCAL_CONFIG, getCallOptions()), request);
    }

    public ListenableFuture<AddSiteResponse> addSite(
        AddSiteRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_ADD_SITE, getCallOptions()), request);
    }

    public ListenableFuture<MonitorSiteResponse> monitorSite(
        MonitorSiteRequest request) {
      // Same future pattern; MonitorSite is unary, so it is offered here too.
      return futureUnaryCall(
          getChannel().newCall(METHOD_MONITOR_SITE, getCallOptions()), request);
    }

    public ListenableFuture<RemoveSiteResponse> removeSite(
        RemoveSiteRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_REMOVE_SITE, getCallOptions()), request);
    }

    public ListenableFuture<UpdateSiteResponse> updateSite(
        UpdateSiteRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_UPDATE_SITE, getCallOptions()), request);
    }

    /**
     * <pre>
     * Device RPCs
     * </pre>
     */
    public ListenableFuture<AddDeviceResponse> addDevice(
        AddDeviceRequest request) {
      // Discover, GetDevices and GetSearchProtocols stream their results, so they are absent from
      // this stub, since a future holds only one value.
      return futureUnaryCall(
          getChannel().newCall(METHOD_ADD_DEVICE, getCallOptions()), request);
    }

    public ListenableFuture<RemoveDeviceResponse> removeDevice(
        RemoveDeviceRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_REMOVE_DEVICE, getCallOptions()), request);
    }

    public ListenableFuture<UpdateDeviceResponse> updateDevice(
        UpdateDeviceRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_UPDATE_DEVICE, getCallOptions()), request);
    }

    public ListenableFuture<GetDeviceCredentialsResponse> getDeviceCredentials(
        GetDeviceCredentialsRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_GET_DEVICE_CREDENTIALS, getCallOptions()), request);
    }

    public ListenableFuture<ApplyDeviceCredentialsToSiteResponse> applyDeviceCredentialsToSite(
        ApplyDeviceCredentialsToSiteRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_APPLY_DEVICE_CREDENTIALS_TO_SITE, getCallOptions()), request);
    }

    public ListenableFuture<GetSnapshotResponse> getSnapshot(
        GetSnapshotRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_GET_SNAPSHOT, getCallOptions()), request);
    }

    public ListenableFuture<UpdateDataSourceResponse> updateDataSource(
        UpdateDataSourceRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_UPDATE_DATA_SOURCE, getCallOptions()), request);
    }

    /**
     * <pre>
     * Report Services
     * </pre>
     */
    public ListenableFuture<GenerateReportResponse> generateReport(
        GenerateReportRequest request) {
      // Listeners added to the future run when the report response or a failure arrives; the
      // caller's thread is not held.
      return futureUnaryCall(
          getChannel().newCall(METHOD_GENERATE_REPORT, getCallOptions()), request);
    }

    public ListenableFuture<AddReportTemplateResponse> addReportTemplate(
        AddReportTemplateRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_ADD_REPORT_TEMPLATE, getCallOptions()), request);
    }

    public ListenableFuture<RemoveReportTemplateResponse> removeReportTemplate(
        RemoveReportTemplateRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_REMOVE_REPORT_TEMPLATE, getCallOptions()), request);
    }

    public ListenableFuture<UpdateReportTemplateResponse> updateReportTemplate(
        UpdateReportTemplateRequest request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_UPDATE_REPORT_TEMPLATE, getCallOptions()), request);
    }

    public ListenableFuture<RemoveFileResponse> removeFile(
        RemoveFileRequest request) {
      // The only file RPC offered here; AddFile, GetFile and GetFileInfo stream, so this stub does
      // not have them.
      return futureUnaryCall(
          getChannel().newCall(METHOD_REMOVE_FILE, getCallOptions()), request);
    }
  }

  /**
   * Method ids choose the handler in MethodHandlers.invoke. Ids 0 to 29 are the RPCs that take a
   * single request and are handled by the invoke overload that takes that request. SetConfig and
   * AddFile get 30 and 31 and are handled by the overload that returns a request observer. Each
   * value must be distinct, because they are switch labels.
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
  private static final int METHODID_ADD_DEVICE = 10;
  private static final int METHODID_DISCOVER = 11;
  private static final int METHODID_GET_DEVICES = 12;
  private static final int METHODID_GET_SEARCH_PROTOCOLS = 13;
  private static final int METHODID_REMOVE_DEVICE = 14;
  private static final int METHODID_UPDATE_DEVICE = 15;
  private static final int METHODID_GET_DEVICE_CREDENTIALS = 16;
  private static final int METHODID_APPLY_DEVICE_CREDENTIALS_TO_SITE = 17;
  private static final int METHODID_GET_SNAPSHOT = 18;
  private static final int METHODID_UPDATE_DATA_SOURCE = 19;
  private static final int METHODID_GET_CONFIG = 20;
  private static final int METHODID_GET_REPORT_SCHEMAS = 21;
  private static final int METHODID_GENERATE_REPORT = 22;
  private static final int METHODID_ADD_REPORT_TEMPLATE = 23;
  private static final int METHODID_GET_REPORT_TEMPLATES = 24;
  private static final int METHODID_REMOVE_REPORT_TEMPLATE = 25;
  private static final int METHODID_UPDATE_REPORT_TEMPLATE = 26;
  /**
   * GetFile gets 27 while AddFile, declared before it, gets 31, because the ids group RPCs by the
   * invoke overload that handles them rather than by declaration order.
   */
  private static final int METHODID_GET_FILE = 27;
  private static final int METHODID_GET_FILE_INFO = 28;
  private static final int METHODID_REMOVE_FILE = 29;
  /**
   * Example: bindService passes 30 to asyncBidiStreamingCall, which calls the observer-returning
   * invoke, whose switch matches 30 and calls setConfig.
   */
  private static final int METHODID_SET_CONFIG = 30;
  /**
   * Highest id; a new RPC would take the next free value and a case in the invoke overload that
   * matches its call kind.
   */
  private static final int METHODID_ADD_FILE = 31;

  /**
   * One adapter class serves every call kind. bindService passes it to the ServerCalls factory
   * that matches the RPC's type, and the library then calls the matching invoke overload. The id
   * fixes which MeldavikToolsServiceImplBase method receives the call.
   */
  private static class MethodHandlers<Req, Resp> implements
      UnaryMethod<Req, Resp>,
      ServerStreamingMethod<Req, Resp>,
      ClientStreamingMethod<Req, Resp>,
      BidiStreamingMethod<Req, Resp> {
    /**
     * The implementation that every call is forwarded to. bindService gives the same instance to
     * all thirty-two handlers, so any state in the subclass is shared across RPCs and concurrent
     * calls.
     */
    private final MeldavikToolsServiceImplBase serviceImpl;
    /**
     * Fixed for each handler; it chooses the switch case in both invoke methods.
     */
    private final int methodId;

    /**
     * Both values are set once and never change, so a handler always forwards to the same method.
     */
    public MethodHandlers(MeldavikToolsServiceImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    /**
     * Serves both UnaryMethod and ServerStreamingMethod, whose invoke signatures are the same. The
     * casts are unchecked but hold as long as bindService paired this id with the descriptor of
     * the same types; for example, id 6 casts to GetSitesRequest and StreamObserver<Site> and
     * calls getSites.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, StreamObserver<Resp> responseObserver) {
      // The response observer cast is erased at runtime, so only the request cast can detect a
      // mismatch.
      switch (methodId) {
        case METHODID_CHANGE_STREAM:
          serviceImpl.changeStream((ChangeStreamRequest) request,
              (StreamObserver<Change>) responseObserver);
          break;
        case METHODID_LOGIN:
          serviceImpl.login((LoginRequest) request,
              (StreamObserver<LoginResponse>) responseObserver);
          break;
        case METHODID_LOGOUT:
          serviceImpl.logout((LogoutRequest) request,
              (StreamObserver<LogoutResponse>) responseObserver);
          break;
        case METHODID_GET_LOCAL_CONFIG:
          serviceImpl.getLocalConfig((GetLocalConfigRequest) request,
              (StreamObserver<LocalConfig>) responseObserver);
          break;
        case METHODID_UPDATE_LOCAL_CONFIG:
          serviceImpl.updateLocalConfig((UpdateLocalConfigRequest) request,
              (StreamObserver<UpdateLocalConfigResponse>) responseObserver);
          break;
        case METHODID_ADD_SITE:
          serviceImpl.addSite((AddSiteRequest) request,
              (StreamObserver<AddSiteResponse>) responseObserver);
          break;
        case METHODID_GET_SITES:
          serviceImpl.getSites((GetSitesRequest) request,
              (StreamObserver<Site>) responseObserver);
          break;
        case METHODID_MONITOR_SITE:
          serviceImpl.monitorSite((MonitorSiteRequest) request,
              (StreamObserver<MonitorSiteResponse>) responseObserver);
          break;
        case METHODID_REMOVE_SITE:
          serviceImpl.removeSite((RemoveSiteRequest) request,
              (StreamObserver<RemoveSiteResponse>) responseObserver);
          break;
        case METHODID_UPDATE_SITE:
          serviceImpl.updateSite((UpdateSiteRequest) request,
              (StreamObserver<UpdateSiteResponse>) responseObserver);
          break;
        case METHODID_ADD_DEVICE:
          serviceImpl.addDevice((AddDeviceRequest) request,
              (StreamObserver<AddDeviceResponse>) responseObserver);
          break;
        // DISCOVER and GET_DEVICES both cast to StreamObserver<Device>, so only the id decides
        // which handler runs.
        case METHODID_DISCOVER:
          serviceImpl.discover((DiscoverRequest) request,
              (StreamObserver<Device>) responseObserver);
          break;
        case METHODID_GET_DEVICES:
          serviceImpl.getDevices((GetDevicesRequest) request,
              (StreamObserver<Device>) responseObserver);
          break;
        case METHODID_GET_SEARCH_PROTOCOLS:
          serviceImpl.getSearchProtocols((GetSearchProtocolsRequest) request,
              (StreamObserver<SearchProtocol>) responseObserver);
          break;
        case METHODID_REMOVE_DEVICE:
          serviceImpl.removeDevice((RemoveDeviceRequest) request,
              (StreamObserver<RemoveDeviceResponse>) responseObserver);
          break;
        case METHODID_UPDATE_DEVICE:
          serviceImpl.updateDevice((UpdateDeviceRequest) request,
              (StreamObserver<UpdateDeviceResponse>) responseObserver);
          break;
        case METHODID_GET_DEVICE_CREDENTIALS:
          serviceImpl.getDeviceCredentials((GetDeviceCredentialsRequest) request,
              (StreamObserver<GetDeviceCredentialsResponse>) responseObserver);
          break;
        case METHODID_APPLY_DEVICE_CREDENTIALS_TO_SITE:
          serviceImpl.applyDeviceCredentialsToSite((ApplyDeviceCredentialsToSiteRequest) request,
              (StreamObserver<ApplyDeviceCredentialsToSiteResponse>) responseObserver);
          break;
        case METHODID_GET_SNAPSHOT:
          serviceImpl.getSnapshot((GetSnapshotRequest) request,
              (StreamObserver<GetSnapshotResponse>) responseObserver);
          break;
        case METHODID_UPDATE_DATA_SOURCE:
          serviceImpl.updateDataSource((UpdateDataSourceRequest) request,
              (StreamObserver<UpdateDataSourceResponse>) responseObserver);
          break;
        // GetConfig arrives here with its single request; SetConfig, the other configuration RPC,
        // is dispatched by the second invoke overload.
        case METHODID_GET_CONFIG:
          serviceImpl.getConfig((GetConfigRequest) request,
              (StreamObserver<ConfigSetting>) responseObserver);
          break;
        case METHODID_GET_REPORT_SCHEMAS:
          serviceImpl.getReportSchemas((GetReportSchemasRequest) request,
              (StreamObserver<ReportSchema>) responseObserver);
          break;
        case METHODID_GENERATE_REPORT:
          serviceImpl.generateReport((GenerateReportRequest) request,
              (StreamObserver<GenerateReportResponse>) responseObserver);
          break;
        case METHODID_ADD_REPORT_TEMPLATE:
          serviceImpl.addReportTemplate((AddReportTemplateRequest) request,
              (StreamObserver<AddReportTemplateResponse>) responseObserver);
          break;
        case METHODID_GET_REPORT_TEMPLATES:
          serviceImpl.getReportTemplates((GetReportTemplatesRequest) request,
              (StreamObserver<ReportTemplate>) responseObserver);
          break;
        case METHODID_REMOVE_REPORT_TEMPLATE:
          serviceImpl.removeReportTemplate((RemoveReportTemplateRequest) request,
              (StreamObserver<RemoveReportTemplateResponse>) responseObserver);
          break;
        case METHODID_UPDATE_REPORT_TEMPLATE:
          serviceImpl.updateReportTemplate((UpdateReportTemplateRequest) request,
              (StreamObserver<UpdateReportTemplateResponse>) responseObserver);
          break;
        case METHODID_GET_FILE:
          serviceImpl.getFile((GetFileRequest) request,
              (StreamObserver<GetFileResponse>) responseObserver);
          break;
        case METHODID_GET_FILE_INFO:
          serviceImpl.getFileInfo((GetFileInfoRequest) request,
              (StreamObserver<FileInfo>) responseObserver);
          break;
        case METHODID_REMOVE_FILE:
          serviceImpl.removeFile((RemoveFileRequest) request,
              (StreamObserver<RemoveFileResponse>) responseObserver);
          break;
        // Reached by ids 30 and 31 or by any unlisted id, which happens only if bindService paired
        // such an id with a single-request factory.
        default:
          throw new AssertionError();
      }
    }

    /**
     * Serves ClientStreamingMethod and BidiStreamingMethod: the library calls it once when the
     * call starts and passes each later client message to the returned observer.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public StreamObserver<Req> invoke(StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_SET_CONFIG:
          // The handler's StreamObserver<SetConfigRequest> is cast to StreamObserver<Req>; for
          // this id Req is SetConfigRequest, as bindService fixes.
          return (StreamObserver<Req>) serviceImpl.setConfig(
              (StreamObserver<SetConfigResponse>) responseObserver);
        case METHODID_ADD_FILE:
          return (StreamObserver<Req>) serviceImpl.addFile(
              (StreamObserver<AddFileResponse>) responseObserver);
        default:
          // Any of the single-request ids 0 to 29 ends up here if it is bound with a
          // streaming-request factory.
          throw new AssertionError();
      }
    }
  }

  /**
   * Builds a new ServiceDescriptor on each call, listing all thirty-two descriptors in declaration
   * order. bindService uses it as the reference its bound methods are checked against, and the
   * ServiceDescriptor constructor rejects duplicate method names.
   */
  public static ServiceDescriptor getServiceDescriptor() {
    return new ServiceDescriptor(SERVICE_NAME,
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
        METHOD_ADD_DEVICE,
        METHOD_DISCOVER,
        METHOD_GET_DEVICES,
        METHOD_GET_SEARCH_PROTOCOLS,
        METHOD_REMOVE_DEVICE,
        METHOD_UPDATE_DEVICE,
        METHOD_GET_DEVICE_CREDENTIALS,
        METHOD_APPLY_DEVICE_CREDENTIALS_TO_SITE,
        METHOD_GET_SNAPSHOT,
        METHOD_UPDATE_DATA_SOURCE,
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
        METHOD_REMOVE_FILE);
  }

}
