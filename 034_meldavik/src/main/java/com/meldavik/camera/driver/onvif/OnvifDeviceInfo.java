/*
 * Builds a snapshot of an ONVIF device's identity by sending two SOAP requests through a
 * caller-supplied OnvifService: device information first, then network interfaces. The instance is
 * filled only inside get, so callers never receive a half-filled object. Its id is a name-based
 * UUID derived from the MAC address or the serial number, so the same device gives the same id on
 * every call. A failure in either request is rewrapped through ExceptionUtil with one fixed
 * message.
 */
package com.meldavik.camera.driver.onvif;

import com.meldavik.camera.onvif.soap.ExceptionUtil;
import com.meldavik.camera.onvif.soap.OnvifService;

import java.util.Objects;
import java.util.UUID;

import org.onvif.ver10.device.wsdl.GetDeviceInformation;
import org.onvif.ver10.device.wsdl.GetDeviceInformationResponse;
import org.onvif.ver10.device.wsdl.GetNetworkInterfaces;
import org.onvif.ver10.device.wsdl.GetNetworkInterfacesResponse;
import org.onvif.ver10.schema.NetworkInterface;

public class OnvifDeviceInfo
{
    /**
     * Neither request carries parameters, so one shared instance of each serves every call.
     */
    private static final GetDeviceInformation GET_DEVICE_INFO = new GetDeviceInformation();
    private static final GetNetworkInterfaces GET_NETWORK_INFO = new GetNetworkInterfaces();

    private String id;
    private String macAddress;
    private String hardwareId;
    private String modelNumber;
    private String serialNumber;
    private String manufacturer;
    private String firmwareVersion;

    private OnvifDeviceInfo()
    {
    }

    public static OnvifDeviceInfo get(OnvifService deviceService)
    {
        Objects.requireNonNull(deviceService);

        try
        {
            GetDeviceInformationResponse deviceInformation = deviceService
                    .invoker(GET_DEVICE_INFO, GetDeviceInformationResponse.class).invoke();

            OnvifDeviceInfo info = new OnvifDeviceInfo();
            info.manufacturer = deviceInformation.getManufacturer();
            info.modelNumber = deviceInformation.getModel();
            info.firmwareVersion = deviceInformation.getFirmwareVersion();
            info.hardwareId = deviceInformation.getHardwareId();
            info.serialNumber = deviceInformation.getSerialNumber();

            GetNetworkInterfacesResponse nicResponse = deviceService
                    .invoker(GET_NETWORK_INFO, GetNetworkInterfacesResponse.class)
                    .invoke();

            info.macAddress = getMacAddress(nicResponse);

            // The seed is the MAC address when it is non-null, otherwise the serial number.
            String seed = info.macAddress != null ? info.macAddress : info.serialNumber;
            // nameUUIDFromBytes hashes the bytes into a version 3 UUID, so equal seeds always
            // yield equal ids.
            info.id = UUID.nameUUIDFromBytes(seed.getBytes()).toString();

            return info;
        }
        catch (Exception e)
        {
            throw ExceptionUtil.toProperException("Unable to retrieve device info", e);
        }
    }

    /**
     * Sends its own device-information request for just the firmware version; unlike get,
     * exceptions from the call are not rewrapped.
     */
    public static String getCurrentFirmwareVersion(OnvifService deviceService)
    {
        GetDeviceInformationResponse deviceInformation = deviceService
                .invoker(GET_DEVICE_INFO, GetDeviceInformationResponse.class).invoke();

        return deviceInformation.getFirmwareVersion();
    }

    public String getId()
    {
        return id;
    }

    public String getMacAddress()
    {
        return macAddress;
    }

    public String getHardwareId()
    {
        return hardwareId;
    }

    public String getModelNumber()
    {
        return modelNumber;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public String getManufacturer()
    {
        return manufacturer;
    }

    public String getFirmwareVersion()
    {
        return firmwareVersion;
    }

    /**
     * Takes the first interface, in response order, that is enabled and has info; if none
     * qualifies, the result is the literal "unknown".
     */
    private static String getMacAddress(GetNetworkInterfacesResponse nicResponse)
    {
        for (NetworkInterface iface : nicResponse.getNetworkInterfaces())
        {
            if (iface.isEnabled() && iface.getInfo() != null)
            {
                return iface.getInfo().getHwAddress();
            }
        }

        return "unknown";
    }

}
