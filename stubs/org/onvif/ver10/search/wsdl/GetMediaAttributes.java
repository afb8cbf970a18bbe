// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.search.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"recordingTokens", "time"})
@XmlRootElement(name = "GetMediaAttributes")
public class GetMediaAttributes {

    @XmlElement(name = "RecordingTokens")
    protected List<String> recordingTokens;

    @XmlElement(name = "Time")
    protected XMLGregorianCalendar time;

    public List<String> getRecordingTokens() {
        if (recordingTokens == null) {
            recordingTokens = new ArrayList<>();
        }
        return this.recordingTokens;
    }

    public void setTime(XMLGregorianCalendar value) {
        this.time = value;
    }

}
