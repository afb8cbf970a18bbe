// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Exposure20", propOrder = {"mode", "iris"})
public class Exposure20 {

    @XmlElement(name = "Mode")
    protected ExposureMode mode;

    @XmlElement(name = "Iris")
    protected Float iris;

    public ExposureMode getMode() {
        return mode;
    }

    public void setMode(ExposureMode value) {
        this.mode = value;
    }

    public Float getIris() {
        return iris;
    }

    public void setIris(Float value) {
        this.iris = value;
    }

}
