/*
 * Keeps one node's count of MJPEG and RTSP client sessions in two atomic counters that callers
 * raise, lower, read, overwrite or reset to zero. The object is Serializable, so it can be stored
 * as a value in a cluster map keyed by a node's locations, where nodes read it to pick the least
 * loaded node.
 */
package com.meldavik.vms.mg.redirection;

import com.google.common.base.Objects;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientSessionCount implements Serializable{

    private static final long serialVersionUID = 1L;

    private static final Logger LOG = LoggerFactory.getLogger(ClientSessionCount.class);

    /**
     * Atomic so concurrent callers can update each counter without extra locking.
     */
    private AtomicInteger mjpegClientSessionCount;
    private AtomicInteger rtspClientSessionCount;

    public ClientSessionCount(){

        mjpegClientSessionCount = new AtomicInteger();
        rtspClientSessionCount = new AtomicInteger();

        LOG.info("Created ClientSessions Object");
    }

    public int incrementMjpegSessionCount() {
        return mjpegClientSessionCount.incrementAndGet();
    }

    public int incrementRtspSessionCount() {
        return rtspClientSessionCount.incrementAndGet();
    }

    /**
     * Returns the new count, but at zero it returns 0 and leaves the counter as is: a count of 2
     * gives 1, and a further call from 0 still gives 0.
     */
    public int decrementMjpegSessionCount() {
        if (mjpegClientSessionCount.get() == 0) {
            // never go below zero
            return 0;
        }
        return mjpegClientSessionCount.decrementAndGet();
    }

    public int decrementRtspSessionCount() {
        if (rtspClientSessionCount.get() == 0) {
            return 0;
        }
        return rtspClientSessionCount.decrementAndGet();
    }

    public int getMjpegClientSessionCount() {
        return mjpegClientSessionCount.get();
    }

    public int getRtspClientSessionCount() {
        return rtspClientSessionCount.get();
    }

    public void setMjpegClientSessionCount(int sessions) {
        mjpegClientSessionCount.set(sessions);
    }

    public void setRtspClientSessionCount(int sessions) {
        rtspClientSessionCount.set(sessions);
    }

    /**
     * Resets both counters to zero in place, keeping the same AtomicInteger instances.
     */
    public void init() {
        mjpegClientSessionCount.set(0);
        rtspClientSessionCount.set(0);
    }

    @Override
    public String toString() {
        // Formats as mjpeg,rtsp, for example 3,1 for three MJPEG sessions and one RTSP session.
        return mjpegClientSessionCount.get() + "," + rtspClientSessionCount.get();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ClientSessionCount) {
            ClientSessionCount clientSessions = (ClientSessionCount) o;
            return Objects.equal(mjpegClientSessionCount, clientSessions.mjpegClientSessionCount) && Objects.equal(rtspClientSessionCount, clientSessions.rtspClientSessionCount);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mjpegClientSessionCount, rtspClientSessionCount);
    }
}
