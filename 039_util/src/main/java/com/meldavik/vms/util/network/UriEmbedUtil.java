package com.meldavik.vms.util.network;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Helpers for a URI carried inside another URI, e.g. as a query parameter.
 */
public class UriEmbedUtil {

    private UriEmbedUtil() {
    }

    /**
     * Undoes the percent-encoding of an embedded URI that is still encoded once the outer URI's
     * query has been decoded (a client may encode it before putting it in the query, so it arrives
     * encoded twice). A decoded absolute URI shows its "://" in plain text; until it does, and
     * while there is something to decode, one layer is removed at a time. A '+' stays a '+'.
     */
    public static String decodeUriIfNeeded(String uri) {
        String decoded = uri;
        while (!decoded.contains("://") && decoded.contains("%")) {
            String next = URLDecoder.decode(decoded.replace("+", "%2B"), StandardCharsets.UTF_8);
            if (next.equals(decoded)) {
                break;
            }
            decoded = next;
        }
        return decoded;
    }
}
