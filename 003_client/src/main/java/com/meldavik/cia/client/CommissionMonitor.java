package com.meldavik.cia.client;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Optional;
import com.meldavik.vms.common.internalApi.datamodel.InternalDeviceV1;
import com.meldavik.vms.common.util.PeriodicExecutor;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Follows whether Core has commissioned this device, by reading the device's record from Core on
 * every interval. Until Core answers that it is commissioned, and whenever Core cannot be reached,
 * the device is not.
 */
public class CommissionMonitor extends PeriodicExecutor {

    private static final Logger LOG = LoggerFactory.getLogger(CommissionMonitor.class);

    private final CoreGateway coreGateway;
    private volatile boolean commissioned = false;

    public CommissionMonitor(CoreGateway coreGateway, long interval, TimeUnit timeUnit) {
        super(0, interval, timeUnit);
        this.coreGateway = checkNotNull(coreGateway);
    }

    public boolean isCommissioned() {
        return commissioned;
    }

    @Override
    protected void onInterval() {
        Optional<String> deviceId = coreGateway.getLocalDeviceId();
        if (!deviceId.isPresent()) {
            LOG.debug("Device not registered with Core yet; not commissioned.");
            commissioned = false;
            return;
        }
        Optional<InternalDeviceV1> device;
        try {
            device = coreGateway.getDevicesDelegate().getDevice(deviceId.get());
        } catch (CiaClientException ex) {
            // Core could not be asked: not commissioned until it answers again.
            commissioned = false;
            throw ex;
        }
        boolean nowCommissioned = device.isPresent() && device.get().getCommissioned().or(false);
        if (nowCommissioned != commissioned) {
            LOG.info("Device [{}] commissioned: {}", deviceId.get(), nowCommissioned);
        }
        commissioned = nowCommissioned;
    }
}
