/*
 * Loads, once per instance, the active device-commissioning features that still have room, keyed
 * by feature name, and serves them as priority-sorted lists for each pair of device type and flag.
 * A Guava LoadingCache builds each list on first request from the same LicenseFeatureInfo objects
 * held in allFeatures. Changes made through those lists therefore reach finish, which recomputes
 * the checksum of every dirty feature.
 */
package com.meldavik.vms.licensing;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.meldavik.vms.business.api.FeatureName;
import com.meldavik.vms.vxs.db.types.LicenseFeatureInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

class FeatureMass {
  private Map<String, Set<LicenseFeatureInfo>> allFeatures;
  private LicensingDao dao;

  private LoadingCache<Pair<LicensingDeviceType, Boolean>, ImmutableList<LicenseFeatureInfo>> cache;

  FeatureMass(LicensingDao dao, boolean excludeEvals) {
    this.dao = dao;
    // Read once here; every cache entry and finish work from this map.
    allFeatures = dao.getActiveDeviceCommissioningFeaturesWithRoom(excludeEvals);
    cache = buildCache(excludeEvals);
  }

  ImmutableList<LicenseFeatureInfo> get(Pair<LicensingDeviceType, Boolean> key) {
    // getUnchecked turns a checked exception thrown by the loader into an unchecked one.
    return cache.getUnchecked(key);
  }

  /**
   * Sweep over each dirty licensing feature found and recompute its checksum.
   */
  void finish() {
    allFeatures.values().stream().flatMap(Collection::stream)
      .filter(f -> f.isDirty())
      .forEach(f -> f.setChecksum(dao.checksum(f)));
  }

  private LoadingCache<Pair<LicensingDeviceType, Boolean>, ImmutableList<LicenseFeatureInfo>> buildCache(boolean excludeEvals) {
    LoadingCache<Pair<LicensingDeviceType, Boolean>, ImmutableList<LicenseFeatureInfo>> featureMass = CacheBuilder.newBuilder().build(
      new CacheLoader<Pair<LicensingDeviceType, Boolean>, ImmutableList<LicenseFeatureInfo>>() {
        @Override
        public ImmutableList<LicenseFeatureInfo> load(Pair<LicensingDeviceType, Boolean> key) throws Exception {
          // Asks for the names eligible for the device type, passing the pair's boolean as the
          // third argument; a name with no loaded features adds nothing.
          Set<String> featureNames = dao.getEligibleFeatureNames(key.getLeft(), excludeEvals, key.getRight());
          ArrayList<LicenseFeatureInfo> featuresForType = new ArrayList<>();
          for (String featureName : featureNames) {
            featuresForType.addAll(allFeatures.getOrDefault(featureName, Collections.emptySet()));
          }
          // Sorted with the DAO's priorityComparator. The cache sets no size limit or expiry, so
          // each key is loaded at most once per instance.
          featuresForType.sort(dao.priorityComparator);
          return ImmutableList.copyOf(featuresForType);
        }
      });
    return featureMass;
  }

  public ImmutableList<LicenseFeatureInfo> get(FeatureName featureName) {
    // Unlike the cached lists, this one is not sorted and follows the set's iteration order.
    return ImmutableList.copyOf(allFeatures.getOrDefault(featureName.toString(), Collections.emptySet()));
  }
}
