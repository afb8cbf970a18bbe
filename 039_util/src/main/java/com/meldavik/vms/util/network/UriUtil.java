/*
 * Converts strings to and from the application/x-www-form-urlencoded form in UTF-8, and extracts
 * path segments and an effective port from URIs; all methods are static and keep no state.
 */
package com.meldavik.vms.util.network;

import com.google.common.base.Strings;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class UriUtil {

    private static final String UTF_8_CHARSET_NAME = StandardCharsets.UTF_8.name();

    private UriUtil() {
    }

    public static String encode(String decoded) {
        try {
            // Form encoding turns a space into "+" and a literal "+" into "%2B", which
            // encodeAndDoubleEscapePluses relies on.
            return URLEncoder.encode(decoded, UTF_8_CHARSET_NAME);
        } catch (UnsupportedEncodingException e) {
            // Should never happen as UTF-8 is always supported
            throw new RuntimeException(e);
        }
    }

    /*
       Encodes the string and then escapes the "%" of every encoded plus sign ("%2B" becomes "%252B"),
       so that one round of decoding leaves "%2B" instead of a plus sign.
    */
    public static String encodeAndDoubleEscapePluses(String decoded) {
        return encode(decoded).replaceAll("%2B", "%252B");
    }

    public static String decode(String encoded) {
        try {
            // Turns "+" back into a space and "%2B" into "+"; malformed percent sequences make
            // URLDecoder throw IllegalArgumentException.
            return URLDecoder.decode(encoded, UTF_8_CHARSET_NAME);
        } catch (UnsupportedEncodingException e) {
            // Should never happen
            throw new RuntimeException(e);
        }
    }

    public static List<String> parsePathParts(URI uri) {
        // For the path "/a//b /", split gives "", "a", "", "b " (trailing empty strings are
        // dropped), and trimming and filtering leave [a, b]; "/" yields an empty list.
        return Arrays.stream(uri.getPath().split("/"))
                .map(String::trim)
                .filter(s -> ! Strings.isNullOrEmpty(s))
                .collect(Collectors.toList());
    }

    public static int getPortOrDefault(URI uri) {
        int portInUri = uri.getPort();
        if (portInUri == -1) {
            switch (uri.getScheme().toLowerCase()) {
                case "http":
                    return 80;
                case "https":
                    return 443;
                case "rtsp":
                    return 554;
                default:
                    throw new IllegalArgumentException("Unknown scheme: " + uri.getScheme());
            }
        }
        return portInUri;
    }
}
