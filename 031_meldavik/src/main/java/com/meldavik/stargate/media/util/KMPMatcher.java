package com.meldavik.stargate.media.util;

import com.google.common.base.Preconditions;

import io.netty.buffer.ByteBuf;

import java.nio.ByteBuffer;

/**
 * Finds a fixed byte pattern (a start code, a marker) in buffers with the Knuth-Morris-Pratt
 * search, which never steps back over bytes already read. Immutable, so one instance may be shared.
 */
public final class KMPMatcher {

    private final byte[] pattern;
    /**
     * failure[i]: length of the longest proper prefix of pattern[0..i] that is also its suffix.
     */
    private final int[] failure;

    public KMPMatcher(byte[] pattern) {
        Preconditions.checkArgument(pattern != null && pattern.length > 0, "The pattern must not be empty");
        this.pattern = pattern.clone();
        this.failure = new int[pattern.length];
        int k = 0;
        for (int i = 1; i < pattern.length; i++) {
            while (k > 0 && pattern[k] != pattern[i]) {
                k = failure[k - 1];
            }
            if (pattern[k] == pattern[i]) {
                k++;
            }
            failure[i] = k;
        }
    }

    /**
     * Searches the buffer from the absolute index {@code from} up to its limit, leaving its
     * position alone.
     *
     * @return the absolute index of the first match, or -1
     */
    public int indexOf(ByteBuffer data, int from) {
        return search(new ByteSource() {
            @Override
            public byte get(int index) {
                return data.get(index);
            }
        }, from, data.limit());
    }

    /**
     * Searches the buffer from the absolute index {@code from} up to its writer index, leaving its
     * indices alone.
     *
     * @return the absolute index of the first match, or -1
     */
    public int indexOf(ByteBuf data, int from) {
        return search(data::getByte, from, data.writerIndex());
    }

    private interface ByteSource {
        byte get(int index);
    }

    private int search(ByteSource data, int from, int end) {
        int matched = 0;
        for (int i = Math.max(from, 0); i < end; i++) {
            byte b = data.get(i);
            while (matched > 0 && pattern[matched] != b) {
                matched = failure[matched - 1];
            }
            if (pattern[matched] == b) {
                matched++;
            }
            if (matched == pattern.length) {
                return i - pattern.length + 1;
            }
        }
        return -1;
    }
}
