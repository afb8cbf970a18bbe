package com.meldavik.camera.onvif.soap;

import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DiscoveredDevice;
import com.meldavik.camera.driver.capture.CaptureUtils;
import com.meldavik.vms.discovery.onvif.ONVIFDeviceDiscoveryPlugin;
import com.meldavik.vms.discovery.onvif.ONVIFDiscoveredDeviceInfo;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.NetworkUtil;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;

import org.joda.time.DateTimeZone;
import org.joda.time.MutableDateTime;
import org.joda.time.Seconds;
import org.onvif.ver10.device.wsdl.GetSystemDateAndTime;
import org.onvif.ver10.device.wsdl.GetSystemDateAndTimeResponse;
import org.onvif.ver10.schema.Date;
import org.onvif.ver10.schema.DateTime;
import org.onvif.ver10.schema.SystemDateTime;
import org.onvif.ver10.schema.Time;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnvifHandshakeHelper {

    private static final Logger LOG = LoggerFactory.getLogger(OnvifHandshakeHelper.class);

    private static final String ONVIF_DEVICEMNGT_URI_FMT = "http://%s:%d/onvif/device_service";

    private OnvifHandshakeHelper() {
    }

    /**
     * Probes for the Onvif devicemgnt entry point at a given host via WS-Discovery.
     *
     * @param host
     *            A network host.
     * @param preferHttps
     *            Whether to prefer an entry point with the https scheme.
     * @return The entry point if detected, otherwise <code>Optional.empty()</code>.
     */
    static Optional<URI> probeForEntryPoint(Host host, boolean preferHttps) {
        try {
            InetAddress ipOfHost = host.toAddress();
            InetAddress localAddress = NetworkUtil.pickBestLocalAddressToCommunicateWith(ipOfHost,
                    NetworkUtil.INTERFACE_SUPPLIER.get());
            ONVIFDeviceDiscoveryPlugin plugin = new ONVIFDeviceDiscoveryPlugin(localAddress) {
                @Override
                protected void captureResponse(InetSocketAddress senderAddress, byte[] responseBytes,
                        String discoveryMessage) {
                    CaptureUtils.captureIfActive(senderAddress.getAddress(), senderAddress.getPort(),
                            discoveryMessage.getBytes(StandardCharsets.UTF_8), responseBytes, "ONVIF-Discover");
                }
            };
            // A device gets 2000 ms to answer. Only the first device that replies is used.
            List<DiscoveredDevice> devices = plugin.discoverDevicesAtIP(ipOfHost, Optional.empty(), 2_000, TimeUnit.MILLISECONDS);
            if (!devices.isEmpty()) {
                return pickBestEndpointFromDiscoveryInfo(((ONVIFDiscoveredDeviceInfo) devices.get(0)).getXAddrs(), host, preferHttps);
            } else {
                LOG.trace("probe for entry point timed out");
            }
        } catch (Exception e) {
            LOG.trace("probe for entry point failed", e);
        }

        return Optional.empty();
    }

    /**
     * Picks the most-likely entry point URI from a list probed WS-Discovery XAddrs.
     *
     * @param uris
     *            List of Onvif camera-advertised entry point URIs
     * @param preferHttps
     *            Whether to select an entry point URI with the https scheme over other schemes.
     * @return The most-likely entry point, or <code>Optional.empty()</code> if <code>uris</code> is empty.
     */
    public static Optional<URI> pickBestEndpointFromDiscoveryInfo(List<URI> uris, Host host, boolean preferHttps) {
        Optional<URI> uriOpt = Optional.empty();
        for (URI uri: uris) {
            // The first URI whose scheme matches the preference is returned at once, with its host
            // replaced if needed.
            if ((uri.getScheme().equals("https")) == preferHttps) {
                return Optional.of(uri).map(u -> NetworkUtil.replaceUriHostIfNeeded(u, host));
            } else {
                // Each URI that does not match overwrites the fallback, so the last one is kept.
                // That fallback is returned with its host replaced if needed.
                uriOpt = Optional.of(uri);
            }
        }
        return uriOpt.map(u -> NetworkUtil.replaceUriHostIfNeeded(u, host));
    }

    /**
     * Builds the default Onvif entry point URI in the form
     * "http://&lt;host&gt;:&lt;port&gt;/onvif/device_service".
     *
     * @param host
     *            The host used to build the entry point.
     * @param defaultPort
     *            The port used to build the entry point.
     * @return The Onvif default URI
     */
    public static String getDefaultEndpoint(Host host, int defaultPort) {
        return String.format(ONVIF_DEVICEMNGT_URI_FMT,
                NetworkUtil.getUriSafeHost(host),
                defaultPort);
    }

    public static String getEndpointOrDefault(Host host) {
        return getEndpointOrDefault(host, 80, false);
    }

    /**
     * Probes for an Onvif service entry point at <code>host</code>, falling back to the default entry point on
     * <code>defaultPort</code> if none is found. A desired entry point scheme may be chosen via
     * <code>preferHttps</code> (undesired alternatives are only chosen if the desired alternative cannot
     * be succesfully probed).
     *
     * @param host
     *            The host on which to probe for an entry point.
     * @param defaultPort
     *            The port to use for the default entry point.
     * @param preferHttps
     *            Whether to prefer the HTTPS scheme
     * @return The probed entry point, or the default entry point.
     */
    public static String getEndpointOrDefault(Host host, int defaultPort, boolean preferHttps) {
        return probeForEntryPoint(host, preferHttps)
                .map(URI::toString)
                .orElse(getDefaultEndpoint(host, defaultPort));
    }

    public static OnvifService performHandshake(Optional<Credentials> credentials, URI endpoint,
            Client jaxRsClient) {
        AtomicInteger deviceTimeOffset = new AtomicInteger();
        OnvifService deviceService = new OnvifService(
                jaxRsClient, endpoint, credentials, deviceTimeOffset, new AtomicBoolean(false));

        int offset;
        try {
            // The first attempt runs with WS authentication off, so only the request credentials
            // are sent.
            offset = calculateDeviceTimeOffset(deviceService);
        } catch (Exception ex) {
            // A ProcessingException or a call without credentials is rethrown, since turning on WS
            // authentication cannot help either case. Any other failure gets one retry with WS
            // authentication on.
            if (ex instanceof ProcessingException || !credentials.isPresent()) {
                throw ex;
            } else {
                // The service holds this flag, so later calls through the returned service keep WS
                // authentication on.
                deviceService.getWsAuthenticationEnabled().set(true);
                // This retry runs while the offset is still 0, so the WS header it builds uses the
                // local clock as is.
                offset = calculateDeviceTimeOffset(deviceService);
            }
        }
        // The offset is written only after a successful read. If both attempts throw, the shared
        // holder stays at 0.
        deviceTimeOffset.set(offset);

        return deviceService;
    }

    public static int calculateDeviceTimeOffset(OnvifService deviceService) {
        GetSystemDateAndTime gsdt = new GetSystemDateAndTime();
        GetSystemDateAndTimeResponse gsdtr;
        try {
            gsdtr = deviceService.execute(gsdt, GetSystemDateAndTimeResponse.class);
        } catch (Exception e) {
            LOG.trace("Could not get system time.", e);
            throw e;
        }
        SystemDateTime systemDateAndTime = gsdtr.getSystemDateAndTime();
        if (systemDateAndTime == null) {
            // With no time in the response, the device clock is treated as matching the local one.
            return 0;
        }
        DateTime utcDateTime = systemDateAndTime.getUTCDateTime();
        DateTime localDateTime = systemDateAndTime.getLocalDateTime();
        MutableDateTime systemTime = new MutableDateTime(DateTimeZone.UTC);
        // UTC is preferred. Local time is used only when no usable UTC time is present, and it is
        // still read as if it were UTC, so a device with a non-zero zone offset shifts the result
        // by that much.
        if (utcDateTime != null && utcDateTime.getTime() != null) {
            // With no date, today's UTC date is kept and only the time of day is replaced.
            if (utcDateTime.getDate() != null) {
                Date date = utcDateTime.getDate();
                systemTime.setDate(date.getYear(), date.getMonth(), date.getDay());
            }
            Time time = utcDateTime.getTime();
            systemTime.setTime(time.getHour(), time.getMinute(), time.getSecond(), 0);
        } else if (localDateTime != null && localDateTime.getTime() != null) {
            if (localDateTime.getDate() != null) {
                Date date = localDateTime.getDate();
                systemTime.setDate(date.getYear(), date.getMonth(), date.getDay());
            }
            Time time = localDateTime.getTime();
            systemTime.setTime(time.getHour(), time.getMinute(), time.getSecond(), 0);
        }
        // A positive value means the device clock runs behind. For example, a device reporting
        // 12:00:00 when local UTC is 12:00:30 gives 30.
        return Seconds.secondsBetween(systemTime, org.joda.time.DateTime.now(DateTimeZone.UTC)).getSeconds();
    }
}
