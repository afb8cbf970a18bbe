// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.device.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import javax.xml.datatype.Duration;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"uploadUri", "expectedDownTime"})
@XmlRootElement(name = "StartSystemRestoreResponse")
public class StartSystemRestoreResponse {

    @XmlElement(name = "UploadUri")
    protected String uploadUri;

    @XmlElement(name = "ExpectedDownTime")
    protected Duration expectedDownTime;

    public String getUploadUri() {
        return uploadUri;
    }

    public void setUploadUri(String value) {
        this.uploadUri = value;
    }

    public Duration getExpectedDownTime() {
        return expectedDownTime;
    }

    public void setExpectedDownTime(Duration value) {
        this.expectedDownTime = value;
    }

}
