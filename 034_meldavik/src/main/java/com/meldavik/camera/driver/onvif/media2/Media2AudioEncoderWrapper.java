package com.meldavik.camera.driver.onvif.media2;

import com.meldavik.camera.driver.onvif.VxAudioEncoder;

import org.onvif.ver10.schema.AudioEncoder2Configuration;
import org.onvif.ver10.schema.ConfigurationEntity;

/**
 * Media2 audio encoder adapter over the wrapped AudioEncoder2Configuration.
 */
public class Media2AudioEncoderWrapper extends VxAudioEncoder {

    private final AudioEncoder2Configuration cfg;

    public Media2AudioEncoderWrapper(AudioEncoder2Configuration cfg) {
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
