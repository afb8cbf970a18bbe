/*
 * Static predicates that classify a device from its model, vendor, name or id string. They use a
 * case-insensitive regular expression, exact case-sensitive equality, or prefix tests. The methods
 * are independent of one another and share only the precompiled pattern.
 */
package com.meldavik.vms.domain.experts;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceModelExpert {

  /**
   * The model must contain "IMM", then at least three digits, then any text; the optional prefix
   * is matched case-insensitively. For "IMM12345", the greedy \d+ gives back "45" to the two-digit
   * group. "IMM12" fails because it has only two digits.
   */
  private static final String IMM_MODEL_NAME_REGEX = "(?:DigitalSENTRY-)?IMM\\d+(\\d\\d).*";
  private static final Pattern IMM_MODEL_NAME_PATTERN = Pattern.compile(IMM_MODEL_NAME_REGEX, Pattern.CASE_INSENSITIVE);

  private DeviceModelExpert() {
  }


  public static boolean isOpteraModel(String deviceModel) {
    // matches() must cover the whole string, which is why the pattern ends in .*; a null model
    // throws.
    Matcher opteraMatcher = IMM_MODEL_NAME_PATTERN.matcher(deviceModel);
    return opteraMatcher.matches();
  }

  public static boolean isVivotek4in1(String deviceModel) {
    // Calling equals on the literal makes a null argument return false; the comparison is exact
    // and case-sensitive.
    return "IMD2007-1ES".equals(deviceModel);
  }

  public static boolean isBrokenEnc5516(String deviceId) {
    return "0FD4C2C2-96B6-43FD-B83B-7BB0F8D6CA5B".equals(deviceId);
  }

  public static boolean isEnc5516(String deviceName) {
    return "ENC5516 Encoder".equals(deviceName);
  }

  public static boolean isAtlasEncoder(String model) {
    // Lowercasing with Locale.ROOT keeps the prefix tests from depending on the JVM default
    // locale.
    String modelLowerCase = model.toLowerCase(Locale.ROOT);
    return modelLowerCase.startsWith("net53")
        || modelLowerCase.startsWith("sd53")
        || modelLowerCase.startsWith("ew53");
  }

  public static boolean isAtlasCamera(String model) {
    String modelLowerCase = model.toLowerCase(Locale.ROOT);
    return modelLowerCase.startsWith("ip110")
        || modelLowerCase.startsWith("ip3701")
        || modelLowerCase.startsWith("spectraminiip")
        || modelLowerCase.startsWith("spectraiv-ip");
  }

  public static boolean isEvoFisheyeCamera(String model, String vendor) {
    boolean isKnownEvoVendor = isKnownEvoVendor(vendor);
    // Case-sensitive: "EVO-05" qualifies, while "EVO-180A" is excluded.
    boolean isKnownEvoModel = model.startsWith("C-") || (model.startsWith("EVO") && !model.startsWith("EVO-180"));
    return isKnownEvoVendor && isKnownEvoModel;
  }

  public static boolean isKnownEvoVendor(String vendor) {
    return vendor.startsWith("Oncam Grandeye") || vendor.startsWith("EVOLUTION");
  }
}
