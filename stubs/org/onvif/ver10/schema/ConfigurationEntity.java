// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * UseCount has no accessor: it is bound so that a configuration read from a camera goes back whole
 * when it is set again.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConfigurationEntity", propOrder = {"name", "useCount"})
@XmlSeeAlso({VideoSourceConfiguration.class, AudioSourceConfiguration.class, VideoEncoderConfiguration.class, VideoEncoder2Configuration.class, AudioEncoderConfiguration.class, AudioEncoder2Configuration.class, AudioOutputConfiguration.class, AudioDecoderConfiguration.class, VideoAnalyticsConfiguration.class, PTZConfiguration.class, MetadataConfiguration.class})
public class ConfigurationEntity {

    @XmlElement(name = "Name")
    protected String name;

    @XmlElement(name = "UseCount")
    protected int useCount;

    @XmlAttribute(name = "token", required = true)
    protected String token;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String value) {
        this.token = value;
    }

}
