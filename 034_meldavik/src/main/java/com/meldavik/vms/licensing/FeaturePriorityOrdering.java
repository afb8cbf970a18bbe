package com.meldavik.vms.licensing;

import com.meldavik.vms.vxs.db.types.LicenseFeatureInfo;

import java.util.Comparator;

import org.joda.time.DateTime;

/**
 * The order in which features are drawn from: by name precedence (evaluation features last, the
 * own-brand channel feature before the plain one), then features of the lite licence after paid
 * ones, then the feature that expires first (no expiry last), then by id so the order is stable.
 */
class FeaturePriorityOrdering implements Comparator<LicenseFeatureInfo> {
  private final FeatureStringPrecedenceComparator names = new FeatureStringPrecedenceComparator();

  @Override
  public int compare(LicenseFeatureInfo left, LicenseFeatureInfo right) {
    int byName = names.compare(left.getName(), right.getName());
    if (byName != 0) {
      return byName;
    }
    int byLite = Boolean.compare(LicensingDao.isFromLiteLicense(left), LicensingDao.isFromLiteLicense(right));
    if (byLite != 0) {
      return byLite;
    }
    DateTime leftExpiration = left.getExpiration().orElse(null);
    DateTime rightExpiration = right.getExpiration().orElse(null);
    if (leftExpiration != null && rightExpiration == null) {
      return -1;
    } else if (leftExpiration == null && rightExpiration != null) {
      return 1;
    } else if (leftExpiration != null) {
      int byExpiration = leftExpiration.compareTo(rightExpiration);
      if (byExpiration != 0) {
        return byExpiration;
      }
    }
    return left.getId().compareTo(right.getId());
  }
}
