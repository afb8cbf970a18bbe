package com.meldavik.vms.serenity.handler.common;

import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.util.osgi.DynamicReference;
import com.meldavik.vms.util.osgi.ServiceTracker;
import com.meldavik.vms.vxs.db.types.RecorderDeviceInfo;

import java.util.concurrent.TimeUnit;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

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
        // The local recorder record supplies the system id. DEFAULT and the one-day period go to
        // DatastoreQueryCache.
        datastoreQueryCache = new DatastoreQueryCache<>(
                tracker,
                ds -> ds.readOne(RecorderDeviceInfo.class, RecorderDeviceInfo.Field.LOCAL.isEqualTo(true))
                        .get().getSystemId(),
                DEFAULT, 1L, TimeUnit.DAYS);
    }

    private SystemIdProvider() {
    }

    /**
     * Every call goes through the shared static cache.
     */
    public static String getSystemId() {
       return datastoreQueryCache.get();
    }
}
