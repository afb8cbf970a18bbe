// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "VideoEncodingProfiles")
@XmlEnum
public enum VideoEncodingProfiles {

    @XmlEnumValue("Simple")
    SIMPLE("Simple"),
    @XmlEnumValue("AdvancedSimple")
    ADVANCED_SIMPLE("AdvancedSimple"),
    @XmlEnumValue("Baseline")
    BASELINE("Baseline"),
    @XmlEnumValue("Main")
    MAIN("Main"),
    @XmlEnumValue("Main10")
    MAIN_10("Main10"),
    @XmlEnumValue("Extended")
    EXTENDED("Extended"),
    @XmlEnumValue("High")
    HIGH("High");

    private final String value;

    VideoEncodingProfiles(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

}
