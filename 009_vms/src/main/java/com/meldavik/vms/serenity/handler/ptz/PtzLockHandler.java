/*
 * Guards PTZ control of one camera data source with a lock kept per data source and device id
 * pair, and serves that lock over REST. GET reports whether the lock is held, by whom and how many
 * seconds remain, and PATCH sets, clears or re-times it through the shared ResourceLockManager,
 * then reports a lock or unlock event. Code that moves a camera calls beforePtzOperation or
 * attemptPtzPatchAsync first; both run the same lock check, and only the async path then hands the
 * patch to every subscribed sender. All entry points build the lock key the same way, by appending
 * the device id to the data source id.
 */
package com.meldavik.vms.serenity.handler.ptz;

import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.LicensingGuard;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.handler.common.ResourceLockManager;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.PtzController;
import com.meldavik.vms.serenity.types.PtzLock;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.UriBuilder;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = {PtzLockHandler.class, RestSingleton.class})
@Path(PtzLockHandler.PATH)
@Authorized(ResourceTypeEnum.PTZ_LOCK)
public class PtzLockHandler implements RestSingleton {

    // The device_id placeholder comes first, so createPtzLockUri("d1", "ds2") yields
    // /system/ptz_controller/ptz_lock/d1/ds2.
    public static final String PATH = "/system/ptz_controller/ptz_lock/{device_id}/{data_source_id}";
    public static URI createPtzLockUri(final String deviceId, final String dataSourceId) {
        return UriBuilder.fromPath(PATH).build(deviceId, dataSourceId);
    }

    private Authorization auth;
    private EventReporting eventReporting;
    /**
     * Senders of PTZ patches that passed the lock check.
     */
    private final List<PtzAsyncRequestHandler> subscribers = new CopyOnWriteArrayList<>();
    private static final Logger LOG  = LoggerFactory.getLogger(PtzLockHandler.class);
    // One ResourceLock per key lives here; every method gets its lock from this manager, and they
    // synchronize on that lock object.
    private ResourceLockManager locks = new ResourceLockManager(
            SerenityCode.CAMERA_LOCKED, SerenityCode.NEED_OVERRIDE);

    enum LockStatus {
        OK,
        LOCKED,
        OVERRIDE
    }

    @Inject
    public void bindAuth(final Authorization auth) {
        this.auth = auth;
    }

    @Inject
    public void bindEventReporting(final EventReporting eventReporting) {
        this.eventReporting = eventReporting;
    }

    // The caller's priority and name are resolved as in patchLock: run-as values win, otherwise
    // the update priority for this data source and the context user's name, or null if there is
    // none. Key example: data source "cam1" and device "dev7" give "cam1dev7". Argument order is
    // data source first, device second, which is the reverse of the URI.
    public void checkLock(final String dataSourceId, final String deviceId) {
        final String key = dataSourceId + deviceId;
        final int priority = auth.getRunAsPriority()
                .orElseGet(() -> auth.getPriority(ResourceTypeEnum.PTZ_LOCK, dataSourceId, CrudOperationEnum.UPDATE));
        final String user = auth.getRunAsUser()
                .orElse(auth.getContextUser().map(UserInfo::getName).orElse(null));
        locks.checkLock(key, user, priority);
    }

    /**
     * Registers a sender for the patches attemptPtzPatchAsync lets through.
     */
    public void subscribe(final PtzAsyncRequestHandler subscriber) {
        subscribers.add(subscriber);
    }

    /**
     * Checks the caller against the lock before a PTZ operation is run on the request thread.
     */
    public void beforePtzOperation(final String dataSourceId, final String deviceId) {
        checkLock(dataSourceId, deviceId);
    }

    /**
     * Checks the caller against the lock, then hands the patch to the subscribed senders; the
     * camera moves after this returns.
     */
    public void attemptPtzPatchAsync(final String dataSourceId, final String deviceId, final PtzController.Patch patch) {
        checkLock(dataSourceId, deviceId);
        // Runs only if checkLock returned normally. The copy-on-write list iterates a snapshot, so
        // a subscribe during this loop takes effect from the next patch.
        subscribers.forEach(subscriber -> subscriber.submit(deviceId, dataSourceId, patch));
    }

    public boolean isLocked(final String dataSourceId, final String deviceId) {
        final String key = dataSourceId + deviceId;
        final ResourceLockManager.ResourceLock lockInfo = locks.getLock(key);
        // Same monitor as getLock and patchLock, so the state read here is never half updated.
        synchronized(lockInfo) {
            return lockInfo.isLocked();
        }
    }

    @GET
    @Produces("application/vnd.meldavik.resource+json")
    public PtzLock getLock(@PathParam("data_source_id") final String dataSourceId,
                           @PathParam("device_id") final String deviceId) {
        final String key = dataSourceId + deviceId;
        final ResourceLockManager.ResourceLock lockInfo = locks.getLock(key);
        synchronized(lockInfo) {
            // The builder defaults to unlocked, with no owner or expiry; those are filled in below
            // only while the lock is held.
            final PtzLock.Builder lockBuilder = PtzLock.builder()
                    .id(dataSourceId + "lock")
                    .lock(false)
                    .addLinks(SerenityRelationEnum.EDIT, createPtzLockUri(deviceId, dataSourceId));
            if (lockInfo.isLocked()) {
                final Optional<DateTime> expireTimeOpt = lockInfo.getExpireTime();
                if (expireTimeOpt.isPresent()) {
                    // Whole seconds left, truncated, and clamped to at least 1, so a held lock
                    // never shows 0 or a negative number. Example: expiry 0.4 s away gives 0
                    // standard seconds, reported as 1. With no expiry time, expire is left out.
                    final int expire = (int) new Duration(DateTime.now(), expireTimeOpt.get()).getStandardSeconds();
                    lockBuilder.expire(Math.max(1, expire));
                }
                lockBuilder.owner(lockInfo.getOwner())
                           .lock(true);
            }
            return lockBuilder.systemId(SystemIdProvider.getSystemId()).build();
        }
    }

    @PATCH
    @Consumes("application/vnd.meldavik.patch+json")
    public void patchLock(@PathParam("data_source_id") final String dataSourceId,
                          @PathParam("device_id") final String deviceId,
                          @PatchReader.Validate(PtzLock.FieldEnum.class) final PtzLock.Patch patch) {
        // Checks run in this order: permission, a non-null patch, the VXPRO license, then a known
        // user further down.
        Preconditions.checkAuthorization(
            auth.isPermissible(ResourceTypeEnum.PTZ_LOCK, dataSourceId, CrudOperationEnum.UPDATE));
        Preconditions.checkNotNull(patch, Preconditions.BadRequest, "Must provide a patch");
        Preconditions.checkLicense(LicensingGuard.check(ProductInformation.ProductType.VXPRO));
        final String key = dataSourceId + deviceId;
        final int priority = auth.getRunAsPriority()
                .orElseGet(() -> auth.getPriority(ResourceTypeEnum.PTZ_LOCK, dataSourceId, CrudOperationEnum.UPDATE));
        final String user = auth.getRunAsUser()
                .orElse(auth.getContextUser().map(UserInfo::getName).orElse(null));

        Preconditions.checkAuthorization(user != null);
        final ResourceLockManager.ResourceLock lock = locks.getLock(key);
        synchronized(lock) {
            // Expiry handling: the current expiry is kept unless the patch sets expire. An expire
            // of 30 gives now plus 30 seconds, and an expire that is set but empty clears the
            // expiry. A patch without a lock field keeps the current locked state, so it can
            // re-time the lock alone.
            Optional<DateTime> expiry = lock.getExpireTime();
            if (patch.isExpireSet()) {
                expiry = patch.getExpire().asOptional().map(DateTime.now()::plusSeconds);
            }
            lock.tryUpdateLock(user, priority, patch.isLock().orElse(lock.isLocked()), expiry);
            LOG.debug("Updating PTZ lock {} {}", dataSourceId, deviceId);
        }
        // The event is reported outside the synchronized block and follows the requested value,
        // not a re-read of the lock.
        if (patch.isLock().isPresent()) {
            boolean nowLocked = patch.isLock().get();
            eventReporting.report(nowLocked ? InternalSituationTypeEnum.SYSTEM_PTZ_LOCK
                    : InternalSituationTypeEnum.SYSTEM_PTZ_UNLOCK, EventPropertyKey.DATA_SOURCE_ID, dataSourceId);
        }
    }
}
