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
 * The members without accessors keep what the camera sent when the configuration is sent back.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VideoRateControl2", propOrder = {"frameRateLimit", "bitrateLimit", "any"})
public class VideoRateControl2 {

    @XmlElement(name = "FrameRateLimit")
    protected float frameRateLimit;

    @XmlElement(name = "BitrateLimit")
    protected int bitrateLimit;

    @XmlAnyElement(lax = true)
    protected List<Object> any;

    @XmlAttribute(name = "ConstantBitRate")
    protected Boolean constantBitRate;

    public float getFrameRateLimit() {
        return frameRateLimit;
    }

    public void setFrameRateLimit(float value) {
        this.frameRateLimit = value;
    }

    public int getBitrateLimit() {
        return bitrateLimit;
    }

    public void setBitrateLimit(int value) {
        this.bitrateLimit = value;
    }

}
