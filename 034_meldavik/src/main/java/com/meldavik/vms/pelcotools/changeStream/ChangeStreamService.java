/*
 * Passes subscribe, unsubscribe and token-change requests straight to the shared registry
 * singleton. It does not use any registry that was set on the listener through setRegistry.
 */
package com.meldavik.vms.pelcotools.changeStream;

import com.meldavik.vms.pelcotools.api.ChangeStreamRequestManager;
import com.meldavik.vms.pelcotools.grpc.Change;

import io.grpc.stub.StreamObserver;

import org.osgi.service.component.annotations.Component;

@Component(immediate = true)
public class ChangeStreamService implements ChangeStreamRequestManager {

    @Override
    public void subscribe(String authToken, StreamObserver<Change> responseObserver) {
        // Subscribing again with the same token replaces the stream that was registered before.
        ChangeStreamRegistry.registry.add(authToken, responseObserver);
    }

    @Override
    public void unSubscribe(String authToken) {
        ChangeStreamRegistry.registry.remove(authToken);
    }

    @Override
    public void changeAuthToken(String oldToken, String newToken) {
        ChangeStreamRegistry.registry.changeAuthToken(oldToken, newToken);
    }

}
