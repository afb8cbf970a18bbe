/*
 * Lists the three values an authentication status can take.
 */
package com.meldavik.vms.pelcotools.db.types;

public enum AuthenticationStatus {
    AUTHENTICATED, UNAUTHENTICATED, UNKNOWN
}
