/*
 * Holds an RTSP session id and its timeout in seconds. The id is built from a Session header value
 * or from given parts, and toString always writes it back as "id;timeout=N".
 */
package com.meldavik.stargate.media.rtsp;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Session {

  public static final long DEFAULT_SESSION_TIMEOUT_SECONDS = 60L;
  private static final Logger LOG = LoggerFactory.getLogger(Session.class);

  private String id;
  private long timeout = DEFAULT_SESSION_TIMEOUT_SECONDS;

  public static Session fromString(String str) {
    checkNotNull(str, "Can't parse null session");
    checkArgument(!str.isEmpty(), "Can't parse empty session string");

    LOG.debug("Parsing RTSP Session header '{}'", str);
    Session session = new Session();
    // Exactly one ";" is allowed: "abc;timeout=30" gives id "abc" and timeout 30, while "abc;" or
    // "a;b;c" fail the length check. The name before "=" is not checked.
    if (str.contains(";")) {
      String[] parts = str.split(";");

      checkArgument(parts.length == 2, "Malformed session string.");

      session.id = parts[0].trim();

      // parse the timeout
      parts = parts[1].split("=");
      checkArgument(parts.length == 2, "Session timeout paramater is malformed");

      try {
        session.timeout = Long.parseLong(parts[1].trim());
      } catch (NumberFormatException e) {
        throw new IllegalArgumentException(String.format("Session timeout value is not an integer"), e);
      }
    } else {

      // Without a ";", the timeout stays at the 60 second default.
      session.id = str.trim();
    }
    return session;
  }

  public static Session fromId(String id) {
    checkNotNull(id);
    checkArgument(!id.isEmpty(), "Session id string must not be empty");
    // Rejecting ";" keeps the id from carrying a timeout that toString would then repeat.
    checkArgument(!id.contains(";"), "Session id string must not contain a timeout");

    Session session = new Session();
    session.id = id;
    return session;
  }

  public static Session fromParts(String id, long timeoutSeconds) {
    checkNotNull(id);
    checkArgument(!id.isEmpty(), "Session id string must not be empty");
    // The timeout must be at least 1 second; zero or a negative value throws
    // IllegalArgumentException.
    checkArgument(timeoutSeconds >= 1, "Must provide a timeout of 1 or greater");

    Session session = new Session();
    session.id = id;
    session.timeout = timeoutSeconds;
    return session;
  }

  public String id() {
    return id;
  }

  public long timeoutInSeconds() {
    return timeout;
  }

  @Override
  public String toString() {
    return String.format("%s;timeout=%d", this.id, this.timeout);
  }
}
