// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TrackAttributes", propOrder = {"trackInformation", "videoAttributes", "audioAttributes"})
public class TrackAttributes {

    @XmlElement(name = "TrackInformation")
    protected TrackInformation trackInformation;

    @XmlElement(name = "VideoAttributes")
    protected VideoAttributes videoAttributes;

    @XmlElement(name = "AudioAttributes")
    protected AudioAttributes audioAttributes;

    public TrackInformation getTrackInformation() {
        return trackInformation;
    }

    public void setTrackInformation(TrackInformation value) {
        this.trackInformation = value;
    }

    public VideoAttributes getVideoAttributes() {
        return videoAttributes;
    }

    public void setVideoAttributes(VideoAttributes value) {
        this.videoAttributes = value;
    }

    public AudioAttributes getAudioAttributes() {
        return audioAttributes;
    }

    public void setAudioAttributes(AudioAttributes value) {
        this.audioAttributes = value;
    }

}
