package com.meldavik.vms.util.network;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.google.common.primitives.UnsignedBytes;
import com.meldavik.vms.util.MemoizingSupplier;
import com.meldavik.vms.util.collections.CollectionUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkUtil {

  public static final int MIN_PORT = 1;
  public static final int MAX_PORT = 65535;
  public static final Range<Integer> PORT_RANGE = Range.closed(MIN_PORT, MAX_PORT);
  /**
   * Caches the interface scan for two minutes, so address changes on the host can take that long
   * to show up in getLocalIpAddresses and supportsIpv4.
   */
  public static final MemoizingSupplier<Set<InterfaceAddress>> INTERFACE_SUPPLIER = MemoizingSupplier
      .fromCallable(NetworkUtil::getInterfaceAddresses, 2, TimeUnit.MINUTES);

  private static final Logger log = LoggerFactory.getLogger(NetworkUtil.class);

  private static final ImmutableList<String> MICROSOFT_LOOPBACK_ADAPTER_DISPLAY_NAMES =
      ImmutableList.of("Microsoft Loopback Adapter", "Microsoft KM-TEST Loopback Adapter");
  private static final String[] PTR_ATTRIBUTE = new String[] {"PTR"};


  private static final Hashtable<String, String> REVERSE_DNS_LOOKUP_ENV = new Hashtable<>();

  static {
    REVERSE_DNS_LOOKUP_ENV.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
  }


  private NetworkUtil() {}

  public static class InetAddressComparator implements Comparator<InetAddress> {

    private final Comparator<byte[]> addressComparator = UnsignedBytes.lexicographicalComparator();

    @Override
    public int compare(InetAddress addr1, InetAddress addr2) {
      if ((addr1 instanceof Inet4Address) && (addr2 instanceof Inet6Address)) {
        return -1;
      } else if ((addr1 instanceof Inet6Address) && (addr2 instanceof Inet4Address)) {
        return 1;
      }

      return addressComparator.compare(addr1.getAddress(), addr2.getAddress());
    }

  }

  @SuppressWarnings("CatchAndPrintStackTrace")
  private static Set<InetAddress> getMicrosoftNetworkLoadBalancerAddresses() {
    Set<InetAddress> nlbAddresses = new HashSet<>();

    // Tries System32 first and falls back to Sysnative, which covers a 32-bit JVM on 64-bit
    // Windows. If neither path is executable, the result is an empty set.
    File nlbExe = new File(System.getenv("SystemRoot") + "\\System32\\nlb.exe");
    if (!nlbExe.canExecute()) {
      nlbExe = new File(System.getenv("SystemRoot") + "\\Sysnative\\nlb.exe");

      if (!nlbExe.canExecute()) {
        return nlbAddresses;
      }
    }

    List<String> nlbCommand = new ArrayList<>(3);
    nlbCommand.add(nlbExe.getAbsolutePath());
    nlbCommand.add("display");
    nlbCommand.add("all");

    BufferedReader reader = null;
    try {
      Process process = new ProcessBuilder().command(nlbCommand).redirectErrorStream(true).start();
      InputStream stdout = process.getInputStream();

      reader = new BufferedReader(new InputStreamReader(stdout, StandardCharsets.UTF_8));
      // The nlb output gives a rule count followed by that many lines that start with an address.
      // Only lines matching the address pattern count toward the rules still to read.
      Pattern numberOfRulesPattern = Pattern.compile("^NumberOfRules\\s*\\((\\d+)\\)");
      Pattern vipPattern = Pattern.compile("^([0-9:\\.]+)");

      int rulesToRead = 0;
      String line;
      while ((line = reader.readLine()) != null) {
        if (rulesToRead > 0) {
          Matcher matcher = vipPattern.matcher(line);
          if (matcher.find()) {
            String vipAsString = matcher.group(1);
            nlbAddresses.add(InetAddress.getByName(vipAsString));
            --rulesToRead;
          }
        } else {
          Matcher matcher = numberOfRulesPattern.matcher(line);
          if (matcher.find()) {
            String rulesToReadAsString = matcher.group(1);
            rulesToRead = Integer.parseInt(rulesToReadAsString);
          }
        }
      }

      // Waits for exit only after stdout has been drained, so a full output pipe cannot stall the
      // child process.
      process.waitFor();
    } catch (Exception ex) {
      log.warn("Failure executing nlb.exe command", ex);
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
          log.trace("Failed to close BufferedReader", e);
        }
      }
    }

    return nlbAddresses;
  }

  public static Set<InterfaceAddress> getInterfaceAddresses() throws SocketException, UnknownHostException {
    Set<InterfaceAddress> localIpSetWithSubnets = new HashSet<>();

    List<NetworkInterface> list = Collections
                                      .list(NetworkInterface.getNetworkInterfaces());
    log.debug("{} interfaces", list.size());
    for (NetworkInterface iface : list) {
      // Loopback and down interfaces are skipped, so a loopback address can never appear in the
      // interface set.
      if (iface.isLoopback() || !iface.isUp()) {
        log.trace("Interface {} [{}] is loopback or down", iface.getName(), iface.getDisplayName());
        continue;
      }

      // Windows loopback adapters report as non-loopback, so they are excluded by display name.
      if (SystemUtils.IS_OS_WINDOWS && MICROSOFT_LOOPBACK_ADAPTER_DISPLAY_NAMES.contains(iface.getDisplayName())) {
        continue;
      }

      // Loop across the NICs on this host. A NIC can have more than one IP address (eg, an IP v4 and
      // and IP v6), so we need all of them to deal with situations where a device uses one address but
      // not the other.
      localIpSetWithSubnets.addAll(iface.getInterfaceAddresses());
    }
    return localIpSetWithSubnets;
  }

  /**
   * @return all local addresses (v4 and v6)
   */
  public static ImmutableList<InetAddress> getLocalIpAddresses() {
    Set<InterfaceAddress> addrs = INTERFACE_SUPPLIER.get();

    // The TreeSet with InetAddressComparator removes duplicates and puts IPv4 first, so the first
    // element is the lowest IPv4 address whenever one exists.
    Set<InetAddress> localAddresses = new TreeSet<>(new InetAddressComparator());
    for (InterfaceAddress s : addrs) {
      localAddresses.add(s.getAddress());
    }

    return ImmutableList.copyOf(localAddresses);
  }

  /**
   * @return The "primary" address of the local host. After sorting the addresses, picks the first IPv4
   *         address (if one exists)
   */
  public static java.util.Optional<InetAddress> getLocalPrimaryAddress() {
    // Empty when the host has no up, non-loopback interface.
    return CollectionUtils.firstFrom(getLocalIpAddresses());
  }

  public static String getLocalHostName() throws UnknownHostException {
    if (SystemUtils.IS_OS_WINDOWS) {
      // On Windows this reads the environment variable and may return null if it is unset.
      return System.getenv("COMPUTERNAME");
    }
    return InetAddress.getLocalHost().getHostName();
  }

  public static InetAddress stringToAddress(String addressAsString) throws UnknownHostException {
    // Only accept literals starting with a hex digit or a colon, so no host name lookup is attempted
    if ((Character.digit(addressAsString.charAt(0), 16) == -1) && (addressAsString.charAt(0) != ':')) {
      throw new UnknownHostException();
    }
    return InetAddress.getByName(addressAsString);
  }

  public static boolean isLinkLocalAddress(String addressAsString) throws UnknownHostException {
    InetAddress address = stringToAddress(addressAsString);
    return address.isLinkLocalAddress() || address.isMCLinkLocal();
  }

  /**
   * Given a IP address, determine if that belongs to a local interface on this machine.
   *
   * @param address InetAddress
   * @return True if at least one local ip address matches the given address
   * @throws SocketException if <code>NetworkInterface.getNetworkInterfaces</code> fails
   */
  @SuppressWarnings("WeakerAccess")
  public static boolean isThisMyLocalIpAddress(InetAddress address) throws SocketException {
    Preconditions.checkNotNull(address);

    // Load balancer addresses live in the list returned from getLocalIpAddresses, so they are
    // filtered out here.
    if (SystemUtils.IS_OS_WINDOWS && getMicrosoftNetworkLoadBalancerAddresses().contains(address)) {
      return false;
    }

    return getLocalIpAddresses().contains(address);
  }

  public static boolean isSameSubnet(InterfaceAddress interfaceAddress, InetAddress ip) {
    InetAddress interfaceAddr = interfaceAddress.getAddress();
    short prefixLength = interfaceAddress.getNetworkPrefixLength();
    log.debug("Same subnet? Interface {}/{} vs {}", interfaceAddress, prefixLength, ip);

    // upperMatchingBits returns -1 for mixed IPv4 and IPv6, so those never match a non-negative
    // prefix.
    return upperMatchingBits(interfaceAddr, ip) >= prefixLength;
  }

  public static int upperMatchingBits(InetAddress one, InetAddress two) {
    final byte[] oneBytes = one.getAddress();
    final byte[] twoBytes = two.getAddress();

    // Different address families give -1 instead of a bit count.
    if (oneBytes.length != twoBytes.length) {
      return -1;
    }

    int bits = 0;
    int byteIdx = 0;

    /* first compare just raw bytes */
    for (; byteIdx < oneBytes.length; byteIdx++) {
      if (oneBytes[byteIdx] != twoBytes[byteIdx]) {
        break;
      }
      bits += 8;
    }

    /* then count the matching leading bits of the first differing byte */
    /* make the most left bit the mask starter */
    for (int mask = 0x0000_0080; mask > 0; mask >>>= 1) {
      if (byteIdx >= oneBytes.length) {
        break;
      }

      if ((oneBytes[byteIdx] & mask) != (twoBytes[byteIdx] & mask)) {
        break;
      }

      /* otherwise, save off the one bit */
      bits++;
    }

    return bits;
  }

  /**
   * @return A local address that would be the best local address to send to given the target
   *         address
   */
  public static InetAddress pickBestLocalAddressToCommunicateWith(
      InetAddress target, Set<InterfaceAddress> interfaces) {
    Preconditions.checkNotNull(target, "Must specify a target!");
    Preconditions.checkArgument(!interfaces.isEmpty(), "Must specify at least one interface");

    Set<IpAndPrefix> wrappers = interfaces.stream().map(iface -> wrapInterfaceAddress(iface))
        .collect(Collectors.toSet());

    Ip chosenAddr = pickBestAddressToCommunicateWith(new Ip(target), wrappers);
    return chosenAddr.toAddress();
  }

  public static IpAndPrefix wrapInterfaceAddress(InterfaceAddress iface) {
    return new IpAndPrefix(new Ip(iface.getAddress()), (int) iface.getNetworkPrefixLength());
  }

  public static Ip pickBestAddressToCommunicateWith(Ip target, Set<IpAndPrefix> interfaces) {
    Preconditions.checkNotNull(target, "Must specify a target!");
    Preconditions.checkArgument(!interfaces.isEmpty(), "Must specify at least one interface");

    final InetAddress targetAddress = target.toAddress();
    // A loopback target is answered by itself rather than by any interface.
    if (targetAddress.isLoopbackAddress()) {
      return target;
    }

    // With a single interface it is returned even when it shares no bits with the target.
    if (interfaces.size() == 1) {
      return interfaces.iterator().next().getIp();
    }

    // <matching-bits, ip>
    Comparator<Pair<Integer, Ip>> cmp = new Comparator<Pair<Integer, Ip>>() {
      @Override
      public int compare(Pair<Integer, Ip> one, Pair<Integer, Ip> two) {
        return two.getLeft().compareTo(one.getLeft());
      }
    };
    final PriorityQueue<Pair<Integer, Ip>> q = new PriorityQueue<>(interfaces.size(), cmp);

    for (IpAndPrefix addr : interfaces) {
      int matchingBits = upperMatchingBits(addr.getIp().toAddress(), targetAddress);
      // The first interface whose subnet contains the target wins, in set iteration order.
      if (matchingBits >= addr.getPrefixLength()) {
        log.trace("Using {} for {} because of subnet match", addr, target);
        return addr.getIp();
      }

      // Zero or -1 (a different family) is never queued, so such interfaces are only reachable
      // through the arbitrary fallback.
      if (matchingBits > 0) {
        log.trace("Bits matched with {} is {}", addr.getIp(), matchingBits);
        // otherwise, priority queue the matching bits
        q.add(Pair.of(matchingBits, addr.getIp()));
      }
    }

    if (!q.isEmpty()) {
      // otherwise, return the longest matching bits
      Ip addr = q.poll().getRight();
      log.trace("Using {} due to best bit match", addr);
      return addr;
    }

    // otherwise, return the first in the set, which is effectively arbitrary
    // this should be really unlikely...
    log.warn("This seems unlikely: using a random nic");
    return interfaces.iterator().next().getIp();
  }

  public static String getHostAddress(InetAddress address) {
    String rawAddress = address.getHostAddress();
    int idx = rawAddress.indexOf('%');
    // Strips an IPv6 zone suffix, for example fe80::1%eth0 becomes fe80::1.
    if (idx > 0) {
      rawAddress = rawAddress.substring(0, idx);
    }

    return rawAddress;
  }

  public static boolean isAddressOfNetworkInterface(InetAddress address) throws SocketException, UnknownHostException {
    Preconditions.checkNotNull(address);
    Set<InterfaceAddress> addrs = getInterfaceAddresses();
    for (InterfaceAddress s : addrs) {
      if (address.equals(s.getAddress())) {
        return true;
      }
    }

    return false;
  }

  public static String getUriSafeHost(String host) {
    // IPv6 literals contain colons and need brackets in a URI host; text that is already bracketed
    // is left unchanged.
    if (!host.startsWith("[") && host.contains(":")) {
      host = String.format("[%s]", host);
    }
    return host;
  }

  public static String getUriSafeHostAddress(InetAddress addr) {
    return getUriSafeHost(getHostAddress(addr));
  }

  public static String getUriSafeHost(Host host) {
    return getUriSafeHost(host.toString());
  }

  public static InetSocketAddress sanitizeAddress(InetSocketAddress senderAddress) {
    // Unresolved addresses and IPv4 addresses carry no scope, so they are returned unchanged.
    if (senderAddress.isUnresolved() || senderAddress.getAddress() instanceof Inet4Address) {
      return senderAddress;
    }

    int port = senderAddress.getPort();
    return new InetSocketAddress(sanitizeAddress(senderAddress.getAddress()), port);
  }

  public static InetAddress sanitizeAddress(InetAddress senderAddress) {
    if (!(senderAddress instanceof Inet6Address)) {
      return senderAddress;
    }

    if (!senderAddress.getHostAddress().contains("%")) {
      return senderAddress;
    }

    try {
      // Rebuilding from raw bytes drops the scope id, so the address no longer compares unequal to
      // its unscoped form.
      return InetAddress.getByAddress(senderAddress.getAddress());
    } catch (UnknownHostException e) {
      return senderAddress;
    }
  }

  public static boolean supportsIpv4() {
    return INTERFACE_SUPPLIER.get().stream()
        .anyMatch(iface -> iface.getAddress() instanceof Inet4Address);
  }

  public static URI replaceUriHostIfNeeded(URI originalUri, Host host) {
    String uriSafeHost = host.getUriSafeHostString();
    String hostInUri = originalUri.getHost();
    // Throws NullPointerException when the URI has no host, for example an opaque URI.
    if (hostInUri.equals(uriSafeHost)) {
      return originalUri;
    }

    try {
      // The multi-argument constructor quotes illegal characters in its components, so an already
      // encoded path or query may be encoded a second time.
      return new URI(
          originalUri.getScheme(),
          originalUri.getUserInfo(),
          uriSafeHost,
          originalUri.getPort(),
          originalUri.getPath(),
          originalUri.getQuery(),
          originalUri.getFragment());
    } catch (URISyntaxException e) {
      throw new RuntimeException("Failed to update uri", e);
    }
  }

  /**
   * Uses DNS to resolve the provided IP address to a DNS entry, if one exists.
   *
   * @param address the address to look up
   * @return an {@link Optional} containing the resolved DNS name or empty if it can't be resolved.
   */
  public static Optional<String> resolveWithDns(InetAddress address) {
    StringBuilder bld = new StringBuilder();

    byte[] addressBytes = address.getAddress();
    if (address instanceof Inet4Address) {
      // We need to reverse the order of the IPv4 octets
      for (int ii = addressBytes.length - 1; ii >= 0; --ii) {
        bld.append(Integer.toString(addressBytes[ii] & 0xFF));
        bld.append(".");
      }
      bld.append("in-addr.arpa");
    } else {
      String hex = DatatypeConverter.printHexBinary(addressBytes);
      // IPv6 reverse names use one lowercase nibble per label, with the least significant nibble
      // first.
      for (int ii = hex.length() - 1; ii >= 0; --ii) {
        bld.append(Character.toLowerCase(hex.charAt(ii)));
        bld.append(".");
      }
      bld.append("ip6.arpa");
    }

    DirContext ctx = null;
    NamingEnumeration<? extends Attribute> ae = null;

    try {
      ctx = new InitialDirContext(REVERSE_DNS_LOOKUP_ENV);
      Attributes attrs = ctx.getAttributes(bld.toString(), PTR_ATTRIBUTE);

      // There may be multiple answers; just take the first one.
      ae = attrs.getAll();
      while (ae.hasMoreElements()) {
        Attribute attr = ae.next();
        String attrId = attr.getID();

        for (Enumeration<?> vals = attr.getAll(); vals.hasMoreElements(); ) {
          String value = vals.nextElement().toString();

          if ("PTR".equals(attrId)) {
            int len = value.length();
            // DNS answers end with a root dot, which is removed here, so host.example. becomes
            // host.example.
            if (value.charAt(len - 1) == '.') {
              value = value.substring(0, len - 1);
            }
            return java.util.Optional.of(value);
          }
        }
      }
    } catch (NamingException e) {
      // Not much we can do if some sort of naming issues happens
    } finally {
      if (ae != null) {
        try {
          ae.close();
        } catch (NamingException e) {
          log.warn("Caught exception while closing naming enumeration", e);
        }
      }

      if (ctx != null) {
        try {
          ctx.close();
        } catch (NamingException e) {
          log.warn("Caught exception while closing dir context", e);
        }
      }
    }

    return java.util.Optional.empty();
  }

  /**
   * True when uri parses as an absolute http or https URL; anything else is refused before a
   * request goes out.
   */
  public static boolean validateURI(String uri) {
    URL url;
    try {
      url = new URL(uri);
    } catch (Exception e) {
      return false;
    }
    return "http".equals(url.getProtocol()) || "https".equals(url.getProtocol());
  }

  /**
   * Blocks until an interface that is up holds an address other hosts can reach: not loopback,
   * not link-local (such as the 169.254.x.x a host gives itself before DHCP answers) and not the
   * wildcard. Checks once a second, reading the interfaces afresh each time.
   *
   * @return the first such address found
   */
  public static InetAddress awaitValidExternalIp() throws InterruptedException {
    for (int attempt = 0; ; attempt++) {
      try {
        Optional<InetAddress> external = getInterfaceAddresses().stream()
            .map(InterfaceAddress::getAddress)
            .filter(addr -> !addr.isLoopbackAddress() && !addr.isLinkLocalAddress() && !addr.isAnyLocalAddress())
            .findFirst();
        if (external.isPresent()) {
          return external.get();
        }
      } catch (SocketException | UnknownHostException e) {
        log.debug("Could not read the network interfaces", e);
      }
      // Logged once a minute while waiting.
      if (attempt % 60 == 0) {
        log.info("Waiting for a valid external IP address");
      }
      TimeUnit.SECONDS.sleep(1);
    }
  }

  /**
   * The placeholder interface that stands for any local address: joining a multicast group on it
   * leaves the choice of interface to the operating system. It is the interface a multicast socket
   * reports while none has been set on it.
   */
  public static NetworkInterface getTheAnyInterface() {
    return AnyInterfaceHolder.ANY_INTERFACE;
  }

  private static class AnyInterfaceHolder {
    private static final NetworkInterface ANY_INTERFACE = readAnyInterface();

    private static NetworkInterface readAnyInterface() {
      try (MulticastSocket socket = new MulticastSocket(null)) {
        return socket.getNetworkInterface();
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  }
}
