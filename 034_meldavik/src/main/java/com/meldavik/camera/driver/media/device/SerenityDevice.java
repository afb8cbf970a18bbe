/*
 * Wraps a SerenityClient to read and change resources on a Serenity device by following link
 * relations that start at the /system resource. Callers fetch the system representation, then
 * follow its links to the local device, relay outputs and alarm inputs, and from a device to its
 * data sources and PTZ controller. Read methods return typed resources through the client's GET.
 * Write methods send PATCH, POST or DELETE and only log a warning when the response code is 400 or
 * more. Most write methods also catch and log exceptions, but updatePtzController and
 * setViewObject let them propagate. The client is the only state held.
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

    private SerenityClient client;

    public SerenityDevice(SerenityClient client) {
        // Failing fast here means every later method can use client without a null check.
        this.client = Objects.requireNonNull(client);
    }

    /**
     * Version negotiation is tried before every /system read, and a failure there is logged at
     * debug level and ignored so the GET still runs. Each call to getLocalDevice() or
     * isGenericDevice() repeats both steps.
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

    public Device getLocalDevice() {
        return getLocalDevice(getSystem());
    }

    /**
     * Throws DeviceNotSupportedException when the device link is absent, rather than returning
     * null.
     */
    private Device getLocalDevice(SystemRepresentation system) {
        Optional<URI> devicesUri = system.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DEVICE);
        if (!devicesUri.isPresent()) {
            throw new DeviceNotSupportedException("Serenity device did not provide devices link relation");
        }

        return client.requestUri(devicesUri.get()).get(Device.class);
    }

    /**
     * Does a full system and device fetch on each call. Returns false for a null device or any
     * type other than GENERIC, and exceptions from the fetch propagate.
     */
    public boolean isGenericDevice() {
        Device device = getLocalDevice();
        return device != null && device.getType() == DeviceTypeEnum.GENERIC;
    }

    /**
     * A missing link and a failed fetch both give an empty Optional, because the lambda's null
     * return becomes empty through Optional.map. Only the warning log tells the two cases apart.
     */
    public Optional<RelayOutputs> getRelayOutputs(SystemRepresentation system) {
        return system.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_RELAY_OUTPUTS)
                .map(uri -> {
                    try {
                        return getResource(uri, RelayOutputs.class);
                    } catch (Exception e) {
                        LOG.warn("Unable to retrieve relay outputs from '{}', reason: {}",
                                uri, e.getMessage());
                        return null;
                    }
                });
    }

    /**
     * Same handling as getRelayOutputs: a missing link or a failed fetch both end as an empty
     * Optional.
     */
    public Optional<AlarmInputs> getAlarmInputs(SystemRepresentation system) {
        return system.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_ALARM_INPUTS)
                .map(uri -> {
                            try {
                                return getResource(uri, AlarmInputs.class);
                            } catch (Exception e) {
                                LOG.warn("Unable to retrieve alarm inputs from '{}', reason: {}",
                                        uri, e.getMessage());
                                return null;
                            }
                        }
                );
    }

    /**
     * Unlike the relay and alarm lookups, a missing data sources link throws instead of returning
     * empty.
     */
    public DataSources getDataSources(Device device) {
        Optional<URI> datasourcesUri = device.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES);
        if (!datasourcesUri.isPresent()) {
            throw new DeviceNotSupportedException(String
                    .format("Unable to retrieve datasources from device '%s'", device.getId()));
        }
        // Builds an encoded embed value for the video relations with the linked flag set to true,
        // so one request returns the data sources together with those embedded relations.
        String embedParam = new EmbedParamBuilder()
                .embed(SerenityRelationEnum.MELDAVIK_REL_VIDEO_RELS, "linked", true)
                .buildEncoded();

        URI uriWithEmbed = UriBuilder.fromUri(datasourcesUri.get())
                .queryParam("embed", embedParam)
                .build();
        return client.requestUri(uriWithEmbed).get(DataSources.class);
    }

    /**
     * Returns empty in three cases: no PTZ controller link, a null GET result, or an exception,
     * which is only logged.
     */
    public Optional<PtzController> getPtzController(DataSource ds) {
        Optional<URI> ptzLink = ds.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_PTZ_CONTROLLER);
        try {
            return ptzLink.isPresent() ? Optional.ofNullable(client.requestUri(ptzLink.get()).get(PtzController.class)) : Optional.empty();
        } catch (Exception e) {
            LOG.warn("Failed to retrieve PTZ controller, reason: {}", e.getMessage());
        }
        return Optional.empty();
    }

    /**
     * try-with-resources closes the response. A status of 400 or more is only logged, and
     * exceptions from the request are not caught here.
     */
    public void updatePtzController(SerenityPatch patch, URI uri) {
        try (SerenityResponse response = client.requestUri(uri).patch(patch)) {
            if (response.getResponseCode() >= 400) {
                LOG.warn("Unable to patch PtzController at '{}', reason: {}", uri, response.getResponseData());
            }
        }
    }

    /**
     * Error handling matches updatePtzController: HTTP failures are logged and exceptions
     * propagate.
     */
    public void setViewObject(PtzViewObject vo, URI uri) {
        try(SerenityResponse response = client.requestUri(uri).post(vo)) {
            if (response.getResponseCode() >= 400) {
                LOG.warn("Unable to set PTZ view object at '{}', reason: {}", uri, response.getResponseData());
            }
        }
    }

    /**
     * Failures never reach the caller: both error statuses and thrown exceptions end in a warning
     * log.
     */
    public void deletePreset(URI uri) {
        try(SerenityResponse response = client.requestUri(uri).delete()) {
            if (response.getResponseCode() >= 400) {
                LOG.warn("Unable delete PTZ preset at '{}', reason: {}", uri, response.getResponseData());
            }
        } catch (Exception e) {
            LOG.warn("Caught exception while deleting preset at '{}', reason: {}", uri,
                    e.getMessage());
        }
    }

    /**
     * Posts SerenityClient.IGNORED_RESOURCE as the body to the preset's reposition URI.
     */
    public void repositionPreset(URI uri) {
        try(SerenityResponse response = client.requestUri(uri).post(SerenityClient.IGNORED_RESOURCE)) {
            if (response.getResponseCode() >= 400) {
                LOG.warn("Unable re-position PTZ preset at '{}', reason: {}", uri, response.getResponseData());
            }
        } catch (Exception e) {
            LOG.warn("Caught exception while re-positioning preset at '{}', reason: {}", uri,
                    e.getMessage());
        }
    }

    /**
     * The one-argument form posts IGNORED_RESOURCE. The two-argument form is what the PTZ
     * controller uses to post a ResourceInteger index to the shared trigger-by-index link.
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
            LOG.warn("Caught exception while triggering preset at '{}', reason: {}", triggerUri,
                    e.getMessage());
        }
    }

    public void triggerPattern(URI triggerUri) {
        try(SerenityResponse response = client.requestUri(triggerUri).post(SerenityClient.IGNORED_RESOURCE)) {
            if (response.getResponseCode() >= 400) {
                LOG.warn("Unable trigger PTZ pattern at '{}', reason: {}", triggerUri, response.getResponseData());
            }
        } catch (Exception e) {
            LOG.warn("Caught exception while triggering pattern at '{}', reason: {}", triggerUri,
                    e.getMessage());
        }
    }

    /**
     * A single POST to the halt link. The controller falls back to zero velocities when no halt
     * link exists.
     */
    public void haltAllPatterns(URI haltUri) {
        try (SerenityResponse response = client.requestUri(haltUri).post(SerenityClient.IGNORED_RESOURCE)) {
            if (response.getResponseCode() >= 400) {
                LOG.warn("Unable halt PTZ patterns at '{}', reason: {}", haltUri, response.getResponseData());
            }
        } catch (Exception e) {
            LOG.warn("Caught exception while halting pattern at '{}', reason: {}", haltUri,
                    e.getMessage());
        }
    }

    /**
     * Maps the driver IOState to a relay state and patches the relay's trigger URI. Both failure
     * kinds are only logged.
     */
    public void triggerRelay(URI triggerUri, IOState state) {
        RelayTrigger.Patch patch = RelayTrigger.Patch.builder()
                .state(toRelayStateEnum(state))
                .build();
        try (SerenityResponse response = client.requestUri(triggerUri).patch(patch)) {
            if (response.getResponseCode() >= 400) {
                LOG.warn("Unable to trigger relay at '{}', reason: {}", triggerUri, response.getResponseData());
            }
        } catch (Exception e) {
            LOG.warn("Caught exception while triggering relay at '{}', reason: {}", triggerUri,
                    e.getMessage());
        }
    }

    /**
     * Typed GET with no error handling. The relay, alarm and preset lookups depend on its
     * exceptions reaching their own catch blocks.
     */
    public <T extends SerenityResource> T getResource(URI uri, Class<T> clazz) {
        return client.requestUri(uri).get(clazz);
    }

    /**
     * ACTIVE and INACTIVE map directly, and every other IOState maps to UNKNOWN. A null state
     * throws NullPointerException at the switch.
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
