/*
 * Holds, in its single enum instance, a concurrent map from each auth token to the gRPC observer
 * of its change stream. The subscribing service and the sending listener both use this map. Each
 * token has at most one observer; adding an existing token replaces the earlier one.
 */
package com.meldavik.vms.pelcotools.changeStream;

import com.meldavik.vms.pelcotools.api.ChangeStreamRegistryManager;
import com.meldavik.vms.pelcotools.grpc.Change;

import io.grpc.stub.StreamObserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum ChangeStreamRegistry implements ChangeStreamRegistryManager {

    registry;

    private Map<String, StreamObserver<Change>> changeStreamRegistry;

    private ChangeStreamRegistry() {
        changeStreamRegistry = new ConcurrentHashMap<>();
    }

    @Override
    public void add(String authToken, StreamObserver<Change> responseObserver) {
        changeStreamRegistry.put(authToken, responseObserver);
    }

    @Override
    public void remove(String authToken) {
        changeStreamRegistry.remove(authToken);
    }

    @Override
    public Map<String, StreamObserver<Change>> getContents() {
        // Returns the live map rather than a copy, so callers see later changes and can alter the
        // registry directly.
        return changeStreamRegistry;
    }

    @Override
    public void changeAuthToken(String oldToken, String newToken) {
        // An unknown old token changes nothing. If newToken is already present, its observer is
        // overwritten. The get, remove and put are separate steps, not one atomic move.
        StreamObserver<Change> responseObserver = changeStreamRegistry.get(oldToken);
        if (responseObserver != null) {
            changeStreamRegistry.remove(oldToken);
            changeStreamRegistry.put(newToken, responseObserver);
        }
    }

}
