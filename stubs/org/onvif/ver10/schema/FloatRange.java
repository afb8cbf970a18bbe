// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FloatRange", propOrder = {"min", "max"})
public class FloatRange {

    @XmlElement(name = "Min")
    protected float min;

    @XmlElement(name = "Max")
    protected float max;

    public float getMin() {
        return min;
    }

    public void setMin(float value) {
        this.min = value;
    }

    public float getMax() {
        return max;
    }

    public void setMax(float value) {
        this.max = value;
    }

}
