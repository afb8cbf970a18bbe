// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver20.media.wsdl;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The lax wildcard of the schema type has no accessor; as in the generated code it makes JAXB load
 * this package's ObjectFactory, which declares the Capabilities element, so a GetServices
 * capability unmarshals to a JAXBElement.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Capabilities2", propOrder = {"streamingCapabilities", "any"})
public class Capabilities2 {

    @XmlElement(name = "StreamingCapabilities")
    protected StreamingCapabilities streamingCapabilities;

    @XmlAnyElement(lax = true)
    protected List<Object> any;

    @XmlAttribute(name = "SnapshotUri")
    protected Boolean snapshotUri;

    public StreamingCapabilities getStreamingCapabilities() {
        return streamingCapabilities;
    }

    public Boolean isSnapshotUri() {
        return snapshotUri;
    }

}
