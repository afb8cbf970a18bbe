package com.meldavik.camera.driver.api;

import java.nio.ByteBuffer;

import org.joda.time.DateTime;

/**
 * One RTP packet (header included) as received from a device, with the wall-clock time it stands
 * for and the track (from 1) it belongs to.
 */
public class RTPPacket {

    private ByteBuffer data;
    private DateTime dateTime;
    private Integer trackNumber;

    /**
     * Packets default to track 1 unless the builder sets another.
     */
    private RTPPacket() {
        trackNumber = 1;
    }

    public ByteBuffer getData() {
        return data;
    }

    public DateTime getDateTime() {
        return dateTime;
    }

    public Integer getTrackNumber() {
        return trackNumber;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final RTPPacket packet;

        private Builder() {
            packet = new RTPPacket();
        }

        public Builder data(ByteBuffer data) {
            packet.data = data;
            return this;
        }

        public Builder dateTime(DateTime dateTime) {
            packet.dateTime = dateTime;
            return this;
        }

        public Builder trackNumber(int trackNumber) {
            packet.trackNumber = trackNumber;
            return this;
        }

        public RTPPacket build() {
            return packet;
        }
    }
}
