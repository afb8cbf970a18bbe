// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PTZConfiguration", propOrder = {"nodeToken", "defaultAbsolutePantTiltPositionSpace", "defaultAbsoluteZoomPositionSpace", "defaultContinuousPanTiltVelocitySpace", "defaultContinuousZoomVelocitySpace"})
public class PTZConfiguration extends ConfigurationEntity {

    @XmlElement(name = "NodeToken")
    protected String nodeToken;

    @XmlElement(name = "DefaultAbsolutePantTiltPositionSpace")
    protected String defaultAbsolutePantTiltPositionSpace;

    @XmlElement(name = "DefaultAbsoluteZoomPositionSpace")
    protected String defaultAbsoluteZoomPositionSpace;

    @XmlElement(name = "DefaultContinuousPanTiltVelocitySpace")
    protected String defaultContinuousPanTiltVelocitySpace;

    @XmlElement(name = "DefaultContinuousZoomVelocitySpace")
    protected String defaultContinuousZoomVelocitySpace;

    public String getNodeToken() {
        return nodeToken;
    }

    public String getDefaultAbsolutePantTiltPositionSpace() {
        return defaultAbsolutePantTiltPositionSpace;
    }

    public String getDefaultAbsoluteZoomPositionSpace() {
        return defaultAbsoluteZoomPositionSpace;
    }

    public String getDefaultContinuousPanTiltVelocitySpace() {
        return defaultContinuousPanTiltVelocitySpace;
    }

    public String getDefaultContinuousZoomVelocitySpace() {
        return defaultContinuousZoomVelocitySpace;
    }

}
