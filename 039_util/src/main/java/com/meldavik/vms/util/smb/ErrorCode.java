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
    FILE_DOES_NOT_EXIST, // the file or directory is not on the storage
    UNKNOWN,            // catchall - any errors not enumerated should have this code
}
