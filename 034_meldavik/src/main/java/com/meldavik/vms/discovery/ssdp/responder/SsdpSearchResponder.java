/*
 * Answers SSDP M-SEARCH requests from UPnP clients with unicast replies that point to each
 * registered device's description document over HTTP(S). A looping daemon blocks on a multicast
 * socket, parses and checks each datagram's headers, drops repeats from the same sender within
 * five seconds, and queues the rest on a small bounded executor. Each queued task picks the local
 * address or addresses to answer from, then sends one datagram per registration matching the
 * search target. Registrations live in a concurrent map shared between the registration API and
 * the responder threads. start() must run before any request is handled, and stop() tears down in
 * a fixed order.
 */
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
 * The SsdpSearchResponder listens and responds to SSDP search requests by other UPnP clients. The
 * ssdp discovery response contains the LOCATION of the registered device description XML endpoint.
 *
 * If a service wishes to be discovered by the product, the service must register with the
 * SsdpService interface. When registering the service, it must pass the ddfPath, which is the path
 * to which the description XML document is bound to in the HTTP server, the device type, and UDN.
 */
@Component
public class SsdpSearchResponder implements SsdpService {
	private static final Logger LOG = LoggerFactory.getLogger(SsdpSearchResponder.class);
	/**
	 * Kept with its double quotes because the MAN header carries the quoted token, and the check
	 * compares the raw header value exactly.
	 */
	private static final String SSDP_DISCOVER_METHOD = "\"ssdp:discover\"";
	private static final String UPNP_ROOT_DEVICE = "upnp:rootdevice";
	private static final Pattern headerPattern = Pattern.compile("^(.+?):\\s*(.*)$");

	private static final String SSDP_MULTICAST_GROUP = "239.255.255.250";
	private static final String SSDP_MULTICAST_GROUP_V6 = "FF02::C";
	private static final int SSDP_PORT = 1900;

	/**
	 * Keyed by the sender's socket address (IP and port); an entry expires five seconds after it
	 * is written, so only the first search from a given address and port in that window is
	 * answered.
	 */
	private Map<Object, Object> dedupCache = CacheBuilder.newBuilder().expireAfterWrite(5, TimeUnit.SECONDS).<Object, Object>build().asMap();

	private SsdpSearchResponderDaemon responderTask = new SsdpSearchResponderDaemon();
	private ExecutorService responseExecutor;
	private List<InetAddress> multicastGroups = Collections.emptyList();
	private MulticastSocket multicastSocket;

	/**
	 * Keyed by ddfPath for the three-argument registration and by ipAddress concatenated with
	 * deviceType for the four-argument one; a later registration under the same key replaces the
	 * earlier one.
	 */
	private Map<String, Registration> registeredDevices = new ConcurrentHashMap<>();

	private static class Registration {
		/** location, e.g. /discovery */
		String ddfPath;
		/** urn:meldavik-com:device:judi0:0 */
		String deviceType;
		/** uuid:meldavik-judi0:0123456-abcdef */
		String udn;
		/** IP of the registrant, to limit the SSDP responses */
		String ipAddress;

		/**
		 * Leaves ipAddress null, so in FAKE_CAMERA mode the per-address filter in sendSsdpResponse
		 * never matches this registration.
		 */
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

	private ProductType productType;
	private ProductInformation product;
	private HttpConfig httpConfig;
	private InterfaceConfig interfaceConfig;


	@Inject
	public SsdpSearchResponder(ProductInformation productInformation, HttpConfig httpConfig,
							   InterfaceConfig interfaceConfig) {
		this.product = productInformation;
		this.productType = productInformation.getProductType();
		this.httpConfig = httpConfig;
		this.interfaceConfig = interfaceConfig;
	}

	/**
	 * Only respondToRequest reads this field; sendSsdpResponse and getDeviceDescriptionUriString
	 * ask product for its type instead.
	 */
	public void setType(ProductType type) {
		this.productType = type;
	}

	@Activate
	public void start() {
		LOG.info("Starting SSDP discovery responder");
		try {
			// Created unbound so that address reuse can be enabled before bind, letting other SSDP
			// listeners share port 1900.
			multicastSocket = new MulticastSocket(null);
			multicastSocket.setReuseAddress(true);

			InetSocketAddress socketAddress = interfaceConfig.getConfiguredLocalAddress()
					.map(addr -> new InetSocketAddress(addr, SSDP_PORT))
					.orElse(new InetSocketAddress(SSDP_PORT));

			multicastSocket.bind(socketAddress);
			// receive() gives up after 120 seconds with a SocketTimeoutException, which
			// listenForSsdpMessage swallows so the loop iteration ends normally.
			multicastSocket.setSoTimeout(120_000);

			if (interfaceConfig.getConfiguredLocalAddress().isPresent()) {
				// Binding directly to an address implies one family - so we only support one family
				boolean isIpv4 = multicastSocket.getLocalAddress() instanceof Inet4Address || multicastSocket.getLocalAddress().isAnyLocalAddress();
				InetAddress multicastGroup = InetAddress.getByName(isIpv4 ? SSDP_MULTICAST_GROUP : SSDP_MULTICAST_GROUP_V6);
				multicastSocket.joinGroup(multicastGroup);
				multicastGroups = ImmutableList.of(multicastGroup);
			} else {
				// We don't know what the incoming interface is, so we need to join all families
				InetAddress groupV4 = InetAddress.getByName(SSDP_MULTICAST_GROUP);
				InetAddress groupV6 = InetAddress.getByName(SSDP_MULTICAST_GROUP_V6);

				multicastSocket.joinGroup(groupV6);
				multicastSocket.joinGroup(groupV4);

				multicastGroups = ImmutableList.of(groupV4, groupV6);
			}


			// One core thread and a queue of 30; a second and third thread start only once the
			// queue is full, and further tasks are rejected with RejectedExecutionException, which
			// listenForSsdpMessage catches and logs.
			responseExecutor = new ThreadPoolExecutor(1, 3, 1, TimeUnit.MINUTES,
					new LinkedBlockingDeque<>(30),
					new ThreadFactoryBuilder().setNameFormat("SsdpResponder-%d").build());
			responderTask.startAsync();
		} catch (IOException e) {
			LOG.error("Failed to start listening for SSDP searches", e);
		}
	}

	@Deactivate
	public void stop() {
		// Each step runs even if an earlier one fails, with failures gathered and logged as one
		// warning; the daemon is told to stop first, and closing the socket ends any blocked
		// receive before waiting up to two seconds for the daemon to finish.
		Suppressor.start()
				.doSuppressed(responderTask::stopAsync)
				.doSuppressed(() -> responseExecutor.shutdownNow())
				.doSuppressedForEach(multicastGroups, multicastSocket::leaveGroup)
				.doSuppressed(multicastSocket::close)
				.doSuppressed(() -> responderTask.awaitTerminated(2, TimeUnit.SECONDS))
				.suppress(LOG::warn);
	}

	protected void listenForSsdpMessage() throws IOException {
		// Datagrams longer than 1024 bytes are truncated to this buffer.
		byte[] buffer = new byte[1024];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		try {
			multicastSocket.receive(packet);

			// See if it is a ssdp discover request
			String discoveryRequestString = new String(packet.getData(), StandardCharsets.UTF_8);
			Map<String, String> headers = parseSearchHeaders(discoveryRequestString);
			if (!isValidDiscoveryRequest(headers)) {
				return;
			}

			// putIfAbsent returns null only for the first request from this sender in the cache
			// window, so only that one is queued.
			if (dedupCache.putIfAbsent(packet.getSocketAddress(), Boolean.TRUE) == null) {
				// Taken before queuing so respondToRequest can measure how long the task waited in
				// the executor.
				MonotonicInstant recvTime = MonotonicInstant.now();
				responseExecutor.execute((RunnableWithCatch) () -> respondToRequest(packet, headers, recvTime));
			} else {
				LOG.debug("Ignoring duplicate request from {}", packet.getSocketAddress());
			}
		} catch (RejectedExecutionException e) {
			LOG.debug("Dropping discover request due to backlog of requests");
		} catch (SocketTimeoutException e) {
			// Not a problem
			return;
		}

	}

	private void respondToRequest(DatagramPacket packet, Map<String, String> headers, MonotonicInstant recvTime) throws UnknownHostException, IOException {
		// A request that waited more than five seconds in the queue is discarded unanswered.
		if (MonotonicInstant.now().since(recvTime).isLongerThan(Duration.standardSeconds(5))) {
			// An excessive delay means that our response is likely too late to be useful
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
				// Counts responses sent; after every 33rd (33, 66, ...) the thread sleeps 1 ms
				// before continuing.
				int i = 1;
				for (InterfaceAddress iface : localIpSet) {
					if (InetAddressUtil.familyOf(iface.getAddress()) == InetAddressUtil.familyOf(incomingAddress)) {
						sendSsdpResponse(packet, headers, iface.getAddress(), incomingAddress);
						if (i++ % 33 == 0) {
							// Don't blow out the network stack
							SleepUtil.sleepForMillis(1);
						}
					}
				}
			}
		} else {
			// If interface is provided, just use it and don't bother looking for the subnet mask
			if (!interfaceConfig.getConfiguredLocalAddress().isPresent()) {
				// The first local address whose subnet contains the requester is used; the rest
				// are not tried.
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
				// Send one response to the subnet we're on
				sendSsdpResponse(packet, headers, myAddress, incomingAddress);
			} else {
				// Reached only when no local subnet contains the requester; each address of the
				// requester's family answers, and a failure on one address is logged without
				// stopping the others.
				for (InterfaceAddress iface : localIpSet) {
					// Send one response from every local address of the requester's family
					if (InetAddressUtil.familyOf(iface.getAddress()) == InetAddressUtil.familyOf(incomingAddress)) {
						try {
							sendSsdpResponse(packet, headers, iface.getAddress(), incomingAddress);
						} catch (Exception e) {
							// Some IPs will not be routable, and our response will fail - that's OK
							LOG.warn("Failed to send a SSDP search response to {}: {}", iface.getAddress(), e.getMessage());
						}
					}
				}
			}
		}
		LOG.debug("Took {} to respond to ssdp", sw);

	}

	protected void sendSsdpResponse(DatagramPacket ssdpDiscoveryRequest, Map<String, String> sspdHeaders, InetAddress localAddress,
	                                InetAddress remoteAddress) throws IOException {
		// Present because isValidDiscoveryRequest rejects requests without an ST header.
		String searchTarget = sspdHeaders.get("ST");

		// Nothing is sent unless the target is upnp:rootdevice or at least one registration has
		// exactly that device type.
		if (!searchTarget.equals(UPNP_ROOT_DEVICE)
				&& !registeredDevices.values().stream().anyMatch(reg -> reg.deviceType.equals(searchTarget))) {
			return;
		}

		Stream<Registration> stream;
		if (searchTarget.equals(UPNP_ROOT_DEVICE)) {
			stream = registeredDevices.values().stream();
		} else {
			stream = registeredDevices.values().stream()
					.filter(reg -> reg.deviceType.equals(searchTarget));
		}
		final InetAddress myAddress = NetworkUtil.sanitizeAddress(localAddress);


		// If we're a camera, hide services that are registered for other IPs
		if (product.getProductType() == ProductType.FAKE_CAMERA) {
			stream = stream.filter(reg ->
					myAddress.getHostAddress().equals(reg.ipAddress)
			);
		}

		stream.forEach(reg -> {
			// Bound to the chosen local address on an ephemeral port so the reply leaves from that
			// address; it is sent to the requester's source port, not to 1900.
			try (DatagramSocket responseSocket = new DatagramSocket(0, myAddress)) {
				// Build string
				String responseString = buildResponseString(searchTarget, reg, myAddress);
				byte[] searchResponse = responseString.getBytes(StandardCharsets.UTF_8);

				// Send the datagram packet
				DatagramPacket responsePacket = new DatagramPacket(
						searchResponse, searchResponse.length,
						remoteAddress, ssdpDiscoveryRequest.getPort());
				LOG.debug("Sending SSDP response: {}", responseString);
				LOG.debug("To: {}:{}", remoteAddress.getHostAddress(), ssdpDiscoveryRequest.getPort());
				responseSocket.send(responsePacket);
			} catch (Exception e) {
				// Wrapped because the lambda cannot throw checked exceptions; it stops the
				// remaining registrations for this address and reaches the caller, where the
				// multi-address loop in respondToRequest catches it.
				throw new RuntimeException(e);
			}
		});

	}

	protected String buildResponseString(String searchTarget, Registration reg, InetAddress myAddress) throws URISyntaxException {
		StringBuilder sb = new StringBuilder();

		// With target upnp:rootdevice and udn uuid:x, the USN line reads "USN:
		// uuid:x::upnp:rootdevice"; the blank line at the end closes the header block.
		sb.append("HTTP/1.1 200 OK\r\n")
				.append("CACHE-CONTROL: max-age=1800\r\n")
				.append("LOCATION: ")
				.append(getDeviceDescriptionUriString(reg.ddfPath, myAddress))
				.append("\r\n")
				.append("PRAGMA: \r\n")
				.append("SERVER: judi\r\n")
				.append("ST: ")
				.append(searchTarget)
				.append("\r\n")
				.append("USN: ")
				.append(reg.udn)
				.append("::")
				.append(searchTarget)
				.append("\r\n\r\n");


		return sb.toString();
	}

	protected Map<String, String> parseSearchHeaders(String strHeaders) {
		Map<String, String> result = new HashMap<>();
		// Header names are upper-cased so lookups ignore their case, while values keep their case;
		// a repeated header keeps its last value.
		for (String line : strHeaders.split("\r\n")) {
			Matcher matcher = headerPattern.matcher(line);
			if (matcher.find() && matcher.groupCount() == 2) {
				result.put(matcher.group(1).toUpperCase(), matcher.group(2));
			}
		}
		return result;
	}

	/**
	 * Typical discovery request:
	 * <pre>
	 * M-SEARCH * HTTP/1.1
	 * ST: urn:meldavik-com:service:pusher-service:4.0.*
	 * MAN: "ssdp:discover"
	 * MX: 1
	 * HOST: 239.255.255.250:1900
	 * </pre>
	 */
	protected boolean isValidDiscoveryRequest(Map<String, String> requestHeaders) {
		// The comparison is exact and case-sensitive, quotes included; MX, HOST and ST only need
		// to be present, whatever their values.
		if (!requestHeaders.containsKey("MAN") || !requestHeaders.get("MAN").equals(SSDP_DISCOVER_METHOD)) {
			return false;
		}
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
		// FAKE_CAMERA points clients to plain HTTP on the HTTP port; every other product type
		// points them to HTTPS on the HTTPS port.
		String scheme = product.getProductType() == ProductType.FAKE_CAMERA ? "http" : "https";
		int port = product.getProductType() == ProductType.FAKE_CAMERA ? httpConfig.getHttpPort() : httpConfig.getHttpsPort();

		String fragment = null;
		// Splits on '#', so "/discovery#main" gives path "/discovery" and fragment "main"; the
		// multi-argument URI constructor below then quotes characters that are illegal in each
		// part.
		if (ddfPath.contains("#")) {
			String[] pathArray = ddfPath.split("#");
			ddfPath = pathArray[0];
			fragment = pathArray[1];
		}

		return new URI(
				scheme, null, NetworkUtil.getHostAddress(myAddress),
				port, ddfPath, null, fragment).toString();

	}

	/**
	 * Each iteration waits for at most one datagram; any exception is logged and swallowed so the
	 * next iteration still runs.
	 */
	protected class SsdpSearchResponderDaemon extends LoopingThreadService {
		@Override
		public void runOneIteration() {
			try {
				listenForSsdpMessage();
			} catch (Exception e) {
				LOG.warn("Got exception in SSDP handling", e);
			}
		}
	}

	//----------------------------------------------------------
	// Service registration API (SsdpService)
	//----------------------------------------------------------
	@Override
	public void registerDevice(String deviceType, String ddfPath, String udn) {
		// Keyed by ddfPath, so unregisterDevice(ddfPath) removes this entry.
		registeredDevices.put(ddfPath, new Registration(ddfPath, deviceType, udn));
	}

	@Override
	public void registerDevice(String ipAddress, String deviceType, String ddfPath, String udn) {
		// Keyed by ipAddress + deviceType, so unregisterDevice removes this entry only when given
		// that same concatenated key.
		registeredDevices.put(ipAddress.concat(deviceType),
				new Registration(ipAddress, ddfPath, deviceType, udn));
	}

	@Override
	public void unregisterDevice(String ddfLocation) {
		// Removes only an entry whose key equals the argument exactly; an unknown key changes
		// nothing.
		registeredDevices.remove(ddfLocation);
	}
}
