/*
 * Describes one RTSP video stream of an ONVIF device profile and links it to the audio, metadata,
 * analytics-token and PTZ objects that go with it. A Builder collects the media client, profile
 * token, camera id and stream settings, checks that each is non-null and derives the source id
 * from two of them. The constructor then copies every builder field, and afterwards the links and
 * settings can be replaced through setters. Sync point requests are forwarded to the media client,
 * naming this source's profile token.
 */
package com.meldavik.camera.driver.onvif;

import static com.google.common.base.Preconditions.checkNotNull;

import com.meldavik.camera.driver.api.VideoStreamSettings;
import com.meldavik.camera.driver.rtsp.RtspAudioDataSource;
import com.meldavik.camera.driver.rtsp.RtspVideoDataSource;
import com.meldavik.vms.util.network.Host;

import java.util.Optional;

public class OnvifRtspVideoDataSource extends RtspVideoDataSource {

    /**
     * Used here only to forward sync point requests for this profile.
     */
    private OnvifMediaClient mediaClient;
    private String profileToken;

    private String cameraId;
    private RtspAudioDataSource associatedAudioSource;
    private OnvifMetadataDataSource associatedMetadataSource;
    /**
     * Pattern that a candidate analytics token must fully match; empty means any non-null token is
     * accepted.
     */
    private Optional<String> associatedAnalyticsToken;
    private OnvifPTZController associatedPTZClient;

    private VideoStreamSettings settings;

    private OnvifRtspVideoDataSource(Builder builder) {
        super(builder);
        this.mediaClient = builder.mediaClient;
        this.profileToken = builder.profileToken;
        this.cameraId = builder.cameraId;
        this.associatedAudioSource = builder.associatedAudioSource;
        this.associatedMetadataSource = builder.associatedMetadataSource;
        this.associatedAnalyticsToken = builder.associatedAnalyticsToken;
        this.associatedPTZClient = builder.associatedPTZClient;
        this.settings = builder.settings;
    }

    /**
     * Delegates to the media client and passes the profile token, so the request targets only the
     * profile this source streams.
     */
    @Override
    public void requestSynchronizationPoint() {
        mediaClient.requestSynchronizationPoint(profileToken);
    }

    public String getProfileToken() {
        return profileToken;
    }

    public String getCameraId() {
        return cameraId;
    }

    public RtspAudioDataSource getAssociatedAudioDataSource() {
        return associatedAudioSource;
    }

    public void setAssociatedAudioDataSource(RtspAudioDataSource associatedAudioSource) {
        this.associatedAudioSource = associatedAudioSource;
    }

    public OnvifMetadataDataSource getAssociatedMetadataDataSource() {
        return associatedMetadataSource;
    }

    public void setAssociatedMetadataDataSource(OnvifMetadataDataSource associatedMetadataSource) {
        this.associatedMetadataSource = associatedMetadataSource;
    }

    /**
     * The stored token is used as a regular expression and must match the whole candidate. For
     * example, stored "VA.*" accepts "VA1" but not "xVA1". A null candidate never matches, and an
     * empty Optional accepts every non-null candidate.
     */
    public boolean matchesAssociatedAnalyticsToken(String token) {
        if (token == null) {
            return false;
        }
        return this.associatedAnalyticsToken
                .map(t -> token.matches(t))
                .orElse(true);
    }

    public Optional<String> getAssociatedAnalyticsToken() {
        return associatedAnalyticsToken;
    }

    public void setAssociatedAnalyticsToken(Optional<String> token) {
        this.associatedAnalyticsToken = token;
    }

    public OnvifPTZController getAssociatedPTZClient() {
        return associatedPTZClient;
    }

    public void setAssociatedPTZClient(OnvifPTZController client) {
        this.associatedPTZClient = client;
    }

    public VideoStreamSettings getSettings() {
        return settings;
    }

    public void setSettings(VideoStreamSettings settings) {
        this.settings = settings;
    }

    public static Builder newBuilder(Host deviceHost) {
        return new Builder(deviceHost);
    }

    public static final class Builder extends RtspVideoDataSource.BaseBuilder<Builder> {

        private String profileToken;
        private OnvifMediaClient mediaClient;
        private String cameraId;
        private RtspAudioDataSource associatedAudioSource;
        private OnvifMetadataDataSource associatedMetadataSource;
        /**
         * Defaults to empty, so a builder that never sets it produces a source that matches any
         * analytics token.
         */
        private Optional<String> associatedAnalyticsToken = Optional.empty();
        private OnvifPTZController associatedPTZClient;
        private VideoStreamSettings settings;

        public Builder(Host deviceHost) {
            super(deviceHost);
        }

        public Builder withProfileToken(String profileToken) {
            // Null is rejected here at once; build() checks it again in case this method was never
            // called.
            this.profileToken = checkNotNull(profileToken);
            return this;
        }

        public Builder withCameraId(String cameraId) {
            this.cameraId = cameraId;
            return this;
        }

        public Builder withAssociatedAudioDataSource(RtspAudioDataSource associatedAudioSource) {
            this.associatedAudioSource = associatedAudioSource;
            return this;
        }

        public Builder withAssociatedMetadataDataSource(OnvifMetadataDataSource associatedMetadataSource) {
            this.associatedMetadataSource = associatedMetadataSource;
            return this;
        }

        public Builder withMediaClient(OnvifMediaClient client) {
            // Null is rejected immediately, as for the profile token.
            this.mediaClient = checkNotNull(client);
            return this;
        }

        public Builder withAssociatedAnalyticsToken(Optional<String> token) {
            this.associatedAnalyticsToken = token;
            return this;
        }

        public Builder withAssociatedPTZClient(OnvifPTZController client) {
            this.associatedPTZClient = client;
            return this;
        }

        public Builder withSettings(VideoStreamSettings settings) {
            this.settings = settings;
            return this;
        }

        /**
         * The profile token, media client, camera id and settings are required, and a missing one
         * fails here. The audio, metadata, analytics and PTZ links may stay unset.
         */
        public OnvifRtspVideoDataSource build() {
            checkNotNull(profileToken);
            checkNotNull(mediaClient);
            checkNotNull(cameraId);
            checkNotNull(settings);

            // The id is always derived rather than supplied, as camera id and profile token joined
            // by a colon. For example, camera "cam7" and profile "prof_1" give "cam7:prof_1", so
            // streams of one camera differ only by profile token.
            super.withId(String.format("%s:%s", cameraId, profileToken));
            return new OnvifRtspVideoDataSource(this);
        }
    }
}
