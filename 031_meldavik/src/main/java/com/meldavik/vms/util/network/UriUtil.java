/*
 * Static helpers that URL-encode and decode text as UTF-8, split a URI path into its segments and
 * find a URI's port, using the scheme's usual port when none is given.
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
    // static class
  }

  public static String encode(String decoded) {
    try {
      return URLEncoder.encode(decoded, UTF_8_CHARSET_NAME);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  public  static String encodeAndDoubleEscapePluses(String decoded) {
    // encode already turns "+" into "%2B"; escaping that "%" again keeps the plus through one more
    // decode, e.g. "a+b" to "a%2Bb" to "a%252Bb".
    return encode(decoded).replaceAll("%2B", "%252B");
  }

  public static String encodeWithProtectedSpaces(String decoded) {
    // Literal pluses are already "%2B" here, so every remaining "+" stands for a space: "a b"
    // gives "a%20b".
    return encode(decoded).replaceAll("\\+", "%20");
  }

  public static String decode(String encoded) {
    try {
      return URLDecoder.decode(encoded, UTF_8_CHARSET_NAME);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  public static List<String> parsePathParts(URI uri) {
    // Leading, trailing and doubled slashes yield empty pieces that are dropped: "/a//b/" gives
    // [a, b].
    return Arrays.stream(uri.getPath().split("/"))
            .map(String::trim)
            .filter(s -> !Strings.isNullOrEmpty(s))
            .collect(Collectors.toList());
  }

  public static int getPortOrDefault(URI uri) {
    int portInUri = uri.getPort();
    if (portInUri == -1) {
      switch (uri.getScheme().toLowerCase()) {
        case "rtsp": return 554;
        case "https": return 443;
        case "http": return 80;
        default:
          throw new IllegalArgumentException("Unknown scheme: " + uri.getScheme());
      }
    }
    return portInUri;
  }

}
