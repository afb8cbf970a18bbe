/*
 * Keeps stored per-stream bitrates in step with bitrates reported on the internal bitrate event
 * topic while limiting database writes. Events update a cache keyed by data source id and
 * interface number. Each cached value pairs the latest reported bitrate with the last value
 * written to the database. A write happens on a key's first cached event or when a report falls
 * outside a tolerance band around the written value. getBitRate answers from that cache, falling
 * back to the database and seeding the cache. Both bind methods must run before start, which
 * registers the listener that stop removes.
 */
package com.meldavik.vms.vxs.business;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Range;
import com.google.inject.Inject;
import com.meldavik.vms.business.api.BitrateEvent;
import com.meldavik.vms.business.api.DataInterfaceBitrateTruthstore;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.eventing.api.Event;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.util.debug.AutoScale;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.DataInterfaceInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class DataInterfaceBitrateTruthstoreImpl implements DataInterfaceBitrateTruthstore {

    private static final Logger LOG = LoggerFactory.getLogger(DataInterfaceBitrateTruthstoreImpl.class);

    private EventManager eventManager;
    private DataStore dataStore;
    private String registration;
    /**
     * Left holds the most recent reported bitrate and right holds the value last written to the
     * database. Entries expire an hour after their last write, so a key's next event after that
     * always triggers a database write.
     */
    private Cache<Pair<String, Integer>, Pair<Integer, Integer>> cachedBitrates = CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.HOURS).maximumSize(10_000).build();
    /**
     * Caches data source lookups for updates; there is no expiry, so an entry stays until evicted
     * by size.
     */
    private Cache<String, DataSourceInfo> dataSourceCache = CacheBuilder.newBuilder()
            .maximumSize(200)
            .build();

    @Inject
    public void bindEventManager(EventManager eventManager) {
        this.eventManager = eventManager;
    }

    @Inject
    public void bindDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Activate
    public void start() {
        // The filter accepts every event on the topic, and the type check happens in processEvent.
        // The returned registration id is kept for stop.
        registration = eventManager.register(EventTopicEnum.INTERNAL_BITRATE,
                this::processEvent,
                e -> true);

    }

    @Deactivate
    public void stop() {
        eventManager.unregister(registration);
    }

    /**
     * Events that are not BitrateEvent are ignored.
     */
    private void processEvent(EventTopicEnum topic, Event event) {
        LOG.trace("Event {}", event);
        if (event instanceof BitrateEvent) {
            BitrateEvent bitrateEvent = (BitrateEvent) event;

            Pair<String, Integer> key = Pair.of(bitrateEvent.getDataSourceId(), bitrateEvent.getDataInterfaceNumber());
            Pair<Integer, Integer> cachedEntry = cachedBitrates.getIfPresent(key);
            int bitrateInDb;
            int valueInEvent = bitrateEvent.getBitrate();

            // With no cached entry, the reported value is written without comparing.
            if (cachedEntry == null) {
                updateBitrate(bitrateEvent.getDataSourceId(), bitrateEvent.getDataInterfaceNumber(), valueInEvent);
                bitrateInDb =  valueInEvent;
            } else {
                bitrateInDb = cachedEntry.getRight();

                // allow a 5% variance in the bitrate reported by the media to the value in the DB
                int varianceAllowance = Math.min((int) (0.05 * valueInEvent), 50_000);   // variance capped at 50,000
                // an open range needs a positive allowance; otherwise only an exact match counts
                boolean withinVariance = varianceAllowance > 0
                        ? Range.open(bitrateInDb - varianceAllowance, bitrateInDb + varianceAllowance).contains(valueInEvent)
                        : valueInEvent == bitrateInDb;

                // Example: a report of 2,000,000 gives an allowance of min(100,000, 50,000) =
                // 50,000. With 1,980,000 stored, the open range (1,930,000, 2,030,000) contains
                // it, so nothing is written. A report of 10 gives an allowance of 0, so only an
                // exact 10 avoids a write.
                if (!withinVariance) {
                    updateBitrate(bitrateEvent.getDataSourceId(), bitrateEvent.getDataInterfaceNumber(), valueInEvent);
                    bitrateInDb = valueInEvent;
                }
            }
            // The new report is always stored, so getBitRate returns the latest reported value
            // even when the database was not updated.
            cachedBitrates.put(key, Pair.of(valueInEvent, bitrateInDb));
        }
    }

    /**
     * Only found data sources are cached, so a missing id is looked up in the store again on every
     * call.
     */
    private DataSourceInfo getDataSource(String dataSourceId) {
        DataSourceInfo dataSource = dataSourceCache.getIfPresent(dataSourceId);
        if (dataSource != null) {
            return dataSource;
        }
        dataSource = dataStore.getById(DataSourceInfo.class, dataSourceId).orElse(null);

        if (dataSource != null) {
            dataSourceCache.put(dataSourceId,dataSource);
        }
        return dataSource;
    }

    /**
     * Sets the bitrate on every interface row of that data source whose number matches. An unknown
     * data source id is logged and skipped.
     */
    private void updateBitrate(String dataSourceId, Integer dataInterfaceNumber, Integer bitrate) {

        DataSourceInfo dataSource = getDataSource(dataSourceId);

        if (dataSource == null) {
            LOG.warn("No such data source: {}", dataSourceId);
            return;
        }

        LOG.debug("Updating {}:{} to {}", dataSourceId, dataInterfaceNumber, AutoScale.bitrate(bitrate));
        dataStore.update(DataInterfaceInfo.class,
                Query.and(
                        DataInterfaceInfo.Field.NUMBER.isEqualTo(dataInterfaceNumber),
                        DataInterfaceInfo.Field.PARENT.isEqualTo(dataSource)),
                DataInterfaceInfo.Field.BITRATE.set(bitrate));
    }

    /**
     * Returns the latest reported bitrate when one is cached. Otherwise it returns the stored
     * value, or 1 when no matching row exists.
     */
    @Override
    public int getBitRate(String dataSourceId, int dataInterfaceNumber) {
        Pair<String, Integer> key = Pair.of(dataSourceId, dataInterfaceNumber);
        Pair<Integer, Integer> value = cachedBitrates.getIfPresent(key);

        if (value != null) {
            return value.getLeft();
        } else {
            int valueInDb = dataStore.readOne(DataInterfaceInfo.class,
                    Query.and(
                            DataInterfaceInfo.Field.NUMBER.isEqualTo(dataInterfaceNumber),
                            DataInterfaceInfo.Field.PARENT.join(DataSourceInfo.Field.ID.isEqualTo(dataSourceId))
                    ))
                    .map(DataInterfaceInfo::getBitRate)
                    .orElse(1);
            // putIfAbsent keeps any entry an event placed meanwhile, though this call still
            // returns the database value. The seeded pair treats the stored value as both the
            // reported and the written bitrate.
            cachedBitrates.asMap().putIfAbsent(key, Pair.of(valueInDb, valueInDb));
            return valueInDb;
        }
    }
}
