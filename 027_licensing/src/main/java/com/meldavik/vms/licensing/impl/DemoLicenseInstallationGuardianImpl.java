/*
 * Records and reads a demo-installation timestamp in a Windows registry value under the local
 * machine hive. It also reports whether a demo license is needed, which is true when the DAO
 * returns no licenses at all. The timestamp is stored as the ISO-8601 text of an Instant,
 * Base64-encoded and then reversed. encode and decode are exact inverses, so a value written by
 * setRegistryKeyToNow can always be read back by getDemoInstallationTime.
 */
package com.meldavik.vms.licensing.impl;

import com.meldavik.vms.licensing.api.DemoLicenseInstallationGuardian;
import com.meldavik.vms.licensing.api.LicensingDao;
import com.meldavik.vms.util.platform.WinRegistry;

import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.Optional;

public class DemoLicenseInstallationGuardianImpl implements DemoLicenseInstallationGuardian {
  private static final String REG_KEY = "SOFTWARE\\eProcMon";
  private static final String ENTRY_KEY = "PROCESSOR";

  private final LicensingDao licensingDao;

  protected DemoLicenseInstallationGuardianImpl(LicensingDao licensingDao) {
    this.licensingDao = licensingDao;
  }

  @Override
  public boolean demoLicenseShouldBeGenerated() {
    // Demo license should be generated if no license(s) exist (demo or not)
    return !licensingDao.getLicenses().iterator().hasNext();
  }

  /**
   * Returns empty when no value exists. A stored "0" is first replaced by the current time, so in
   * that case the result is roughly now. Any registry read failure or decode failure is wrapped in
   * a RuntimeException.
   */
  @Override
  public Optional<Instant> getDemoInstallationTime() {
    if (regKeyExists()) {
      try {
        // reset if the stored value is "0"
        if ("0".equals(getRegValue())) setRegistryKeyToNow();

        String value = getRegValue();
        Instant instant = decode(value);
        return Optional.of(instant);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    } else {
      return Optional.empty();
    }
  }

  /**
   * Undoes encode step by step: it reverses the string, Base64-decodes it and parses the UTF-8
   * text as an Instant. A value that is not in this form throws, and the caller wraps that
   * failure.
   */
  private Instant decode(String value) {
    StringBuilder encodedInstant = new StringBuilder(value).reverse();
    byte[] originalInstant = Base64.getDecoder().decode(encodedInstant.toString());
    Instant instant = Instant.parse(new String(originalInstant, StandardCharsets.UTF_8));
    return instant;
  }


  private String getRegValue() throws Exception {
    // -2147483646 is HKEY_LOCAL_MACHINE
    return WinRegistry.readString(-2147483646, REG_KEY, ENTRY_KEY);
  }

  /**
   * The key counts as existing when reading the entry returns non-null. Read failures are rethrown
   * unchecked, not treated as a missing value.
   */
  private boolean regKeyExists() {
    String value;
    try {
      value = getRegValue();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    if (value != null) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * The timestamp is written only when no value exists yet, so calling this again after a first
   * install never moves the recorded time forward.
   */
  @Override
  public void recordWhenDemoLicenseWasInstalled() {
    if (!regKeyExists()) {
      try {
        WinRegistry.createKey(-2147483646, REG_KEY);
        setRegistryKeyToNow();
      } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
        throw new RuntimeException(e);
      }
    }
  }

  private void setRegistryKeyToNow() throws IllegalAccessException, InvocationTargetException {
    String encodedNow = encode(Instant.now());
    WinRegistry.writeStringValue(-2147483646, REG_KEY, ENTRY_KEY, encodedNow);
  }


  private String encode(Instant instant) {
    // Convert the Instant into an array of bytes.
    byte[] instantBytes = instant.toString().getBytes(StandardCharsets.UTF_8);

    // Base64 encode the array of bytes.
    byte[] encodedBytes = Base64.getEncoder().encode(instantBytes);
    // Turn the encoded bytes into a base64 string.
    StringBuilder encodedBase64Instant = new StringBuilder(new String(encodedBytes, StandardCharsets.UTF_8));
    // Reverse the string.
    encodedBase64Instant = encodedBase64Instant.reverse();

    return encodedBase64Instant.toString();
  }
}
