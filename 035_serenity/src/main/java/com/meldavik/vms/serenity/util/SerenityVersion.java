package com.meldavik.vms.serenity.util;

import com.google.common.base.Preconditions;

import java.util.Optional;

/**
 * Version values as they appear in the media type parameter; VERSION_NONE uses the text "NONE".
 */
public enum SerenityVersion {
  VERSION_NONE("NONE"),
  V2_0("2.0"),
  V2_1("2.1"),
  V3_0("3.0"),
  V3_3("3.3"),
  V4_0("4.0"),
  V4_1("4.1"),
  V4_2("4.2"),
  V4_3("4.3"),
  V4_4("4.4"),
  V4_5("4.5"),
  V4_6("4.6"),
  V4_7("4.7"),
  V4_8("4.8"),
  V4_9("4.9"),
  V5_0("5.0"),
  V5_1("5.1"),
  V5_2("5.2"),
  V5_3("5.3"),
  V5_4("5.4"),
  V5_5("5.5"),
  V5_6("5.6"),
  V5_7("5.7"),
  V5_8("5.8"),
  V5_9("5.9"),
  V5_10("5.10"),
  V5_11("5.11"),
  /** Above every released version: the open upper end of a "since .. until" range. */
  NEXT("NEXT");

  /** The newest version this server implements; used when a request names none. */
  public static final SerenityVersion IMPLEMENTED_VERSION = V5_11;

  private final String version;

  SerenityVersion(String version) {
    this.version = Preconditions.checkNotNull(version);
  }

  @Override
  public String toString() {
    return version;
  }

  /**
   * Matches the version text exactly and is case sensitive, so "4.2" matches but "4.20" and null
   * give empty.
   */
  public static Optional<SerenityVersion> fromString(String enumStrName) {
    // match against the version value
    for(SerenityVersion v : values()) {
      if (v.version.equals(enumStrName)) {
        return Optional.of(v);
      }
    }

    return Optional.empty();
  }

  /**
   * Exact string match; a null argument gives false.
   */
  public boolean versionEquals(String otherVersion) {
    return version.equals(otherVersion);
  }
}
