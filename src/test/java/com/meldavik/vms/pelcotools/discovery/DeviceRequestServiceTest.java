package com.meldavik.vms.pelcotools.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.meldavik.vms.discovery.api.DeviceDiscoveryPlugin;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.db.types.DeviceDbObject;
import com.meldavik.vms.pelcotools.grpc.Device;
import com.meldavik.vms.pelcotools.grpc.DiscoverRequest;

import io.grpc.stub.StreamObserver;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Discover: a request that names no search protocol searches nothing and ends at once; a search
 * whose plugin throws still ends.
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

    @Test
    void multicastDiscoveryEndsWhenAPluginThrows() {
        DataStoreManager store = (DataStoreManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { DataStoreManager.class }, (proxy, method, args) -> List.of());
        DeviceDiscoveryPlugin plugin = (DeviceDiscoveryPlugin) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { DeviceDiscoveryPlugin.class }, (proxy, method, args) -> {
                    throw new IllegalStateException("no network");
                });
        List<String> ends = new ArrayList<>();
        DeviceDiscoveryProcessor processor = new DeviceDiscoveryProcessor(List.of(plugin), store, null, 1, 100,
                new DiscoveryResultsHandler() {
                    @Override
                    public void onNewDeviceAdded(DeviceDbObject device) {
                    }

                    @Override
                    public void onComplete() {
                        ends.add("completed");
                    }
                });
        assertTimeoutPreemptively(Duration.ofSeconds(5), processor::runMulticastDiscovery);
        assertEquals(List.of("completed"), ends);
    }
}
