package com.meldavik.vms.business.api;

import com.google.common.collect.ImmutableList;
import com.meldavik.vms.inject.Cardinality;
import com.meldavik.vms.serenity.types.LicenseSup;
import com.meldavik.vms.serenity.types.LicenseSupEvent;
import com.meldavik.vms.serenity.types.ResourceRef;
import com.meldavik.vms.serenity.types.SupEventTypeEnum;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.LicenseSupEventInfo;

import java.net.URI;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Optional binding, so callers may find no implementation present.
 */
@Cardinality(optional = true)
public interface Licensing {

  String P2_LITE_LICENSE_ACTIVATION_ID = "P2-LITE";
  /**
   * Cluster size allowed when no extension feature is licensed.
   */
  int MAX_NODES_WITHOUT_EXTENSION_FEATURE = 3;

  boolean isSystemLicensed();

  /**
   * Whether the licences allow an upgrade to the next major version.
   */
  boolean isMajorUpgradeOk();

  boolean hasActiveTrafficXpertLicense();

  /**
   * Create a new activation for the given feature and count.
   *
   * @param featureName The feature
   * @param count The count of the feature to be created
   * @return The id of the activation
   */
  String createActivation(String featureName, int count);

  byte[] getCapabilityRequest(String featureName);

  /**
   * Create activation and add license for featureName with count.
   */
  Set<String> autoActivate(String featureName, int count, URI licensingUrl);

  /**
   * Activates with given file data.
   *
   * @param licenseFile The byte array of the license file contents.
   * @return The set of feature names contained in this license file.
   */
  Set<String> addLicense(byte[] licenseFile);

  /**
   * Commission one device.
   *
   * @param deviceId The id of the device to be commissioned
   * @return the result of the operation
   */
  CommissionResponseEnum commission(String deviceId);

  /**
   * Bulk commission.
   *
   * @param deviceIds Devices we want to commission.
   * @return map of device id to the result
   */

  LinkedHashMap<ResourceRef, CommissionResponseEnum> commission(
      ImmutableList<ResourceRef> deviceIds);

  /**
   * Decommission one device.
   *
   * @param deviceId The id of the device to be decommissioned
   * @return true if successful
   */

  boolean decommission(String deviceId);

  /**
   * Bulk decommission.
   *
   * @param deviceIds Devices we want to decommission.
   */

  List<String> decommission(Collection<String> deviceIds);

  Set<String> getAllCommissionedDeviceIds();

  void refresh();

  /**
   * Force the given licensing object to expire immediately.
   *
   * @param featureName Expire the given license
   */

  void expire(String featureName);

  /**
   * Should we allow the channel of the given data source to be enabled?
   */

  boolean allowEnableChannel(DataSourceInfo dataSource);

  int getClusterMaxSize();

  /**
   * Record that the given amount of support has been used by an event of the given type.
   *
   * @param amount Amount of support to destroy
   * @param type Type of the event causing the support to be destroyed
   */

  void recordSupEvent(double amount, SupEventTypeEnum type);

  /**
   * Should be called BEFORE a new analytic session is created.
   */

  void evaluateCreationOfAnalyticSessionAndUpdateUsedCountIfNeeded();

  /**
   * Call after removing an analytic session.
   */

  void evaluateDeletionOfAnalyticSessionAndUpdateUsedCountIfNeeded();

  /**
   * Get the state of the Support feature - access is read-only.
   */

  LicenseSup getLicenseSup(Function<LicenseSupEventInfo, LicenseSupEvent> toSupEvent);

  /**
   * Get the used support amounts.
   *
   * @return The map of support name to used count.
   */

  Map<String, Integer> getSupUsedCount();

  /**
   * Returns a commission result for the added node, so adding one can fail on count or license.
   */
  CommissionResponseEnum addedNode();

  void removedNode();

  /**
   * Only this method declares LicensingException.
   */
  void linkDeviceToFeature(ResourceRef device, String featureName) throws LicensingException;

  void unlinkDeviceFromFeature(ResourceRef device, String featureName);
}
