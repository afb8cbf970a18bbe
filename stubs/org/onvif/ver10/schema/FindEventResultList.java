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
@XmlType(name = "FindEventResultList", propOrder = {"searchState", "result"})
public class FindEventResultList {

    @XmlElement(name = "SearchState")
    protected SearchState searchState;

    @XmlElement(name = "Result")
    protected List<FindEventResult> result;

    public SearchState getSearchState() {
        return searchState;
    }

    public List<FindEventResult> getResult() {
        if (result == null) {
            result = new ArrayList<>();
        }
        return this.result;
    }

}
