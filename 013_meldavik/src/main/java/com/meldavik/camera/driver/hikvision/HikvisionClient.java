package com.meldavik.camera.driver.hikvision;

import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.camera.driver.api.exception.HttpException;
import com.meldavik.camera.driver.hikvision.ptz.PTZChannels;
import com.meldavik.camera.driver.hikvision.streaming.StreamingChannels;
import com.meldavik.camera.driver.hikvision.streaming.VideoInputChannels;
import com.meldavik.camera.driver.util.SnapshotUtil;
import com.meldavik.camera.driver.util.http.HttpClientUtil;
import com.meldavik.camera.driver.util.http.ResponseUtil;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.NetworkUtil;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.Optional;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Talks to a device over its ISAPI HTTP interface (XML documents under /ISAPI), with the shared
 * JAX-RS client of the factory (HTTP authentication and XML support registered there).
 */
public class HikvisionClient {
    private static final Logger LOG = LoggerFactory.getLogger(HikvisionClient.class);
    private static final int DEFAULT_HTTP_PORT = 80;

    private final Client client;
    private final Optional<Credentials> credentials;
    private final URI baseUri;

    public HikvisionClient(Host host, Optional<Integer> port, Optional<Credentials> credentials, Client client) {
        this.client = Objects.requireNonNull(client);
        this.credentials = credentials;
        this.baseUri = URI.create(String.format("http://%s:%d/ISAPI/", NetworkUtil.getUriSafeHost(host),
                port.orElse(DEFAULT_HTTP_PORT)));
    }

    public Client getClient() {
        return client;
    }

    public Optional<Credentials> getCredentials() {
        return credentials;
    }

    public DeviceInfo getDeviceInfo() {
        return get("System/deviceInfo", DeviceInfo.class);
    }

    public VideoInputChannels getVideoInputChannels() {
        return get("System/Video/inputs/channels", VideoInputChannels.class);
    }

    public StreamingChannels getStreamingChannels() {
        return get("Streaming/channels", StreamingChannels.class);
    }

    /**
     * A device without PTZ answers the PTZ resource with an error status; that gives an empty
     * list. A 401 is still raised.
     */
    public PTZChannels getPTZChannels() {
        try {
            return get("PTZCtrl/channels", PTZChannels.class);
        } catch (HttpException e) {
            LOG.debug("No PTZ channels at {}: {}", baseUri, e.getMessage());
            return new PTZChannels();
        }
    }

    /**
     * A JPEG of the streaming channel, scaled by the device when a resolution is given.
     */
    public ByteBuffer getSnapShot(Optional<Resolution> resolution, int videoChannelId, int streamingChannelId) {
        UriBuilder builder = UriBuilder.fromUri(baseUri).path("Streaming/channels/{id}/picture");
        resolution.ifPresent(r -> builder.queryParam("videoResolutionWidth", r.getWidth())
                .queryParam("videoResolutionHeight", r.getHeight()));
        LOG.debug("Snapshot of input {} from streaming channel {}", videoChannelId, streamingChannelId);
        return SnapshotUtil.getSnapshot(builder.build(streamingChannelId), credentials, client);
    }

    /**
     * Starts (or with all zero stops) a continuous move; speeds are -100 to 100.
     */
    public void continuousMove(int ptzChannelId, int pan, int tilt, int zoom) {
        String body = String.format("<PTZData><pan>%d</pan><tilt>%d</tilt><zoom>%d</zoom></PTZData>", pan, tilt, zoom);
        put(String.format("PTZCtrl/channels/%d/continuous", ptzChannelId), body);
    }

    /**
     * Asks the device to send a key frame on the streaming channel now.
     */
    public void requestKeyFrame(int streamingChannelId) {
        put(String.format("Streaming/channels/%d/requestKeyFrame", streamingChannelId), "");
    }

    private <T> T get(String path, Class<T> type) {
        try {
            Invocation.Builder request = client.target(baseUri.resolve(path)).request(MediaType.APPLICATION_XML_TYPE);
            HttpClientUtil.addAuthentication(request, credentials);
            Response response = request.get();
            ResponseUtil.checkResponse(response, false);
            return response.readEntity(type);
        } catch (Exception e) {
            throw ResponseUtil.toProperException(e);
        }
    }

    private void put(String path, String xml) {
        try {
            Invocation.Builder request = client.target(baseUri.resolve(path)).request(MediaType.APPLICATION_XML_TYPE);
            HttpClientUtil.addAuthentication(request, credentials);
            Response response = request.put(Entity.entity(xml, MediaType.APPLICATION_XML_TYPE));
            ResponseUtil.checkResponse(response, true);
        } catch (Exception e) {
            throw ResponseUtil.toProperException(e);
        }
    }
}
