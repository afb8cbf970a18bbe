/*
 * Reads a Serenity device's resources over a SerenityClient by following link relations, and sends
 * it PTZ and relay commands. Reads start at getSystem, which fetches the fixed /system path; its
 * links lead to the device, relay outputs and alarm inputs, the device's link leads to data
 * sources, and a data source's link leads to its PTZ controller. Command methods take a URI from
 * the caller, send a patch, post or delete, close the response, and log any status of 400 or above
 * instead of throwing. The client is the only state, and it is set once in the constructor.
 */
package com.meldavik.camera.driver.media.device;

import com.meldavik.camera.driver.api.IOState;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;
import com.meldavik.vms.serenity.EmbedParamBuilder;
import com.meldavik.vms.serenity.client.api.SerenityClient;
import com.meldavik.vms.serenity.client.api.SerenityResponse;
import com.meldavik.vms.serenity.client.api.SerenityUtils;
import com.meldavik.vms.serenity.types.AlarmInputs;
import com.meldavik.vms.serenity.types.DataSource;
import com.meldavik.vms.serenity.types.DataSources;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.PtzController;
import com.meldavik.vms.serenity.types.PtzViewObject;
import com.meldavik.vms.serenity.types.RelayOutputs;
import com.meldavik.vms.serenity.types.RelayStateEnum;
import com.meldavik.vms.serenity.types.RelayTrigger;
import com.meldavik.vms.serenity.types.SerenityPatch;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.serenity.types.SystemRepresentation;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerenityDevice {

  private static final Logger LOG = LoggerFactory.getLogger(SerenityDevice.class);

  /**
   * Every request goes through this client; the constructor rejects null, so later methods never
   * check it.
   */
  private SerenityClient client;

  public SerenityDevice(SerenityClient client) {
    this.client = Objects.requireNonNull(client);
  }

  /**
   * Version negotiation is attempted first, but any exception from it is only logged at debug
   * level, so a device that cannot negotiate still gets the /system request.
   */
  public SystemRepresentation getSystem() {
    try {
      SerenityUtils.negotiateVersion(client);
    } catch (Exception ex) {
      LOG.debug("This is probably because ENC does not support versions", ex);
    }
    URI uri = UriBuilder.fromPath("/system").build();
    return client.requestUri(uri).get(SystemRepresentation.class);
  }

  /**
   * Each call fetches /system again, including its negotiation, so callers that need several links
   * should call getSystem once and pass the result to the overloads.
   */
  public Device getLocalDevice() {
    return getLocalDevice(getSystem());
  }

  /**
   * A missing device link is treated as an unsupported device and throws, unlike the relay and
   * alarm lookups, which return empty.
   */
  private Device getLocalDevice(SystemRepresentation system) {
    Optional<URI> devicesUri = system.getLinkUri(SystemRepresentation.Rel.DEVICE);
    if (!devicesUri.isPresent()) {
      throw new DeviceNotSupportedException("Serenity device did not provide devices link relation");
    }

    return client.requestUri(devicesUri.get()).get(Device.class);
  }

  /**
   * Costs a version negotiation plus two GETs, one for /system and one for the device. A null
   * device counts as not generic.
   */
  public boolean isGenericDevice() {
    Device device = getLocalDevice();
    return device != null && device.getType() == DeviceTypeEnum.GENERIC;
  }

  /**
   * Returns empty both when the link is absent and when the fetch fails: Optional.map turns the
   * null returned from the catch into an empty Optional. A caller therefore cannot tell a missing
   * link from a failed request.
   */
  public Optional<RelayOutputs> getRelayOutputs(SystemRepresentation system) {
    return system.getLinkUri(SystemRepresentation.Rel.RELAY_OUTPUTS).map(uri -> {
      try {
        return getResource(uri, RelayOutputs.class);
      } catch (Exception e) {
        LOG.warn("Unable to retrieve relay outputs from '{}', reason: {}", uri, e.getMessage());
        return null;
      }
    });
  }

  /**
   * Same empty-on-failure contract as getRelayOutputs, for the alarm inputs link.
   */
  public Optional<AlarmInputs> getAlarmInputs(SystemRepresentation system) {
    return system.getLinkUri(SystemRepresentation.Rel.ALARM_INPUTS).map(uri -> {
      try {
        return getResource(uri, AlarmInputs.class);
      } catch (Exception e) {
        LOG.warn("Unable to retrieve alarm inputs from '{}', reason: {}", uri, e.getMessage());
        return null;
      }
    });
  }
  
  public DataSources getDataSources(Device device) {
    Optional<URI> datasourcesUri = device.getLinkUri(Device.Rel.DATA_SOURCES);
    if (!datasourcesUri.isPresent()) {
      throw new DeviceNotSupportedException(String.format("Unable to retrieve datasources from device '%s'", device.getId()));
    }

    // Builds the embed value from DataSource.Rel.VIDEO_RELS with the name "linked" and the flag
    // true. It is then added as an "embed" query parameter, so a datasources link /ds becomes
    // /ds?embed=<built value> and the related video resources arrive in the same response.
    String embedParam = new EmbedParamBuilder().embed(DataSource.Rel.VIDEO_RELS, "linked", true).build();
    URI uriWithEmbed = UriBuilder.fromUri(datasourcesUri.get()).queryParam("embed", embedParam).build();

    return client.requestUri(uriWithEmbed).get(DataSources.class);
  }

  public Optional<PtzController> getPtzController(DataSource ds) {
    Optional<URI> ptzLink = ds.getLinkUri(DataSource.Rel.PTZ_CONTROLLER);
    try {
      // An absent link, a null body and any exception all yield empty. The exception is logged as
      // a warning and does not reach the caller.
      return ptzLink.isPresent() ? Optional.ofNullable(client.requestUri(ptzLink.get()).get(PtzController.class)) : Optional.empty();
    } catch (Exception e) {
      LOG.warn("Failed to retrieve PTZ controller, reason: {}", e.getMessage());
      return Optional.empty();
    }
  }

  /**
   * Only the response code is checked. An exception from the request itself is not caught here,
   * unlike in the preset, pattern and relay methods.
   */
  public void updatePtzController(SerenityPatch patch, URI uri) {
    try (SerenityResponse response = client.requestUri(uri).patch(patch)) {
      if (response.getResponseCode() >= 400) {
        LOG.warn("Unable to patch PtzController at '{}', reason: {}", uri, response.getResponseData());
      }
    }
  }

  /**
   * Also lets request exceptions propagate. Only a returned status of 400 or above is logged.
   */
  public void setViewObject(PtzViewObject vo, URI uri) {
    try (SerenityResponse response = client.requestUri(uri).post(vo)) {
      if (response.getResponseCode() >= 400) {
        LOG.warn("Unable to set PTZ view object at '{}', reason: {}", uri, response.getResponseData());
      }
    }
  }

  public void deletePreset(URI uri) {
    try (SerenityResponse response = client.requestUri(uri).delete()) {
      if (response.getResponseCode() >= 400) {
        LOG.warn("Unable delete PTZ preset at '{}', reason: {}", uri, response.getResponseData());
      }
    } catch (Exception e) {
      LOG.warn("Caught exception while deleting preset at '{}', reason: {}", uri, e.getMessage());
    }
  }

  public void repositionPreset(URI uri) {
    // Posts the client's IGNORED_RESOURCE as an empty placeholder body. As with deletePreset, both
    // HTTP errors and exceptions end in a log line, so the caller never learns of a failure.
    try (SerenityResponse response = client.requestUri(uri).post(SerenityClient.IGNORED_RESOURCE)) {
      if (response.getResponseCode() >= 400) {
        LOG.warn("Unable re-position PTZ preset at '{}', reason: {}", uri, response.getResponseData());
      }
    } catch (Exception e) {
      LOG.warn("Caught exception while re-positioning preset at '{}', reason: {}", uri, e.getMessage());
    }
  }

  /**
   * Convenience overload for trigger links that need no body. It posts IGNORED_RESOURCE through
   * the two-argument form.
   */
  public void triggerPreset(URI triggerUri) {
    triggerPreset(triggerUri, SerenityClient.IGNORED_RESOURCE);
  }

  public void triggerPreset(URI triggerUri, SerenityResource presetNumber) {
    try (SerenityResponse response = client.requestUri(triggerUri).post(presetNumber)) {
      if (response.getResponseCode() >= 400) {
        LOG.warn("Unable trigger PTZ preset at '{}', reason: {}", triggerUri, response.getResponseData());
      }
    } catch (Exception e) {
      LOG.warn("Caught exception while triggering preset at '{}', reason: {}", triggerUri, e.getMessage());
    }
  }

  public void triggerPattern(URI triggerUri) {
    try (SerenityResponse response = client.requestUri(triggerUri).post(SerenityClient.IGNORED_RESOURCE)) {
      if (response.getResponseCode() >= 400) {
        LOG.warn("Unable trigger PTZ pattern at '{}', reason: {}", triggerUri, response.getResponseData());
      }
    } catch (Exception e) {
      LOG.warn("Caught exception while triggering pattern at '{}', reason: {}", triggerUri, e.getMessage());
    }
  }

  public void haltAllPatterns(URI haltUri) {
    try (SerenityResponse response = client.requestUri(haltUri).post(SerenityClient.IGNORED_RESOURCE)) {
      if (response.getResponseCode() >= 400) {
        LOG.warn("Unable halt PTZ patterns at '{}', reason: {}", haltUri, response.getResponseData());
      }
    } catch (Exception e) {
      LOG.warn("Caught exception while halting pattern at '{}', reason: {}", haltUri, e.getMessage());
    }
  }

  public void triggerRelay(URI triggerUri, IOState state) {
    // The state is mapped and the patch is built before the try, so anything thrown here
    // propagates rather than being logged.
    RelayTrigger.Patch patch = RelayTrigger.Patch.builder().state(toRelayStateEnum(state)).build();
    try (SerenityResponse response = client.requestUri(triggerUri).patch(patch)) {
      if (response.getResponseCode() >= 400) {
        LOG.warn("Unable to trigger relay at '{}', reason: {}", triggerUri, response.getResponseData());
      }
    } catch (Exception e) {
      LOG.warn("Caught exception while triggering relay at '{}', reason: {}", triggerUri, e.getMessage());
    }
  }

  /**
   * Generic GET used by the relay and alarm lookups. Unlike them, it does not catch exceptions.
   */
  public <T extends SerenityResource> T getResource(URI uri, Class<T> clazz) {
    return client.requestUri(uri).get(clazz);
  }

  /**
   * ACTIVE and INACTIVE map directly, and any other IOState constant falls to UNKNOWN. Per the
   * Java switch rules, a null state throws NullPointerException.
   */
  private RelayStateEnum toRelayStateEnum(IOState state) {
    switch (state) {
      case ACTIVE:
        return RelayStateEnum.ACTIVE;
      case INACTIVE:
        return RelayStateEnum.INACTIVE;
      default:
        return RelayStateEnum.UNKNOWN;
    }
  }

}
