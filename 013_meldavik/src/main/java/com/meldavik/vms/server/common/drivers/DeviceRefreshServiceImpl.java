package com.meldavik.vms.server.common.drivers;

import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.server.api.DeviceRefreshService;
import com.meldavik.vms.server.api.SpecializedDeviceRefresher;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A device whose type a specialized refresher handles is refreshed by it on this node; any other
 * device is refreshed by the driver that manages it.
 */
@Component
public class DeviceRefreshServiceImpl implements DeviceRefreshService {

    private static final Logger LOG = LoggerFactory.getLogger(DeviceRefreshServiceImpl.class);

    private final Set<SpecializedDeviceRefresher> refreshers;
    private final DriverManager driverManager;

    @Inject
    public DeviceRefreshServiceImpl(Set<SpecializedDeviceRefresher> refreshers, DriverManager driverManager) {
        this.refreshers = refreshers;
        this.driverManager = driverManager;
    }

    @Override
    public void refreshDevice(DeviceInfo device) {
        Optional<SpecializedDeviceRefresher> refresher = refreshers.stream()
                .filter(r -> r.getTypesHandled().contains(device.getType()))
                .findFirst();
        if (refresher.isPresent()) {
            refresher.get().refreshDevice(device, true);
        } else {
            LOG.debug("Refreshing {} device {} through its driver", device.getType(), device.getId());
            driverManager.refreshDevice(device.getId());
        }
    }
}
