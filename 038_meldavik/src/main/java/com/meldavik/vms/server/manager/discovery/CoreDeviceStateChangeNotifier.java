package com.meldavik.vms.server.manager.discovery;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells the discovery processor when a core server changes state: a core that went away during a
 * discovery may have left its discovery status flags set, and the processor clears them again
 * (DiscoveryProcessorImpl.resetIfNecessary). The processor runs on its own thread, after the
 * change is stored, in a transaction of its own.
 */
class CoreDeviceStateChangeNotifier implements DbHook<DeviceInfo> {

    private static final Logger LOG = LoggerFactory.getLogger(CoreDeviceStateChangeNotifier.class);

    private final DiscoveryProcessorImpl discoveryProcessor;
    private final DataStore datastore;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder().setNameFormat("CoreDeviceStateChange-%d").setDaemon(true).build());

    CoreDeviceStateChangeNotifier(DiscoveryProcessorImpl discoveryProcessor, DataStore datastore) {
        this.discoveryProcessor = discoveryProcessor;
        this.datastore = datastore;
    }

    @Override
    public void postUpdate(DeviceInfo original, DeviceInfo modified) {
        if (modified.getType() == DeviceTypeEnum.CORE_SERVER && original.getState() != modified.getState()) {
            String deviceId = modified.getId();
            LOG.debug("Core device {} changed state from {} to {}", deviceId, original.getState(), modified.getState());
            // The device is read again so the processor sees it as stored, not as this hook saw it.
            executor.execute((RunnableWithCatch) () ->
                    datastore.getById(DeviceInfo.class, deviceId).ifPresent(discoveryProcessor::resetIfNecessary));
        }
    }

    void stop() {
        executor.shutdownNow();
    }
}
