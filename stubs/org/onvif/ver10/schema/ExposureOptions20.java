// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExposureOptions20", propOrder = {"minIris", "maxIris", "iris"})
public class ExposureOptions20 {

    @XmlElement(name = "MinIris")
    protected FloatRange minIris;

    @XmlElement(name = "MaxIris")
    protected FloatRange maxIris;

    @XmlElement(name = "Iris")
    protected FloatRange iris;

    public FloatRange getMinIris() {
        return minIris;
    }

    public void setMinIris(FloatRange value) {
        this.minIris = value;
    }

    public FloatRange getMaxIris() {
        return maxIris;
    }

    public void setMaxIris(FloatRange value) {
        this.maxIris = value;
    }

    public FloatRange getIris() {
        return iris;
    }

    public void setIris(FloatRange value) {
        this.iris = value;
    }

}
