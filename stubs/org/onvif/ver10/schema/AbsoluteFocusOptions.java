// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AbsoluteFocusOptions", propOrder = {"position", "speed"})
public class AbsoluteFocusOptions {

    @XmlElement(name = "Position")
    protected FloatRange position;

    @XmlElement(name = "Speed")
    protected FloatRange speed;

    public FloatRange getPosition() {
        return position;
    }

    public void setPosition(FloatRange value) {
        this.position = value;
    }

    public FloatRange getSpeed() {
        return speed;
    }

    public void setSpeed(FloatRange value) {
        this.speed = value;
    }

}
