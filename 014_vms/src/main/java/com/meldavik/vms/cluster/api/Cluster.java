/*
 * Declares what a cluster offers its callers: named, typed key-value, FIFO and per-member property
 * stores, a load distributor that is itself a key-value store paired with a listener, leader tasks
 * scheduled under a key with a delay, timed locks, keyed semaphores, and membership queries and
 * listeners.
 */
package com.meldavik.vms.cluster.api;

import com.meldavik.vms.util.Resource;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public interface Cluster {
    public <T> KVStore<T> getKVStore(String name, Class<T> clazz);

    public <T> KVStore<T> getKVStore(String name, Class<T> clazz, KVStoreConfig config);

    public ClusterLeaderTask scheduleLeaderTask(String key, Runnable task, int delay, TimeUnit timeUnit);

    public <T extends LoadItem> KVStore<T> createLoadDistributor(String name, Class<T> clazz, Listener<T> listener);

    public void close();

    public Set<String> getClusterMembers();

    public String getLocalClusterId();

    public Resource addClusterMembershipListener(Listener<String> listener);

    public <T> MemberPropertyStore<T> getMemberPropertyStore(String key, Class<T> clazz);

    public <T> FifoStore<T> getFifoStore(String name, Class<T> clazz);

    public Resource tryLock(final String lockPrefix, final int timeout, final TimeUnit timeUnit);

    public KeyedSemaphore buildKeyedSemaphore(String name, int permits);

    /**
     * Unlike getClusterMembers, which gives only ids, this returns per-member details: id, host
     * and whether the member is local.
     */
    public List<ClusterMemberInfo> getClusterMemberInfo();
}
