/*
 * Serves read-only REST endpoints under /system/drivers that list the drivers known to the
 * DriverManager and return one by id. translateDriver turns each DriverDescription into a Driver,
 * picking a single vendor from its supported devices and adding a self link. The list endpoint
 * translates all provided descriptions, passes them through a query filter built from the request
 * parameters, and hands the result and the filter's count to the paging factory, which wraps each
 * page in a Drivers collection. Both DriverManager and PagingHandler must be injected before
 * either endpoint is called.
 */
package com.meldavik.vms.serenity.handler.config;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.meldavik.camera.driver.api.DeviceDescription;
import com.meldavik.camera.driver.api.DriverDescription;
import com.meldavik.camera.driver.api.DriverNotFoundException;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.paging.PagingHandler;
import com.meldavik.vms.serenity.handler.paging.SimplePagingSessionFactory;
import com.meldavik.vms.serenity.queryfilter.UltraFilter;
import com.meldavik.vms.serenity.queryfilter.enums.DriverQueryEnum;
import com.meldavik.vms.serenity.types.CollectionHeader;
import com.meldavik.vms.serenity.types.Driver;
import com.meldavik.vms.serenity.types.Drivers;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityLinks;
import com.meldavik.vms.serenity.types.SerenityResource;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Path(DriversHandler.PATH)
@Authorized(ResourceTypeEnum.DRIVER)
@Produces("application/vnd.meldavik.resource+json")
public class DriversHandler implements RestSingleton {

    public static final String PATH = "/system/drivers";
    private static final Logger LOG = LoggerFactory.getLogger(DriversHandler.class);
    /**
     * The filter's second type parameter is DriverDescription, which fixes the type of the
     * Instance created in getDrivers.
     */
    private UltraFilter<Driver, DriverDescription> filterFactory = UltraFilter.create(Driver.FieldEnum.class, DriverQueryEnum.class);

    private DriverManager driverManager;
    private SimplePagingSessionFactory<Driver> pagingFactory;

    public static URI createUriForDrivers() {
        return UriBuilder.fromUri(PATH).build();
    }

    public static URI createUriForSingleDriver(UUID driverId) {
        // The id's string form becomes the last path segment, e.g. /system/drivers/<uuid>,
        // matching the {driver_id} path of getDriver.
        return UriBuilder.fromUri(PATH).path(driverId.toString()).build();
    }

    @Inject
    public void setDriverManager(DriverManager driverManager) {
        this.driverManager = driverManager;
    }

    @Inject
    public void bindPagingHandler(PagingHandler ph) {
        // getDrivers depends on this factory, which uses finalizeCollection to wrap each page.
        pagingFactory = SimplePagingSessionFactory.<Driver>builder(this::finalizeCollection).withSessionManager(ph).build();
    }

    private Drivers finalizeCollection(List<Driver> drivers, CollectionHeader header) {
        return Drivers.builder().addDrivers(drivers).collectionHeader(header).build();
    }

    @GET
    @Path("/{driver_id}")
    @Produces("application/vnd.meldavik.resource+json")
    public Driver getDriver(@PathParam(value = "driver_id") String driverId) throws DataStoreException, DriverNotFoundException {
        // The lookup uses the raw path string; an empty Optional leads to a 404 through
        // NotFoundException.
        final Optional<DriverDescription> deviceDescription = driverManager.getDriverDescription(driverId);
        if (deviceDescription.isPresent()) {
            return translateDriver(deviceDescription.get());
        }

        // Logged only at debug level before the 404 is thrown.
        LOG.debug("Someone asked for a driver that doesn't exist: {}", driverId);
        throw new NotFoundException(driverId);
    }

    @GET
    @Produces("application/vnd.meldavik.resource+json")
    public SerenityResource getDrivers(@Context UriInfo uriInfo) {
        // As in the backups handler, Optional.empty() is passed as the second argument.
        UltraFilter<Driver, DriverDescription>.Instance filter = filterFactory.newInstance(uriInfo, Optional.empty());
        // Every provided description is translated before filtering, so translation cost grows
        // with all drivers, not just the returned page.
        final List<Driver> drivers = filter.process(driverManager.getProvidedDriverDescriptions().stream()
                .map(this::translateDriver)).collect(Collectors.toList());

        return pagingFactory.getFirstPage(filter.getCount(), drivers);
    }

    private Driver translateDriver(DriverDescription driverDescription) {
        // One vendor entry is collected for each supported device, duplicates included.
        ImmutableList.Builder<String> vendorList = ImmutableList.builder();
        for (DeviceDescription deviceDescription : driverDescription.getSupportedDevices()) {
            vendorList.add(deviceDescription.getVendor());
        }
        // The version number is rendered as text, e.g. 3 becomes "3"; only one vendor is kept even
        // if devices differ, and "Unknown" is used when no supported devices are listed.
        return Driver.builder()
                .type(driverDescription.getDriverId().toString())
                .name(driverDescription.getName())
                .version(Integer.toString(driverDescription.getDriverVersion()))
                .vendor(vendorList.build().stream().findAny().orElse("Unknown"))
                .systemId(SystemIdProvider.getSystemId())
                .addLinks(buildDriverLinks(driverDescription.getDriverId()))
                .build();
    }

    private ImmutableMap<SerenityRelationEnum, URI> buildDriverLinks(UUID driverId) {
        // Only a SELF link is produced, pointing at the URI that getDriver serves.
        return SerenityLinks.<SerenityRelationEnum, URI>builder().put(SerenityRelationEnum.SELF, createUriForSingleDriver(driverId))
                .build();
    }
}
