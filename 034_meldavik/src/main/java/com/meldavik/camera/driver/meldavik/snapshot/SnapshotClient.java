package com.meldavik.camera.driver.meldavik.snapshot;

import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.meldavik.util.MeldavikCapabilities;
import com.meldavik.camera.driver.meldavik.util.SoapService;
import com.meldavik.camera.driver.util.SnapshotUtil;
import com.meldavik.schemas.service.streamdiscovery._1.ConnectionURL;
import com.meldavik.schemas.service.streamdiscovery._1.StreamQuery;
import com.meldavik.schemas.service.streamdiscovery._1.StreamQueryResponse;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.NetworkUtil;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Optional;

import javax.ws.rs.client.Client;

/**
 * Takes a JPEG snapshot of a Meldavik camera from the JPEG-over-HTTP video connection its StreamDiscovery service
 * reports (a UDI camera's StreamDiscovery service is found by the fallback control URL).
 */
public class SnapshotClient {
    private final Host host;
    private final MeldavikCapabilities capabilities;
    private final Optional<Credentials> credentials;
    private final String modelName;
    private final boolean isUdi;
    private final Client jaxRsClient;

    public SnapshotClient(Host host, MeldavikCapabilities capabilities, Optional<Credentials> credentials, String modelName,
                          boolean isUdi, Client jaxRsClient) {
        this.host = host;
        this.capabilities = capabilities;
        this.credentials = credentials;
        this.modelName = modelName;
        this.isUdi = isUdi;
        this.jaxRsClient = jaxRsClient;
    }

    public ByteBuffer getSnapshot() {
        return SnapshotUtil.getSnapshot(findJpegUri().orElseThrow(() -> new UnsupportedOperationException(
                "Camera " + modelName + " at " + host + " reports no JPEG stream")), credentials, jaxRsClient);
    }

    private Optional<URI> findJpegUri() {
        Optional<SoapService> streamDiscovery = isUdi
                ? Optional.of(capabilities.getService(capabilities.getFallbackUdiStreamDiscoveryControlUrl()))
                : capabilities.getServiceIfAvailable(MeldavikCapabilities.Service.STREAM_DISCOVERY);
        if (!streamDiscovery.isPresent()) {
            return Optional.empty();
        }
        StreamQueryResponse response = streamDiscovery.get().execute(new StreamQuery(), StreamQueryResponse.class);
        if (response == null || response.getConnectionList() == null) {
            return Optional.empty();
        }
        for (ConnectionURL connection : response.getConnectionList().getConnectionURL()) {
            URI uri = URI.create(connection.getAddress());
            boolean video = !connection.getStream().isEmpty() && "video".equals(connection.getStream().get(0).getType());
            if (video && uri.getScheme() != null && uri.getScheme().toLowerCase().startsWith("http")) {
                return Optional.of(NetworkUtil.replaceUriHostIfNeeded(uri, host));
            }
        }
        return Optional.empty();
    }
}
