package com.meldavik.vms.util.io;

import com.meldavik.vms.util.smb.LocalOrRemoteFile;

import java.util.Optional;

/**
 * What {@link FileAccessUtil#probeAccess} found: a reference to the probed directory (open
 * whether or not it was usable; the caller closes it), whether files could be created in it, the
 * failure that made it unusable, and whether it was reached through an anonymous SMB session.
 */
public class FileAccessProbeResult {

    private final LocalOrRemoteFile reference;
    private final boolean available;
    private final Exception exception;
    private final boolean useSmb4jAnonymously;

    FileAccessProbeResult(LocalOrRemoteFile reference, boolean available, Exception exception,
                          boolean useSmb4jAnonymously) {
        this.reference = reference;
        this.available = available;
        this.exception = exception;
        this.useSmb4jAnonymously = useSmb4jAnonymously;
    }

    public LocalOrRemoteFile getReference() {
        return reference;
    }

    public boolean isAvailable() {
        return available;
    }

    public Optional<Exception> getException() {
        return Optional.ofNullable(exception);
    }

    public boolean isUseSmb4jAnonymously() {
        return useSmb4jAnonymously;
    }
}
