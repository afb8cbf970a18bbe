package com.meldavik.vms.serenity.handler.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.DeviceDescription;
import com.meldavik.camera.driver.api.DeviceTypeEnum;
import com.meldavik.camera.driver.api.DriverDescription;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.paging.PagingHandler;
import com.meldavik.vms.serenity.types.Driver;
import com.meldavik.vms.serenity.types.Drivers;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.core.UriInfo;

import org.glassfish.jersey.uri.UriComponent;
import org.junit.jupiter.api.Test;

/**
 * The drivers list (/system/drivers) as the REST API serves it: the drivers the driver manager
 * provides, translated, filtered in memory by their fields, and each linked to itself.
 */
class DriversHandlerTest {

    private static final UUID ONVIF = UUID.fromString("00000000-0000-0000-0000-0000000000a1");
    private static final UUID GENERIC = UUID.fromString("00000000-0000-0000-0000-0000000000b2");

    @Test
    void listsEveryProvidedDriverAndFiltersThemByField() {
        DriversHandler handler = handler();

        Drivers all = (Drivers) handler.getDrivers(uriInfo("/system/drivers"));
        assertEquals(List.of("Generic", "ONVIF"), names(all));
        Driver onvif = all.getDrivers().stream().filter(d -> d.getName().equals("ONVIF")).findFirst().get();
        assertEquals("Acme", onvif.getVendor());
        assertEquals("7", onvif.getVersion());
        assertEquals(Optional.of(URI.create("/system/drivers/" + ONVIF)), onvif.getLinkUri(SerenityRelationEnum.SELF));

        Drivers byVendor = (Drivers) handler.getDrivers(uriInfo("/system/drivers?vendor=Acme"));
        assertEquals(List.of("ONVIF"), names(byVendor));
    }

    @Test
    void anUnknownDriverIsNotFound() throws Exception {
        DriversHandler handler = handler();
        assertEquals("Generic", handler.getDriver(GENERIC.toString()).getName());
        assertThrows(NotFoundException.class, () -> handler.getDriver(UUID.randomUUID().toString()));
    }

    private static List<String> names(Drivers drivers) {
        return drivers.getDrivers().stream().map(Driver::getName).sorted().collect(Collectors.toList());
    }

    private static DriversHandler handler() {
        List<DriverDescription> provided = List.of(
                DriverDescription.builder().driverId(ONVIF).driverVersion(7).name("ONVIF")
                        .supportedDevices(List.of(new DeviceDescription("Acme", "C1", DeviceTypeEnum.CAMERA))).build(),
                DriverDescription.builder().driverId(GENERIC).driverVersion(2).name("Generic")
                        .supportedDevices(List.of(new DeviceDescription("Other", "G", DeviceTypeEnum.CAMERA))).build());
        DriverManager driverManager = (DriverManager) Proxy.newProxyInstance(DriversHandlerTest.class.getClassLoader(),
                new Class<?>[] {DriverManager.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getProvidedDriverDescriptions":
                            return ImmutableList.copyOf(provided);
                        case "getDriverDescription":
                            return provided.stream().filter(d -> d.getDriverId().toString().equals(args[0])).findFirst();
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
        DriversHandler handler = new DriversHandler();
        handler.setDriverManager(driverManager);
        handler.bindPagingHandler(new PagingHandler());
        return handler;
    }

    private static UriInfo uriInfo(String request) {
        URI uri = URI.create(request);
        return (UriInfo) Proxy.newProxyInstance(DriversHandlerTest.class.getClassLoader(), new Class<?>[] {UriInfo.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getQueryParameters":
                            return UriComponent.decodeQuery(uri, true);
                        case "getRequestUri":
                            return uri;
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
