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
@XmlType(name = "MediaAttributes", propOrder = {"recordingToken", "trackAttributes"})
public class MediaAttributes {

    @XmlElement(name = "RecordingToken")
    protected String recordingToken;

    @XmlElement(name = "TrackAttributes")
    protected List<TrackAttributes> trackAttributes;

    public String getRecordingToken() {
        return recordingToken;
    }

    public List<TrackAttributes> getTrackAttributes() {
        if (trackAttributes == null) {
            trackAttributes = new ArrayList<>();
        }
        return this.trackAttributes;
    }

}
