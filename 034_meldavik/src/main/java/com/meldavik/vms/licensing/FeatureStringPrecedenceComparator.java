package com.meldavik.vms.licensing;

import com.meldavik.vms.business.api.FeatureName;

import java.util.Comparator;

/**
 * Return 1 if left must be used after right, 0 if equal, -1 if left must be used before right.
 */
class FeatureStringPrecedenceComparator implements Comparator<String> {
  /**
   * Evaluation names sort after everything else, and the two 1C ADD names are ordered against each
   * other. All other pairs compare equal, so their order is left to the sort. Null input throws.
   */
  @Override
  public int compare(String left, String right) {
    if (left.equals(right)) {
      return 0;
    } else if (FeatureName.P2_EVAL.is(left) || FeatureName.E2_EVAL.is(left)) {
      //make sure eval features are last in the priority queue so we use them last
      return 1;
    } else if (FeatureName.P2_EVAL.is(right) || FeatureName.E2_EVAL.is(right)) {
      return -1;
    } else if (FeatureName.E2_1C_ADD.is(left) && FeatureName.E2_1C_PEL_ADD.is(right)) {
      return 1; // the Meldavik 1C ADD feature is used before the plain 1C ADD feature
    } else if (FeatureName.E2_1C_PEL_ADD.is(left) && FeatureName.E2_1C_ADD.is(right)) {
      return -1; // Just the reverse of the above
    }
    return 0;
  }
}
