package com.meldavik.vms.mg;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;
import com.meldavik.cia.client.CoreGateway;
import com.meldavik.stargate.media.rtsp.server.ResourceNotFoundException;
import com.meldavik.vms.common.internalApi.datamodel.InternalMediaPermissionEnumV1;
import com.meldavik.vms.common.internalApi.datamodel.InternalMediaPermissionsV1;
import com.meldavik.vms.common.util.RunnableWithCatch;
import com.meldavik.vms.mg.osgi.Configuration;
import com.meldavik.vms.mg.rtsp.StargateRtspUri;

import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.rtsp.RtspMethods;

import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to mediate between the RTSP protocol handler and
 * the Core Gateway Client.  It determines if the user initiating a particular
 * request has the permissions required. If too many permission lookups have
 * failed it short-circuits to allow access. It checks all requests specified by
 * "METHODS_REQUIRING_PERMISSION"
 * <p/>
 * The resolve the mismatch in RTSP operations with REST operations it
 * overrides the RTSP METHOD decision with the presentation type for the URI.
 */
public class MediaPermissionsMediator {
    private static final Logger LOG = LoggerFactory.getLogger(MediaPermissionsMediator.class);
    private static final int CACHE_MAXIMUM_SIZE = 1000;

    // If the count reaches this limit, the server goes into media permissions error mode
    private static final int ERROR_COUNT_LIMIT = 10;

    /**
     * Seconds after the error limit is reached before the count is reset and lookups resume.
     */
    private static final int COOL_DOWN_SECONDS = 10;

    /**
     * Only these RTSP methods are mapped to a permission by translate. All others skip the check.
     */
    private static final Set<HttpMethod> METHODS_REQUIRING_PERMISSION = Sets.newHashSet(RtspMethods.SETUP,
        RtspMethods.PLAY, RtspMethods.PAUSE, RtspMethods.TEARDOWN);

    /**
     * Key is (userAtDomain, dataSourceId) in that order, matching left/right in the loader.
     * Entries expire after the configured timeout, and at most 1000 are held. A load that throws
     * stores nothing, so a missing user or data source is looked up again on every check.
     */
    private final LoadingCache<Pair<String, String>, InternalMediaPermissionsV1> userAndDataSourceToPermissions;

    /**
     * Counts lookup failures other than not-found. It is only lowered by the cooldown reset to
     * zero.
     */
    private final AtomicInteger errorCount;

    private final ScheduledExecutorService errorModeExecutor;

    private final MediaPermissionsChecker mediaPermissionsChecker;

    private class MediaPermissionsChecker {

        private CoreGateway coreGateway;

        private MediaPermissionsChecker(CoreGateway coreGateway) {
            this.coreGateway = coreGateway;
        }

        /**
         * Returns the permissions, or throws ResourceNotFoundException when the gateway reports
         * none. Gateway exceptions are logged and rethrown unchanged.
         */
        public InternalMediaPermissionsV1 get(String userAtDomain, String dataSourceId) throws Exception {
            try {
                Optional<InternalMediaPermissionsV1> permissions = coreGateway.getMediaPermissions(userAtDomain, dataSourceId);
                if (permissions.isPresent()) {
                    return permissions.get();
                } else {
                    LOG.info("Failed to get permissions: possible that either user {} or datasource {} does not exist", userAtDomain, dataSourceId);
                }
            } catch (Exception e) {
                LOG.warn("Attempt to get media permissions for user [{}], datasource [{}] failed.", userAtDomain, dataSourceId, e);
                throw e;
            }

            // This is thrown outside the try, so a not-found result is logged at info only and is
            // not rethrown through the warn path above.
            throw new ResourceNotFoundException("Failed to get media permissions for user/datasource");
        }

    }

    private static class MediaPermissionsCacheLoader extends CacheLoader<Pair<String, String>, InternalMediaPermissionsV1> {

        private MediaPermissionsChecker mediaPermissionsChecker;

        private MediaPermissionsCacheLoader(MediaPermissionsChecker mediaPermissionsChecker) {
            this.mediaPermissionsChecker = mediaPermissionsChecker;
        }

        @Override
        public InternalMediaPermissionsV1 load(final Pair<String, String> key) throws Exception {
            return mediaPermissionsChecker.get(key.getLeft(), key.getRight());
        }

    }

    @Inject
    public MediaPermissionsMediator(CoreGateway coreGateway, Configuration.Server serverConfig) {
        this.mediaPermissionsChecker = new MediaPermissionsChecker(coreGateway);

        final CacheLoader<Pair<String, String>, InternalMediaPermissionsV1> loader = new MediaPermissionsCacheLoader(mediaPermissionsChecker);
        // Permission changes in the core reach this server only after a cached entry expires, at
        // most this many seconds later.
        long cacheTimeoutInSeconds = serverConfig.getMediaPermissionsCacheTimeoutInSeconds();
        this.userAndDataSourceToPermissions =
            CacheBuilder.newBuilder().
                expireAfterWrite(cacheTimeoutInSeconds, TimeUnit.SECONDS).
                maximumSize(CACHE_MAXIMUM_SIZE).
                build(loader);

        errorCount = new AtomicInteger();
        errorModeExecutor =
            Executors.newScheduledThreadPool(1, new ThreadFactoryBuilder().setNameFormat("Media Permission Cooldown Thread").build());
    }


    /**
     * Verifies that the user is permitted to perform this operation.  If the error threshold has been
     * reached, then this always returns true.  In this case the user is assumed to be permitted for this operation.
     * If no permissions exist for the user and data source, it returns false.
     * If any other exception is received when it looks for permissions, it returns true.
     * It will increase the error count in this case but once it gets the magic number, it will go into cooldown mode
     *
     * @param dataSourceId      the data source id to examine
     * @param userAtDomain      the upn of the user
     * @param mediaPermissionEnum they type of check to do against this tuple, <dataSourceId, userAtDomain>
     * @return true if the user is permitted
     */
    public boolean isUserPermitted(String dataSourceId, String userAtDomain, InternalMediaPermissionEnumV1 mediaPermissionEnum) {
        // While the failure count is at or above the limit, every check passes without reading the
        // cache or the gateway, until the cooldown task resets the count.
        if (errorCount.get() >= ERROR_COUNT_LIMIT) {
            LOG.debug("Allowing user [{}] with permission [{}] for data source [{}]", userAtDomain, mediaPermissionEnum, dataSourceId);
            return true;
        }
        try {
            InternalMediaPermissionsV1 permissions =
                userAndDataSourceToPermissions.get(ImmutablePair.of(userAtDomain, dataSourceId));
            boolean hasPermission = permissions.getMediaPermissions().contains(mediaPermissionEnum);
            LOG.debug("Permission check for user [{}] for permission [{}] for data " +
                "source [{}] returned [{}]", userAtDomain, mediaPermissionEnum, dataSourceId, hasPermission);
            return hasPermission;
        } catch (Exception e) {
            // The cache wraps the loader's exception, so the cause is checked too. A missing
            // permission record denies access and does not count toward the error limit.
            if (e instanceof ResourceNotFoundException || e.getCause() instanceof ResourceNotFoundException) {
                LOG.info("No media permissions found for user [{}], datasource [{}], permission [{}]. Denying access.",
                    userAtDomain, dataSourceId, mediaPermissionEnum);
                return false;
            }
            // Only the call that moves the count to exactly the limit schedules the reset, so
            // concurrent failures schedule one reset. Example: the 10th failure arms a 10 s timer,
            // and all checks pass until it fires.
            if (errorCount.incrementAndGet() == ERROR_COUNT_LIMIT) {
                errorModeExecutor.schedule(new RunnableWithCatch() {
                    @Override
                    public void runWithCatch() {
                        errorCount.set(0);
                    }
                }, COOL_DOWN_SECONDS, TimeUnit.SECONDS);

            }

            LOG.warn("Attempt to get media permissions for user [{}], datasource [{}], permission [{}] " +
                "failed. Allowing access.", userAtDomain, dataSourceId, mediaPermissionEnum, e);
            // Any other lookup failure allows access, so gateway outages do not block streams.
            return true;
        }
    }

    /**
     * Maps an RTSP method and presentation type to the permission to check. Absent means no check.
     * Null arguments throw NullPointerException, and an unlisted presentation type throws
     * RuntimeException.
     */
    public Optional<InternalMediaPermissionEnumV1> translate(HttpMethod method, StargateRtspUri.PresentationTypeEnum presentationType) {
        Preconditions.checkNotNull(method);
        Preconditions.checkNotNull(presentationType);
        if (!METHODS_REQUIRING_PERMISSION.contains(method)) {
            // If it isn't SETUP, PLAY, PAUSE or TEARDOWN do not authorize
            return Optional.absent();
        }

        // The decision comes from the presentation type, not the RTSP method: PLAY on a live URI
        // needs live, and PLAY on a playback URI needs playback.
        switch (presentationType) {
        case LIVE:
        case LIVE_TRANSCODE:
            return Optional.of(InternalMediaPermissionEnumV1.live);
        case PLAYBACK:
            return Optional.of(InternalMediaPermissionEnumV1.playback);
        case STREAM:
            return Optional.absent();
        default:
            RuntimeException e = new RuntimeException("Unhandled presentation type: " + presentationType);
            LOG.error("Unhandled presentation type [{}]", presentationType, e);
            throw e;
        }
    }

    public void shutdown() {
        // Any pending cooldown reset is dropped, so a count at the limit stays there.
        errorModeExecutor.shutdownNow();
    }
}
