// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver20.imaging.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.ImagingOptions20;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"imagingOptions"})
@XmlRootElement(name = "GetOptionsResponse")
public class GetOptionsResponse {

    @XmlElement(name = "ImagingOptions")
    protected ImagingOptions20 imagingOptions;

    public ImagingOptions20 getImagingOptions() {
        return imagingOptions;
    }

    public void setImagingOptions(ImagingOptions20 value) {
        this.imagingOptions = value;
    }

}
