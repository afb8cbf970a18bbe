package org.miberel.schemas.soap.envelope;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * The Fault element of the SOAP 1.1 envelope; its children are unqualified.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Fault", propOrder = {"faultcode", "faultstring", "faultactor", "detail"})
public class Fault {

    @XmlElement(namespace = "", required = true)
    protected QName faultcode;

    @XmlElement(namespace = "", required = true)
    protected String faultstring;

    @XmlElement(namespace = "")
    protected String faultactor;

    @XmlElement(namespace = "")
    protected Detail detail;

    public QName getFaultcode() {
        return faultcode;
    }

    public String getFaultstring() {
        return faultstring;
    }

    public String getFaultactor() {
        return faultactor;
    }

    public Detail getDetail() {
        return detail;
    }

    @Override
    public String toString() {
        return "Fault[" + faultcode + ": " + faultstring + "]";
    }
}
