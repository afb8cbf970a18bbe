/*
 * Sends JAXB request bodies as SOAP 1.1 requests to one endpoint URI through a shared JAX-RS
 * client. Each execute call builds a Soap11Request, sets its SOAPAction, adds HTTP authentication
 * when credentials are present and runs it against the endpoint. Credentials are read per call, so
 * clearCredentials affects every later request on this instance.
 */
package com.meldavik.camera.driver.meldavik.util;

import com.google.common.base.Preconditions;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.vms.soap.Soap11Request;

import java.net.URI;
import java.util.Optional;

import javax.ws.rs.client.Client;
import javax.xml.bind.annotation.XmlSchema;

/**
 * Represent a SOAP service (endpoint URI and JAX-RS client).
 */
public class SoapService {
    private final Client jaxRsClient;
    private final URI serviceEndpoint;
    /**
     * Not final because clearCredentials replaces it with an empty Optional.
     */
    private Optional<Credentials> credentials;

    public SoapService(Client jaxRsClient, URI serviceEndpoint, Optional<Credentials> credentials) {
        this.jaxRsClient = Preconditions.checkNotNull(jaxRsClient);
        this.serviceEndpoint = Preconditions.checkNotNull(serviceEndpoint);
        this.credentials = Preconditions.checkNotNull(credentials);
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

    public void clearCredentials() {
        credentials = Optional.empty();
    }

    private void addBasicAuthentication(Soap11Request request) {
        if (credentials.isPresent()) {
            request.setHttpAuthentication(credentials.get().getUser(), credentials.get().getPassword());
        }
    }

    private String getDefaultSoapAction(Object body) {
        Class<?> bodyClass = body.getClass();
        XmlSchema xmlSchema = bodyClass.getPackage().getAnnotation(XmlSchema.class);
        char separator = xmlSchema.namespace().startsWith("http://") ? '/' : '#';
        return '"' + xmlSchema.namespace() + separator + bodyClass.getSimpleName() + '"';
    }

    public <T> T execute(Object body, Class<T> responseClass) {
        return execute(body, getDefaultSoapAction(body), responseClass);
    }

    public <T> T execute(Object body, String soapAction, Class<T> responseClass) {
        Soap11Request request = Soap11Request.createRequest(body)
                .setSOAPAction(soapAction);
        addBasicAuthentication(request);
        return request.execute(responseClass, jaxRsClient, serviceEndpoint);
    }

    /**
     * Same as the two-argument execute, always with the derived SOAPAction, but with explicit
     * connect and read timeouts in milliseconds.
     */
    public <T> T execute(Object body, Class<T> responseClass, int connectTimeoutMillis, int readTimeoutMillis) {
        Soap11Request request = Soap11Request.createRequest(body)
            .setSOAPAction(getDefaultSoapAction(body));
        addBasicAuthentication(request);
        return request.execute(responseClass, jaxRsClient, serviceEndpoint, connectTimeoutMillis,
                               readTimeoutMillis);
    }


}
