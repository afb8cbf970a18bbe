/*
 * Treats a feature as expired only once the current time is after its expiration time; a feature
 * with no expiration time is never expired.
 */
package com.meldavik.vms.licensing.impl;

import com.meldavik.vms.licensing.api.ExpirationChecker;
import com.meldavik.vms.licensing.api.Feature;

import java.time.Instant;

public class ExpirationCheckerImpl implements ExpirationChecker {

	@Override
	public synchronized boolean isExpired(Feature feature) {
		boolean expired = false;
		Instant expiration = feature.getExpirationTime().orElse(null);
		if (expiration != null) {
			// An expiration exactly equal to now is not yet expired.
			expired = Instant.now().isAfter(expiration);
		}
		return expired;
	}

}
