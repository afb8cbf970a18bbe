// Stand-in for the Java binding of the native immersive-lens toolkit (ImExTk), which reads the
// facet layout that multi-sensor panoramic cameras embed in their video, and which can't be had
// here (no registry serves it). Only the members the project calls: without the toolkit no layout
// is ever found, so the immersive renderers refuse such a stream and MJPEG frames carry no layout.

package com.meldavik.stargate.media.imextk;

import com.google.common.base.Optional;

import io.netty.buffer.ByteBuf;

public final class ImExTk4J {

    private ImExTk4J() {
    }

    /**
     * The layout of the facets a frame of the stream shows; absent without the toolkit.
     */
    public static Optional<StreamLayout> parseStreamLayoutFromBuffer(ByteBuf frame) {
        return Optional.absent();
    }

    /**
     * The layout description carried by a frame, as text; absent without the toolkit.
     */
    public static Optional<String> parseLayoutStringFromBuffer(ByteBuf frame) {
        return Optional.absent();
    }
}
