package com.meldavik.camera.driver.onvif;

import com.meldavik.camera.driver.onvif.media1.Media1VideoEncoderWrapper;
import com.meldavik.camera.driver.onvif.media2.Media2VideoEncoderWrapper;
import com.meldavik.camera.onvif.soap.OnvifService;

import java.util.Optional;

import org.onvif.ver10.schema.ConfigurationEntity;
import org.onvif.ver10.schema.MulticastConfiguration;
import org.onvif.ver10.schema.VideoEncoder2Configuration;
import org.onvif.ver10.schema.VideoEncoderConfiguration;

/**
 * Common view over media1 and media2 video encoder configurations. It is a configuration entity
 * itself, so profiles add, list and remove it like any other configuration; get() returns the
 * wrapped ONVIF configuration that goes on the wire.
 */
public abstract class VxVideoEncoder extends ConfigurationEntity {

    @Override
    public abstract String getName();

    @Override
    public abstract void setName(String value);

    @Override
    public abstract String getToken();

    @Override
    public abstract void setToken(String value);

    /**
     * The encoding by its ONVIF name (JPEG, MPEG4 or MPV4-ES, H264, H265).
     */
    public abstract String getEncoding();

    public abstract void setEncoding(String value);

    public abstract VxResolution<?> getResolution();

    public abstract void setResolution(VxResolution<?> value);

    public abstract float getQuality();

    public abstract void setQuality(float value);

    public abstract float getFrameRateLimit();

    public abstract void setFrameRateLimit(float value);

    /**
     * In kilobits per second, as ONVIF gives it.
     */
    public abstract int getBitrateLimit();

    public abstract void setBitrateLimit(int value);

    public abstract Optional<Integer> getGop();

    public abstract void setGop(int value);

    public abstract Optional<String> getProfile();

    public abstract void setProfile(String value);

    public abstract MulticastConfiguration getMulticast();

    public abstract void setMulticast(MulticastConfiguration value);

    public abstract ConfigurationEntity get();

    /**
     * Sends the configuration to the device and reads back what it accepted; false when either
     * step fails.
     */
    public abstract boolean setConfiguration(OnvifService service);

    public static VxVideoEncoder newInstance(VideoEncoderConfiguration cfg) {
        return new Media1VideoEncoderWrapper(cfg);
    }

    public static VxVideoEncoder newInstance(VideoEncoder2Configuration cfg) {
        return new Media2VideoEncoderWrapper(cfg);
    }
}
