/*
 * Reads and writes the second-round smart compression service, which reports a compression entry
 * per video source and dynamic GOP entries keyed directly by encoder configuration token. A read
 * wraps every reported source compression. It also builds a primary and a secondary dynamic GOP
 * entry, supplying a disabled default for a token the device did not list. A write reads the
 * current configuration first and builds one source compression entry from the settings. It adds
 * dynamic GOP entries only when that entry's level is not OFF.
 */
package com.meldavik.camera.driver.onvif.meldavik.smartcompression;

import com.google.common.base.Preconditions;
import com.meldavik.camera.driver.api.Settings;
import com.meldavik.camera.onvif.soap.OnvifCapabilities;
import com.meldavik.schemas.onvif.smartcompression._2.DynamicGOP;
import com.meldavik.schemas.onvif.smartcompression._2.GetSmartCompression;
import com.meldavik.schemas.onvif.smartcompression._2.GetSmartCompressionResponse;
import com.meldavik.schemas.onvif.smartcompression._2.SetSmartCompression;
import com.meldavik.schemas.onvif.smartcompression._2.SmartCompressionLevel;
import com.meldavik.schemas.onvif.smartcompression._2.VideoSourceCompression;

import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Object representing the ONVIF meldavik:SmartCompression2 configuration.
 */
public class SmartCompression2Configuration extends SmartCompressionBaseConfiguration {
	/**
	 * Has no fields set, so one instance is shared by every read.
	 */
	private static final GetSmartCompression GET_SMART_COMPRESSION =
		new GetSmartCompression();

	/**
	 * Constructor.
	 * @param onvifCapabilities model capabilities
	 * @param vecTokens primary and secondary VEC tokens
	 */
	public SmartCompression2Configuration(
			OnvifCapabilities onvifCapabilities, Pair<String, String> vecTokens) {
		super(onvifCapabilities, vecTokens);
		
		// Checked after the superclass constructor, so an unsupported device fails with
		// IllegalArgumentException.
		Preconditions.checkArgument(onvifCapabilities.supportsSmartCompression2());
	}

	@Override
	public VxSmartCompression getSmartCompressionConfiguration() {
		GetSmartCompressionResponse response =
				onvifCapabilities.getSmartCompression2Service()
					.<GetSmartCompressionResponse>invoker(
						GET_SMART_COMPRESSION, GetSmartCompressionResponse.class
					)
					.invoke();

		VxSmartCompression retval = new VxSmartCompression();
		// Unlike the first-round service, all reported entries are kept, one per video source.
		retval.getVideoSourceCompression().addAll(
			response.getVideoSourceCompression()
				.stream()
				.map(VxVideoSourceCompression::new)
				.collect(Collectors.toList())
		);

		addDynamicGOP(response, true).ifPresent(g -> retval.getDynamicGOP().add(g));
		addDynamicGOP(response, false).ifPresent(g -> retval.getDynamicGOP().add(g));

		return retval;
	}

	/**
	 * Returns an empty Optional for an empty token and otherwise always returns an entry.
	 */
	private Optional<VxDynamicGOP> addDynamicGOP(
			GetSmartCompressionResponse response, boolean isPrimary) {
		String vecToken = isPrimary ? vecTokens.getLeft() : vecTokens.getRight();

		if (vecToken.isEmpty()) {
			return Optional.empty();
		}

		// Entries are matched on their own token field, and the first match wins.
		DynamicGOP dynamicGOP =
				response.getDynamicGOP().stream()
				.filter(g -> vecToken.equals(g.getToken()))
				.findFirst()
				.orElse(null);

		if (dynamicGOP == null) {
			// create a default for this VEC, if none exists already
			dynamicGOP = new DynamicGOP();
			dynamicGOP.setToken(vecToken);
			dynamicGOP.setEnabled(false);
		}

		return Optional.of(
			new VxDynamicGOP(dynamicGOP, isPrimary, onvifCapabilities)
		);
	}

	@Override
	public void setSmartCompressionConfiguration(Settings settings) {
		// current configuration, used alongside the given settings
		VxSmartCompression orig = getSmartCompressionConfiguration();

		SetSmartCompression request = new SetSmartCompression();
		// No level bound is passed here, whereas the first-round class passes its stored maximum.
		VideoSourceCompression src =
			new VxVideoSourceCompression(settings, null, orig).asV2();
		request.getVideoSourceCompression().add(src);

		// Any level other than OFF sends the primary entry, and the secondary entry when its
		// token is not empty.
		if (!SmartCompressionLevel.OFF.equals(src.getLevel())) {
			request.getDynamicGOP().add(
				new VxDynamicGOP(settings, true, vecTokens.getLeft(), orig).asV2()
			);
			if (!vecTokens.getRight().isEmpty()) {
				request.getDynamicGOP().add(
					new VxDynamicGOP(settings, false, vecTokens.getRight(), orig).asV2()
				);
			}
		}

		// The set call expects no response body.
		onvifCapabilities.getSmartCompression2Service()
			.noResponseInvoker(request)
			.invoke();
	}
}
