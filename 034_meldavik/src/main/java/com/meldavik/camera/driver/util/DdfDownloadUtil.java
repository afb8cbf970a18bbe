package com.meldavik.camera.driver.util;

import com.meldavik.vms.discovery.ssdp.DdfRootDevice;
import com.meldavik.vms.discovery.ssdp.SSDPDiscoveredDeviceInfo;
import com.meldavik.vms.util.network.NetworkUtil;

import java.net.URI;
import java.util.Optional;

import javax.ws.rs.client.Client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helper for fetching a discovered device's description; the private constructor keeps it
 * from being instantiated.
 */
public class DdfDownloadUtil {

    private static final Logger LOG = LoggerFactory.getLogger(DdfDownloadUtil.class);

    private DdfDownloadUtil() {}

    /**
     * Try download the device UPnP description XML and unmarshal it into a
     * {@link DdfRootDevice} object.
     * 
     * First the location URI of the discovered device is used. If that fails, the download is
     * retried once with the other scheme (HTTP &lt;-&gt; HTTPS) on its default port (80 or 443).
     * On success of the retry, the location of the discovered device is updated.
     * 
     * @param discoveredDevice discovered device whose description should be downloaded
     * @param jaxRsClient client used for the download
     * @return the device description, or empty if it could not be downloaded
     */
    public static Optional<DdfRootDevice> tryGetDiscoveredDeviceDdf(
            SSDPDiscoveredDeviceInfo discoveredDevice, Client jaxRsClient) {

        // Stays null when the first download succeeds with no entity, which is why the return uses
        // ofNullable.
        DdfRootDevice rootDevice = null;
        URI locationUri = discoveredDevice.getLocation();

        if (locationUri == null) {
            LOG.info("Unable to check device support SSDP location uri is null");
            return Optional.empty();
        }

        // Any exception from the first attempt, including HTTP errors and unmarshalling failures,
        // triggers the scheme-swapped retry.
        try {
            // try download description XML using URI in LOCATION
            rootDevice = jaxRsClient.target(locationUri).request().get(DdfRootDevice.class);
            // getPort() returns -1 when the location carries no explicit port.
            LOG.debug("Device at {} listens on port {}", locationUri.getHost(), locationUri.getPort());
        } catch (Exception e) {
            // download description XML failed.
            try {
                // try again download URI using different scheme HTTP <-> HTTPS
                String scheme = locationUri.getScheme().contains("https") ? "http" : "https";
                // use the default port of the new scheme
                int port = scheme.equals("https") ? 443 : 80;
                // make the URI
                URI uri = new URI(
                        String.format("%s://%s:%d%s", scheme, NetworkUtil.getUriSafeHost(discoveredDevice.getHost()),
                                port,
                                locationUri.getPath()));

                LOG.debug("Old locationUri: {} New locationUri: {} for device at {}", locationUri, uri, discoveredDevice.getHost());
                // try again with new uri
                rootDevice = jaxRsClient.target(uri).request().get(DdfRootDevice.class);
                // set it
                discoveredDevice.setLocation(uri);
            } catch (Exception e1) {
                // not possible to download description XML
                LOG.info(
                        "Unable to retrieve /Device.xml from {}, reason: {}",
                        discoveredDevice.getHost(),
                        e1.getMessage());
                // The device location is left unchanged when both attempts fail.
                return Optional.empty();
            }

        }

        // An empty result can also mean the first download returned no body.
        return Optional.ofNullable(rootDevice);
    }
}
