// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.events.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

import org.oasis_open.docs.wsn.b_2.NotificationMessageHolderType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"currentTime", "terminationTime", "notificationMessage"})
@XmlRootElement(name = "PullMessagesResponse")
public class PullMessagesResponse {

    @XmlElement(name = "CurrentTime")
    protected XMLGregorianCalendar currentTime;

    @XmlElement(name = "TerminationTime")
    protected XMLGregorianCalendar terminationTime;

    @XmlElement(name = "NotificationMessage", namespace = "http://docs.oasis-open.org/wsn/b-2")
    protected List<NotificationMessageHolderType> notificationMessage;

    public XMLGregorianCalendar getCurrentTime() {
        return currentTime;
    }

    public XMLGregorianCalendar getTerminationTime() {
        return terminationTime;
    }

    public List<NotificationMessageHolderType> getNotificationMessage() {
        if (notificationMessage == null) {
            notificationMessage = new ArrayList<>();
        }
        return this.notificationMessage;
    }

}
