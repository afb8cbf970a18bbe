// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RelayOutput", propOrder = {"properties"})
public class RelayOutput {

    @XmlElement(name = "Properties")
    protected RelayOutputSettings properties;

    @XmlAttribute(name = "token")
    protected String token;

    public RelayOutputSettings getProperties() {
        return properties;
    }

    public void setProperties(RelayOutputSettings value) {
        this.properties = value;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String value) {
        this.token = value;
    }

}
