/*
 * Base for client-facing sessions, adding four optional attributes (data source id, username,
 * run-as user, stream request origin) to AbstractSession's id and idle timeout. One constructor
 * lets AbstractSession generate the id, the other takes it from the caller. Every attribute must
 * be non-null, though it may be absent, both at construction and in its setter. Subclasses report
 * whether they are RTSP or MJPEG sessions.
 */
package com.meldavik.vms.mg.session;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

public abstract class AbstractIncomingSession extends AbstractSession {

    private Optional<String> dataSourceId;
    private Optional<String> username;
    private Optional<String> runAsUser;
    private Optional<String> streamRequestOrigin;

    public AbstractIncomingSession(
            Optional<String> dataSourceId, Optional<String> username,
            Optional<String> runAsUser, Optional<String> streamRequestOrigin, long sessionTimeoutSeconds) {
        // AbstractSession assigns a random UUID as the session id here.
        super(sessionTimeoutSeconds);

        this.dataSourceId = Preconditions.checkNotNull(dataSourceId);
        this.username = Preconditions.checkNotNull(username);
        this.runAsUser = Preconditions.checkNotNull(runAsUser);
        this.streamRequestOrigin = Preconditions.checkNotNull(streamRequestOrigin);
    }

    public AbstractIncomingSession(
            String sessionId, Optional<String> dataSourceId,
            Optional<String> username, Optional<String> runAsUser,
            Optional<String> streamRequestOrigin, long sessionTimeoutSeconds) {
        // The caller's id must be non-null and non-empty, or AbstractSession throws.
        super(sessionId, sessionTimeoutSeconds);

        this.dataSourceId = Preconditions.checkNotNull(dataSourceId);
        this.username = Preconditions.checkNotNull(username);
        this.runAsUser = Preconditions.checkNotNull(runAsUser);
        this.streamRequestOrigin = Preconditions.checkNotNull(streamRequestOrigin);
    }

    public Optional<String> getDataSourceId() {
        return dataSourceId;
    }

    /**
     * Clearing an attribute takes Optional.absent(); passing null throws NullPointerException.
     */
    public void setDataSourceId(Optional<String> dataSourceId) {
        this.dataSourceId = Preconditions.checkNotNull(dataSourceId);
    }

    public Optional<String> getUserName() {
        return username;
    }

    public void setUserName(Optional<String> username) {
        this.username = Preconditions.checkNotNull(username);
    }

    public Optional<String> getRunAsUser() {
        return runAsUser;
    }

    public void setRunAsUser(Optional<String> runAsUser) {
        this.runAsUser = Preconditions.checkNotNull(runAsUser);
    }

    public Optional<String> getStreamRequestOrigin() {
        return streamRequestOrigin;
    }
    
    public void setStreamRequestOrigin(Optional<String> streamRequestOrigin) {
        this.streamRequestOrigin = Preconditions.checkNotNull(streamRequestOrigin);
    }

    public abstract boolean isRtspSession();

    public abstract boolean isMjpegSession();

}
