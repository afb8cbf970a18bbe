// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.schema;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Read from the camera, changed and sent back with SetVideoEncoderConfiguration: the members
 * without accessors are bound so that nothing the camera sent is lost on the way back.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VideoEncoder2Configuration", propOrder = {"encoding", "resolution", "rateControl", "multicast", "quality", "any"})
public class VideoEncoder2Configuration extends ConfigurationEntity {

    @XmlElement(name = "Encoding")
    protected String encoding;

    @XmlElement(name = "Resolution")
    protected VideoResolution2 resolution;

    @XmlElement(name = "RateControl")
    protected VideoRateControl2 rateControl;

    @XmlElement(name = "Multicast")
    protected MulticastConfiguration multicast;

    @XmlElement(name = "Quality")
    protected float quality;

    @XmlAnyElement(lax = true)
    protected List<Object> any;

    @XmlAttribute(name = "GuaranteedFrameRate")
    protected Boolean guaranteedFrameRate;

    @XmlAttribute(name = "GovLength")
    protected Integer govLength;

    @XmlAttribute(name = "Profile")
    protected String profile;

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String value) {
        this.encoding = value;
    }

    public VideoResolution2 getResolution() {
        return resolution;
    }

    public void setResolution(VideoResolution2 value) {
        this.resolution = value;
    }

    public VideoRateControl2 getRateControl() {
        return rateControl;
    }

    public void setRateControl(VideoRateControl2 value) {
        this.rateControl = value;
    }

    public MulticastConfiguration getMulticast() {
        return multicast;
    }

    public void setMulticast(MulticastConfiguration value) {
        this.multicast = value;
    }

    public float getQuality() {
        return quality;
    }

    public void setQuality(float value) {
        this.quality = value;
    }

    public Integer getGovLength() {
        return govLength;
    }

    public void setGovLength(Integer value) {
        this.govLength = value;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String value) {
        this.profile = value;
    }

}
