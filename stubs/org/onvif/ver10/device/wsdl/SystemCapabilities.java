// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.device.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SystemCapabilities", propOrder = {})
public class SystemCapabilities {

    @XmlAttribute(name = "HttpFirmwareUpgrade")
    protected Boolean httpFirmwareUpgrade;

    @XmlAttribute(name = "HttpSystemBackup")
    protected Boolean httpSystemBackup;

    public Boolean isHttpFirmwareUpgrade() {
        return httpFirmwareUpgrade;
    }

    public Boolean isHttpSystemBackup() {
        return httpSystemBackup;
    }

}
