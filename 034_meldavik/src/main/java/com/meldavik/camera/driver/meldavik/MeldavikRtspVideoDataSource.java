package com.meldavik.camera.driver.meldavik;

import com.google.common.collect.ImmutableMap;
import com.meldavik.camera.driver.rtsp.RtspVideoDataSource;
import com.meldavik.stargate.media.rtsp.client.RtspClientException;
import com.meldavik.vms.util.network.Host;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RTSP video data source for Meldavik devices. A synchronization point is requested with PLAY and,
 * while it keeps working, a SET_PARAMETER asking for an I-Frame; after an RTSP client error the
 * SET_PARAMETER is no longer sent.
 */
public class MeldavikRtspVideoDataSource extends RtspVideoDataSource {
  private static final Logger LOG = LoggerFactory.getLogger(MeldavikRtspVideoDataSource.class);
  private boolean useSetParameter = true;

  public MeldavikRtspVideoDataSource(Builder builder) {
    super(builder);
  }

  @Override
  public synchronized void requestSynchronizationPoint() {
    LOG.debug("Sending RTSP to request I-Frame on {}", getRtspEndpoint());

    try {
      play(ImmutableMap.of());
      // After a client error this stays false for the life of the object, so later calls send only
      // PLAY.
      if (useSetParameter) {
        // status() is read so that a failed response surfaces as an RtspClientException inside
        // this try.
        setParameter(ImmutableMap.of(), Optional.of("force.iframe: true")).status();
      }
    } catch (RtspClientException e) {
      // Stop sending the SET_PARAMETER request from now on
      useSetParameter = false;
      LOG.debug("Caught exception:", e);
    }
  }

  public static Builder newBuilder(Host deviceHost) {
    return new Builder(deviceHost);
  }

  public static final class Builder extends BaseBuilder<Builder> {
    public Builder(Host deviceHost) {
      super(deviceHost);
    }

    public MeldavikRtspVideoDataSource build() {
      return new MeldavikRtspVideoDataSource(this);
    }
  }
}
