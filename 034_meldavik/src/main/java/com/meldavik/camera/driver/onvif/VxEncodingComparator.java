package com.meldavik.camera.driver.onvif;

import com.meldavik.camera.driver.api.VideoFormat;

import java.util.Comparator;

/**
 * Ranks ONVIF encoding names, the better encoding comparing greater: H264, then H265, MPEG4 and
 * JPEG, with unknown encodings lowest. With preferJpeg (a secondary stream in Profile S
 * conformance mode) JPEG ranks above all others.
 */
public class VxEncodingComparator implements Comparator<Object> {

    private final boolean preferJpeg;

    public VxEncodingComparator(boolean preferJpeg) {
        this.preferJpeg = preferJpeg;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return Integer.compare(rank(lhs), rank(rhs));
    }

    /**
     * Takes the encoding's string form, so both media1 and media2 names are understood.
     */
    private int rank(Object encoding) {
        VideoFormat format = EncodingMapper.toVideoFormat(String.valueOf(encoding));
        switch (format) {
            case MJPEG:
                return preferJpeg ? 5 : 1;
            case H264:
                return 4;
            case H265:
                return 3;
            case MPEG4:
                return 2;
            default:
                return 0;
        }
    }
}
