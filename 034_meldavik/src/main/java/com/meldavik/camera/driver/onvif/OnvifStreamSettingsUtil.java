/*
 * Converts between an ONVIF video encoder configuration, with optional encoder options, and a
 * VideoStreamSettings made of DeviceSetting entries. getSettings reads the encoder's current
 * values and, when options exist, attaches the valid lists or min/max ranges for the encoder's own
 * encoding. applySettings goes the other way and writes each setting's value back into the same
 * configuration object. Bitrates are kilobits on the ONVIF side and bits per second in the
 * settings, scaled by 1024. A value that cannot be parsed into the expected type becomes a
 * DriverException.
 */
package com.meldavik.camera.driver.onvif;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.DeviceSetting;
import com.meldavik.camera.driver.api.DeviceSetting.SettingType;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.camera.driver.api.VideoFormat;
import com.meldavik.camera.driver.api.VideoStreamSettings;
import com.meldavik.camera.driver.api.exception.DriverException;

import java.math.BigDecimal;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.onvif.ver10.schema.IPAddress;
import org.onvif.ver10.schema.IPType;
import org.onvif.ver10.schema.IntRange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Conversion and validations of settings between onvif stream settings and meldavik sdk objects
 * 
 */
public class OnvifStreamSettingsUtil {

	private final static Logger LOG = LoggerFactory.getLogger(OnvifStreamSettingsUtil.class);

    /**
     * Scale between ONVIF kilobit values and bits per second; for example, 2000 kb becomes 2048000
     * bps.
     */
    private static final int KBYTE = 1024;

	private OnvifStreamSettingsUtil() {
		// utility class
	}
	
	/** Map onvif config to a StreamSettings object */
	public static VideoStreamSettings getSettings(VxVideoEncoder vec, Optional<VxVideoEncoderOptions> opts) {
		String encoding = vec.getEncoding();
		
		// An unmappable encoding is rejected before any setting is built.
		if (EncodingMapper.toVideoFormat(encoding).equals(VideoFormat.UNKNOWN)) {
			throw new OnvifDriverException("Unsupported VideoEncoding type '{}'", encoding);
		}

		VideoStreamSettings.Builder settingsBuilder = VideoStreamSettings.builder(vec.getToken());
		
		settingsBuilder.withSetting(DeviceSetting.builder(SettingType.NAME).setValue(vec.getName()).build())
                .withSetting(DeviceSetting.builder(SettingType.ENCODING)
			.setValue(EncodingMapper.toVideoFormat(encoding)).setValidValues(getValidFormats(opts)).build());

        // multicast
        if(vec.getMulticast() != null) {
            // The address type selects which string is reported. An IPv4 type gives the IPv4
            // field, and any other type gives the IPv6 field.
            Optional<IPAddress> address = Optional.ofNullable(vec.getMulticast())
                                            .map(c -> c.getAddress());
            if(address.isPresent()) {
                settingsBuilder.withSetting(DeviceSetting.builder(SettingType.MULTICAST_IP)
                    .setValue(address.get().getType().equals(IPType.I_PV_4)
                        ? address.get().getIPv4Address() : address.get().getIPv6Address()).build());
            }

            Optional<Integer> port = Optional.ofNullable(vec.getMulticast())
                    .map(c -> c.getPort());
            if(port.isPresent()) {
                settingsBuilder.withSetting(
                        DeviceSetting.builder(SettingType.MULTICAST_PORT).setValue(port.get()).build());
            }
        }

		// profile
		vec.getProfile().ifPresent(p -> {
			DeviceSetting.Builder builder = DeviceSetting.builder(DeviceSetting.SettingType.PROFILE).
					setValue(p);
			// Valid profiles are looked up for this encoder's encoding only, and are omitted when
			// there are no options.
			opts.map(o -> o.getProfilesSupported(encoding)).
					ifPresent(l -> builder.setValidValues(l));
			settingsBuilder.withSetting(builder.build());
		});

		// GOP: get GOP and apply available range from 'opts' if available
		vec.getGop().ifPresent(g -> {
			DeviceSetting.Builder builder = DeviceSetting.builder(SettingType.GOP).
					setValue(g);
			// The GOP range from the options, if any, becomes the setting's min and max.
			opts.flatMap(o -> o.getGopRange(encoding)).
					ifPresent(r -> {
						builder.setMinValue(r.getMin());
						builder.setMaxValue(r.getMax());
					});
			settingsBuilder.withSetting(builder.build());
		});

		// bit rate - in bits per second, convert from Onvif kb. Bitrate range also in Kb so convert here too.
		Integer bitrateBps = vec.getBitrateLimit() * KBYTE;
		// The range stays in kilobits here and is scaled to bits per second only where the BITRATE
		// setting is built.
		Optional<IntRange> bitrateRangeKbps = opts.flatMap(o -> o.getBitrateRange(encoding));

		// resolution - get resolution from 'vec' and available resolutions from 'opts'
		Resolution res = new Resolution(vec.getResolution().getWidth(), vec.getResolution().getHeight());
		// With no options this is an empty list, so the resolution setting has no valid values.
		List<Resolution> resOptions = toResolutionList(
			opts.map(o -> o.getResolutionsAvailable(encoding)).orElse(ImmutableList.of()));

		// frame rate - get frame rate limit from 'vec' and supported frame rates from 'opts'
		float framerate = vec.getFrameRateLimit();

        // Non-finite frame rates are dropped. The rest go through doubleValue, which is the same
        // widening BigDecimal.valueOf(framerate) uses below, so equal floats produce comparable
        // decimals.
        List<BigDecimal> framerateOptions =
                opts.map(o -> o.getFrameratesSupported(encoding)).orElse(ImmutableList.of())
                	.stream()
                    .filter(Float::isFinite)
                    .map(f -> BigDecimal.valueOf(f.doubleValue()))
                	.collect(Collectors.toList());

		BigDecimal framerateValue = BigDecimal.valueOf(framerate);
        // When an option compares equal, the value is replaced by that option instance, so it also
        // passes BigDecimal.equals (which checks scale) against the valid list. With no match, the
        // encoder's own value is kept.
        for (int ndx = 0; ndx < framerateOptions.size(); ndx++) {
            BigDecimal val = framerateOptions.get(ndx);
            if (val.compareTo(framerateValue) == 0) {
                framerateValue = val;
                break;
            }
        }

        // load stream settings
        settingsBuilder
			.withSetting(DeviceSetting.builder(DeviceSetting.SettingType.BITRATE).setValue(bitrateBps).
				setMinValue(bitrateRangeKbps.map(r -> r.getMin() * KBYTE).orElse(null)).
				setMaxValue(bitrateRangeKbps.map(r -> r.getMax() * KBYTE ).orElse(null)).
				build())
			.withSetting(DeviceSetting.builder(SettingType.RESOLUTION).
				setValue(res).
				setValidValues(resOptions).
				build())
            .withSetting(DeviceSetting.builder(SettingType.FRAMERATE)
                .setValue(framerateValue)
                .setValidValues(framerateOptions)
                .build());
        return settingsBuilder.build();
	}

	/** Applies StreamSettings to an onvif config. Throws an exception if settings type is invalid.
	 * Note: Do not call set() here, expect the configuration object to be modified in-place */
	public static void applySettings(ImmutableList<DeviceSetting> settings, VxVideoEncoder videoEncoderConfiguration) {

		// The ENCODING setting is written before all others, and only the first ENCODING entry is
		// used; the second pass filters out every ENCODING entry, so duplicates are ignored.
		settings.stream()
			.filter(s -> s.getType().equals(SettingType.ENCODING))
			.findFirst().ifPresent(s -> applySetting(s, videoEncoderConfiguration));

		settings.stream()
			.filter(s -> ! s.getType().equals(SettingType.ENCODING))
			.forEach(s -> applySetting(s, videoEncoderConfiguration));
	}

	private static void applySetting(DeviceSetting setting, VxVideoEncoder videoEncoderConfiguration) {
		// A null setting or a setting without a value is skipped silently.
		if (setting == null || ! setting.getValue().isPresent()) {
			return;
		}
		// Each value is handled through its string form and parsed per type, so any value type
		// whose toString parses is accepted.
		String value = setting.getValue().get().toString();
		try {
			switch (setting.getType()) {
			case GOP:
				videoEncoderConfiguration.setGop(Integer.valueOf(value));
				break;
			case PROFILE:
				videoEncoderConfiguration.setProfile(value);
				break;
            case MULTICAST_PORT:
                // The port is parsed even when the configuration has no multicast block, so a bad
                // port still fails; a good one is dropped in that case.
                Integer portValue = Integer.valueOf(value);
                if (videoEncoderConfiguration.getMulticast() != null) {
                    videoEncoderConfiguration.getMulticast().setPort(portValue);
                }
                break;
            case MULTICAST_IP:
                // With no multicast block or no address object, the IP is ignored.
                Optional<IPAddress> address = Optional.ofNullable(videoEncoderConfiguration.getMulticast())
                        .map(c -> c.getAddress());
                if (address.isPresent()) {
                    try {
                        // getByName accepts literals and host names alike. A non-multicast or
                        // unresolvable value is logged and ignored, and a valid one clears the
                        // other family's field so only one address remains set.
                        InetAddress ip = InetAddress.getByName(value);
                        if (ip.isMulticastAddress()) {
                            if (ip instanceof Inet4Address) {
                                address.get().setType(IPType.I_PV_4);
                                address.get().setIPv4Address(value);
                                address.get().setIPv6Address(null);
                            } else {
                                address.get().setType(IPType.I_PV_6);
                                address.get().setIPv4Address(null);
                                address.get().setIPv6Address(value);
                            }
                        } else {
                            LOG.info("non-multicast IP address '{}' ignored", value);
                        }
                    } catch (Exception ex) {
                        LOG.info("failed to convert '{}' to IP address", value);
                    }
                }
                break;
			case BITRATE:
				// Integer division truncates; for example, 2048000 bps gives 2000 kb, and anything
				// below 1024 bps gives 0.
				videoEncoderConfiguration.setBitrateLimit(Integer.valueOf(value) / KBYTE);  // convert to kilobits
				break;
			case RESOLUTION:
				setResolution(videoEncoderConfiguration.getResolution(), value);
				break;
			case FRAMERATE:
				// The value is parsed exactly as a decimal, then narrowed to float for the ONVIF
				// field.
				videoEncoderConfiguration.setFrameRateLimit(new BigDecimal(value).floatValue());
				break;
			case ENCODING:
                // Maps the format string back to an ONVIF encoding name; one with no mapping is
                // rejected.
                String encodingString = EncodingMapper.toVideoEncodingMimeNames(value).map(e -> e.value()).orElse(null);
                if (encodingString == null) {
                    throw new OnvifDriverException("Unsupported VideoEncoding type '{}'", value);
                }
                videoEncoderConfiguration.setEncoding(encodingString);
				break;
			case NAME:
				videoEncoderConfiguration.setName(value);
				break;
			default:
				LOG.warn("New stream settings contains unknown setting: {}", setting.getType());
				break;
			}
		} catch (IllegalArgumentException | ClassCastException e) {
			throw new DriverException(e, "A device setting %s was not of the expected type. Value: %s", 
					setting.getType(), value);
		}
	}

	private static List<VideoFormat> getValidFormats(Optional<VxVideoEncoderOptions> configOptions) {
		// Lists every encoding the options report, mapped to formats without filtering; with no
		// options the list is empty.
		return configOptions.
            map(o -> o.getEncodingsAvailable()).
            map(l -> l.stream().map(e -> EncodingMapper.toVideoFormat(e)).collect(Collectors.toList())).
            orElse(Collections.emptyList());
	}

	private static List<Resolution> toResolutionList(List<VxResolution<?>> availableResolutions) {
        List<Resolution> resolutionList = new ArrayList<>();
        availableResolutions.forEach(p -> resolutionList.add(new Resolution(p.getWidth(), p.getHeight())));
        return resolutionList;
    }

    private static void setResolution(VxResolution<?> resolution, String resolutionString) {
        // The character class splits on 'x', 'X' and ','. So "1920x1080", "1920 X 1080" and
        // "1920,1080" all give two parts, while anything else gives a part count other than two
        // and is rejected.
        String[] resolutionValues = resolutionString.split("[x,X]");
        if (resolutionValues.length == 2) {
            try {
                resolution.setWidth(Integer.parseInt(resolutionValues[0].trim()));
                resolution.setHeight(Integer.parseInt(resolutionValues[1].trim()));
            } catch (NumberFormatException e) {
                throw new DriverException("Invalid resolution setting " + resolutionString, e);
            }
        } else {
            throw new DriverException("Invalid resolution setting " + resolutionString);
        }
    }
}
