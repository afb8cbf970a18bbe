/*
 * Sends ONVIF SOAP 1.2 requests to a device through a JAX-RS client, adding credentials and, when
 * enabled, WS-Security authentication that uses a device clock offset. Each public execute builds
 * a Soap12Request with the body's action and the OnvifResponseFilter attached, then hands it to
 * the private execute together with the endpoint, timeouts, attachments and namespace map. The
 * offset and the WS-authentication flag are shared mutable holders, and the private execute flips
 * the flag itself when the device rejects the current scheme, so later calls start with whichever
 * scheme last worked.
 */
package com.meldavik.camera.onvif.soap;

import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.util.ws.WsEndpointReference;
import com.meldavik.vms.soap.Soap12FaultException;
import com.meldavik.vms.soap.Soap12Request;
import com.meldavik.vms.soap.SoapAttachment;
import com.meldavik.vms.soap.SoapUnauthorizedException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ws.rs.client.Client;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.namespace.NamespaceContext;
import javax.xml.soap.SOAPConstants;

import org.oasis_open.docs.wsrf.r_2.ResourceUnknownFaultType;
import org.w3._2003._05.soap_envelope.Detail;
import org.w3._2003._05.soap_envelope.Fault;
import org.w3._2003._05.soap_envelope.Faultcode;
import org.w3._2003._05.soap_envelope.Faultreason;
import org.w3._2003._05.soap_envelope.Reasontext;
import org.w3c.dom.Element;

public class OnvifService {

    private final Client jaxRsClient;
    private final URI serviceEndpoint;
    private final Optional<Credentials> credentials;
    /**
     * Held by reference: a caller that keeps these holders, such as the handshake that sets the
     * offset after the first request, changes what every later request uses.
     */
    private final AtomicInteger deviceTimeOffsetSeconds;
    private final AtomicBoolean useWsAuthentication;

    public OnvifService(Client jaxRsClient, URI serviceEndpoint, Optional<Credentials> credentials,
            AtomicInteger deviceTimeOffsetSeconds, AtomicBoolean useWsAuthentication) {
        // Every argument must be non-null; an absent login is passed as Optional.empty(), not
        // null.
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

    public AtomicInteger getDeviceTimeOffset() {
        return deviceTimeOffsetSeconds;
    }

    public AtomicBoolean getWsAuthenticationEnabled() {
        return useWsAuthentication;
    }

    /**
     * Invoker gets this service, the body and the response class; noResponseInvoker passes null as
     * the class.
     */
    public <T> Invoker<T> invoker(Object body, Class<T> responseClass) {
        return new Invoker<>(this, body, responseClass);
    }

    public Invoker<Object> noResponseInvoker(Object body) {
        return new Invoker<>(this, body, null);
    }

    public <T> T execute(Object body, Class<T> responseClass) {
        // Null timeouts, attachments and namespace map are passed on unchanged to the request.
        return execute(createRequest(body), responseClass, serviceEndpoint, null, null, null, null);
    }

    public <T> T execute(Object body, Class<T> responseClass, int connectTimeoutMillis, int readTimeOutMillis) {
        return execute(createRequest(body), responseClass, serviceEndpoint, Integer.valueOf(connectTimeoutMillis),
                Integer.valueOf(readTimeOutMillis), null, null);
    }

    /**
     * Sends to the address in an endpoint reference instead of the service endpoint, with a fixed
     * 1000 ms connect timeout, WS-Addressing To and Action headers, and the reference parameters
     * copied in as extra headers.
     */
    public <T> T execute(Object body, WsEndpointReference ref, Class<T> responseClass, int readTimeOutMillis,
            Map<Object, NamespaceContext> nsMap) {
        String uri;
        URI endpoint;
        try {
            uri = ref.getAddress().getUri();
            endpoint = new URI(uri);
        } catch (NullPointerException | URISyntaxException e) {
            ResourceUnknownFaultType wsntFault = new ResourceUnknownFaultType();
            try {
                GregorianCalendar cal = new GregorianCalendar();
                cal.setTime(new Date());
                wsntFault.setTimestamp(DatatypeFactory.newInstance().newXMLGregorianCalendar(cal));
            } catch (DatatypeConfigurationException e1) {
                // the fault is raised without a timestamp
            }
            Detail detail = new Detail();
            detail.getAny().add(wsntFault);

            Faultcode code = new Faultcode();
            code.setValue(SOAPConstants.SOAP_RECEIVER_FAULT);
            Reasontext text = new Reasontext();
            text.setLang("en");
            text.setValue("unparsable endpoint");
            Faultreason reason = new Faultreason();
            reason.getText().add(text);
            Fault fault = new Fault();
            fault.setCode(code);
            fault.setDetail(detail);
            fault.setReason(reason);
            throw new Soap12FaultException(fault);
        }
        Soap12Request request = createRequest(body, true).addClass(ResourceUnknownFaultType.class).setWSAddressingTo(uri);
        Optional<List<Element>> elements = Optional.of(ref).map(reference -> reference.getReferenceParameters())
                .map(parms -> parms.getElements());
        if (elements.isPresent()) {
            request.addHeaders(elements.get());
        }
        return execute(request, responseClass, endpoint, Integer.valueOf(1000), Integer.valueOf(readTimeOutMillis), null, nsMap);
    }

    public <T> T execute(Object body, Class<T> responseClass, List<SoapAttachment> responseAttachments,
            int connectTimeoutMillis, int readTimeOutMillis) {
        return execute(createRequest(body), responseClass, serviceEndpoint, Integer.valueOf(connectTimeoutMillis),
                Integer.valueOf(readTimeOutMillis), responseAttachments, null);
    }

    public void execute(Object body) {
        execute(createRequest(body), null, serviceEndpoint, null, null, null, null);
    }

    private <T> T execute(Soap12Request request, Class<T> responseClass, URI endpoint, Integer connectTimeoutMillis,
            Integer readTimeOutMillis, List<SoapAttachment> responseAttachments, Map<Object, NamespaceContext> nsMap) {
        String username = credentials.map(c -> c.getUser()).orElse(null);
        String password = credentials.map(c -> c.getPassword()).orElse(null);
        // The flag is read once so the retry branches below know which scheme this attempt used,
        // even if another call changes the holder meanwhile.
        boolean wsAuthentication = useWsAuthentication.get();
        // Credentials are applied only when both user and password are present; without them
        // neither retry branch can fire.
        if (username != null && password != null) {
            request.setCredentials(username, password);
            if (wsAuthentication) {
                request.setWSAuthentication(deviceTimeOffsetSeconds.get());
            }
        }
        try {
            return request.execute(responseClass, jaxRsClient, endpoint, connectTimeoutMillis,
                    readTimeOutMillis, responseAttachments, nsMap);
        } catch (Soap12FaultException e) {
            // Plain credentials were rejected with an unauthorized fault: switch to WS-Security
            // with the current offset and retry once; a failing retry propagates.
            if (!wsAuthentication && username != null && password != null && OnvifUtil.isUnauthorizedFault(e)) {
                useWsAuthentication.set(true);
                return request.setWSAuthentication(deviceTimeOffsetSeconds.get()).execute(responseClass, jaxRsClient,
                        endpoint, connectTimeoutMillis, readTimeOutMillis, responseAttachments, nsMap);
            }
            throw e;
        } catch (SoapUnauthorizedException e) {
            // The device rejected the WS-Security attempt: turn the flag off and retry once with
            // WS authentication cleared by passing null; a failing retry propagates.
            if (wsAuthentication && username != null && password != null) {
                useWsAuthentication.set(false);
                return request.setWSAuthentication(null).execute(responseClass, jaxRsClient, endpoint,
                        connectTimeoutMillis, readTimeOutMillis, responseAttachments, nsMap);
            }
            throw e;
        }
    }

    private Soap12Request createRequest(Object body) {
        return createRequest(body, false);
    }

    /**
     * The action comes from the body via ActionHelper; it is always set as the SOAP action and,
     * only for endpoint-reference calls, also as the WS-Addressing action.
     */
    private Soap12Request createRequest(Object body, boolean wsAddressingAction) {
        String action = ActionHelper.getAction(body);
        Soap12Request request = Soap12Request.createRequest(body).setSOAPAction(action)
                .addResponseFilterProvider(OnvifResponseFilter::new);
        if (wsAddressingAction) {
            request.setWSAddressingAction(action);
        }
        return request;
    }
}
