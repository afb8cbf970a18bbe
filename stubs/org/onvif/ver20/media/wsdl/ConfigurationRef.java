// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver20.media.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConfigurationRef", propOrder = {"type", "token"})
public class ConfigurationRef {

    /**
     * A ConfigurationEnumeration value, such as VideoEncoder.
     */
    @XmlElement(name = "Type", required = true)
    protected String type;

    @XmlElement(name = "Token")
    protected String token;

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String value) {
        this.token = value;
    }

}
