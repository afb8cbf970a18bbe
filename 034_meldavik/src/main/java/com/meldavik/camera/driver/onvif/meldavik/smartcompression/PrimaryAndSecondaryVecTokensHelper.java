/*
 * Finds the primary and secondary video encoder configuration tokens by listing every
 * configuration from the device's Media2 service, or from Media1 when Media2 is absent. Two
 * prebuilt instances supply, per schema level, the request constructor, response class and list
 * getter, so getVecTokens runs one generic request path. The first listed configuration's token
 * becomes the primary and the second's the secondary. Any position the list does not fill gets an
 * empty string.
 */
package com.meldavik.camera.driver.onvif.meldavik.smartcompression;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.onvif.soap.OnvifCapabilities;
import com.meldavik.camera.onvif.soap.OnvifService;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.tuple.Pair;
import org.onvif.ver10.schema.ConfigurationEntity;
import org.onvif.ver10.schema.VideoEncoder2Configuration;
import org.onvif.ver10.schema.VideoEncoderConfiguration;
import org.onvif.ver20.media.wsdl.GetVideoEncoderConfigurations;
import org.onvif.ver20.media.wsdl.GetVideoEncoderConfigurationsResponse;

/**
 * Utility class for retrieving primary and secondary VEC tokens from all ONVIF
 * media services.
 */
public final class PrimaryAndSecondaryVecTokensHelper<CfgsResponseType, CfgType> {
	private static final List<PrimaryAndSecondaryVecTokensHelper<?, ?>> HELPERS;
	/**
	 * Indexes into HELPERS that hold only while the static block adds the Media2 entry before the
	 * Media1 entry.
	 */
	private static final int MEDIA2 = 0, MEDIA1 = 1;

	static {
		ImmutableList.Builder<PrimaryAndSecondaryVecTokensHelper<?, ?>> builder = ImmutableList.builder();

		// media2
		builder.add(
			new PrimaryAndSecondaryVecTokensHelper<GetVideoEncoderConfigurationsResponse,
														VideoEncoder2Configuration>(
				GetVideoEncoderConfigurations::new, GetVideoEncoderConfigurationsResponse.class,
				GetVideoEncoderConfigurationsResponse::getConfigurations
			)
		);

		// media1
		builder.add(
			new PrimaryAndSecondaryVecTokensHelper<org.onvif.ver10.media.wsdl.GetVideoEncoderConfigurationsResponse,
														VideoEncoderConfiguration>(
				org.onvif.ver10.media.wsdl.GetVideoEncoderConfigurations::new,
				org.onvif.ver10.media.wsdl.GetVideoEncoderConfigurationsResponse.class,
				org.onvif.ver10.media.wsdl.GetVideoEncoderConfigurationsResponse::getConfigurations
			)
		);

		HELPERS = builder.build();
	}

	/**
	 * Typed as Object so one field can hold either schema level's request constructor.
	 */
	private final Supplier<Object> cfgsCtor;
	private final Class<CfgsResponseType> cfgsResponseClass;
	private final Function<CfgsResponseType, List<CfgType>> configsGetter;

	private PrimaryAndSecondaryVecTokensHelper(
			Supplier<Object> cfgsCtor,
			Class<CfgsResponseType> cfgsResponseClass,
			Function<CfgsResponseType, List<CfgType>> configsGetter) {
		this.cfgsCtor = cfgsCtor;
		this.cfgsResponseClass = cfgsResponseClass;
		this.configsGetter = configsGetter;
	}

	/**
	 * Get VEC tokens to use from the model for the primary and secondary VECs.
	 * @param caps model capabilities
	 * @return primary and secondary VEC tokens to use, or null if no media service is supported
	 */
	@SuppressWarnings("unchecked")
	public static <CfgsResponseType, CfgType extends ConfigurationEntity>
			Pair<String, String> getVecTokens(OnvifCapabilities caps) {
		PrimaryAndSecondaryVecTokensHelper<CfgsResponseType, CfgType> helper = null;
		OnvifService service;

		// Media2 takes precedence when a device offers both media services.
		if (caps.supportsMedia2()) {
			helper = (PrimaryAndSecondaryVecTokensHelper<CfgsResponseType, CfgType>)
					HELPERS.get(MEDIA2);
			service = caps.getMedia2Service();
		} else if (caps.supportsMedia1()) {
			helper = (PrimaryAndSecondaryVecTokensHelper<CfgsResponseType, CfgType>)
					HELPERS.get(MEDIA1);
			service = caps.getMedia1Service();
		} else {
			// With no media service there is nothing to list, and null is returned instead of a
			// pair.
			return null;
		}

		// The request is sent exactly as constructed, without any token set.
		Object request = helper.cfgsCtor.get();
		CfgsResponseType response = service.<CfgsResponseType>invoker(
			request, helper.cfgsResponseClass
		).invoke();
		List<CfgType> cfgs = helper.configsGetter.apply(response);

		// Empty strings mark a missing stream; both smart compression configurations skip any
		// stream whose token is empty.
		String primaryToken = "", secondaryToken = "";

		if (!cfgs.isEmpty()) {
			// List order decides the roles: configurations A, B, C yield primary A and secondary
			// B, and C is ignored.
			primaryToken = cfgs.get(0).getToken();
			if (cfgs.size() > 1) {
				secondaryToken = (cfgs.get(1)).getToken();
			}
		}

		return Pair.of(primaryToken, secondaryToken);
	}
}
