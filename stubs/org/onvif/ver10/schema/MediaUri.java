// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MediaUri", propOrder = {"uri", "invalidAfterConnect", "invalidAfterReboot", "timeout"})
public class MediaUri {

    @XmlElement(name = "Uri")
    protected String uri;

    @XmlElement(name = "InvalidAfterConnect")
    protected boolean invalidAfterConnect;

    @XmlElement(name = "InvalidAfterReboot")
    protected boolean invalidAfterReboot;

    @XmlElement(name = "Timeout")
    protected String timeout;

    public String getUri() {
        return uri;
    }

    public void setUri(String value) {
        this.uri = value;
    }

}
