// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Mpeg4Configuration", propOrder = {"govLength", "mpeg4Profile"})
public class Mpeg4Configuration {

    @XmlElement(name = "GovLength")
    protected int govLength;

    @XmlElement(name = "Mpeg4Profile")
    protected Mpeg4Profile mpeg4Profile;

    public int getGovLength() {
        return govLength;
    }

    public void setGovLength(int value) {
        this.govLength = value;
    }

    public Mpeg4Profile getMpeg4Profile() {
        return mpeg4Profile;
    }

    public void setMpeg4Profile(Mpeg4Profile value) {
        this.mpeg4Profile = value;
    }

}
