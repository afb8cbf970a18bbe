package com.meldavik.camera.driver.api;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.net.HostAndPort;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Where each track of a multicast stream is sent: its RTP payload type and its group address and
 * port, in track order (index 0 is track 1).
 */
public class MulticastInformation {

    private final ImmutableList<Pair<Byte, HostAndPort>> payloadsAndConnections;

    private MulticastInformation(ImmutableList<Pair<Byte, HostAndPort>> payloadsAndConnections) {
        this.payloadsAndConnections = payloadsAndConnections;
    }

    /**
     * Throws IndexOutOfBoundsException for an index past the last track.
     */
    public Pair<Byte, HostAndPort> getPayloadAndConnectionInformation(int index) {
        return payloadsAndConnections.get(index);
    }

    public int getTrackCount() {
        return payloadsAndConnections.size();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(MulticastInformation.class).add("tracks", payloadsAndConnections)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final ImmutableList.Builder<Pair<Byte, HostAndPort>> payloadsAndConnections = ImmutableList.builder();

        private Builder() {
        }

        /**
         * Adds the next track.
         */
        public Builder addPayloadAndConnection(byte payloadType, HostAndPort connection) {
            payloadsAndConnections.add(Pair.of(payloadType, connection));
            return this;
        }

        public MulticastInformation build() {
            return new MulticastInformation(payloadsAndConnections.build());
        }
    }
}
