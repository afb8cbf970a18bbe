// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlList;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VideoEncoder2ConfigurationOptions", propOrder = {"encoding", "qualityRange", "resolutionsAvailable", "bitrateRange"})
public class VideoEncoder2ConfigurationOptions {

    @XmlElement(name = "Encoding")
    protected String encoding;

    @XmlElement(name = "QualityRange")
    protected FloatRange qualityRange;

    @XmlElement(name = "ResolutionsAvailable")
    protected List<VideoResolution2> resolutionsAvailable;

    @XmlElement(name = "BitrateRange")
    protected IntRange bitrateRange;

    @XmlAttribute(name = "GovLengthRange")
    @XmlList
    protected List<Integer> govLengthRange;

    @XmlAttribute(name = "FrameRatesSupported")
    @XmlList
    protected List<Float> frameRatesSupported;

    @XmlAttribute(name = "ProfilesSupported")
    @XmlList
    protected List<String> profilesSupported;

    public String getEncoding() {
        return encoding;
    }

    public FloatRange getQualityRange() {
        return qualityRange;
    }

    public List<VideoResolution2> getResolutionsAvailable() {
        if (resolutionsAvailable == null) {
            resolutionsAvailable = new ArrayList<>();
        }
        return this.resolutionsAvailable;
    }

    public IntRange getBitrateRange() {
        return bitrateRange;
    }

    public List<Integer> getGovLengthRange() {
        if (govLengthRange == null) {
            govLengthRange = new ArrayList<>();
        }
        return this.govLengthRange;
    }

    public List<Float> getFrameRatesSupported() {
        if (frameRatesSupported == null) {
            frameRatesSupported = new ArrayList<>();
        }
        return this.frameRatesSupported;
    }

    public List<String> getProfilesSupported() {
        if (profilesSupported == null) {
            profilesSupported = new ArrayList<>();
        }
        return this.profilesSupported;
    }

}
