/*
 * Wraps one Serenity client to read a device's REST resources and send it PTZ, preset, pattern and
 * relay commands. Reads follow links step by step: getSystem fetches /system after trying version
 * negotiation. The system's devices link leads to the local Device, the device's link leads to its
 * data sources with video relations embedded, and a data source's link leads to its PTZ
 * controller. A missing required link throws DeviceNotSupportedException, while optional reads
 * return empty on failure. Commands treat HTTP status 400 and above only as warnings. Most also
 * catch exceptions; updatePtzController and setViewObject let them propagate.
 */
package com.meldavik.camera.driver.media.device;

import com.meldavik.camera.driver.api.IOState;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;
import com.meldavik.vms.serenity.EmbedParamBuilder;
import com.meldavik.vms.serenity.SerenityRelationEnum;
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
   * Never null, because the constructor enforces it; every request goes through this client.
   */
  private SerenityClient client;
  
  public SerenityDevice(SerenityClient client) {
    this.client = Objects.requireNonNull(client);
  }

  public SystemRepresentation getSystem() {
    try {
      // Negotiation is tried again on every getSystem call. A failure is only logged at debug
      // level, and the request then uses whatever version the client already has.
      SerenityUtils.negotiateVersion(client);
    } catch(Exception ex) {
      // A failed version negotiation is not fatal; carry on without it.
      LOG.debug("This is probably because ENC does not support versions", ex);
    }

    // A relative path, so the client resolves it against the host it targets.
    URI uri = UriBuilder.fromPath("/system").build();
    
    return client.requestUri(uri).get(SystemRepresentation.class);
  }
  
  public Device getLocalDevice() {
    // Fetches /system again on each call, so one call costs two requests plus a negotiation
    // attempt.
    return getLocalDevice(getSystem());
  }
  
  private Device getLocalDevice(SystemRepresentation system) {
    Optional<URI> devicesUri = system.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DEVICE);
    
    if(!devicesUri.isPresent()) {
      // The factory's host probe catches this, so such a device reports NOT_SUPPORTED.
      throw new DeviceNotSupportedException("Serenity device did not provide devices link relation");
    }
    
    return client.requestUri(devicesUri.get()).get(Device.class);
  }
  
  public boolean isGenericDevice() {
    Device device = getLocalDevice();
    
    // A null device body yields false rather than an exception.
    return device != null && device.getType() == DeviceTypeEnum.GENERIC;
  }
  
  public Optional<RelayOutputs> getRelayOutputs(SystemRepresentation system) {
    // Optional.map turns the lambda's null into an empty Optional. A missing link and a failed
    // fetch therefore both return empty.
    return system.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_RELAY_OUTPUTS).map((uri) -> {
      try {
        return getResource(uri, RelayOutputs.class);
      } catch(Exception e) {
        LOG.warn("Unable to retrieve relay outputs from '{}', reason: {}", uri, e.getMessage());
      }
      
      return null;
    });
  }
  
  public Optional<AlarmInputs> getAlarmInputs(SystemRepresentation system) {
    // Same rule as getRelayOutputs: a missing link or a failed fetch both give an empty result.
    return system.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_ALARM_INPUTS).map((uri) -> {
      try {
        return getResource(uri, AlarmInputs.class);
      } catch(Exception e) {
        LOG.warn("Unable to retrieve alarm inputs from '{}', reason: {}", uri, e.getMessage());
      }
      
      return null;
    });
  }
  
  public DataSources getDataSources(Device device) {
    Optional<URI> datasourcesUri = device.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES);
    
    if(!datasourcesUri.isPresent()) {
      throw new DeviceNotSupportedException(String.format("Unable to retrieve datasources from device '%s'", device.getId()));
    }
    
    // Asks the server to embed the linked video relations, so one request returns the data sources
    // together with their video links.
    String embedParam = new EmbedParamBuilder()
        .embed(SerenityRelationEnum.MELDAVIK_REL_VIDEO_RELS, "linked", true)
        .buildEncoded();
    
    // Appends the encoded embed value as the "embed" query parameter to the device's data-sources
    // link.
    URI uriWithEmbed = UriBuilder.fromUri(datasourcesUri.get())
        .queryParam("embed", embedParam)
        .build();
    
    return client.requestUri(uriWithEmbed).get(DataSources.class);
  }
  
  public Optional<PtzController> getPtzController(DataSource ds) {
    Optional<URI> ptzLink = ds.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_PTZ_CONTROLLER);
    
    try {
      // A null body also gives empty, and any exception is logged and then returns empty. Callers
      // cannot tell a missing link from a failed request.
      return ptzLink.isPresent() ? 
          Optional.ofNullable(client.requestUri(ptzLink.get()).get(PtzController.class)) :
          Optional.empty();
    } catch(Exception e) {
      LOG.warn("Failed to retrieve PTZ controller, reason: {}", e.getMessage());
    }
    
    return Optional.empty();
  }
  
  public void updatePtzController(SerenityPatch patch, URI uri) {
    // try-with-resources closes the response. With no catch here, transport exceptions reach the
    // caller, unlike the preset and relay methods.
    try (SerenityResponse response = client.requestUri(uri).patch(patch)) {
      // Codes of 400 and above, both client and server errors, are logged; anything lower is
      // treated as success and the body is ignored.
      if(response.getResponseCode() >= 400) {
        LOG.warn("Unable to patch PtzController at '{}', reason: {}", uri, response.getResponseData());
      }
    }
  }
  
  public void setViewObject(PtzViewObject vo, URI uri) {
    try (SerenityResponse response = client.requestUri(uri).post(vo)) {
      if(response.getResponseCode() >= 400) {
        LOG.warn("Unable to set PTZ view object at '{}', reason: {}", uri, response.getResponseData());
      }
    }
  }
  
  public void deletePreset(URI uri) {
    try (SerenityResponse response = client.requestUri(uri).delete()) {
      if(response.getResponseCode() >= 400) {
        LOG.warn("Unable delete PTZ preset at '{}', reason: {}", uri, response.getResponseData());
      }
    } catch(Exception e) {
      LOG.warn("Caught exception while deleting preset at '{}', reason: {}", uri, e.getMessage());
    }
  }
  
  public void repositionPreset(URI uri) {
    // The POST carries a placeholder body, so the action is chosen by the URI alone.
    try (SerenityResponse response = client.requestUri(uri).post(SerenityClient.IGNORED_RESOURCE)) {
      if(response.getResponseCode() >= 400) {
        LOG.warn("Unable re-position PTZ preset at '{}', reason: {}", uri, response.getResponseData());
      }
    } catch(Exception e) {
      LOG.warn("Caught exception while re-positioning preset at '{}', reason: {}", uri, e.getMessage());
    }
  }
  
  public void triggerPreset(URI triggerUri) {
    // Sends the placeholder body; the two-argument overload lets the caller send a preset number
    // instead.
    triggerPreset(triggerUri, SerenityClient.IGNORED_RESOURCE);
  }
  
  public void triggerPreset(URI triggerUri, SerenityResource presetNumber) {
    try (SerenityResponse response = client.requestUri(triggerUri).post(presetNumber)) {
      if(response.getResponseCode() >= 400) {
        LOG.warn("Unable trigger PTZ preset at '{}', reason: {}", triggerUri, response.getResponseData());
      }
    } catch(Exception e) {
      LOG.warn("Caught exception while triggering preset at '{}', reason: {}", triggerUri, e.getMessage());
    }
  }
  
  public void triggerPattern(URI triggerUri) {
    try (SerenityResponse response = client.requestUri(triggerUri).post(SerenityClient.IGNORED_RESOURCE)) {
      if(response.getResponseCode() >= 400) {
        LOG.warn("Unable trigger PTZ pattern at '{}', reason: {}", triggerUri, response.getResponseData());
      }
    } catch(Exception e) {
      LOG.warn("Caught exception while triggering pattern at '{}', reason: {}", triggerUri, e.getMessage());
    }
  }
  
  public void haltAllPatterns(URI haltUri) {
    try (SerenityResponse response = client.requestUri(haltUri).post(SerenityClient.IGNORED_RESOURCE)) {
      if(response.getResponseCode() >= 400) {
        LOG.warn("Unable halt PTZ patterns at '{}', reason: {}", haltUri, response.getResponseData());
      }
    } catch(Exception e) {
      LOG.warn("Caught exception while halting pattern at '{}', reason: {}", haltUri, e.getMessage());
    }
  }
  
  public void triggerRelay(URI triggerUri, IOState state) {
    // Builds a patch that changes only the relay state.
    RelayTrigger.Patch patch = RelayTrigger.Patch.builder()
        .state(toRelayStateEnum(state))
        .build();
    
    try (SerenityResponse response = client.requestUri(triggerUri).patch(patch)) {
      if(response.getResponseCode() >= 400) {
        LOG.warn("Unable to trigger relay at '{}', reason: {}", triggerUri, response.getResponseData());
      }
    } catch(Exception e) {
      LOG.warn("Caught exception while triggering relay at '{}', reason: {}", triggerUri, e.getMessage());
    }
  }
  
  /**
   * No error handling here; getRelayOutputs and getAlarmInputs wrap it in their own try blocks.
   */
  public <T extends SerenityResource> T getResource(URI uri, Class<T> clazz) {
    return client.requestUri(uri).get(clazz);
  }
  
  private RelayStateEnum toRelayStateEnum(IOState state) {
    switch(state) {
      case ACTIVE:
        return RelayStateEnum.ACTIVE;
        
      case INACTIVE:
        return RelayStateEnum.INACTIVE;
        
      // Any IOState other than ACTIVE or INACTIVE is sent as UNKNOWN rather than rejected.
      default:
        return RelayStateEnum.UNKNOWN;
    }
  }
  
}
