package com.meldavik.vms.cluster.api;

import com.meldavik.vms.util.Resource;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.joda.time.Period;

public interface Cluster {

  //TODO document this and the KVStore class
  <T> KVStore<T> getKVStore(String name, Class<T> type);

  <T> KVStore<T> getKVStore(String name, Class<T> type, KVStoreConfig config);

  /**
   * Convenience overload that starts the leader task with no initial delay; the period and units
   * pass through unchanged.
   */
  default ClusterLeaderTask scheduleLeaderTask(final String id, final Runnable task,
                                               final int period, final TimeUnit units) {
    return scheduleLeaderTask(id, task, 0, period, units);
  }

  /**
   * The id names the task, and the initial delay and period are both measured in the given units.
   */
  ClusterLeaderTask scheduleLeaderTask(String id, Runnable task,
                                       int initialDelay, int period, TimeUnit units);

  <T extends LoadItem> KVStore<T> createLoadDistributor(String id, Class<T> valueClass, Listener<T> loadListener);

  <T extends LoadItem> KVStore<T> createLoadDistributor(String id, Class<T> valueClass, Listener<T> loadListener, KVStoreConfig config);

  /**
   * Once close is called, this member is expected to stop taking part in the cluster, so stores
   * and tasks obtained from it should not be used afterwards.
   */
  void close();

  /**
   * Returns the ids of the current members, in the same form as getLocalClusterId.
   */
  Set<String> getClusterMembers();

  String getLocalClusterId();

  /**
   * Register a listener to monitor changes in the cluster.
   *
   * @return A resource object that provides the ability to unsubscribe from the listener.
   */
  Resource addClusterMembershipListener(Listener<String> listener);

  <T> MemberPropertyStore<T> getMemberPropertyStore(String name, Class<T> clazz);

  //TODO was this added with an owner in mind??
  <T> FifoStore<T> getFifoStore(String name, Class<T> type);

  /**
   * The returned Resource stands for the held lock; releasing it gives the lock back to the
   * cluster.
   */
  Resource tryLock(String lockName, int timeout, TimeUnit tu);

  /**
   * maxPermits caps how many permits can be held at once for each key under this name.
   */
  KeyedSemaphore buildKeyedSemaphore(final String name, final int maxPermits);

  List<ClusterMemberInfo> getClusterMemberInfo();

  <T> PeriodicTaskManager<String, T> buildPeriodicTaskManager(String name,
                                                              PeriodicTaskManager.Processor<String, T> processor,
                                                              Period period,
                                                              ScheduledExecutorService executorService,
                                                              Class<T> dataType);

  <T> String registerMessageListener(String messageName, Class<T> messageClass, MessageListener<T> listener);

  /**
   * The registration id must be the one that registerMessageListener returned for the same message
   * name.
   */
  void unregisterMessageListener(String messageName, String listenerRegistrationId);

  <T> void publishMessage(String messageName, T payload);

  /**
   * Returns a KVStore intended for use as a simple LRU Cache
   *
   * @param maxPerNodeEntries The maximum number of entries to hold in the cache
   */
  default <T> KVStore<T> getLruCache(String name, Class<T> type, int maxPerNodeEntries, int ttlSeconds) {
    // The cache config starts from the builder defaults, so the network timeout is 5 seconds,
    // autoLockOnWrites is on and the local client cache is off; only the size bound and the time
    // to live are overridden.
    KVStoreConfig cacheConfig = KVStoreConfig.builder().maxPerNodeSize(maxPerNodeEntries).ttlSeconds(ttlSeconds).build();
    return getKVStore(name, type, cacheConfig);
  }

  /**
   * If there are available locks for the specified name, then this cluster member would block waiting for that lock to become available.
   * @return true if this member was successful in selecting itself the leader, false otherwise.
   */
  boolean selectLeader(String clusterLockName);

}
