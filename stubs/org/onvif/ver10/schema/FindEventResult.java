// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

import org.oasis_open.docs.wsn.b_2.NotificationMessageHolderType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FindEventResult", propOrder = {"recordingToken", "time", "event"})
public class FindEventResult {

    @XmlElement(name = "RecordingToken")
    protected String recordingToken;

    @XmlElement(name = "Time")
    protected XMLGregorianCalendar time;

    @XmlElement(name = "Event")
    protected NotificationMessageHolderType event;

    public String getRecordingToken() {
        return recordingToken;
    }

    public XMLGregorianCalendar getTime() {
        return time;
    }

    public NotificationMessageHolderType getEvent() {
        return event;
    }

}
