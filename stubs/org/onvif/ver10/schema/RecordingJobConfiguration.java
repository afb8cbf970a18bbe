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
@XmlType(name = "RecordingJobConfiguration", propOrder = {"recordingToken", "source"})
public class RecordingJobConfiguration {

    @XmlElement(name = "RecordingToken")
    protected String recordingToken;

    @XmlElement(name = "Source")
    protected List<RecordingJobSource> source;

    public String getRecordingToken() {
        return recordingToken;
    }

    public List<RecordingJobSource> getSource() {
        if (source == null) {
            source = new ArrayList<>();
        }
        return this.source;
    }

}
