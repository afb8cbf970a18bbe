// Stand-in: which GENA event variables of the Meldavik AlarmArrayConfiguration, MotionDetection, DiagnosticReporting
// and VideoAnalytics services become which driver events is not in the tree, so no subscription is made and the
// driver's per-subscription error handling logs the refusal (the driver retries on its next refresh). README.md
// names it.
package com.meldavik.camera.driver.meldavik.gena;

import com.meldavik.camera.driver.api.EventReceiver;

/**
 * Subscribes to the UPnP GENA event services of Meldavik devices and hands their notifications, as driver events, to
 * the receiver of each subscription.
 */
public class GenaSubscriber {

    /**
     * @return the subscription id (SID) to cancel the subscription with
     */
    public String subscribe(GenaSubscription subscription, EventReceiver receiver) {
        throw new UnsupportedOperationException("GENA events of " + subscription.getEventSourceId()
                + " can't be mapped to driver events: not subscribing to " + subscription.getSubscriptionUri());
    }

    public void unsubscribe(String subscriptionId) {
    }
}
