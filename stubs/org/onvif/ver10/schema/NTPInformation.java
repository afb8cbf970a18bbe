// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NTPInformation", propOrder = {"fromDHCP", "ntpFromDHCP", "ntpManual"})
public class NTPInformation {

    @XmlElement(name = "FromDHCP")
    protected boolean fromDHCP;

    @XmlElement(name = "NTPFromDHCP")
    protected List<NetworkHost> ntpFromDHCP;

    @XmlElement(name = "NTPManual")
    protected List<NetworkHost> ntpManual;

    public boolean isFromDHCP() {
        return fromDHCP;
    }

    public void setFromDHCP(boolean value) {
        this.fromDHCP = value;
    }

    public List<NetworkHost> getNtpFromDHCP() {
        if (ntpFromDHCP == null) {
            ntpFromDHCP = new ArrayList<>();
        }
        return ntpFromDHCP;
    }

    public List<NetworkHost> getNtpManual() {
        if (ntpManual == null) {
            ntpManual = new ArrayList<>();
        }
        return ntpManual;
    }

}
