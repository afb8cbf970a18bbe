// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.replay.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.StreamSetup;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"streamSetup", "recordingToken"})
@XmlRootElement(name = "GetReplayUri")
public class GetReplayUri {

    @XmlElement(name = "StreamSetup")
    protected StreamSetup streamSetup;

    @XmlElement(name = "RecordingToken")
    protected String recordingToken;

    public void setStreamSetup(StreamSetup value) {
        this.streamSetup = value;
    }

    public void setRecordingToken(String value) {
        this.recordingToken = value;
    }

}
