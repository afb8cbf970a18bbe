/*
 * Adapts a Media2 VideoEncoder2Configuration to VxVideoEncoder. The constructor fills in a missing
 * rate control, resolution and encoding so the frame rate, bitrate and resolution accessors can
 * dereference them without null checks. Setters change only the local object. setConfiguration
 * pushes it to the device with SetVideoEncoderConfiguration, then reads the device's copy back by
 * token and overwrites the local fields. It returns true only when both calls succeed.
 */
package com.meldavik.camera.driver.onvif.media2;

import com.meldavik.camera.driver.onvif.VxResolution;
import com.meldavik.camera.driver.onvif.VxVideoEncoder;
import com.meldavik.camera.onvif.soap.OnvifService;

import java.util.Optional;

import org.onvif.ver10.schema.ConfigurationEntity;
import org.onvif.ver10.schema.MulticastConfiguration;
import org.onvif.ver10.schema.VideoEncoder2Configuration;
import org.onvif.ver10.schema.VideoEncodingMimeNames;
import org.onvif.ver10.schema.VideoRateControl2;
import org.onvif.ver10.schema.VideoResolution2;
import org.onvif.ver20.media.wsdl.GetVideoEncoderConfigurations;
import org.onvif.ver20.media.wsdl.GetVideoEncoderConfigurationsResponse;
import org.onvif.ver20.media.wsdl.SetVideoEncoderConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Media2VideoEncoderWrapper extends VxVideoEncoder {
    protected static final Logger LOG = LoggerFactory.getLogger(VxVideoEncoder.class);
    /**
     * Ninety seconds, used only for the set request. The read-back uses the invoker's default
     * timeout.
     */
    private static final int READ_TIMEOUT_IN_MILLISECONDS = 90000;

    private final VideoEncoder2Configuration cfg;

    public Media2VideoEncoderWrapper(VideoEncoder2Configuration cfg) {
        // Defaults are written into the caller's configuration object itself, and a missing
        // encoding becomes the JPEG MIME name.
        if (cfg.getRateControl() == null) {
            cfg.setRateControl(new VideoRateControl2());
        }
        if (cfg.getResolution() == null) {
            cfg.setResolution(new VideoResolution2());
        }
        if (cfg.getEncoding() == null) {
            cfg.setEncoding(VideoEncodingMimeNames.JPEG.value());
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
        return cfg.getEncoding();
    }

    @Override
    public void setEncoding(String value) {
        cfg.setEncoding(value);
    }

    @Override
    public VxResolution<?> getResolution() {
        // Each call returns a new wrapper around the same VideoResolution2, so setting width or
        // height on it changes cfg directly.
        return VxResolution.newInstance(cfg.getResolution());
    }

    @Override
    public void setResolution(VxResolution<?> value) {
        // A null value, or one not backed by VideoResolution2, is ignored silently. An accepted
        // resolution is stored by reference, not copied.
        Optional.ofNullable(value).map(r -> r.get())
                .filter(r -> r instanceof VideoResolution2)
                .map(r -> (VideoResolution2) r)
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

    @Override
    public void setFrameRateLimit(float value) {
        cfg.getRateControl().setFrameRateLimit(value);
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
        // GOV length may be absent, which gives an empty result.
        return Optional.ofNullable(cfg.getGovLength());
    }

    @Override
    public void setGop(int value) {
        cfg.setGovLength(value);
    }

    @Override
    public Optional<String> getProfile() {
        return Optional.ofNullable(cfg.getProfile());
    }

    @Override
    public void setProfile(String value) {
        cfg.setProfile(value);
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

    @Override
    public boolean setConfiguration(OnvifService service) {
        boolean ret = true;
        try {
            SetVideoEncoderConfiguration request = new SetVideoEncoderConfiguration();
            request.setConfiguration(cfg);
            // On failure ret becomes false and the read-back below is skipped.
            service.noResponseInvoker(request).withTimeoutMillis(READ_TIMEOUT_IN_MILLISECONDS).invoke();
        } catch (Exception ex) {
            LOG.warn("SetVideoEncoderConfiguration failed", ex);
            ret = false;
        }
        if (ret) {
            try {
                GetVideoEncoderConfigurations request = new GetVideoEncoderConfigurations();
                // The device copy is looked up by this configuration's token and the first entry
                // is used. A null response or an empty list leaves the local fields as they were,
                // and the call still returns true.
                request.setConfigurationToken(cfg.getToken());
                Optional.ofNullable(service.invoker(request, GetVideoEncoderConfigurationsResponse.class).invoke())
                        .map(r -> r.getConfigurations())
                        .filter(l -> l.size() > 0)
                        .map(l -> l.get(0))
                        .ifPresent(c -> {
                            // Fields are copied one by one into the existing cfg instead of
                            // replacing it. This keeps the object identity that
                            // Media2ProfileWrapper compares against. The token is not copied
                            // because it is the lookup key.
                            cfg.setName(c.getName());
                            cfg.setEncoding(c.getEncoding());
                            cfg.setResolution(c.getResolution());
                            cfg.setQuality(c.getQuality());
                            cfg.setRateControl(c.getRateControl());
                            cfg.setMulticast(c.getMulticast());
                            cfg.setGovLength(c.getGovLength());
                            cfg.setProfile(c.getProfile());
                        });
            } catch (Exception ex) {
                // A read-back failure returns false even though the set request already succeeded,
                // so false does not mean the device is unchanged.
                LOG.warn("GetVideoEncoderConfiguration failed", ex);
                ret = false;
            }
        }
        return ret;
    }
}
