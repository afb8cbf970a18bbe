package com.meldavik.camera.driver.onvif.media1;

import com.meldavik.camera.driver.onvif.VxResolution;

import org.onvif.ver10.schema.VideoResolution;

/**
 * Live view over a Media1 VideoResolution. Setters change the wrapped object directly, and get()
 * returns that same object.
 */
public class Media1ResolutionWrapper implements VxResolution<VideoResolution> {
    private final VideoResolution res;

    public Media1ResolutionWrapper(VideoResolution res) {
        this.res = res;
    }

    @Override
    public int getWidth() {
        return res.getWidth();
    }

    @Override
    public void setWidth(int width) {
        res.setWidth(width);
    }

    @Override
    public int getHeight() {
        return res.getHeight();
    }

    @Override
    public void setHeight(int height) {
        res.setHeight(height);
    }

    @Override
    public VideoResolution get() {
        return res;
    }
}
