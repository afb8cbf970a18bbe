package com.meldavik.camera.driver.arecont;

import static com.meldavik.camera.driver.util.SnapshotUtil.getSnapshot;
import static com.meldavik.camera.driver.util.http.HttpClientUtil.addAuthentication;
import static com.meldavik.camera.driver.util.http.ResponseUtil.checkResponse;
import static com.meldavik.camera.driver.util.http.ResponseUtil.toProperException;
import static com.meldavik.vms.util.network.NetworkUtil.getUriSafeHost;
import static com.meldavik.vms.util.network.NetworkUtil.validateURI;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.DeviceTypeEnum;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.vms.util.network.Host;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation.Builder;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArecontClient {

    private static final Logger LOG = LoggerFactory.getLogger(ArecontClient.class);
    private static final int DEFAULT_RTSP_PORT = 554;
    private static final String UNKNOWN_VALUE = "unknown";
    private static final Pattern MODEL_DIGITS_PATTERN = Pattern.compile("[0-9]+");
    private static final int DEFAULT_NUMBER_OF_VIDEO_SOURCES = 4;

    private Client client;
    private Host host;
    private String macAddress;
    private String baseEndpoint;
    private Optional<Credentials> credentials;

    public ArecontClient(Host host, Optional<Credentials> credentials, Client client) {
        this.client = client;
        this.credentials = credentials;
        this.host = host;
        // The host is made URI-safe so that addresses such as IPv6 literals can sit in the
        // authority part of the URL.
        this.baseEndpoint = String.format("http://%s/get", getUriSafeHost(host));
    }

    /**
     * Indicates whether this particular Arecont device supports H.264 and RTSP
     *
     * @return true if H.264 and RTSP are supported, otherwise false
     */
    public boolean isSupportedArecontDevice() {

        try {

            // An invalid endpoint is thrown here and then converted by the catch below, so callers
            // see the same exception type as for request failures.
            if (!validateURI(baseEndpoint.toString())) {
                LOG.debug("Invalid uri");
                throw new RuntimeException();
            }

            Builder invocationBuilder = client.target(String.format("%s?model", baseEndpoint)).request();
            addAuthentication(invocationBuilder, credentials);
            Optional<String> model = getValue(invocationBuilder.get());

            // model numbers ending in 5 support H.264 - all others do not
            if (!model.isPresent()) {
                return false;
            }

            // Only models whose name ends in '5' are treated as supporting H.264 and RTSP.
            if (model.get().endsWith("5")) {
                return true;
            } else {
                LOG.info("Arecont device at '{}', does not support RTSP or H.264", host);
                return false;
            }
        } catch (Exception e) {
            throw toProperException(e);
        }
    }

    /**
     * Returns a unique device ID for this camera, this is generated from the camera mac address, which is
     * unique and won't change on a device.
     *
     * @return The deterministic UUID from the MAC address
     */
    public synchronized String getDeviceId() {
        Optional<String> mac = Optional.empty();
        if (macAddress != null) {
            mac = Optional.of(macAddress);
        } else {
            mac = get("mac");
            if (!mac.isPresent()) {
                // Without a MAC no stable ID can be built, so this fails instead of returning a
                // random one.
                throw new DriverException("Unable to retrieve MAC Address from '{}', can't generate unique ID.",
                        host);
            }
            macAddress = mac.get();
        }
        // This is a name-based UUID built from the MAC bytes, so the same MAC always gives the
        // same ID. The MAC is fetched once and cached; the synchronized method keeps concurrent
        // callers from fetching it twice.
        return UUID.nameUUIDFromBytes(macAddress.getBytes()).toString();
    }

    public DeviceInformation getDeviceInformation() {

        Optional<String> model = get("model", "releasename");
        Optional<String> fwversion = get("fwversion");

        // withId comes before withMacAddress in this chain because getDeviceId fills in the
        // macAddress field that the next call reads.
        return DeviceInformation
                .builder()
                .withVendor("Arecont")
                .withDeviceType(DeviceTypeEnum.CAMERA)
                .withModelNumber(model.orElse(UNKNOWN_VALUE))
                .withFirmwareVersion(fwversion.orElse(UNKNOWN_VALUE))
                .withId(getDeviceId())
                .withMacAddress(macAddress)
                .withSerialNumber(UNKNOWN_VALUE)
                .build();
    }

    /**
     * Returns the number of video data streams this device is capable of supporting, i.e. the number of video streams
     * returned with all of the data in session DESCRIBE responses.
     *
     * @return number of video data streams
     */
    public int getNumberOfVideoSources() {
        // sensorcount API is not consistently supported. If it's not present, we will try get model API to determine
        // the body type, which contains important information about the number of sources on the camera
        try {
            // sensorcount API is present - use it if it gives us a value
            Optional<String> sensorcount = get("sensorcount");
            if (sensorcount.isPresent()) {
                // A non-numeric sensorcount throws NumberFormatException. That is not an
                // ArecontException, so it is not caught here and there is no fallback to the
                // model.
                return Integer.parseInt(sensorcount.get());
            }

            LOG.debug("Camera at IP {} returned no value from sensorcount API, falling back to using device model",
                    host);
        } catch (ArecontException e) {
            LOG.debug("Camera at IP {} does not support sensorcount API, falling back to using device model", host);
        }

        // sensorcount API not present or no value from API - use the device model to determine the number of sources,
        // determined by the camera body type
        try {
            // This sends "?model=releasename", a different request from the bare "?model" used by
            // isSupportedArecontDevice.
            String model = get("model", "releasename").orElse(null);
            if (model != null) {
                Matcher m = MODEL_DIGITS_PATTERN.matcher(model);
                if (m.find()) {
                    String modelDigits = m.group(0);
                    // The body type is the second-to-last digit of the first digit run in the
                    // model. For example, "AV10115" gives the digits "10115" and body type '1',
                    // which means 1 source; "AV8365" gives '6', which means 4 sources.
                    char bodyType = modelDigits.charAt(modelDigits.length() - 2);
                    switch (bodyType) {
                        case '0': // fall through
                        case '1': // fall through
                        case '2': // fall through
                        case '3': // fall through
                        case '4': // fall through
                        case '5': // fall through
                        case '9':
                            // Body types 0-5 and 9 have a single sensor.
                            return 1;
                        case '6': // fall through
                        case '7': // fall through
                        case '8':
                            // Body types 6-8 report four sources.
                            return 4;
                        default:
                            LOG.debug("Camera at IP {} with model {} has unknown body type {}", host, model,
                                    bodyType);
                            break;
                    }
                } else {
                    LOG.debug("Cannot parse model string {} for camera at IP {}", model, host);
                }
            } else {
                LOG.debug("Camera at IP {} returned null model", host);
            }
        } catch (ArecontException e) {
            LOG.debug("Camera at IP {} does not support get model API", host);
        }

        // default to 4 if all else fails
        LOG.debug("Could not determine number of video data sources for camera at IP {}, using default number {}",
                host, DEFAULT_NUMBER_OF_VIDEO_SOURCES);
        // If both lookups fail or the body type is unknown, the result falls back to 4.
        return DEFAULT_NUMBER_OF_VIDEO_SOURCES;

    }

    public int getRtspPort() {
        try {
            Optional<String> port = get("rtspport");
            // A missing value or any failure gives port 554, the standard RTSP port.
            return port.isPresent() ? Integer.parseInt(port.get()) : DEFAULT_RTSP_PORT;
        } catch (Exception e) {
            LOG.warn("Unable to retrieve RTSP port from device '{}'", host);
            return DEFAULT_RTSP_PORT;
        }
    }

    /**
     * Returns the configured resolution for the camera.
     *
     * @return resolution of camera
     */
    public Resolution getConfiguredMaxResolution() throws DeviceNotSupportedException {

        Optional<String> width = get("imgwidth");
        Optional<String> height = get("imgheight");

        // verify that we have width and height
        if (width.isPresent() && height.isPresent()) {
            // Both values are needed. A non-numeric value throws NumberFormatException rather than
            // DeviceNotSupportedException.
            return new Resolution(Integer.parseInt(width.get()), Integer.parseInt(height.get()));
        }

        throw new DeviceNotSupportedException("Unable to retrieve resolution from device at {}", host);
    }

    /**
     * Returns the frames-per-second the camera is currently configured for (may differ from actual frame-rate)
     *
     * @return The camera configure frame-rate in FPS, or 0 if it cannot be retrieved or parsed
     */
    public float getFrameRate() throws NumberFormatException, DeviceNotSupportedException {
        try {
            // A missing value parses as "0", and any other failure also returns 0, so callers
            // cannot tell "unset" from "unavailable".
            return Float.parseFloat(get("fps").orElse("0"));
        } catch (Exception e) {
            LOG.warn("Unable to retrieve frame-rate from devcice '{}'", host);
            return 0;
        }
    }

    /**
     * Return the bit-rate the camera is attempting to support (may differ from actual bit-rate)
     *
     * @return The requested bit-rate in Kbps
     */
    public int getBitRate() {
        try {
            // if rate-limit mode is on, the desired bit-rate will be returned from 'ratelimit'
            // otherwise from 'bitrate' API call.
            Optional<String> rateLimitMode = get("ratelimit_mode");
            // Only the exact lowercase "on" selects ratelimit; any other value, or no value, reads
            // bitrate.
            if (rateLimitMode.isPresent() && rateLimitMode.get().equals("on")) {
                Optional<String> limit = get("ratelimit");
                // A missing value in either branch gives 0.
                return Integer.parseInt(limit.orElse("0"));
            }

            return Integer.parseInt(get("bitrate").orElse("0"));
        } catch (Exception e) {
            LOG.warn("Unable to retrieve bit-rate from device '{}'", host);
            return 0;
        }
    }

    /**
     * Whether scaling is currently enabled
     *
     * @return true if enabled, otherwise false
     */
    public boolean isScalingEnabled() {
        try {
            // A missing value counts as "off", so scaling is enabled only on an exact "on".
            return get("scaling").orElse("off").equals("on");
        } catch (Exception e) {
            LOG.warn("Unable to retrieve scaling from device '{}'", host);
            return false;
        }
    }

    /**
     * Returns the currently configured scaled resolution.
     *
     * @return The scaled resolution, or empty if it is not available or cannot be parsed
     */
    public Optional<Resolution> getScaledResolution() {

        try {

            Optional<String> res = get("scaling_size");
            if (!res.isPresent()) {
                return Optional.empty();
            }

            // For example, "1280, 720" gives ["1280", "720"], which becomes 1280x720. Empty pieces
            // are dropped and any values after the second are ignored.
            List<String> values = Lists.newArrayList(Splitter.on(",").omitEmptyStrings().trimResults().split(res.get()));
            // Fewer than two values cannot form a width and height.
            if (values.size() < 2) {
                LOG.warn("Malformed scaling_size returned '{}'", res.get());
                return Optional.empty();
            }

            return Optional.of(new Resolution(Integer.parseInt(values.get(0)), Integer.parseInt(values.get(1))));

        } catch (Exception e) {
            LOG.warn("Unabled to retrieve scaling size from '{}', reason: {}", host, e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Composes and sends a GET request, returning a reference to the parsed data
     *
     * @param key    The parameter to query
     * @param values The values to append to the request
     * @return The value carried in the response, empty if none
     * @throws ArecontException if an error is reported by the Arecont device
     */
    private Optional<String> get(String key, Object... values) {
        // This builds "?key=v1&key=v2..." with the key repeated for each value.
        Builder invocationBuilder = client.target(baseEndpoint).queryParam(key, values).request();
        addAuthentication(invocationBuilder, credentials);
        return getValue(invocationBuilder.get());
    }

    private Optional<String> get(String key) {
        // The key is appended raw with no value, as in "?mac". It is not encoded.
        Builder invocationBuilder = client.target(String.format("%s?%s", baseEndpoint, key)).request();
        addAuthentication(invocationBuilder, credentials);
        return getValue(invocationBuilder.get());

    }

    private Optional<String> getValue(Response response) {

        // The body is read before the status check because the "Error:" test below needs it even
        // when the status is a success.
        String entity = response.readEntity(String.class);
        Response.StatusType status = response.getStatusInfo();

        // A 404 is turned into an ArecontException before the generic check runs.
        // getNumberOfVideoSources catches only ArecontException to fall back from sensorcount to
        // the model, so this order matters.
        if (status.getStatusCode() == 404) {
            throw new ArecontException(status.getReasonPhrase());
        }

        checkResponse(response, false);

        // The device can report errors in the body of an otherwise successful response, so this
        // check cannot rely on the status alone.
        if (entity.startsWith("Error:")) {
            throw new ArecontException(entity.replace("Error: ", ""));
        }

        // responses have the form "key=value"
        List<String> l = Lists.newArrayList(Splitter.on("=").trimResults().omitEmptyStrings().split(entity));
        // Responses have the form "key=value". For example, "model=AV10115" splits into ["model",
        // "AV10115"] and yields "AV10115". "fps=" splits into ["fps"] because empty strings are
        // omitted, so it yields empty. Any text after a second '=' is dropped.
        if (!l.isEmpty() && l.size() >= 2 && !(l.get(1).isEmpty())) {
            return Optional.ofNullable(l.get(1));
        }

        return Optional.empty();

    }

    public ByteBuffer getSnapShot(Optional<Resolution> resolution) {
        // replacePath swaps the "/get" path for "/image" and keeps the host. The request asks for
        // half resolution, so the resolution argument does not affect the URI.
        URI snapshotUri = UriBuilder.fromUri(baseEndpoint).replacePath("image").
                queryParam("res", new Object[]{"half"}).
                        queryParam("quality", 1).
                        queryParam("doublescan", 0).
                        build();

        return getSnapshot(snapshotUri, credentials, client);
    }
}
