/*
 * Chooses the network Host for a stored device, preferring its stored hostname over its IP
 * address.
 */
package com.meldavik.vms.pelcotools.utils;

import com.meldavik.vms.pelcotools.db.types.DeviceDbObject;
import com.meldavik.vms.util.network.Host;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceUtil {

    private static final Logger LOG = LoggerFactory.getLogger(DeviceUtil.class);

    private DeviceUtil() {
        LOG.debug("Unused");

    }

    public static Host getHost(DeviceDbObject device) {
        // The IP is used only when no hostname is stored.
        if(device.getHostname().isPresent()) {
            return device.getHostname().get().toHost();
        } else {
            return new Host(device.getIp());
        }
    }
}
