/*
 * Tracks whether the cluster-wide move of license feature checksums from V1 to V2 has happened,
 * performs that move once, and tells callers which checksum version to use. On activation it looks
 * for a marker property in the data store. If there is none, it listens for a cluster message from
 * whichever node runs the migration. runTask holds a cluster lock and one read-write transaction
 * while it rewrites checksums that still match V1 and inserts the marker. It then commits,
 * broadcasts the message and sets the shared hasRun flag. getChecksumVersion answers V2 once that
 * flag is true.
 */
package com.meldavik.vms.licensing;

import com.google.inject.Inject;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.RunOnce;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.licensing.LicensingUtil;
import com.meldavik.vms.vxs.db.types.LicenseFeatureInfo;
import com.meldavik.vms.vxs.db.types.PropertyInfo;
import com.meldavik.vms.vxs.db.types.SystemInfo;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class FeatureChecksumVersionHelper implements RunOnce {

  private static final Logger LOG = LoggerFactory.getLogger(FeatureChecksumVersionHelper.class);

  private static final String ACTION_NAME = "ChecksumMigration";
  private static final String FALLBACK_PROP = "RO_AddConsistencyCheckerV2";

  private DataStore dataStore;
  /**
   * Shared by the message listener, runTask and readers; it becomes true through the listener,
   * runTask or a property check that finds the marker.
   */
  private AtomicBoolean hasRun = new AtomicBoolean(false);
  private Cluster cluster;
  /**
   * Set only when start found no marker; stop uses the null check to skip unregistering when
   * nothing was registered.
   */
  private String listenerReg;

  @Inject
  public FeatureChecksumVersionHelper(DataStore dataStore, Cluster cluster) {
    this.dataStore = dataStore;
    this.cluster = cluster;
  }

  @Activate
  public void start() {
    hasRun.set(hasPropertiesIndicatingMigrationV2HasRun());
    if (!hasRun.get()) {
      // Any message on this channel marks the migration as done; its content is ignored.
      listenerReg = cluster.registerMessageListener(ACTION_NAME, String.class, (message, ready) -> {
        hasRun.set(true);
      });
    }
  }

  private boolean hasPropertiesIndicatingMigrationV2HasRun() {
    // Matches either the action-name pattern or the exact marker id that runTask inserts; a single
    // match is enough.
    return dataStore
        .readAll(PropertyInfo.class,
            Query.or(PropertyInfo.Field.NAME.like(ACTION_NAME), PropertyInfo.Field.NAME.isEqualTo(FALLBACK_PROP)))
        .size() >= 1;
  }

  @Deactivate
  public void stop() {
    if (listenerReg != null) {
      cluster.unregisterMessageListener(ACTION_NAME, listenerReg);
    }
  }

  @Override
  public void runTask(ProductInformation productInformation, DataStore dataStore) {
    // Both resources close when the block ends, in reverse order: the transaction first, then the
    // lock.
    try (
        Resource lock = cluster
            .tryLock(ACTION_NAME, 1, TimeUnit.HOURS);
        DbTransaction tx = dataStore.beginReadWriteTransaction()
    ) {
      List<LicenseFeatureInfo> features = dataStore.readAll(LicenseFeatureInfo.class);
      // The local system id feeds both checksum versions; without a local SystemInfo row the task
      // throws before any feature is touched.
      String systemId = dataStore.readOne(SystemInfo.class,
          SystemInfo.Field.LOCAL.isEqualTo(true)).map(SystemInfo::getId).orElseThrow(RuntimeException::new);

      for (LicenseFeatureInfo feature : features) {
        int oldChecksum = LicensingUtil.checksum(feature, LicensingUtil.ChecksumVersion.V1, systemId);
        int newChecksum = LicensingUtil.checksum(feature, LicensingUtil.ChecksumVersion.V2, systemId);
        // Only a feature whose stored checksum equals its V1 value gets the V2 value. For example,
        // with V1=17 and V2=42, a stored 17 becomes 42, while a stored 99 is left unchanged and
        // logged.
        if (oldChecksum != newChecksum && feature.getChecksum() == oldChecksum) {
          LOG.info("Migrating feature [{}], this version [{}]", feature, productInformation.getVersion());
          feature.setChecksum(newChecksum);
        } else {
          LOG.warn("Not migrating tampered feature {}", feature);
        }
      }

      // Checking first keeps a rerun from inserting a second marker with the same id.
      boolean alreadyHasFallback = dataStore.readOne(PropertyInfo.class, PropertyInfo.Field.NAME.isEqualTo(FALLBACK_PROP)).isPresent();
      if (!alreadyHasFallback) {
        dataStore.insert(PropertyInfo.builder()
            .id(FALLBACK_PROP)
            .value(DateTime.now().toString())
            .build());
      }

      // Committing before the broadcast means the message goes out only after the new checksums
      // and the marker are stored.
      tx.commitAndClose();
      cluster.publishMessage(ACTION_NAME, "I ran it!");
      hasRun.set(true);
    }
  }

  @Override
  public String getActionName() {
    return ACTION_NAME;
  }

  @Override
  public HowOften howOftenToRun() {
    return HowOften.ON_LAST_SERVER_IN_CLUSTER;
  }

  public boolean hasMigrationRun() {
    // Fast path: once the flag is true, no lock or query is needed. compareAndSet only moves false
    // to the query result, so a true set meanwhile by the listener is not overwritten with false.
    if (!hasRun.get()) {
      try (Resource lock = cluster.tryLock(ACTION_NAME, 1, TimeUnit.MINUTES)) {
        hasRun.compareAndSet(false, hasPropertiesIndicatingMigrationV2HasRun());
      }
    }
    return hasRun.get();
  }

  public LicensingUtil.ChecksumVersion getChecksumVersion() {
    return hasMigrationRun() ? LicensingUtil.ChecksumVersion.V2 : LicensingUtil.ChecksumVersion.V1;
  }
}
