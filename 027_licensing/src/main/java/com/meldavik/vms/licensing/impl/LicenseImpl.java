/*
 * Holds one license: its id, activation id, pending flag, optional request and license binaries,
 * its features, requested count, and a no-tampering flag. FeatureExpirerRunnable walks getFeatures
 * of each license to check every feature for tampering and expiry. The feature set is copied in
 * the constructor, but the getter hands out that internal set itself.
 */
package com.meldavik.vms.licensing.impl;

import com.meldavik.vms.licensing.api.Feature;
import com.meldavik.vms.licensing.api.License;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

/**
 * Basic implementation of a License that is set a priori
 * to is retrieval.
 * 
 *
 */
public class LicenseImpl implements License {

	private final String id;
	private final String activationId;
	private final boolean pending;
	/**
	 * Both arrays are kept as passed, and the getters return these same arrays inside an Optional.
	 */
	private final byte[] requestBinary;
	private final byte[] licenseBinary;
	private final Set<Feature> features;
	private final int requestedCount;
	private boolean noTampering;

	public LicenseImpl(String id, String activationId, boolean pending, byte[] requestBinary, byte[] licenseBinary, Set<Feature> features, int requestedCount) {
		this.id = id;
		this.activationId = activationId;
		this.pending = pending;
		this.requestBinary = requestBinary;
		this.licenseBinary = licenseBinary;
		// A null set becomes empty. The copy means later changes to the caller's set do not show
		// up here.
		this.features = (features == null) ? new HashSet<>() : new HashSet<>(features);
		this.requestedCount = requestedCount;
		// Starts as untampered; only setNoTampering changes it.
		this.noTampering = true;
	}


	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getActivationId() {
		return activationId;
	}

	@Override
	public boolean isPending() {
		return pending;
	}

	@Override
	public Optional<byte[]> getRequestBinary() {
		return Optional.ofNullable(requestBinary);
	}

	@Override
	public Optional<byte[]> getLicenseBinary() {
		return Optional.ofNullable(licenseBinary);
	}

	@Override
	public Set<Feature> getFeatures() {
		// Returns the internal set itself, so adding or removing through it changes this license.
		return features;
	}

	@Override
	public int getRequestedCount() {
		return requestedCount;
	}

	@Override
	public boolean isNoTampering() {
		return noTampering;
	}

	public void setNoTampering(boolean flag) {
		this.noTampering = flag;
	}

	/**
	 * The no-tampering flag is left out of the hash, and equals also skips it, so the two stay
	 * consistent. Arrays are hashed by content through Arrays.hashCode.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((activationId == null) ? 0 : activationId.hashCode());
		result = prime * result + ((features == null) ? 0 : features.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + Arrays.hashCode(licenseBinary);
		result = prime * result + (pending ? 1231 : 1237);
		result = prime * result + Arrays.hashCode(requestBinary);
		result = prime * result + requestedCount;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LicenseImpl other = (LicenseImpl) obj;
		if (activationId == null) {
			if (other.activationId != null)
				return false;
		} else if (!activationId.equals(other.activationId))
			return false;
		if (features == null) {
			if (other.features != null)
				return false;
		} else if (!features.equals(other.features))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		// Binaries are compared byte by byte, so two licenses holding equal but separate arrays
		// are equal.
		if (!Arrays.equals(licenseBinary, other.licenseBinary))
			return false;
		if (pending != other.pending)
			return false;
		if (!Arrays.equals(requestBinary, other.requestBinary))
			return false;
		if (requestedCount != other.requestedCount)
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Leaves out the binaries and the no-tampering flag.
		return "LicenseImpl [id=" + id + ", activationId=" + activationId + ", pending=" + pending + ", features="
				+ features + ", requestedCount=" + requestedCount + "]";
	}
}
