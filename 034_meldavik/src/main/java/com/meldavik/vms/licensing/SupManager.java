package com.meldavik.vms.licensing;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.TreeRangeSet;
import com.meldavik.vms.business.api.FeatureName;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.LicenseSup;
import com.meldavik.vms.serenity.types.LicenseSupEvent;
import com.meldavik.vms.serenity.types.SupEventTypeEnum;
import com.meldavik.vms.server.api.UpgradeIndicator;
import com.meldavik.vms.util.DateTimeUtil;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.threading.SignalThread;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.LicenseFeatureInfo;
import com.meldavik.vms.vxs.db.types.LicenseSupEventInfo;

import java.time.Instant;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the support (SUP) account: every change in the number of commissioned local channels and
 * every SUP installed, extended or expired is stored as a signed event, and the balance is worked
 * out by the {@link SupAnalyzer} from the commissioned-channel history and the SUP features
 * installed. One SUP count covers one channel for one year.
 */
class SupManager {
  private static final Logger LOG = LoggerFactory.getLogger(SupManager.class);

  private final DataStore dataStore;
  private final Cluster cluster;
  private final LicensingDao dao;
  private final SupAnalyzer supAnalyzer;
  private final UpgradeIndicator upgradeIndicator;
  private final SignalThread repairThread;

  SupManager(DataStore dataStore, Cluster cluster, LicensingDao dao, SupAnalyzer supAnalyzer,
             UpgradeIndicator upgradeIndicator) {
    this.dataStore = dataStore;
    this.cluster = cluster;
    this.dao = dao;
    this.supAnalyzer = supAnalyzer;
    this.upgradeIndicator = upgradeIndicator;
    this.repairThread = new SignalThread("sup-repair", this::repair).withSignalDelay(10, TimeUnit.SECONDS);
  }

  void start() {
    repairThread.startAsync();
  }

  void stop() {
    repairThread.stopAsync();
  }

  /**
   * Asks for the stored channel total to be brought in line with the channels actually
   * commissioned, e.g. after devices were decommissioned outside the normal path.
   */
  void requestRepair() {
    repairThread.signal();
  }

  /**
   * Stores one event in the caller's read-write transaction, so it is kept only with the change it
   * records. A commission or decommission moves the running total of commissioned channels by the
   * value; the balance and expiry worked out after the event are kept with it.
   */
  synchronized void recordSupEvent(double value, SupEventTypeEnum type) {
    dataStore.assertInsideTransaction(true);
    int total = getCommissionedTotal();
    if (type == SupEventTypeEnum.COMMISSIONED) {
      total += (int) Math.round(value);
    } else if (type == SupEventTypeEnum.DECOMMISSIONED) {
      total = Math.max(0, total - (int) Math.round(value));
    }
    LicenseSupEventInfo event = dataStore.insert(LicenseSupEventInfo.builder()
        .time(DateTime.now())
        .type(type)
        .value(value)
        .totalCommissioned(total)
        .build());
    // Signed first so the analysis counts this event, then signed again with its results.
    event.setChecksum(dao.checksum(event));
    SupAnalyzer.Result result = analyze();
    event.setCurrentBalance(result.supBalance);
    event.setExpiration(result.expiration == null ? null : DateTimeUtil.fromJava8(result.expiration));
    event.setChecksum(dao.checksum(event));
  }

  /**
   * The balance (negative when the channels have used more SUP than was installed), the SUP
   * counts needed to catch up and to run one more year, when the SUP runs out, and the events.
   */
  LicenseSup getLicenseSup(Function<LicenseSupEventInfo, LicenseSupEvent> translator) {
    try (Resource r = dataStore.beginReadOnlyPreferredBlock()) {
      SupAnalyzer.Result result = analyze();
      int catchUp = result.supBalance < 0 ? (int) Math.ceil(-result.supBalance) : 0;
      return LicenseSup.builder()
          .currentBalance(result.supBalance)
          .catchUpCount(catchUp)
          .extension1YCount(getCommissionedTotal())
          .expiration(result.expiration == null ? null : DateTimeUtil.fromJava8(result.expiration))
          .events(getSignedEvents().stream().map(translator).collect(ImmutableList.toImmutableList()))
          .build();
    }
  }

  /**
   * The used counts of the installed, untrashed and untampered SUP features, by feature name.
   */
  Map<String, Integer> getSupUsedCount() {
    Map<String, Integer> used = new HashMap<>();
    for (LicenseFeatureInfo feature : getSupFeatures()) {
      used.merge(feature.getName(), feature.getUsed() == null ? 0 : feature.getUsed(), Integer::sum);
    }
    return used;
  }

  /**
   * A major upgrade is allowed while the counts of the active SUPs (a count of 0 is unlimited)
   * cover the most channels ever commissioned; day-based extensions don't count.
   */
  boolean isMajorUpgradeOk() {
    try (Resource r = dataStore.beginReadOnlyPreferredBlock()) {
      int highWaterMark = Math.max(countCommissionedLocalChannels(), getSignedEvents().stream()
          .mapToInt(e -> e.getTotalCommissioned().orElse(0)).max().orElse(0));
      Instant now = Instant.now();
      long activeSupCount = 0;
      for (LicenseFeatureInfo feature : getSupFeatures()) {
        if (FeatureName.isSupExtension(feature.getName())
            || feature.getExpiration().map(DateTimeUtil::toJava8Instant).map(e -> !e.isAfter(now)).orElse(false)) {
          continue;
        }
        int count = feature.getCount().orElse(0);
        if (count == 0) {
          return true;
        }
        activeSupCount += count;
      }
      return activeSupCount >= highWaterMark;
    }
  }

  private void repair() {
    // Like the other licensing tasks, nothing is changed while an upgrade runs.
    if (upgradeIndicator.isInProgress()) {
      return;
    }
    try (Resource lock = cluster.tryLock("sup-repair", 10, TimeUnit.SECONDS);
         DbTransaction tx = dataStore.beginReadWriteTransaction()) {
      int stored = getCommissionedTotal();
      int actual = countCommissionedLocalChannels();
      if (actual > stored) {
        recordSupEvent(actual - stored, SupEventTypeEnum.COMMISSIONED);
      } else if (actual < stored) {
        recordSupEvent(stored - actual, SupEventTypeEnum.DECOMMISSIONED);
      }
      tx.commit();
    } catch (RuntimeException e) {
      LOG.warn("Failed to repair the SUP channel total", e);
    }
  }

  /**
   * One channel per enabled video data source of each commissioned, local camera or encoder.
   */
  private int countCommissionedLocalChannels() {
    return (int) dataStore.readAll(DeviceInfo.class, DeviceInfo.Field.COMMISSIONED.isEqualTo(true)).stream()
        .filter(d -> !d.isAggregated() && !d.isDeleted())
        .filter(d -> d.getType() == DeviceTypeEnum.CAMERA || d.getType() == DeviceTypeEnum.ENCODER)
        .flatMap(d -> d.getDataSources().stream())
        .filter(ds -> ds.isEnabled() && ds.getStreamType() == DataSourceTypeEnum.VIDEO)
        .count();
  }

  /**
   * Events whose checksum does not match were changed outside the program and are not counted.
   */
  private List<LicenseSupEventInfo> getSignedEvents() {
    return dataStore.readAll(LicenseSupEventInfo.class).stream()
        .filter(e -> e.getLicenseSupEventId().isPresent() && e.getChecksum() != null && e.getChecksum() == dao.checksum(e))
        .sorted(Comparator.comparing(LicenseSupEventInfo::getTime)
            .thenComparing(e -> e.getLicenseSupEventId().get()))
        .collect(Collectors.toList());
  }

  private int getCommissionedTotal() {
    List<LicenseSupEventInfo> events = getSignedEvents();
    for (int i = events.size() - 1; i >= 0; i--) {
      if (events.get(i).getTotalCommissioned().isPresent()) {
        return events.get(i).getTotalCommissioned().get();
      }
    }
    return 0;
  }

  private List<LicenseFeatureInfo> getSupFeatures() {
    return dataStore.readAll(LicenseFeatureInfo.class, LicenseFeatureInfo.Field.TRASHED.isEqualTo(false)).stream()
        .filter(f -> FeatureName.getAllSupFeatureNames().contains(f.getName()) || FeatureName.isSupExtension(f.getName()))
        .filter(dao::featureIsNotTampered)
        .collect(Collectors.toList());
  }

  /**
   * Channel segments start at each stored total; SUP features last until their expiry (or, with
   * none, indefinitely) and day-based extensions count a year per 365 days.
   */
  private SupAnalyzer.Result analyze() {
    PriorityQueue<SupAnalyzer.Sup> sups = new PriorityQueue<>();
    for (LicenseFeatureInfo feature : getSupFeatures()) {
      double count = feature.getCount().orElse(0);
      if (FeatureName.isSupExtension(feature.getName())) {
        count = count / 365;
      }
      Instant end = feature.getExpiration().map(DateTimeUtil::toJava8Instant).orElse(null);
      sups.add(new SupAnalyzer.Sup(feature, count, end));
    }

    PriorityQueue<SupAnalyzer.CommissionSegment> segments = new PriorityQueue<>();
    for (LicenseSupEventInfo event : getSignedEvents()) {
      if (event.getTotalCommissioned().isPresent()) {
        segments.add(new SupAnalyzer.CommissionSegment(event.getLicenseSupEventId().get(),
            event.getTotalCommissioned().get(), DateTimeUtil.toJava8Instant(event.getTime())));
      }
    }

    if (segments.isEmpty()) {
      // No channel was ever commissioned: nothing has been used.
      SupAnalyzer.Result result = new SupAnalyzer.Result();
      Instant now = Instant.now();
      result.supBalance = sups.stream()
          .filter(s -> !s.getFeature().getExpiration().map(DateTimeUtil::toJava8Instant).map(e -> !e.isAfter(now)).orElse(false))
          .mapToDouble(s -> s.getFeature().getCount().orElse(0) / (FeatureName.isSupExtension(s.getFeature().getName()) ? 365.0 : 1.0))
          .sum();
      return result;
    }
    return supAnalyzer.analyze(segments, sups, TreeRangeSet.create());
  }
}
