// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AudioAttributes", propOrder = {"bitrate", "encoding", "samplerate"})
public class AudioAttributes {

    @XmlElement(name = "Bitrate")
    protected Integer bitrate;

    @XmlElement(name = "Encoding")
    protected String encoding;

    @XmlElement(name = "Samplerate")
    protected int samplerate;

    public Integer getBitrate() {
        return bitrate;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String value) {
        this.encoding = value;
    }

    public int getSamplerate() {
        return samplerate;
    }

}
