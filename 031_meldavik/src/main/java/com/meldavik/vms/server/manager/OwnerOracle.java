/*
 * Picks the device type that owns licensing for a device. A device with no system falls back to
 * the product type reported by ProductInformation. A device with a system takes the device type of
 * the member that MemberInfoCache holds for that system's id.
 */
package com.meldavik.vms.server.manager;

import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.licensing.OwnerOracleNoOp;
import com.meldavik.vms.licensing.OwningSystemTypeOracle;
import com.meldavik.vms.serenity.handler.aggregation.MemberInfoCache;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.MemberInfo;
import com.meldavik.vms.vxs.db.types.SystemInfo;

import javax.inject.Inject;

@Component(overrides = OwnerOracleNoOp.class)
public class OwnerOracle implements OwningSystemTypeOracle {
    private MemberInfoCache cache;
    private ProductInformation prodInfo;

    @Inject
    public OwnerOracle(MemberInfoCache cache, ProductInformation prodInfo) {
        this.cache = cache;
        this.prodInfo = prodInfo;
    }

    @Override
    public DeviceTypeEnum getOwner(DeviceInfo device) {
        SystemInfo system = device.getSystem().orElse(null);
        // With no system, only the VXCORE and VXPRO product types map to an owner, and every other
        // product type throws.
        if (system == null) {
            switch(prodInfo.getProductType()) {
            case VXCORE:
                return DeviceTypeEnum.CORE_SERVER;
            case VXPRO:
                return DeviceTypeEnum.ALL_IN_ONE;
            default:
                throw new UnsupportedOperationException("Licensing is not supported in this system");
            }
        }
        // The member must already be in MemberInfoCache. A missing entry throws a bare
        // RuntimeException instead of returning null.
        MemberInfo member = cache.getMemberBySystemId(system.getId())
                .orElseThrow(RuntimeException::new);
        return member.getDeviceTypeEnum();
    }
}
