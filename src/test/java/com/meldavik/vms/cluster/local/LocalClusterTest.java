package com.meldavik.vms.cluster.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.vms.cluster.api.ClusterLeaderTask;
import com.meldavik.vms.cluster.api.KVStore;
import com.meldavik.vms.cluster.api.KeyedSemaphore;
import com.meldavik.vms.cluster.api.LeaderAware;
import com.meldavik.vms.cluster.api.Listener;
import com.meldavik.vms.cluster.api.LoadDistributor;
import com.meldavik.vms.cluster.api.LoadItem;
import com.meldavik.vms.cluster.api.PeriodicTaskManager;
import com.meldavik.vms.cluster.api.TimeoutException;
import com.meldavik.vms.util.Resource;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.joda.time.Period;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The single-node cluster the programs run on when no cluster is configured: this member leads
 * every leader task and holds every store, lock and queue.
 */
class LocalClusterTest {

    private final LocalCluster cluster = new LocalCluster();

    @BeforeEach
    void start() {
        cluster.start();
    }

    @AfterEach
    void close() {
        cluster.close();
    }

    @Test
    void leaderAwareTaskLeadsUntilClosed() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        CountDownLatch ran = new CountDownLatch(2);
        class Task implements Runnable, LeaderAware {
            public void run() { ran.countDown(); }
            public void onBecomingLeader() { calls.add("lead"); }
            public void onLosingLeader() { calls.add("lost"); }
        }
        ClusterLeaderTask handle = cluster.scheduleLeaderTask("check", new Task(), 10, TimeUnit.MILLISECONDS);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertEquals(cluster.getLocalClusterId(), handle.getLeaderId());
        assertTrue(cluster.selectLeader("anything"));
        handle.close();
        assertEquals(List.of("lead", "lost"), calls);
    }

    @Test
    void keyedSemaphoreBoundsHoldersPerKey() {
        KeyedSemaphore semaphore = cluster.buildKeyedSemaphore("exports", 1);
        Resource first = semaphore.tryAcquire("cam1", 10, TimeUnit.MILLISECONDS);
        assertThrows(TimeoutException.class, () -> semaphore.tryAcquire("cam1", 10, TimeUnit.MILLISECONDS));
        semaphore.tryAcquire("cam2", 10, TimeUnit.MILLISECONDS).close();
        first.close();
        semaphore.tryAcquire("cam1", 10, TimeUnit.MILLISECONDS).close();
        // Store names are unique within the cluster.
        assertThrows(IllegalArgumentException.class, () -> cluster.buildKeyedSemaphore("exports", 2));
    }

    static class Item implements LoadItem {
        final String id;
        Item(String id) { this.id = id; }
        public String getId() { return id; }
        public Integer getLoad() { return 1; }
    }

    @Test
    void storesQueuesAndMessagesStayOnThisMember() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        LoadDistributor<Item> distributor = cluster.createLoadDistributor("recordings", Item.class, new Listener<Item>() {
            public void onAdd(String key, Optional<Item> v) { seen.add("add " + key); }
            public void onModify(String key, Optional<Item> v) { seen.add("modify " + key); }
            public void onRemove(String key, Optional<Item> v) { seen.add("remove " + key); }
        });
        KVStore<Item> store = distributor.getStore();
        store.put("a", new Item("a"));
        store.put("a", new Item("a"));
        store.remove("a");
        store.remove("a");
        assertEquals(List.of("add a", "modify a", "remove a"), seen);

        var fifo = cluster.getFifoStore("pending", String.class);
        fifo.push("x");
        fifo.push("y");
        assertEquals("x", fifo.pop());
        assertEquals(1, fifo.size());

        BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        String reg = cluster.registerMessageListener("refresh", String.class,
                (message, local) -> messages.add(message + local));
        cluster.publishMessage("refresh", "now");
        assertEquals("nowtrue", messages.poll(5, TimeUnit.SECONDS));
        cluster.unregisterMessageListener("refresh", reg);
        cluster.publishMessage("refresh", "again");
        assertEquals(null, messages.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    void periodicTaskManagerWorksEachItemUntilRemoved() throws Exception {
        BlockingQueue<String> work = new LinkedBlockingQueue<>();
        BlockingQueue<String> dropped = new LinkedBlockingQueue<>();
        PeriodicTaskManager<String, String> manager = cluster.buildPeriodicTaskManager("health",
                new PeriodicTaskManager.Processor<String, String>() {
                    public void doWorkOnItem(String key, String item) { work.add(key + "=" + item); }
                    public void failedToScheduleWorkOnItem(String key) { }
                    public void itemDeletedOrMigrated(String key) { dropped.add(key); }
                }, Period.millis(20), Executors.newSingleThreadScheduledExecutor(), String.class);
        manager.start();
        manager.addItem("cam1", "on");
        assertEquals("cam1=on", work.poll(5, TimeUnit.SECONDS));
        assertEquals("cam1=on", work.poll(5, TimeUnit.SECONDS));
        assertTrue(manager.isLocalKey("cam1"));
        manager.removeItem("cam1");
        assertEquals("cam1", dropped.poll(5, TimeUnit.SECONDS));
        manager.waitForTasksCompletionOnKey("cam1");
        work.clear();
        assertEquals(null, work.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    void periodicTaskManagerWorksItemsAddedBeforeStart() throws Exception {
        BlockingQueue<String> work = new LinkedBlockingQueue<>();
        PeriodicTaskManager<String, String> manager = cluster.buildPeriodicTaskManager("recorders",
                new PeriodicTaskManager.Processor<String, String>() {
                    public void doWorkOnItem(String key, String item) { work.add(key + "=" + item); }
                    public void failedToScheduleWorkOnItem(String key) { }
                    public void itemDeletedOrMigrated(String key) { }
                }, Period.millis(20), Executors.newSingleThreadScheduledExecutor(), String.class);
        // As the recorder manager starts: the recorders are added first, then the manager starts.
        manager.addItemIfAbsent("vxs-1", "vxs");
        manager.start();
        assertEquals("vxs-1=vxs", work.poll(5, TimeUnit.SECONDS));
    }
}
