/*
 * Holds license metadata: a channel high-water mark, a no-tampering flag, an install time and a
 * tick count. The fields are set only in the constructor and no setters exist, so the values stay
 * fixed even though they are not final. equals and hashCode both use all four fields. A null
 * install time counts as equal only to another null, and hashes as 0.
 */
package com.meldavik.vms.licensing.impl;

import com.meldavik.vms.licensing.api.LicenseMeta;

import java.time.Instant;

public class LicenseMetaImpl implements LicenseMeta {

	private int channelHighWaterMark;
	private boolean isNoTampering;
	private Instant installTime;
	private int ticks;

	/**
	 * Constructs the meta wrapper to a solution.
	 * @param channelHighWaterMark
	 * @param isNoTampering
	 * @param installTime
	 * @param ticks
	 */
	public LicenseMetaImpl(int channelHighWaterMark, boolean isNoTampering, Instant installTime, int ticks) {
		this.channelHighWaterMark = channelHighWaterMark;
		this.isNoTampering = isNoTampering;
		this.installTime = installTime;
		this.ticks = ticks;
	}

	@Override
	public int getChannelHighWaterMark() {
		return channelHighWaterMark;
	}

	@Override
	public boolean isNoTampering() {
		return isNoTampering;
	}

	@Override
	public Instant getInstallTime() {
		return installTime;
	}

	@Override
	public int getTicks() {
		return ticks;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + channelHighWaterMark;
		result = prime * result + ((installTime == null) ? 0 : installTime.hashCode());
		// The flag hashes to 1231 for true and 1237 for false, as Boolean.hashCode does.
		result = prime * result + (isNoTampering ? 1231 : 1237);
		result = prime * result + ticks;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class match is required, so a subclass with the same values is not equal.
		if (getClass() != obj.getClass())
			return false;
		LicenseMetaImpl other = (LicenseMetaImpl) obj;
		if (channelHighWaterMark != other.channelHighWaterMark)
			return false;
		if (installTime == null) {
			if (other.installTime != null)
				return false;
		} else if (!installTime.equals(other.installTime))
			return false;
		if (isNoTampering != other.isNoTampering)
			return false;
		if (ticks != other.ticks)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "LicenseMetaImpl [channelHighWaterMark=" + channelHighWaterMark + ", isNoTampering=" + isNoTampering
				+ ", installTime=" + installTime + ", ticks=" + ticks + "]";
	}
}
