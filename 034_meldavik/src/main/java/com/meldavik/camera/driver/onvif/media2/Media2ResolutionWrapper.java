/*
 * Exposes an ONVIF VideoResolution2 as a VxResolution. Width and height read and write the wrapped
 * object directly, so changes show up in any configuration holding it, and get() returns that same
 * instance.
 */
package com.meldavik.camera.driver.onvif.media2;

import com.meldavik.camera.driver.onvif.VxResolution;

import org.onvif.ver10.schema.VideoResolution2;

public class Media2ResolutionWrapper implements VxResolution<VideoResolution2> {
    private final VideoResolution2 res;

    public Media2ResolutionWrapper(VideoResolution2 res) {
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
    public VideoResolution2 get() {
        return res;
    }
}
