// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The media1 encoder options: one options block per encoding, the bitrate ranges in the extension.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VideoEncoderConfigurationOptions", propOrder = {"qualityRange", "jpeg", "mpeg4", "h264", "extension"})
public class VideoEncoderConfigurationOptions {

    @XmlElement(name = "QualityRange")
    protected IntRange qualityRange;

    @XmlElement(name = "JPEG")
    protected JpegOptions jpeg;

    @XmlElement(name = "MPEG4")
    protected Mpeg4Options mpeg4;

    @XmlElement(name = "H264")
    protected H264Options h264;

    @XmlElement(name = "Extension")
    protected Extension extension;

    public IntRange getQualityRange() {
        return qualityRange;
    }

    public JpegOptions getJPEG() {
        return jpeg;
    }

    public Mpeg4Options getMPEG4() {
        return mpeg4;
    }

    public H264Options getH264() {
        return h264;
    }

    public Extension getExtension() {
        return extension;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "JpegOptions", propOrder = {"resolutionsAvailable", "frameRateRange", "encodingIntervalRange", "bitrateRange"})
    public static class JpegOptions {

        @XmlElement(name = "ResolutionsAvailable")
        protected List<VideoResolution> resolutionsAvailable;

        @XmlElement(name = "FrameRateRange")
        protected IntRange frameRateRange;

        @XmlElement(name = "EncodingIntervalRange")
        protected IntRange encodingIntervalRange;

        /**
         * Only in the options of the extension (JpegOptions2).
         */
        @XmlElement(name = "BitrateRange")
        protected IntRange bitrateRange;

        public List<VideoResolution> getResolutionsAvailable() {
            if (resolutionsAvailable == null) {
                resolutionsAvailable = new ArrayList<>();
            }
            return resolutionsAvailable;
        }

        public IntRange getFrameRateRange() {
            return frameRateRange;
        }

        public IntRange getEncodingIntervalRange() {
            return encodingIntervalRange;
        }

        public IntRange getBitrateRange() {
            return bitrateRange;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "Mpeg4Options", propOrder = {"resolutionsAvailable", "govLengthRange", "frameRateRange", "encodingIntervalRange", "mpeg4ProfilesSupported", "bitrateRange"})
    public static class Mpeg4Options {

        @XmlElement(name = "ResolutionsAvailable")
        protected List<VideoResolution> resolutionsAvailable;

        @XmlElement(name = "GovLengthRange")
        protected IntRange govLengthRange;

        @XmlElement(name = "FrameRateRange")
        protected IntRange frameRateRange;

        @XmlElement(name = "EncodingIntervalRange")
        protected IntRange encodingIntervalRange;

        @XmlElement(name = "Mpeg4ProfilesSupported")
        protected List<Mpeg4Profile> mpeg4ProfilesSupported;

        @XmlElement(name = "BitrateRange")
        protected IntRange bitrateRange;

        public List<VideoResolution> getResolutionsAvailable() {
            if (resolutionsAvailable == null) {
                resolutionsAvailable = new ArrayList<>();
            }
            return resolutionsAvailable;
        }

        public IntRange getGovLengthRange() {
            return govLengthRange;
        }

        public IntRange getFrameRateRange() {
            return frameRateRange;
        }

        public IntRange getEncodingIntervalRange() {
            return encodingIntervalRange;
        }

        public List<Mpeg4Profile> getMpeg4ProfilesSupported() {
            if (mpeg4ProfilesSupported == null) {
                mpeg4ProfilesSupported = new ArrayList<>();
            }
            return mpeg4ProfilesSupported;
        }

        public IntRange getBitrateRange() {
            return bitrateRange;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "H264Options", propOrder = {"resolutionsAvailable", "govLengthRange", "frameRateRange", "encodingIntervalRange", "h264ProfilesSupported", "bitrateRange"})
    public static class H264Options {

        @XmlElement(name = "ResolutionsAvailable")
        protected List<VideoResolution> resolutionsAvailable;

        @XmlElement(name = "GovLengthRange")
        protected IntRange govLengthRange;

        @XmlElement(name = "FrameRateRange")
        protected IntRange frameRateRange;

        @XmlElement(name = "EncodingIntervalRange")
        protected IntRange encodingIntervalRange;

        @XmlElement(name = "H264ProfilesSupported")
        protected List<H264Profile> h264ProfilesSupported;

        @XmlElement(name = "BitrateRange")
        protected IntRange bitrateRange;

        public List<VideoResolution> getResolutionsAvailable() {
            if (resolutionsAvailable == null) {
                resolutionsAvailable = new ArrayList<>();
            }
            return resolutionsAvailable;
        }

        public IntRange getGovLengthRange() {
            return govLengthRange;
        }

        public IntRange getFrameRateRange() {
            return frameRateRange;
        }

        public IntRange getEncodingIntervalRange() {
            return encodingIntervalRange;
        }

        public List<H264Profile> getH264ProfilesSupported() {
            if (h264ProfilesSupported == null) {
                h264ProfilesSupported = new ArrayList<>();
            }
            return h264ProfilesSupported;
        }

        public IntRange getBitrateRange() {
            return bitrateRange;
        }
    }

    /**
     * VideoEncoderOptionsExtension: the same options again with a bitrate range each.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "VideoEncoderOptionsExtension", propOrder = {"jpeg", "mpeg4", "h264"})
    public static class Extension {

        @XmlElement(name = "JPEG")
        protected JpegOptions jpeg;

        @XmlElement(name = "MPEG4")
        protected Mpeg4Options mpeg4;

        @XmlElement(name = "H264")
        protected H264Options h264;

        public JpegOptions getJPEG() {
            return jpeg;
        }

        public Mpeg4Options getMPEG4() {
            return mpeg4;
        }

        public H264Options getH264() {
            return h264;
        }
    }

}
