package com.meldavik.camera.driver.http.jpeg;

import com.meldavik.camera.driver.api.VideoReceiver;

import java.net.URI;

/**
 * Fetches JPEG images from a camera over HTTP (by polling single images, or from a multipart MIME
 * stream) and hands each one to the video receiver set.
 */
public interface JpegProvider {

    /**
     * True while images keep arriving.
     */
    boolean isHealthy();

    void start();

    void stop();

    /**
     * Changes the URI images are fetched from and the frame rate they are wanted at. Only a
     * provider that fetches each image itself can; a stream's URI is fixed when it is created.
     */
    default void update(URI uri, float framerate) {
        throw new UnsupportedOperationException("The JPEG stream is fixed when the provider is created");
    }

    /**
     * Where images go; null drops them.
     */
    void setVideoReceiver(VideoReceiver receiver);
}
