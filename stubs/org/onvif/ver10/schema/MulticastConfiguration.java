// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.schema;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * TTL, AutoStart and the wildcard have no accessors: they keep what the camera sent (TTL and
 * AutoStart are required) when the configuration is sent back.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MulticastConfiguration", propOrder = {"address", "port", "ttl", "autoStart", "any"})
public class MulticastConfiguration {

    @XmlElement(name = "Address")
    protected IPAddress address;

    @XmlElement(name = "Port")
    protected int port;

    @XmlElement(name = "TTL")
    protected int ttl;

    @XmlElement(name = "AutoStart")
    protected boolean autoStart;

    @XmlAnyElement(lax = true)
    protected List<Object> any;

    public IPAddress getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int value) {
        this.port = value;
    }

}
