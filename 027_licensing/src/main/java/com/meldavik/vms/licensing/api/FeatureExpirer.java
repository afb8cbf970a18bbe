/*
 * Periodic expiry processing: start takes the check period and its unit, and stop ends it.
 */
package com.meldavik.vms.licensing.api;

import java.util.concurrent.TimeUnit;

public interface FeatureExpirer {
    void start(int checkPeriodTime, TimeUnit timeUnit);

    void stop();

    void processExpiredFeatures();
}
