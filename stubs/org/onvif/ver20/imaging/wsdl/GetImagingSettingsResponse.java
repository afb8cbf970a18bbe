// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver20.imaging.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.ImagingSettings20;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"imagingSettings"})
@XmlRootElement(name = "GetImagingSettingsResponse")
public class GetImagingSettingsResponse {

    @XmlElement(name = "ImagingSettings")
    protected ImagingSettings20 imagingSettings;

    public ImagingSettings20 getImagingSettings() {
        return imagingSettings;
    }

    public void setImagingSettings(ImagingSettings20 value) {
        this.imagingSettings = value;
    }

}
