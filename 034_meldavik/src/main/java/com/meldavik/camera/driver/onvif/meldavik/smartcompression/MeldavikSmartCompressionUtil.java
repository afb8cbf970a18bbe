package com.meldavik.camera.driver.onvif.meldavik.smartcompression;

import com.meldavik.camera.driver.api.DeviceSetting;
import com.meldavik.camera.driver.api.DeviceSetting.SettingType;
import com.meldavik.camera.driver.api.Settings;
import com.meldavik.camera.onvif.soap.OnvifCapabilities;
import com.meldavik.schemas.onvif.media._1.GetVideoEncoderGroups;
import com.meldavik.schemas.onvif.media._1.GetVideoEncoderGroupsResponse;
import com.meldavik.schemas.onvif.media._1.VideoEncoderGroup;
import com.meldavik.schemas.onvif.media._1.VideoEncoderReference;
import com.meldavik.schemas.onvif.smartcompression._2.SmartCompressionLevel;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class encapsulating the common features of the two smart compression
 * service versions.
 */
public class MeldavikSmartCompressionUtil {
	private static final Logger LOG = LoggerFactory.getLogger(MeldavikSmartCompressionUtil.class);

	protected MeldavikSmartCompressionUtil() {}

	/**
	 * Get the base smart compression configuration object.
	 * @param onvifCapabilities model capabilities
	 * @param onvifVecTokens primary and secondary VEC tokens
	 * @return smart compression configuration, if supported
	 */
	public static Optional<SmartCompressionBaseConfiguration> getBaseSmartCompressionConfig(
			OnvifCapabilities onvifCapabilities, Pair<String, String> onvifVecTokens) {
		if (onvifCapabilities.supportsSmartCompression2()) {
			// SmartCompression2 is preferred over round 1 when a model supports both.
			return Optional.of(new SmartCompression2Configuration(onvifCapabilities, onvifVecTokens));
		} else if (onvifCapabilities.supportsSmartCompression1()) {
			return Optional.of(new SmartCompression1Configuration(onvifCapabilities, onvifVecTokens));
		} else {
			return Optional.empty();
		}
	}

	/**
	 * Get the VEC tokens used to specify the primary and secondary streams.
	 * @param onvifCapabilities model capabilities
	 * @return primary and secondary tokens
	 */
	public static Pair<String, String> getOnvifVecTokens(OnvifCapabilities onvifCapabilities) {
		// Empty strings, not null, mark a missing token; downstream code checks isEmpty() on each
		// side.
		Pair<String, String> tokens = Pair.of("", "");

		// first, try Meldavik proprietary service
		if (onvifCapabilities.supportsMeldavikMedia()) {
			try {
				List<VideoEncoderGroup> groups = onvifCapabilities.getMeldavikMediaService()
					.<GetVideoEncoderGroupsResponse>invoker(new GetVideoEncoderGroups(), GetVideoEncoderGroupsResponse.class)
						.invoke()
						.getVideoEncoderGroup();
				// Each encoder group contributes at most one token, its first reference flagged
				// primary; group 0 gives the primary stream and group 1 the secondary.
				if (!groups.isEmpty()) {
					// set primary token
					tokens = Pair.of(
						groups.get(0)
							.getVideoEncoderReference()
							.stream()
							.filter(VideoEncoderReference::isPrimary)
							.map(VideoEncoderReference::getToken)
							.findFirst()
							.orElse(""),
						tokens.getRight()					
					);
	
					if (groups.size() > 1) {
						// set secondary token
						tokens = Pair.of(
							tokens.getLeft(),
							groups.get(1)
								.getVideoEncoderReference()
								.stream()
								.filter(VideoEncoderReference::isPrimary)
								.map(VideoEncoderReference::getToken)
								.findFirst()
								.orElse("")
						);
					}
				}
			} catch (Exception ex) {
				// Failure is only logged so the standard media service fallback below still runs.
				LOG.warn("Failed to get video encoder groups:", ex);
			}
		}

		// Falls back only when neither token was found; a single proprietary token suppresses the
		// fallback.
		if (tokens.equals(Pair.of("", ""))) {
			try {
				// This helper returns null when no media service is supported, so tokens can end
				// up null here.
				tokens = PrimaryAndSecondaryVecTokensHelper.getVecTokens(onvifCapabilities);
			} catch (Exception ex) {
				LOG.warn("Failed to get video encoder configurations:", ex);
			}
		}

		return tokens;
	}

	/**
	 * Build settings for the given smart compression configuration.
	 * @param cfg current smart compression configuration
	 * @param builder settings builder
	 */
	public static void buildSmartCompressionSettings(VxSmartCompression cfg, Settings.Builder builder) {
		// Only the first video source compression entry is reported; an empty list throws
		// IndexOutOfBoundsException.
		VxVideoSourceCompression vsc = cfg.getVideoSourceCompression().get(0);

		builder.withSetting(
			DeviceSetting.builder(SettingType.SMART_COMPRESSION_LEVEL)
				.setValidValues(
					Stream.of(SmartCompressionLevel.values())
						.map(SmartCompressionLevel::value)
						.collect(Collectors.toList())
				)
				.setValue(vsc.getLevel().value())
				.build()
		);

		// get dynamic GOP entries that we've fused together
		cfg.getDynamicGOP().forEach(g -> buildGOPSettings(g, builder));
	}

	// translate the given GOP object into GOP parameter settings
	private static void buildGOPSettings(VxDynamicGOP dynamicGOP, Settings.Builder builder) {
		SettingType enabled, maxGOP;

		// Each dynamic GOP entry maps to either the primary or the secondary pair of setting
		// types, never both.
		if (dynamicGOP.isPrimary()) {
			enabled = SettingType.DYNAMIC_GOP_ENABLED_PRIMARY;
			maxGOP = SettingType.MAX_GOP_LENGTH_PRIMARY;
		} else {
			enabled = SettingType.DYNAMIC_GOP_ENABLED_SECONDARY;
			maxGOP = SettingType.MAX_GOP_LENGTH_SECONDARY;
		}

		builder.withSetting(
					DeviceSetting.builder(enabled)
						.setValue(dynamicGOP.isEnabled())
						.build()
				)
				.withSetting(
					DeviceSetting.builder(maxGOP)
						.setMinValue(dynamicGOP.getLimits().getMin())
						.setMaxValue(dynamicGOP.getLimits().getMax())
						.setValue(
							Optional.ofNullable(dynamicGOP.getMaxGOP())
								.orElse(dynamicGOP.getLimits().getMax())
						)
						.build()
				);
	}
}
