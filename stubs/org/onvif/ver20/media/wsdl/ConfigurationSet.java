// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver20.media.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.AudioDecoderConfiguration;
import org.onvif.ver10.schema.AudioEncoder2Configuration;
import org.onvif.ver10.schema.AudioOutputConfiguration;
import org.onvif.ver10.schema.AudioSourceConfiguration;
import org.onvif.ver10.schema.MetadataConfiguration;
import org.onvif.ver10.schema.PTZConfiguration;
import org.onvif.ver10.schema.VideoAnalyticsConfiguration;
import org.onvif.ver10.schema.VideoEncoder2Configuration;
import org.onvif.ver10.schema.VideoSourceConfiguration;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConfigurationSet", propOrder = {"videoSource", "audioSource", "videoEncoder", "audioEncoder", "analytics", "ptz", "metadata", "audioOutput", "audioDecoder"})
public class ConfigurationSet {

    @XmlElement(name = "VideoSource")
    protected VideoSourceConfiguration videoSource;

    @XmlElement(name = "AudioSource")
    protected AudioSourceConfiguration audioSource;

    @XmlElement(name = "VideoEncoder")
    protected VideoEncoder2Configuration videoEncoder;

    @XmlElement(name = "AudioEncoder")
    protected AudioEncoder2Configuration audioEncoder;

    @XmlElement(name = "Analytics")
    protected VideoAnalyticsConfiguration analytics;

    @XmlElement(name = "PTZ")
    protected PTZConfiguration ptz;

    @XmlElement(name = "Metadata")
    protected MetadataConfiguration metadata;

    @XmlElement(name = "AudioOutput")
    protected AudioOutputConfiguration audioOutput;

    @XmlElement(name = "AudioDecoder")
    protected AudioDecoderConfiguration audioDecoder;

    public VideoSourceConfiguration getVideoSource() {
        return videoSource;
    }

    public void setVideoSource(VideoSourceConfiguration value) {
        this.videoSource = value;
    }

    public AudioSourceConfiguration getAudioSource() {
        return audioSource;
    }

    public void setAudioSource(AudioSourceConfiguration value) {
        this.audioSource = value;
    }

    public VideoEncoder2Configuration getVideoEncoder() {
        return videoEncoder;
    }

    public void setVideoEncoder(VideoEncoder2Configuration value) {
        this.videoEncoder = value;
    }

    public AudioEncoder2Configuration getAudioEncoder() {
        return audioEncoder;
    }

    public void setAudioEncoder(AudioEncoder2Configuration value) {
        this.audioEncoder = value;
    }

    public VideoAnalyticsConfiguration getAnalytics() {
        return analytics;
    }

    public void setAnalytics(VideoAnalyticsConfiguration value) {
        this.analytics = value;
    }

    public PTZConfiguration getPTZ() {
        return ptz;
    }

    public void setPTZ(PTZConfiguration value) {
        this.ptz = value;
    }

    public MetadataConfiguration getMetadata() {
        return metadata;
    }

    public void setMetadata(MetadataConfiguration value) {
        this.metadata = value;
    }

    public AudioOutputConfiguration getAudioOutput() {
        return audioOutput;
    }

    public void setAudioOutput(AudioOutputConfiguration value) {
        this.audioOutput = value;
    }

    public AudioDecoderConfiguration getAudioDecoder() {
        return audioDecoder;
    }

    public void setAudioDecoder(AudioDecoderConfiguration value) {
        this.audioDecoder = value;
    }

}
