package com.meldavik.vms.cluster.hazelcast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.meldavik.vms.cluster.api.KVStoreConfig;
import com.meldavik.vms.cluster.api.Listener;
import com.meldavik.vms.cluster.api.LoadItem;
import com.meldavik.vms.cluster.api.MemberPropertyStore;
import com.meldavik.vms.cluster.api.PeriodicTaskManager;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.tasks.TaskScheduler;
import com.meldavik.vms.util.threading.RunnableWithCatch;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.joda.time.Period;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Hazelcast stores of the cluster on two members joined over the loopback address.
 */
class HazelcastStoresTest {
    static HazelcastInstance first;
    static HazelcastInstance second;

    static HazelcastInstance member(String name) {
        Config config = new Config(name);
        config.setProperty("hazelcast.logging.type", "slf4j");
        // Only the loopback address is used, and nothing is reported to Hazelcast's own servers.
        config.setProperty("hazelcast.phone.home.enabled", "false");
        config.setProperty("hazelcast.socket.bind.any", "false");
        config.getNetworkConfig().setPort(5801).setPortAutoIncrement(true);
        config.getNetworkConfig().getInterfaces().setEnabled(true).addInterface("127.0.0.1");
        JoinConfig join = config.getNetworkConfig().getJoin();
        join.getMulticastConfig().setEnabled(false);
        join.getTcpIpConfig().setEnabled(true).addMember("127.0.0.1:5801").addMember("127.0.0.1:5802");
        return Hazelcast.newHazelcastInstance(config);
    }

    @BeforeAll
    static void startMembers() {
        first = member("first");
        second = member("second");
        assertEquals(2, first.getCluster().getMembers().size());
    }

    @AfterAll
    static void stopMembers() {
        Hazelcast.shutdownAll();
    }

    @Test
    void keyProcessorsSeeAndChangeEntriesUnderTheKeyLock() {
        KVStoreConfig config = KVStoreConfig.builder().build();
        HzKVStore<Integer> onFirst = new HzKVStore<>(first.<String, String>getMap("counters"), Integer.class, config);
        HzKVStore<Integer> onSecond = new HzKVStore<>(second.<String, String>getMap("counters"), Integer.class, config);
        onFirst.put("a", 1);
        onFirst.put("b", 10);

        Map<String, Integer> before = onSecond.executeOnKeys(Set.of("a", "b", "missing"), e -> {
            if (e.getValue() == null) {
                return null;
            }
            e.setValue(e.getValue() + 1);
            return e.getValue();
        });

        assertEquals(Map.of("a", 1, "b", 10), before);
        assertEquals(2, onFirst.get("a").get());
        assertEquals(11, onFirst.get("b").get());
    }

    @Test
    void aRemovalIsSeenOnTheOtherMemberWithTheRemovedValue() throws Exception {
        KVStoreConfig config = KVStoreConfig.builder().build();
        HzKVStore<Integer> onFirst = new HzKVStore<>(first.<String, String>getMap("removals"), Integer.class, config);
        HzKVStore<Integer> onSecond = new HzKVStore<>(second.<String, String>getMap("removals"), Integer.class, config);
        Map<String, Optional<Integer>> removed = new ConcurrentHashMap<>();
        onSecond.addEntryListener(new Listener<Integer>() {
            @Override
            public void onRemove(String key, Optional<Integer> oldValue) {
                removed.put(key, oldValue);
            }
        });
        onFirst.put("a", 7);
        onFirst.remove("a");
        for (int i = 0; i < 50 && removed.isEmpty(); i++) {
            Thread.sleep(100);
        }

        assertEquals(Map.of("a", Optional.of(7)), removed);
    }

    @Test
    void aLeaderTaskRunsOnOneMemberOnly() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        Map<String, Boolean> ranOn = new ConcurrentHashMap<>();
        TaskScheduler scheduler = new TaskScheduler(2, "leader-test");
        try {
            LeaderTask onFirst = scheduler.scheduleTaskAtFixedRate(
                    new LeaderTask(first.getMap("LeaderTasks"), "job", "first", () -> {
                        runs.incrementAndGet();
                        ranOn.put("first", true);
                    }), 0, 100, TimeUnit.MILLISECONDS);
            LeaderTask onSecond = scheduler.scheduleTaskAtFixedRate(
                    new LeaderTask(second.getMap("LeaderTasks"), "job", "second", () -> {
                        runs.incrementAndGet();
                        ranOn.put("second", true);
                    }), 0, 100, TimeUnit.MILLISECONDS);
            Thread.sleep(1000);
            assertTrue(runs.get() > 3);
            assertEquals(1, ranOn.size());
            assertEquals(ranOn.keySet().iterator().next(), onSecond.getLeaderId());
            assertEquals(onFirst.getLeaderId(), onSecond.getLeaderId());
        } finally {
            scheduler.shutdownNow();
        }
    }

    @Test
    void periodicTaskItemsAreWorkedOnByOneMemberEach() throws Exception {
        Map<String, List<String>> workers = new ConcurrentHashMap<>();
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);
        PeriodicTaskManagerImpl<String, String> onFirst = manager(first, "first", workers, executor);
        PeriodicTaskManagerImpl<String, String> onSecond = manager(second, "second", workers, executor);
        try {
            for (int i = 0; i < 20; i++) {
                onFirst.addItem("item" + i, "payload" + i);
            }
            Thread.sleep(1500);
            assertEquals(20, workers.size());
            workers.forEach((key, members) -> assertEquals(1, Set.copyOf(members).size(), key + " worked on by " + members));
            assertTrue(workers.values().stream().anyMatch(m -> m.contains("first")));
            assertTrue(workers.values().stream().anyMatch(m -> m.contains("second")));
            assertEquals("payload3", onSecond.getItem("item3"));

            onSecond.removeAllItems();
            assertEquals(Set.of(), onFirst.getAllItemKeys());
        } finally {
            onFirst.close();
            onSecond.close();
            executor.shutdownNow();
        }
    }

    @Test
    void aModifiedItemIsHandedToTheMemberThatOwnsIt() throws Exception {
        KVStoreConfig config = KVStoreConfig.builder().build();
        Map<String, String> modifiedOn = new ConcurrentHashMap<>();
        HzLoadDistributor<Item> onFirst = distributor(first, "items", "first", modifiedOn, config);
        HzLoadDistributor<Item> onSecond = distributor(second, "items", "second", modifiedOn, config);
        for (int i = 0; i < 4; i++) {
            onFirst.getStore().put("item" + i, new Item("item" + i));
        }
        onFirst.onBecomingLeader();
        onFirst.runWithCatch();
        HzKVStore<LoadMetaData> owners = new HzKVStore<>(second.<String, String>getMap("items-LDMeta"), LoadMetaData.class, config);
        assertEquals(Set.of("first", "second"), owners.getValues().map(LoadMetaData::getOwnerId).collect(Collectors.toSet()));

        for (int i = 0; i < 4; i++) {
            onSecond.getStore().put("item" + i, new Item("item" + i));
        }
        for (int i = 0; i < 50 && modifiedOn.size() < 4; i++) {
            Thread.sleep(100);
        }

        owners.getEntries().forEach(e -> assertEquals(e.getValue().getOwnerId(), modifiedOn.get(e.getKey()), e.getKey()));
    }

    /**
     * An item that found no room, then an owner, is reported again when it finds no room once more.
     */
    @Test
    void anItemAssignedAfterAFailureIsReportedAgainWhenItFailsAgain() throws Exception {
        KVStoreConfig config = KVStoreConfig.builder().localMaxLoad(0L).build();
        HzLoadDistributor<Item> distributor = distributor(first, "full", "first", new ConcurrentHashMap<>(), config);
        HzKVStore<LoadMetaData> owners = new HzKVStore<>(first.<String, String>getMap("full-LDMeta"), LoadMetaData.class, config);
        AtomicInteger reported = new AtomicInteger();
        distributor.setClusterMaxLoadExceededCallback(key -> reported.incrementAndGet());
        distributor.getStore().put("item", new Item("item"));
        distributor.onBecomingLeader();
        distributor.runWithCatch();
        assertEquals(1, reported.get());

        // The member gains room and the item its owner, then the member is full again.
        distributor.setMaxLoad(1);
        for (int i = 0; i < 50 && !owners.get("item").isPresent(); i++) {
            Thread.sleep(100);
            distributor.runWithCatch();
        }
        assertTrue(owners.get("item").isPresent());
        distributor.setMaxLoad(0);
        for (int i = 0; i < 30 && reported.get() < 2; i++) {
            Thread.sleep(100);
            distributor.runWithCatch();
        }
        assertEquals(2, reported.get());
    }

    private HzLoadDistributor<Item> distributor(HazelcastInstance instance, String name, String member, Map<String, String> modifiedOn,
            KVStoreConfig config) {
        HzKVStore<String> members = new HzKVStore<>(instance.<String, String>getMap(name + "-LDMembers"), String.class, config);
        MemberPropertyStore<String> ldMembers = new MemberPropertyStore<String>() {
            public void set(String datum) {
                members.put(member, datum);
            }

            public void close() {
                members.remove(member);
            }

            public Optional<String> get(String memberId) {
                return members.get(memberId);
            }

            public Stream<Map.Entry<String, String>> getEntries() {
                return members.getEntries();
            }

            public Set<String> getKeySet() {
                return members.getKeySet();
            }

            public Resource addEntryListener(Listener<String> listener) {
                return members.addEntryListener(listener);
            }
        };
        return new HzLoadDistributor<>(name, member, new HzKVStore<>(instance.<String, String>getMap(name), Item.class, config),
                ldMembers, new HzKVStore<>(instance.<String, String>getMap(name + "-LDMeta"), LoadMetaData.class, config),
                RunnableWithCatch::run, new Listener<Item>() {
                    @Override
                    public void onModify(String key, Optional<Item> value) {
                        modifiedOn.put(key, member);
                    }
                }, config);
    }

    public static class Item implements LoadItem {
        @JsonProperty("id")
        public String id;
        @JsonProperty("load")
        public Integer load = 1;

        public Item() {
        }

        Item(String id) {
            this.id = id;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public Integer getLoad() {
            return load;
        }
    }

    private PeriodicTaskManagerImpl<String, String> manager(HazelcastInstance instance, String member,
            Map<String, List<String>> workers, ScheduledExecutorService executor) {
        PeriodicTaskManagerImpl<String, String> manager = new PeriodicTaskManagerImpl<>(instance, "test",
                new PeriodicTaskManager.Processor<String, String>() {
                    @Override
                    public void doWorkOnItem(String key, String item) {
                        workers.computeIfAbsent(key, k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(member);
                    }

                    @Override
                    public void failedToScheduleWorkOnItem(String key) {
                    }
                }, Period.millis(200), executor, String.class);
        manager.start();
        return manager;
    }
}
