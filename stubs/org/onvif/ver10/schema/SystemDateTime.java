// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SystemDateTime", propOrder = {"dateTimeType", "daylightSavings", "timeZone", "utcDateTime", "localDateTime"})
public class SystemDateTime {

    @XmlElement(name = "DateTimeType")
    protected SetDateTimeType dateTimeType;

    @XmlElement(name = "DaylightSavings")
    protected boolean daylightSavings;

    @XmlElement(name = "TimeZone")
    protected TimeZone timeZone;

    @XmlElement(name = "UTCDateTime")
    protected DateTime utcDateTime;

    @XmlElement(name = "LocalDateTime")
    protected DateTime localDateTime;

    public SetDateTimeType getDateTimeType() {
        return dateTimeType;
    }

    public boolean isDaylightSavings() {
        return daylightSavings;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public DateTime getUTCDateTime() {
        return utcDateTime;
    }

    public DateTime getLocalDateTime() {
        return localDateTime;
    }

}
