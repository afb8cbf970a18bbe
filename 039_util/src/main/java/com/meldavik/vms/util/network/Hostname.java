package com.meldavik.vms.util.network;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Preconditions;
import com.google.common.net.InetAddresses;
import com.google.common.net.InternetDomainName;

import java.io.Serializable;
import java.util.Locale;

/**
 * A DNS host name such as "camera-12" or "nvr.example.com" (never an IP literal). Names compare
 * without regard to case, as DNS does.
 */
public class Hostname implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String value;

    @JsonCreator
    public Hostname(String value) {
        Preconditions.checkNotNull(value);
        Preconditions.checkArgument(!InetAddresses.isInetAddress(value) && InternetDomainName.isValid(value),
                "Not a host name: %s", value);
        this.value = value;
    }

    public Host toHost() {
        return new Host(value);
    }

    @JsonValue
    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Hostname && ((Hostname) other).value.equalsIgnoreCase(value);
    }

    @Override
    public int hashCode() {
        return value.toLowerCase(Locale.ROOT).hashCode();
    }
}
