// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.Duration;

/**
 * Read from the camera, changed and sent back with SetVideoEncoderConfiguration, so every member
 * of the schema type is bound in schema order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VideoEncoderConfiguration", propOrder = {"encoding", "resolution", "quality", "rateControl", "mpeg4", "h264", "multicast", "sessionTimeout"})
public class VideoEncoderConfiguration extends ConfigurationEntity {

    @XmlElement(name = "Encoding")
    protected VideoEncoding encoding;

    @XmlElement(name = "Resolution")
    protected VideoResolution resolution;

    @XmlElement(name = "Quality")
    protected float quality;

    @XmlElement(name = "RateControl")
    protected VideoRateControl rateControl;

    @XmlElement(name = "MPEG4")
    protected Mpeg4Configuration mpeg4;

    @XmlElement(name = "H264")
    protected H264Configuration h264;

    @XmlElement(name = "Multicast")
    protected MulticastConfiguration multicast;

    @XmlElement(name = "SessionTimeout")
    protected Duration sessionTimeout;

    public VideoEncoding getEncoding() {
        return encoding;
    }

    public void setEncoding(VideoEncoding value) {
        this.encoding = value;
    }

    public VideoResolution getResolution() {
        return resolution;
    }

    public void setResolution(VideoResolution value) {
        this.resolution = value;
    }

    public float getQuality() {
        return quality;
    }

    public void setQuality(float value) {
        this.quality = value;
    }

    public VideoRateControl getRateControl() {
        return rateControl;
    }

    public void setRateControl(VideoRateControl value) {
        this.rateControl = value;
    }

    public Mpeg4Configuration getMPEG4() {
        return mpeg4;
    }

    public void setMPEG4(Mpeg4Configuration value) {
        this.mpeg4 = value;
    }

    public H264Configuration getH264() {
        return h264;
    }

    public void setH264(H264Configuration value) {
        this.h264 = value;
    }

    public MulticastConfiguration getMulticast() {
        return multicast;
    }

    public void setMulticast(MulticastConfiguration value) {
        this.multicast = value;
    }

}
