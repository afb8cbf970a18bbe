/*
 * Fetches a UPnP device description over HTTP with a JAX-RS client and reads it into a
 * DdfRootDevice, optionally setting per-request connect and read timeouts. The constructors fix
 * the timeouts, and getDeviceDescription checks the URI, builds the request and turns any failure
 * into ResponseUtil's exception.
 */
package com.meldavik.camera.driver.util;

import com.meldavik.camera.driver.util.http.ResponseUtil;
import com.meldavik.soap.ssdp.DdfRootDevice;
import com.meldavik.vms.util.network.NetworkUtil;

import java.net.URI;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;

public class UPnPDeviceDescriptionClient implements AutoCloseable {

    private Client client;
    /**
     * Null means the timeout property is left off the request, so whatever the client itself is
     * configured with applies.
     */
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
        // Each duration is converted to milliseconds and cast to int, e.g. 2 SECONDS gives 2000.
        connectTimeoutMillis = (int) connUnit.toMillis(connTimeout);
        readTimeoutMillis = (int) readUnit.toMillis(readTimeout);
    }

    /**
     * Gets device description from a specified URI.
     *
     * @param locationUri contains the (not nullable) URI to retrieve description from
     * @return a {@link DdfRootDevice} instance
     *
     * @throws RuntimeException on any error
     * @throws NullPointerException if locationUri is null
     */
    public DdfRootDevice getDeviceDescription(URI locationUri) {

        Objects.requireNonNull(locationUri);

        try {
            // A rejected URI throws a bare RuntimeException, which the catch below hands to
            // ResponseUtil like any other failure.
            if (!NetworkUtil.validateURI(locationUri.toString())) {
                throw new RuntimeException();
            }

            Invocation.Builder invocationBuilder = client.target(locationUri).request();

            if (this.connectTimeoutMillis != null) {
                invocationBuilder.property("jersey.config.client.connectTimeout", this.connectTimeoutMillis);
            }

            if (this.readTimeoutMillis != null) {
                invocationBuilder.property("jersey.config.client.readTimeout", this.readTimeoutMillis);
            }

            // JAX-RS raises an exception here for a non-success status, so it too goes through the
            // catch.
            return invocationBuilder.get(DdfRootDevice.class);
        } catch (Exception e) {
            throw ResponseUtil.toProperException(e);
        }
    }

    @Override
    public void close() throws Exception {
    }

}
