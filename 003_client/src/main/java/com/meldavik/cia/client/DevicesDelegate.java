/*
 * Wraps CORE's internal device REST resources for the client and sends every call through the
 * shared CiaClient. Lookups use GET, either on "/internal/devices/{id}/v1" or on the collection
 * "/internal/devices/v1" with ip, type and system_id query parameters. Registration POSTs a new
 * device, checks for 201 Created, then GETs the resource named in the Location header to learn the
 * id that was assigned. Device information updates use PATCH and report success as a boolean
 * instead of throwing.
 */
package com.meldavik.cia.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.meldavik.vms.common.datamodel.serenity.DeviceTypeEnum;
import com.meldavik.vms.common.internalApi.datamodel.InternalDevicePatchV1;
import com.meldavik.vms.common.internalApi.datamodel.InternalDeviceV1;
import com.meldavik.vms.common.internalApi.datamodel.InternalNewDeviceV1;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.uri.UriTemplate;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Devices Delegate
 */
public class DevicesDelegate {

    private static final Logger LOG = LoggerFactory.getLogger(DevicesDelegate.class);

    private final CiaClient gateway;
    private final TypeReference< ImmutableList< InternalDeviceV1 > > internalDeviceListType;

    DevicesDelegate(CiaClient gateway) {
        this.gateway = gateway;

        // An anonymous subclass keeps the full generic type ImmutableList<InternalDeviceV1> for
        // Jackson. It is built once and reused by every list query.
        internalDeviceListType = new TypeReference< ImmutableList< InternalDeviceV1 > >() {};
    }

    /**
     * @param deviceId
     *
     * @return
     */
    public Optional< InternalDeviceV1 > getDevice(String deviceId) {
        UriTemplate template = new UriTemplate("/{device_id}/v1");
        // With deviceId "d42" the path is "/internal/devices/d42/v1".
        String uriPath = "/internal/devices" + template.createURI(deviceId);
        return gateway.get(uriPath, Collections.emptyMap(), new TypeReference< InternalDeviceV1 >() {});

    }

    /**
     * Registers a device on CIA.
     *
     * @param deviceIp The device's ip.
     * @param deviceType The device's type.
     * @param deviceName The device's name
     * @param deviceVersion
     *
     * @return The device id that CIA assigned to the device.
     */
    public String registerDevice(String deviceIp, DeviceTypeEnum deviceType, Optional<String> deviceName, String deviceVersion, boolean isMeldavikHardware) {
        LOG.info("Registering device {} ({}) type {} @ version {}. Meldavik hardware [{}].",
                 deviceIp, deviceName.or(""), deviceType, deviceVersion, isMeldavikHardware);

        InternalNewDeviceV1 newDevice = new InternalNewDeviceV1(deviceIp, deviceName.orNull(), deviceType, isMeldavikHardware, deviceVersion);
        String uriPath = "/internal/devices/v1";
        ClientResponse response = gateway.post(uriPath, newDevice);
        Response.StatusType responseStatus = response.getStatusInfo();

        // Only 201 Created counts as success. Any other status, including 200, raises
        // CiaClientException carrying the code and reason phrase.
        if (responseStatus.getStatusCode() != ClientResponse.Status.CREATED.getStatusCode()) {
            String errorMessage = String.format("Failed to register device. Error code from CORE was [%d (%s)].",
                                                responseStatus.getStatusCode(), responseStatus.getReasonPhrase());
            throw new CiaClientException(errorMessage);
        }

        // Only the path of the Location URI is passed to the gateway, so the follow-up GET goes
        // through the same CiaClient as the POST.
        final URI location = URI.create(response.getHeaders().getFirst("Location"));
        Optional<InternalDeviceV1> deviceOpt = gateway.get(location.getPath(), Collections.emptyMap(), new TypeReference< InternalDeviceV1 >() {});
        LOG.debug("Got device response {} from loc {}", deviceOpt.get(), location);
        // Guava's Optional.get throws IllegalStateException if the follow-up GET returned nothing.
        return deviceOpt.get().getId();
    }

    public Optional<String> getDeviceIdFromIpAndType(String deviceIp, DeviceTypeEnum deviceType)
    {
        Optional<ImmutableList<InternalDeviceV1>> deviceListOpt = getDevices(deviceIp, deviceType);
        if (deviceListOpt.isPresent()) {
            if (!deviceListOpt.get().isEmpty()) {
                LOG.debug("Got devices {} of type {} and ip {}", deviceListOpt.get(), deviceType, deviceIp);
                // When CORE returns several devices for the same IP and type, the first one's id
                // is used. An absent response and an empty list both give absent.
                return Optional.of(deviceListOpt.get().get(0).getId());
            }
            else {
                return Optional.absent();
            }
        }
        return Optional.absent();
    }

    public Optional<ImmutableList<InternalDeviceV1> > getDevices(String deviceIp, DeviceTypeEnum deviceType)
    {
        Preconditions.checkNotNull(deviceIp);
        Preconditions.checkNotNull(deviceType);
        Map<String,String> queryParams = new HashMap<>();
        queryParams.put("ip", deviceIp);
        queryParams.put("type", deviceType.toString());
        return getDevices(queryParams);
    }

    public Optional<ImmutableList<InternalDeviceV1> > getDevices(String deviceIp)
    {
        Map<String,String> queryParams = new HashMap<>();
        queryParams.put("ip", deviceIp);
        return getDevices(queryParams);
    }

    public Optional<ImmutableList<InternalDeviceV1> > getDevices(DeviceTypeEnum deviceType)
    {
        Map<String,String> queryParams = new HashMap<>();
        queryParams.put("type", deviceType.toString());
        return getDevices(queryParams);
    }

    private Optional<ImmutableList<InternalDeviceV1> > getDevices(Map<String,String> queryParams)
    {
        Preconditions.checkNotNull(queryParams);

        // Every list query is limited to system_id "localSite". The caller's map is changed in
        // place, and each public overload passes a new HashMap.
        queryParams.put("system_id", "localSite");

        String uriPath = "/internal/devices/v1";
        Optional<ImmutableList<InternalDeviceV1> > deviceListOpt =
                gateway.get(uriPath, queryParams, internalDeviceListType);
        return deviceListOpt;
    }

    public boolean updateDeviceInformation(String deviceId, String swVersion, boolean isMeldavikHardware)
    {
        UriTemplate template = new UriTemplate("/{device_id}/v1");
        String uriPath = "/internal/devices" + template.createURI(deviceId);
        InternalDevicePatchV1 devicePatch = new InternalDevicePatchV1(isMeldavikHardware,swVersion);

        try {
            ClientResponse resp = gateway.patch(uriPath, devicePatch);
            // Only 204 No Content counts as success, so any other status returns false.
            return resp.getStatus() == ClientResponse.Status.NO_CONTENT.getStatusCode();
        } catch (CiaClientException ex) {
            LOG.error("Unable to patch device version", ex);
            return false;
        }
    }
}
