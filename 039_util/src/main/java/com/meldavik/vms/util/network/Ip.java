package com.meldavik.vms.util.network;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Preconditions;
import com.google.common.net.InetAddresses;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * Strongly typed value class for IP fields. Parses IPv4 and IPv6 literals only (Guava's
 * InetAddresses), so building one never does a DNS lookup.
 */
public class Ip implements Comparable<Ip>, Serializable {

	private static final long serialVersionUID = 1L;

	private final InetAddress value;

	@JsonCreator
	public Ip(String value) {
		this.value = InetAddresses.forString(Preconditions.checkNotNull(value));
	}

	public Ip(InetAddress addr) {
		this.value = Preconditions.checkNotNull(addr);
	}

	/**
	 * The address in its shortest text form, e.g. "10.0.0.1" or "::1".
	 */
	@JsonValue
	@Override
	public String toString() {
		return InetAddresses.toAddrString(value);
	}

	public InetAddress toAddress() {
		return value;
	}

	public Host toHost() {
		return new Host(this);
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof Ip) {
			return (((Ip) other).value.equals(value));
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public int compareTo(Ip o) {
		return toString().compareTo(o.toString());
	}
}
