/*
 * Base for device-facing sessions; only forwards the idle timeout, so its id is generated.
 */
package com.meldavik.vms.mg.session;

public abstract class AbstractOutgoingSession extends AbstractSession {

    public AbstractOutgoingSession(long sessionTimeoutSeconds) {
        super(sessionTimeoutSeconds);
    }
}
