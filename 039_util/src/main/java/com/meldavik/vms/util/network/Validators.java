package com.meldavik.vms.util.network;

import com.google.common.base.Preconditions;
import com.google.common.collect.Range;
import com.google.common.net.InetAddresses;
import com.google.common.net.InternetDomainName;

public class Validators {

	private Validators() {}
	private static final Integer LOWER_PORT_LIMIT = 1;
	private static final Integer UPPER_PORT_LIMIT = 65535;
	/**
	 * Port 0 is excluded; valid ports run from 1 to 65535 inclusive.
	 */
	private static Range<Integer> portRange  = Range.closed(LOWER_PORT_LIMIT, UPPER_PORT_LIMIT);
	
	/**
	 * Determines if a host is a valid host or ip address
	 * @param host String The string to be evaluated for validity as a host name or IP address
	 * @return Boolean indicating if the string is a valid host or IP address.
	 */
	public static Boolean isValidHost(String host) {
		// A null host throws NullPointerException instead of returning false. The text is accepted
		// if it is a syntactically valid domain name or an IP literal; no lookup is done.
		return InternetDomainName.isValid(Preconditions.checkNotNull(host)) || InetAddresses.isInetAddress(host);
	}
	
	/**
	 * Returns true if the supplied integer is within IP port bounds. 
	 * @param port Integer The port value to be validated
	 * @return A Boolean indicating if the port is inside valid port range
	 */
	public static Boolean isValidPort(Integer port) {
		return portRange.contains(Preconditions.checkNotNull(port));
	}
}
