/*
 * Enumerates licensable feature codes, each carrying six boolean traits that decide how licensing
 * logic treats it, such as whether it commissions devices, needs a count or has expiry rules. A
 * constant's external name is its Java name with underscores turned into hyphens, and all string
 * lookups and static string lists use that hyphenated form. Static helpers group constants into
 * support, evaluation and aggregation families and answer membership questions by name or by
 * instance. The static lists are filled only after all constants exist, so each one sees the full
 * value set.
 */
package com.meldavik.vms.business.api;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public enum FeatureName {

  /**
   * Positional arguments are, in order: commissions devices, needs expiry after install, needs a
   * count, only internally generated, then optionally needs expiry before install and is a device
   * license feature; omitted trailing arguments default to false. For example, E2_EVAL_EXT passes
   * five, so it needs expiry both after and before install but is not a device license feature.
   */
  E2_1C_PEL_ADD(true, false, true, false),
  E2_1C_ADD(true, false, true, false),
  E2_1C_SUP1(false, true, true, false),
  E2_1C_SUP3(false, true, true, false),
  E2_AGG_1CP(true, false, true, true),
  E2_AGG_1C(true, false, true, false),
  E2_AGG_1P(true, false, true, false),
  E2_COR_SVR(true, false, true, false),
  E2_COR_SW(true, false, true, false),
  E2_DSS_1UP(true, false, true, false),
  E2_MGW_SVR(true, false, true, false),
  E2_MGW_SW(true, false, true, false),
  E2_NSM_1UP(true, false, true, false),
  E2_VSM_SVR(true, false, true, false),
  E2_VXS_SVR(true, false, true, false),
  E2_VXS_SW(true, false, true, false),
  E2_EVAL(true, true, false, true),
  E2_EVAL_EXT(false, true, false, false, true),
  E2_SUP_EXT_1C1D(false, false, true, false),
  VX_CORE_SVR_EXT(false, false, true, false),

  P2_1C_ADD(true, false, true, false),
  P2_1C_SUP1(false, true, true, false),
  P2_1C_SUP3(false, true, true, false),
  P2_PRO_SVR(true, false, true, false),
  P2_PRO_SW(true, false, true, false),
  P2_EVAL(true, true, false, true),
  P2_LITE_EXT(false, false, false, false),
  P2_SUP_EXT_1C1D(false, false, true, false),

  TRAFX_V1_LIC(false, true, true, false, true),

  _TRAFX_V1_LIC_ABSTRACT(false, true, true, true),

  TRAFX_V1_RENEW(false, true, true, false, true),

  ANLY_MELDAVIK_DNN_LIC(false, false, true, false, false, true),
  ANLY_MELDAVIK_LEGACY_LIC(false, false, true, false, false, true);

  public static final String ENTERPRISE_FEATURE_PREFIX = "E2";
  public static final String PRO_FEATURE_PREFIX = "P2";

  public static final ImmutableList<String> AGGREGATION_ENABLING_FEATURES = makeAggregationEnablingFeatures();


  /**
   * TrafX features that are not listed as user-visible features.
   */
  public static final ImmutableList<String> HIDDEN_FEATURES = ImmutableList.of(TRAFX_V1_LIC.toString(), TRAFX_V1_RENEW.toString());

  private static class Const {

    private static final boolean COMMISSIONS_DEVICES = true;
    private static final boolean REQUIRES_EXPIRATION_BEFORE_INSTALL = true;
    private static final boolean REQUIRES_EXPIRATION_AFTER_INSTALL = true;
    private static final boolean REQUIRES_COUNT = true;
    private static final boolean ONLY_INTERNALLY_GENERATED = true;
    private static final boolean DEVICE_LICENSE_FEATURE = true;

  }


  private final boolean isDeviceCommissioningFeature;
  private final boolean requiresExpirationBeforeInstall;
  private final boolean requiresExpirationAfterInstall;
  private final boolean isDeviceLicenseFeature;
  private final boolean requiresCount;
  private final boolean onlyInternallyGenerated;

  /**
   * The parameter order differs from the field declaration order above, so a new constant must
   * follow this signature, not the field list.
   */
  FeatureName(boolean isDeviceCommissioningFeature, boolean requiresExpirationAfterInstall,
      boolean requiresCount, boolean onlyInternallyGenerated, boolean requiresExpirationBeforeInstall, boolean isDeviceLicenseFeature) {
    this.isDeviceCommissioningFeature = isDeviceCommissioningFeature;
    this.requiresExpirationAfterInstall = requiresExpirationAfterInstall;
    this.requiresCount = requiresCount;
    this.onlyInternallyGenerated = onlyInternallyGenerated;
    this.requiresExpirationBeforeInstall = requiresExpirationBeforeInstall;
    this.isDeviceLicenseFeature = isDeviceLicenseFeature;
  }

  FeatureName(boolean isDeviceCommissioningFeature, boolean requiresExpirationAfterInstall,
      boolean requiresCount, boolean onlyInternallyGenerated, boolean requiresExpirationBeforeInstall) {
    this(isDeviceCommissioningFeature, requiresExpirationAfterInstall, requiresCount, onlyInternallyGenerated, requiresExpirationBeforeInstall, false);
  }

  FeatureName(boolean isDeviceCommissioningFeature, boolean requiresExpirationAfterInstall,
      boolean requiresCount, boolean onlyInternallyGenerated) {
    this(isDeviceCommissioningFeature, requiresExpirationAfterInstall, requiresCount, onlyInternallyGenerated, false);
  }

  /**
   * Like every static field of an enum, this is initialized after all constants are built, so the
   * scan in getDeviceCommissioningFeatureNames sees every value.
   */
  public static final Collection<String> DEVICE_COMMISSIONING_FEATURE_NAMES = getDeviceCommissioningFeatureNames();

  @Override
  public String toString() {
    // Returns name() with every underscore replaced by a hyphen; for example, E2_1C_SUP1 becomes
    // "E2-1C-SUP1" and _TRAFX_V1_LIC_ABSTRACT becomes "-TRAFX-V1-LIC-ABSTRACT".
    return (super.toString().replaceAll("_", "-"));
  }

  /**
   * Scans the values linearly against the hyphenated form, so "E2-1C-SUP1" finds E2_1C_SUP1, while
   * "E2_1C_SUP1" or null gives Optional.empty().
   */
  public static Optional<FeatureName> fromString(String name) {
    for (FeatureName featureName : FeatureName.values()) {
      if (featureName.toString().equals(name)) {
        return Optional.of(featureName);
      }
    }
    return Optional.empty();
  }

  public static Set<FeatureName> getProSupFeatureNames() {
    return ImmutableSet.of(P2_1C_SUP1, P2_1C_SUP3);
  }

  public static Set<FeatureName> getEntSupFeatureNames() {
    return ImmutableSet.of(E2_1C_SUP1, E2_1C_SUP3);
  }

  public static Set<String> getAllSupFeatureNames() {
    return ImmutableSet.of(E2_1C_SUP1.toString(), E2_1C_SUP3.toString(), P2_1C_SUP1.toString(),
        P2_1C_SUP3.toString());
  }

  public boolean is(String feature) {
    // Compares against the hyphenated name; a null argument throws NullPointerException because
    // equals is called on it, and the static helpers built on is(...) behave the same way.
    return feature.equals(this.toString());
  }

  public boolean isDeviceCommissioningFeature() {
    return isDeviceCommissioningFeature;
  }

  public boolean requiresExpirationBeforeInstall() {
    return requiresExpirationBeforeInstall;
  }

  public boolean requiresExpirationAfterInstall() {
    return this.requiresExpirationAfterInstall;
  }

  public boolean requiresCount() {
    return requiresCount;
  }

  public boolean isOnlyInternallyGenerated() {
    return onlyInternallyGenerated;
  }

  /**
   * Matches the hyphenated support-extension names of both product lines, such as
   * "P2-SUP-EXT-1C1D".
   */
  public static boolean isSupExtension(String featureName) {
    return P2_SUP_EXT_1C1D.is(featureName) || E2_SUP_EXT_1C1D.is(featureName);
  }

  private static ImmutableList<String> makeAggregationEnablingFeatures() {
    return ImmutableList.of(
        E2_AGG_1C.toString(),
        E2_AGG_1P.toString(),
        E2_AGG_1CP.toString(),
        E2_EVAL.toString()
    );
  }

  public boolean isSupExtension() {
    return isSupExtension(this.toString());
  }

  /**
   * @param featureName The feature to be checked.
   * @return <code>true</code> if <code>featureName</code> is an Eval or Eval Extension instance.
   */
  public static boolean isEvalOrEvalExtension(String featureName) {
    // Covers the Eval feature of both product lines, but the only Eval extension checked is
    // E2_EVAL_EXT.
    return E2_EVAL.is(featureName) || E2_EVAL_EXT.is(featureName) || P2_EVAL.is(featureName);
  }

  public static boolean isEval(String featureName) {
    return E2_EVAL.is(featureName) || P2_EVAL.is(featureName);
  }

  public boolean isSup1() {
    return this == E2_1C_SUP1 || this == P2_1C_SUP1;
  }

  public boolean isSup3() {
    return this == E2_1C_SUP3 || this == P2_1C_SUP3;
  }

  public static boolean isSup3(String featureName) {
    return E2_1C_SUP3.is(featureName) || P2_1C_SUP3.is(featureName);
  }

  public boolean isDeviceLicenseFeature() {
    return isDeviceLicenseFeature;
  }

  public static ImmutableList<String> getEvalAndEvalExtensionFeatures() {
    return ImmutableList.of(E2_EVAL.toString(), E2_EVAL_EXT.toString(), P2_EVAL.toString());
  }

  public static ImmutableList<String> getEvalFeatures() {
    return ImmutableList.of(E2_EVAL.toString(), P2_EVAL.toString());
  }

  public static boolean isVxSku(String featureName) {
    // Unlike the helpers built on is(...), this returns false for null, and it matches by prefix,
    // so any name starting with "VX-SKU-" counts.
    return featureName != null && featureName.startsWith("VX-SKU-");
  }

  public static boolean isSup1(String featureName) {
    return E2_1C_SUP1.is(featureName) || P2_1C_SUP1.is(featureName);
  }

  /**
   * Collects, in declaration order, the hyphenated names of constants whose first constructor
   * argument is true, such as "E2-1C-ADD" and "P2-EVAL" but not "E2-1C-SUP1"; the result is a
   * plain ArrayList.
   */
  private static Collection<String> getDeviceCommissioningFeatureNames() {
    List<String> names = new ArrayList<>();
    for (FeatureName value : FeatureName.values()) {
      if (value.isDeviceCommissioningFeature()) {
        names.add(value.toString());
      }
    }
    return names;
  }
}
