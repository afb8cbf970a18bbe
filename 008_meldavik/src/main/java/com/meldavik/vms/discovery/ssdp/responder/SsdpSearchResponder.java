package com.meldavik.vms.discovery.ssdp.responder;

import com.google.common.base.Stopwatch;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;
import com.meldavik.vms.business.api.HttpConfig;
import com.meldavik.vms.business.api.InterfaceConfig;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.ProductInformation.ProductType;
import com.meldavik.vms.discovery.ssdp.responder.api.SsdpService;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.util.MonotonicInstant;
import com.meldavik.vms.util.SleepUtil;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.network.InetAddressUtil;
import com.meldavik.vms.util.network.NetworkUtil;
import com.meldavik.vms.util.threading.LoopingThreadService;
import com.meldavik.vms.util.threading.RunnableWithCatch;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responder service for SSDP searches.
 */
@Component
public class SsdpSearchResponder implements SsdpService {

    private static final Logger LOG = LoggerFactory.getLogger(SsdpSearchResponder.class);

    private static final String SSDP_DISCOVER_METHOD = "\"ssdp:discover\"";

    private static final String UPNP_ROOT_DEVICE = "upnp:rootdevice";

    private static final Pattern headerPattern = Pattern.compile("^(.+?):\\s*(.*)$");

    private static final String SSDP_MULTICAST_GROUP = "239.255.255.250";
    private static final String SSDP_MULTICAST_GROUP_V6 = "FF02::C";
    private static final int SSDP_PORT = 1900;

    private Map<Object, Object> dedupCache = CacheBuilder.newBuilder()
            .expireAfterWrite(5, TimeUnit.SECONDS)
            .build()
            .asMap();

    private Map<Object, Object> interfaceResponseFailureCache = CacheBuilder.newBuilder()
            .expireAfterWrite(30, TimeUnit.SECONDS)
            .build()
            .asMap();


    private SsdpSearchResponderDaemon responderTask = new SsdpSearchResponderDaemon();

    private ExecutorService responseExecutor;

    private List<InetAddress> multicastGroups = Collections.emptyList();
    private MulticastSocket multicastSocket;

    // registration key -> registration
    private Map<String, Registration> registeredDevices = new ConcurrentHashMap<>();

    // the product type this service responds for
    private ProductType productType;

    private ProductInformation product;

    private HttpConfig httpConfig;

    private InterfaceConfig interfaceConfig;

    @Inject
    public SsdpSearchResponder(ProductInformation productInformation, HttpConfig httpConfig, InterfaceConfig interfaceConfig) {
        this.product = productInformation;
        this.productType = productInformation.getProductType();
        this.httpConfig = httpConfig;
        this.interfaceConfig = interfaceConfig;
    }

    /**
     * Sets the product type this service responds for.
     *
     * @param type the {@link ProductType} for this product
     */
    public void setType(ProductType type) {
        this.productType = type;
    }

    /**
     * Start listening for ssdp:discover requests, should be invoked when service is added.
     */
    @Activate
    public void start() {
        LOG.info("Starting SSDP discovery responder");
        try {
            // Create a new (non bound) socket which is required for the reuse flag
            multicastSocket = new MulticastSocket(null);
            multicastSocket.setReuseAddress(true);

            // Get socket address and bind to the interface
            InetSocketAddress socketAddress = interfaceConfig.getConfiguredLocalAddress()
                .map(addr -> new InetSocketAddress(addr, SSDP_PORT))
                .orElse(new InetSocketAddress(SSDP_PORT));
            multicastSocket.bind(socketAddress);

            // Set socket discovery timeout to 2 min
            multicastSocket.setSoTimeout(120000);

            // if we used a local address the socket will determine if ipv4 or ipv6 is needed
            if (interfaceConfig.getConfiguredLocalAddress().isPresent()) {
                // An address-family check on the bound address. A wildcard bind is treated as
                // IPv4.
                boolean isIpv4 = multicastSocket.getLocalAddress() instanceof Inet4Address || multicastSocket.getLocalAddress().isAnyLocalAddress();
                InetAddress multicastGroup = InetAddress.getByName(isIpv4 ? SSDP_MULTICAST_GROUP : SSDP_MULTICAST_GROUP_V6);

                // Only the multicast group matching the bound address's family is joined. stop()
                // leaves exactly the groups recorded in multicastGroups.
                multicastSocket.joinGroup(new InetSocketAddress(multicastGroup, SSDP_PORT), NetworkUtil.getTheAnyInterface());
                multicastGroups = ImmutableList.of(multicastGroup);
            } else {
                final InetAddress groupV4 = InetAddress.getByName(SSDP_MULTICAST_GROUP);
                final InetAddress groupV6 = InetAddress.getByName(SSDP_MULTICAST_GROUP_V6);

                multicastSocket.joinGroup(new InetSocketAddress(groupV6, SSDP_PORT), NetworkUtil.getTheAnyInterface());
                multicastSocket.joinGroup(new InetSocketAddress(groupV4, SSDP_PORT), NetworkUtil.getTheAnyInterface());
                multicastGroups = ImmutableList.of(groupV4, groupV6);
            }

            // Core 1, max 3 threads, 1-minute idle keep-alive. The bounded queue of 30 is what
            // lets extra threads start and requests get rejected under load.
            responseExecutor = new ThreadPoolExecutor(1, 3, 1, TimeUnit.MINUTES,
                    new LinkedBlockingDeque<>(30),
                    new ThreadFactoryBuilder().setNameFormat("SsdpResponder-%d").build());
            // The listener thread starts only after the socket and executor exist. If setup throws
            // IOException, the daemon is never started.
            responderTask.startAsync();
        } catch (IOException e) {
            LOG.error("Failed to start listening for SSDP searches", e);
        }
    }

    /**
     * Stop listening for ssdp:discover requests, should be invoked when service is removed.
     */
    @Deactivate
    public void stop() {
        // The steps run in order, and a failure in one does not skip the rest. Closing the socket
        // also unblocks a pending receive, so awaitTerminated can finish within its 2 seconds.
        Suppressor.start()
            .doSuppressed(responderTask::stopAsync)
            .doSuppressed(() -> responseExecutor.shutdownNow())
            .doSuppressedForEach(multicastGroups, grp -> multicastSocket
                .leaveGroup(new InetSocketAddress(grp, SSDP_PORT), NetworkUtil.getTheAnyInterface()))
            .doSuppressed(multicastSocket::close)
            .doSuppressed(() -> responderTask.awaitTerminated(2, TimeUnit.SECONDS))
            .suppress(LOG::warn);
    }

    /**
     * Listens for SSDP discovery request and sends appropriate responses. This method is meant
     * to be wrapped by a looping thread service.
     *
     * @throws IOException if an IO exception occurs
     */
    protected void listenForSsdpMessage() throws IOException {
        byte[] buffer = new byte[1024];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try {
            multicastSocket.receive(packet);
            // The whole 1024-byte buffer is decoded, not just packet.getLength() bytes, so text
            // past the datagram's end comes from the zero-filled buffer. A request longer than
            // 1024 bytes is truncated by receive.
            String discoveryRequestString = new String(packet.getData(), StandardCharsets.UTF_8);
            Map<String, String> headers = parseSearchHeaders(discoveryRequestString);

            // if not a discovery request quit
            if (!isValidDiscoveryRequest(headers)) {
                return;
            }

            // check the dedup cache
            if (dedupCache.putIfAbsent(packet.getSocketAddress(), Boolean.TRUE) == null) {
                // we can respond and the dedup cache put the entry
                MonotonicInstant recvTime = MonotonicInstant.now();
                // The executor holds 3 threads and a queue of 30. When both are full, execute
                // throws RejectedExecutionException, which is caught below, and the request is
                // dropped. Its dedup entry stays in the cache until it expires.
                responseExecutor.execute((RunnableWithCatch) () -> respondToRequest(packet, headers, recvTime));
            } else {
                LOG.debug("Ignoring duplicate request from {}", packet.getSocketAddress());
            }
        } catch (RejectedExecutionException e) {
            LOG.debug("Dropping discover request due to backlog of requests");
        } catch (SocketTimeoutException e) {
            // suppress verbose logging, don't care if we reset every 2 min.
        }
    }

    private void respondToRequest(DatagramPacket packet, Map<String, String> headers, MonotonicInstant recvTime)
            throws UnknownHostException, IOException {
        // if we are too late just throw it away
        if (MonotonicInstant.now().since(recvTime).isLongerThan(Duration.standardSeconds(5))) {
            LOG.warn("Dropping discover request since it is too late");
            return;
        }

        Stopwatch sw = Stopwatch.createStarted();
        InetAddress incomingAddress = packet.getAddress();
        LOG.debug("Received a ssdp:discover request from {} {}", incomingAddress.getHostAddress(), recvTime);

        Set<InterfaceAddress> localIpSet = NetworkUtil.INTERFACE_SUPPLIER.get();

        InetAddress myAddress = null;
        if (productType == ProductType.FAKE_CAMERA) {
            if (interfaceConfig.getConfiguredLocalAddress().isPresent()) {
                InetAddress configuredAddress = InetAddress.getByName(interfaceConfig.getConfiguredLocalAddress().get());
                sendSsdpResponse(packet, headers, configuredAddress, incomingAddress);
            } else {
                // Counter for the periodic 1 ms pause. It only advances on sends that succeed, so
                // the pause comes after every 33rd successful interface: the 33rd, the 66th, and
                // so on.
                int i = 1;
                for (InterfaceAddress iface : localIpSet) {
                    if (InetAddressUtil.familyOf(iface.getAddress()) == InetAddressUtil.familyOf(incomingAddress)) {
                        // An interface whose send failed is skipped for 30 seconds, the expiry of
                        // interfaceResponseFailureCache. After that it is tried again.
                        if (!interfaceResponseFailureCache.containsKey(iface)) {
                            try {
                                sendSsdpResponse(packet, headers, iface.getAddress(), incomingAddress);
                                // every so often add a little sleep
                                if (i++ % 33 == 0) {
                                    SleepUtil.sleepForMillis(1L);
                                }
                            } catch (Exception ex) {
                                LOG.warn("Failed to respond to SSDP via interface {}", iface.getAddress());
                                interfaceResponseFailureCache.put(iface, true);
                            }
                        }
                    }
                }
            }
        } else {
            // otherwise respond on a single subnet:
            // if address is configured use it, otherwise look for one that is on the correct subnet
            // or respond on every address of the correct family if no matches found
            if (!interfaceConfig.getConfiguredLocalAddress().isPresent()) {
                // The first local address on the requester's subnet wins. With several matches,
                // the choice depends on the iteration order of the supplied set.
                for (InterfaceAddress ipWithSubnet : localIpSet) {
                    if (NetworkUtil.isSameSubnet(ipWithSubnet, incomingAddress)) {
                        myAddress = ipWithSubnet.getAddress();

                        LOG.debug("Match found between local IPs and the remote IP {}", ipWithSubnet);
                        break;
                    }
                }
            } else {
                myAddress = InetAddress.getByName(interfaceConfig.getConfiguredLocalAddress().get());
            }

            if (myAddress != null) {
                sendSsdpResponse(packet, headers, myAddress, incomingAddress);
            } else {
                // There is no subnet match, so every local address of the requester's family
                // answers. A failure on one address is logged and does not stop the others.
                for (InterfaceAddress iface : localIpSet) {
                    if (InetAddressUtil.familyOf(iface.getAddress()) == InetAddressUtil.familyOf(incomingAddress)) {
                        try {
                            sendSsdpResponse(packet, headers, iface.getAddress(), incomingAddress);
                        } catch (Exception e) {
                            LOG.warn("Failed to send a SSDP search response to {}: {}", iface.getAddress(), e.getMessage());
                        }
                    }
                }
            }
        }

        LOG.debug("Took {} to respond to ssdp", sw);
    }

    /**
     * Sends an SSDP response to the requestor.
     *
     * @param ssdpDiscoveryRequest original SSDP search request from requestor
     * @param sspdHeaders          headers from the SSDP discover request
     * @param localAddress         the address that got the request
     * @param remoteAddress        the address that sent the request
     * @throws IOException if an IO exception occurs while responding
     */
    protected void sendSsdpResponse(DatagramPacket ssdpDiscoveryRequest,
                                    Map<String, String> sspdHeaders, InetAddress localAddress, InetAddress remoteAddress)
            throws IOException {
        String searchTarget = sspdHeaders.get("ST");

        // blow off this request if not a registered device type
        if (!searchTarget.equals(UPNP_ROOT_DEVICE) && !registeredDevices.values().stream().anyMatch(reg -> reg.deviceType.equals(searchTarget))) {
            return;
        }

        Stream<Registration> stream;
        // If upnp:rootdevice respond for all registered devices
        // otherwise, filter the registrations for the matching device
        if (searchTarget.equals(UPNP_ROOT_DEVICE)) {
            stream = registeredDevices.values().stream();
        } else {
            stream = registeredDevices.values().stream().filter(reg -> reg.deviceType.equals(searchTarget));
        }

        InetAddress myAddress = NetworkUtil.sanitizeAddress(localAddress);

        // special case for camera, only care about the devices on the interface
        if (productType == ProductType.FAKE_CAMERA) {
            // Camera registrations are only answered from the interface whose address equals their
            // ipAddress. Registrations made without an IP have a null ipAddress and never match
            // here.
            stream = stream.filter(reg -> myAddress.getHostAddress().equals(reg.ipAddress));
        }

        stream
                .forEach(reg -> {
                    try {
                        // A fresh socket on an ephemeral port, bound to the chosen local address,
                        // is created for each registration. This makes the reply leave from the
                        // interface that matches LOCATION.
                        try (DatagramSocket responseSocket = new DatagramSocket(0, myAddress)) {
                            String responseString = buildResponseString(searchTarget, reg, myAddress);
                            byte[] searchResponse = responseString.getBytes(StandardCharsets.UTF_8);

                            DatagramPacket responsePacket = new DatagramPacket(searchResponse,
                                    searchResponse.length, remoteAddress, ssdpDiscoveryRequest.getPort());
                            LOG.debug("Sending SSDP response: {}", responseString);
                            LOG.debug("To: {}:{}", remoteAddress.getHostAddress(), ssdpDiscoveryRequest.getPort());

                            responseSocket.send(responsePacket);
                        }
                    } catch (Exception ex) {
                        // The checked exception is wrapped so it can leave the lambda. It aborts
                        // any remaining registrations in this stream and propagates to the caller,
                        // where the per-interface catch sees it.
                        throw new RuntimeException(ex);
                    }
                });
    }

    protected String buildResponseString(String searchTarget, Registration reg, InetAddress myAddress)
        throws URISyntaxException {
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 200 OK\r\n")
                .append("CACHE-CONTROL: max-age=1800\r\n")
                .append("LOCATION: ").append(getDeviceDescriptionUriString(reg.ddfPath, myAddress)).append("\r\n")
                .append("PRAGMA: \r\n").append("SERVER: judi\r\n").append("ST: ").append(searchTarget).append("\r\n")
                .append("USN: ").append(reg.udn).append("::").append(searchTarget).append("\r\n\r\n");

        return sb.toString();
    }

    /**
     * Parses an SSDP search request.
     *
     * @param strHeaders an M-SEARCH request to parse into headers
     * @return headers parsed from the request
     */
    protected Map<String, String> parseSearchHeaders(String strHeaders) {
        Map<String, String> result = new HashMap<>();

        // Header lines are split on CRLF only. The request line has no "name: value" shape and is
        // ignored unless it contains a colon.
        String[] lines = strHeaders.split("\r\n");
        for (String line : lines) {
            Matcher matcher = headerPattern.matcher(line);
            if (matcher.find() && matcher.groupCount() == 2) {
                // Names are upper-cased so lookups are case-insensitive. Values keep their case,
                // and a repeated header keeps its last value.
                result.put(matcher.group(1).toUpperCase(), matcher.group(2));
            }
        }

        return result;
    }

    /**
     * Check if a request is a discovery request and contains all the required headers.
     *
     * @param requestHeaders headers to check
     * @return true if discovery request and conforms to spec
     */
    protected boolean isValidDiscoveryRequest(Map<String, String> requestHeaders) {
        // invalid if method is not correct
        if (!requestHeaders.containsKey("MAN")
            || !requestHeaders.get("MAN").equals(SSDP_DISCOVER_METHOD)) {
            return false;
        }
        // invalid if not all needed parameters are present
        if (!requestHeaders.containsKey("MX")) {
            return false;
        }
        if (!requestHeaders.containsKey("HOST")) {
            return false;
        }
        if (!requestHeaders.containsKey("ST")) {
            return false;
        }
        return true;
    }

    protected String getDeviceDescriptionUriString(String ddfPath, InetAddress myAddress) throws URISyntaxException {
        String scheme = (productType == ProductType.FAKE_CAMERA) ? "http"
                : "https";
        int port = (productType == ProductType.FAKE_CAMERA) ? httpConfig.getHttpPort()
                : httpConfig.getHttpsPort();

        // extract a fragment if present
        String fragment = null;
        // Only the first "#" is honoured. For "a#b#c", the path becomes "a" and the fragment "b",
        // and "c" is dropped. A trailing "#" makes split return one element, and pathArray[1]
        // throws.
        if (ddfPath.contains("#")) {
            String[] pathArray = ddfPath.split("#");
            ddfPath = pathArray[0];
            fragment = pathArray[1];
        }

        return new URI(scheme, null, NetworkUtil.getHostAddress(myAddress), port, ddfPath, null, fragment)
                .toString();
    }

    @Override
    public void registerDevice(String deviceType, String ddfPath, String udn) {
        // Keyed by ddfPath, so unregisterDevice(ddfPath) removes it. Registering the same path
        // again replaces the earlier entry.
        registeredDevices.put(ddfPath, new Registration(ddfPath, deviceType, udn));
    }


    @Override
    public void registerDevice(String ipAddr, String deviceType, String ddfPath, String udn) {
        // Keyed by IP concatenated with device type, so unregisterDevice must be given that same
        // concatenation. A second registration for the same IP and type replaces the first.
        registeredDevices.put(ipAddr.concat(deviceType), new Registration(ipAddr, ddfPath, deviceType, udn));
    }

    @Override
    public void unregisterDevice(String ddfLocation) {
        registeredDevices.remove(ddfLocation);
    }

    private static class Registration {
        String ddfPath;
        String deviceType;
        String udn;
        String ipAddress;

        /**
         * Without an IP, ipAddress stays null.
         */
        Registration(String ddfPath, String deviceType, String udn) {
            this.ddfPath = ddfPath;
            this.deviceType = deviceType;
            this.udn = udn;
        }

        /**
         * The argument order differs from the three-argument constructor: ipAddress comes first.
         */
        Registration(String ipAddress, String ddfPath, String deviceType, String udn) {
            this.ddfPath = ddfPath;
            this.deviceType = deviceType;
            this.udn = udn;
            this.ipAddress = ipAddress;
        }
    }

    /**
     * Daemon to run the SSDP discovery response.
     */
    protected class SsdpSearchResponderDaemon extends LoopingThreadService {

        @Override
        public void runOneIteration() {
            // Any exception is logged so one bad iteration does not end the loop.
            try {
                listenForSsdpMessage();
            } catch (Exception e) {
                LOG.warn("Got exception in SSDP handling", e);
            }
        }
    }
}
