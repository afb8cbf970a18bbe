// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.search.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

import org.onvif.ver10.schema.SearchScope;
import org.onvif.ver10.schema.eventfilter.EventFilter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"startPoint", "endPoint", "scope", "searchFilter", "includeStartState", "maxMatches", "keepAliveTime"})
@XmlRootElement(name = "FindEvents")
public class FindEvents {

    @XmlElement(name = "StartPoint")
    protected XMLGregorianCalendar startPoint;

    @XmlElement(name = "EndPoint")
    protected XMLGregorianCalendar endPoint;

    @XmlElement(name = "Scope")
    protected SearchScope scope;

    @XmlElement(name = "SearchFilter")
    protected EventFilter searchFilter;

    @XmlElement(name = "IncludeStartState")
    protected boolean includeStartState;

    @XmlElement(name = "MaxMatches")
    protected Integer maxMatches;

    @XmlElement(name = "KeepAliveTime")
    protected Duration keepAliveTime;

    public void setStartPoint(XMLGregorianCalendar value) {
        this.startPoint = value;
    }

    public void setEndPoint(XMLGregorianCalendar value) {
        this.endPoint = value;
    }

    public void setScope(SearchScope value) {
        this.scope = value;
    }

    public void setSearchFilter(EventFilter value) {
        this.searchFilter = value;
    }

    public void setIncludeStartState(boolean value) {
        this.includeStartState = value;
    }

    public void setMaxMatches(Integer value) {
        this.maxMatches = value;
    }

    public void setKeepAliveTime(Duration value) {
        this.keepAliveTime = value;
    }

}
