package com.meldavik.vms.licensing.api;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

//Named according to the format: <system version>_<device family>_<other stuff>, ie for P2_1C_SUP1, 
//"1C" is a device family, meaning one "camera" of pro support
public enum FeatureName {
  E2_1C_ADD,
  E2_1C_SUP1,
  E2_1C_SUP3,
  E2_AGG_1C, E2_AGG_1P,
  E2_COR_SVR,
  E2_COR_SW,
  E2_DSS_1UP,
  E2_MGW_SVR,
  E2_MGW_SW,
  E2_NSM_1UP,
  E2_VSM_SVR,
  E2_VXS_SVR, E2_VXS_SW,
  E2_EVAL, //evaluation feature for enterprise
  E2_EVAL_EXTENSION, //extension to evaluation license, used by Ent only
  E2_SUP_EXT_1C1D,
  P2_1C_ADD,
  P2_1C_SUP1,
  P2_1C_SUP3,
  P2_PRO_SVR, 
  P2_PRO_SW, 
  P2_EVAL, //evaluation feature for pro
  P2_LITE_EXT, //lite extension feature for pro
  P2_SUP_EXT_1C1D;

  @Override
  public String toString() {
    // Underscores become hyphens, so E2_1C_SUP1 prints as "E2-1C-SUP1".
    return super.toString().replaceAll("_", "-");
  }

  /**
   * Matches the hyphenated form from toString, not the constant name; "E2_EVAL" gives empty,
   * "E2-EVAL" gives E2_EVAL.
   */
  public static Optional<FeatureName> fromString(final String value) {
    // Linear scan over every constant; returns empty for null or unknown values.
    for(final FeatureName name : FeatureName.values()) {
      if(name.toString().equals(value)) {
        return Optional.of(name);
      }
    }
    return Optional.empty();
  }

  /**
   * Prefixes match the system-version part of constant names, before the first underscore.
   */
  public static final String ENTERPRISE_FEATURE_PREFIX = "E2";
  public static final String PRO_FEATURE_PREFIX = "P2";
  
  /**
   * Builds a new mutable set on each call, so callers may change it without affecting others.
   */
  public static Set<FeatureName> getProSupFeatureNames(){
	  Set<FeatureName> sups = new HashSet<>();
	  sups.add(P2_1C_SUP1);
	  sups.add(P2_1C_SUP3);
	  return sups;
  }
  
  /**
   * Builds a new mutable set on each call, like the pro variant.
   */
  public static Set<FeatureName> getEntSupFeatureNames(){
	  Set<FeatureName> sups = new HashSet<>();
	  sups.add(E2_1C_SUP1);
	  sups.add(E2_1C_SUP3);
	  return sups;
  }
}
