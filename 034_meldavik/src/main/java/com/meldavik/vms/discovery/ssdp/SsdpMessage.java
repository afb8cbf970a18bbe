/*
 * Parses the text of one SSDP datagram into its LOCATION URI and optional USN value, returning
 * null for anything not accepted. A message is accepted only when its first line, trimmed, is a
 * 200 OK search response or a NOTIFY announcement, and it carries a LOCATION header.
 */
package com.meldavik.vms.discovery.ssdp;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.net.URI;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SSDP message parsed from a received (UDP) packet.
 */
public class SsdpMessage implements Serializable {

    public static final String LOCATION_HEADER = "LOCATION";

    public static final String USN_HEADER = "USN";

    private static final Logger LOGGER = LoggerFactory.getLogger(SsdpMessage.class);

    private static final long serialVersionUID = 2L;

    private final URI location;

    private final String usn;

    private SsdpMessage(URI location, String usn) {
        this.location = Preconditions.checkNotNull(location);
        this.usn = usn;
    }

    public URI getLocation() {
        return location;
    }

    /**
     * The USN header, or null when the message has none.
     */
    public String getUsn() {
        return usn;
    }

    public static SsdpMessage parseMessage(String message) {
        if (message == null) {
            return null;
        }
        URI location = null;
        String usn = null;
        // An empty message makes nextLine() throw NoSuchElementException, which propagates to the
        // caller.
        try (Scanner scanner = new Scanner(message)) {
            String statusLine = scanner.nextLine().trim();
            if (!statusLine.equals("HTTP/1.1 200 OK") && !statusLine.equals("NOTIFY * HTTP/1.1")) {
                LOGGER.warn("Invalid SSDP message [{}]", message);
                return null;
            }

            // A header name is the text before the line's first colon, uppercased with space
            // characters removed, so "location :" and "Location:" both match. The value is
            // everything after that colon, trimmed, which keeps the colons inside a URL. Lines
            // without a colon are skipped, and a repeated header overwrites the earlier value.
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                StringBuilder upperCaseHeader = new StringBuilder();
                for (int ii = 0; ii < line.length(); ii++) {
                    char c = line.charAt(ii);
                    if (c == ':') {
                        String upperCaseHeaderStr = upperCaseHeader.toString();
                        if (LOCATION_HEADER.equals(upperCaseHeaderStr)) {
                            // URI.create throws IllegalArgumentException on a malformed value, and
                            // it is not caught here.
                            location = URI.create(line.substring(ii + 1).trim());
                        } else if (USN_HEADER.equals(upperCaseHeaderStr)) {
                            usn = line.substring(ii + 1).trim();
                        }
                        break;
                    }
                    // Character.isSpaceChar does not count tab, so a tab before the colon stays in
                    // the name and the header is not recognized.
                    if (!Character.isSpaceChar(c)) {
                        upperCaseHeader.append(Character.toUpperCase(c));
                    }
                }
            }
        }

        if (location == null) {
            LOGGER.warn("Invalid SSDP message {}, no Location was provided.", message);
            return null;
        }
        return new SsdpMessage(location, usn);
    }
}
