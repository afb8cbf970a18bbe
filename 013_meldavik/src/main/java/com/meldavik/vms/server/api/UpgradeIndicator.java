/*
 * Tells callers whether an upgrade is under way; because isInProgress is hard-wired to false, the
 * condition checkInProgress passes on is always true.
 */
package com.meldavik.vms.server.api;

import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;

@Component
public class UpgradeIndicator {
    public boolean isInProgress() {
        return false;
    }

    /**
     * Passes the "no upgrade running" condition to SerenityPreconditions, together with the
     * ServiceUnavailable kind and the caller's reason.
     */
    public void checkInProgress(String failureReason) {
        SerenityPreconditions.checkCondition(!isInProgress(), SerenityPreconditions.ServiceUnavailable, failureReason);
    }
}
