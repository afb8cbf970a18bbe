/*
 * Implements licensing for Linux hosts by treating each device's commissioned flag in the data
 * store as its license, with no external license check. On activation it refuses to run on
 * Windows, initialises AVKit and marks the device named by the product information as
 * commissioned, exiting the process if any step fails. License queries read that flag: the system
 * through the local recorder record, a device by its id, and a channel through its parent device.
 * Commission and decommission set the flag and timestamp inside a read-write transaction, while
 * activation and license-file calls return fixed or echoed values.
 */
package com.meldavik.vms.vxpro.licensing;

import com.google.common.base.Preconditions;
import com.meldavik.javkit.AVKit;
import com.meldavik.vms.business.api.CommissionResponseEnum;
import com.meldavik.vms.business.api.Licensing;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.util.platform.SystemUtils;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.RecorderDeviceInfo;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The required configuration policy means the component is only activated once a configuration
 * exists under this PID.
 */
@Component(
    configurationPolicy = ConfigurationPolicy.REQUIRE,
    configurationPid = "com.meldavik.vms.licensing.linux")
public class LinuxLicensingImpl implements Licensing {

  private static final Logger LOG = LoggerFactory.getLogger(LinuxLicensingImpl.class);

  private DataStore dataStore;

  private ProductInformation productInfo;

  @Reference
  public void bindDataStore(DataStore dataStore) {
    this.dataStore = dataStore;
  }

  @Reference
  public void bindProductInformation(ProductInformation productInfo) {
    this.productInfo = productInfo;
  }

  @Activate
  public void start() {
    try {
      // checkState throws IllegalStateException on Windows, so that case takes the same
      // log-and-exit path as a failed AVKit initialisation or store update.
      Preconditions.checkState(!SystemUtils.IS_WINDOWS);
      AVKit.Initialize();
      // Marks this host's own device as commissioned at every activation; an id that matches no
      // record updates nothing.
      dataStore.update(DeviceInfo.class, DeviceInfo.Field.ID.isEqualTo(productInfo.getDeviceId()), DeviceInfo.Field.COMMISSIONED.set(true));
    } catch (Throwable t) {
      LOG.error("Invalid licensing configuration", t);
      System.exit(-1);
    }
  }

  @Override
  public synchronized boolean isMajorUpgradeOk() {
    return true;
  }

  @Override
  public void refresh() {

  }

  @Override
  public synchronized void refreshDevice(String deviceId) {

  }

  @Override
  public boolean isSystemLicensed() {
    // Returns false when there is no local recorder record or it is not commissioned.
    return dataStore.readOne(RecorderDeviceInfo.class, RecorderDeviceInfo.Field.LOCAL.isEqualTo(true))
        .map(d -> d.isCommissioned())
        .orElse(false);
  }

  @Override
  public synchronized void onDataSourceAdded(String dataSource) {

  }

  @Override
  public boolean isDeviceLicensed(String deviceId) {
    return dataStore.getById(DeviceInfo.class, deviceId).map(d -> d.isCommissioned()).orElse(false);
  }

  @Override
  public boolean isChannelLicensed(String dataSourceId) {
    // A channel has no flag of its own and follows its parent device; an unknown data source id
    // gives false.
    return dataStore.getById(DataSourceInfo.class, dataSourceId).map(d -> d.getParent().isCommissioned()).orElse(false);
  }

  @Override
  public String createActivation(String activationId, int count) {
    LOG.info("Requested to create activation {} {}", activationId, count);
    // The activation id is echoed back unchanged and count is only logged.
    return activationId;
  }

  @Override
  public byte[] getCapabilityRequest(String activationId) {
    // The request carries only the id's UTF-8 bytes, with no other data.
    return activationId.getBytes(StandardCharsets.UTF_8);
  }

  @Override
  public Set<String> autoActivate(String activationId, int count, URI uri) {
    // Returns the same single-element set whatever the arguments are.
    return Collections.singleton("P2-1C-ADD");
  }

  @Override
  public Set<String> addLicense(byte[] license) {
    // The license bytes are not read; the same fixed set as autoActivate is returned.
    return Collections.singleton("P2-1C-ADD");
  }

  @Override
  public CommissionResponseEnum commission(String deviceId) {
    try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
      DeviceInfo deviceInfo = dataStore.getById(DeviceInfo.class, deviceId).orElse(null);

      // A missing or deleted device returns before commit is reached.
      if (deviceInfo == null || deviceInfo.isDeleted()) {
        return CommissionResponseEnum.FAIL_NO_SUCH_DEVICE;
      }

      deviceInfo.setCommissioned(true).setLastModified(DateTime.now());
      tx.commit();
    }

    return CommissionResponseEnum.OK;
  }

  @Override
  public boolean decommission(String deviceId) {
    boolean retVal = false;
    try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
      DeviceInfo deviceInfo = dataStore.getById(DeviceInfo.class, deviceId).orElse(null);

      // Unlike commission, a record marked deleted is still decommissioned; only an unknown id
      // returns false.
      if (deviceInfo == null) {
        return false;
      }

      deviceInfo.setCommissioned(false).setLastModified(DateTime.now());
      tx.commit();
      retVal = true;
    }
    return retVal;
  }

  @Override
  public void expire(String featureId) {

  }

  @Override
  public Set<String> getAllCommissionedDeviceIds() {
    // Collecting into a set drops any repeated id.
    return dataStore.readAll(DeviceInfo.class, DeviceInfo.Field.COMMISSIONED.isEqualTo(true)).stream().map(DeviceInfo::getId).collect(Collectors.toSet());
  }
}
