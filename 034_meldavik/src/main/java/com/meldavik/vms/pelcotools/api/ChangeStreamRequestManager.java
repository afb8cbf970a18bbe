package com.meldavik.vms.pelcotools.api;

import com.meldavik.vms.pelcotools.grpc.Change;

import io.grpc.stub.StreamObserver;

/**
 * Keeps the open ChangeStream calls, one per auth token, that changes are pushed to.
 */
public interface ChangeStreamRequestManager {

    void subscribe(String authToken, StreamObserver<Change> responseObserver);

    void unSubscribe(String authToken);

    /**
     * Moves a subscription to the token issued when the user's credentials change.
     */
    void changeAuthToken(String oldToken, String newToken);
}
