/*
 * Splits a user principal name of the form user@domain into its parts and renders it back, using
 * "LOCAL" as the domain for names without an '@'.
 */
package com.meldavik.vms.serenity.types;

import java.util.Optional;

public class Upn {

  private String userName;

  private String domain;

  public Upn(String userName, String domain) {
    this.userName = userName;
    this.domain = domain;
  }

  public String getUserName() {
    return this.userName;
  }

  public Optional<String> getDomain() {
    return Optional.ofNullable(domain);
  }

  @Override
  public String toString() {
    // A LOCAL domain prints as the bare user name, so parseUpn("bob").toString() gives back "bob".
    if ("LOCAL".equals(domain)) {
      return userName;
    } else {
      return String.format("%s@%s", userName, (domain != null ? domain : ""));
    }
  }

  /**
   * Splits at the first '@', so "a@b@c" gives user "a" and domain "b@c"; a leading '@' is
   * rejected, and a trailing '@' gives a null domain, which toString writes back as "a@".
   */
  public static Upn parseUpn(String upn) {
    int idx = upn.indexOf('@');
    if (idx == 0) {
      throw new IllegalArgumentException("Invalid UPN");
    }

    if (idx < 0) {
      // No '@' - it's local
      return new Upn(upn, "LOCAL");
    } else if (idx == upn.length() - 1) {
      // '@' is last char, domain empty
      return new Upn(upn.substring(0, idx), null);
    } else {
      return new Upn(upn.substring(0, idx), upn.substring(idx + 1));
    }
  }
}
