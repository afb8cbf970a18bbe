/*
 * Implements the cluster API for a single process in which this node is the only member and always
 * the leader, and all stores, locks, semaphores and topics live in memory. start() must run before
 * stores, leader tasks or published messages are used, because it creates the shared executor and
 * the default store config. Names for KV, member-property, load-distributor, FIFO, semaphore and
 * task-manager stores go into one set, some with prefixes, so each name can be claimed only once
 * per instance. Message listeners are kept per topic and are invoked asynchronously on the shared
 * executor.
 */
package com.meldavik.vms.cluster.local;

import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.cluster.api.ClusterLeaderTask;
import com.meldavik.vms.cluster.api.ClusterMemberInfo;
import com.meldavik.vms.cluster.api.FifoStore;
import com.meldavik.vms.cluster.api.KVStore;
import com.meldavik.vms.cluster.api.KVStoreConfig;
import com.meldavik.vms.cluster.api.KeyedSemaphore;
import com.meldavik.vms.cluster.api.LeaderAware;
import com.meldavik.vms.cluster.api.Listener;
import com.meldavik.vms.cluster.api.LoadDistributor;
import com.meldavik.vms.cluster.api.LoadItem;
import com.meldavik.vms.cluster.api.MemberPropertyStore;
import com.meldavik.vms.cluster.api.MessageListener;
import com.meldavik.vms.cluster.api.PeriodicTaskManager;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.shell.ShellPrintWriter;
import com.meldavik.vms.util.threading.KeyLocker;
import com.meldavik.vms.util.threading.RunnableWithCatch;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.Period;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A single-node Cluster backed by local, in-process structures.
 */
@Component
public class LocalCluster implements Cluster {

    private static final Logger LOG = LoggerFactory.getLogger(LocalCluster.class);

    /**
     * Five-thread pool created in start() and shared by KV stores, leader tasks and message
     * delivery; it is null until start() runs.
     */
    private ScheduledExecutorService executor;

    /**
     * Random on every instance, so the node id changes each time the component is created.
     */
    private final String myId = UUID.randomUUID().toString();

    private KeyLocker locker = new KeyLocker();

    /**
     * Topic to (registration id, listener) pairs; ArrayListMultimap is not thread-safe, so every
     * access synchronizes on this map.
     */
    private Multimap<String, Pair<String, MessageListener<Object>>> listeners = ArrayListMultimap.create();
    /**
     * add() returns false for a name already taken, which the Preconditions checks turn into an
     * IllegalArgumentException.
     */
    private Set<String> existingNames = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private KVStoreConfig defaultKvStoreConfig;

    @Activate
    public void start() {
        LOG.info("Starting local cluster");
        executor = Executors.newScheduledThreadPool(5);

        defaultKvStoreConfig = KVStoreConfig.builder().build();
    }

    @Override
    public <T> LocalKvStore<T> getKVStore(String name, Class<T> clazz) {
        return getKVStore(name, clazz, defaultKvStoreConfig);
    }

    @Override
    public <T> LocalKvStore<T> getKVStore(String name, Class<T> clazz, KVStoreConfig config) {
        // Each call builds a new empty store; for example, requesting "a" twice throws "Name
        // conflict" on the second request.
        Preconditions.checkArgument(existingNames.add(name), "Name conflict");
        return new LocalKvStore<>(executor, myId, config);
    }

    @Override
    public ClusterLeaderTask scheduleLeaderTask(String name, Runnable task, int delay, int period, TimeUnit unit) {
        // The single node is always the leader, so the task simply runs on every period; a
        // LeaderAware task is told it leads before its first run and that it lost the lead on close.
        if (task instanceof LeaderAware) {
            ((LeaderAware) task).onBecomingLeader();
        }
        // Period must be positive; under scheduleAtFixedRate, a run that throws stops all later
        // runs.
        ScheduledFuture<?> future = executor.scheduleAtFixedRate(task, delay, period, unit);
        return new ClusterLeaderTask() {
            @Override
            public String getLeaderId() {
                return myId;
            }

            @Override
            public void close() {
                // cancel(false) lets a run already in progress finish, so onLosingLeader can be
                // called while the task is still executing.
                future.cancel(false);
                if (task instanceof LeaderAware) {
                    ((LeaderAware) task).onLosingLeader();
                }
            }
        };
    }

    @Override
    public <T extends LoadItem> LoadDistributor<T> createLoadDistributor(String id, Class<T> clazz, Listener<T> localHandler) {
        return createLoadDistributor(id, clazz, localHandler, defaultKvStoreConfig);
    }

    @Override
    public <T extends LoadItem> LoadDistributor<T> createLoadDistributor(String id, Class<T> clazz, Listener<T> localHandler, KVStoreConfig config) {
        // Shares the unprefixed name space with getKVStore, so a load distributor id cannot equal
        // any KV store name.
        LocalKvStore<T> localKvStore = getKVStore(id, clazz, config);
        localKvStore.addEntryListener(localHandler);
        // Only configs without a local max load are accepted; the returned distributor is a thin
        // view over the store and rejects all load operations.
        if (config.getLocalMaxLoad().isPresent()) {
            throw new UnsupportedOperationException("LocalCluster does not support max load");
        } else {
            return new LoadDistributor<T>() {
                @Override
                public KVStore<T> getStore() {
                    return localKvStore;
                }

                @Override
                public void setMaxLoad(long maxLoad) {
                    throw new UnsupportedOperationException("LocalCluster does not support max load");
                }

                @Override
                public void setClusterMaxLoadExceededCallback(Consumer<String> callbackPerItemWhichCannotBeAssigned) {
                    throw new UnsupportedOperationException("LocalCluster does not support max load");
                }

                @Override
                public void printLoadStats(ShellPrintWriter spw, String header, Function<Long, Object> loadPrinter) {
                    throw new UnsupportedOperationException("LocalCluster does not distribute load");
                }

                @Override
                public void printAssignmentStats(ShellPrintWriter spw, String header, Function<Integer, Object> loadPrinter) {
                    throw new UnsupportedOperationException("LocalCluster does not distribute load");
                }
            };
        }
    }

    @Deactivate
    public void close() {
        // shutdownNow interrupts running tasks and drops queued ones, including message deliveries
        // not yet started.
        executor.shutdownNow();
    }

    @Override
    public Set<String> getClusterMembers() {
        return Collections.singleton(myId);
    }

    @Override
    public String getLocalClusterId() {
        return myId;
    }

    @Override
    public Resource addClusterMembershipListener(Listener<String> listener) {
        //there is never any change so just return a no-op resource
        return Resource.NO_OP;
    }

    @Override
    public <T> MemberPropertyStore<T> getMemberPropertyStore(String id, Class<T> clazz) {
        // A member property store is just a KV store under the same unprefixed name.
        return getKVStore(id, clazz);
    }

    @Override
    public <T> FifoStore<T> getFifoStore(String id, Class<T> clazz) {
        // The prefix keeps FIFO ids separate from KV store names.
        Preconditions.checkArgument(existingNames.add("Fifo-" + id), "Name conflict");
        return new LocalFifo<>();
    }

    @Override
    public Resource tryLock(String key, int time, TimeUnit unit) {
        return locker.tryLock(key, time, unit);
    }

    @Override
    public KeyedSemaphore buildKeyedSemaphore(String name, int initialPermitsPerKey) {
        // The suffix keeps semaphore names separate from KV store names.
        Preconditions.checkArgument((existingNames).add(name + "Semaphore"), "Name conflict");
        return new LocalKeyedSemaphore(initialPermitsPerKey);
    }

    @Override
    public List<ClusterMemberInfo> getClusterMemberInfo() {
        return Collections.singletonList(new ClusterMemberInfo() {
            @Override
            public String getId() {
                return myId;
            }

            @Override
            public String getHost() {
                return "127.0.0.1";
            }

            @Override
            public boolean isLocal() {
                return true;
            }
        });
    }

    @Override
    public <T> PeriodicTaskManager<String, T> buildPeriodicTaskManager(String id, PeriodicTaskManager.Processor<String, T> processor, Period interval, ScheduledExecutorService executorService, Class<T> clazz) {
        // Claims "TaskMgr-" plus the id in the name set; the caller's executorService, not this
        // cluster's pool, is passed to the manager.
        return new LocalPeriodicTaskManager<>(getKVStore("TaskMgr-" + id, clazz), processor, interval, executorService);
    }

    @Override
    public <T> String registerMessageListener(String topic, Class<T> clazz, MessageListener<T> messageListener) {
        synchronized (listeners) {
            // The random key is the registration id the caller later passes to
            // unregisterMessageListener.
            String key = UUID.randomUUID().toString();
            listeners.put(topic, Pair.of(key, (MessageListener) messageListener));
            return key;
        }
    }

    @Override
    public void unregisterMessageListener(String topic, String registrationId) {
        synchronized (listeners) {
            // get() returns a live view, so removeIf edits the multimap directly; an unknown topic
            // or id removes nothing.
            listeners.get(topic).removeIf(kv -> kv.getKey().equals(registrationId));
        }
    }

    @Override
    public <T> void publishMessage(String topic, T message) {
        synchronized (listeners) {
            // Each listener gets its own executor task, so the lock is held only while submitting
            // and listeners run concurrently in no fixed order.
            listeners.get(topic).forEach(pair ->
                executor.execute((RunnableWithCatch) () -> pair.getRight().onMessage(message, true)));
        }
    }

    @Override
    public boolean selectLeader(String actionThatNeedsALeader) {
        // The single node wins every leader election.
        return true;
    }

    @Override
    public <T, E> void registerTaskExecutor(Class<T> taskClazz, Class<E> responseClazz, Function<T, E> taskExecutor) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterTaskExecutor(Class<?> taskClazz) {
        throw new UnsupportedOperationException();
    }
}
