/*
 * Publishes a UPnP-style device description over REST and advertises it through SSDP. The OSGi
 * runtime binds the SSDP service and product information before activation. start() then reads the
 * identity fields once and registers the device under PATH. Each GET builds the description from
 * those cached fields, and stop() withdraws the advertisement using the same PATH.
 */
package com.meldavik.vms.internal.handler;

import com.google.common.collect.ImmutableList;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.discovery.ssdp.responder.api.DdfDevice;
import com.meldavik.vms.discovery.ssdp.responder.api.DdfRootDevice;
import com.meldavik.vms.discovery.ssdp.responder.api.SsdpService;
import com.meldavik.vms.http.api.RestSingleton;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exposes a UPnP device description file and registers it with the SSDP service.
 */
@Path(DdfHandler.PATH)
@Component(immediate = true)
public class DdfHandler implements RestSingleton {

    public static final String PATH = "/ddf";
    private static final Logger LOG = LoggerFactory.getLogger(DdfHandler.class);
    /**
     * One of these two URNs is chosen in start(). VXPRO_DEVICE_TYPE is used only for a VXPRO
     * product; every other product type gets VXS_DEVICE_TYPE.
     */
    private static final String VXS_DEVICE_TYPE = "urn:schemas-meldavik-com:device:VxStorage:1";
    private static final String VXPRO_DEVICE_TYPE = "urn:schemas-meldavik-com:device:VxPro:1";

    private SsdpService ssdpService;
    /**
     * udn, deviceType and modelName are filled once in start() and then reused by every getDdf()
     * call, so their values stay fixed until the component is reactivated.
     */
    private String udn;
    private ProductInformation product;
    private String deviceType;
    private String modelName;

    @Reference
    public void bindSsdpService(SsdpService ssdpService) {
        this.ssdpService = ssdpService;
    }

    @Reference
    public void bindProductInformation(ProductInformation product) {
        this.product = product;
    }

    @Activate
    public void start() throws DataStoreException {
        LOG.info("Starting DDF handler");

        // This reads product information, so both bind methods must have run first.
        udn = product.getDeviceId();
        modelName = product.getModelName();
        deviceType = (product.getProductType() == ProductInformation.ProductType.VXPRO)
                         ? VXPRO_DEVICE_TYPE
                         : VXS_DEVICE_TYPE;

        // PATH is both the location the description is served from and the key that stop() passes
        // to unregisterDevice, so these two calls must use the same value.
        ssdpService.registerDevice(deviceType, PATH, udn);
    }

    @Deactivate
    public void stop() {
        ssdpService.unregisterDevice(PATH);
    }


    @GET
    @Produces(MediaType.TEXT_XML)
    public DdfRootDevice getDdf() {

        // The device and service lists are always empty. friendlyName is read from product on
        // every request, while the other fields come from the values cached in start().
        return new DdfRootDevice(
                                 DdfDevice.builder()
                                          .udn(udn)
                                          .deviceList(ImmutableList.of())
                                          .deviceType(deviceType)
                                          .friendlyName(product.getName())
                                          .modelName(modelName)
                                          .serviceList(ImmutableList.of()).build());
    }



}
