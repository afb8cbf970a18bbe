/*
 * Single predicate deciding whether a given Feature counts as expired.
 */
package com.meldavik.vms.licensing.api;

public interface ExpirationChecker {
    boolean isExpired(Feature feature);
}
