package com.meldavik.vms.pelcotools.api;

import com.meldavik.vms.pelcotools.grpc.Change;

import io.grpc.stub.StreamObserver;

import java.util.Map;

/**
 * The open change streams keyed by auth token.
 */
public interface ChangeStreamRegistryManager {

    void add(String authToken, StreamObserver<Change> responseObserver);

    void remove(String authToken);

    Map<String, StreamObserver<Change>> getContents();

    void changeAuthToken(String oldToken, String newToken);
}
