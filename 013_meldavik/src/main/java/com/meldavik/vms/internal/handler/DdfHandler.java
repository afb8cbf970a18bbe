/*
 * Publishes this server as an SSDP root device and serves its device description as XML at /ddf.
 * Both inject methods must run before start(), which reads the device id, model name and product
 * type from the product information, maps the type to a device-type URN and registers that URN
 * with the SSDP service under the /ddf path. stop() unregisters under the same path. getDdf()
 * builds the description from the fields that start() sets, so until activation those fields are
 * still null.
 */
package com.meldavik.vms.internal.handler;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.discovery.ssdp.DdfDevice;
import com.meldavik.vms.discovery.ssdp.DdfRootDevice;
import com.meldavik.vms.discovery.ssdp.responder.api.SsdpService;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Path(DdfHandler.PATH)
public class DdfHandler implements RestSingleton {

  public static final String PATH = "/ddf";

  private static final Logger LOG = LoggerFactory.getLogger(DdfHandler.class);

  private static final String VXS_DEVICE_TYPE = "urn:schemas-meldavik-com:device:VxStorage:1";
  private static final String VXPRO_DEVICE_TYPE = "urn:schemas-meldavik-com:device:VxPro:1";
  private static final String VXCORE_DEVICE_TYPE = "urn:schemas-meldavik-com:device:VxCore:1";
  private static final String VXANALYTIC_DEVICE_TYPE = "urn:schemas-meldavik-com:device:VxAnalytic:1";
  private static final String UNKNOWN_DEVICE_TYPE = "urn:schemas-meldavik-com:device:UnknownVxDevice:1";

  private SsdpService ssdpService;

  private String udn;
  private ProductInformation product;
  private String deviceType;
  private String modelName;

  @Inject
  public void bindSsdpService(SsdpService ssdpService) {
    this.ssdpService = ssdpService;
  }

  @Inject
  public void bindProductInformation(ProductInformation product) {
    this.product = product;
  }

  @Activate
  public void start() throws DataStoreException {
    LOG.info("Starting DDF handler");
    this.udn = product.getDeviceId();
    this.modelName = product.getModelName();

    // Any product type without its own case falls to the default and is advertised with the
    // unknown-device URN rather than failing activation.
    switch (product.getProductType()) {
      case VXPRO: {
        deviceType = VXPRO_DEVICE_TYPE;
        break;
      }
      case VXCORE: {
        deviceType = VXCORE_DEVICE_TYPE;
        break;
      }
      case VXS: {
        deviceType = VXS_DEVICE_TYPE;
        break;
      }
      case VXANALYTICS: {
        deviceType = VXANALYTIC_DEVICE_TYPE;
        break;
      }
      default: {
        deviceType = UNKNOWN_DEVICE_TYPE;
      }
    }

    // PATH is also the key that stop() passes to unregisterDevice, so registration and removal
    // must keep using the same value or the device would stay registered after deactivation.
    this.ssdpService.registerDevice(deviceType, PATH, udn);
  }

  @Deactivate
  public void stop() {
    this.ssdpService.unregisterDevice(PATH);
  }

  /**
   * Get the device description of this server
   * @return root device describing this server
   */
  @GET
  @Produces(value = MediaType.TEXT_XML)
  public DdfRootDevice getDdf() {
    // The nested device and service lists are always empty, so the description names only this
    // root device. The friendly name is read from the product on each request, while the udn, type
    // and model name stay as start() fixed them.
    return new DdfRootDevice(DdfDevice.builder()
            .udn(udn)
            .deviceList(ImmutableList.of())
            .deviceType(deviceType)
            .friendlyName(product.getName())
            .modelName(modelName)
            .serviceList(ImmutableList.of())
            .build());
  }
}
