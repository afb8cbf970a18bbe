/*
 * Orders cluster map entries of node locations to session counts by ascending MJPEG count, so a
 * sorted list starts with the node serving the fewest MJPEG clients; equal counts compare as 0.
 */
package com.meldavik.vms.mg.redirection;

import java.util.Comparator;
import java.util.Map;

public class MjpegClientSessionCountComparator implements Comparator<Map.Entry<OwnerLocations, ClientSessionCount>> {

    @Override
    public int compare(Map.Entry<OwnerLocations, ClientSessionCount> session1, Map.Entry<OwnerLocations, ClientSessionCount> session2) {
        if (session1.getValue().getMjpegClientSessionCount() < session2.getValue().getMjpegClientSessionCount()) {
            return -1;
        } else if (session1.getValue().getMjpegClientSessionCount() > session2.getValue().getMjpegClientSessionCount()) {
            return 1;
        } else {
            return 0;
        }
    }
}
