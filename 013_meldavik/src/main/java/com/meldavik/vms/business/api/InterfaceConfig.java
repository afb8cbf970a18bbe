package com.meldavik.vms.business.api;

import com.meldavik.vms.util.network.NetworkUtil;

import java.net.InetAddress;
import java.util.Optional;

/**
 * The local address the servers bind to and announce.
 */
public interface InterfaceConfig {
    /**
     * The configured local address; absent when the servers listen on every interface.
     */
    Optional<String> getConfiguredLocalAddress();

    /**
     * The configured local address, or else this host's primary address (the loopback address
     * when the host has none), as an IP literal.
     */
    default String getConfiguredOrDefaultAddress() {
        return getConfiguredLocalAddress().orElseGet(() -> NetworkUtil.getLocalPrimaryAddress()
                .map(NetworkUtil::getHostAddress)
                .orElse(InetAddress.getLoopbackAddress().getHostAddress()));
    }
}
