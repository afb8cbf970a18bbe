// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ImagingOptions20", propOrder = {"exposure"})
public class ImagingOptions20 {

    @XmlElement(name = "Exposure")
    protected ExposureOptions20 exposure;

    public ExposureOptions20 getExposure() {
        return exposure;
    }

    public void setExposure(ExposureOptions20 value) {
        this.exposure = value;
    }

}
