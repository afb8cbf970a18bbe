package com.meldavik.camera.driver.onvif.media1;

import com.meldavik.camera.driver.onvif.EncodingMapper;
import com.meldavik.camera.driver.onvif.VxResolution;
import com.meldavik.camera.driver.onvif.VxVideoEncoder;
import com.meldavik.camera.onvif.soap.OnvifService;

import java.util.Optional;

import org.onvif.ver10.media.wsdl.GetVideoEncoderConfiguration;
import org.onvif.ver10.media.wsdl.GetVideoEncoderConfigurationResponse;
import org.onvif.ver10.media.wsdl.SetVideoEncoderConfiguration;
import org.onvif.ver10.schema.ConfigurationEntity;
import org.onvif.ver10.schema.H264Configuration;
import org.onvif.ver10.schema.H264Profile;
import org.onvif.ver10.schema.Mpeg4Configuration;
import org.onvif.ver10.schema.Mpeg4Profile;
import org.onvif.ver10.schema.MulticastConfiguration;
import org.onvif.ver10.schema.VideoEncoderConfiguration;
import org.onvif.ver10.schema.VideoEncoding;
import org.onvif.ver10.schema.VideoRateControl;
import org.onvif.ver10.schema.VideoResolution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Media1 video encoder adapter. Getters and setters work directly on the wrapped
 * VideoEncoderConfiguration; the GOP length and profile live in its MPEG4 or H264 part, so they
 * follow the current encoding (JPEG has neither).
 */
public class Media1VideoEncoderWrapper extends VxVideoEncoder {
    protected static final Logger LOG = LoggerFactory.getLogger(VxVideoEncoder.class);
    /**
     * Long read timeout, because applying encoder settings can take a device a long time.
     */
    private static final int READ_TIMEOUT_IN_MILLISECONDS = 90000;

    private final VideoEncoderConfiguration cfg;

    public Media1VideoEncoderWrapper(VideoEncoderConfiguration cfg) {
        // Defaults are filled into the passed configuration itself, so the rate control and
        // resolution accessors never see null. A missing encoding becomes JPEG.
        if (cfg.getRateControl() == null) {
            cfg.setRateControl(new VideoRateControl());
        }
        if (cfg.getResolution() == null) {
            cfg.setResolution(new VideoResolution());
        }
        if (cfg.getEncoding() == null) {
            cfg.setEncoding(VideoEncoding.JPEG);
        }
        this.cfg = cfg;
    }

    @Override
    public String getName() {
        return cfg.getName();
    }

    @Override
    public void setName(String value) {
        cfg.setName(value);
    }

    @Override
    public String getToken() {
        return cfg.getToken();
    }

    @Override
    public void setToken(String value) {
        cfg.setToken(value);
    }

    @Override
    public String getEncoding() {
        return cfg.getEncoding().value();
    }

    /**
     * Takes media1 or media2 names (MPV4-ES becomes MPEG4); H265 has no media1 encoding and is
     * refused.
     */
    @Override
    public void setEncoding(String value) {
        switch (EncodingMapper.toVideoFormat(value)) {
            case MJPEG:
                cfg.setEncoding(VideoEncoding.JPEG);
                break;
            case MPEG4:
                cfg.setEncoding(VideoEncoding.MPEG_4);
                if (cfg.getMPEG4() == null) {
                    cfg.setMPEG4(new Mpeg4Configuration());
                }
                break;
            case H264:
                cfg.setEncoding(VideoEncoding.H_264);
                if (cfg.getH264() == null) {
                    cfg.setH264(new H264Configuration());
                }
                break;
            default:
                throw new IllegalArgumentException("unsupported media1 encoding " + value);
        }
    }

    @Override
    public VxResolution<?> getResolution() {
        return VxResolution.newInstance(cfg.getResolution());
    }

    @Override
    public void setResolution(VxResolution<?> value) {
        // Null or non-Media1 resolutions are ignored silently, and the current resolution is kept.
        Optional.ofNullable(value).map(r -> r.get())
                .filter(r -> r instanceof VideoResolution)
                .map(r -> (VideoResolution) r)
                .ifPresent(r -> cfg.setResolution(r));
    }

    @Override
    public float getQuality() {
        return cfg.getQuality();
    }

    @Override
    public void setQuality(float value) {
        cfg.setQuality(value);
    }

    @Override
    public float getFrameRateLimit() {
        return cfg.getRateControl().getFrameRateLimit();
    }

    /**
     * Media1 frame rates are whole numbers; the value is rounded.
     */
    @Override
    public void setFrameRateLimit(float value) {
        cfg.getRateControl().setFrameRateLimit(Math.round(value));
    }

    @Override
    public int getBitrateLimit() {
        return cfg.getRateControl().getBitrateLimit();
    }

    @Override
    public void setBitrateLimit(int value) {
        cfg.getRateControl().setBitrateLimit(value);
    }

    @Override
    public Optional<Integer> getGop() {
        switch (cfg.getEncoding()) {
            case H_264:
                return Optional.ofNullable(cfg.getH264()).map(H264Configuration::getGovLength);
            case MPEG_4:
                return Optional.ofNullable(cfg.getMPEG4()).map(Mpeg4Configuration::getGovLength);
            default:
                return Optional.empty();
        }
    }

    @Override
    public void setGop(int value) {
        switch (cfg.getEncoding()) {
            case H_264:
                if (cfg.getH264() == null) {
                    cfg.setH264(new H264Configuration());
                }
                cfg.getH264().setGovLength(value);
                break;
            case MPEG_4:
                if (cfg.getMPEG4() == null) {
                    cfg.setMPEG4(new Mpeg4Configuration());
                }
                cfg.getMPEG4().setGovLength(value);
                break;
            default:
                break;
        }
    }

    @Override
    public Optional<String> getProfile() {
        switch (cfg.getEncoding()) {
            case H_264:
                return Optional.ofNullable(cfg.getH264()).map(H264Configuration::getH264Profile).map(H264Profile::value);
            case MPEG_4:
                return Optional.ofNullable(cfg.getMPEG4()).map(Mpeg4Configuration::getMpeg4Profile)
                        .map(Mpeg4Profile::value);
            default:
                return Optional.empty();
        }
    }

    /**
     * Takes the profile names of the current encoding (Baseline, Main, High ... or SP, ASP).
     */
    @Override
    public void setProfile(String value) {
        switch (cfg.getEncoding()) {
            case H_264:
                if (cfg.getH264() == null) {
                    cfg.setH264(new H264Configuration());
                }
                cfg.getH264().setH264Profile(H264Profile.fromValue(value));
                break;
            case MPEG_4:
                if (cfg.getMPEG4() == null) {
                    cfg.setMPEG4(new Mpeg4Configuration());
                }
                cfg.getMPEG4().setMpeg4Profile(Mpeg4Profile.fromValue(value));
                break;
            default:
                break;
        }
    }

    @Override
    public MulticastConfiguration getMulticast() {
        return cfg.getMulticast();
    }

    @Override
    public void setMulticast(MulticastConfiguration value) {
        cfg.setMulticast(value);
    }

    @Override
    public ConfigurationEntity get() {
        return cfg;
    }

    /**
     * Returns false if either the set or the refresh fails. When the set fails, the refresh is
     * skipped and local values stay as the caller edited them.
     */
    @Override
    public boolean setConfiguration(OnvifService service) {
        try {
            SetVideoEncoderConfiguration request = new SetVideoEncoderConfiguration();
            request.setConfiguration(cfg);
            request.setForcePersistence(true);
            service.noResponseInvoker(request).withTimeoutMillis(READ_TIMEOUT_IN_MILLISECONDS).invoke();
        } catch (Exception ex) {
            LOG.warn("SetVideoEncoderConfiguration failed", ex);
            return false;
        }
        try {
            GetVideoEncoderConfiguration request = new GetVideoEncoderConfiguration();
            request.setConfigurationToken(cfg.getToken());
            // Reads the configuration back so local fields reflect what the device accepted.
            Optional.ofNullable(service.invoker(request, GetVideoEncoderConfigurationResponse.class).invoke())
                    .map(GetVideoEncoderConfigurationResponse::getConfiguration)
                    .ifPresent(c -> {
                        cfg.setName(c.getName());
                        cfg.setEncoding(c.getEncoding());
                        cfg.setResolution(c.getResolution());
                        cfg.setQuality(c.getQuality());
                        cfg.setRateControl(c.getRateControl());
                        cfg.setMPEG4(c.getMPEG4());
                        cfg.setH264(c.getH264());
                        cfg.setMulticast(c.getMulticast());
                    });
        } catch (Exception ex) {
            LOG.warn("GetVideoEncoderConfiguration failed", ex);
            return false;
        }
        return true;
    }
}
