package com.meldavik.vms.serenity.handler.common;

import com.google.inject.Inject;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.util.osgi.DynamicReference;
import com.meldavik.vms.util.osgi.ServiceTracker;
import com.meldavik.vms.vxs.db.types.AggregatedInfo;
import com.meldavik.vms.vxs.db.types.SystemInfo;

import java.util.concurrent.TimeUnit;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The id of this system (the local site) for the REST resources. The runtime creates it to hand it
 * the data store; callers use the statics.
 */
@Component
public class SystemIdProvider {
    private static final Logger LOG = LoggerFactory.getLogger(SystemIdProvider.class);
    private static DynamicReference<DataStore> tracker;
    private static final String DEFAULT = "d8ad00a6-f3e2-11e6-8e94-6c0b843ddf6a";
    private static DatastoreQueryCache<String> datastoreQueryCache;

    static {
        // getBundle returns null outside an OSGi framework. In that case a plain DynamicReference
        // is used.
        Bundle b = FrameworkUtil.getBundle(SystemIdProvider.class);
        if (b != null) {
            tracker = new ServiceTracker<>(b.getBundleContext(), DataStore.class);
        } else {
            LOG.debug("Not in an OSGi context");
            tracker = new DynamicReference<>();
        }
        // The local system record supplies the system id. DEFAULT and the one-day period go to
        // DatastoreQueryCache.
        datastoreQueryCache = new DatastoreQueryCache<>(
                tracker,
                ds -> ds.readOne(SystemInfo.class, SystemInfo.Field.LOCAL.isEqualTo(true))
                        .map(SystemInfo::getId).orElse(null),
                DEFAULT, 1L, TimeUnit.DAYS);
    }

    private final DataStore dataStore;

    @Inject
    SystemIdProvider(DataStore dataStore) {
        this.dataStore = dataStore;
        tracker.bind(dataStore);
    }

    @Deactivate
    public void stop() {
        tracker.unbind(dataStore);
    }

    /**
     * Every call goes through the shared static cache.
     */
    public static String getSystemId() {
       return datastoreQueryCache.get();
    }

    /**
     * The system a resource belongs to: its remote site, or this system for a local resource.
     */
    public static String getSystemId(AggregatedInfo resource) {
        return resource.getSystem().map(SystemInfo::getId).orElseGet(SystemIdProvider::getSystemId);
    }
}
