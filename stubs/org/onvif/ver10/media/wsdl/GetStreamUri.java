// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.media.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.StreamSetup;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"streamSetup", "profileToken"})
@XmlRootElement(name = "GetStreamUri")
public class GetStreamUri {

    @XmlElement(name = "StreamSetup", required = true)
    protected StreamSetup streamSetup;

    @XmlElement(name = "ProfileToken", required = true)
    protected String profileToken;

    public StreamSetup getStreamSetup() {
        return streamSetup;
    }

    public void setStreamSetup(StreamSetup value) {
        this.streamSetup = value;
    }

    public String getProfileToken() {
        return profileToken;
    }

    public void setProfileToken(String value) {
        this.profileToken = value;
    }

}
