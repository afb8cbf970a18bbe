// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AbsoluteFocus", propOrder = {"position", "speed"})
public class AbsoluteFocus {

    @XmlElement(name = "Position")
    protected float position;

    @XmlElement(name = "Speed")
    protected Float speed;

    public float getPosition() {
        return position;
    }

    public void setPosition(float value) {
        this.position = value;
    }

    public Float getSpeed() {
        return speed;
    }

    public void setSpeed(Float value) {
        this.speed = value;
    }

}
