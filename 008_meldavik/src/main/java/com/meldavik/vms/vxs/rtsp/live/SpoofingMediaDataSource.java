/*
 * Answers as the media data source for an offline camera, as its debug log says. It reports one
 * track that is never healthy, with no multicast, resolution, frame rate or codec parameters. The
 * track source it hands out is a fresh, unconnected connector. Only the media type varies: it is
 * chosen from the data source id's suffix and in turn sets the clock rate.
 */
package com.meldavik.vms.vxs.rtsp.live;

import com.google.common.net.MediaType;
import com.meldavik.camera.driver.api.MulticastInformation;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.stargate.media.MediaTypes;
import com.meldavik.stargate.media.pipeline.Source;
import com.meldavik.stargate.media.pipeline.util.SimpleConnector;
import com.meldavik.vms.media.access.api.MediaDataSource;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.debug.DiagnosticContext;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpoofingMediaDataSource implements MediaDataSource {
   private static final Logger LOG = LoggerFactory.getLogger(SpoofingMediaDataSource.class);

   private MediaType type;

   public SpoofingMediaDataSource(String dataSourceId) {
      LOG.debug("Spoofing for offline camera {}", dataSourceId);
      // The suffix decides the type: an id ending in video gives H264, one ending in audio gives
      // PCMU, and any other id gives ONVIF metadata.
      this.type = dataSourceId.endsWith("video") ? MediaTypes.H264
              : dataSourceId.endsWith("audio") ? MediaTypes.PCMU
              : MediaTypes.ONVIF_METADATA;
   }

   @Override
   public int getTrackCount() {
      return 1;
   }

   @Override
   public Source getTrackSource(int trackNumber, boolean awaitOnStop) {
      // Each call returns a new connector, and nothing in this class writes to it, so a consumer
      // receives no media.
      return new SimpleConnector();
   }

   @Override
   public boolean isHealthy() {
      return false;
   }

   @Override
   public MediaType getMediaType() {
      return type;
   }

   @Override
   public Optional<String> getTrackFmtp(int trackNumber) {
      return Optional.empty();
   }

   @Override
   public int getClockRate() {
      return type.is(MediaType.ANY_AUDIO_TYPE) ? 8000 : 90000;
   }

   @Override
   public void requestSyncPoint() {
   }

   @Override
   public Optional<MulticastInformation> getMulticastConnectionInformation() {
      return Optional.empty();
   }

   @Override
   public String getSsrc() {
      // A fixed SSRC string, the same for every instance.
      return "deadbeef";
   }

   public Optional<Resolution> getResolution() {
      return Optional.empty();
   }

   @Override
   public Resource establishMulticastSession() {
      return Resource.NO_OP;
   }

   @Override
   public Optional<Double> getFrameRate() {
      return Optional.empty();
   }

   public DiagnosticContext getDiagnosticContext() {
      return new DiagnosticContext("Spoofing Media Data Source", "spoofing");
   }
}
