/*
 * Reads and writes the first-round smart compression service, which has one overall compression
 * setting plus dynamic GOP entries. Those entries are matched to the primary and secondary encoder
 * configurations by the token inside each entry's application reference. Construction fails unless
 * the device advertises the service, and it fetches the overall maximum level once. A write first
 * reads the current configuration, combines it with the requested settings, then sends a single
 * set request.
 */
package com.meldavik.camera.driver.onvif.meldavik.smartcompression;

import com.google.common.base.Preconditions;
import com.meldavik.camera.driver.api.Settings;
import com.meldavik.camera.onvif.soap.OnvifCapabilities;
import com.meldavik.schemas.onvif.smartcompression._1.ApplicationReference;
import com.meldavik.schemas.onvif.smartcompression._1.DynamicGOP;
import com.meldavik.schemas.onvif.smartcompression._1.GetSmartCompression;
import com.meldavik.schemas.onvif.smartcompression._1.GetSmartCompressionOptions;
import com.meldavik.schemas.onvif.smartcompression._1.GetSmartCompressionOptionsResponse;
import com.meldavik.schemas.onvif.smartcompression._1.GetSmartCompressionResponse;
import com.meldavik.schemas.onvif.smartcompression._1.SetSmartCompression;

import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Object representing the ONVIF meldavik:SmartCompression (round 1) configuration.
 */
public class SmartCompression1Configuration extends SmartCompressionBaseConfiguration {
	/**
	 * Carries no fields, so one shared request instance serves every read.
	 */
	private static final GetSmartCompression GET_SMART_COMPRESSION =
		new GetSmartCompression();

	/**
	 * Fetched once in the constructor and passed into each VxVideoSourceCompression built for
	 * reading or writing.
	 */
	private final int maxLevel;

	/**
	 * Constructor.
	 * @param onvifCapabilities model capabilities
	 * @param vecTokens primary and secondary VEC tokens
	 */
	public SmartCompression1Configuration(
			OnvifCapabilities onvifCapabilities, Pair<String, String> vecTokens) {
		super(onvifCapabilities, vecTokens);

		// Runs after the superclass stores its fields; an unsupported device gets an
		// IllegalArgumentException before any service call.
		Preconditions.checkArgument(onvifCapabilities.supportsSmartCompression1());

		// get max level for overall compression -- used by SC 1 overall
		maxLevel = onvifCapabilities.getSmartCompression1Service()
			.<GetSmartCompressionOptionsResponse>invoker(
				new GetSmartCompressionOptions(), GetSmartCompressionOptionsResponse.class
			)
			.invoke()
			.getOverall()
			.getLevel()
			.getMax();
	}

	@Override
	public VxSmartCompression getSmartCompressionConfiguration() {
		GetSmartCompressionResponse response =
				onvifCapabilities.getSmartCompression1Service()
					.<GetSmartCompressionResponse>invoker(
						GET_SMART_COMPRESSION, GetSmartCompressionResponse.class
					)
					.invoke();

		VxSmartCompression retval = new VxSmartCompression();
		
		retval.getVideoSourceCompression().add(
			new VxVideoSourceCompression(response.getOverall(), maxLevel)
		);

		// Primary is queried before secondary, and each entry carries its own isPrimary flag.
		getDynamicGOP(response, true).ifPresent(g -> retval.getDynamicGOP().add(g));
		getDynamicGOP(response, false).ifPresent(g -> retval.getDynamicGOP().add(g));

		return retval;
	}

	private Optional<VxDynamicGOP> getDynamicGOP(
			GetSmartCompressionResponse response, boolean isPrimary) {
		String vecToken = isPrimary ? vecTokens.getLeft() : vecTokens.getRight();

		// An empty token means the stream is absent, so no entry is produced.
		if (vecToken.isEmpty()) {
			return Optional.empty();
		}

		// Only the first entry whose application token matches is kept; later duplicates are
		// ignored.
		DynamicGOP dynamicGOP =
			response.getDynamicGOP().stream()
				.filter(g -> vecToken.equals(g.getApplication().getToken()))
				.findFirst()
				.orElse(null);

		if (dynamicGOP == null) {
			// create a disabled default entry for the given VEC if none exists
			ApplicationReference ref = new ApplicationReference();
			// The default is typed with VxDynamicGOP's encoder configuration name and given the
			// token, matching the shape of entries the device returns.
			ref.setType(VxDynamicGOP.getVecQName());
			ref.setToken(vecToken);
			dynamicGOP = new DynamicGOP();
			dynamicGOP.setApplication(ref);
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
		request.setOverall(
			new VxVideoSourceCompression(settings, maxLevel, orig).asV1()
		);

		// Dynamic GOP entries are sent only when the overall compression built from the settings
		// is enabled; otherwise the request carries the overall setting alone.
		if (request.getOverall().isEnabled()) {
			getDynamicGOP(settings, true, orig).ifPresent(g -> request.getDynamicGOP().add(g));
			getDynamicGOP(settings, false, orig).ifPresent(g -> request.getDynamicGOP().add(g));
		}

		// The set call expects no response body.
		onvifCapabilities.getSmartCompression1Service()
			.noResponseInvoker(request)
			.invoke();
	}

	private Optional<DynamicGOP> getDynamicGOP(Settings settings, boolean isPrimary, VxSmartCompression orig) {
		String vecToken = isPrimary ? vecTokens.getLeft() : vecTokens.getRight();

		if (vecToken.isEmpty()) {
			return Optional.empty();
		}

		// Each entry is built from the settings for its role, with the current configuration
		// passed alongside.
		return Optional.of(new VxDynamicGOP(settings, isPrimary, vecToken, orig).asV1());
	}
}
