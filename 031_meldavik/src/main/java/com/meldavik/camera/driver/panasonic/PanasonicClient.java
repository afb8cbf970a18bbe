/*
 * Wraps the CGI interface of a Panasonic camera or encoder over HTTP, with optional credentials
 * added to each request. The constructor runs init, which fetches the capability list and the RTSP
 * port once and keeps them in fields. The query methods then read those cached values. Alarm,
 * notification, stream-mode and I-frame calls each send their own request. Most of them log a
 * failure and report it through a boolean or nothing, instead of throwing.
 */
package com.meldavik.camera.driver.panasonic;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DeviceTypeEnum;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.camera.driver.api.VideoFormat;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.api.exception.UnAuthorizedException;
import com.meldavik.camera.driver.util.Parameters;
import com.meldavik.camera.driver.util.SnapshotUtil;
import com.meldavik.camera.driver.util.http.HttpClientUtil;
import com.meldavik.camera.driver.util.http.ResponseUtil;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.NetworkUtil;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PanasonicClient implements AutoCloseable {

    private final static Logger LOG = LoggerFactory.getLogger(PanasonicClient.class);

    /**
     * Set only by init, from the RTSP_PORT value the device returns.
     */
    private int rtspPort;
    private Client client;
    private String baseUri;
    private Host host;
    /**
     * Fetched once in init from get_capability and never refreshed; all capability-based getters
     * read this copy.
     */
    private Parameters capabilities;

    private Optional<Credentials> creds;

    /**
     * Performs network requests before returning. It throws DeviceNotSupportedException when the
     * device reports no RTSP port, and it passes on any failure from fetching capabilities. Only
     * host is checked for null.
     */
    public PanasonicClient(Host host, Optional<Credentials> creds, Client client) throws DeviceNotSupportedException {
        this.host = Objects.requireNonNull(host);
        this.client = client;
        this.baseUri = String.format("http://%s/cgi-bin", NetworkUtil.getUriSafeHost(host));
        this.creds = creds;
        init();
    }

    /**
     * Sends a fresh getinfo request on every call, then combines it with cached capability data.
     * The resolution function is bound to this client, so it reads this client's capabilities
     * later.
     */
    public DeviceData getDeviceData() {
        Parameters params = getParameters(client.target(baseUri).path("getinfo").queryParam("FILE", 1));
        return DeviceData.builder()
                .withHost(host)
                .withAudioInputs(getNumberOfAudioInputs())
                .withDeviceType(getDeviceType())
                .withParameters(params)
                .withRtspPort(rtspPort)
                .withSupportedResFunction(f -> getSupportedResolutions(f))
                .build();
    }

    public DeviceTypeEnum getDeviceType() {
        // A missing category reads as "camera", and any value other than "encoder" also yields
        // CAMERA.
        switch (capabilities.getOrDefault("common.category", "camera")) {
            case "encoder":
                return DeviceTypeEnum.ENCODER;
            case "camera":
            default:
                return DeviceTypeEnum.CAMERA;
        }
    }

    public ImmutableList<VideoFormat> getSupportedVideoFormats() {
        // Splits the comma list through toVideoFormat, so "h264,jpeg" becomes [H264, MJPEG]. A
        // token outside those three mappings makes toVideoFormat throw IllegalArgumentException.
        return capabilities.getValues("video_server.image.format", ',', PanasonicClient::toVideoFormat);
    }

    public ImmutableList<Resolution> getSupportedResolutions(VideoFormat format) {
        // fromVideoFormat builds the key, so MPEG4 looks up "video_server.image.mpeg.resolution".
        String key = String.format("video_server.image.%s.resolution", fromVideoFormat(format));
        return capabilities.getValues(key, ',', PanasonicClient::toResolution);
    }

    public int getNumberOfAudioInputs() {
        return capabilities.getOrDefault("video_server.audio.audio_input.number", Integer.class, 0);
    }

    /**
     * Failures are only logged, so callers cannot tell whether the mode was applied.
     */
    public void setStreamDeliveryMode(StreamDeliveryMode mode, VideoFormat format, int streamId) {
        try {
            StringBuilder sb = new StringBuilder("set_").append(fromVideoFormat(format));
            // Stream 1 and any id below it post to "set_h264". Stream 2 posts to "set_h264_2".
            if (streamId > 1) {
                sb.append("_").append(streamId);
            }

            // The field name is keyed by format, for example "h264_unimulti", and mode.toString()
            // is sent as its value.
            Form form = new Form(String.format("%s_unimulti", fromVideoFormat(format)), mode.toString());
            Invocation.Builder invocationBuilder = client.target(baseUri).path(sb.toString()).request();
            HttpClientUtil.addAuthentication(invocationBuilder, creds);
            Response response = invocationBuilder.post(Entity.form(form));
            ResponseUtil.checkResponse(response, true);
        } catch (Exception e) {
            DriverException ex = ResponseUtil.toProperException(e);
            LOG.warn("Unable to set stream delivery mode, streaming may not work, reason: {}", ex.getMessage());
        }
    }

    /**
     * Returns false on any failure instead of throwing.
     */
    public boolean requestIFrameInsert(VideoFormat format, int streamId) {
        try {
            Invocation.Builder invocationBuilder = client.target(baseUri)
                    .path(String.format("%s_I_insert", format == VideoFormat.H264 ? "h264" : "mpeg4"))
                    .queryParam("stream", streamId).request();
            HttpClientUtil.addAuthentication(invocationBuilder, creds);
            Response response = invocationBuilder.get();
            ResponseUtil.checkResponse(response, true);
            return true;
        } catch (Exception e) {
            DriverException ex = ResponseUtil.toProperException(e);
            LOG.warn("I-Frame insertion request failed, reason: {}", ex.getMessage());
            return false;
        }
    }

    public boolean supportsPTZ() {
        // Only a basic type of exactly "dome" counts as PTZ. A missing value defaults to "fixed".
        return capabilities.getOrDefault("video_server.basic.type", "fixed").equals("dome");
    }

    public int getNumberOfAlarmInputs() {
        return getNumberOfIOTypes(IOType.ALARM_IN);
    }


    public int getNumberOfAlarmOutputs() {
        return getNumberOfIOTypes(IOType.ALARM_OUT);
    }


    public int getNumberOfAuxOutputs() {
        return getNumberOfIOTypes(IOType.AUX_OUT);
    }

    /**
     * Returns false after logging on any failure, including the get_io read.
     */
    public boolean setInitialAlarmTerminalState(boolean normallyOpen) {
        try {
            int terminals = getNumberOfIODevices();
            Parameters params = getParameters(client.target(baseUri).path("get_io").queryParam("command", "all"),
                    CharMatcher.anyOf("\r\n"), PanasonicClient::parseOnColon);

            Form form = new Form();
            for (int i = 1; i <= terminals; i++) {
                // A terminal missing from the reply defaults to "" and is still configured. Only
                // terminals reported as "none", in any case, are left out of the form.
                if (!params.getOrDefault(String.format("terminal %d", i), "").equalsIgnoreCase("none")) {
                    // Normally-open sends "no" and normally-closed sends "nc" for inputN, where N
                    // is the 1-based terminal index.
                    form.param(String.format("input%d", i), normallyOpen ? "no" : "nc");
                }
            }

            Invocation.Builder invocationBuilder = client.target(baseUri).path("terminal_default").request();
            HttpClientUtil.addAuthentication(invocationBuilder, creds);
            Response res = invocationBuilder.post(Entity.form(form));
            ResponseUtil.checkResponse(res, true);

            return true;
        } catch (Exception e) {
            DriverException ex = ResponseUtil.toProperException(e);
            LOG.warn("Unable to set initial state of the configured alarm inputs, reason: {}", ex.getMessage());
            return false;
        }
    }

    public boolean enableEventNotifications(int notificationPort, boolean enableAlarmNotifications) {
        try {
            // The alarm flag is sent as the literal string shown. Turning alarm notifications off
            // sends "0".
            final String notificationOnLowHighTerminalInput = enableAlarmNotifications ? "96" : "0";
            final String motionAlarmsOn = "1";

            Form form = new Form();
            form.param("pana_alm", notificationOnLowHighTerminalInput);
            // Notification delivery settings are sent as fixed values. Only the port comes from
            // the caller.
            form.param("pana_retry", "2");
            form.param("pana_port", Integer.toString(notificationPort));
            form.param("pana_almext", "1");

            Invocation.Builder invocationBuilder = client.target(baseUri).path("pana_alm").request();
            HttpClientUtil.addAuthentication(invocationBuilder, creds);
            Response response = invocationBuilder.post(Entity.form(form));
            ResponseUtil.checkResponse(response, true);
            return true;
        } catch (Exception e) {
            DriverException ex = ResponseUtil.toProperException(e);
            LOG.warn("Unable to enable event notifications, reason: {}", ex.getMessage());
            return false;
        }
    }

    public boolean registerNotificationAddress(final String localAddress) {
        try {
            final String alarmDetectionOn = "1";
            final String motionNotificationAllAreas = "0";

            Form form = new Form();
            // Registers the address in notification slot 1, with it switched on and the VMD flag
            // off.
            form.param("notice1_addr", localAddress);
            form.param("notice1_onoff", "1");
            form.param("notice1_vmd_onoff", "0");

            Invocation.Builder invocationBuilder = client.target(baseUri).path("reg_addr").request();
            HttpClientUtil.addAuthentication(invocationBuilder, creds);
            Response response = invocationBuilder.post(Entity.form(form));
            ResponseUtil.checkResponse(response, true);
            return true;
        } catch (Exception e) {
            DriverException ex = ResponseUtil.toProperException(e);
            LOG.warn("Unable to register event notification address, reason: {}", ex.getMessage());
            return false;
        }
    }

    public void unregisterNotificationAddress() {
        try {
            int addressIdx = 1;
            // Deletes slot 1, the same slot that registerNotificationAddress fills.
            Invocation.Builder invocationBuilder = client.target(baseUri).path("del_addr").queryParam("del", 1).request();
            HttpClientUtil.addAuthentication(invocationBuilder, creds);
            Response response = invocationBuilder.get();
            ResponseUtil.checkResponse(response, true);
        } catch (Exception e) {
            DriverException ex = ResponseUtil.toProperException(e);
            LOG.warn("Unable to delete event notification address, reason: {}", ex.getMessage());
        }
    }

    @Override
    public void close() throws Exception {

    }

    Parameters getCapabilities() {
        return this.capabilities;
    }

    /**
     * Package-private, and called by init before rtspPort is set.
     */
    Optional<Integer> getRtspPort() {
        try {
            if (!NetworkUtil.validateURI(this.baseUri.toString())) {
                LOG.debug("Invalid URI");
                throw new RuntimeException();
            }
            // Requests set_rtsp with mode 1 and port 554, then reads RTSP_PORT from the reply. An
            // absent or unparsable value gives an empty result.
            Parameters params = getParameters(
                    client.target(baseUri).path("set_rtsp").queryParam("rtsp_mode", 1).queryParam("rtsp_port", 554));
            return params.get("RTSP_PORT", Integer.class);
        } catch (Exception e) {
            Exception realEx = ResponseUtil.toProperException(e);
            // Authorization failures are rethrown so that init reports them as such. Every other
            // failure becomes an empty Optional, which init treats as an unsupported device.
            Throwables.throwIfInstanceOf(realEx, UnAuthorizedException.class);
            LOG.warn("Unable to retrieve RTSP port from '{}', RTSP not supported", this.host);
            return Optional.empty();
        }
    }

    private void init() throws DriverException {
        if (!NetworkUtil.validateURI(this.baseUri.toString())) {
            LOG.debug("Invalid URI");
            throw new RuntimeException();
        }

        // Capabilities must be loaded before the RTSP lookup, because every capability-based
        // getter depends on this field.
        capabilities = getParameters(this.client.target(baseUri).path("get_capability"));
        Optional<Integer> rtspPortOpt = getRtspPort();
        if (!rtspPortOpt.isPresent()) {
            String msg = String.format("Device '%s' does not support RTSP, device not supported.", this.host);
            LOG.warn(msg);
            throw new DeviceNotSupportedException(msg);
        }
        rtspPort = rtspPortOpt.get();
    }

    private int getNumberOfIODevices() {
        return capabilities.getOrDefault("video_server.peripheral.io.number", Integer.class, 0);
    }

    /**
     * Counts terminals rather than types. A terminal whose comma list includes the requested type
     * counts once, and a terminal listing several types counts toward each of them.
     */
    private int getNumberOfIOTypes(IOType type) {
        int terminals = getNumberOfIODevices();
        int count = 0;
        // Terminal keys are 1-based, trm1 through trmN. With an io.number of 0 the result is 0.
        for (int i = 1; i <= terminals; i++) {
            String key = String.format("video_server.peripheral.io.trm%d", i);
            if (capabilities.getValues(key, ',', IOType::fromString).contains(type)) {
                count++;
            }
        }
        return count;
    }

    /**
     * This variant lets the caller choose the line separator and the key/value parser, as get_io
     * needs.
     */
    private Parameters getParameters(WebTarget webTarget, CharMatcher splitOn,
                                     Function<Iterable<String>, ImmutableMap<String, String>> elementParser) {
        try {
            Invocation.Builder invocationBuilder = webTarget.request("text/plain");
            HttpClientUtil.addAuthentication(invocationBuilder, creds);
            String response = invocationBuilder.get(String.class);
            return Parameters.parse(response, elementParser, splitOn);
        } catch (Exception e) {
            // Every failure is converted through ResponseUtil and rethrown, so callers see the
            // converted exception and never a raw client error.
            throw ResponseUtil.toProperException(e);
        }
    }

    private Parameters getParameters(WebTarget webTarget) {
        try {
            Invocation.Builder invocationBuilder = webTarget.request("text/plain");
            HttpClientUtil.addAuthentication(invocationBuilder, creds);
            String response = invocationBuilder.get(String.class);
            // The default reply format is split on breaking whitespace and parsed by Parameters'
            // own key/value rule.
            return Parameters.parse(response, CharMatcher.breakingWhitespace());
        } catch (Exception e) {
            throw ResponseUtil.toProperException(e);
        }
    }

    /**
     * Inverse of toVideoFormat. MPEG4 maps to "mpeg", not "mpeg4".
     */
    private String fromVideoFormat(VideoFormat format) {
        switch (format) {
            case H264:
                return "h264";
            case MPEG4:
                return "mpeg";
            case MJPEG:
                return "jpeg";
            default:
                throw new IllegalArgumentException(String.format("Unsupported video format '%s'", format));
        }
    }

    /**
     * "terminal 1 : alarm" gives the key "terminal 1" and the value "alarm" after trimming. A line
     * with fewer than two non-empty parts is dropped. Parts after the second are ignored. Guava's
     * builder throws on a duplicate key when build is called.
     */
    private static ImmutableMap<String, String> parseOnColon(Iterable<String> values) {
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        for (String value : values) {
            List<String> items = Splitter.on(':').omitEmptyStrings().trimResults().splitToList(value);
            if (items.size() > 1) {
                builder.put(items.get(0), items.get(1));
            }
        }
        return builder.build();
    }

    private static VideoFormat toVideoFormat(String value) {
        switch (value) {
            case "h264":
                return VideoFormat.H264;
            case "mpeg":
                return VideoFormat.MPEG4;
            case "jpeg":
                return VideoFormat.MJPEG;
            default:
                throw new IllegalArgumentException(String.format("Unsupported video format '%s'", value));
        }
    }

    private static Resolution toResolution(String res) {
        // For "1920x1080" the first and last 'x' are both at index 4, giving width 1920 and height
        // 1080.
        int index = res.indexOf('x');
        // Rejects strings with more than one 'x'. A string with no 'x' passes this check, since
        // both lookups return -1, and fails in substring instead.
        if (index != res.lastIndexOf('x')) {
            throw new IllegalArgumentException(String.format("Invalid resolution string provided '%s'", res));
        }

        // Non-numeric parts throw NumberFormatException from parseInt.
        int width = Integer.parseInt(res.substring(0, index));
        int height = Integer.parseInt(res.substring(index + 1));
        return new Resolution(width, height);
    }

    public ByteBuffer getSnapShot(Optional<Resolution> resolution) {

        String resolutionParamValue = "640x480";
        // replacePath swaps the "/cgi-bin" path for "SnapshotJPEG" on the same host. The request
        // asks for a 640x480 image at Standard quality.
        URI snapshotUri = UriBuilder.fromUri(this.baseUri).replacePath("SnapshotJPEG")
               .queryParam("Resolution", resolutionParamValue)
               .queryParam("Quality", "Standard").build();
       return SnapshotUtil.getSnapshot(snapshotUri, creds, client);

    }
}
