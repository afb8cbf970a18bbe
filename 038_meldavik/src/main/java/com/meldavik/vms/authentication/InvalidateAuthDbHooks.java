/*
 * Keeps authentication caches in step with the data store. Hooks on connection and organization
 * records react to token changes and removals by dropping the cached entry for the record's
 * ephemeral UPN locally and publishing a cluster message so other nodes drop it too. User records
 * are handled by UserDbHook. start registers and shutdown unregisters the same three hook
 * instances, and connection removals are processed after a short delay on a one-thread scheduler.
 */
package com.meldavik.vms.authentication;

import com.google.inject.Inject;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.serenity.types.Upn;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.vxs.db.types.OrganizationInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;
import com.meldavik.vms.vxs.db.types.VxConnectionInfo;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Database hooks for {@link AuthenticationImpl} so we can clear user mapping
 * caches on db update/delete.
 */
@Component
public class InvalidateAuthDbHooks {
  private static final Logger LOG = LoggerFactory.getLogger(InvalidateAuthDbHooks.class);
  /**
   * Delay before invalidating the user of a removed connection.
   */
  private static final long CONNECTION_REMOVE_DELAY_SECONDS = 2;

  private final AuthenticationImpl authentication;
  private final Cluster cluster;
  private final DataStore datastore;

  private final DbHook<VxConnectionInfo> connectionHook = new DbHook<VxConnectionInfo>() {
    @Override
    public void postUpdate(VxConnectionInfo originalObj, VxConnectionInfo modifiedObj) {
      // Only a TOKEN change invalidates; edits to other fields keep the cached entry.
      if (modifiedObj.hasModifiedFields(VxConnectionInfo.Field.TOKEN)) {
        LOG.info("Invalidating connection user for {} since token changed", originalObj.getId());
        invalidateUserFor(originalObj);
      }
    }

    @Override
    public void postRemove(VxConnectionInfo removedObj) {
      LOG.info("Invalidating (after delay) connection user for {} since connection was removed",
          removedObj.getId());
      // The hook returns at once, and the removed object captured here is used on the scheduler
      // thread two seconds later.
      executorService.schedule((RunnableWithCatch) () -> invalidateUserFor(removedObj),
          CONNECTION_REMOVE_DELAY_SECONDS, TimeUnit.SECONDS);
    }
  };

  private final DbHook<OrganizationInfo> organizationHook = new DbHook<OrganizationInfo>() {
    @Override
    public void postUpdate(OrganizationInfo originalObj, OrganizationInfo modifiedObj) {
      // A change to either the token or its expiration invalidates the cached org user.
      if (modifiedObj.hasModifiedFields(OrganizationInfo.Field.TOKEN,
          OrganizationInfo.Field.TOKEN_EXPIRATION)) {
        LOG.info("Invalidating org user for {} since token changed", originalObj.getId());
        invalidateUserFor(originalObj);
      }
    }

    @Override
    public void postRemove(OrganizationInfo removedObj) {
      LOG.info("Invalidating org user for {} since org was removed", removedObj.getId());
      // Unlike connection removal, an org removal invalidates immediately.
      invalidateUserFor(removedObj);
    }
  };

  private final DbHook<UserInfo> userHook;

  private final ScheduledExecutorService executorService;

  /**
   * Creates a new instance.
   *
   * @param authentication authentication impl class
   * @param cluster cluster class
   * @param datastore datastore class
   */
  @Inject
  public InvalidateAuthDbHooks(
      AuthenticationImpl authentication,
      Cluster cluster,
      DataStore datastore) {
    this.authentication = authentication;
    this.cluster = cluster;
    this.datastore = datastore;
    this.userHook = new UserDbHook(authentication, cluster);
    // A single thread, so delayed invalidations run one at a time in scheduled order.
    this.executorService = Executors.newScheduledThreadPool(1);
  }

  @Activate
  public void start() {
    datastore.registerDbHook(VxConnectionInfo.class, connectionHook);
    datastore.registerDbHook(OrganizationInfo.class, organizationHook);
    datastore.registerDbHook(UserInfo.class, userHook);
  }

  @Deactivate
  public void shutdown() {
    datastore.unregisterDbHook(VxConnectionInfo.class, connectionHook);
    datastore.unregisterDbHook(OrganizationInfo.class, organizationHook);
    datastore.unregisterDbHook(UserInfo.class, userHook);
  }

  /**
   * Invalidate the cached authentication info for the given connection.
   *
   * @param connection connection for which to invalidate
   */
  private void invalidateUserFor(VxConnectionInfo connection) {
    Upn connectionUpn = authentication.getEphemeralUpn(connection.getId());
    invalidateCachedUpn(connectionUpn);
  }

  /**
   * Invalidate the cached authentication info for the given organization.
   *
   * @param org organization for which to invalidate
   */
  private void invalidateUserFor(OrganizationInfo org) {
    Upn orgUpn = authentication.getEphemeralUpn(org.getId());
    invalidateCachedUpn(orgUpn);
  }

  private void invalidateCachedUpn(Upn upn) {
    // Optional.get throws NoSuchElementException if the UPN has no domain.
    authentication.invalidateCache(upn.getDomain().get(), upn.getUserName());
    AuthenticationImplNotification message =
        AuthenticationImplNotification.createInvalidateCacheEntryNotification(upn.getDomain().get(),
            upn.getUserName());
    // The local cache is cleared first, then the same domain and user name are broadcast under
    // this topic.
    cluster.publishMessage("AuthenticationImplNotification", message);
  }
}
