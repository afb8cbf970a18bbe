package com.meldavik.vms.common.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.Range;
import com.google.common.net.InetAddresses;
import com.google.common.net.InternetDomainName;

public class Validators {

    private Validators() {}

    /**
     * Port 0 is excluded. Both ends of the range are inclusive.
     */
    private static final Integer LOWER_PORT_LIMIT = 1;
    private static final Integer UPPER_PORT_LIMIT = 65535;

    private static Range<Integer> portRange = Range.closed(LOWER_PORT_LIMIT, UPPER_PORT_LIMIT);

    /**
     * Validation method to check whether or not a string is a valid host.
     *
     * @param targetHost    String to check the validity of.
     *
     * @return              true if the string contains a valid ip address or ip domain.  False otherwise.
     */
    public static Boolean isValidHost(String targetHost) {
        // Null throws before either check. A string passes if it is either a syntactically valid
        // domain name or an IP literal.
        return InternetDomainName.isValid(Preconditions.checkNotNull(targetHost)) || InetAddresses.isInetAddress(targetHost);
    }


    /**
     * Validation method to check whether or not a given integer represents a valid port.
     *
     * @param targetPort    Integer to check the validity of.
     *
     * @return              true if the integer is within the valid port range of [1, 65535].  False otherwise.
     */

    public static Boolean isValidPort(Integer targetPort) {
        return portRange.contains(Preconditions.checkNotNull(targetPort));
    }

}
