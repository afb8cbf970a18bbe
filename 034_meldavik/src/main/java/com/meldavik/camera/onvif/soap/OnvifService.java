/*
 * Holds what each ONVIF call needs for one device endpoint: the JAX-RS client, the service URI and
 * optional credentials. It also holds two mutable holders, the device time offset in seconds and
 * the WS authentication flag. Invokers created here read and update these holders, so a change
 * made by one call is seen by the next call from the same service.
 */
package com.meldavik.camera.onvif.soap;

import com.meldavik.camera.driver.api.Credentials;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ws.rs.client.Client;

public class OnvifService {

    private final Client jaxRsClient;
    private final URI serviceEndpoint;
    private final Optional<Credentials> credentials;
    private final AtomicInteger deviceTimeOffsetSeconds;
    private final AtomicBoolean useWsAuthentication;

    public OnvifService(final Client jaxRsClient, final URI serviceEndpoint,
            final Optional<Credentials> credentials, final AtomicInteger deviceTimeOffsetSeconds,
            final AtomicBoolean useWsAuthentication) {
        // Every argument must be non-null; absent credentials are an empty Optional, not null.
        this.jaxRsClient = Objects.requireNonNull(jaxRsClient);
        this.serviceEndpoint = Objects.requireNonNull(serviceEndpoint);
        this.credentials = Objects.requireNonNull(credentials);
        this.deviceTimeOffsetSeconds = Objects.requireNonNull(deviceTimeOffsetSeconds);
        this.useWsAuthentication = Objects.requireNonNull(useWsAuthentication);
    }

    public Client getJaxRsClient() {
        return jaxRsClient;
    }

    public URI getServiceEndpoint() {
        return serviceEndpoint;
    }

    public Optional<Credentials> getCredentials() {
        return credentials;
    }

    /**
     * Returns the stored holder itself, so setting it changes the offset for every later invoker
     * of this service.
     */
    public AtomicInteger getDeviceTimeOffset() {
        return deviceTimeOffsetSeconds;
    }

    public AtomicBoolean getWsAuthenticationEnabled() {
        return useWsAuthentication;
    }

    public <T> Invoker<T> invoker(final Object body, final Class<T> responseClass) {
        return new Invoker<>(this, body, responseClass);
    }

    public Invoker<Object> noResponseInvoker(final Object body) {
        // Same as invoker but with a null response class, so the invoker is typed as Object.
        return new Invoker<>(this, body, null);
    }

}
