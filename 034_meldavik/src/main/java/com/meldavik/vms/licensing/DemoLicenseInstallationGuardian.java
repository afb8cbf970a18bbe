/*
 * Records and reads back the time a demo license was installed, stored as a string value in the
 * Windows registry, and decides whether a demo license is needed by asking the DAO whether any
 * licenses exist. recordWhenDemoLicenseWasInstalled creates the key and writes the current time
 * only when no value can be read, so an existing time is kept. getDemoInstallationTime reads the
 * value and rebuilds an Instant from it. encode writes the ISO-8601 text of the instant as Base64
 * and then reverses the string, and decode undoes those steps in the opposite order.
 */
package com.meldavik.vms.licensing;

import com.meldavik.vms.util.platform.WinRegistry;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.Optional;

public class DemoLicenseInstallationGuardian {
  private static final String ENTRY_KEY = "PROCESSOR";
  private static final String REG_KEY = "SOFTWARE\\eProcMon";
  private final LicensingDao licensingDao;

  public DemoLicenseInstallationGuardian(LicensingDao licensingDao) {
    this.licensingDao = licensingDao;
  }

  /**
   * True only when the DAO reports no licenses; the registry value plays no part here.
   */
  public boolean demoLicenseShouldBeGenerated() {
    return !licensingDao.licensesExist();
  }

  /**
   * Returns empty only when the read gives null; a failing registry read is rethrown as a
   * RuntimeException rather than reported as empty.
   */
  public Optional<Instant> getDemoInstallationTime() {
    if (regKeyExists()) {
      return decodeRegValue();
    } else {
      return Optional.empty();
    }
  }

  private Optional<Instant> decodeRegValue() {
    try {
      if ("0".equals(getRegValue())) {
        // a value of "0" holds no installation time, so record the current time instead
        setRegistryKeyToNow();
      }
      // The value is read again after a possible rewrite, so a "0" entry yields the current time
      // instead of failing to decode. Any decode failure, such as bad Base64 or unparsable text,
      // becomes a RuntimeException rather than an empty Optional.
      final String value = getRegValue();
      Instant instant = decode(value);
      return Optional.of(instant);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private Instant decode(String value) {
    // Mirrors encode backwards: reverse the string, Base64-decode it, then parse the UTF-8 text
    // with Instant.parse, which throws on malformed input.
    StringBuilder encodedInstant = new StringBuilder(value)
        .reverse(); // decrypt by easily-reversible obfuscation
    byte[] originalInstant = Base64.getDecoder().decode(encodedInstant.toString());
    Instant instant = Instant.parse(new String(originalInstant, StandardCharsets.UTF_8));
    return instant;
  }

  private String getRegValue() throws Exception {
    return readString(REG_KEY, ENTRY_KEY);
  }

  private boolean regKeyExists() {
    String value;
    try {
      value = getRegValue();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    // Presence is judged only by a non-null result from the registry read.
    if (value != null) {
      return true;
    }
    return false;
  }

  public void recordWhenDemoLicenseWasInstalled() {
    // This method leaves an existing value alone; only decodeRegValue rewrites it, and only when
    // it reads "0".
    if (!regKeyExists()) {
      try {
        createKey(REG_KEY);
        setRegistryKeyToNow();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

  private void setRegistryKeyToNow() throws Exception {
    String encodedNow = encode(Instant.now());
    writeStringValue(REG_KEY, ENTRY_KEY, encodedNow);
  }

  private String encode(Instant instant) {
    // Instant.toString gives ISO-8601 text, which is the form Instant.parse in decode accepts.
    byte[] instantBytes = instant.toString().getBytes(StandardCharsets.UTF_8);
    byte[] encodedBytes = Base64.getEncoder().encode(instantBytes);
    String encodedBase64Instant = new String(encodedBytes, StandardCharsets.UTF_8);
    StringBuilder reversedBase64Instant = new StringBuilder(encodedBase64Instant).reverse();
    return reversedBase64Instant.toString();
  }

  // -2147483646 is the HKEY_LOCAL_MACHINE root
  static void writeStringValue(String regKey, String entryKey, String value) throws Exception {
    WinRegistry.writeStringValue(-2147483646, regKey, entryKey, value);
  }

  static String readString(final String regKey, final String entryKey) throws Exception {
    return WinRegistry.readString(-2147483646, regKey, entryKey);
  }

  static void createKey(String regKey) throws Exception {
    WinRegistry.createKey(-2147483646, regKey);
  }
}
