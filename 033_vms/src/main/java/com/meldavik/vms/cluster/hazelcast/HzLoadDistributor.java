package com.meldavik.vms.cluster.hazelcast;

import com.google.common.base.Preconditions;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Sets;
import com.meldavik.vms.cluster.api.KVStore;
import com.meldavik.vms.cluster.api.KVStoreConfig;
import com.meldavik.vms.cluster.api.LeaderAware;
import com.meldavik.vms.cluster.api.Listener;
import com.meldavik.vms.cluster.api.LoadDistributor;
import com.meldavik.vms.cluster.api.LoadItem;
import com.meldavik.vms.cluster.api.MemberPropertyStore;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.Timer;
import com.meldavik.vms.util.collections.MultimapCollector;
import com.meldavik.vms.util.collections.StdDeviationCollector;
import com.meldavik.vms.util.debug.SteppedTimeLogger;
import com.meldavik.vms.util.shell.OutputTable;
import com.meldavik.vms.util.shell.ShellPrintWriter;
import com.meldavik.vms.util.threading.RunnableWithCatch;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * <b>usage:</b><code>Load Distributor ({@link LoadDistributor}) implementation for Hazelcast.</code>
 *
 * This distributor takes three stores:
 * 1) the store containing the items to be distributed
 * 2) a store containing the maximum load each member of the cluster can handle.
 * 3) a store containing LoadMetaData objects, mapping item ids to the ids of their owning members.
 *
 * Only the leader assigns items.
 * If an entry exists in the item store and in the LoadMetaData store it is already owned by some member.
 * If an entry exists in the item store but not in the LoadMetaData store it is added to <code>keysToAssign</code>.
 * The main loop hands each of the <code>keysToAssign</code> to the least loaded member which has room for it.
 *
 * On a full redistribution the algorithm afterwards moves items between members to even out the load.
 *
 * A note on terminology:
 *
 * Item ids are the keys of the store of T entries to be distributed.
 * Load information is contained in a LoadMetaData object.
 * Owners are members which claim ownership of an item. They are not owners of the actual data (which may be stored elsewhere).
 *
 * <b>Configurable parameters which influence this load distribution behavior:</b>
 *    Max load per member, different for each member.
 * </pre>
 *
 */
public class HzLoadDistributor<T extends LoadItem> implements RunnableWithCatch, LeaderAware, Resource, LoadDistributor<T> {
    private static final Logger LOG = LoggerFactory.getLogger(HzLoadDistributor.class);


    private KVStore<T> store;
    private KVStore<LoadMetaData> metaStore;
    private Map<String, LoadMetaData> leadersMetaCache = new ConcurrentHashMap<>();
    private Resource storeListener;
    private Listener<T> localHandler;
    private String localId;

    private MemberPropertyStore<String> distributionMembers;
    private Resource distributionMemberListener;

    private AtomicBoolean needsRedist = new AtomicBoolean(false);
    private Set<String> keysToAssign = new ConcurrentSkipListSet<>();
    private Set<String> failedToAssignKeys = new HashSet<>();

    private Timer cleanupTimer = Timer.createStarted(5, TimeUnit.MINUTES);
    private String id;
    // if every item put is equal then those will be assumed to be loads of 1
    private Boolean allEntriesHaveEqualWeight;

    /**
     * The default callback does nothing: String::length is called and its result is thrown away.
     */
    private Consumer<String> callbackPerItemWhichCannotBeAssigned = String::length;
    private Consumer<RunnableWithCatch> executor;

    private class StoreListener implements Listener<T> {
        @Override
        public void onAdd(String key, Optional<T> value) {
            if (value.isPresent() && !value.get().getId().equals(key)) {
                LOG.warn("Key does not match id for {} ({})", key, value);
            }
            LOG.debug("Adding new item {} to load distribution {}", key, id);
            keysToAssign.add(key);
        }

        @Override
        public void onRemove(String key, Optional<T> value) throws TimeoutException, InterruptedException {
            // The leader's cache is updated at once, but the meta store delete is handed to the
            // executor, so the meta store can lag behind for a short time.
            leadersMetaCache.remove(key);
            executor.accept(() -> metaStore.remove(key));
            failedToAssignKeys.remove(key);
        }
    }

    /**
     * Registered on every member, so a modified item is handed to the localHandler of the member
     * that owns it, whichever member is leader.
     */
    private class OwnedItemListener implements Listener<T> {

        @Override
        public void onModify(String key, Optional<T> newValue) throws Exception {
            if (metaStore.get(key).map(md -> md.getOwnerId().equals(localId)).orElse(false)) {
                localHandler.onModify(key, newValue);
            }
        }
    }

    private class MetaListener implements Listener<LoadMetaData> {
        @Override
        public void onRemove(String key, Optional<LoadMetaData> value) throws InterruptedException, TimeoutException, Exception {
            // With no previous value the owner is unknown, so the local handler is told either
            // way.
            if (value.isPresent()) {
                if (value.get().getOwnerId().equals(localId)) {
                    // The item is fetched on the executor thread, so its value is read when the
                    // task runs, not when the event arrives.
                    executor.accept(() -> localHandler.onRemove(key, store.get(key)));
                }
            } else {
                localHandler.onRemove(key, Optional.empty());
            }
        }

        @Override
        public void onAdd(String key, Optional<LoadMetaData> value) throws Exception {
            if (value.isPresent()) {
                if (!value.get().getItemId().equals(key)) {
                    LOG.warn("ItemId does not match key: {}/{}", key, value.get());
                }
                if (value.get().getOwnerId().equals(localId)) {
                    executor.accept(() -> localHandler.onAdd(key, store.get(key)));
                }
            }
        }

        @Override
        public void onModify(String key, Optional<LoadMetaData> value) throws Exception {
            // A reassignment to this member is reported as an add. Leaving this member is reported
            // with no value.
            if (value.isPresent()) {
                if (value.get().getOwnerId().equals(localId)) {
                    executor.accept(() -> localHandler.onAdd(key, store.get(key)));
                } else {
                    // the item moved to another member
                    localHandler.onRemove(key, Optional.empty());
                }
            }
        }
    }

    private class DistributionMemberListener implements Listener<String> {
        @Override
        public void onAdd(String key, Optional<String> value) {
            LOG.info("New member {} participating in distribution of {}", key, id);
            needsRedist.set(true);
        }

        @Override
        public void onModify(String key, Optional<String> newValue) throws Exception {
            LOG.info("Member {} of {} max load changed to {}", key, id, newValue.orElse(null));
            needsRedist.set(true);
        }

        @Override
        public void onRemove(String key, Optional<String> value) {
            LOG.info("Member {} no longer participating in distribution of {}", key, id);
            needsRedist.set(true);
        }
    }

    private static class MemberStats {
        String id;
        long maxLoad;
        long count;
        long load;
    }

    public HzLoadDistributor(String id,
                             String localId,
                             KVStore<T> store,
                             MemberPropertyStore<String> ldMembers,
                             KVStore<LoadMetaData> ldMeta,
                             Consumer<RunnableWithCatch> executor,
                             Listener<T> localHandler,
                             KVStoreConfig config) {
        this.id = id;
        this.store = store;
        this.executor = executor;
        this.metaStore = ldMeta;
        this.localHandler = localHandler;
        this.allEntriesHaveEqualWeight = config.isEntriesHaveEqualWeight();
        this.distributionMembers = ldMembers;
        this.localId = localId;
        // The local member announces its own max load when the distributor is built. With no
        // configured limit it uses Long.MAX_VALUE, which means it never counts as full.
        this.distributionMembers.set(config.getLocalMaxLoad().orElse(Long.MAX_VALUE).toString());
        metaStore.addEntryListener(new MetaListener());
        store.addEntryListener(new OwnedItemListener());
    }

    @Override
    public void runWithCatch() throws Exception {
        if (cleanupTimer.hasExpired()) {
            LOG.debug("Doing cleanup redistribution of {}", id);
            needsRedist.set(true);
            cleanupTimer.reset();
        }

        // need a copy as we depend on this being constant and multiple runs might come in
        boolean fullRedist = needsRedist.getAndSet(false);
        if (!fullRedist && keysToAssign.isEmpty()) {
            return;
        }

        /*
         * 1) On a full redistribution, queue items without an assignment and drop assignments of items no longer in the store.
         * 2) Build a MemberStats with the max load of each member.
         * 3) Add the load of already assigned items; items which are orphaned or exceed a member's max load are queued for assignment.
         * 4) Move all items to be assigned from the key set into a priority queue ordered by load.
         * 5) Hand each item to the least loaded member, polling further members while the item would exceed their max load.
         * 6) On a full redistribution, balance the load between the members.
         */
        try (SteppedTimeLogger log = new SteppedTimeLogger(LOG, 250, "Redistribution on %s", id)) {

            if (fullRedist) {
                // get data from metaCache and itemStore

                Set<String> storeKeys = store.getKeySet();
                Set<String> metaStoreKeys = leadersMetaCache.keySet();

                // Store keys that have no assignment in the leader's cache are queued for
                // assignment.
                Sets.difference(storeKeys, metaStoreKeys).forEach(keysToAssign::add);

                // removes mappings which exist in the LDMD that do not exist in the store
                Sets.difference(metaStoreKeys, storeKeys).forEach(staleKey -> {
                    metaStore.remove(staleKey);
                    leadersMetaCache.remove(staleKey);
                });
            }

            Map<String, MemberStats> memberLoads = new HashMap<>();

            distributionMembers.getEntries().forEach(e -> {
                MemberStats stats = new MemberStats();
                memberLoads.put(e.getKey(), stats);
                stats.maxLoad = getMax(e.getValue());
                stats.id = e.getKey();
            });

            // loop over already assigned items to figure out what is assignable
            leadersMetaCache.values().forEach((lmd) -> {
                MemberStats stats = memberLoads.get(lmd.getOwnerId());
                if (stats != null) {
                    long updated = stats.load + lmd.getLoad();
                    // items exceeding the member's max load are reassigned
                    if (updated > stats.maxLoad) {
                        LOG.debug("Removing item which exceeds load on {}", lmd.getOwnerId());
                        keysToAssign.add(lmd.getItemId());
                    } else {
                        stats.load = updated;
                    }
                } else {
                    LOG.trace("Item {} orphaned by {} on {}", lmd.getItemId(), lmd.getOwnerId(), id);
                    keysToAssign.add(lmd.getItemId());
                }
            });

            PriorityQueue<MemberStats> q = new PriorityQueue<>(Comparator.comparing(s -> s.load));
            q.addAll(memberLoads.values());

            // smallest loads are taken first.  This also unloads the Set so more could be added to it between runs.
            PriorityQueue<Map.Entry<String, Integer>> newItems = new PriorityQueue<>(Comparator.comparing(Map.Entry::getValue));
            for (Iterator<String> iterator = keysToAssign.iterator(); iterator.hasNext();) {
                String key = iterator.next();
                // Each key is removed as it is read, so keys added by listeners during this run
                // wait for the next run. Keys with no item in the store are dropped without being
                // assigned.
                iterator.remove();
                Optional<Integer> weightOpt;
                if (allEntriesHaveEqualWeight) {
                    weightOpt = Optional.of(1);
                } else {
                    weightOpt = store.get(key).map(LoadItem::getLoad);
                }
                if (weightOpt.isPresent()) {
                    newItems.add(Pair.of(key, weightOpt.get()));
                }
            }

            while (!newItems.isEmpty()) {
                // Members found too full are polled and never put back, so for the rest of this
                // run they are skipped for every later item, smaller ones included.
                MemberStats member = q.poll();
                Map.Entry<String, Integer> newItem = newItems.poll();
                Integer load = newItem.getValue();
                String key = newItem.getKey();

                // poll members until we've found one which can accommodate the load
                while (member != null && member.load + load > member.maxLoad) {
                    LOG.info("Skipping member {} due to being full", member.id);
                    member = q.poll();
                }

                if (member == null) {
                    // we might find a member later
                    if (failedToAssignKeys.add(key)) {
                        callbackPerItemWhichCannotBeAssigned.accept(key);
                    }
                    continue;
                }

                LoadMetaData md = LoadMetaData.builder().itemId(key).ownerId(member.id).load(load).build();

                LOG.trace("Assigning item {} in need of assignment to {} for {}", key, member.id, id);
                metaStore.put(key, md);
                leadersMetaCache.put(key, md);
                failedToAssignKeys.remove(key);
                member.load += load;
                q.add(member);
            }

            // there is no point in redistribution if we only have one (or no) member.
            if (fullRedist && leadersMetaCache.size() > 1 && q.size() > 1) {
                doRedistribute(leadersMetaCache, q, (k,v) -> {
                    metaStore.put(k, v);
                    // keep the leader's cache in step with the meta store
                    leadersMetaCache.put(k, v);
                });
            }
        }
    }

    private Long getMax(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException ex) {
            return Long.MAX_VALUE;
        }
    }

    void doRedistribute(Map<String, LoadMetaData> loadMd, PriorityQueue<MemberStats> q, BiConsumer<String, LoadMetaData> output) {
        Preconditions.checkState(q.size() > 1, "Cannot redistribute with only one node!");
        ListMultimap<String, LoadMetaData> mm = loadMd.values().stream().collect(MultimapCollector.create(LoadMetaData::getOwnerId, Function.identity()));

        /* Items are moved from the most loaded member to the least loaded one while either of them
         * lies at least one standard deviation away from the average load.
         */

        if (q.size() == 2) {
            doBinaryRedistribute(q, mm, output);
            return;
        }

        double average = q.stream().mapToLong(e -> e.load).average().getAsDouble();
        // essentially a PQ which cares about greatest instead of lowest
        PriorityQueue<MemberStats> rq = new PriorityQueue<>((one, two) -> { return Long.compare(two.load, one.load); } );
        rq.addAll(q);

        // each pass moves at most one item from the greatest to the least loaded member
        while (true) {
            long deviation = Math.round(q.stream().map(s -> s.load).collect(new StdDeviationCollector(average)));
            // A rounded deviation of 0 also stops the loop when the loads are close but not equal,
            // for example 10, 10, 11.
            if (deviation == 0) {
                LOG.debug("Redistribution is not needed -- loads are identical");
                return;
            }

            MemberStats least = q.poll();
            MemberStats greatest = rq.poll();
            Preconditions.checkState(!least.equals(greatest), "Somehow least and greatest are the same", least);

            // stdDev only tracks deviation from mean, so check how far the extremes lie from the average
            boolean makeAMove = least.load <= average - deviation;
            makeAMove |= greatest.load >= average + deviation;
            if (!makeAMove) {
                LOG.trace("Distribution of {} is not necessary [{} , {}] stddev({})", id, least, greatest, deviation);
                return;
            }
            List<LoadMetaData> list = mm.get(greatest.id);
            // take items off the greatest member until one has a load within the deviation
            while (true) {
                if (list.isEmpty()) {
                    LOG.trace("Distribution of {} halting, no items on {} with load less than {}", id, greatest.id, deviation);
                    return;
                }
                // Items are taken from the end of the owner's list, and the removal also changes
                // mm, so an item moved in an earlier pass is not offered again.
                LoadMetaData md = list.remove(list.size() - 1);
                if (md.getLoad() <= deviation) {
                    // the item does not fit on the least loaded member
                    if (least.maxLoad < least.load + md.getLoad()) {
                        // The item goes back on the list because it stays with its owner. The
                        // greatest member is pushed back onto rq, while least is left out of both
                        // queues, so the next pass pairs greatest with the next least loaded
                        // member.
                        list.add(md);
                        if (q.size() == 2) {
                            doBinaryRedistribute(q, mm, output);
                            return;
                        }
                        rq.add(greatest);
                        // The average is computed again over the members still in q, so the member
                        // that was dropped no longer counts towards it.
                        average = q.stream().mapToLong(e -> e.load).average().getAsDouble();
                        break;
                    }
                    LOG.trace("Assigning {} to {} for {}", md.getItemId(), least.id, id);
                    output.accept(md.getItemId(), LoadMetaData.builder(md).ownerId(least.id).build());
                    // A member's position in a PriorityQueue is fixed when it is inserted. It has
                    // to be removed before its load changes and added again afterwards, or the
                    // ordering goes wrong.
                    rq.remove(least);
                    least.load += md.getLoad();
                    q.add(least);
                    rq.add(least);
                    q.remove(greatest);
                    greatest.load -= md.getLoad();
                    q.add(greatest);
                    rq.add(greatest);
                    break;
                }
            }
        }

    }

    private void doBinaryRedistribute(PriorityQueue<MemberStats> q, ListMultimap<String, LoadMetaData> mm, BiConsumer<String, LoadMetaData> output) {
        MemberStats least = q.poll();
        MemberStats greatest = q.poll();

        // dont propagate changes back to the poll'd item
        long leastLoad = least.load;
        long greatestLoad = greatest.load;
        long leastMax = least.maxLoad;

        List<LoadMetaData> upForGrabs = mm.get(greatest.id);
        String leastId = least.id;
        while (upForGrabs.size() > 0) {
            LoadMetaData md = upForGrabs.remove(upForGrabs.size() - 1);

            leastLoad += md.getLoad();
            greatestLoad -= md.getLoad();

            // The move is only kept while the receiver stays at or below the giver. For loads 3
            // and 9, moving an item of load 2 gives 5 and 7, which is kept; a further item of load
            // 2 would give 7 and 5, so the loop stops there.
            if (leastLoad > greatestLoad) {
                LOG.trace("Distribution of {} is not necessary [{} , {}]", id, leastLoad, greatestLoad);
                break;
            }
            // The max load check comes after the balance check, and either one ends the loop.
            // Items left further down the list are not tried.
            if (leastLoad > leastMax) {
                LOG.debug("Redistribution of {} is not possible because of max load [{}, {}]", id, leastLoad, leastMax);
                break;
            }
            LOG.trace("Assigning {} to {} for {}", md.getItemId(), leastId, id);
            output.accept(md.getItemId(), LoadMetaData.builder(md).ownerId(leastId).build());
        }
    }

    @Override
    public void onBecomingLeader() {
        LOG.info("This node is now leader for {}", id);
        storeListener = store.addEntryListener(new StoreListener());
        distributionMemberListener = distributionMembers.addEntryListener(new DistributionMemberListener());
        // A new leader always begins with a full redistribution.
        needsRedist.set(true);
        // The cache is rebuilt from the meta store because the leader works only from this cache.
        // A stale cache would have the leader undo other assignments.
        leadersMetaCache.clear();
        metaStore.getEntries().forEach(e -> leadersMetaCache.put(e.getKey(), e.getValue()));
    }

    @Override
    public void onLosingLeader() {
        LOG.info("This node is no longer leader for {}", id);
        storeListener.close();
        distributionMemberListener.close();
        // Printing checks for an empty cache to decide whether this node is the leader, so the
        // cache must be cleared here.
        leadersMetaCache.clear();
    }

    @Override
    public void close() {
        distributionMembers.close();
    }

    public KVStore<T> getStore() {
        return store;
    }

    public void setMaxLoad(long maxLoad) {
        distributionMembers.set(Long.toString(maxLoad));
    }

    public void setClusterMaxLoadExceededCallback(Consumer<String> callbackPerItemWhichCannotBeAssigned) {
        this.callbackPerItemWhichCannotBeAssigned = callbackPerItemWhichCannotBeAssigned;
    }

    public void printLoadStats(ShellPrintWriter spw, String header, Function<Long, Object> loadPrinter) {
        // A leader with no assignments also reports that it is not the leader.
        if (leadersMetaCache.isEmpty()) {
            spw.println("This node is not the leader");
            return;
        }
        OutputTable table = OutputTable.builder().title(header).columns(new String[]{"ID", "Count", "Load", "Max"})
                .shellPrintWriter(spw).build();
        Map<String, MemberStats> memberLoads = new HashMap<>();
        distributionMembers.getEntries().forEach(e -> {
            MemberStats stats = new MemberStats();
            memberLoads.put(e.getKey(), stats);
            stats.maxLoad = getMax(e.getValue());
        });
        leadersMetaCache.values().stream().sorted(Comparator.comparing(LoadMetaData::getOwnerId)).forEach(lmd -> {
            // Owners that are not registered members still get a row, with max load 0.
            MemberStats stats = memberLoads.computeIfAbsent(lmd.getOwnerId(), s -> new MemberStats());
            stats.load += lmd.getLoad();
            stats.count += 1;
        });
        memberLoads.forEach((k, v) -> table.addRow(new Object[]{k, v.count, loadPrinter.apply(v.load),
                loadPrinter.apply(v.maxLoad)}));
        table.print();
    }

    public void printAssignmentStats(ShellPrintWriter spw, String header, Function<Integer, Object> loadPrinter) {
        if (leadersMetaCache.isEmpty()) {
            spw.println("This node is not the leader");
            return;
        }
        OutputTable table = OutputTable.builder().title(header).columns(new String[]{"ID", "Owner", "Load"})
                .shellPrintWriter(spw).build();
        leadersMetaCache.values().stream().sorted(Comparator.comparing(LoadMetaData::getOwnerId))
                .forEach(lmd -> table.addRow(new Object[]{lmd.getItemId(), lmd.getOwnerId(),
                        loadPrinter.apply(lmd.getLoad())}));
        // Keys that failed and keys still waiting are both shown. Keys whose item has left the
        // store are skipped.
        Sets.union(failedToAssignKeys, keysToAssign)
                .forEach(key -> store.get(key)
                        .ifPresent(item -> table.addRow(new Object[]{item.getId(), "Unassigned",
                                loadPrinter.apply(item.getLoad())})));
        table.print();
    }
}
