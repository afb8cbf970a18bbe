/*
 * Decides whether a host, a set of endpoint URIs or a discovered device can be handled, and builds
 * the matching driver. start() must run first: it builds the one JAX-RS client used everywhere,
 * wraps it in the Serenity client builder, and loads the generic-URI config. stop() closes that
 * client. Host checks build a per-host Serenity client through createClient and ask a
 * SerenityDevice whether its local device is generic. Non-empty endpoint sets produce a
 * GenericUriDeviceDriver; everything else produces a MediaDeviceDriver.
 */
package com.meldavik.camera.driver.media.device;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DeviceDescription;
import com.meldavik.camera.driver.api.DeviceDriverFactory;
import com.meldavik.camera.driver.api.DeviceTypeEnum;
import com.meldavik.camera.driver.api.DiscoveredDevice;
import com.meldavik.camera.driver.api.DriverDescription;
import com.meldavik.camera.driver.api.DriverEnvironment;
import com.meldavik.camera.driver.api.DriverInitializationData;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;
import com.meldavik.camera.driver.core.BaseDeviceDriver;
import com.meldavik.camera.driver.core.BaseDeviceDriverFactory;
import com.meldavik.camera.driver.core.DriverContext;
import com.meldavik.camera.driver.generic.GenericUriDeviceDriver;
import com.meldavik.camera.driver.generic.GenericUriDriverConfig;
import com.meldavik.camera.driver.http.jpeg.JpegVideoDataSource;
import com.meldavik.camera.driver.media.device.discovery.SerenityMediaDiscoveredDeviceInfo;
import com.meldavik.camera.driver.util.http.HttpClientUtil;
import com.meldavik.vms.configuration.api.ConfigStore;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;
import com.meldavik.vms.serenity.client.jaxrs2.ClientBuilderImpl;
import com.meldavik.vms.util.IdUtil;
import com.meldavik.vms.util.network.Host;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.ws.rs.client.Client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = DeviceDriverFactory.class)
public class MediaDeviceDriverFactory extends BaseDeviceDriverFactory {
  private static final Logger LOG = LoggerFactory.getLogger(MediaDeviceDriverFactory.class);
  
  /**
   * Shared by every Serenity client, JPEG probe and generic driver this factory creates; it is
   * null until start() runs and closed by stop().
   */
  private Client jaxRsClient;

  /**
   * Template builder, created once in start(); createClient derives a per-host builder from it for
   * each probe or driver.
   */
  private SerenityClientBuilder clientBuilder;

  private ConfigStore configStore;
  
  /**
   * Loaded once in start() and handed unchanged to every GenericUriDeviceDriver.
   */
  private GenericUriDriverConfig genericDriverConfig;

  @Inject
  public MediaDeviceDriverFactory(ConfigStore configStore) {
    this.configStore = configStore;
  }
  
  @Activate
  public void start() {
    jaxRsClient = HttpClientUtil.newBuilder()
      .connectionPoolLimits(20, Integer.MAX_VALUE)
      .withCookiesDisabled()
      .withHttpAuthentication()
      .builder()
      .build();

    clientBuilder = new ClientBuilderImpl(jaxRsClient)
      .version("4.7");

    // Falls back to a default-built config when the store holds none under the class name.
    genericDriverConfig = configStore.getConfig(GenericUriDriverConfig.class.getName(), GenericUriDriverConfig.builder().build(), true);
  }
  
  @Deactivate
  public void stop() {
    jaxRsClient.close();
  }
  
  @Override
  @Inject
  public void setDriverEnvironment(DriverEnvironment driverEnvironment) {
    super.setDriverEnvironment(driverEnvironment);
  }
  
  @Override
  public DeviceDriverFactory.DeviceSupportEnum supportsDevice(Host host, DriverInitializationData initializationData) {
    LOG.info("Supports device '{}'?", host);
    
    try {
      // Any failure, including an unreachable host, rejected credentials or a missing devices
      // link, is caught below and turns into NOT_SUPPORTED.
      SerenityDevice device = new SerenityDevice(createClient(host, initializationData.getPort(), initializationData.getCredentials()).build());

      // Counts as supported only when the device's reported type is GENERIC.
      return DeviceSupportEnum.supported(device.isGenericDevice());
    } catch(Exception e) {
      LOG.debug("Device '{}' is not supported, reason={}", host, e.getMessage());
    }

    return DeviceSupportEnum.NOT_SUPPORTED;
  }
  
  @Override
  public DeviceDriverFactory.DeviceSupportEnum supportsDevice(Set<URI> endpoints, DriverInitializationData initializationData) {
    
    return DeviceSupportEnum.supported(endpoints.stream()
        .filter(Objects::nonNull)
        .anyMatch(uri -> {
          if(uri.getScheme().equals("http")) {
            // try-with-resources closes the probe source after isSupported, whether the probe
            // passes or fails.
            try(JpegVideoDataSource src = new JpegVideoDataSource(jaxRsClient, new Host(uri.getHost()), IdUtil.uuidFromValue(uri), uri, initializationData.getCredentials().orElse(null), 10)) {
              return src.isSupported();
            } catch (Exception e) {
              LOG.warn("Unable to test '{}' as jpeg source, reason: {}", uri, e.getMessage());
            }
          }
          
          return uri.getScheme().equals("rtsp");
      }));
  }
  
  @Override
  public DeviceDriverFactory.DeviceSupportEnum supportsDevice(DiscoveredDevice device, DriverInitializationData initializationData) {
    // Only devices from Serenity discovery are probed, by host. The port comes from the
    // initialization data, not from the discovered device.
    if(device instanceof SerenityMediaDiscoveredDeviceInfo) {
      return supportsDevice(device.getHost(), initializationData);
    }
    
    return DeviceSupportEnum.NOT_SUPPORTED;
  }
  
  @Override
  public boolean canCreateDriver(UUID deviceDriverId) {
    // Matches exactly the two driver IDs advertised by getProvidedDriverDescriptions.
    return deviceDriverId.equals(MediaDeviceDriver.ID) || deviceDriverId.equals(GenericUriDeviceDriver.ID);
  }
  
  @Override
  public BaseDeviceDriver getDriver(Host host, DriverInitializationData initializationData, DriverContext context) throws DeviceNotSupportedException {
    // A non-empty endpoint list takes precedence over the host; an absent or empty list falls
    // through to the Serenity driver.
    if(initializationData.getEndpoints().isPresent() && !initializationData.getEndpoints().get().isEmpty()) {
      return new GenericUriDeviceDriver(jaxRsClient, genericDriverConfig, context, initializationData.getEndpoints().get());
    }
    
    try {
      return new MediaDeviceDriver(createClient(host, initializationData.getPort(), initializationData.getCredentials()), context);
    } catch(Exception e) {
      // DeviceNotSupportedException is rethrown as is, so it is not wrapped twice; any other
      // exception is wrapped in one.
      if(e instanceof DeviceNotSupportedException) {
        throw e;
      }

      throw new DeviceNotSupportedException(e);
    }
  }
  
  @Override
  public BaseDeviceDriver getDriver(DiscoveredDevice device, DriverInitializationData initializationData, DriverContext context) throws DeviceNotSupportedException {
    if(device instanceof SerenityMediaDiscoveredDeviceInfo) {
      Host host = device.getHost();
      // Unlike the host overload, this one uses the discovered port, while credentials still come
      // from the initialization data.
      Optional<Integer> port = device.getPort();
      
      return new MediaDeviceDriver(createClient(host, port, initializationData.getCredentials()), context);
    }
    
    throw new DeviceNotSupportedException();
  }
  
  @Override
  public ImmutableList<DriverDescription> getProvidedDriverDescriptions() {
    // Two descriptions, one per ID accepted by canCreateDriver, each claiming any vendor and
    // model.
    return ImmutableList.of(
      DriverDescription.builder()
        .driverId(MediaDeviceDriver.ID)
        .driverVersion(1)
        .name("Third-Party Media Device")
        .supportedDevices(ImmutableList.of(
            new DeviceDescription("any", "any", com.meldavik.camera.driver.api.DeviceTypeEnum.ENCODER)))
        .build(),
      DriverDescription.builder()
        .driverId(GenericUriDeviceDriver.ID)
        .driverVersion(1)
        .name("Virtual Device")
        .supportedDevices(ImmutableList.of(
            new DeviceDescription("any", "any", com.meldavik.camera.driver.api.DeviceTypeEnum.GENERIC)))
        .build());
  }

  /**
   * Synchronized because every call derives its builder from the single shared clientBuilder. The
   * port defaults to 80 when absent, and credentials are set only when present.
   */
  private synchronized SerenityClientBuilder createClient(Host host, Optional<Integer> port, Optional<Credentials> creds) {
    SerenityClientBuilder scb = clientBuilder.target(host.toString(), port.orElse(80), false);
   
    if (creds.isPresent()) {
      scb = scb.credentials(creds.get().getUser(), creds.get().getPassword(), "LOCAL");
    }
    
    return scb;
  }
  
}
