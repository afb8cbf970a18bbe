/*
 * Carries one video frame's buffer, timestamp and track number, created through a builder that
 * writes its values straight into a single frame object.
 */
package com.meldavik.camera.driver.api;

import java.nio.ByteBuffer;

import org.joda.time.DateTime;

public class VideoFrame {

    private ByteBuffer data;
    private DateTime dateTime;
    private int track;

    /**
     * Track defaults to 1 when the builder never sets it.
     */
    private VideoFrame() {
        track = 1;
    }

    public ByteBuffer getData() {
        return data;
    }

    public DateTime getDateTime() {
        return dateTime;
    }

    public int getTrack() {
        return track;
    }

    public static VideoFrameBuilder builder() {
        return new VideoFrameBuilder();
    }

    public static class VideoFrameBuilder {
        private VideoFrame videoFrame;

        private VideoFrameBuilder() {
            videoFrame = new VideoFrame();
        }

        public VideoFrameBuilder data(ByteBuffer data) {
            videoFrame.data = data;
            return this;
        }

        public VideoFrameBuilder dateTime(DateTime dateTime) {
            videoFrame.dateTime = dateTime;
            return this;
        }

        public VideoFrameBuilder track(int track) {
            videoFrame.track = track;
            return this;
        }

        /**
         * Returns the same instance the builder has been filling, so repeated builds share one
         * frame and setter calls made after build still change it.
         */
        public VideoFrame build() {
            return videoFrame;
        }
    }
}
