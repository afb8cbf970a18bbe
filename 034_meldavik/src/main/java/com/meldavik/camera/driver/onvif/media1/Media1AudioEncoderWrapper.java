package com.meldavik.camera.driver.onvif.media1;

import com.meldavik.camera.driver.onvif.VxAudioEncoder;

import org.onvif.ver10.schema.AudioEncoderConfiguration;
import org.onvif.ver10.schema.ConfigurationEntity;

/**
 * Media1 audio encoder adapter over the wrapped AudioEncoderConfiguration.
 */
public class Media1AudioEncoderWrapper extends VxAudioEncoder {

    private final AudioEncoderConfiguration cfg;

    public Media1AudioEncoderWrapper(AudioEncoderConfiguration cfg) {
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
    public ConfigurationEntity get() {
        return cfg;
    }
}
