/*
 * Declares the device-facing gRPC request handlers for discovery, adding devices, snapshots,
 * configuration, files, data sources, relay outputs, alarm inputs, access points and analytic
 * rules. Most methods take a request and a StreamObserver, and the result goes back through that
 * observer. setSettingsRequest and addFileRequest instead take only the response observer and
 * return a request observer, so the client streams SetConfigRequest or AddFileRequest messages
 * into the returned object. applyDeviceCredentialsToSite and getDeviceDrivers are plain calls that
 * use no observer.
 */
package com.meldavik.vms.pelcotools.api;

import com.meldavik.vms.pelcotools.grpc.AddDeviceRequest;
import com.meldavik.vms.pelcotools.grpc.AddDeviceResponse;
import com.meldavik.vms.pelcotools.grpc.AddFileRequest;
import com.meldavik.vms.pelcotools.grpc.AddFileResponse;
import com.meldavik.vms.pelcotools.grpc.AddGenericDeviceRequest;
import com.meldavik.vms.pelcotools.grpc.AnalyticRulesConfigRequest;
import com.meldavik.vms.pelcotools.grpc.AnalyticRulesConfigResponse;
import com.meldavik.vms.pelcotools.grpc.ConfigSetting;
import com.meldavik.vms.pelcotools.grpc.Device;
import com.meldavik.vms.pelcotools.grpc.DiscoverRequest;
import com.meldavik.vms.pelcotools.grpc.Driver;
import com.meldavik.vms.pelcotools.grpc.GetAnalyticRulesRequest;
import com.meldavik.vms.pelcotools.grpc.GetAnalyticRulesResponse;
import com.meldavik.vms.pelcotools.grpc.GetConfigRequest;
import com.meldavik.vms.pelcotools.grpc.GetFileResponse;
import com.meldavik.vms.pelcotools.grpc.GetSnapshotRequest;
import com.meldavik.vms.pelcotools.grpc.GetSnapshotResponse;
import com.meldavik.vms.pelcotools.grpc.SetConfigRequest;
import com.meldavik.vms.pelcotools.grpc.SetConfigResponse;
import com.meldavik.vms.pelcotools.grpc.TriggerRelayOutputRequest;
import com.meldavik.vms.pelcotools.grpc.TriggerRelayOutputResponse;
import com.meldavik.vms.pelcotools.grpc.UpdateAccessPointRequest;
import com.meldavik.vms.pelcotools.grpc.UpdateAccessPointResponse;
import com.meldavik.vms.pelcotools.grpc.UpdateAlarmInputRequest;
import com.meldavik.vms.pelcotools.grpc.UpdateAlarmInputResponse;
import com.meldavik.vms.pelcotools.grpc.UpdateDataSourceRequest;
import com.meldavik.vms.pelcotools.grpc.UpdateDataSourceResponse;
import com.meldavik.vms.pelcotools.grpc.UpdateDeviceRequest;
import com.meldavik.vms.pelcotools.grpc.UpdateDeviceResponse;
import com.meldavik.vms.pelcotools.grpc.UpdateRelayOutputRequest;
import com.meldavik.vms.pelcotools.grpc.UpdateRelayOutputResponse;

import io.grpc.stub.StreamObserver;

import java.util.List;

public interface DeviceRequestManager {
    /**
     * StreamObserver allows several onNext calls, so discovery can deliver each found Device as a
     * separate message before completing.
     */
    void discoverRequest(final DiscoverRequest request, final StreamObserver<Device> responseObserver);

    void addDeviceRequest(final AddDeviceRequest request, final StreamObserver<AddDeviceResponse> responseObserver);

    /**
     * Shares AddDeviceResponse with addDeviceRequest, so callers handle both ways of adding a
     * device with one response type.
     */
    void addGenericDeviceRequest(final AddGenericDeviceRequest request, final StreamObserver<AddDeviceResponse> responseObserver);

    void getSnapShotRequest(final GetSnapshotRequest request, final StreamObserver<GetSnapshotResponse> responseObserver);

    void updateDeviceRequest(UpdateDeviceRequest request, StreamObserver<UpdateDeviceResponse> responseObserver);

    void getSettingsRequest(final GetConfigRequest request, final StreamObserver<ConfigSetting> responseObserver);

    /**
     * Client-streaming: the caller sends SetConfigRequest messages into the returned observer, and
     * replies go to the observer passed in.
     */
    StreamObserver<SetConfigRequest> setSettingsRequest(final StreamObserver<SetConfigResponse> responseObserver);

    StreamObserver<AddFileRequest> addFileRequest(StreamObserver<AddFileResponse> responseObserver);

    /**
     * Takes a bare assembly id rather than a request message, and the file comes back through
     * GetFileResponse messages.
     */
    void getFileRequest(String assemblyId, StreamObserver<GetFileResponse> responseFileObserver);

    void updateDataSource(UpdateDataSourceRequest request, StreamObserver<UpdateDataSourceResponse> response);

    /**
     * Has no observer and no return value, so this signature gives the caller no result or error
     * beyond a thrown exception.
     */
    void applyDeviceCredentialsToSite(String assemblyId);

    List<Driver> getDeviceDrivers();

    void triggerRelayOutput(TriggerRelayOutputRequest triggerRequest, StreamObserver<TriggerRelayOutputResponse> responseObserver);

    void updateRelayOutput(UpdateRelayOutputRequest updateRelayOutputRequest, StreamObserver<UpdateRelayOutputResponse> responseObserver);

    void updateAlarmInput(UpdateAlarmInputRequest updateAlarmInputRequest, StreamObserver<UpdateAlarmInputResponse> responseObserver);

    void updateAccessPoint(UpdateAccessPointRequest updateAccessPointRequest, StreamObserver<UpdateAccessPointResponse> responseObserver);

    void getAnalyticRules(GetAnalyticRulesRequest request, StreamObserver<GetAnalyticRulesResponse> responseObserver);

    void saveAnalyticRules(AnalyticRulesConfigRequest request, StreamObserver<AnalyticRulesConfigResponse> responseObserver);
}
