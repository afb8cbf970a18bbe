/*
 * Answers SSDP M-SEARCH requests for devices registered through the SsdpService methods.
 * Activation resolves the configured multicast group, opens a socket joined to it and starts a
 * looping daemon. Each daemon iteration receives one datagram, parses its headers, checks that it
 * is an ssdp:discover search and chooses which local addresses to reply from. For each chosen
 * address, matching registrations become HTTP-over-UDP 200 responses whose LOCATION points at the
 * device description on this host, sent unicast to the requester's source port. The registration
 * map is concurrent because the daemon thread reads it while the registration methods may write
 * it.
 */
package com.meldavik.vms.discovery.ssdp.responder;

import com.meldavik.vms.business.api.HttpConfig;
import com.meldavik.vms.discovery.ssdp.responder.api.SsdpService;
import com.meldavik.vms.util.MemoizingSupplier;
import com.meldavik.vms.util.network.NetworkUtil;
import com.meldavik.vms.util.threading.LoopingThreadService;
import com.meldavik.vms.vxs.api.config.JudiConfiguration;
import com.meldavik.vms.vxs.api.config.OperatingMode;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.metatype.annotations.Designate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Designate(ocd=Configuration.class)
@Component(immediate = true)
public class SsdpSearchResponder implements SsdpService {

    private static final Logger LOG = LoggerFactory.getLogger(SsdpSearchResponder.class);
    /**
     * The MAN header must equal this value exactly, including the double quotes and the case, for
     * a request to be answered.
     */
    private static final String SSDP_DISCOVER_METHOD = "\"ssdp:discover\"";
    private static final String UPNP_ROOT_DEVICE = "upnp:rootdevice";
    private static final Pattern headerPattern = Pattern.compile("^(.+?):\\s*(.*)$");
    private Configuration config;
    /**
     * Created eagerly but only started by start, after the socket exists, since each iteration
     * reads from multicastSocket.
     */
    private SsdpSearchResponderDaemon responderTask = new SsdpSearchResponderDaemon();
    private InetAddress multicastGroup;
    private MulticastSocket multicastSocket;
    /**
     * The three-argument registerDevice keys entries by DDF path, the four-argument one by IP
     * address concatenated with device type; a later registration with the same key replaces the
     * earlier one.
     */
    private Map<String, Registration> registeredDevices = new ConcurrentHashMap<>();
    /**
     * Local interface addresses come through a MemoizingSupplier configured with two minutes
     * instead of being queried on every request.
     */
    private MemoizingSupplier<Set<InterfaceAddress>> interfaceSupplier =
            MemoizingSupplier.fromCallable(NetworkUtil::getInterfaceAddresses, 2, TimeUnit.MINUTES);
    private JudiConfiguration judiConfig;
    private HttpConfig httpConfig;


    /**
     * One registered device; ipAddress stays null when registered without an address, so in faker
     * mode such a device never matches a local address and is not announced.
     */
    private class Registration {
        String ddfPath, deviceType, udn, ipAddress;

        Registration(String ddfPath, String deviceType, String udn) {
            this.ddfPath = ddfPath;
            this.deviceType = deviceType;
            this.udn = udn;
        }

        Registration(String ipAddress, String ddfPath, String deviceType, String udn) {
            this.ddfPath = ddfPath;
            this.deviceType = deviceType;
            this.udn = udn;
            this.ipAddress = ipAddress;
        }
    }
    
    @Reference
    public void bindJudiConfig(JudiConfiguration judiConfig) {
        this.judiConfig = judiConfig;
    }

    @Reference
    public void bindHttpConfig(HttpConfig httpConfig) {
        this.httpConfig = httpConfig;
    }

    @Activate
    protected void start(Configuration config) {
        LOG.info("Starting SSDP discovery responder");
        // The configuration is stored before the socket is created because createMulticastSocket
        // reads the port from it; an IOException is only logged and leaves the daemon unstarted,
        // so no searches are answered.
        this.config = config;
        try {
            multicastGroup = InetAddress.getByName(config.multicastGroupString());
            multicastSocket = createMulticastSocket(multicastGroup);
            responderTask.startAsync();
        } catch (IOException e) {
            LOG.error("Failed to start listening for SSDP searches", e);
        }
    }

    @Deactivate
    protected void stop() {
        try {
            // The daemon is asked to stop before the socket is closed, so the close can end a
            // blocked receive and the loop does not begin another; the wait is capped at two
            // seconds and a timeout is only logged.
            responderTask.stopAsync();
            freeMulticastSocket(multicastSocket, multicastGroup);
            responderTask.awaitTerminated(2, TimeUnit.SECONDS);
        } catch (TimeoutException | IOException e) {
           LOG.error("Exception while stopping SsdpSearchResponder", e);
        }
    }

    protected MulticastSocket createMulticastSocket(InetAddress multicastGroup) throws IOException {
        MulticastSocket socket;
        // Created unbound so address reuse can be enabled before bind, letting other listeners on
        // this host share the configured port.
        socket = new MulticastSocket(null);
        socket.setReuseAddress(true);
        SocketAddress socketAddress = new InetSocketAddress(config.multicastPort());
        socket.bind(socketAddress);
        socket.joinGroup(multicastGroup);
        // A 120000 ms (two minute) timeout makes receive return periodically; listenForSsdpMessage
        // treats that timeout as an empty iteration.
        socket.setSoTimeout(120000);
        return socket;
    }

    protected void freeMulticastSocket(MulticastSocket multicastSocket, InetAddress multicastGroup) throws IOException {
        try {
            // close runs even when leaving the group fails, and that failure still propagates to
            // stop, which logs it.
            multicastSocket.leaveGroup(multicastGroup);
        } finally {
            multicastSocket.close();
        }
    }

    protected void listenForSsdpMessage() throws IOException {
        InetAddress myAddress = null;
        // Datagrams longer than 1024 bytes are truncated by receive.
        byte[] buffer = new byte[1024];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

        try {
            multicastSocket.receive(packet);
            String discoveryRequestString = new String(packet.getData(), StandardCharsets.UTF_8);
            Map<String, String> headers = parseSearchHeaders(discoveryRequestString);
            if (!isValidDiscoveryRequest(headers)) {
                return;
            }

            InetAddress incomingAddress = packet.getAddress();
            LOG.debug("Received a ssdp:discover request from {}", incomingAddress.getHostAddress());

            Set<InterfaceAddress> localIpSet = interfaceSupplier.get();
            // In faker mode every non-IPv6 interface address answers, and sendSsdpResponse then
            // limits each answer to the devices registered for that address.
            if (judiConfig.getOperatingMode() == OperatingMode.FAKER) {
                // Answer from every local IPv4 address
                for (InterfaceAddress iface : localIpSet) {
                    if (iface.getAddress() instanceof Inet6Address) {
                        continue;
                    }

                    sendSsdpResponse(packet, headers, iface.getAddress(), incomingAddress);
                }
            } else {
                // A configured local address takes precedence; otherwise the first interface that
                // NetworkUtil.isSameSubnet places in the requester's subnet is used.
                if (!judiConfig.getConfiguredLocalAddress().isPresent()) {
                    for (InterfaceAddress ipWithSubnet : localIpSet) {

                        if (NetworkUtil.isSameSubnet(ipWithSubnet, incomingAddress)) {
                            myAddress = ipWithSubnet.getAddress();
                            LOG.debug("Match found between local IPs and the remote IP {}", ipWithSubnet);
                            break;
                        }
                    }
                } else {
                    myAddress = InetAddress.getByName(judiConfig.getConfiguredLocalAddress().get());
                }

                // Without a matching or configured address, answer from all interfaces
                if (myAddress != null) {
                    sendSsdpResponse(packet, headers, myAddress, incomingAddress);
                } else {
                    // No subnet match, so the response is sent from every local address of the
                    // requester's address family.
                    for (InterfaceAddress iface : localIpSet) {
                        if ((iface.getAddress() instanceof Inet6Address) != (incomingAddress instanceof Inet6Address)) {
                            continue;
                        }
                        sendSsdpResponse(packet, headers, iface.getAddress(), incomingAddress);
                    }
                }
            }
        } catch (SocketTimeoutException e ) {
            return;
        }
    }

    protected void sendSsdpResponse(DatagramPacket ssdpDiscoveryRequest, Map<String, String> sspdHeaders,
            InetAddress myAddress, InetAddress remoteAddress) throws IOException {
        // ST is present here because isValidDiscoveryRequest checked it before any call.
        String searchTarget = sspdHeaders.get("ST");
        // Requests for a type nobody registered end here; upnp:rootdevice matches every
        // registration.
        if (!searchTarget.equals(UPNP_ROOT_DEVICE)
                && !registeredDevices.values().stream().anyMatch(reg -> reg.deviceType.equals(searchTarget))) {
            return;
        }
        final Stream<Registration> stream;
        if (searchTarget.equals(UPNP_ROOT_DEVICE)) {
            stream = registeredDevices.values().stream();
        } else {
            stream = registeredDevices.values().stream().filter(reg -> reg.deviceType.equals(searchTarget));
        }

        // In faker mode only devices registered for this local address respond
        Stream<Registration> filteredStream;
        if (judiConfig.getOperatingMode() == OperatingMode.FAKER) {
            filteredStream = stream.filter(reg -> myAddress.getHostAddress().equals(reg.ipAddress));
        } else {
            filteredStream = stream;
        }
        filteredStream
                .forEach(reg -> {
                    // A fresh socket on an ephemeral port bound to myAddress per registration
                    // makes the reply leave from the same local address that LOCATION names.
                    try (DatagramSocket responseSocket = new DatagramSocket(0, myAddress)) {
                        byte[] searchResponse = buildResponseString(searchTarget, reg, myAddress)
                                .getBytes(StandardCharsets.UTF_8);
                        // The reply goes unicast to the requester's address and source port, not
                        // to the multicast group.
                        DatagramPacket responsePacket = new DatagramPacket(searchResponse, searchResponse.length,
                                remoteAddress, ssdpDiscoveryRequest.getPort());
                        LOG.debug("Sending SSDP response: {}", new String(searchResponse, StandardCharsets.UTF_8));
                        LOG.debug("To: {}:{}", remoteAddress.getHostAddress(), ssdpDiscoveryRequest.getPort());
                        responseSocket.send(responsePacket);
                    }
                    catch(Exception ex) {
                        // The lambda cannot throw checked exceptions, so failures are wrapped;
                        // this abandons the rest of the current request and ends up logged by
                        // runOneIteration.
                        throw new RuntimeException(ex);
                    }
                });
    }

    protected String buildResponseString(String searchTarget, Registration reg, InetAddress myAddress)
            throws URISyntaxException {
        StringBuilder sb = new StringBuilder();
        // Each registration yields one response; USN joins the UDN and the search target with
        // "::", so udn "uuid:x" searched as upnp:rootdevice gives "uuid:x::upnp:rootdevice", and
        // the blank line ends the message.
        sb.append("HTTP/1.1 200 OK\r\n")
          .append("CACHE-CONTROL: max-age=1800\r\n")
          .append("LOCATION: ").append(getDeviceDescriptionUriString(reg.ddfPath, myAddress)).append("\r\n")
          .append("PRAGMA: \r\n")
          .append("SERVER: judi\r\n")
          .append("ST: ").append(searchTarget).append("\r\n")
          .append("USN: ").append(reg.udn).append("::").append(searchTarget).append("\r\n\r\n");
        return sb.toString();
    }

    protected Map<String, String> parseSearchHeaders(String strHeaders) {
        Map<String, String> result = new HashMap<>();
        // Lines without a colon, such as the M-SEARCH request line, don't match and are dropped;
        // names are uppercased so lookups ignore case, values are kept as sent, and a repeated
        // header keeps its last value.
        for (String line : strHeaders.split("\r\n")) {
            Matcher matcher = headerPattern.matcher(line);
            if (matcher.find() && matcher.groupCount() == 2) {
                result.put(matcher.group(1).toUpperCase(), matcher.group(2));
            }
        }
        return result;
    }

    protected boolean isValidDiscoveryRequest(Map<String, String> requestHeaders) {
        if (!requestHeaders.containsKey("MAN") || !requestHeaders.get("MAN").equals(SSDP_DISCOVER_METHOD)) {
            return false;
        }

        // Only presence is checked for MX, HOST and ST; their values are not validated.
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
        // Faker mode advertises plain HTTP on the HTTP port, any other mode HTTPS on the HTTPS
        // port.
        String scheme = judiConfig.getOperatingMode() == OperatingMode.FAKER ? "http" : "https";
        int port = judiConfig.getOperatingMode() == OperatingMode.FAKER ? httpConfig.getHttpPort()
                : httpConfig.getHttpsPort();
        String fragment = null;
        // A '#' splits the DDF path into path and fragment so URI encodes them separately:
        // "/desc.xml#x" gives path "/desc.xml" and fragment "x", and text after a second '#' is
        // dropped.
        if (ddfPath.contains("#")) {
            String[] pathArray = ddfPath.split("#");
            ddfPath = pathArray[0];
            fragment = pathArray[1];
        }
        return new URI(scheme, null, NetworkUtil.getHostAddress(myAddress), port, ddfPath, null, fragment).toString();
    }

    protected class SsdpSearchResponderDaemon extends LoopingThreadService {

        @Override
        public void runOneIteration() {
            // Every exception is logged as a warning and not rethrown, so a failed receive or send
            // ends only this iteration, including the failure from closing the socket during stop.
            try {
                listenForSsdpMessage();
            } catch(Exception e) {
                LOG.warn("Got exception in SSDP handling", e);
            }
        }
    }

    @Override
    public void registerDevice(String deviceType, String ddfPath, String udn) {
        // Keyed by ddfPath, the same value unregisterDevice takes to remove it.
        registeredDevices.put(ddfPath, new Registration(ddfPath, deviceType, udn));
    }

    @Override
    public void registerDevice(String ipAddress, String deviceType, String ddfPath, String udn) {
        // Keyed by address plus type so each local address can register its own device
        registeredDevices.put(ipAddress.concat(deviceType), new Registration(ipAddress, ddfPath, deviceType, udn));
    }

    @Override
    public void unregisterDevice(String ddfLocation) {
        // Removes only the entry whose key equals ddfLocation; a key that is absent is ignored.
        registeredDevices.remove(ddfLocation);
    }

}
