// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AudioEncoder2Configuration", propOrder = {"encoding", "multicast", "bitrate", "sampleRate"})
public class AudioEncoder2Configuration extends ConfigurationEntity {

    /**
     * The RTP payload name, such as PCMU, G726 or MP4A-LATM.
     */
    @XmlElement(name = "Encoding")
    protected String encoding;

    @XmlElement(name = "Multicast")
    protected MulticastConfiguration multicast;

    @XmlElement(name = "Bitrate")
    protected int bitrate;

    @XmlElement(name = "SampleRate")
    protected int sampleRate;

    public String getEncoding() {
        return encoding;
    }

}
