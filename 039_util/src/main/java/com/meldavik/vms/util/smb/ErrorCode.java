package com.meldavik.vms.util.smb;

/**
 * Failure categories carried by RemoteIOException so callers can tell retryable connectivity
 * problems from permanent ones.
 */
public enum ErrorCode {
    CONNECTION_FAILED,  // timeouts, server not available, etc - all network connectivity issues
    DISK_FULL,          // out of free space on local/remote storage
    UNAUTHENTICATED,    // incorrect credentials
    UNRETRIEVABLE,      // retrieval failed; will not be recoverable
    UNKNOWN,            // catchall - any errors not enumerated should have this code
}
