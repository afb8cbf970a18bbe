// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver20.media.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MediaProfile", propOrder = {"name", "configurations"})
public class MediaProfile {

    @XmlElement(name = "Name")
    protected String name;

    @XmlElement(name = "Configurations")
    protected ConfigurationSet configurations;

    @XmlAttribute(name = "token", required = true)
    protected String token;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public ConfigurationSet getConfigurations() {
        return configurations;
    }

    public void setConfigurations(ConfigurationSet value) {
        this.configurations = value;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String value) {
        this.token = value;
    }

}
