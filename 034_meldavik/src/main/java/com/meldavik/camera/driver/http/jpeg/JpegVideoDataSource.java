/*
 * Serves video from an HTTP endpoint that returns JPEG images. It first sends a GET with the same
 * credentials its providers use and reads the Content-Type, then picks a provider. A single
 * image/jpeg response means a provider that polls at the configured framerate, and a
 * multipart/x-mixed-replace response means one that reads a continuous MIME stream. Callers run
 * initialize before start. The video receiver is stored here and handed to whichever provider
 * exists, so it may be set before or after initialize. The synchronized methods share this
 * object's lock.
 */
package com.meldavik.camera.driver.http.jpeg;

import com.google.common.base.Preconditions;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.RTPReceiver;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.camera.driver.api.StreamingUri;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.api.VideoEncoderConfiguration;
import com.meldavik.camera.driver.api.VideoFormat;
import com.meldavik.camera.driver.api.VideoReceiver;
import com.meldavik.camera.driver.util.http.HttpClientUtil;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.NetworkUtil;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Video data source that provides video data from a HTTP jpeg based url.
 */

public class JpegVideoDataSource implements VideoDataSource, AutoCloseable {

    private static final String JPEG_MIME_TYPE = "image/jpeg";
    private static final String MULTIPART_MIXED_REPLACE = "multipart/x-mixed-replace";

    private static final Logger LOG = LoggerFactory.getLogger(JpegVideoDataSource.class);

    private Client client;
    private final String id;
    private final Credentials creds;
    private URI jpegUri;
    private float framerate;
    private boolean initialized = false;
    /**
     * JPEG provider, either JpegPollProvider or JpegMimeStreamProvider
     */
    private JpegProvider jpegProvider;
    private VideoReceiver videoReceiver;

    public JpegVideoDataSource(Client client, Host deviceHost, String id, URI uri, Credentials credentials, float framerate) {
        this.client = Objects.requireNonNull(client);
        this.id = Objects.requireNonNull(id);
        // jpegUri is the address used for probing, by both providers and in getStreamingUris.
        this.jpegUri = NetworkUtil.replaceUriHostIfNeeded(uri, deviceHost);
        this.framerate = framerate;
        this.creds = credentials;
    }

    /**
     * Check the uri for this source and provider implementation can support it.
     *
     * @return true if uri is supported.
     */
    public boolean isSupported() {
        // getContentType returns "" when the request fails or the status is not 200, so for
        // example a 401 answer makes this false.
        return supportedContentType(getContentType());
    }

    @Override
    public String getId() {
        return id;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public synchronized void initialize() {
        // Each call probes the endpoint again and replaces jpegProvider.
        String contentType = getContentType();

        // This is an exact match, while the multipart branch only needs the substring, so
        // "multipart/x-mixed-replace;boundary=frame" selects the stream provider.
        if (contentType.equals(JPEG_MIME_TYPE)) {
            // jpeg provider
            jpegProvider = new JpegPollProvider(client, jpegUri, creds, framerate);
        }
        else if (contentType.contains(MULTIPART_MIXED_REPLACE)) {
            // jpeg mime stream provider
            jpegProvider = new JpegMimeStreamProvider(client, jpegUri, creds);
        }
        else {
            // A failed probe also ends here, because its empty content type matches neither
            // branch.
            throw new RuntimeException(String.format("Unsupported content-type '%s'", contentType));
        }

        // pass the current video receiver to the provider
        jpegProvider.setVideoReceiver(videoReceiver);

        initialized = true;

    }

    public synchronized void start() {
        // Throws IllegalStateException until initialize has completed once.
        Preconditions.checkState(isInitialized(), "Must initalize source before starting");
        if (jpegProvider != null) {
            jpegProvider.start();
        }
    }

    @Override
    public synchronized void stop() {
        // Before initialize there is no provider, so stopping is a no-op.
        if (jpegProvider != null) {
            jpegProvider.stop();
        }
    }

    @Override
    public void close() throws Exception {
        stop();
    }

    public boolean isSessionHealthy() {
        // Reports false before initialize; afterwards it depends on the provider's own health
        // check.
        return jpegProvider != null && jpegProvider.isHealthy();
    }

    @Override
    public List<StreamingUri> getStreamingUris() {
        return Collections.singletonList(StreamingUri.builder().uri(jpegUri).multicast(false).build());
    }

    @Override
    public synchronized VideoEncoderConfiguration getVideoEncoderConfiguration() {
        // MJPEG has no fixed bitrate or resolution, so both are reported as zero

        return VideoEncoderConfiguration.builder()
                .withFormat(VideoFormat.MJPEG)
                .withFramesPerSecond(framerate)
                .withResolution(new Resolution(0, 0))
                .withBitsPerSecond(0).build();
    }

    /**
     * Storing the receiver lets a later initialize hand it to the new provider.
     */
    public synchronized void setVideoReceiver(VideoReceiver receiver) {
        videoReceiver = receiver;
        if (jpegProvider != null) {
            jpegProvider.setVideoReceiver(receiver);
        }
    }

    public synchronized Optional<VideoReceiver> getVideoReceiver() {
        return Optional.ofNullable(videoReceiver);
    }

    public synchronized void clearVideoReceiver() {
        // Going through setVideoReceiver with null clears the provider's receiver as well as the
        // stored field.
        setVideoReceiver(null);
    }

    /**
     * This source never produces RTP, so the three RTP receiver methods below throw.
     */
    @Override
    public boolean isRTPSupported() {
        return false;
    }

    public void setRTPReceiver(RTPReceiver receiver) {
        throw new UnsupportedOperationException();

    }

    public Optional<RTPReceiver> getRTPReceiver() {
        throw new UnsupportedOperationException();
    }

    public void clearRTPReceiver() {
        throw new UnsupportedOperationException();
    }

    public Optional<String> getSourceParameters(int trackNumber) {
        // no information present in this case
        return Optional.empty();
    }

    public int getNumberOfTracks() {
        return 1;
    }

    /**
     * Before initialize the new values are only stored and a later initialize uses them. This URI
     * is stored as given, without the host replacement the constructor applies.
     */
    protected synchronized void update(URI uri, float framerate) {
        this.jpegUri = uri;
        this.framerate = framerate;

        if (jpegProvider != null) {
            jpegProvider.update(uri, framerate);
        }
    }

    private boolean supportedContentType(String contentType) {
        // StringUtils.isEmpty is also true for null, which covers a 200 response without a
        // Content-Type header.
        return !StringUtils.isEmpty(contentType) &&
                (contentType.equals(JPEG_MIME_TYPE) || contentType.startsWith(MULTIPART_MIXED_REPLACE));
    }

    private String getContentType() {

        try {
            // The same credentials as the providers' requests, so a camera that asks for them answers.
            Invocation.Builder request = client.target(jpegUri).request();
            HttpClientUtil.addAuthentication(request, Optional.ofNullable(creds));
            Response response = request.get();
            // The try-with-resources block closes the response on every path, including the early
            // return.
            try (Resource close = response::close) {
                // Any non-200 status falls through to the empty-string result.
                if (response.getStatus() == HttpURLConnection.HTTP_OK) {
                    return response.getHeaderString(HttpHeaders.CONTENT_TYPE);
                }
            }
        }
        catch (Exception e) {
            // Failures are logged at debug level and swallowed; callers see them only as an empty
            // content type.
            LOG.debug("Unable to make HTTP request to '{}', reason: {}", jpegUri, e.getMessage());
        }

        return "";
    }
}
