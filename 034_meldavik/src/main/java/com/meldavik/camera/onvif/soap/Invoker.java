/*
 * Builds and sends one ONVIF SOAP 1.2 request for a service and returns the reply unmarshalled
 * into the response class. The with-methods set timeouts, namespace map, attachments, extra
 * classes and an optional WS-Addressing endpoint reference, and take effect only if called before
 * invoke. invoke reads credentials, the device time offset and the WS authentication flag from the
 * OnvifService. That flag is shared with the service's other invokers, and invoke flips it when
 * the device rejects the current mode, then retries once in the other mode.
 */
package com.meldavik.camera.onvif.soap;

import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.vms.soap.Soap12FaultException;
import com.meldavik.vms.soap.Soap12Request;
import com.meldavik.vms.soap.SoapAttachment;
import com.meldavik.vms.soap.SoapUnauthorizedException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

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
import org.w3._2005._08.addressing.EndpointReferenceType;
import org.w3._2005._08.addressing.ReferenceParametersType;
import org.w3c.dom.Element;

public class Invoker<T> {
    protected Object body;
    protected Map<Object, NamespaceContext> nsMap;
    private final OnvifService service;
    private final Class<T> responseClass;
    private Integer connectTimeoutMillis;
    private Integer readTimeoutMillis;
    private EndpointReferenceType ref;
    /**
     * Set together with ref by withEndpointReference; a non-null uri is what turns on the
     * WS-Addressing headers in invoke.
     */
    private String uri;
    private URI endpoint;
    private List<SoapAttachment> responseAttachments;
    /**
     * Extra classes handed to the request; the set drops duplicates.
     */
    private Set<Class<?>> classes = new HashSet<Class<?>>();

    public Invoker(final OnvifService service, final Object body, final Class<T> responseClass) {
        this.service = service;
        this.body = body;
        this.responseClass = responseClass;
        // Default target; withEndpointReference may replace it.
        endpoint = service.getServiceEndpoint();
    }

    /**
     * Set read timeout for response in milliseconds.
     * @param readTimeoutMillis  read timeout on response
     */
    public Invoker<T> withTimeoutMillis(final Integer readTimeoutMillis) {
        // The connect timeout is fixed at 1000 ms in this overload.
        return withTimeoutMillis(1000, readTimeoutMillis);
    }

    public Invoker<T> withTimeoutMillis(final Integer connectTimeoutMillis, final Integer readTimeoutMillis) {
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        return this;
    }

    public Invoker<T> withEndpointReference(final EndpointReferenceType ref) {
        this.ref = ref;
        try {
            // A null reference or null address throws NullPointerException here, which the catch
            // treats like an unparsable URI.
            uri = ref.getAddress().getValue();
            endpoint = new URI(uri);
        } catch (NullPointerException | URISyntaxException e) {
            // Both failures surface as a SOAP 1.2 receiver fault with reason "unparsable endpoint"
            // and a resource-unknown detail, the same exception type invoke rethrows for device
            // faults.
            final ResourceUnknownFaultType wsntFault = new ResourceUnknownFaultType();
            try {
                GregorianCalendar cal = new GregorianCalendar();
                cal.setTime(new Date());
                // If no DatatypeFactory is available, the fault is still thrown, only without a
                // timestamp.
                wsntFault.setTimestamp(DatatypeFactory.newInstance().newXMLGregorianCalendar(cal));
            } catch (DatatypeConfigurationException e1) {
                // failed to set timestamp for fault
            }

            final Detail detail = new Detail();
            detail.getAny().add(wsntFault);

            final Faultcode code = new Faultcode();
            code.setValue(SOAPConstants.SOAP_RECEIVER_FAULT);

            final Reasontext text = new Reasontext();
            text.setLang("en");
            text.setValue("unparsable endpoint");

            final Faultreason reason = new Faultreason();
            reason.getText().add(text);

            final Fault fault = new Fault();
            fault.setCode(code);
            fault.setDetail(detail);
            fault.setReason(reason);

            throw new Soap12FaultException(fault);
        }
        return this;
    }

    public Invoker<T> withNamespaceMap(final Map<Object, NamespaceContext> nsMap) {
        this.nsMap = nsMap;
        return this;
    }

    public Invoker<T> withResponseAttachments(final List<SoapAttachment> responseAttachments) {
        this.responseAttachments = responseAttachments;
        return this;
    }

    public Invoker<T> withClass(final Class<?> clazz) {
        classes.add(clazz);
        return this;
    }

    public T invoke() {
        // The same action string serves as SOAPAction and, when an endpoint reference is set, as
        // the WS-Addressing action.
        final String action = ActionHelper.getAction(body);

        final Soap12Request request = Soap12Request.createRequest(body).setSOAPAction(action)
                .addResponseFilterProvider(s -> new OnvifResponseFilter(s)).addClasses(classes);

        // Reached only after withEndpointReference succeeded, so ref is non-null and Optional.of
        // cannot throw.
        if (uri != null) {
            request.setWSAddressingAction(action).addClass(ResourceUnknownFaultType.class).setWSAddressingTo(uri);
            final Optional<List<Object>> elements = Optional.of(ref).map(EndpointReferenceType::getReferenceParameters)
                    .map(ReferenceParametersType::getAny);
            if (elements.isPresent()) {
                // Only DOM Element reference parameters become SOAP headers; other entries are
                // dropped.
                request.addHeaders(
                        elements.get().stream().filter(Element.class::isInstance).map(Element.class::cast).collect(Collectors.toList()));
            }
        }

        final Optional<Credentials> credentials = service.getCredentials();
        final String username = credentials.map(Credentials::getUser).orElse(null);
        // Credentials count only when both user and password are non-null; otherwise no
        // authentication is set and neither retry below can run.
        final String password = credentials.map(Credentials::getPassword).orElse(null);

        // Read once, so the catch blocks test the mode this call actually used, even if another
        // invoker changes the shared flag meanwhile.
        boolean wsAuthentication = service.getWsAuthenticationEnabled().get();
        if ((username != null) && (password != null)) {
            request.setCredentials(username, password);
            if (wsAuthentication) {
                // WS authentication takes the stored device time offset in seconds.
                request.setWSAuthentication(service.getDeviceTimeOffset().get());
            }
        }

        try {
            return request.invoker(responseClass, service.getJaxRsClient(), endpoint)
                    .withTimeoutMillis(connectTimeoutMillis, readTimeoutMillis)
                    .withResponseAttachments(responseAttachments).withNamespaceMap(nsMap).invoke();
        } catch (final Soap12FaultException e) {
            // The device refused a call made without WS authentication. Remember WS authentication
            // for this service and retry once with it; a failure of the retry propagates.
            if ((!wsAuthentication) && (username != null) && (password != null)
                    && OnvifUtil.isUnauthorizedFault(e)) {
                service.getWsAuthenticationEnabled().set(true);
                return request.setWSAuthentication(service.getDeviceTimeOffset().get())
                        .invoker(responseClass, service.getJaxRsClient(), endpoint)
                        .withTimeoutMillis(connectTimeoutMillis, readTimeoutMillis)
                        .withResponseAttachments(responseAttachments).withNamespaceMap(nsMap).invoke();
            } else {
                throw e;
            }
        } catch (final SoapUnauthorizedException e) {
            // WS authentication itself was rejected. Turn it off for this service and retry once
            // with the WS authentication setting passed as null.
            if (wsAuthentication && (username != null) && (password != null)) {
                service.getWsAuthenticationEnabled().set(false);

                return request.setWSAuthentication(null).invoker(responseClass, service.getJaxRsClient(), endpoint)
                        .withTimeoutMillis(connectTimeoutMillis, readTimeoutMillis)
                        .withResponseAttachments(responseAttachments).withNamespaceMap(nsMap).invoke();
            } else {
                throw e;
            }
        }
    }
}
