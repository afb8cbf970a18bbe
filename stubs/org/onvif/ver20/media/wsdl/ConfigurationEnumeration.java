// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver20.media.wsdl;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ConfigurationEnumeration")
@XmlEnum
public enum ConfigurationEnumeration {

    @XmlEnumValue("All")
    ALL("All"),
    @XmlEnumValue("VideoSource")
    VIDEO_SOURCE("VideoSource"),
    @XmlEnumValue("VideoEncoder")
    VIDEO_ENCODER("VideoEncoder"),
    @XmlEnumValue("AudioSource")
    AUDIO_SOURCE("AudioSource"),
    @XmlEnumValue("AudioEncoder")
    AUDIO_ENCODER("AudioEncoder"),
    @XmlEnumValue("AudioOutput")
    AUDIO_OUTPUT("AudioOutput"),
    @XmlEnumValue("AudioDecoder")
    AUDIO_DECODER("AudioDecoder"),
    @XmlEnumValue("Metadata")
    METADATA("Metadata"),
    @XmlEnumValue("Analytics")
    ANALYTICS("Analytics"),
    @XmlEnumValue("PTZ")
    PTZ("PTZ"),
    @XmlEnumValue("Receiver")
    RECEIVER("Receiver");

    private final String value;

    ConfigurationEnumeration(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

}
