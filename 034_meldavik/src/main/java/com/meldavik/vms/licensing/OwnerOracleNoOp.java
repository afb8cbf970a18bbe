package com.meldavik.vms.licensing;

import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

/**
 * The oracle where no member systems are known: it cannot tell the owner and answers null, so an
 * aggregated device counts as not coming from a core server. A program that keeps its members
 * overrides it (server.manager.OwnerOracle).
 */
@Component
public class OwnerOracleNoOp implements OwningSystemTypeOracle {

    @Override
    public DeviceTypeEnum getOwner(DeviceInfo device) {
        return null;
    }
}
