package com.meldavik.camera.driver.onvif.meldavik.smartcompression;

import com.meldavik.camera.driver.api.Settings;
import com.meldavik.camera.onvif.soap.OnvifCapabilities;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Object representing either the ONVIF meldavik:SmartCompression2 configuration or the
 * meldavik:SmartCompression (round 1) configuration.
 */
public abstract class SmartCompressionBaseConfiguration {
	/**
	 * Both fields are set once by the constructor and shared with the subclasses.
	 */
	protected final OnvifCapabilities onvifCapabilities;
	/**
	 * Left is the primary VEC token, right the secondary; an empty string means that stream is
	 * absent.
	 */
	protected final Pair<String, String> vecTokens;

	public SmartCompressionBaseConfiguration(
			OnvifCapabilities onvifCapabilities, Pair<String, String> vecTokens) {
		this.onvifCapabilities = onvifCapabilities;
		this.vecTokens = vecTokens;
	}

	/**
	 * Get the smart compression configuration.
	 * @return current configuration
	 */
	public abstract VxSmartCompression getSmartCompressionConfiguration();

	/**
	 * Set the smart compression configuration.
	 * @param settings user's desired settings
	 */
	public abstract void setSmartCompressionConfiguration(Settings settings);
}
