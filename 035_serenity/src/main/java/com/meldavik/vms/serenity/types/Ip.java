/*
 * Value wrapper around an InetAddress that Jackson reads from and writes as the textual address.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Preconditions;
import com.google.common.net.InetAddresses;

import java.net.InetAddress;

/**
 * Strongly typed value class for IP fields.  Parses using guava's InetAddresses.
 */
public class Ip implements Comparable<Ip> {
	private final InetAddress value;

	@JsonCreator
	public Ip(String value) {
		// InetAddresses.forString accepts only IP literals and does no DNS lookup. Anything else
		// throws IllegalArgumentException.
		this.value = InetAddresses.forString(Preconditions.checkNotNull(value));
	}

	public Ip(InetAddress addr) {
		this.value = Preconditions.checkNotNull(addr);
	}

	@JsonValue
	@Override
	public String toString() {
		return value.getHostAddress();
	}

	public InetAddress toAddress() {
		return value;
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
