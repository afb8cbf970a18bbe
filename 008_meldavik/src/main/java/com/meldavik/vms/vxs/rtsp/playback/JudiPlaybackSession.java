/*
 * Serves one RTSP playback client from a recorder. Each added track gets a TrackSession, and on
 * the first PLAY that TrackSession builds a pipeline: the recorder's playback source, then frame
 * ordering, optional transcoding, then rate control or a shared multiplex synchronizer, and
 * finally an RTP packetizer feeding the track's RTP and RTCP sinks. Later PLAY requests reuse
 * these pipelines and only reconfigure the clock and the source. addTrack moves the session from
 * UNINITIALIZED to INITIALIZED and must come before play, which leaves it in PLAYBACK. The
 * synchronizer, bandwidth pool, forceKeyFrames and previousSpeed are shared by all tracks.
 */
package com.meldavik.vms.vxs.rtsp.playback;

import com.google.common.base.Preconditions;
import com.google.common.net.MediaType;
import com.meldavik.stargate.media.packetizer.GenericPacketizer;
import com.meldavik.stargate.media.packetizer.MediaPacketizer;
import com.meldavik.stargate.media.packetizer.PlaybackRtpClock;
import com.meldavik.stargate.media.pipeline.Pipeline;
import com.meldavik.stargate.media.pipeline.reception.RateController;
import com.meldavik.stargate.media.pipeline.util.MultiplexSynchronizer;
import com.meldavik.stargate.media.pipeline.util.SharedBandwidthPool;
import com.meldavik.stargate.media.rtp.RtpPayloadType;
import com.meldavik.stargate.media.rtsp.Range;
import com.meldavik.stargate.media.rtsp.SdpRtpMap;
import com.meldavik.stargate.media.transcode.Scaler;
import com.meldavik.stargate.media.transcode.VideoDecoder;
import com.meldavik.stargate.media.transcode.VideoEncoder;
import com.meldavik.vms.framestore.playback.FrameOrderTransform;
import com.meldavik.vms.media.services.rtsp.RtspTrack;
import com.meldavik.vms.recorder.api.PlaybackSource;
import com.meldavik.vms.recorder.api.Recorder;
import com.meldavik.vms.recorder.api.RecorderException;
import com.meldavik.vms.recorder.api.types.StreamConfiguration;
import com.meldavik.vms.session.management.api.AbstractSession;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.SleepUtil;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.exceptional.Transaction;
import com.meldavik.vms.vxs.db.types.MediaSourceEnum;
import com.meldavik.vms.vxs.rtsp.server.EncoderPool;
import com.meldavik.vms.vxs.rtsp.server.MeldavikUserdataSaver;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JudiPlaybackSession extends AbstractSession {
   private static final Logger LOG = LoggerFactory.getLogger(JudiPlaybackSession.class);
   private static final long SESSION_TIMEOUT_SECONDS = 65;
   /**
    * nextLong excludes this bound, so random SSRCs run from 0 to 0x7ffffffe and fit in 31 bits.
    */
   private static final long SSRC_MAX = 0x7fffffff;

   /**
    * Per-track state: setupPlayback fills in the playback source, clock, encoder, frame-order
    * transform and first-packet wrapper, and each later play reuses them.
    */
   private class TrackSession {
      private static final int VIDEO_CLOCK_RATE = 90000;
      private static final int METADATA_CLOCK_RATE = 90000;

      private long ssrc = ThreadLocalRandom.current().nextLong(0, SSRC_MAX);
      private final RtspTrack downstream;
      private PlaybackSource ps;
      private PlaybackRtpClock clock;
      private RateController rc = new RateController();
      private int trackId;
      private MediaSourceEnum mediaSrc;
      private VideoEncoder encoder;
      private FrameOrderTransform frameOrderTransform;
      private FirstPacketData firstPacketData;

      TrackSession( RtspTrack track, MediaSourceEnum mediaSrc, int trackId ) {
         this.downstream = track;
         this.mediaSrc = mediaSrc;
         this.trackId = trackId;
      }

      public double getBitRate() {
         return downstream.getBitRate();
      }

      public void shutdown() {
         downstream.shutdown();
      }

      public void setupPlayback( Optional<DateTime> startTime, Optional<DateTime> endTime,
                                 boolean rateControl, double scale, boolean keyFramesOnly, boolean createRtpInfo)
              throws RecorderException {
         // The configuration is requested from the start time, or from now when no start time is
         // given; the final flag is true only for positive scale.
         StreamConfiguration conf = client.streamConfiguration(getDataSourceId(),
                 startTime.orElse(DateTime.now()), endTime, Optional.of(mediaSrc), false, scale > 0.0 );
         MediaType recordedFormat = MediaType.parse( conf.getCodec() );
         try( Transaction<RuntimeException> tx = Transaction.begin() ) {
            Optional<String> fmtp = conf.getTrackCodecParameters().map( fmtps -> fmtps.get( trackId ) );
            // The clock and source depend on the recorded codec. Video and application (metadata)
            // types use 90000 Hz with this track's id. Any other type takes its clock rate from
            // the track's codec parameters and always reads from track 1. Both non-video branches
            // set the session-wide forceKeyFrames.
            if( recordedFormat.is( MediaType.ANY_VIDEO_TYPE )) {
               LOG.debug("Set up VIDEO RTP Clock Rate [{}]", VIDEO_CLOCK_RATE);

               clock = new PlaybackRtpClock(VIDEO_CLOCK_RATE);
               ps = client.getPlaybackSource(getDataSourceId(), trackId, mediaSrc);
            } else if (recordedFormat.is(MediaType.ANY_APPLICATION_TYPE)) { // This is for Metadata
               LOG.debug("Set up METADATA RTP Clock Rate [{}]", METADATA_CLOCK_RATE);

               // Metadata rtp map is typically clock rate 90000 => MediaType = application/...
               clock = new PlaybackRtpClock(METADATA_CLOCK_RATE);

               ps = client.getPlaybackSource( getDataSourceId(), trackId, mediaSrc );

               forceKeyFrames = true;
            } else {
               // This branch needs codec parameters for the track; if fmtp is empty, Optional.get
               // throws NoSuchElementException and the block exits before tx.end().
               SdpRtpMap rtpmap = SdpRtpMap.decode( fmtp.get() );
               LOG.debug("Set up RTPMAP RTP Clock Rate [{}]", rtpmap.getClockRate());
               clock = new PlaybackRtpClock( rtpmap.getClockRate() );
               // Always uses track ID 1 for the playback source
               ps = client.getPlaybackSource( getDataSourceId(), 1, mediaSrc );
               forceKeyFrames = true;
            }

            String id = String.format( "Playback of %s [%d] from %s", getDataSourceId(),
                    trackId, startTime.orElseGet( DateTime::now ));
            Pipeline.Builder builder = Pipeline.builder().source( ps, id );

            MediaType outputType = recordedFormat;

            // Reverse frame ordering is enabled only for negative scale without key-frames-only;
            // session play sets this mode again on every request.
            frameOrderTransform = new FrameOrderTransform(scale < 0.0 && !keyFramesOnly);
            builder.transform(frameOrderTransform);

            // Transcoding claims an encoder under the reservation, at the recorded frame rate or
            // 30 fps when none is known, and the output type becomes the encoder's type.
            // forceKeyFrames is overwritten here: it is true only when the configured media source
            // is PRIMARY. Each stage registers its close or stop with the transaction as soon as
            // it is created.
            if (isTranscoded) {
               LOG.debug( "Transcoding from {}", conf.getMediaSource() );
               forceKeyFrames = (conf.getMediaSource() == MediaSourceEnum.PRIMARY);

               MeldavikUserdataSaver saver = new MeldavikUserdataSaver();
               encoder = encoderPool.claimEncoder( reservationId,
                       conf.getFrameRate().orElse( 30.0 ), transcodedMbps );

               outputType = encoder.getMediaType();
               tx.registerRollbackAction( encoder::close );

               VideoDecoder decoder = new VideoDecoder( recordedFormat, fmtp );
               tx.registerRollbackAction( decoder::stop );

               Scaler scaler = new Scaler( transcodedWidth, 0,
                       encoder.getInputPixelFormat() );
               tx.registerRollbackAction( scaler::stop );

               // The saver stores Meldavik user data before decoding and the restorer puts it back on
               // the encoded output, because re-encoding would drop it.
               builder.transform( saver.getSaver( recordedFormat ) )
                       .transform( decoder )
                       .transform( scaler )
                       .transform( encoder )
                       .transform( saver.getRestorer( outputType ));
            }
            // The packetizer is given this track's random SSRC and its clock, so RTP from this
            // track carries the same SSRC that the RTCP leg below asks the source for.
            GenericPacketizer packetizer = MediaPacketizer.getPacketizerFor( outputType );
            if( createRtpInfo == true) {
               LOG.warn("Enabling to capture RTP-Info First Packet Info for for MediaType Packetizer [{}]",
                       outputType);
               packetizer.enableFirstPacketInfo( createRtpInfo ); // To later be able to (re-)generate RTP-Info Header in PLAY Response
            }
            packetizer.setSsrc( ssrc );
            packetizer.setClock( clock );

            // Any output type whose string contains jpeg, for example image/jpeg, gets the JPEG
            // payload type; other types keep the packetizer's default.
            if( outputType.toString().contains( "jpeg" )) {
               packetizer.setPayloadType( RtpPayloadType.JPEG );
            }

            // Pacing is either this track's own RateController, or the session-wide synchronizer
            // followed by an opportunistic limiter from the shared bandwidth pool.
            if( rateControl ) {
               LOG.debug("Using rate control");
               builder.transform(rc);
            } else {
               LOG.debug("Using multiplex synchronizer");
               builder.transform(sync.getSyncTransform())
                       .transform(bandwidthPool.getOpportunisticBandwidthConsumerLimiter());
            }
            // The pipeline has two legs: media passes through the transforms and packetizer into
            // the RTP sink, and the source's RTCP for this SSRC goes straight to the RTCP sink.
            Pipeline upstream = builder
                    .transform( packetizer )
                    .sink( downstream.getRtpSink() )
                    .source( ps.getRtcpSource( ssrc ))
                    .sink( downstream.getRtcpSink() )
                    .build();

            // The pipeline is started before the downstream track receives it; tx.end() is reached
            // only after both steps succeed.
            upstream.start();

            downstream.setUpstream( upstream );

            // Creating Wrapper around packetizer so we can access packetizer firstPacketInfo once
            // it is available
            firstPacketData = new FirstPacketData(packetizer, outputType);

            tx.end();
         }
      }

      // Polls the packetizer for its first packet info, up to maxRetries times
      public Optional<GenericPacketizer.FirstPacketInfo> getFirstPacketInfo() {
         GenericPacketizer.FirstPacketInfo packetInfo = null;
         int retryCount = 0;
         // After each empty poll it sleeps 100 ms, so 30 tries block the caller for up to about 3
         // seconds. For example, if the info appears on the third poll, the caller waits two
         // sleeps, about 200 ms. setupPlayback must run first because it creates firstPacketData.
         final int maxRetries = 30;
         // Wait for packetizer to store first packet RTP Info
         do {
            LOG.debug("Getting Packetizer First Packet Info");
            packetInfo = firstPacketData.getFirstPacketInfo();
            if(packetInfo == null) {
               LOG.warn("Wait for Packetizer First Packet Info ...");
               SleepUtil.sleepForMillis(100l);
            }
            retryCount++;
         } while ((packetInfo == null) && (retryCount < maxRetries));

         if(packetInfo != null ) {
            LOG.debug("First Packet Info : MediaType [{}], Seq Num [{}], RTP Timestamp [{}]",
                  firstPacketData.getMediaType(),
                  packetInfo.getPacketSequenceNumber(),
                  packetInfo.getRtpTimestamp());
         }
         else {
            LOG.error("Packetizer First Packet Info is unexpectedly NULL");
         }

         return Optional.ofNullable(packetInfo);
      }


      public void play( Optional<DateTime> startTime, Optional<DateTime> endTime,
                        Optional<Double> speedOpt, boolean keyFramesOnly,
                        Optional<Long> intervalOpt, int cseq) throws RecorderException {
         // The source is paused before the clock and source are reconfigured. The clock is reset
         // to the requested speed, or to previousSpeed when no speed is given.
         ps.pause();
         clock.resetClockInfo(speedOpt.orElse(previousSpeed));
         // A new start time trips the clock's D bit and, when transcoding, flushes the encoder's
         // buffered data.
         if( startTime.isPresent() ) {
            clock.tripDBit();
            if( isTranscoded )
               encoder.flushBufferedData();
         }
         // The D bit is set only when a speed is given, and then it is true only for negative
         // speed with key frames only.
         if( speedOpt.isPresent() ) clock.setDBit( speedOpt.get() < 0.0 && keyFramesOnly );
         clock.setCSeq( cseq );
         rc.setStreamClockParameters(startTime, speedOpt);

         LOG.debug("Key Frames Only [{}], Force Key Frames [{}]", keyFramesOnly, forceKeyFrames );
         LOG.debug("Playback Source : Start PLAY : Start Time [{}], End Time [{}], Speed [{}], Key Frames Only [{}], Interval [{}]",
                 startTime, endTime, speedOpt, (keyFramesOnly | forceKeyFrames), intervalOpt);

         // Because forceKeyFrames belongs to the session, the value left by the last setupPlayback
         // applies to every track's request.
         ps.play(startTime, endTime, speedOpt, keyFramesOnly | forceKeyFrames, intervalOpt);
      }

      // Wrapper to access packetizer specifics once first packet info available
      private class FirstPacketData {
         private GenericPacketizer packetizer;
         private MediaType mediaType;

         FirstPacketData(GenericPacketizer packetizer, MediaType mediaType) {
            this.packetizer = packetizer;
            this.mediaType = mediaType;
         }

         GenericPacketizer.FirstPacketInfo getFirstPacketInfo() {
            return packetizer.getFirstPacketInfo();
         }

         MediaType getMediaType() {
            return mediaType;
         }
      }

   }

   private enum State {
      UNINITIALIZED,
      INITIALIZED,
      LIVE,
      PLAYBACK
   }

   /**
    * Keyed by data source id; calling addTrack with an id already present replaces that
    * TrackSession.
    */
   private Map<String, TrackSession> trackSessions = new ConcurrentHashMap<>();
   /**
    * Shared by all tracks that run without rate control; it is started on the first play and
    * paused by pause().
    */
   private MultiplexSynchronizer sync = new MultiplexSynchronizer( true );
   private State sessionState = State.UNINITIALIZED;
   private Recorder client;
   private boolean forceKeyFrames = false;
   /**
    * The clock speed used when a PLAY carries no speed.
    */
   private double previousSpeed = 1.0;
   private Resource resource;
   private final String remoteHost;
   private SharedBandwidthPool bandwidthPool;
   private boolean isTranscoded;
   private double transcodedMbps;
   private int transcodedWidth;
   private EncoderPool encoderPool;
   private String reservationId;
   /**
    * Holds the result of the latest blocking poll for the first packet; with several tracks, the
    * last track's value is kept.
    */
   private GenericPacketizer.FirstPacketInfo firstPacketInfo;


   public JudiPlaybackSession( String dataSourceId, Recorder client, Resource resource,
                               String remoteHost, SharedBandwidthPool bandwidthPool,
                               boolean isTranscoded, double transcodedBitrate, int transcodedWidth,
                               String reservationId, EncoderPool encoderPool) {
      super( dataSourceId, SESSION_TIMEOUT_SECONDS);
      this.client = client; // Recorder
      this.resource = resource;
      this.remoteHost = remoteHost;
      this.bandwidthPool = bandwidthPool;
      this.isTranscoded = isTranscoded;
      this.transcodedMbps = transcodedBitrate;
      this.transcodedWidth = transcodedWidth;
      this.reservationId = reservationId;
      this.encoderPool = encoderPool;
   }

   /**
    * Sums each track's downstream bit rate; the result is 0 when there are no tracks.
    */
   public double getSessionBitRate() {
      return trackSessions.values().stream()
              .mapToDouble( TrackSession::getBitRate )
              .sum();
   }

   public String getRemoteHost() {
      return remoteHost;
   }

   public void shutdown() {
      LOG.debug( "Shutting down Judi session ({}) {}", sessionState, getSessionId() );
      // In order: each track's downstream is shut down, then the synchronizer is stopped, the
      // resource is closed and the encoder is returned for the reservation, each step run through
      // the suppressor.
      Suppressor.start()
              .doSuppressedForEach( trackSessions.values(), TrackSession::shutdown )
              .doSuppressed( () -> sync.stopAsync() )
              .doSuppressed( () -> resource.close() )
              .doSuppressed( () -> encoderPool.returnEncoder( reservationId ))
              .finish();
   }

   public void onTimeOut() {
      LOG.warn( "Session timed out for session {} at [{}]", getSessionId(), getRemoteHost() );
   }

   /*****
    * @param rangeOpt - Start time and endtime or empty
    * @param speedOpt - Playback speed, if given
    * @param keyFramesOnly - Play key frames only
    * @param intervalOpt - Interval passed to the playback source
    * @param rateControl - Use rate control instead of the multiplex synchronizer
    * @throws RecorderException
    */
   public void play( Optional<Range> rangeOpt,
                     Optional<Double> speedOpt, boolean keyFramesOnly, Optional<Long> intervalOpt,
                     boolean rateControl, int cseq, double scale, boolean createRtpInfo) throws RecorderException {
      // addTrack must have run first; otherwise this throws IllegalStateException.
      Preconditions.checkState( sessionState != State.UNINITIALIZED );

      // A first PLAY needs a Range or a negative speed. For example, no Range with speed 2.0 fails
      // here, while speed -1.0 passes. Once in PLAYBACK, any combination is accepted.
      Preconditions.checkState( sessionState == State.PLAYBACK
              || rangeOpt.isPresent()
              || (speedOpt.isPresent()
              && (speedOpt.get() < 0.0)) );

      // Every source and the synchronizer are paused before reconfiguration; tracks without a
      // source yet are skipped.
      pause();

      Optional<DateTime> startTime = rangeOpt.map( Range::startTimeAsDateTime );
      Optional<DateTime> endTime = rangeOpt.flatMap( Range::endTimeAsDateTime );

      if( speedOpt.isPresent() ) {
         // The direction changes only when a speed is given, and a speed of zero counts as not
         // forward.
         sync.setIsForward( speedOpt.get() > 0.0 );
      }

      // Tracks are set up only when not already in playback
      if( sessionState != State.PLAYBACK ) {
         for( TrackSession track : trackSessions.values() ) {
            LOG.debug("Setup Track Play : Start Time [{}], End Time [{}], Rate Control [{}], Scale [{}], Key Frames Only [{}]",
                    startTime, endTime, rateControl, scale, keyFramesOnly );
            track.setupPlayback( startTime, endTime, rateControl, scale, keyFramesOnly, createRtpInfo );
         }
         // The synchronizer is started once and keeps running across later PLAYs.
         if( !sync.isRunning() ) {
            sync.startAsync();
         }
      }

      sync.setPaused( false );

      // Transcoded reverse play is forced to key frames only. For example, transcoded with scale
      // -2 makes keyFramesOnly true, so setPlaybackMode below receives false.
      keyFramesOnly |= (isTranscoded && scale < 0.0);

      for( TrackSession track : trackSessions.values() ) {
         track.frameOrderTransform.setPlaybackMode( (scale < 0.0) && !keyFramesOnly );
         LOG.debug("Starting Track Play : Start Time [{}], End Time [{}], Speed [{}], Key Frames Only [{}], Interval [{}], CSeq [{}]",
                 startTime, endTime, speedOpt, keyFramesOnly, intervalOpt, cseq);
         track.play(startTime, endTime, speedOpt, keyFramesOnly, intervalOpt, cseq);
         if(createRtpInfo == true) {
            // Blocks for up to about 3 seconds per track while the packetizer has no first packet;
            // the result is null if it is still missing.
            firstPacketInfo = track.getFirstPacketInfo().orElse(null); // Blocking call
            LOG.debug("Getting Track.getFirstPacketInfo() with Result [{}]", firstPacketInfo);
         }
      }
      // Because of this state, later PLAYs skip setupPlayback and reuse the built pipelines.
      sessionState = State.PLAYBACK;
   }


   public Optional<GenericPacketizer.FirstPacketInfo> getFirstPacketInfo(){
      return Optional.ofNullable(firstPacketInfo);
   }

   /**
    * Every call sets the state to INITIALIZED, even from PLAYBACK, so the next play runs
    * setupPlayback again for every track in the map.
    */
   public void addTrack( String dataSourceId, int trackId, MediaSourceEnum mediaSrc, RtspTrack track ) {
      TrackSession session = new TrackSession( track, mediaSrc, trackId );
      trackSessions.put( dataSourceId, session );
      sessionState = State.INITIALIZED;
   }

   public void pause() {
      // Tracks whose source is still null, meaning not yet set up, are skipped, which lets play
      // call this before the first setup.
      trackSessions.values().stream()
              .filter( track -> track.ps != null )
              .forEach( track -> track.ps.pause() );
      sync.setPaused( true );
   }

}
