package com.meldavik.vms.util.network;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * An interface address with the length of its network prefix, written in CIDR form, e.g.
 * "192.168.1.20/24".
 */
public class IpAndPrefix {

    private final Ip ip;
    private final int prefixLength;

    public IpAndPrefix(Ip ip, int prefixLength) {
        this.ip = Preconditions.checkNotNull(ip);
        int maxLength = ip.toAddress().getAddress().length * 8;
        Preconditions.checkArgument(prefixLength >= 0 && prefixLength <= maxLength,
                "Prefix length %s out of range for %s", prefixLength, ip);
        this.prefixLength = prefixLength;
    }

    /**
     * Parses the CIDR form written by {@link #toString()}.
     */
    @JsonCreator
    public static IpAndPrefix fromString(String cidr) {
        int slash = cidr.lastIndexOf('/');
        Preconditions.checkArgument(slash > 0, "Not in address/prefix form: %s", cidr);
        return new IpAndPrefix(new Ip(cidr.substring(0, slash)), Integer.parseInt(cidr.substring(slash + 1)));
    }

    public Ip getIp() {
        return ip;
    }

    public int getPrefixLength() {
        return prefixLength;
    }

    @JsonValue
    @Override
    public String toString() {
        return ip + "/" + prefixLength;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof IpAndPrefix && ((IpAndPrefix) other).ip.equals(ip)
                && ((IpAndPrefix) other).prefixLength == prefixLength;
    }

    @Override
    public int hashCode() {
        return Objects.hash(ip, prefixLength);
    }
}
