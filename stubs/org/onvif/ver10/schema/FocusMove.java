// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FocusMove", propOrder = {"absolute", "continuous"})
public class FocusMove {

    @XmlElement(name = "Absolute")
    protected AbsoluteFocus absolute;

    @XmlElement(name = "Continuous")
    protected ContinuousFocus continuous;

    public AbsoluteFocus getAbsolute() {
        return absolute;
    }

    public void setAbsolute(AbsoluteFocus value) {
        this.absolute = value;
    }

    public ContinuousFocus getContinuous() {
        return continuous;
    }

    public void setContinuous(ContinuousFocus value) {
        this.continuous = value;
    }

}
