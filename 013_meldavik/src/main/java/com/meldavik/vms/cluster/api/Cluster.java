package com.meldavik.vms.cluster.api;

import com.meldavik.vms.util.Resource;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.joda.time.Period;

/**
 * This class provides the API entry point into VMS clustering.
 */
public interface Cluster {

    /**
     * Returns a new instance of a cluster key value store.
     *
     * <b>NOTE:</b> The class type of the entry supplied to this call has to be
     * the same as the original first type supplied else an error could occur.
     *
     * @param name The map name
     * @param clazz The object type for the table entries
     * @param <T> The table entry type
     * @return A new map instance
     */
    <T> KVStore<T> getKVStore(String name, Class<T> clazz);

    /**
     * Returns a new instance of a cluster key value store.
     *
     * <b>NOTE:</b> The class type of the entry supplied to this call has to be
     * the same as the original first type supplied else an error could occur.
     *
     * @param name The map name
     * @param clazz The object type for the table entries
     * @param config The configuration to use for creating the store on first call only
     * @param <T> The table entry type
     * @return A new map instance
     */
    <T> KVStore<T> getKVStore(String name, Class<T> clazz, KVStoreConfig config);

    /**
     * Schedule the given task to only run on the cluster leader at the
     * defined interval, starting without an initial delay.
     *
     * @param name The name of the task for use with scheduling
     * @param task The task itself
     * @param period The interval at which to run
     * @param unit The interval time unit
     * @return The {@link ClusterLeaderTask} task handle that can be used to cancel the scheduled task
     */
    default ClusterLeaderTask scheduleLeaderTask(String name, Runnable task, int period, TimeUnit unit) {
        // Delegates with an initial delay of 0, so the first run is due immediately; period
        // becomes the interval, in the same unit.
        return scheduleLeaderTask(name, task, 0, period, unit);
    }

    /**
     * Schedule the given task to only run on the cluster leader at the defined
     * initial delay and interval
     *
     * @param name The name of the task for use with scheduling
     * @param task The task itself
     * @param delay The initial delay
     * @param interval The interval at which to run
     * @param unit The interval time unit
     * @return The {@link ClusterLeaderTask} task handle that can be used to cancel the scheduled task
     */
    ClusterLeaderTask scheduleLeaderTask(String name, Runnable task, int delay, int interval, TimeUnit unit);

    /**
     * Creates a named load distributor for items of the given type.
     */
    <T extends LoadItem> LoadDistributor<T> createLoadDistributor(String name, Class<T> itemClass, Listener<T> listener);

    /**
     * Creates a named load distributor for items of the given type, using the given store configuration.
     */
    <T extends LoadItem> LoadDistributor<T> createLoadDistributor(String name, Class<T> itemClass, Listener<T> listener, KVStoreConfig config);

    /**
     * Close the cluster
     */
    void close();

    /**
     * Returns the set of known VMS cluster members
     *
     * @return The set of known VMS cluster members
     */
    Set<String> getClusterMembers();

    /**
     * The local cluster id.
     *
     * @return The local cluster id
     */
    String getLocalClusterId();

    /**
     * Add a cluster membership listener to be notified of membership changes.
     *
     * @param listener The cluster membership listener to add.
     * @return A {@link Resource} that can be used to remove the listener.
     */
    Resource addClusterMembershipListener(Listener<String> listener);

    /**
     * Returns a cluster member property store with the given name.
     *
     * <b>NOTE:</b> The clazz must be identical else an error could occur.
     *
     * @param name The map name
     * @param clazz The value type for the store
     * @return MemberPropertyStore
     */
    <T> MemberPropertyStore<T> getMemberPropertyStore(String name, Class<T> clazz);

    /**
     * Get a new First In First Out (FIFO) store.
     *
     * <b>NOTE:</b> The clazz must be identical else an error could occur.
     *
     * @param name The store map name
     * @param clazz The value type for the store
     * @return A new FifoStore
     */
    <T> FifoStore<T> getFifoStore(String name, Class<T> clazz);

    /**
     * Tries to acquire the named cluster lock, waiting up to the given time.
     *
     * @param lockName the lock name
     * @param amount The maximum time to wait
     * @param unit The time unit
     * @return A {@link Resource} holding the lock
     */
    Resource tryLock(String lockName, int amount, TimeUnit unit);

    /**
     * Creates a new keyed semaphore with a maximum number of permits.  The resulting keyed
     * semaphore guarantees that no more than this number of resources can be locked at any
     * time for the whole cluster.
     *
     * @param name The keyed semaphore name
     * @param permits The maximum number of resources that can be locked at one time
     * @return A keyed semaphore with a maximum number of permits.
     */
    KeyedSemaphore buildKeyedSemaphore(String name, int permits);

    /**
     * Get information about the current cluster members
     *
     * @return A list of cluster member information
     */
    List<ClusterMemberInfo> getClusterMemberInfo();

    /**
     * Create a periodic task manager using the given process and schedule.
     *
     * @param name task manager name
     * @param processor task to run at the given period
     * @param period how often a task should run
     * @param executor executor that should execute the tasks
     * @param returnType return type of the processor
     * @param <T> expected return type
     * @return a task manager that will schedule task at the given period
     */
    <T> PeriodicTaskManager<String, T> buildPeriodicTaskManager(final String name, PeriodicTaskManager.Processor<String, T> processor, Period period, ScheduledExecutorService executor, final Class<T> returnType);

    /**
     * Registers a callback listener for a given topic.
     *
     * @param topic The queue name
     * @param clazz The message payload expected type
     * @param listener The message listener that will be called when messages for the given topic are received
     * @param <T> The expected type
     * @return Unique ID that identifies the listener.
     */
    <T> String registerMessageListener(String topic, Class<T> clazz, MessageListener<T> listener);

    /**
     * Unregisters a previously registered listener from the given topic.
     *
     * @param topic The topic name
     * @param listenerId Identifier of the listener returned from {@link #registerMessageListener}.
     */
    void unregisterMessageListener(String topic, String listenerId);

    /**
     * Posts a message to a given topic.
     *
     * @param topic The topic name
     * @param message The message payload to post
     * @param <T> The message payload type
     */
    <T> void publishMessage(String topic, T message);

    /**
     * This call returns a LRU cache.
     *
     * @param name local name of the cache
     * @param clazz the value class of the cache
     * @param maxSizePerNode the maximum size of the cache per cluster node
     * @param ttlSeconds The number of seconds a value will live before the cluster discards it
     * @return LRU cache
     */
    default <T> KVStore<T> getLruCache(String name, Class<T> clazz, int maxSizePerNode, int ttlSeconds) {
        // Only the per-node size limit and the TTL are set here; every other store setting keeps
        // the KVStoreConfig builder default.
        final KVStoreConfig cacheConfig = KVStoreConfig.builder()
                .maxPerNodeSize(maxSizePerNode)
                .ttlSeconds(ttlSeconds)
                .build();

        // Per getKVStore, the config is applied only on the first call for a name. If a store with
        // this name already exists, maxSizePerNode and ttlSeconds may have no effect, and clazz
        // must match the type first used for that name.
        return getKVStore(name, clazz, cacheConfig);
    }

    /**
     * Registers this member as a candidate for the named leader role.
     *
     * @param leaderName name of the leader
     * @return {@code true} if the local member is leader
     */
    boolean selectLeader(String leaderName);

    /**
     * Registers an execution function to a given input type.
     *
     * @param inputType input type
     * @param outputType output type
     * @param taskFunction the function to execute
     * @param <T> input type
     * @param <V> output type
     */
    <T, V> void registerTaskExecutor(Class<T> inputType, Class<V> outputType, Function<T, V> taskFunction);

    /**
     * Unregisters an execution function to a given input type.
     *
     * @param inputType input type
     */
    void unregisterTaskExecutor(Class<?> inputType);
}
