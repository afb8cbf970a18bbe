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

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"searchToken", "minResults", "maxResults", "waitTime"})
@XmlRootElement(name = "GetEventSearchResults")
public class GetEventSearchResults {

    @XmlElement(name = "SearchToken")
    protected String searchToken;

    @XmlElement(name = "MinResults")
    protected Integer minResults;

    @XmlElement(name = "MaxResults")
    protected Integer maxResults;

    @XmlElement(name = "WaitTime")
    protected Duration waitTime;

    public void setSearchToken(String value) {
        this.searchToken = value;
    }

    public void setMinResults(Integer value) {
        this.minResults = value;
    }

    public void setMaxResults(Integer value) {
        this.maxResults = value;
    }

    public Duration getWaitTime() {
        return waitTime;
    }

    public void setWaitTime(Duration value) {
        this.waitTime = value;
    }

}
