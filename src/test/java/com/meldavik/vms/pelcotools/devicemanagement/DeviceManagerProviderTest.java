package com.meldavik.vms.pelcotools.devicemanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceDriverFactory;
import com.meldavik.camera.driver.api.DeviceDriverFactory.DeviceSupportEnum;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.DriverInitializationData;
import com.meldavik.camera.driver.api.exception.UnAuthorizedException;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Without a driver id, the device manager probes its factories and drives the device with the first
 * that supports it; an address that refuses the credentials is held back from discovery, and a
 * driver that reports another device than the one asked for is not handed out.
 */
class DeviceManagerProviderTest {

    @Test
    void probesFactoriesAndHoldsBackRefusingAddresses() throws Exception {
        InetAddress camera = InetAddress.getByName("10.0.0.21");
        InetAddress refusing = InetAddress.getByName("10.0.0.22");
        DeviceManagerProvider devices = new DeviceManagerProvider() {
            {
                setDeviceDriverFactories(Set.of(factory(DeviceSupportEnum.NOT_SUPPORTED, null),
                        factory(DeviceSupportEnum.SUPPORTED, refusing)));
            }
        };
        Optional<Credentials> admin = Optional.of(new Credentials("admin", "pw"));

        DeviceDriver driver = devices.createDeviceDriver(null, camera, admin).get();
        assertEquals(camera, driver.getHost().toAddress());
        assertSame(driver, devices.getManagedDriver("dev-10.0.0.21").get());
        assertFalse(devices.createDeviceDriver("another-id", null, camera, admin).isPresent());

        assertFalse(devices.createDeviceDriver(null, refusing, admin).isPresent());
        List<InetAddress> heldBack = devices.getNonExpiredDriverIps();
        assertTrue(heldBack.contains(refusing));
    }

    /** A maker's factory; the one that supports devices finds that one address refuses the login. */
    private static DeviceDriverFactory factory(DeviceSupportEnum support, InetAddress refusing) {
        return proxy(DeviceDriverFactory.class, (name, args) -> {
            switch (name) {
                case "supportsDevice":
                    return support;
                case "getDeviceDriver":
                    DriverInitializationData data = (DriverInitializationData) args[0];
                    assertEquals("admin", data.getCredentials().get().getUser());
                    if (data.getHost().toAddress().equals(refusing)) {
                        throw new UnAuthorizedException("refused");
                    }
                    return driver(data);
                case "hashCode":
                    return System.identityHashCode(support);
                case "equals":
                    return false;
                default:
                    throw new UnsupportedOperationException(name);
            }
        });
    }

    private static DeviceDriver driver(DriverInitializationData data) {
        DeviceInformation info = DeviceInformation.builder()
                .withId("dev-" + data.getHost().toAddress().getHostAddress()).build();
        return proxy(DeviceDriver.class, (name, args) -> {
            switch (name) {
                case "getDeviceInformation":
                    return info;
                case "getHost":
                    return data.getHost();
                case "init":
                case "close":
                    return null;
                default:
                    throw new UnsupportedOperationException(name);
            }
        });
    }

    interface Answer {
        Object answer(String method, Object[] args);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Answer answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (p, m, a) -> answer.answer(m.getName(), a));
    }
}
