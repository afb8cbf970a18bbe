package com.meldavik.camera.driver.onvif;

import com.meldavik.camera.driver.onvif.media1.Media1ResolutionWrapper;
import com.meldavik.camera.driver.onvif.media2.Media2ResolutionWrapper;

import org.onvif.ver10.schema.VideoResolution;
import org.onvif.ver10.schema.VideoResolution2;

/**
 * Common view over media1 and media2 resolutions; get() returns the wrapped ONVIF object.
 */
public interface VxResolution<T> {

    public int getWidth();

    public void setWidth(int width);

    public int getHeight();

    public void setHeight(int height);

    public T get();

    public static VxResolution<VideoResolution> newInstance(VideoResolution res) {
        return new Media1ResolutionWrapper(res);
    }

    public static VxResolution<VideoResolution2> newInstance(VideoResolution2 res) {
        return new Media2ResolutionWrapper(res);
    }
}
