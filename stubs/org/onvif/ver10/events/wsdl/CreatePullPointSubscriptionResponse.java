// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.events.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

import org.w3._2005._08.addressing.EndpointReferenceType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"subscriptionReference", "currentTime", "terminationTime"})
@XmlRootElement(name = "CreatePullPointSubscriptionResponse")
public class CreatePullPointSubscriptionResponse {

    @XmlElement(name = "SubscriptionReference")
    protected EndpointReferenceType subscriptionReference;

    @XmlElement(name = "CurrentTime", namespace = "http://docs.oasis-open.org/wsn/b-2")
    protected XMLGregorianCalendar currentTime;

    @XmlElement(name = "TerminationTime", namespace = "http://docs.oasis-open.org/wsn/b-2")
    protected XMLGregorianCalendar terminationTime;

    public EndpointReferenceType getSubscriptionReference() {
        return subscriptionReference;
    }

    public XMLGregorianCalendar getCurrentTime() {
        return currentTime;
    }

    public XMLGregorianCalendar getTerminationTime() {
        return terminationTime;
    }

}
