/*
 * Converts between OpenCV Mats and Netty byte buffers for the motion detection and overlay code.
 */
package com.meldavik.vms.analytics;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MatUtils {

    private static final Logger LOG = LoggerFactory.getLogger(MatUtils.class);

    private MatUtils() {
        LOG.info("Unreachable log statement");
    }

    static ByteBuf matToBuf(Mat mat) {
        // Assumes one byte per element: a 2x3 three-channel mat gives 18 bytes, read from row 0,
        // column 0 onward.
        int total = mat.rows() * mat.cols() * mat.channels();
        byte[] out = new byte[total];
        mat.get(0, 0, out);
        return Unpooled.wrappedBuffer(out);
    }

    static Mat matFromBuf(ByteBuf buf) {
        // Needs a buffer with an accessible backing array; the result is a single-column byte Mat
        // that callers reshape.
        byte[] arr = buf.array();
        return new MatOfByte(arr);
    }
}
