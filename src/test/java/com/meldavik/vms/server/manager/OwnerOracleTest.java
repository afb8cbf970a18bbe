package com.meldavik.vms.server.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.ProductInformation.ProductType;
import com.meldavik.vms.serenity.handler.aggregation.MemberInfoCache;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.MemberInfo;
import com.meldavik.vms.vxs.db.types.SystemInfo;

import java.lang.reflect.Proxy;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * Which kind of system owns a device, as the licensing of aggregated devices asks it.
 */
class OwnerOracleTest {

    static ProductInformation product(ProductType type) {
        return (ProductInformation) Proxy.newProxyInstance(ProductInformation.class.getClassLoader(),
                new Class<?>[] {ProductInformation.class},
                (proxy, method, args) -> method.getName().equals("getProductType") ? type : null);
    }

    @Test
    void aLocalDeviceBelongsToThisProductAndAMemberDeviceToTheMemberSystem() {
        SystemInfo remote = SystemInfo.builder().id("remote-sys").name("Site B").local(false).build();
        // A member that joined from a core server.
        MemberInfo member = new MemberInfo() {
            @Override
            public DeviceTypeEnum getDeviceTypeEnum() {
                return DeviceTypeEnum.CORE_SERVER;
            }
        };
        MemberInfoCache cache = new MemberInfoCache(null, null) {
            @Override
            public Optional<MemberInfo> getMemberBySystemId(String systemId) {
                return "remote-sys".equals(systemId) ? Optional.of(member) : Optional.empty();
            }
        };

        DeviceInfo local = DeviceInfo.builder().id("cam-1").ip(new Ip("10.0.0.5")).type(DeviceTypeEnum.CAMERA).build();
        DeviceInfo aggregated = DeviceInfo.builder().id("cam-2").ip(new Ip("10.0.1.5")).type(DeviceTypeEnum.CAMERA).system(remote).build();

        assertEquals(DeviceTypeEnum.ALL_IN_ONE, new OwnerOracle(cache, product(ProductType.VXPRO)).getOwner(local));
        assertEquals(DeviceTypeEnum.CORE_SERVER, new OwnerOracle(cache, product(ProductType.VXCORE)).getOwner(local));
        assertEquals(DeviceTypeEnum.CORE_SERVER, new OwnerOracle(cache, product(ProductType.VXPRO)).getOwner(aggregated));
    }
}
