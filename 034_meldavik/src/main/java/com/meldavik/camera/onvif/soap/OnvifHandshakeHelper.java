package com.meldavik.camera.onvif.soap;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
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

/**
 * Finds a device's ONVIF device-service endpoint and works out its clock offset, caching both for
 * a short time.
 */
public class OnvifHandshakeHelper {

    private static final Logger LOG = LoggerFactory.getLogger(OnvifHandshakeHelper.class);

    private static final String ONVIF_DEVICEMNGT_URI_FMT = "http://%s:%d/onvif/device_service";

    private OnvifHandshakeHelper() {
    }

    // Note: These Caches are meant to be used by the OnvifHandshakeHelper either for ONVIF driver usage, or the
    // discovery plugin. Do not use these caches elsewhere.
    private static final Cache<Host, URI> hostToEndpointCache =
            CacheBuilder.newBuilder().maximumSize(50).expireAfterWrite(5, TimeUnit.MINUTES).build();

    /**
     * Offsets expire after 15 seconds, so a device clock change shows up again soon.
     */
    private static final Cache<URI, Integer> endpointToOffsetCache =
            CacheBuilder.newBuilder().maximumSize(50).expireAfterWrite(15, TimeUnit.SECONDS).build();

    public static void clearCaches(Host host) {
        hostToEndpointCache.invalidate(host);
        // This cache is keyed by URI, so invalidating it with a Host key removes no offset entry.
        endpointToOffsetCache.invalidate(host);
    }

    public static void clearCaches() {
        hostToEndpointCache.invalidateAll();
        endpointToOffsetCache.invalidateAll();
    }

    public static OnvifService performHandshake(Optional<Credentials> credentials, URI endpoint, Client jaxRsClient) {
        AtomicInteger deviceTimeOffset = new AtomicInteger();
        OnvifService deviceService =
                new OnvifService(jaxRsClient, endpoint, credentials, deviceTimeOffset, new AtomicBoolean(false));

        // Test credentials and (if valid) calculate and store device time offset. This may throw exceptions.
        final Integer cachedOffset = endpointToOffsetCache.getIfPresent(endpoint);
        // A cached offset is applied first; then one GetSystemDateAndTime call both checks the
        // credentials and measures the offset.
        if (cachedOffset != null) {
            deviceTimeOffset.set(cachedOffset);
        }
        int offset;
        try {
            offset = calculateDeviceTimeOffset(deviceService);
        } catch (Exception ex) {
            // Transport failures and calls without credentials are rethrown; otherwise the
            // call is retried once with WS-Security, and the flag stays set on the returned
            // service.
            if ((ex instanceof ProcessingException) || !(credentials.isPresent())) {
                throw ex;
            }
            deviceService.getWsAuthenticationEnabled().set(true);
            offset = calculateDeviceTimeOffset(deviceService);
        }
        deviceTimeOffset.set(offset);
        endpointToOffsetCache.put(endpoint, offset);
        return deviceService;
    }

    /**
     * Sends a directed WS-Discovery probe to the host with a 2 second wait; any failure or silence
     * gives empty, and only a successful probe is cached.
     */
    public static Optional<URI> probeForEntryPoint(Host host, boolean preferHttps) {
        try {
            InetAddress ipOfHost = host.toAddress();
            InetAddress localAddress =
                    NetworkUtil.pickBestLocalAddressToCommunicateWith(ipOfHost, NetworkUtil.INTERFACE_SUPPLIER.get());
            final ONVIFDeviceDiscoveryPlugin plugin = new ONVIFDeviceDiscoveryPlugin(localAddress) {
                @Override
                protected void captureResponse(InetSocketAddress senderAddress, byte[] responseBytes,
                        String discoveryMessage) {
                    CaptureUtils.captureIfActive(senderAddress.getAddress(), senderAddress.getPort(),
                            discoveryMessage.getBytes(StandardCharsets.UTF_8), responseBytes, "ONVIF-Discover");
                }
            };

            final List<DiscoveredDevice> devices =
                    plugin.discoverDevicesAtIP(ipOfHost, Optional.empty(), 2000, TimeUnit.MILLISECONDS);

            if (!devices.isEmpty()) {
                ONVIFDiscoveredDeviceInfo deviceInfo = (ONVIFDiscoveredDeviceInfo) devices.get(0);
                // Throws when the device lists no addresses; the outer catch turns that into
                // empty.
                final URI probed = pickBestEndpointFromDiscoveryInfo(deviceInfo.getXAddrs(), host, preferHttps)
                        .orElseThrow();
                hostToEndpointCache.put(host, probed);
                return Optional.of(probed);
            } else {
                LOG.trace("probe for entry point timed out");
            }
        } catch (Exception e) {
            LOG.trace("probe for entry point failed", e);
        }
        return Optional.empty();
    }

    /**
     * Returns the first address whose scheme matches the preference, with its host replaced where
     * needed, or else the last address that did not match, likewise. An empty list gives empty.
     */
    public static Optional<URI> pickBestEndpointFromDiscoveryInfo(List<URI> uris, Host host, boolean preferHttps) {
        Optional<URI> uriOpt = Optional.empty();
        for (URI candidate : uris) {
            if (candidate.getScheme().equals("https") == preferHttps) {
                return Optional.of(candidate).map(uri -> NetworkUtil.replaceUriHostIfNeeded(uri, host));
            } else {
                uriOpt = Optional.of(candidate);
            }
        }
        return uriOpt.map(uri -> NetworkUtil.replaceUriHostIfNeeded(uri, host));
    }

    public static URI getDefaultEndpoint(Host host, int port) {
        return URI.create(
                String.format(ONVIF_DEVICEMNGT_URI_FMT, NetworkUtil.getUriSafeHost(host), port));
    }

    public static URI getEndpointOrDefault(Host host) {
        // If the user has HTTP port other than default, this will fail. Try to probe port instead?
        return getEndpointOrDefault(host, 80, false);
    }

    public static URI getEndpointOrDefault(Host host, int port, boolean preferHttps) {
        final URI cached = hostToEndpointCache.getIfPresent(host);
        if (cached != null) return cached;
        // Probing runs on every cache miss; the default URI is built only for the fallback.
        return probeForEntryPoint(host, preferHttps).orElse(getDefaultEndpoint(host, port));
    }

    /**
     * Returns local UTC minus device time in whole seconds; for example, a device 30 seconds
     * behind gives 30. No SystemDateTime gives 0.
     */
    public static int calculateDeviceTimeOffset(final OnvifService deviceService) {
        // Create request
        final GetSystemDateAndTime gsdt = new GetSystemDateAndTime();
        GetSystemDateAndTimeResponse gsdtr = null;

        // Invoke request
        try {
            gsdtr = deviceService.invoker(gsdt, GetSystemDateAndTimeResponse.class)
                    .invoke();

        } catch (final Exception ex) {
            LOG.trace("Could not get system time.", ex);
            throw ex;
        }

        // Extract system date and time
        final SystemDateTime systemDateAndTime = gsdtr.getSystemDateAndTime();

        // Safety check
        if (systemDateAndTime == null) {
            return 0;
        }

        // Extract UTC and Local date and time
        final DateTime utcDateTime = systemDateAndTime.getUTCDateTime();
        final DateTime localDateTime = systemDateAndTime.getLocalDateTime();

        final MutableDateTime systemTime;
        // Starts at the current UTC instant, so any date or time field the device omits keeps the
        // local value.
        systemTime = new MutableDateTime(DateTimeZone.UTC);

        // If UTC time exists, then use it.
        if ((utcDateTime != null) && (utcDateTime.getTime() != null)) {
            // Optionally set date
            if (utcDateTime.getDate() != null) {
                final Date date = utcDateTime.getDate();

                systemTime.setDate(date.getYear(), date.getMonth(), date.getDay());
            }

            // Set time
            final Time time = utcDateTime.getTime();

            systemTime.setTime(time.getHour(), time.getMinute(), time.getSecond(), 0);
        } else if ((localDateTime != null) && (localDateTime.getTime() != null)) {
            // Optionally set date
            if (localDateTime.getDate() != null) {
                final Date date = localDateTime.getDate();

                systemTime.setDate(date.getYear(), date.getMonth(), date.getDay());
            }

            // Set time
            final Time time = localDateTime.getTime();

            // Local time is read as if it were UTC, so a device without UTC time yields an offset
            // that includes its zone difference.
            systemTime.setTime(time.getHour(), time.getMinute(), time.getSecond(), 0);
        }

        // Return difference between system time and device time
        return Seconds.secondsBetween(systemTime, org.joda.time.DateTime.now(DateTimeZone.UTC)).getSeconds();
    }

}
