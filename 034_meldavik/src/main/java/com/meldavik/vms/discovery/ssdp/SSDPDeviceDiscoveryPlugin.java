/*
 * Overrides the hooks of BaseDeviceDiscoveryPlugin to speak SSDP: it supplies the M-SEARCH text,
 * the multicast group and UDP port 1900 to send to, and the handling of replies. Both request
 * hooks delegate to createRequestMessage, which sets MX only for group or broadcast targets. Each
 * received datagram is parsed by SsdpMessage and turns into at most one SSDPDiscoveredDeviceInfo
 * carrying the sender host, LOCATION and USN, or into null when parsing rejects it. No description
 * document is fetched here.
 */
package com.meldavik.vms.discovery.ssdp;

import com.google.common.collect.ImmutableList;
import com.google.common.net.InetAddresses;
import com.google.common.primitives.Ints;
import com.google.inject.Inject;
import com.meldavik.camera.driver.api.DiscoveredDevice;
import com.meldavik.vms.business.api.InterfaceConfig;
import com.meldavik.vms.discovery.api.DeviceDiscoveryPlugin;
import com.meldavik.vms.discovery.common.BaseDeviceDiscoveryPlugin;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.NetworkUtil;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the bare-bones SSDP device discovery protocol.
 */
@Component
public class SSDPDeviceDiscoveryPlugin extends BaseDeviceDiscoveryPlugin implements DeviceDiscoveryPlugin {

    private static final Logger LOG = LoggerFactory.getLogger(SSDPDeviceDiscoveryPlugin.class);
    private static final int SSDP_DESTINATION_PORT = 1900;
    private static final int MIN_MX_VALUE = 1;  // minimum MX value in seconds
    private static final int MAX_MX_VALUE = 120; // maximum MX value in seconds

    @Inject
    public SSDPDeviceDiscoveryPlugin(InterfaceConfig interfaceConfig) {
        // The configured address string is parsed inside the supplier, so it is read each time the
        // supplier is called rather than at construction. InetAddresses.forString throws
        // IllegalArgumentException for text that is not an IP literal.
        super(() -> InetAddresses.forString(interfaceConfig.getConfiguredOrDefaultAddress()));
    }

    /**
     * Fixes the local address, without consulting InterfaceConfig.
     */
    public SSDPDeviceDiscoveryPlugin(final InetAddress localAddress) {
        super(()->localAddress);
    }

    @Override
    public String getName() {
        return "UPnP/SSDP Device Discovery Plugin";
    }

    @Override
    protected boolean initialize() {
        LOG.info("Initialized {}", getName());
        return true;
    }

    @Override
    protected String createMulticastRequestMessage(final InetAddress targetAddress,
            long timeoutMillis,
            final AtomicReference<DiscoveryContext> contextReference) {
        // The context reference is not used; the message depends only on the target address and
        // timeout.
        return createRequestMessage(targetAddress, timeoutMillis);
    }

    @Override
    protected String createUnicastRequestMessage(InetAddress ip,
            final AtomicReference<DiscoveryContext> contextReference) {
        // Unicast searches pass timeout 0, so a unicast host gets MX 0. If the target is the
        // broadcast address, the clamp raises MX to 1.
        return createRequestMessage(ip, 0);
    }

    private String createRequestMessage(InetAddress ip, long timeoutmillis) {
        // For a specific host the MX value stays 0
        int mx = 0;
        // Example: a 5000 ms timeout gives 5000*80/100000 = 4 seconds; 1000 ms gives 0, raised to
        // MIN_MX_VALUE 1; 300000 ms gives 240, capped at 120. Integer division truncates before
        // the clamp.
        if (ip.isMulticastAddress() || IPV4_LAN_BROADCAST_IP.equals(ip)) {
            // MX in whole seconds: 80% of the timeout (in milliseconds) converted to seconds,
            // constrained to the allowed MX range
            mx = Ints.constrainToRange(   (int)((timeoutmillis * 80) / (100 * 1000)),
                                            MIN_MX_VALUE,
                                            MAX_MX_VALUE);
        }
        // Each line ends with CRLF, and the extra CRLF after MX closes the header block. ST
        // upnp:rootdevice asks only root devices to answer.
        final StringBuilder request = new StringBuilder();
        request.append("M-SEARCH * HTTP/1.1\r\n");
        request.append("ST: upnp:rootdevice\r\n");
        // HOST carries the target address itself, formatted by NetworkUtil for use in a URI,
        // followed by port 1900.
        request.append("HOST: ").append(NetworkUtil.getUriSafeHostAddress(ip)).append(":").append(SSDP_DESTINATION_PORT).append("\r\n");
        request.append("MAN: \"ssdp:discover\"\r\n");
        request.append("MX: ").append(mx).append("\r\n\r\n");
        return request.toString();
    }

    @Override
    protected InetSocketAddress getMulticastTargetAddress(boolean preferIpv4) {
        return new InetSocketAddress(preferIpv4 ? DISCOVERY_V4_MULTICAST_ADDRESS : DISCOVERY_V6_MULTICAST_ADDRESS,
                SSDP_DESTINATION_PORT);
    }

    @Override
    protected int getUnicastTargetPort() {
        return SSDP_DESTINATION_PORT;
    }

    @Override
    protected List<DiscoveredDevice> processResponse(
            final InetAddress senderIp,
            final byte[] responseBytes,
            int offset,
            int length,
            final DiscoveryContext context) {
        // Only the slice from offset for length bytes is decoded, as UTF-8. Exceptions thrown by
        // the parser are not caught here.
        final SsdpMessage ssdpResponse = SsdpMessage.parseMessage(new String(responseBytes, offset, length, StandardCharsets.UTF_8));
        if (ssdpResponse == null) {
            return null;
        }
        return convertSSDPMessageToDiscoveredDeviceList(senderIp, ssdpResponse);
    }

    // ======================================================================
    // Device Conversion Method
    // ======================================================================

    private List<DiscoveredDevice> convertSSDPMessageToDiscoveredDeviceList(InetAddress senderIp,
            final SsdpMessage ssdpResponse) {
        // The host comes from the datagram sender, not from the LOCATION URI, so the two may name
        // different addresses. The DDF root device is left unset.
        final SSDPDiscoveredDeviceInfo info = SSDPDiscoveredDeviceInfo.builder().withHost(new Host(senderIp))
                .withLocation(ssdpResponse.getLocation())
                .withUsn(ssdpResponse.getUsn())
                .build();
        return ImmutableList.of(info);
    }
}
