package com.meldavik.vms.pelcotools.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meldavik.vms.pelcotools.grpc.Device;
import com.meldavik.vms.pelcotools.grpc.DiscoverRequest;

import io.grpc.stub.StreamObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Discover: a request that names no search protocol searches nothing and ends at once.
 */
class DeviceRequestServiceTest {

    @Test
    void discoverWithoutProtocolsCompletes() {
        DeviceRequestService service = new DeviceRequestService(null, Set.of(), Set.of(), null, null, null, null,
                null, null, null, null);
        List<Object> ends = new ArrayList<>();
        service.discoverRequest(DiscoverRequest.getDefaultInstance(), new StreamObserver<Device>() {
            @Override
            public void onNext(Device value) {
                ends.add(value);
            }

            @Override
            public void onError(Throwable t) {
                ends.add(t);
            }

            @Override
            public void onCompleted() {
                ends.add("completed");
            }
        });
        assertEquals(List.of("completed"), ends);
    }
}
