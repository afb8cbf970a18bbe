/*
 * Implements the Cluster API on one Hazelcast instance. Each object gets a random local id and
 * writes an entry mapping that id to its Hazelcast member UUID into a shared "MemberIds" store. A
 * membership listener, a one-minute re-put task and a five-minute leader task keep that store in
 * step with the live members. Key-value stores, queues, semaphores, locks and load distributors
 * are all served from the same instance and the same two-thread scheduler, and close stops the
 * scheduler before it shuts down the instance.
 */
package com.meldavik.vms.cluster.hazelcast;

import com.hazelcast.config.MapConfig;
import com.hazelcast.config.NearCacheConfig;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.Member;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.cluster.api.ClusterConfig;
import com.meldavik.vms.cluster.api.ClusterLeaderTask;
import com.meldavik.vms.cluster.api.ClusterMemberInfo;
import com.meldavik.vms.cluster.api.FifoStore;
import com.meldavik.vms.cluster.api.KVStore;
import com.meldavik.vms.cluster.api.KVStoreConfig;
import com.meldavik.vms.cluster.api.KeyedSemaphore;
import com.meldavik.vms.cluster.api.Listener;
import com.meldavik.vms.cluster.api.LoadItem;
import com.meldavik.vms.cluster.api.MemberPropertyStore;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.tasks.TaskScheduler;
import com.meldavik.vms.util.threading.RunnableWithCatch;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HazelcastCluster implements Cluster {

    private static final Logger LOG = LoggerFactory.getLogger(HazelcastCluster.class);

    /**
     * The hazelcast instance.
     */
    private HazelcastInstance instance;
    /**
     * Two-thread scheduler shared by the periodic tasks here, the leader tasks and every HzKVStore
     * built by getKVStore.
     */
    private TaskScheduler scheduler;
    /**
     * Raw map handed to each LeaderTask together with the task name and this object's id.
     */
    private IMap<String, String> leaderTasks;
    /**
     * Maps each cluster object's local id to its Hazelcast member UUID; its keys are what
     * getClusterMembers returns.
     */
    private KVStore<String> memberIds;
    private KVStore<String> locks;
    /**
     * Random for each object and separate from the Hazelcast member UUID, so a process that starts
     * again registers under a new id.
     */
    private String id = UUID.randomUUID().toString();
    private ClusterConfig config;
    private Resource hz;


    public HazelcastCluster(final HazelcastInstance instance, final ClusterConfig config, final Resource hz) {
        this.instance = instance;
        // config and scheduler must be set before the getKVStore calls below: the two-argument
        // form reads the default KV config, and every store is given the scheduler.
        this.config = config;
        this.hz = hz;
        scheduler = new TaskScheduler(2, "HzClusterExecutor");
        leaderTasks = instance.getMap("LeaderTasks");
        locks = getKVStore("Locks", String.class);
        memberIds = getKVStore("MemberIds", String.class);

        setupClusterMembershipSupport();
    }

    private void setupClusterMembershipSupport() {
        instance.getCluster().addMembershipListener(new HzMemberListener(new Listener<String>() {
            @Override
            public void onRemove(String hazelcastMemberUuid, Optional<String> value) throws Exception {
                memberIds.getEntries()
                        .filter(e -> (e.getValue().equals(hazelcastMemberUuid)))
                        .findAny()
                        .ifPresent(e -> {
                            LOG.info("{} offline, removing from member ids", e.getKey());
                            memberIds.remove(e.getKey());
                        });
                onAll(hazelcastMemberUuid, value);
            }

            // Ignores both arguments and writes this object's id against the local Hazelcast UUID,
            // so each call restores the local entry.
            public void onAll(String hazelcastMemberUuid, Optional<String> value) throws Exception {
                String uuid = instance.getCluster().getLocalMember().getUuid();
                memberIds.put(id, uuid);
            }

        }));

        RunnableWithCatch rePutTask = () -> {
            String uuid = instance.getCluster().getLocalMember().getUuid();
            memberIds.put(id, uuid);
        };

        // Runs once inline so the local entry exists before the constructor returns; the scheduled
        // copy starts at zero delay on a scheduler thread and then repeats every minute.
        rePutTask.run();

        // periodically re-put the local member id
        schedule(rePutTask, 1, TimeUnit.MINUTES);

        // Every five minutes, compares memberIds values with the UUIDs of the current Hazelcast
        // members and removes each entry whose UUID is not among them.
        scheduleLeaderTask("Cluster membership maintainance"
                , () -> {
                    @SuppressWarnings("unchecked")
                    Set<String> collect = instance.getCluster()
                            .getMembers()
                            .stream()
                            .map(Member::getUuid)
                            .collect(Collectors.toSet());

                    memberIds.getEntries()
                            .forEach(e -> {
                                String uuid = e.getValue();
                                String memberId = e.getKey();
                                if (!collect.contains(uuid)) {
                                    LOG.warn("Stale member id entry {}/{}",
                                            memberId,
                                            uuid);
                                    memberIds.remove(memberId);
                                }
                            });
                },
                5,
                TimeUnit.MINUTES);
    }

    public void close() {
        LOG.info("Closing cluster");
        // Order matters: scheduled tasks use the instance's maps, so the scheduler is stopped and
        // given up to one second to finish before the instance shuts down. hz, which the factory
        // builds to drop its registry entry, runs last.
        Suppressor.start()
                .doSuppressed(scheduler::shutdownNow)
                .doSuppressed(() -> scheduler.awaitTermination(1L, TimeUnit.SECONDS))
                .doSuppressed(instance::shutdown)
                .doSuppressed(hz::close)
                .finish();
    }

    @Override
    public <T> HzKVStore<T> getKVStore(String name, Class<T> clazz) {
        return getKVStore(name, clazz, config.getDefaultKVConfig());
    }

    @Override
    public <T> HzKVStore<T> getKVStore(final String name, Class<T> clazz, KVStoreConfig config) {
        // Changes the instance's map config for this name only when caching is requested; the near
        // cache is invalidated on change, and its entries expire after the configured number of
        // seconds.
        MapConfig mapConfig = instance.getConfig().getMapConfig(name);
        if (config.isUseCache()) {
            mapConfig.setNearCacheConfig(new NearCacheConfig()
                    .setInvalidateOnChange(true)
                    .setTimeToLiveSeconds(config.getCacheTimeoutSeconds()));
        }
        return new HzKVStore<T>(scheduler, instance.getMap(name), clazz, config);
    }

    public ClusterLeaderTask scheduleLeaderTask(final String name,
                                                final Runnable task,
                                                int period,
                                                final TimeUnit unit) {
        // Starts at once and repeats at a fixed rate; the scheduler's future is cast to
        // ClusterLeaderTask, which callers also use as a closable Resource.
        ClusterLeaderTask leaderTask = (ClusterLeaderTask) scheduler.scheduleTaskAtFixedRate(
                new LeaderTask(leaderTasks, name, id, task),
                0,
                period,
                unit);

        return leaderTask;
    }

    /**
     * Uses id both as the store name and in the leader task name: for example, "jobs" gives store
     * "jobs" and a task "jobs-LD-Leader" that runs every second. The task's handle is attached to
     * the returned store.
     */
    public <T extends LoadItem> KVStore<T> createLoadDistributor(String id,
                                                                 Class<T> clazz,
                                                                 Listener<T> localHandler) {
        HzKVStore<T> kvstore = getKVStore(id, clazz);
        HzLoadDistributor<T> distributor = new HzLoadDistributor<T>(id, kvstore, this, localHandler);
        Resource res = scheduleLeaderTask(id + "-LD-Leader",
                distributor,
                1,
                TimeUnit.SECONDS);
        kvstore.attachResource(res);
        return kvstore;
    }

    @Override
    public Set<String> getClusterMembers() {
        // Returns local ids, not Hazelcast UUIDs.
        return memberIds.getKeySet();
    }

    public String getLocalClusterId() {
        return id;
    }

    @Override
    public Resource addClusterMembershipListener(Listener<String> listener) {
        // Listeners see memberIds entries, keyed by local id with the Hazelcast UUID as the value.
        return memberIds.addEntryListener(listener);
    }

    /**
     * Runs the task at once and then with a fixed delay between runs; the returned Resource
     * cancels it and interrupts any run in progress.
     */
    Resource schedule(RunnableWithCatch task, int time, TimeUnit unit) {
        Future<?> future = scheduler.scheduleWithFixedDelay(task, 0, time, unit);
        return () -> future.cancel(true);
    }

    @Override
    public <T> MemberPropertyStore<T> getMemberPropertyStore(final String id, final Class<T> clazz) {
        return new HzMemberPropertyStore<T>(id, this, clazz);
    }

    @Override
    public <T> FifoStore<T> getFifoStore(final String id, final Class<T> clazz) {
        return new HzQueue<T>(clazz, this.instance.getQueue(id));
    }

    @Override
    public Resource tryLock(final String key, final int time, final TimeUnit unit) {
        return locks.tryLock(key, time, unit);
    }

    @Override
    public KeyedSemaphore buildKeyedSemaphore(final String name, final int initialPermitsPerKey) {
        return new HzKeyedSemaphore(name, instance, initialPermitsPerKey);
    }

    /**
     * Wraps one Hazelcast member; its local id is looked up in memberIds on each call, not cached.
     */
    class HzMemberInfo implements ClusterMemberInfo {

        private Member m;

        public HzMemberInfo(final Member m) {
            this.m = m;
        }

        @Override
        public String getId() {
            // Scans memberIds for the entry whose value is this member's UUID; Optional.get throws
            // NoSuchElementException when none matches, for example before that member has written
            // its entry.
            return (String) memberIds.getEntries()
                    .filter(e -> (e.getValue().equals(m.getUuid())))
                    .findAny()
                    .get()
                    .getKey();
        }

        @Override
        public String getHost() {
            return m.getSocketAddress().getHostString();
        }

    }

    @Override
    public List<ClusterMemberInfo> getClusterMemberInfo() {
        @SuppressWarnings("unchecked")
        final Set<Member> members = instance.getCluster().getMembers();
        // Built from the live Hazelcast member set, so it can include members that have no
        // memberIds entry yet.
        return members.stream()
                .map(m -> new HzMemberInfo(m))
                .collect(Collectors.toList());
    }


}
