package com.meldavik.vms.util.network;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.ProtocolFamily;
import java.net.StandardProtocolFamily;

/**
 * Small helpers on {@link InetAddress}.
 */
public class InetAddressUtil {

    private InetAddressUtil() {
    }

    /**
     * INET for an IPv4 address, INET6 for an IPv6 one.
     */
    public static ProtocolFamily familyOf(InetAddress address) {
        return address instanceof Inet4Address ? StandardProtocolFamily.INET : StandardProtocolFamily.INET6;
    }
}
