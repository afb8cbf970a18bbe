// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Mpeg4Profile")
@XmlEnum
public enum Mpeg4Profile {

    @XmlEnumValue("SP")
    SP("SP"),
    @XmlEnumValue("ASP")
    ASP("ASP");

    private final String value;

    Mpeg4Profile(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static Mpeg4Profile fromValue(String v) {
        for (Mpeg4Profile c : Mpeg4Profile.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
