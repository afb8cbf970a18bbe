/*
 * Decides whether a vx connection counts as active: CONNECTED, DISABLED_REMOTELY and PENDING do,
 * every other status does not.
 */
package com.meldavik.vms.server.common.elevate;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.serenity.types.ConnectionStatusEnum;
import com.meldavik.vms.vxs.db.types.VxConnectionConfigInfo;

import java.util.Set;

class StatusHelper {
    private static final Set<ConnectionStatusEnum> activeStatuses = ImmutableSet.of(
            ConnectionStatusEnum.CONNECTED,
            ConnectionStatusEnum.DISABLED_REMOTELY,
            ConnectionStatusEnum.PENDING);

    private StatusHelper() {}

    /**
     * False when no connection config is currently present.
     */
    static boolean isActive(CurrentVxConnectionConfig currentConfig) {
        return currentConfig.get().map(StatusHelper::isActive).orElse(false);
    }


    static boolean isActive(VxConnectionConfigInfo config) {
        return isActive(config.getStatus());
    }

    /**
     * A null status is not in the set, so it reads as inactive.
     */
    static boolean isActive(ConnectionStatusEnum status) {
        return activeStatuses.contains(status);
    }
}
