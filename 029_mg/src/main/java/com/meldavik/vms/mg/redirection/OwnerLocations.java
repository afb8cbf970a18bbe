/*
 * Immutable value pair holding a node's HTTP and RTSP host-and-port, used to identify a node in
 * the cluster maps and to build redirect targets. Equality and hashing use both locations, so two
 * nodes that differ only in one port are distinct keys.
 */
package com.meldavik.vms.mg.redirection;

import com.google.common.base.Objects;
import com.google.common.net.HostAndPort;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OwnerLocations implements Serializable{

    private static final long serialVersionUID = 1L;
    
    private static final Logger LOG = LoggerFactory.getLogger(OwnerLocations.class);

    private final HostAndPort httpLocation;
    private final HostAndPort rtspLocation;

    public OwnerLocations(HostAndPort httpLocation, HostAndPort rtspLocation) {
        this.httpLocation = httpLocation;
        this.rtspLocation = rtspLocation;
    }
    
    public HostAndPort getHttpLocation() {
        return httpLocation;
    }

    public HostAndPort getRtspLocation() {
        return rtspLocation;
    }
    
    @Override
    public String toString() {
        // The http,rtsp text form is also published as a member attribute and matched by the
        // removal predicates, so changing it changes which entries are swept when a node leaves.
        return httpLocation + "," + rtspLocation;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof OwnerLocations) {
            OwnerLocations ownerLocations = (OwnerLocations) o;
            return Objects.equal(httpLocation, ownerLocations.httpLocation) && Objects.equal(rtspLocation, ownerLocations.rtspLocation);
        } else {
            return false;
        }
    }


    @Override
    public int hashCode() {
        return Objects.hashCode(httpLocation, rtspLocation);
    }

    /**
     * True if the given address matches either location, whatever the protocol.
     */
    public boolean contains(HostAndPort fromParts) {
        return httpLocation.equals(fromParts) || rtspLocation.equals(fromParts);
    }

    @SuppressWarnings("incomplete-switch")
    public HostAndPort forScheme(SessionAndStreamOwnershipAuthority.Protocol scheme) {
        switch (scheme) {
        case HTTP:
            return httpLocation;
        case RTSP:
            return rtspLocation;
        // Unreachable with the two current constants; any other value is logged and falls back to
        // the RTSP location.
        default:
            LOG.error("Unexpected scheme type [{}], returning rtsp location", scheme);
            return rtspLocation;
        }
    }

}
