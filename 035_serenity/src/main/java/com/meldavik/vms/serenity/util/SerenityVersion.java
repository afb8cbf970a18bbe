package com.meldavik.vms.serenity.util;

import com.google.common.base.Preconditions;

import java.util.Optional;

/**
 * Version values as they appear in the media type parameter; VERSION_NONE uses the text "NONE".
 */
public enum SerenityVersion {
  VERSION_NONE("NONE"),
  VERSION_2_0("2.0"),
  VERSION_2_1("2.1"),
  VERSION_3_0("3.0"),
  VERSION_3_3("3.3"),
  VERSION_4_0("4.0"),
  VERSION_4_1("4.1"),
  VERSION_4_2("4.2"),
  VERSION_4_3("4.3"),
  VERSION_4_4("4.4");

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
