/*
 * Derives a GOP length range for one video encoder configuration by reading it from whichever
 * ONVIF media service the device offers, preferring Media2 over Media1. Two prebuilt instances
 * hold, as function references, the request construction, response unwrapping and field access for
 * each schema level. getGOPRange therefore runs one generic path: build a request carrying the VEC
 * token, invoke the service, unwrap the configuration, then read its GOV length and frame rate
 * limit. The minimum is the current GOV length plus one and the maximum is ten times the frame
 * rate limit.
 */
package com.meldavik.camera.driver.onvif.meldavik.smartcompression;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.onvif.soap.OnvifCapabilities;
import com.meldavik.camera.onvif.soap.OnvifService;

import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.onvif.ver10.media.wsdl.GetVideoEncoderConfiguration;
import org.onvif.ver10.media.wsdl.GetVideoEncoderConfigurationResponse;
import org.onvif.ver10.schema.H264Configuration;
import org.onvif.ver10.schema.IntRange;
import org.onvif.ver10.schema.VideoEncoder2Configuration;
import org.onvif.ver10.schema.VideoEncoderConfiguration;
import org.onvif.ver10.schema.VideoRateControl;
import org.onvif.ver10.schema.VideoRateControl2;
import org.onvif.ver20.media.wsdl.GetVideoEncoderConfigurations;
import org.onvif.ver20.media.wsdl.GetVideoEncoderConfigurationsResponse;

/**
 * Utility class for compensating for the multitude of GOP-related object
 * structures that are available at the different ONVIF schema levels.
 */
public final class GopHelper<CfgType, CfgRequestType, CfgResponseType, GopStructType, RateControlType> {
	private static final List<GopHelper<?, ?, ?, ?, ?>> HELPERS;

	/**
	 * Indexes into HELPERS, valid only while the static block adds the Media2 entry first and the
	 * Media1 entry second.
	 */
	private static final int MEDIA2 = 0, MEDIA1 = 1;

	static {
		ImmutableList.Builder<GopHelper<?, ?, ?, ?, ?>> builder = ImmutableList.builder();

		// media2
		builder.add(
			new GopHelper<VideoEncoder2Configuration,
									GetVideoEncoderConfigurations,
									GetVideoEncoderConfigurationsResponse,
									VideoEncoder2Configuration,
									VideoRateControl2>(
				GetVideoEncoderConfigurations::new, GetVideoEncoderConfigurations::setConfigurationToken,
				GetVideoEncoderConfigurationsResponse.class, GetVideoEncoderConfigurationsResponse::getConfigurations,
				Function.identity(),
				VideoEncoder2Configuration::getGovLength, VideoEncoder2Configuration::getRateControl,
				VideoRateControl2::getFrameRateLimit
			)
		);

		// media1
		builder.add(
			new GopHelper<VideoEncoderConfiguration,
										GetVideoEncoderConfiguration,
										GetVideoEncoderConfigurationResponse,
										H264Configuration,
										VideoRateControl>(
				GetVideoEncoderConfiguration::new, GetVideoEncoderConfiguration::setConfigurationToken,
				GetVideoEncoderConfigurationResponse.class, GetVideoEncoderConfigurationResponse::getConfiguration,
				VideoEncoderConfiguration::getH264,
				H264Configuration::getGovLength, VideoEncoderConfiguration::getRateControl,
				VideoRateControl::getFrameRateLimit
			)
		);

		HELPERS = builder.build();
	}

	private final Supplier<CfgRequestType> cfgCtor;
	private final BiConsumer<CfgRequestType, String> tokenSetter;
	private final Class<CfgResponseType> cfgResponseClass;
	/**
	 * Returns Object because the Media2 response yields a list of configurations while Media1
	 * yields a single one; getGOPRange tells them apart with instanceof.
	 */
	private final Function<CfgResponseType, Object> configGetter;
	/**
	 * Media2 reads the GOV length straight off the configuration, so its entry uses the identity
	 * function; Media1 goes through the H264 sub-block.
	 */
	private final Function<CfgType, GopStructType> gopStructGetter;
	private final Function<GopStructType, Integer> gopGetter;
	private final Function<CfgType, RateControlType> rateControlStructGetter;
	/**
	 * Returns Object so one field can serve both rate control types; getGOPRange handles a Float
	 * result and treats anything else as an Integer.
	 */
	private final Function<RateControlType, Object> frameRateGetter;

	private GopHelper(
			Supplier<CfgRequestType> cfgCtor, BiConsumer<CfgRequestType, String> tokenSetter,
			Class<CfgResponseType> cfgResponseClass, Function<CfgResponseType, Object> configGetter,
			Function<CfgType, GopStructType> gopStructGetter,
			Function<GopStructType, Integer> gopGetter,
			Function<CfgType, RateControlType> rateControlStructGetter,
			Function<RateControlType, Object> frameRateGetter) {
		this.cfgCtor = cfgCtor;
		this.tokenSetter = tokenSetter;
		this.cfgResponseClass = cfgResponseClass;
		this.configGetter = configGetter;
		this.gopStructGetter = gopStructGetter;
		this.gopGetter = gopGetter;
		this.rateControlStructGetter = rateControlStructGetter;
		this.frameRateGetter = frameRateGetter;
	}

	/**
	 * Get GOP length limits to use from the model capabilities for the given VEC.
	 * @param caps model capabilities
	 * @param token VEC token
	 * @return GOP limits to use
	 */
	@SuppressWarnings("unchecked")
	public static <CfgType, CfgRequestType, CfgResponseType, GopStructType, RateControlType>
			IntRange getGOPRange(OnvifCapabilities caps, String token) {
		GopHelper<CfgType, CfgRequestType, CfgResponseType, GopStructType, RateControlType> helper = null;
		OnvifService service;

		// Media2 is checked first, so a device offering both services is always read through
		// Media2.
		if (caps.supportsMedia2()) {
			helper = (GopHelper<CfgType, CfgRequestType, CfgResponseType, GopStructType, RateControlType>)
					HELPERS.get(MEDIA2);
			service = caps.getMedia2Service();
		} else if (caps.supportsMedia1()) {
			helper = (GopHelper<CfgType, CfgRequestType, CfgResponseType, GopStructType, RateControlType>)
					HELPERS.get(MEDIA1);
			service = caps.getMedia1Service();
		} else {
			// Neither media service is available, so no range can be derived and the caller
			// receives null.
			return null;
		}

		// min/max are derived from the VEC's GOP length and frame rate
		CfgRequestType request = helper.cfgCtor.get();
		// The token picks which encoder configuration the device returns.
		helper.tokenSetter.accept(request, token);

		// The response class lets the service unmarshal into the level-specific type, which is
		// then cast back to the generic parameter.
		Object obj = service.<CfgResponseType>invoker(request, helper.cfgResponseClass).invoke();
		CfgResponseType response = (CfgResponseType) obj;

		obj = helper.configGetter.apply(response);
		CfgType cfg;

		// Only the first configuration of a Media2 list is used.
		if (obj instanceof List<?>) {
			// media2 returns a list of configurations
			cfg = ((List<CfgType>) obj).get(0);
		} else {
			// media1 returns a single configuration
			cfg = (CfgType) obj;
		}

		IntRange retval = new IntRange();
		// A missing H264 block or GOV length yields 0, so the minimum becomes 1.
		int gop = Optional.ofNullable(helper.gopStructGetter.apply(cfg)).map(helper.gopGetter).orElse(0);
		// For example a GOV length of 32 gives a minimum of 33.
		retval.setMin(gop + 1);

		obj = helper.frameRateGetter.apply(helper.rateControlStructGetter.apply(cfg));
		if (obj instanceof Float) {
			// The float is truncated before scaling, so a limit of 29.97 becomes 29 and the
			// maximum becomes 290.
			retval.setMax(
				Optional.ofNullable((int) ((Float) obj).floatValue()).map(fps -> fps * 10).orElse(1)
			);
		} else {
			// A null limit leaves the Optional empty and yields a maximum of 1; a limit of 25
			// yields 250.
			retval.setMax(
				Optional.ofNullable((Integer) obj).map(fps -> fps * 10).orElse(1)
			);
		}

		return retval;
	}
}
