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
@XmlType(name = "RecordingInformation", propOrder = {"recordingToken", "track"})
public class RecordingInformation {

    @XmlElement(name = "RecordingToken")
    protected String recordingToken;

    @XmlElement(name = "Track")
    protected List<TrackInformation> track;

    public String getRecordingToken() {
        return recordingToken;
    }

    public List<TrackInformation> getTrack() {
        if (track == null) {
            track = new ArrayList<>();
        }
        return this.track;
    }

}
