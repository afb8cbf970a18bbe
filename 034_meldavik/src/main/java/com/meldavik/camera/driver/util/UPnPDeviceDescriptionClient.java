/*
 * Downloads a UPnP device description from a location URI through a given JAX-RS client and
 * unmarshals it into DdfRootDevice. Connect and read timeouts are applied per request only when a
 * timeout constructor set them; otherwise the client's own settings apply. Failures are converted
 * by ResponseUtil into driver exceptions, and close does nothing, so the client stays open.
 */
package com.meldavik.camera.driver.util;

import com.meldavik.camera.driver.util.http.ResponseUtil;
import com.meldavik.vms.discovery.ssdp.DdfRootDevice;

import java.net.URI;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;

import org.glassfish.jersey.client.ClientProperties;

/**
 * A light-weight implementation of UPnP client to extract device description.
 *
 */
public class UPnPDeviceDescriptionClient implements AutoCloseable {
    private Client client;
    private Integer connectTimeoutMillis = null;
    private Integer readTimeoutMillis = null;

    public UPnPDeviceDescriptionClient(Client client) {
        this.client = client;
    }

    public UPnPDeviceDescriptionClient(Client client, long timeout, TimeUnit unit) {
        this(client, timeout, unit, timeout, unit);
    }

    public UPnPDeviceDescriptionClient(Client client, long connTimeout, TimeUnit connUnit, long readTimeout,
            TimeUnit readUnit) {
        this.client = client;
        // Converted to milliseconds and narrowed to int for the Jersey timeout properties, e.g. 5
        // seconds becomes 5000.
        this.connectTimeoutMillis = (int) connUnit.toMillis(connTimeout);
        this.readTimeoutMillis = (int) readUnit.toMillis(readTimeout);
    }

    /**
     * Downloads the device description from the given location.
     *
     * @param locationUri location of the device description
     * @return the device description
     * @throws DriverException if the description cannot be downloaded
     */
    public DdfRootDevice getDeviceDescription(URI locationUri) {
        // A null URI fails here with NullPointerException, outside the try, so it is not
        // converted.
        Objects.requireNonNull(locationUri);

        try {
            Invocation.Builder invocationBuilder = client.target(locationUri).request();

            if (connectTimeoutMillis != null) {
                invocationBuilder.property(ClientProperties.CONNECT_TIMEOUT, connectTimeoutMillis);
            }

            if (readTimeoutMillis != null) {
                invocationBuilder.property(ClientProperties.READ_TIMEOUT, readTimeoutMillis);
            }

            return invocationBuilder.get(DdfRootDevice.class);
        } catch (Exception e) {
            // Any failure, including unmarshalling, is rethrown as a DriverException; a 401
            // response becomes UnAuthorizedException.
            throw ResponseUtil.toProperException(e);
        }
    }

    @Override
    public void close() throws Exception {
        // no op
    }

}
