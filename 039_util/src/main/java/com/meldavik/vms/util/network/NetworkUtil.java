package com.meldavik.vms.util.network;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.UnsignedBytes;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is for functions related to local network information
 *
 *
 * Make sure you get familiar with InetAddress, InterfaceAddress, and NetworkInterface!
 *
 */
public class NetworkUtil {

    final static private Logger log = LoggerFactory.getLogger(NetworkUtil.class);

    final static private ImmutableList<String> MICROSOFT_LOOPBACK_ADAPTER_DISPLAY_NAMES = ImmutableList.of(
            "Microsoft Loopback Adapter",
            "Microsoft KM-TEST Loopback Adapter");

    private static InetAddress localPrimaryAddressOverride = null;



    private NetworkUtil() {

    }


    private static class InetAddressComparator implements Comparator<InetAddress> {

        private final Comparator<byte[]> addressComparator = UnsignedBytes.lexicographicalComparator();

        @Override
        public int compare(InetAddress addr1, InetAddress addr2) {
            if (addr1 instanceof Inet4Address && addr2 instanceof Inet6Address) {
                return -1;
            }
            if (addr1 instanceof Inet6Address && addr2 instanceof Inet4Address) {
                return 1;
            }
            return addressComparator.compare(addr1.getAddress(), addr2.getAddress());
        }
    }


    /**
     * Returns an empty set when nlb.exe cannot be run or its output cannot be read; failures are
     * logged and never thrown.
     */
    private static Set<InetAddress> getMicrosoftNetworkLoadBalancerAddresses() {
        Set<InetAddress> nlbAddresses = new HashSet<>();
        File nlbExe = new File(System.getenv("SystemRoot") + "\\System32\\nlb.exe");
        if (!nlbExe.canExecute()) {
            // A 32-bit JVM on 64-bit Windows is redirected from System32 to SysWOW64;
            // Sysnative gives access to the native 64-bit system directory.
            nlbExe = new File(System.getenv("SystemRoot") + "\\Sysnative\\nlb.exe");
            if(!nlbExe.canExecute()) {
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
            String line;
            Pattern numberOfRulesPattern = Pattern.compile("^NumberOfRules\\s*\\((\\d+)\\)");
            Pattern vipPattern = Pattern.compile("^([0-9:\\.]+)");
            // The output is read in two states: find "NumberOfRules (n)", then take the leading
            // address from each of the next n lines that start with one.
            int rulesToRead = 0;
            while ((line = reader.readLine()) != null) {
                if (rulesToRead > 0) {
                    Matcher matcher = vipPattern.matcher(line);
                    if (matcher.find()) {
                        String vipAsString = matcher.group(1);
                        // The matched text is only digits, dots and colons, so getByName parses a
                        // literal address and does not do a DNS lookup.
                        nlbAddresses.add(InetAddress.getByName(vipAsString));
                        rulesToRead--;
                    }
                } else {
                    Matcher matcher = numberOfRulesPattern.matcher(line);
                    if (matcher.find()) {
                        String rulesToReadAsString = matcher.group(1);
                        rulesToRead = Integer.parseInt(rulesToReadAsString);
                    }
                }
            }

            // Waits for the process to exit only after stdout has been fully read, so the child
            // cannot block on a full pipe.
            process.waitFor();
        } catch (Exception ex) {
            log.warn("Failure executing nlb.exe command", ex);
        } finally {
            if(reader != null)
            {
                try {
                    reader.close();
                } catch (IOException e) {
                    log.trace("Failed to close BufferedReader", e);
                }
            }
        }

        return nlbAddresses;
    }

    /**
     * Gets the interface addresses of all non-loopback interfaces that are up
     *
     * @return
     *         A Set of interface addresses
     *
     * @throws java.net.SocketException
     * @throws java.net.UnknownHostException
     */
    public static Set<InterfaceAddress> getInterfaceAddresses() throws SocketException, UnknownHostException {
        final Set<InterfaceAddress> localIpSetWithSubnets = new HashSet<>();
        // A HashSet is used, so the order of the result is unspecified; getLocalIpAddresses sorts
        // it.
        final List<NetworkInterface> list = Collections.list(NetworkInterface.getNetworkInterfaces());
        log.debug("{} interfaces", list.size());

        for (final NetworkInterface iface : list) {
            //Ignore versions of loopback
            if (iface.isLoopback() || !iface.isUp()) {
                log.trace("Interface {} [{}] is loopback or down", iface.getName(), iface.getDisplayName());
                continue;
            }
            // Windows loopback adapters do not report isLoopback, so they are left out by display
            // name.
            if (SystemUtils.IS_OS_WINDOWS && MICROSOFT_LOOPBACK_ADAPTER_DISPLAY_NAMES.contains(iface.getDisplayName())) {
                continue;
            }
            localIpSetWithSubnets.addAll(iface.getInterfaceAddresses());
        }

        return localIpSetWithSubnets;
    }

    /**
     * Gets a list of our possible local addresses
     *
     * @return
     *         A list of IP addresses, sorted as per {@link InetAddressComparator}
     *
     * @throws java.net.SocketException
     * @throws java.net.UnknownHostException
     */
    public static ImmutableList<InetAddress> getLocalIpAddresses() throws SocketException, UnknownHostException{
        final Set<InterfaceAddress> addrs = getInterfaceAddresses();
        // A TreeSet with the comparator removes duplicates and gives a fixed order, which makes
        // element 0 the lowest IPv4 address when one exists.
        final Set<InetAddress> localAddresses = new TreeSet<>(new InetAddressComparator());
        for (InterfaceAddress s : addrs) {
            localAddresses.add(s.getAddress());
        }
        return ImmutableList.copyOf(localAddresses);
    }

    /**
     * Get the override address if set, otherwise the first local address if any.
     *
     * @return
     *         The primary local InetAddress, absent if there is none
     *
     * @throws java.net.SocketException
     * @throws java.net.UnknownHostException
     */
    public static Optional<InetAddress> getLocalPrimaryAddress() throws SocketException, UnknownHostException {
        InetAddress address = null;
        if (localPrimaryAddressOverride != null) {
            address = localPrimaryAddressOverride;
        } else {
            // Each call enumerates the interfaces again, so the list is built twice here.
            if (!getLocalIpAddresses().isEmpty()) {
                address = getLocalIpAddresses().get(0);
            }
        }
        return Optional.ofNullable(address);
    }

    /**
     * Get the local host name.  On Windows this is the COMPUTERNAME environment variable.
     *
     * @return
     *         The local host name
     *
     * @throws java.net.UnknownHostException
     */
    public static String getLocalHostName() throws UnknownHostException {
        String hostname;
        if (SystemUtils.IS_OS_WINDOWS) {
            hostname = System.getenv("COMPUTERNAME");
        } else {
            hostname = InetAddress.getLocalHost().getHostName();
        }
        return hostname;
    }



    /**
     * Converts a textual representation (v4 or v6) to an InetAddress
     *
     * @param addressAsString The IP string, v4 or v6
     * @return
     *        The {@link java.net.InetAddress InetAddress} identified by the addressAsString
     *
     * @throws java.net.UnknownHostException Thrown when unable to convert to InetAddress
     */
    public static InetAddress stringToAddress(String addressAsString) throws UnknownHostException {
        // Fails fast unless the text starts with a hex digit or ':', so a host name such as
        // "server" is rejected instead of triggering a DNS lookup. The string must not be empty.
        if (Character.digit(addressAsString.charAt(0), 16) == -1 && addressAsString.charAt(0) != ':')
            throw new UnknownHostException();
        return InetAddress.getByName(addressAsString);
    }


    /**
     * Determines if an address is link-local
     *
     * @param addressAsString the IP address string
     * @return true if the address is a link-local unicast or multicast address
     * @throws java.net.UnknownHostException when text representation of address cannot be converted to InetAddress
     */
    public static boolean isLinkLocalAddress(String addressAsString) throws UnknownHostException {
        final InetAddress address = stringToAddress(addressAsString);
        return address.isLinkLocalAddress() || address.isMCLinkLocal();
    }


    /**
     * Checks if address is a local address
     * @param address
     *        The address
     * @return
     *      <b>true</b> if the address is owned by this computer, <b>false</b> otherwise
     * @throws SocketException
     */
    public static boolean isThisMyLocalIpAddress(InetAddress address) throws SocketException {
        Preconditions.checkNotNull(address);
        if (SystemUtils.IS_OS_WINDOWS) {
            // Network load balancer virtual addresses are not treated as local; this runs an external command.
            if (getMicrosoftNetworkLoadBalancerAddresses().contains(address)) {
                return false;
            }
        }
        //Check if the address is in the list of interfaces
        Enumeration<NetworkInterface> networkInterfaceEnumCollection = NetworkInterface.getNetworkInterfaces();
        for (NetworkInterface networkInterface : Collections.list(networkInterfaceEnumCollection)) {
            if (networkInterface.isLoopback() || !networkInterface.isUp()) {
                continue;
            }
            if (SystemUtils.IS_OS_WINDOWS && MICROSOFT_LOOPBACK_ADAPTER_DISPLAY_NAMES.contains(networkInterface.getDisplayName())) {
                continue;
            }
            Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
            for (InetAddress inetAddress : Collections.list(addresses)) {
                // The comparison uses InetAddress.equals, which for IPv6 also depends on the
                // scope.
                if (inetAddress.equals(address)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Overrides the local primary address.
     *
     * @param localPrimaryAddress
     *        An {@link InetAddress}
     */
    public static void setLocalPrimaryAddress(InetAddress localPrimaryAddress) {
        localPrimaryAddressOverride = localPrimaryAddress;
    }

    public static boolean isSameSubnet(InterfaceAddress interfaceAddress, InetAddress ip) {
        final InetAddress interfaceAddr = interfaceAddress.getAddress();
        final short prefixLength = interfaceAddress.getNetworkPrefixLength();
        log.debug("Same subnet? Interface {}/{} vs {}", interfaceAddress, prefixLength, ip);
        // Returns false when the address families differ, because upperMatchingBits then returns
        // -1.
        return upperMatchingBits(interfaceAddr, ip) >= prefixLength;
    }

    public static int upperMatchingBits(InetAddress one, InetAddress two) {
        final byte[] oneBytes = one.getAddress();
        final byte[] twoBytes = two.getAddress();

        if (oneBytes.length != twoBytes.length) {
            return -1;
        }

        int bits = 0;
        int byteIdx;
        // First compare number of matching "whole" bytes
        for (byteIdx = 0; byteIdx < oneBytes.length
                && oneBytes[byteIdx] == twoBytes[byteIdx]; byteIdx++) {
            // One byte means 8 bits
            bits += 8;
        }

        // ...now compare individual high bits of non-matching byte
        for (int mask = 0x80; mask > 0 && (byteIdx < oneBytes.length)
                && ((oneBytes[byteIdx] & mask) == (twoBytes[byteIdx] & mask)); mask >>>= 1) {
            ++bits;
        }

        return bits;
    }

    /**
     * The order of choice is: a loopback target, the only interface, the first interface whose
     * subnet contains the target, the override, the longest bit match, and lastly any interface.
     */
    public static InetAddress pickBestLocalAddressToCommunicateWith(InetAddress target, Set<InterfaceAddress> interfaces) {
        Preconditions.checkNotNull(target, "Must specify a target!");
        Preconditions.checkArgument(!interfaces.isEmpty(), "Must specify at least one interface");

        if (target.isLoopbackAddress()) {
            // Loopback interface sensibly only works if it's on the same interface
            return target;
        }

        if (interfaces.size() == 1) {
            return interfaces.iterator().next().getAddress();
        }

        // Search for exact subnet match and/or "highest" matching bit

        final Comparator<Pair<Integer, InetAddress>> cmp = new Comparator<Pair<Integer, InetAddress>>() {
            @Override
            public int compare(Pair<Integer, InetAddress> one, Pair<Integer, InetAddress> two) {
                // The arguments are reversed, so the queue is a max-heap and poll returns the
                // address with the most matching bits.
                return two.getLeft().compareTo(one.getLeft());
            }
        };

        final PriorityQueue<Pair<Integer, InetAddress>> q = new PriorityQueue<>(interfaces.size(), cmp);

        for (InterfaceAddress addr : interfaces) {
            final int matchingBits = upperMatchingBits(addr.getAddress(), target);
            // Is target's address in the same subnet as this interface?
            if( matchingBits >= addr.getNetworkPrefixLength()) {
                log.trace("Using {} for {} because of subnet match", addr, target);
                return addr.getAddress();
            }
            // Otherwise, record configured interface if number of matching bits is non-zero
            if (matchingBits > 0) {
                log.trace("Bits matched with {} is {}", addr.getAddress(), matchingBits);
                q.add(Pair.of(matchingBits, addr.getAddress()));
            }
        }
        // If we get here, we didn't find an interface on the same subnet: choose best alternate if possible
        if (localPrimaryAddressOverride != null) {
            log.trace("Using override address {}", localPrimaryAddressOverride);
            return localPrimaryAddressOverride;
        }
        if (!q.isEmpty()) {
            final InetAddress addr = q.poll().getRight();
            log.trace("Using {} due to best bit match", addr);
            return addr;
        }
        // Just return the first interface's address
        log.warn("This seems unlikely: using a random nic");
        // This branch is reached when no interface shares a bit with the target; the set's
        // iteration order decides which interface is returned.
        return interfaces.iterator().next().getAddress();
    }

    /**
     * Returns the textual host address without an IPv6 scope suffix ("%...").
     *
     * @param address an address
     */
    public static String getHostAddress(InetAddress address) {
        String rawAddress = address.getHostAddress();
        int idx = rawAddress.indexOf('%');
        // Removes the IPv6 zone suffix, so "fe80::1%eth0" becomes "fe80::1".
        if (idx > 0) {
            rawAddress = rawAddress.substring(0, idx);
        }
        return rawAddress;
    }

}
