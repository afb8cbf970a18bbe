/*
 * Decides whether a feature has expired by combining the wall clock with a tick-based estimate of
 * the current time. The estimate comes from the license meta data: the install time plus ticks
 * times the tracker's tick interval. It is cached and recomputed at most once per minute.
 * isExpired is synchronized because it reads and updates the cached refreshTime and estimatedNow.
 */
package com.meldavik.vms.licensing.impl;

import com.meldavik.vms.licensing.api.ExpirationChecker;
import com.meldavik.vms.licensing.api.Feature;
import com.meldavik.vms.licensing.api.LicenseMeta;
import com.meldavik.vms.licensing.api.LicensingDao;
import com.meldavik.vms.licensing.api.TimeTracker;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import javax.inject.Inject;

public class ExpirationCheckerImpl implements ExpirationChecker {
  private final LicensingDao licensingDao;
  private final TimeTracker timeTracker;
  /**
   * refreshTime starts at Instant.MIN so that the first check of a feature with an expiration date
   * always computes estimatedNow.
   */
  private Instant refreshTime;
  private Instant estimatedNow;

  @Inject
  public ExpirationCheckerImpl(LicensingDao licensingDao, TimeTracker timeTracker) {
    this.licensingDao = licensingDao;
    this.timeTracker = timeTracker;
    refreshTime = Instant.MIN;
  }

  @Override
  public synchronized boolean isExpired(Feature feature) {

    boolean expired = false;
    Instant expiration = feature.getExpirationTime().orElse(null);

    if (expiration != null) {


      // The meta data is re-read only when more than 60 seconds have passed since the last
      // refresh, so features checked within that window share one estimate.
      if (refreshTime.until(Instant.now(), ChronoUnit.SECONDS) > 60) {
        refreshTime = Instant.now();
        LicenseMeta licenseMeta = licensingDao.getLicenseMeta();
        // For example, with 100 ticks and a 60-second interval, estimatedNow is the install time
        // plus 6000 seconds.
        estimatedNow = licenseMeta.getInstallTime().plus(licenseMeta.getTicks() * timeTracker.getTickIntervalInSeconds(), ChronoUnit.SECONDS);
      }

      // A feature counts as expired only when the tick estimate has reached the expiration and the
      // wall clock is past it. Turning the system clock forward alone does not expire a feature
      // whose estimate is still before its expiration.
      if (estimatedNow.isBefore(expiration)) {
        expired = false;
      } else {
        expired = Instant.now().isAfter(expiration);
      }

    }

    return expired;
  }

}
