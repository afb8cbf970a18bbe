/*
 * Holds one licensed feature: id, optional count, installation and expiration times, name, used
 * count, version, a per-device count map, and a no-tampering flag. A null count, expiration or
 * version is handed out as an empty Optional. The device map is copied on the way in and on the
 * way out, so callers never share it. The used count, device map and flag can change after
 * construction. They also take part in equals and hashCode, so they should not be changed while
 * the feature sits in a hash-based collection.
 */
package com.meldavik.vms.licensing.impl;

import com.meldavik.vms.licensing.api.Feature;
import com.meldavik.vms.licensing.api.FeatureName;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Basic implementation of a feature that is set a prioi
 * to the retreival of licenses
 * 
 *
 */
public class FeatureImpl implements Feature{

	private final String id;
	/**
	 * A null count means no count was set. FeatureFinderImpl reads that, like zero, as unlimited.
	 */
	private final Integer count;
	private final Instant expiration;
	private final Instant installation;
	private final FeatureName featureName;
	private int usedCount;
	private boolean noTampering;
	private final String version;
	/**
	 * Not final because setDeviceToCount replaces it with a fresh copy.
	 */
	private Map<String, Integer> deviceToCount;

	/**
	 * Constructs the base feature class
	 */
	public FeatureImpl(String id, Integer count, Instant installation, Instant expiration, FeatureName featureName, int usedCount, Map<String, Integer> deviceToCount, String version) {
		this.id = id;
		this.count = count;
		this.expiration = expiration;
		this.installation = installation;
		this.featureName = featureName;
		this.usedCount = usedCount;
		// A null map becomes an empty one, so this constructor never leaves the field null.
		this.deviceToCount = (deviceToCount == null) ? new HashMap<>() : new HashMap<>(deviceToCount);
		// FeatureExpirerRunnable expires any feature whose flag is false, so a new feature counts
		// as untampered until setNoTampering(false) is called.
		this.noTampering = true; // always starts true until something makes unfalse.
		this.version = version;
	}
	
	/**
	 * Rebuilds a feature from any Feature: each Optional is unwrapped back to null when empty, and
	 * the device map is copied.
	 */
	public FeatureImpl(Feature rhs) {
		this.id = rhs.getId();
		this.count = rhs.getCount().orElse(null);
		this.expiration = rhs.getExpirationTime().orElse(null);
		this.installation = rhs.getInstallationTime();
		this.featureName = rhs.getFeatureName();
		this.usedCount = rhs.getUsedCount();
		this.deviceToCount = new HashMap<String, Integer>(rhs.getDeviceToCount());
		this.version = rhs.getVersion().orElse(null);
	}

	/*
	 * (non-Javadoc)
	 * @see com.meldavik.vms.licensing.api.Feature#getId()
	 */
	@Override
	public String getId() {
		return id;
	}

	/*
	 * (non-Javadoc)
	 * @see com.meldavik.vms.licensing.api.Feature#getCount()
	 */
	@Override
	public Optional<Integer> getCount() {
		// The field is wrapped on each call, so the empty case always matches a null field.
		return Optional.ofNullable(count);
	}

	/*
	 * (non-Javadoc)
	 * @see com.meldavik.vms.licensing.api.Feature#getInstallationTime()
	 */
	@Override
	public Instant getInstallationTime() {
		return installation;
	}

	/*
	 * (non-Javadoc)
	 * @see com.meldavik.vms.licensing.api.Feature#getExpirationTime()
	 */
	@Override
	public Optional<Instant> getExpirationTime() {
		return Optional.ofNullable(expiration);
	}

	/*
	 * (non-Javadoc)
	 * @see com.meldavik.vms.licensing.api.Feature#getFeatureName()
	 */
	@Override
	public FeatureName getFeatureName() {
		return featureName;
	}

	/*
	 * (non-Javadoc)
	 * @see com.meldavik.vms.licensing.api.Feature#getUsedCount()
	 */
	@Override
	public int getUsedCount() {
		return usedCount;
	}

	/*
	 * (non-Javadoc)
	 * @see com.meldavik.vms.licensing.api.Feature#setUsedCount(int)
	 */
	@Override
	public FeatureImpl setUsedCount(int usedCount) {
		this.usedCount = usedCount;
		// Returns this, so calls can be chained.
		return this;
	}

	@Override
	public boolean isNoTampering() {
		return noTampering;
	}

	/**
	 * Passing false marks the feature as tampered; the expirer then hands it to the transfer
	 * handler on its next run.
	 */
	public void setNoTampering(boolean flag) {
		this.noTampering = flag;
	}

	/*
	 * (non-Javadoc)
	 * @see com.meldavik.vms.licensing.api.Feature#getVersion()
	 */
	@Override
	public Optional<String> getVersion() {
		return Optional.ofNullable(version);
	}

	/*
	 * (non-Javadoc)
	 * @see com.meldavik.vms.licensing.api.Feature#getDeviceToCount()
	 */
	@Override
	public Map<String, Integer> getDeviceToCount() {
		// Returns a copy, so a caller's edits to the map never reach this feature.
		return new HashMap<String, Integer>(deviceToCount);
	}

	/*
	 * (non-Javadoc)
	 * @see com.meldavik.vms.licensing.api.Feature#setDeviceToCount(java.util.Map)
	 */
	@Override
	public Feature setDeviceToCount(Map<String, Integer> deviceToCount) {
		// The argument is copied, so later edits by the caller do not leak in. A null argument
		// makes the HashMap copy constructor throw.
		this.deviceToCount = new HashMap<String, Integer>(deviceToCount);
		return this;
	}

	@Override
	public int hashCode() {
		// Mixes all nine fields with the usual multiplier of 31. The boolean maps to 1231 or 1237,
		// the same values Boolean.hashCode uses.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((count == null) ? 0 : count.hashCode());
		result = prime * result + ((deviceToCount == null) ? 0 : deviceToCount.hashCode());
		result = prime * result + ((expiration == null) ? 0 : expiration.hashCode());
		result = prime * result + ((featureName == null) ? 0 : featureName.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((installation == null) ? 0 : installation.hashCode());
		result = prime * result + (noTampering ? 1231 : 1237);
		result = prime * result + usedCount;
		result = prime * result + ((version == null) ? 0 : version.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class match is required, so a subclass instance never equals a FeatureImpl.
		if (getClass() != obj.getClass())
			return false;
		FeatureImpl other = (FeatureImpl) obj;
		if (count == null) {
			if (other.count != null)
				return false;
		} else if (!count.equals(other.count))
			return false;
		if (deviceToCount == null) {
			if (other.deviceToCount != null)
				return false;
		} else if (!deviceToCount.equals(other.deviceToCount))
			return false;
		if (expiration == null) {
			if (other.expiration != null)
				return false;
		} else if (!expiration.equals(other.expiration))
			return false;
		if (featureName != other.featureName)
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (installation == null) {
			if (other.installation != null)
				return false;
		} else if (!installation.equals(other.installation))
			return false;
		// The flag and the used count are part of equality. Two copies of one feature stop being
		// equal once either changes.
		if (noTampering != other.noTampering)
			return false;
		if (usedCount != other.usedCount)
			return false;
		if (version == null) {
			if (other.version != null)
				return false;
		} else if (!version.equals(other.version))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "FeatureImpl [id=" + id + ", count=" + count + ", expiration=" + expiration + ", installation="
				+ installation + ", featureName=" + featureName + ", usedCount=" + usedCount + ", noTampering="
				+ noTampering + ", version=" + version + ", deviceToCount=" + deviceToCount + "]";
	}
}
