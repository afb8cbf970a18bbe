// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MoveOptions20", propOrder = {"absolute", "continuous"})
public class MoveOptions20 {

    @XmlElement(name = "Absolute")
    protected AbsoluteFocusOptions absolute;

    @XmlElement(name = "Continuous")
    protected ContinuousFocusOptions continuous;

    public AbsoluteFocusOptions getAbsolute() {
        return absolute;
    }

    public void setAbsolute(AbsoluteFocusOptions value) {
        this.absolute = value;
    }

    public ContinuousFocusOptions getContinuous() {
        return continuous;
    }

    public void setContinuous(ContinuousFocusOptions value) {
        this.continuous = value;
    }

}
