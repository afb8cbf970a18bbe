// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AudioEncoderConfiguration", propOrder = {"encoding", "bitrate", "sampleRate", "multicast"})
public class AudioEncoderConfiguration extends ConfigurationEntity {

    /**
     * G711, G726 or AAC.
     */
    @XmlElement(name = "Encoding")
    protected String encoding;

    @XmlElement(name = "Bitrate")
    protected int bitrate;

    @XmlElement(name = "SampleRate")
    protected int sampleRate;

    @XmlElement(name = "Multicast")
    protected MulticastConfiguration multicast;

    public String getEncoding() {
        return encoding;
    }

}
