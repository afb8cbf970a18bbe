package com.meldavik.camera.driver.api;

import java.nio.ByteBuffer;

import org.joda.time.DateTime;

/**
 * One frame of audio and the wall-clock time of its first sample. The setters return the frame so
 * they can be chained.
 */
public class AudioData {

    private ByteBuffer data;
    private DateTime dateTime;

    public ByteBuffer getData() {
        return data;
    }

    public AudioData setData(ByteBuffer data) {
        this.data = data;
        return this;
    }

    public DateTime getDateTime() {
        return dateTime;
    }

    public AudioData setDateTime(DateTime dateTime) {
        this.dateTime = dateTime;
        return this;
    }
}
