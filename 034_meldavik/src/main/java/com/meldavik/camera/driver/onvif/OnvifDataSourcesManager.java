/*
 * Keeps the primary and secondary RTSP video streams of one ONVIF video source in step with what
 * the camera reports, along with the audio, metadata, analytics token and PTZ controller attached
 * to those streams. Builder.build checks the required fields, creates the manager, copies the
 * transport preference and calls init. init fetches the first SourcePair from the media client and
 * requires a primary stream. refresh later fetches a new pair and merges each part into the held
 * pair through the private update methods, rather than replacing the pair outright.
 */
package com.meldavik.camera.driver.onvif;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.meldavik.camera.driver.api.AudioInputDevice;
import com.meldavik.camera.driver.api.DeviceSetting;
import com.meldavik.camera.driver.api.MetadataDataSource;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.camera.driver.api.VideoStreamSettings;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.rtsp.RtspAudioDataSource;
import com.meldavik.camera.driver.rtsp.RtspVideoDataSource;
import com.meldavik.vms.util.collections.ImmutableListCollector;
import com.meldavik.vms.util.exceptional.Suppressor;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.onvif.ver10.schema.AudioSourceConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the data sources for a camera.
 * 
 * Handles updating of stream URIs and audio/metadata source configurations.
 * 
 */
public class OnvifDataSourcesManager
{

    private static final Logger LOG = LoggerFactory.getLogger(OnvifDataSourcesManager.class);

    /**
     * Shared by every manager in the process, not kept per camera. Each audio device registered by
     * setAudioSourceToken takes the next value as its index in the device name.
     */
    private static int audioSourceIndex = 0;

    private final String cameraId;
    private final int sourceIndex;

    /**
     * Set by the builder before init runs, and pushed to every held video stream by
     * setTransportPreference.
     */
    private TransportPreference transportPreference;

    /**
     * Null until init runs. After that, either slot may hold null: the secondary may never exist,
     * and updateVideoDataSource can clear either slot. get(isPrimary) and set(value, isPrimary)
     * pick the slot.
     */
    private SourcePair videoDataSources;

    private final OnvifMediaClient client;

    private final String videoSourceToken;

    /**
     * Null until setAudioSourceToken is first called. After that it is empty or holds the audio
     * source token.
     */
    private Optional<String> audioSourceToken;

    /**
     * Starts true, and only disableCompatiblePTZConfigurations changes it; nothing here sets it
     * back.
     */
    private boolean supportsGetCompatiblePTZConfigurations = true;

    public OnvifDataSourcesManager(String videoSourceToken, String cameraId, int sourceIndex, OnvifMediaClient client)
    {
        this.videoSourceToken = videoSourceToken;
        this.cameraId = cameraId;
        this.sourceIndex = sourceIndex;
        this.client = client;
    }

    /**
     * True when the pair yields at least one stream. Needs init to have set the pair.
     */
    public synchronized boolean isVideoConfigured()
    {
        return this.videoDataSources.stream().count() > 0;
    }

    public synchronized boolean isAudioConfigured()
    {
        // Audio hangs only off the primary stream, so the secondary is never checked.
        return Optional.ofNullable(this.videoDataSources.getPrimary()).map(OnvifRtspVideoDataSource::getAssociatedAudioDataSource).isPresent();
    }

    public synchronized boolean isMetadataConfigured()
    {
        // Metadata can sit on either stream, so one stream carrying it is enough.
        return this.videoDataSources.stream().map(OnvifRtspVideoDataSource::getAssociatedMetadataDataSource).filter(d -> null != d).count() > 0;
    }

    public synchronized Optional<OnvifRtspVideoDataSource> getPrimaryDataSource()
    {
        // Gives an empty result both before init and when the primary slot is null.
        return Optional.ofNullable(this.videoDataSources).map(SourcePair::getPrimary);
    }

    public synchronized Optional<OnvifRtspVideoDataSource> getSecondaryDataSource()
    {
        return Optional.ofNullable(this.videoDataSources).map(SourcePair::getSecondary);
    }

    public synchronized Optional<RtspAudioDataSource> getAudioDataSource()
    {
        return Optional.ofNullable(this.videoDataSources.getPrimary()).map(OnvifRtspVideoDataSource::getAssociatedAudioDataSource);
    }

    public synchronized SourcePair getVideoDataSources()
    {
        return this.videoDataSources;
    }

    public synchronized ImmutableList<MetadataDataSource> getMetadataSources()
    {
        return this.videoDataSources.stream().map(OnvifRtspVideoDataSource::getAssociatedMetadataDataSource).filter(s -> s != null).collect(ImmutableListCollector.create());
    }

    public synchronized void setTransportPreference(TransportPreference transportPreference)
    {
        this.transportPreference = transportPreference;
        // Applied only once the pair exists. Each stream is cast to RtspVideoDataSource to reach
        // its setter.
        if (videoDataSources != null)
            this.videoDataSources.forEach(ds -> ((RtspVideoDataSource) ds).setTransportPreference(transportPreference));
    }

    public String getVideoSourceToken()
    {
        return this.videoSourceToken;
    }

    public Optional<String> getAudioSourceToken()
    {
        return this.audioSourceToken;
    }

    public void setAudioSourceToken(Optional<AudioSourceConfiguration> asc)
    {
        // An empty configuration clears the token, but no audio device is removed here.
        this.audioSourceToken = asc.map(c -> c.getSourceToken());
        if (this.audioSourceToken.isPresent())
        {
            OnvifAudioInputDevice.Builder builder = OnvifAudioInputDevice.newBuilder();
            // The id is a name-based UUID of "deviceId:token", so the same device and token give
            // the same id on every call.
            builder.withId(UUID.nameUUIDFromBytes(String.format("%s:%s", client.getDeviceInfo().getId(), audioSourceToken.get())
                    .getBytes())
                    .toString())
                    .withType(AudioInputDevice.Type.UNKNOWN)
                    .withDataSourceManager(this)
                    .withName(OnvifDeviceDriver.buildAudioDeviceName(client.getDeviceInfo(),
                            audioSourceIndex++,
                            this.client.getAudioSourceCount()));
            // Registers the device with the media client under its audio source token.
            client.addAudioInputDevice(
                    audioSourceToken.get(),
                    builder.build());
        }
    }

    public String getCameraId()
    {
        return this.cameraId;
    }

    public int getSourceIndex()
    {
        return sourceIndex;
    }

    public TransportPreference getTransportPreference()
    {
        return transportPreference;
    }

    public static OnvifDataSourcesManager.Builder builder()
    {
        return new OnvifDataSourcesManager.Builder();
    }

    public boolean useCompatiblePTZConfigurations()
    {
        return this.supportsGetCompatiblePTZConfigurations;
    }

    /**
     * This is the only place the flag changes, and it never turns it back on.
     */
    public void disableCompatiblePTZConfigurations()
    {
        this.supportsGetCompatiblePTZConfigurations = false;
    }

    public synchronized void refresh()
    {
        // The fetched pair is never stored whole; only its parts are merged into the held pair
        // below.
        final SourcePair updated = this.client.getDataSources(this);
        final Optional<OnvifRtspVideoDataSource> primary = Optional.ofNullable(updated.getPrimary());
        final Optional<OnvifRtspVideoDataSource> secondary = Optional.ofNullable(updated.getSecondary());

        // Audio, metadata, analytics and PTZ are merged first, into the streams that are still
        // held. The video steps then run and may replace a held stream with the fetched one, which
        // brings its own associated parts.
        Suppressor.start()
                .doSuppressed(() -> updateAudioDataSource(primary.map(OnvifRtspVideoDataSource::getAssociatedAudioDataSource).orElse(null)))
                .doSuppressed(() -> updateMetadataDataSource(primary.map(OnvifRtspVideoDataSource::getAssociatedMetadataDataSource).orElse(null), true))
                .doSuppressed(() -> updateMetadataDataSource(secondary.map(OnvifRtspVideoDataSource::getAssociatedMetadataDataSource).orElse(null), false))
                .doSuppressed(() -> updateAnalyticsToken(primary.flatMap(OnvifRtspVideoDataSource::getAssociatedAnalyticsToken), true))
                .doSuppressed(() -> updateAnalyticsToken(secondary.flatMap(OnvifRtspVideoDataSource::getAssociatedAnalyticsToken), false))
                .doSuppressed(() -> updatePTZClient(primary.map(OnvifRtspVideoDataSource::getAssociatedPTZClient).orElse(null)))
                .doSuppressed(() -> updateVideoDataSource(primary.orElse(null), true))
                .doSuppressed(() -> updateVideoDataSource(secondary.orElse(null), false))
                .finish();
    }

    private void updateVideoDataSource(OnvifRtspVideoDataSource updated, boolean isPrimary)
    {
        // Three cases follow. With no fetched stream or no endpoint, the slot is cleared. If
        // either endpoint differs, the whole stream is replaced; Optional.equals compares both
        // presence and value, so a unicast URI going from present to empty counts as a change. If
        // only the encoder configuration differs, the held object is kept and updated in place.
        final Optional<OnvifRtspVideoDataSource> current = Optional.ofNullable(videoDataSources.get(isPrimary));
        if (updated == null || !(updated.getUnicastRtspEndpoint().isPresent() || updated.getMulticastRtspEndpoint().isPresent()))
        {
            // No stream endpoint is available for this profile
            //
            LOG.info("{} video data source for camera {} is not configured, disabling video datasource",
                     isPrimary ? "Primary" : "Secondary",
                     cameraId);
            // Any snapshot URI registered for the held stream is dropped before the slot changes.
            // An empty current is passed as it is.
            client.removeSnapshotUri(current);
            videoDataSources.set(null, isPrimary);
        }
        else if (!updated.getUnicastRtspEndpoint().equals(current.flatMap(OnvifRtspVideoDataSource::getUnicastRtspEndpoint)) ||
                !updated.getMulticastRtspEndpoint().equals(current.flatMap(OnvifRtspVideoDataSource::getMulticastRtspEndpoint)))
        {
            // Update the video data source to the one with the new camera configured URI
            //
            LOG.info("Detected {} video URI update for camera {}, rebuilding", isPrimary ? "primary" : "secondary", cameraId);
            client.removeSnapshotUri(current);
            videoDataSources.set(updated, isPrimary);
        }
        else if (!updated.getVideoEncoderConfiguration().equals(current.map(OnvifRtspVideoDataSource::getVideoEncoderConfiguration).orElse(null)))
        {
            LOG.info("Detected {} video data source update for camera {}, rebuilding", isPrimary ? "primary" : "secondary", cameraId);
            if (current.isPresent())
            {
                // Update video encoder reference
                //
                client.removeSnapshotUri(current);
                // The RTP receiver is cleared before the encoder configuration is swapped on the
                // same object, so other holders of the stream keep their reference.
                current.get().clearRTPReceiver();
                current.get().updateEncoderConfiguration(updated.getVideoEncoderConfiguration());
            }
            else
            {
                // No data source existed before, use the new one
                //
                videoDataSources.set(updated, isPrimary);
            }
        }
    }

    public synchronized void init()
    {
        // The secondary may be null, but a missing primary makes init throw DriverException. If
        // init is reached through Builder.build, no manager is returned.
        this.videoDataSources = client.getDataSources(this);
        if (this.videoDataSources.getPrimary() == null)
            throw new DriverException("No primary profile is available unable to add camera");
        // Only the primary's controller is initialized here. Controllers that appear later are
        // initialized in updatePTZClient.
        Optional.ofNullable(this.videoDataSources.getPrimary().getAssociatedPTZClient()).ifPresent(OnvifPTZController::initialize);
    }

    private synchronized void updateAudioDataSource(RtspAudioDataSource updated)
    {
        // Audio is tracked only on the primary, so without a primary there is nothing to update.
        final OnvifRtspVideoDataSource source = videoDataSources.getPrimary();
        if (source == null)
            return;

        final RtspAudioDataSource current = source.getAssociatedAudioDataSource();
        // If the fetched audio is gone, the current one is stopped and detached. If audio is new,
        // it is attached. If both exist, the current one is replaced only when the fetched one has
        // an endpoint and either endpoint differs. A fetched source with no endpoints leaves the
        // current one running.
        if (updated == null)
        {
            if (current != null)
            {
                LOG.info("Audio configuration removed or incompatible for camera '{}', disabling audio", cameraId);
                current.stop();
                source.setAssociatedAudioDataSource(null);
            }
        }
        else if (current == null)
        {
            LOG.info("New Audio encoder configuration available for camera '{}', enabling audio", cameraId);
            source.setAssociatedAudioDataSource(updated);
        }
        else if ((updated.getUnicastRtspEndpoint().isPresent() || updated.getMulticastRtspEndpoint().isPresent())
                && (!updated.getUnicastRtspEndpoint().equals(current.getUnicastRtspEndpoint()) ||
                        !updated.getMulticastRtspEndpoint().equals(current.getMulticastRtspEndpoint())))
        {
            LOG.info("Detected updated audio URI on camera '{}', rebuilding datasource", cameraId);
            current.stop();
            source.setAssociatedAudioDataSource(updated);
        }
    }

    private synchronized void updateMetadataDataSource(OnvifMetadataDataSource updated, boolean isPrimary)
    {
        final OnvifRtspVideoDataSource source = videoDataSources.get(isPrimary);
        if (source == null)
            return;

        final OnvifMetadataDataSource current = source.getAssociatedMetadataDataSource();
        // Acts only when presence changes, one side null and the other not. When both exist, the
        // current source is kept even if the two differ.
        if ((updated == null && current != null) ||
                updated != null && current == null)
        {
            LOG.info("Metadata configuration {} for camera '{}', {} metadata",
                    updated == null ? "removed" : "added",
                    cameraId,
                    (updated == null) ? "disabling" : "enabling");
            if (current != null)
                current.stop();
            source.setAssociatedMetadataDataSource(updated);
        }
    }

    private synchronized void updateAnalyticsToken(Optional<String> updated, boolean isPrimary)
    {
        final OnvifRtspVideoDataSource source = videoDataSources.get(isPrimary);
        if (source == null)
            return;

        final Optional<String> current = source.getAssociatedAnalyticsToken();
        // Only a present token that differs from the current one is applied. An empty fetched
        // token never clears the current token; for example, current "a" with nothing fetched
        // stays "a".
        updated.filter(t -> !t.equals(current.orElse(null))).ifPresent(t -> {
            LOG.info("Analytics configuration was {} for camera '{}', {} analytics",
                     current.isPresent() ? "changed" : "added",
                     cameraId,
                     current.isPresent() ? "updating" : "enabling");
            source.setAssociatedAnalyticsToken(updated);
        });
    }

    private void updatePTZClient(OnvifPTZController updated)
    {
        final OnvifRtspVideoDataSource source = videoDataSources.getPrimary();
        // Returns when there is no primary, or when the fetched controller exists but is not
        // configured. A null controller passes this check, which removes the current one below.
        if (source == null || !(updated == null || updated.isConfigured()))
            return;

        final OnvifPTZController current = source.getAssociatedPTZClient();
        // Logs only when presence changes, but the swap below also runs when both controllers
        // exist.
        if ((updated == null) != (current == null))
            LOG.info("PTZ configuration {} camera '{}', {} PTZ",
                     updated == null ? "removed from" : "added to",
                     cameraId,
                     updated == null ? "disabling" : "enabling");

        if (updated != null)
        {
            // The new controller is initialized before the swap. If initialization fails, the
            // current controller stays attached and open.
            try
            {
                updated.initialize();
            }
            catch (Exception ex)
            {
                LOG.warn("Failed to initialize updated PTZ client for {}", this.cameraId, ex);
                return;
            }
        }

        // The new controller is attached before the old one is closed, so the stream never holds a
        // closed controller.
        source.setAssociatedPTZClient(updated);
        if (current != null)
            current.close();
    }

    public ImmutableMap<String, VideoStreamSettings> getStreamSettings()
    {
        final ImmutableMap.Builder<String, VideoStreamSettings> settingsMapBuilder = ImmutableMap.builder();
        // Keyed by stream id. ImmutableMap.Builder.build throws IllegalArgumentException if two
        // streams share an id.
        videoDataSources.forEach(s -> settingsMapBuilder.put(s.getId(), s.getSettings()));
        return settingsMapBuilder.build();
    }

    public void setStreamSettings(ImmutableListMultimap<String, DeviceSetting> settingsMap)
    {
        // A null map changes nothing. ImmutableListMultimap.get returns an empty list for a stream
        // id with no entries.
        if (settingsMap != null)
            videoDataSources.forEach(s -> client.setSettings(s, settingsMap.get(s.getId())));
    }

    public ImmutableList<VxResolution<?>> getAvailableResolutions(boolean isPrimary, String encoding)
    {
        // Delegates to the media client, passing this manager and the primary/secondary choice.
        return client.getAvailableResolutions(this, isPrimary, encoding);
    }

    /**
     * Fields start at Java defaults: sourceIndex 0 and transportPreference null until clear runs.
     * clear sets sourceIndex to -1, so build then fails unless withSourceIndex is called.
     */
    public static class Builder
    {

        private String cameraId;
        private int sourceIndex;
        private String videoSourceToken;
        private TransportPreference transportPreference;
        private OnvifMediaClient mediaClient;

        public Builder clear()
        {
            this.cameraId = null;
            this.sourceIndex = -1;
            this.transportPreference = TransportPreference.UNICAST;
            this.mediaClient = null;
            this.videoSourceToken = null;
            return this;
        }

        public Builder withCameraId(String id)
        {
            this.cameraId = Objects.requireNonNull(id);
            return this;
        }

        public Builder withSourceIndex(int sourceIndex)
        {
            this.sourceIndex = sourceIndex;
            return this;
        }

        public Builder withTransportPreference(TransportPreference transportPreference)
        {
            this.transportPreference = Objects.requireNonNull(transportPreference);
            return this;
        }

        public Builder withVideoSourceToken(String videoSourceToken)
        {
            this.videoSourceToken = Objects.requireNonNull(videoSourceToken);
            return this;
        }

        public Builder withMediaClient(OnvifMediaClient mediaClient)
        {
            this.mediaClient = Objects.requireNonNull(mediaClient);
            return this;
        }

        public OnvifDataSourcesManager build()
        {
            Preconditions.checkState(this.cameraId != null, "Camera id not set");
            // After clear, -1 marks the index as unset. A fresh builder holds 0, which passes this
            // check.
            Preconditions.checkState(this.sourceIndex >= 0, "Source index not set");
            Preconditions.checkState(this.videoSourceToken != null, "Source token not set");
            Preconditions.checkState(this.mediaClient != null, "Media client not set");
            final OnvifDataSourcesManager manager = new OnvifDataSourcesManager(this.videoSourceToken,
                                                                                this.cameraId,
                                                                                this.sourceIndex,
                                                                                this.mediaClient);
            // The preference is not a constructor argument, so it is assigned directly. It may
            // still be null if neither clear nor withTransportPreference was called.
            manager.transportPreference = this.transportPreference;
            // init fetches the streams and needs a primary. If it throws DriverException, build
            // returns nothing.
            manager.init();
            return manager;
        }

    }

}
