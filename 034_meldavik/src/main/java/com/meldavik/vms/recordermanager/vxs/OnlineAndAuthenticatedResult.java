package com.meldavik.vms.recordermanager.vxs;

/**
 * Outcome of polling a VxS recorder: whether it answered, whether the credentials were accepted,
 * whether they have expired, and the authenticated client when one could be created (null
 * otherwise).
 */
public class OnlineAndAuthenticatedResult {

    private final VxStorageClient vxStorageClient;
    private final boolean isOnline;
    private final boolean isAuthenticated;
    private final boolean isAuthExpired;

    public OnlineAndAuthenticatedResult(final VxStorageClient vxStorageClient, final boolean isOnline,
            final boolean isAuthenticated, final boolean isAuthExpired) {
        this.vxStorageClient = vxStorageClient;
        this.isOnline = isOnline;
        this.isAuthenticated = isAuthenticated;
        this.isAuthExpired = isAuthExpired;
    }

    public VxStorageClient getVxStorageClient() {
        return vxStorageClient;
    }

    public boolean getIsOnline() {
        return isOnline;
    }

    public boolean getIsAuthenticated() {
        return isAuthenticated;
    }

    public boolean getIsAuthExpired() {
        return isAuthExpired;
    }
}
