// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.events.wsdl;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.Duration;

/**
 * The lax wildcard of the schema type has no accessor; as in the generated code it makes JAXB load
 * this package's ObjectFactory, so that a PullMessagesFaultResponse in a fault detail unmarshals
 * to its class.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"timeout", "messageLimit", "any"})
@XmlRootElement(name = "PullMessages")
public class PullMessages {

    @XmlElement(name = "Timeout")
    protected Duration timeout;

    @XmlElement(name = "MessageLimit")
    protected int messageLimit;

    @XmlAnyElement(lax = true)
    protected List<Object> any;

    public void setTimeout(Duration value) {
        this.timeout = value;
    }

    public void setMessageLimit(int value) {
        this.messageLimit = value;
    }

}
