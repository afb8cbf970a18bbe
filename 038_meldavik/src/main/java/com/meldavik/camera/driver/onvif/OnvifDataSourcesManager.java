/*
 * Tracks up to three ONVIF video streams for one camera source, together with the audio, metadata
 * and analytics token attached to them and a PTZ controller, and keeps that set in line with the
 * camera. The nested Builder checks the required settings, copies the transport preference and
 * calls init. init fetches the stream set from the media client, requires a usable primary stream
 * and builds the PTZ controller. refresh fetches a fresh set and, through a Suppressor chain,
 * applies audio, metadata, analytics, PTZ and then video changes to the held set. Capability
 * queries delegate to the media client and pass this manager to it.
 */
package com.meldavik.camera.driver.onvif;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.camera.driver.api.MetadataDataSource;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.camera.driver.api.VideoStreamSettings;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.rtsp.RtspAudioDataSource;
import com.meldavik.camera.driver.rtsp.RtspMetadataDataSource;
import com.meldavik.vms.util.collections.ImmutableListCollector;
import com.meldavik.vms.util.exceptional.Suppressor;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.IntStream;

import org.onvif.ver10.schema.IntRange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnvifDataSourcesManager {

    private static final Logger LOG = LoggerFactory.getLogger(OnvifDataSourcesManager.class);

    /**
     * Used for fetching stream sets, removing snapshot URIs, building PTZ controllers, applying
     * settings and answering capability queries.
     */
    private final OnvifMediaClient client;

    private final String videoSourceToken;

    /**
     * Null until init runs. The configured checks, getMetadataSources and the stream settings
     * methods dereference it directly, so they need init to have run first.
     */
    private SourceSet videoDataSources;

    private String cameraId;

    /**
     * Set by Builder.build before init; setTransportPreference also pushes later changes to the
     * existing streams.
     */
    private TransportPreference transportPreference;

    /**
     * Null when the camera has no usable PTZ. updatePTZClient closes the previous controller
     * before replacing it.
     */
    private OnvifPTZController ptzClient;

    /**
     * Empty unless the builder was given withCameraNumber.
     */
    private final Optional<Integer> cameraNumber;

    private boolean isMeldavikOnvif = false;

    private boolean isAudioEnabled = true;

    //Flag to detect where GetCompatibleConfiguration is supported
    //If not supported by camera, switch to GetConfiguration API
    private boolean supportsGetCompatiblePTZConfigurations = true;

    /**
     * Does not contact the camera; init must run before most accessors work, which Builder.build
     * does.
     */
    public OnvifDataSourcesManager(String videoSourceToken, String cameraId, OnvifMediaClient client, Optional<Integer> cameraNumber) {
        this.videoSourceToken = videoSourceToken;
        this.cameraId = cameraId;
        this.client = client;
        this.cameraNumber = cameraNumber;
    }

    public void setCameraId(String newId) { cameraId = newId; }

    public void setIsMeldavikOnvif (boolean isMeldavikOnvif) { this.isMeldavikOnvif = isMeldavikOnvif; }

    public boolean getIsMeldavikOnvif () { return isMeldavikOnvif; }

    public void setIsAudioEnabled (boolean isAudioEnabled) { this.isAudioEnabled = isAudioEnabled; }

    public boolean getIsAudioEnabled () { return isAudioEnabled; }

    /**
     * True when the set's stream yields at least one video source.
     */
    public synchronized boolean isVideoConfigured() {
        return videoDataSources.stream().count() > 0L;
    }

    /**
     * The second map gives an empty Optional when the primary has no audio source, so this is
     * false both without a primary and without audio.
     */
    public synchronized boolean isAudioConfigured() {
        //only the primary stream carries audio
        return Optional.ofNullable(videoDataSources.getPrimary())
                .map(s -> s.getAssociatedAudioDataSource())
                .isPresent();
    }

    /**
     * True as soon as any stream in the set has a metadata source attached.
     */
    public synchronized boolean isMetadataConfigured() {
        return videoDataSources.stream()
                .map(s -> s.getAssociatedMetadataDataSource())
                .filter(s -> s != null)
                .count() > 0L;
    }

    /**
     * Empty before init, and also when the primary slot holds null, because Optional.map turns a
     * null result into empty.
     */
    public synchronized Optional<OnvifRtspVideoDataSource> getPrimaryDataSource() {
        return Optional.ofNullable(videoDataSources)
                .map(s -> s.getPrimary());
    }

    public synchronized Optional<OnvifRtspVideoDataSource> getSecondaryDataSource() {
        return Optional.ofNullable(videoDataSources)
                .map(s -> s.getSecondary());
    }

    public synchronized Optional<OnvifRtspVideoDataSource> getTertiaryDataSource() {
        return Optional.ofNullable(videoDataSources)
                .map(s -> s.getTertiary());
    }

    /**
     * Empty before init, without a primary, or when the primary has no audio source.
     */
    public synchronized Optional<RtspAudioDataSource> getAudioDataSource() {
        //only the primary stream carries audio
        return Optional.ofNullable(videoDataSources)
                .map(set -> set.getPrimary())
                .map(s -> s.getAssociatedAudioDataSource());
    }

    public synchronized SourceSet getVideoDataSources() {
        return videoDataSources;
    }

    /**
     * Keeps the set's stream order and skips streams that have no metadata source.
     */
    public synchronized ImmutableList<MetadataDataSource> getMetadataSources() {
        return videoDataSources.stream()
                .map(s -> s.getAssociatedMetadataDataSource())
                .filter(s -> s != null)
                .collect(ImmutableListCollector.create());
    }

    /**
     * Before init only the value is stored; afterwards each existing source is updated too.
     */
    public synchronized void setTransportPreference(TransportPreference transportPreference) {
        this.transportPreference = transportPreference;
        if (videoDataSources != null) {
            videoDataSources.forEach(ds -> ds.setTransportPreference(transportPreference));
        }
    }

    public String getVideoSourceToken() {
        return videoSourceToken;
    }

    public String getCameraId() {
        return cameraId;
    }

    public Optional<Integer> getCameraNumber() {
        return cameraNumber;
    }

    public TransportPreference getTransportPreference() {
        return transportPreference;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts true; nothing in this class sets it back once disabled.
     */
    public boolean useCompatiblePTZConfigurations() { return supportsGetCompatiblePTZConfigurations; }

    public void disableCompatiblePTZConfigurations() { supportsGetCompatiblePTZConfigurations = false; }

    /**
     * The primary is checked before any change, so a missing primary or one with no RTSP endpoint
     * throws DriverException and leaves the current set untouched. The attachment updates look up
     * slots 1 to 3 of the current set, so they run before the video slots are replaced; a replaced
     * slot then carries whatever attachments the fresh fetch gave it.
     */
    public synchronized void refresh() {
        SourceSet updated = client.getDataSources(this);
        OnvifRtspVideoDataSource primary = updated.getPrimary();
        checkPrimaryIsValid(primary);
        Suppressor.start()
                .doSuppressed(() -> updateAudioDataSource(primary.getAssociatedAudioDataSource()))
                .doSuppressedForEach(IntStream.rangeClosed(1, 3).boxed(),
                        index -> updateMetadataDataSource(
                                Optional.ofNullable(updated.get(index))
                                        .map(s -> s.getAssociatedMetadataDataSource())
                                        .orElse(null),
                                index))
                .doSuppressedForEach(IntStream.rangeClosed(1, 3).boxed(),
                        index -> updateAnalyticsToken(Optional.ofNullable(updated.get(index))
                                .flatMap(s -> s.getAssociatedAnalyticsToken()), index))
                .doSuppressed(() -> updatePTZClient(primary))
                .doSuppressedForEach(IntStream.rangeClosed(1, 3).boxed(),
                        index -> updateVideoDataSource(updated.get(index), index))
                .finish();
    }

    /**
     * Three cases: no usable stream empties the slot, changed endpoints swap in the new object,
     * and a changed encoder configuration updates the current object in place. When both the
     * endpoints and the encoder configuration are equal, nothing changes.
     */
    private void updateVideoDataSource(OnvifRtspVideoDataSource updated, int index) {
        Optional<OnvifRtspVideoDataSource> current = Optional.ofNullable(videoDataSources.get(index));
        // A stream with neither a unicast nor a multicast endpoint counts the same as a missing
        // one.
        if (updated == null || 
                (updated.getUnicastRtspEndpoint().isEmpty() && updated.getMulticastRtspEndpoint().isEmpty())
                ) {
            LOG.info("Stream {} video data source for camera {} is not configured, disabling video datasource", index, cameraId);
            // The snapshot URI is dropped for the current source, which may be empty, before the
            // slot is cleared.
            client.removeSnapshotUri(current);
            videoDataSources.set(index, null);
        } else if (!updated.getUnicastRtspEndpoint().equals(current.flatMap(s -> s.getUnicastRtspEndpoint()))
                || !updated.getMulticastRtspEndpoint().equals(current.flatMap(s -> s.getMulticastRtspEndpoint()))) {
            //if current and updated endpoint addresses do not match it means URI configuration has been modified
            LOG.info("Detected stream {} video URI update for camera {}, rebuilding", index, cameraId);
            // Example: the unicast endpoint goes from one URI to another, the two Optionals
            // differ, and the whole source object is replaced. A slot that was empty also lands
            // here, because an empty current never equals an updated endpoint that is present.
            client.removeSnapshotUri(current);
            videoDataSources.set(index, updated);
        } else if (!updated.getVideoEncoderConfiguration().equals(current.map(s -> s.getVideoEncoderConfiguration()).orElse(null))) {
            LOG.info("Detected stream {} video data source update for camera {}, rebuilding", index, cameraId);
            // The existing object stays in the set; it only takes the new encoder and stream
            // settings from the fetched source.
            if (current.isPresent()) {
                client.removeSnapshotUri(current);
                //signals that the stream needs to be rebuilt when updated settings are applied
                current.get().clearRTPReceiver();
                current.get().updateEncoderAndStreamSettings(updated);
            } else {
                videoDataSources.set(index, updated);
            }
        }
    }

    /**
     * Replaces the whole set with a fresh fetch; earlier sources are not stopped here.
     */
    public synchronized void init() {
        videoDataSources = client.getDataSources(this);
        OnvifRtspVideoDataSource primary = videoDataSources.getPrimary();
        checkPrimaryIsValid(primary);
        updatePTZClient(primary);
    }

    /**
     * Shared by init and refresh; at least one of the two endpoints must be present.
     */
    private void checkPrimaryIsValid(OnvifRtspVideoDataSource primary) {
        if (primary == null) {
            throw new DriverException("No primary profile is available");
        } else if (primary.getUnicastRtspEndpoint().isEmpty() && primary.getMulticastRtspEndpoint().isEmpty()) {
            throw new DriverException("Failed to retrieve RTSP uris for primary profile");
        }
    }

    /**
     * Only the primary stream is handled. A removed audio source is stopped and detached, and a
     * new one is attached. When both exist, the source is replaced only if the updated one has
     * some endpoint and that endpoint differs. An updated source with no endpoints leaves the
     * current one in place.
     */
    private synchronized void updateAudioDataSource(RtspAudioDataSource updated) {
        OnvifRtspVideoDataSource source = videoDataSources.getPrimary();
        if (source == null) {
            return;
        }
        RtspAudioDataSource current = source.getAssociatedAudioDataSource();
        if (updated == null) {
            if (current != null) {
                LOG.info("Audio configuration removed or incompatible for camera '{}', disabling audio", cameraId);
                current.stop();
                source.setAssociatedAudioDataSource(null);
            }
        } else if (current == null) {
            LOG.info("New Audio encoder configuration available for camera '{}', enabling audio", cameraId);
            source.setAssociatedAudioDataSource(updated);
        } else if (updated.getUnicastRtspEndpoint().isPresent() || updated.getMulticastRtspEndpoint().isPresent()){
            if (!updated.getUnicastRtspEndpoint().equals(current.getUnicastRtspEndpoint()) ||
                    !updated.getMulticastRtspEndpoint().equals(current.getMulticastRtspEndpoint())) {
                LOG.info("Detected updated audio URI on camera '{}', rebuilding datasource", cameraId);
                current.stop();
                source.setAssociatedAudioDataSource(updated);
            }
        }
    }

    /**
     * Reacts only to metadata being added or removed; when both the current and the updated source
     * exist, the current one is kept even if the two differ.
     */
    private synchronized void updateMetadataDataSource(RtspMetadataDataSource updated, int index) {
        OnvifRtspVideoDataSource source = videoDataSources.get(index);
        if (source == null) {
            return;
        }
        RtspMetadataDataSource current = source.getAssociatedMetadataDataSource();
        if (updated == null && current != null || updated != null && current == null) {
            LOG.info("Metadata configuration {} for camera '{}', {} metadata",
                    (updated == null ? "removed" : "added"), cameraId, (updated == null ? "disabling" : "enabling"));
            if (current != null) {
                current.stop();
            }
            source.setAssociatedMetadataDataSource(updated);
        }
    }

    /**
     * An empty updated token never clears the current token. Example: current "a" and updated "b"
     * pass the filter and log "changed"; updated "a" is filtered out and nothing happens.
     */
    private synchronized void updateAnalyticsToken(Optional<String> updated, int index) {
        OnvifRtspVideoDataSource source = videoDataSources.get(index);
        if (source == null) {
            return;
        }
        Optional<String> current = source.getAssociatedAnalyticsToken();
        updated.filter(t -> !t.equals(current.orElse(null)))
                .ifPresent(t -> {
                    LOG.info("Analytics configuration was {} for camera '{}', {} analytics",
                            (current.isPresent() ? "changed" : "added"), cameraId, (current.isPresent() ? "updating" : "enabling"));
                    source.setAssociatedAnalyticsToken(updated);
                });
    }

    /**
     * A new controller that throws in initialize, or reports itself unconfigured, is dropped and
     * the old controller stays. Otherwise the old one is closed and replaced, possibly by null
     * when the client builds none.
     */
    private void updatePTZClient(OnvifRtspVideoDataSource primary) {
        OnvifPTZController updated = client.buildPtzClient(primary)
                .orElse(null);
        if (updated != null) {
            try {
                updated.initialize();
            } catch (Exception ex) {
                LOG.warn("Failed to initialize updated PTZ client for {}", this.cameraId, ex);
                return;
            }
            if (!updated.isConfigured()) {
                updated.close();
                return;
            }
        }
        // Logs only when PTZ presence flips between absent and present, not on a plain
        // replacement.
        if ((updated == null) != (ptzClient == null)) {
            LOG.info("PTZ configuration {} camera '{}', {} PTZ",
                    (updated == null ? "removed from" : "added to"), cameraId, (updated == null ? "disabling" : "enabling"));
        }
        if (ptzClient != null) {
            ptzClient.close();
        }
        ptzClient = updated;
    }

    /**
     * Keyed by stream id; Guava's ImmutableMap builder throws on build if two streams share an id.
     */
    public ImmutableMap<String, VideoStreamSettings> getStreamSettings() {
        ImmutableMap.Builder<String, VideoStreamSettings> settingsMapBuilder = ImmutableMap.builder();
        videoDataSources.forEach(s -> settingsMapBuilder.put(s.getId(), s.getSettings()));
        return settingsMapBuilder.build();
    }

    /**
     * A null map is ignored. Streams whose id is missing from the map are passed null settings.
     */
    public void setStreamSettings(Map<String, VideoStreamSettings> settingsMap) {
        if (settingsMap != null) {
            videoDataSources.forEach(s -> client.setSettings(s, settingsMap.get(s.getId())));
        }
    }

    /**
     * profileCounter and encoding go to the media client unchanged, together with this manager.
     */
    public Set<VxResolution<?>> getAvailableResolutions(int profileCounter, String encoding) {
        return client.getAvailableResolutions(this, profileCounter, encoding);
    }

    public Set<Float> getAvailableFramerates(int profileCounter, String encoding) {
        return client.getAvailableFramerates(this, profileCounter, encoding);
    }

    public Optional<IntRange> getGopRange(int profileCounter, String encoding) {
        return client.getGopRange(this, profileCounter, encoding);
    }

    public Set<String> getSupportedProfiles(int profileCounter, String encoding) {
        return client.getSupportedProfiles(this, profileCounter, encoding);
    }

    public Optional<OnvifPTZController> getPTZClient() {
        return Optional.ofNullable(ptzClient);
    }

    /**
     * cameraNumber defaults to empty; transportPreference stays null unless it is set or clear is
     * called.
     */
    public static class Builder {
        private String cameraId;
        private String videoSourceToken;
        private TransportPreference transportPreference;
        private OnvifMediaClient mediaClient;
        private Optional<Integer> cameraNumber = Optional.empty();

        /**
         * Resets transportPreference to UNICAST rather than null, and leaves cameraNumber as it
         * was.
         */
        public Builder clear() {
            cameraId = null;
            transportPreference = TransportPreference.UNICAST;
            mediaClient = null;
            videoSourceToken = null;
            return this;
        }

        public Builder withCameraId(String id) {
            cameraId = Objects.requireNonNull(id);
            return this;
        }

        public Builder withTransportPreference(TransportPreference transportPreference) {
            this.transportPreference = Objects.requireNonNull(transportPreference);
            return this;
        }

        public Builder withVideoSourceToken(String videoSourceToken) {
            this.videoSourceToken = Objects.requireNonNull(videoSourceToken);
            return this;
        }

        public Builder withMediaClient(OnvifMediaClient mediaClient) {
            this.mediaClient = Objects.requireNonNull(mediaClient);
            return this;
        }

        public Builder withCameraNumber(int cameraNumber) {
            this.cameraNumber = Optional.of(cameraNumber);
            return this;
        }

        /**
         * The checks throw IllegalStateException, and init can throw DriverException when the
         * camera gives no usable primary stream.
         */
        public OnvifDataSourcesManager build() {
            Preconditions.checkState(cameraId != null, "Camera id not set");
            Preconditions.checkState(videoSourceToken != null, "Source token not set");
            Preconditions.checkState(mediaClient != null, "Media client not set");
            OnvifDataSourcesManager manager = new OnvifDataSourcesManager(videoSourceToken, cameraId, mediaClient, cameraNumber);
            // Set before init so the preference is already in place when init passes the manager
            // to the media client.
            manager.transportPreference = transportPreference;
            manager.init();
            return manager;
        }

    }

}
