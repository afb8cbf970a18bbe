package com.meldavik.vms.pelcotools.utils;

import com.meldavik.vms.pelcotools.db.types.DeviceDbObject;
import com.meldavik.vms.util.network.Host;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceUtil {

    private static final Logger LOG = LoggerFactory.getLogger(DeviceUtil.class);

    /**
     * Static helpers only; never instantiated.
     */
    private DeviceUtil() {
        LOG.debug("Unused");
    }

    /**
     * take the ip and or hostname stored on the device db object and create a
     * host, if not present return optional empty. if hostname is present, convert
     * it to a host, if not, use ip to create the host.
     */
    public static Optional<Host> getHost(DeviceDbObject device) {
        // Hostname takes precedence over ip; empty only when the device has neither.
        if (device.getHostname().isPresent()) {
            return Optional.of(device.getHostname().get().toHost());
        }
        return device.getIp().map(ip -> new Host(ip));
    }
}
