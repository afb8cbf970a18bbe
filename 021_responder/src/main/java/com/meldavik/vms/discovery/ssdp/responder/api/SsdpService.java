package com.meldavik.vms.discovery.ssdp.responder.api;

/**
 * Registration API of the SSDP search responder. A service that wants to be found by UPnP
 * clients registers its device type, the HTTP path its device description XML is served at and
 * its UDN; the responder then answers M-SEARCH requests for that type (and for
 * upnp:rootdevice) with a LOCATION pointing at that path.
 */
public interface SsdpService {

    /**
     * Registers a device, keyed by its description path.
     *
     * @param deviceType the UPnP device type (ST) to answer for
     * @param ddfPath    the HTTP path of the device description
     * @param udn        the unique device name
     */
    void registerDevice(String deviceType, String ddfPath, String udn);

    /**
     * Registers a device that is only answered for from the interface holding the given address,
     * keyed by that address followed by the device type.
     *
     * @param ipAddr     the local address the device lives on
     * @param deviceType the UPnP device type (ST) to answer for
     * @param ddfPath    the HTTP path of the device description
     * @param udn        the unique device name
     */
    void registerDevice(String ipAddr, String deviceType, String ddfPath, String udn);

    /**
     * Removes a registration by the key it was registered under.
     *
     * @param ddfLocation the registration key
     */
    void unregisterDevice(String ddfLocation);
}
