package com.meldavik.vms.recordermanager.api;

import java.io.InputStream;

import org.joda.time.DateTime;

/**
 * One JPEG image of a data source (a live snapshot or a clip thumbnail) with the time it shows.
 */
public interface JpegSnapshot {

    /**
     * The time of the frame the image was made from.
     */
    DateTime getTime();

    /**
     * The JPEG bytes.
     */
    InputStream getImageStream();
}
