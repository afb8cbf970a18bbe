package com.meldavik.vms.util.network;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Preconditions;
import com.google.common.net.InetAddresses;
import com.google.common.net.InternetDomainName;

import java.io.Serializable;
import java.io.UncheckedIOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Optional;

/**
 * A network host as the user gave it: a host name, or an IPv4 or IPv6 literal (kept in its
 * shortest form; brackets around an IPv6 literal are dropped). Host names are resolved only when
 * an address is asked for.
 */
public class Host implements Comparable<Host>, Serializable {

    private static final long serialVersionUID = 1L;

    private final String value;

    /**
     * Fails with IllegalArgumentException unless value is a valid host name or IP literal, or empty
     * (no host given, as in a new LDAP configuration).
     */
    @JsonCreator
    public Host(String value) {
        Preconditions.checkNotNull(value);
        String host = value.trim();
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        Preconditions.checkArgument(host.isEmpty() || Validators.isValidHost(host), "Not a host name or IP address: %s", value);
        this.value = InetAddresses.isInetAddress(host) ? InetAddresses.toAddrString(InetAddresses.forString(host)) : host;
    }

    public Host(Ip ip) {
        this.value = ip.toString();
    }

    public Host(InetAddress address) {
        this(new Ip(address));
    }

    public Host(Hostname hostname) {
        this.value = hostname.toString();
    }

    /**
     * True when this host was given as an IP literal.
     */
    public boolean isIp() {
        return InetAddresses.isInetAddress(value);
    }

    /**
     * True when this host was given as a host name.
     */
    public boolean isHostName() {
        return !isIp();
    }

    /**
     * The IP literal, or the first address the host name resolves to.
     *
     * @throws UncheckedIOException when the name does not resolve
     */
    public Ip toIp() {
        return new Ip(toAddress());
    }

    /**
     * As {@link #toIp()}.
     */
    public InetAddress toAddress() {
        if (isIp()) {
            return InetAddresses.forString(value);
        }
        try {
            return InetAddress.getByName(value);
        } catch (UnknownHostException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * As {@link #toAddress()}, but a host name that does not resolve gives the unspecified
     * address 0.0.0.0, which is no device's address.
     */
    public InetAddress toAddressOrUnknown() {
        try {
            return toAddress();
        } catch (UncheckedIOException e) {
            return InetAddresses.forString("0.0.0.0");
        }
    }

    /**
     * The host name this host was given as. For an IP literal: with reverseLookup, the name a
     * reverse DNS lookup gives for the address, if any; otherwise empty.
     */
    public Optional<Hostname> toHostname(boolean reverseLookup) {
        if (!isIp()) {
            return Optional.of(new Hostname(value));
        }
        if (reverseLookup) {
            return NetworkUtil.resolveWithDns(toAddress())
                    .filter(InternetDomainName::isValid)
                    .map(Hostname::new);
        }
        return Optional.empty();
    }

    /**
     * The host as it is written in a URI: IPv6 literals in brackets, e.g. "[fe80::1]".
     */
    public String getUriSafeHostString() {
        if (isIp() && InetAddresses.forString(value) instanceof Inet6Address) {
            return "[" + value + "]";
        }
        return value;
    }

    @JsonValue
    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Host && ((Host) other).value.equalsIgnoreCase(value);
    }

    @Override
    public int hashCode() {
        return value.toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public int compareTo(Host o) {
        return value.compareToIgnoreCase(o.value);
    }
}
