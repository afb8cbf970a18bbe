/*
 * Builds TranscodingMjpegSession instances from injected services. For each request it resolves
 * whether the current caller may read live and recorded media for the data source, and who the
 * caller and run-as user are. These permissions are evaluated once, at creation, and handed to the
 * session as flags; the session checks them only when it switches between live and playback. The
 * requested time is only logged and is not passed to the session, which starts with no time set.
 */
package com.meldavik.vms.vxpro.mjpeg;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.media.access.api.MediaDataManager;
import com.meldavik.vms.media.access.api.RecordedMediaProvider;
import com.meldavik.vms.recorder.api.AnalyticsEngine;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.types.DataSession;
import com.meldavik.vms.serenity.types.OverlayTypeEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.session.management.api.SessionManager;

import java.util.List;
import java.util.Optional;

import javax.inject.Named;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class TranscodingMjpegSessionFactory {

    private static final Logger LOG = LoggerFactory.getLogger(TranscodingMjpegSessionFactory.class);

    /**
     * Collaborators passed unchanged into every session this factory creates.
     */
    private MediaDataManager dataManager;
    private SessionManager sessionManager;
    private RecordedMediaProvider recordedMediaProvider;
    private EventReporting eventReporting;
    private Authorization auth;
    private AnalyticsEngine analyticsEngine;

    /**
     * The recorded media provider is the one bound under the name "recorder".
     */
    @Inject
    public TranscodingMjpegSessionFactory(MediaDataManager dataManager,
                                          SessionManager sessionManager,
                                          @Named("recorder") RecordedMediaProvider recordedMediaProvider,
                                          EventReporting eventReporting,
                                          Authorization auth,
                                          AnalyticsEngine analyticsEngine) {
        this.dataManager = dataManager;
        this.sessionManager = sessionManager;
        this.recordedMediaProvider = recordedMediaProvider;
        this.eventReporting = eventReporting;
        this.auth = auth;
        this.analyticsEngine = analyticsEngine;
    }

    public TranscodingMjpegSession createSession(String deviceId,
                                                 String dataSourceId,
                                                 Optional<String> remoteSystemId,
                                                 Optional<DateTime> time,
                                                 List<OverlayTypeEnum> overlays,
                                                 DataSession dataSession,
                                                 boolean iFrameOnly) {
        LOG.info("Creating new MJPEG pull session for {} at {}", dataSourceId, time);

        // Fails fast with IllegalStateException rather than creating a session that could never
        // start playback.
        Preconditions.checkState(recordedMediaProvider != null);
        // Read permission on live and on playback media is checked separately, so a caller may be
        // allowed one mode and refused the other.
        boolean authorizedForLive = auth.isPermissible(ResourceTypeEnum.MEDIA_LIVE, dataSourceId, CrudOperationEnum.READ);
        boolean authorizedForPlayback = auth.isPermissible(ResourceTypeEnum.MEDIA_PLAYBACK, dataSourceId, CrudOperationEnum.READ);

        // The context user becomes the session owner, from which the session derives its user
        // principal name.
        return new TranscodingMjpegSession(deviceId,
                                           dataSourceId,
                                           overlays,
                                           dataSession,
                                           auth.getContextUser(),
                                           auth.getRunAsUser(),
                                           remoteSystemId,
                                           authorizedForLive,
                                           authorizedForPlayback,
                                           dataManager,
                                           recordedMediaProvider,
                                           sessionManager,
                                           eventReporting,
                                           analyticsEngine,
                                           iFrameOnly);
    }
}
