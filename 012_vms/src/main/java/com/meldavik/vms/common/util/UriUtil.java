/*
 * Encodes and decodes strings in URL form encoding with UTF-8, rethrowing the checked
 * UnsupportedEncodingException as an unchecked exception.
 */
package com.meldavik.vms.common.util;

import com.google.common.base.Throwables;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class UriUtil {

    private UriUtil() {}

    private static final String UTF_8_CHARSET_NAME = StandardCharsets.UTF_8.name();

    public static String encode(String decoded) {
        try {
            return URLEncoder.encode(decoded, UTF_8_CHARSET_NAME);
        } catch (UnsupportedEncodingException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Example: "a+b" encodes to "a%2Bb" and then becomes "a%252Bb", so one decoding pass yields
     * "a%2Bb" and a second gives back the plus sign. Spaces, which the encoder turns into '+', are
     * left as they are.
     */
    public static String encodeAndDoubleEscapePluses(String decoded) {
        String encoded = encode(decoded);
        // URLEncoder encodes '+' to '%2B'; escape the '%' of it once more
        return encoded.replaceAll("%2B", "%252B");
    }

    public static String decode(String encoded) {
        try {
            return URLDecoder.decode(encoded, UTF_8_CHARSET_NAME);
        } catch (UnsupportedEncodingException e) {
            throw Throwables.propagate(e);
        }
    }

}
