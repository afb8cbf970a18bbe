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

/**
 * Keeps interface bitrates in the database from the bitrate event stream, writing only on first
 * sight or significant change.
 */
@Component
public class DataInterfaceBitrateTruthstoreImpl implements DataInterfaceBitrateTruthstore {
    private static final Logger LOG = LoggerFactory.getLogger(DataInterfaceBitrateTruthstoreImpl.class);

    private EventManager eventManager;
    private DataStore dataStore;
    private String reg;

    // Store value seen from event stream, and the value in the db
    // Avoids round trip to DB for every event, but should reduce the number of
    // updates sent to the db
    private Cache<Pair<String, Integer>, Pair<Integer, Integer>> cachedBitrates =
            CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.HOURS).maximumSize(10000).build();
    private Cache<String, DataSourceInfo> dataSourceCache =
            CacheBuilder.newBuilder().maximumSize(0x00C8).build();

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
        reg = eventManager.register(
                EventTopicEnum.INTERNAL_BITRATE,
                this::processEvent,
                event -> event instanceof BitrateEvent);
    }

    @Deactivate
    public void stop() {
        eventManager.unregister(reg);
    }

    private void processEvent(EventTopicEnum topic, Event event) {
        LOG.trace("Event {}", event);
        // The registration filter already admits only BitrateEvents; this check guards the cast.
        if (event instanceof BitrateEvent) {
            BitrateEvent bitrateEvent = (BitrateEvent) event;

            // lookup by data source id and interface
            Pair<String, Integer> key = Pair.of(bitrateEvent.getDataSourceId(), bitrateEvent.getDataInterfaceNumber());

            int valueInDb;

            Pair<Integer, Integer> cachedEntry = cachedBitrates.getIfPresent(key);

            int valueInEvent = bitrateEvent.getBitrate();

            // No recent entry, either new or expired after an hour, so the value is written
            // unconditionally.
            if (cachedEntry == null) {
                // That is, we haven't seen this bitrate value in a while.
                // Set the value in our truthsource
                updateBitrate(bitrateEvent.getDataSourceId(), bitrateEvent.getDataInterfaceNumber(), valueInEvent);
                // Cache what we put in the event
                valueInDb = valueInEvent;
            } else {
                valueInDb = cachedEntry.getRight();

                // allow 5% variance, and max 50000 bps variance
                final int varianceAllowance = Math.min((int) (valueInEvent * 0.05), 50000);
                // an empty open range is invalid, so without any allowance only the stored value matches
                Range<Integer> range = varianceAllowance > 0
                        ? Range.open(valueInDb - varianceAllowance, valueInDb + varianceAllowance)
                        : Range.singleton(valueInDb);

                // value seen per event is not within the range,
                // update db with seen value
                if (!range.contains(valueInEvent)) {
                    updateBitrate(bitrateEvent.getDataSourceId(), bitrateEvent.getDataInterfaceNumber(), valueInEvent);
                    // Cache what we put in the DB
                    valueInDb = valueInEvent;
                }
            }

            // Cache the raw value we see in the event, and the value that was committed to the DB
            cachedBitrates.put(key, Pair.of(valueInEvent, valueInDb));
        }
    }

    /**
     * Returns null for unknown ids; misses are not cached, so they hit the DB each time.
     */
    private DataSourceInfo getDataSource(String dataSourceId) {
        DataSourceInfo ds = dataSourceCache.getIfPresent(dataSourceId);
        if (ds != null) {
            return ds;
        }

        ds = dataStore.getById(DataSourceInfo.class, dataSourceId).orElse(null);
        if (ds != null) {
            dataSourceCache.put(dataSourceId, ds);
        }

        return ds;
    }

    private void updateBitrate(String dataSourceId, Integer dataInterfaceNumber, Integer bitrate) {
        DataSourceInfo ds = getDataSource(dataSourceId);
        // Events for data sources missing from the DB are dropped with a warning and not retried.
        if (ds == null) {
            LOG.warn("No such data source: {}", dataSourceId);
            return;
        }

        LOG.debug("Updating {}:{} to {}", dataSourceId, dataInterfaceNumber, AutoScale.bitrate(bitrate));
        dataStore.update(DataInterfaceInfo.class, Query.and(
                DataInterfaceInfo.Field.NUMBER.isEqualTo(dataInterfaceNumber),
                DataInterfaceInfo.Field.PARENT.isEqualTo(ds)),
                DataInterfaceInfo.Field.BITRATE.set(bitrate));
    }

    @Override
    public int getBitRate(String dataSourceId, int dataInterfaceNumber) {
        Pair<String, Integer> key = Pair.of(dataSourceId, dataInterfaceNumber);
        Pair<Integer, Integer> value = cachedBitrates.getIfPresent(key);
        if (value != null) {
            // Returns the latest event value, which may differ from the DB within the variance
            // allowance.
            return value.getLeft();
        }

        // An interface with no row reads as 1 bps.
        int valueInDb = dataStore.readOne(DataInterfaceInfo.class,
                Query.and(
                        DataInterfaceInfo.Field.NUMBER.isEqualTo(dataInterfaceNumber),
                        DataInterfaceInfo.Field.PARENT.join(DataSourceInfo.Field.ID.isEqualTo(dataSourceId)))
        ).map(DataInterfaceInfo::getBitRate).orElse(1);

        // cache that value
        cachedBitrates.asMap().putIfAbsent(key, Pair.of(valueInDb, valueInDb));
        return valueInDb;
    }
}
