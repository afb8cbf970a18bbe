// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.events.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.oasis_open.docs.wsn.t_1.TopicSetType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"topicSet"})
@XmlRootElement(name = "GetEventPropertiesResponse")
public class GetEventPropertiesResponse {

    @XmlElement(name = "TopicSet", namespace = "http://docs.oasis-open.org/wsn/t-1")
    protected TopicSetType topicSet;

    public TopicSetType getTopicSet() {
        return topicSet;
    }

}
