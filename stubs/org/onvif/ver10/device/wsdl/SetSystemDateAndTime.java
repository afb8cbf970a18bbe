// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.device.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.DateTime;
import org.onvif.ver10.schema.SetDateTimeType;
import org.onvif.ver10.schema.TimeZone;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"dateTimeType", "daylightSavings", "timeZone", "utcDateTime"})
@XmlRootElement(name = "SetSystemDateAndTime")
public class SetSystemDateAndTime {

    @XmlElement(name = "DateTimeType")
    protected SetDateTimeType dateTimeType;

    @XmlElement(name = "DaylightSavings")
    protected boolean daylightSavings;

    @XmlElement(name = "TimeZone")
    protected TimeZone timeZone;

    @XmlElement(name = "UTCDateTime")
    protected DateTime utcDateTime;

    public SetDateTimeType getDateTimeType() {
        return dateTimeType;
    }

    public void setDateTimeType(SetDateTimeType value) {
        this.dateTimeType = value;
    }

    public boolean isDaylightSavings() {
        return daylightSavings;
    }

    public void setDaylightSavings(boolean value) {
        this.daylightSavings = value;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone value) {
        this.timeZone = value;
    }

    public DateTime getUtcDateTime() {
        return utcDateTime;
    }

    public void setUtcDateTime(DateTime value) {
        this.utcDateTime = value;
    }

}
