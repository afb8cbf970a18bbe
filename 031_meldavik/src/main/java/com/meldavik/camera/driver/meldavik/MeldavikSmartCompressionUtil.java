/*
 * Reads and writes the camera's smart compression settings through ONVIF services. On the read
 * path it fetches the level options and the current state from the smart compression service and
 * turns the overall level into a named level. It then reads video encoder configurations through
 * Media2 if present, or else Media1, and adds dynamic GOP settings for the first two encoders to
 * the caller's builder. The write path mirrors this: it fills one SetSmartCompression request from
 * the overall level and the per-encoder GOP settings, then sends it once at the end. Both paths
 * call get() on the smart compression service, so it must be present, while either media service
 * may be absent.
 */
package com.meldavik.camera.driver.meldavik;

import com.meldavik.camera.driver.api.DeviceSetting;
import com.meldavik.camera.driver.api.DeviceSetting.SettingType;
import com.meldavik.camera.driver.api.Settings;
import com.meldavik.camera.driver.api.Settings.Builder;
import com.meldavik.camera.onvif.soap.OnvifService;
import com.meldavik.schemas.onvif.smartcompression._1.ApplicationReference;
import com.meldavik.schemas.onvif.smartcompression._1.DynamicGOP;
import com.meldavik.schemas.onvif.smartcompression._1.GetSmartCompression;
import com.meldavik.schemas.onvif.smartcompression._1.GetSmartCompressionOptions;
import com.meldavik.schemas.onvif.smartcompression._1.GetSmartCompressionOptionsResponse;
import com.meldavik.schemas.onvif.smartcompression._1.GetSmartCompressionResponse;
import com.meldavik.schemas.onvif.smartcompression._1.OverallCompression;
import com.meldavik.schemas.onvif.smartcompression._1.OverallCompressionOptions;
import com.meldavik.schemas.onvif.smartcompression._1.SetSmartCompression;
import com.meldavik.schemas.onvif.smartcompression._1.SetSmartCompressionResponse;

import java.util.List;
import java.util.Optional;

import javax.xml.namespace.QName;

import org.onvif.ver10.schema.IntRange;
import org.onvif.ver10.schema.VideoEncoder2Configuration;
import org.onvif.ver10.schema.VideoEncoderConfiguration;
import org.onvif.ver20.media.wsdl.GetVideoEncoderConfigurations;
import org.onvif.ver20.media.wsdl.GetVideoEncoderConfigurationsResponse;

/**
 * Class that handles all logic for requesting and setting
 * Meldavik Smart Compression settings
 */
public class MeldavikSmartCompressionUtil {

    /**
     * Every member is static; the constructor does nothing and, being protected, can be called
     * only from the package or a subclass.
     */
    protected MeldavikSmartCompressionUtil() {

    }

    /**
     * Gets the Smart Compression settings from the device and adds them
     * to the settings builder
     *
     * @param builder for Smart Compression settings
     * @param media2Service for device
     * @param media1Service for device
     * @param meldavikSmartCompressionService for device
     */
    public static void getSmartCompressionSettings(Builder builder, Optional<OnvifService> media2Service,
            Optional<OnvifService> media1Service, Optional<OnvifService> meldavikSmartCompressionService) {
        // Requesting DSZ Options, to get List of Options
        // General Overall DSZ Options
        GetSmartCompressionOptionsResponse getOptionsResponse =
                meldavikSmartCompressionService.get()
                .execute(new GetSmartCompressionOptions(), GetSmartCompressionOptionsResponse.class);

        // The options carry the level range whose maximum decides which numeric scale the device
        // uses; it is read only when compression is enabled.
        OverallCompressionOptions overallOptions = getOptionsResponse.getOverall();
        // A second request fetches the current state; its overall part and its dynamic GOP list
        // feed the rest of this method.
        GetSmartCompressionResponse getCurrentSettingsResponse =
                meldavikSmartCompressionService.get()
                .execute(new GetSmartCompression(), GetSmartCompressionResponse.class);

        // Defaulting to Off
        String stringLevel = SmartCompressionLevelEnum.OFF.toString();

        // When overall compression is disabled, the value stays "Off" whatever numeric level the
        // device still reports.
        if (getCurrentSettingsResponse.getOverall().isEnabled()) {
            // The range maximum picks the scale: with max 100 a current level of 50 falls in 33-74
            // and gives "Medium", and with max 3 a level of 2 maps by ordinal to "Medium". Any
            // other maximum makes the helper return null, so the setting value becomes null.
            IntRange levelRange = overallOptions.getLevel();

            // Getting String Value of Level ranging from 'Off, 'Low', 'Medium' to 'High'
            stringLevel = getSmartCompressionLevelString(getCurrentSettingsResponse.getOverall().getLevel(),
                    levelRange.getMax());
        }

        // Creating builders for Smart Compression Overall setting
        DeviceSetting overallLevel = DeviceSetting.builder(SettingType.SMART_COMPRESSION_LEVEL)
                                                  .setValidValues(SmartCompressionLevelEnum.valuesAsList())
                                      .setValue(stringLevel)
                                      .build();

        // adding Smart Compression Overall settings to builder
        builder.withSetting(overallLevel);

        // Smart Compression Level and Max GOP Settings for Dynamic GOP
        // Getting Dynamic GOP List
        List<DynamicGOP> gopList = getCurrentSettingsResponse.getDynamicGOP();

        // Media2 takes precedence over Media1; if neither is present, only the overall level
        // setting is added.
        if (media2Service.isPresent()) {

            GetVideoEncoderConfigurationsResponse getVideoEncConfigResponse =
                    media2Service.get()
                    .execute(new GetVideoEncoderConfigurations(), GetVideoEncoderConfigurationsResponse.class);

            // Encoder order in this list decides which configuration counts as primary and which
            // as secondary.
            List<VideoEncoder2Configuration> configList = getVideoEncConfigResponse.getConfigurations();

            getMedia2DynamicGopSettings(configList, gopList, builder);

        } else if (media1Service.isPresent()) {

            // Media1 uses the ver10 request and response types, which share names with the ver20
            // imports and so are written fully qualified.
            org.onvif.ver10.media.wsdl.GetVideoEncoderConfigurationsResponse getVideoEncConfigResponse =
                    media1Service.get()
                    .execute(new org.onvif.ver10.media.wsdl.GetVideoEncoderConfigurations(),
                    org.onvif.ver10.media.wsdl.GetVideoEncoderConfigurationsResponse.class);

            List<VideoEncoderConfiguration> configList = getVideoEncConfigResponse.getConfigurations();

            getMedia1DynamicGopSettings(configList, gopList, builder);
        }
    }

    /**
     * Only the first two configurations are used: index 0 fills the primary settings and index 1
     * the secondary ones. An empty list adds nothing.
     */
    private static void getMedia2DynamicGopSettings(List<VideoEncoder2Configuration> configList,
            List<DynamicGOP> gopList, Builder builder) {
        int index = 0;

        for (VideoEncoder2Configuration config : configList) {
            if (index == 0) {
                String primaryVideoEncoderToken = config.getToken();
                // The minimum is one above the encoder's current GOV length, e.g. 30 gives 31; the
                // maximum is ten times the frame rate limit, e.g. 25 gives 250.
                int min = config.getGovLength().intValue() + 1;
                // The cast applies to the frame rate before the multiplication, so a fractional
                // limit is truncated first: 29.97 becomes 29, then 290.
                int max = (int) config.getRateControl().getFrameRateLimit() * 10;

                buildDynamicGopSettings(SettingType.DYNAMIC_GOP_ENABLED_PRIMARY, SettingType.MAX_GOP_LENGTH_PRIMARY,
                        min, max, gopList, primaryVideoEncoderToken, builder);

            } else if (index == 1) {
                String secondaryVideoEncoderToken = config.getToken();
                int min = config.getGovLength().intValue() + 1;
                int max = (int) config.getRateControl().getFrameRateLimit() * 10;

                buildDynamicGopSettings(SettingType.DYNAMIC_GOP_ENABLED_SECONDARY, SettingType.MAX_GOP_LENGTH_SECONDARY,
                        min, max, gopList, secondaryVideoEncoderToken, builder);
            } else {
                // A third or later configuration ends the loop, so index never passes 2.
                break;
            }
            index++;
        }
    }

    /**
     * Same walk as the Media2 variant, but the GOV length is read from the configuration's H264
     * section and the frame rate limit is already an int.
     */
    private static void getMedia1DynamicGopSettings(List<VideoEncoderConfiguration> configList,
            List<DynamicGOP> gopList, Builder builder) {
        int index = 0;

        for (VideoEncoderConfiguration config : configList) {
            if (index == 0) {
                String primaryVideoEncoderToken = config.getToken();
                // For example, an H264 GOV length of 50 gives a minimum of 51.
                int min = config.getH264().getGovLength() + 1;
                int max = config.getRateControl().getFrameRateLimit() * 10;

                buildDynamicGopSettings(SettingType.DYNAMIC_GOP_ENABLED_PRIMARY, SettingType.MAX_GOP_LENGTH_PRIMARY,
                        min, max, gopList, primaryVideoEncoderToken, builder);

            } else if (index == 1) {
                String secondaryVideoEncoderToken = config.getToken();
                int min = config.getH264().getGovLength() + 1;
                int max = config.getRateControl().getFrameRateLimit() * 10;

                buildDynamicGopSettings(SettingType.DYNAMIC_GOP_ENABLED_SECONDARY, SettingType.MAX_GOP_LENGTH_SECONDARY,
                        min, max, gopList, secondaryVideoEncoderToken, builder);
            } else {
                break;
            }
            index++;
        }
    }

    /**
     * Finds the first GOP entry whose application token equals the encoder token. If there is
     * none, this encoder gets no enabled or length setting at all. When a match exists, the length
     * setting's value falls back to max when the entry has no MaxGOP.
     */
    private static void buildDynamicGopSettings(SettingType enabledSetting, SettingType lengthSetting, int min, int max,
            List<DynamicGOP> gopList, String token, Builder builder) {

        Optional<DynamicGOP> matchingGop = gopList.stream().filter(gop -> gop.getApplication()
                .getToken().equals(token)).findFirst();

        // Both settings are added together or not at all, so a caller always sees an enabled flag
        // paired with its length range.
        if (matchingGop.isPresent()) {

            // Dynamic GOP Enabled Setting
            // assigning SettingType, indicating if enabled for this setting
            DeviceSetting dynamicGOPEnabled = DeviceSetting.builder(enabledSetting)
                                                           .setValue(matchingGop.get().isEnabled())
                                                           .build();

            // Dynamic GOP Level Setting

            Optional<Integer> currentGOPLevel = Optional.ofNullable(matchingGop.get().getMaxGOP());
            // assigning SettingType, indicating value range for this setting and indicating current GOP Level Setting
            DeviceSetting dynamicGOPLevel = DeviceSetting.builder(lengthSetting)
                                                         .setMinValue(min).setMaxValue(max)
                                                         .setValue(currentGOPLevel.orElse(max))
                                                         .build();

            // adding Enabled Setting and Level Setting to existing builder, for each Video Encoder Token
            builder.withSetting(dynamicGOPEnabled);
            builder.withSetting(dynamicGOPLevel);
        }
    }

    /**
     * Converts a device level to a level name by scale. On the 0-100 scale the level must fall in
     * one of the enum ranges, and on the 0-3 scale it must be a valid ordinal, because get() is
     * called on the lookup result. Any maximum other than 100 or 3 yields null.
     */
    private static String getSmartCompressionLevelString(int currentLevel, int maxLevel) {
        // determine range of maxLevel
        if (maxLevel == 100) { // SmartCompressionLevelEnum RANGE is 0-100
            return SmartCompressionLevelEnum.fromOneToOneHundredValue(currentLevel).get().toString();
        } else if (maxLevel == 3) {  // SmartCompressionLevelEnum VALUE is 0,1,2,3
            return SmartCompressionLevelEnum.fromOneToThreeValue(currentLevel).get().toString();
        }

        return null;
    }

    /**
     * Takes in Settings Object, used to set Meldavik Smart Compression settings
     * on the Device
     *
     * @param settings Settings Object that contains all the settings to be set
     * @param media2Service for device
     * @param media1Service for device
     * @param meldavikSmartCompressionService for device
     */
    public static void setSmartCompressionSettings(Settings settings, Optional<OnvifService> media2Service,
            Optional<OnvifService> media1Service, Optional<OnvifService> meldavikSmartCompressionService) {

        // Getting Smart Compression Level Range
        GetSmartCompressionOptionsResponse getOptionsResponse =
                meldavikSmartCompressionService.get().execute(new GetSmartCompressionOptions(),
                         GetSmartCompressionOptionsResponse.class);
        // The device's maximum level again picks the scale used when turning a level name back
        // into a number.
        int maxLevel = getOptionsResponse.getOverall().getLevel().getMax();

        // A single request object collects the overall part and every GOP entry before the one
        // send at the end.
        SetSmartCompression set = new SetSmartCompression();

        setSmartCompressionOverall(set, settings, maxLevel);

        // Encoder selection and primary/secondary order match the read path, so the tokens written
        // here pair with the same settings a caller read.
        if (media2Service.isPresent()) {
            GetVideoEncoderConfigurationsResponse getVideoEncConfigResponse =
                    media2Service.get()
                    .execute(new GetVideoEncoderConfigurations(), GetVideoEncoderConfigurationsResponse.class);

            List<VideoEncoder2Configuration> configList = getVideoEncConfigResponse.getConfigurations();
            setMedia2DynamicGopSettings(configList, settings, set);

        } else  if (media1Service.isPresent()) {
            org.onvif.ver10.media.wsdl.GetVideoEncoderConfigurationsResponse getVideoEncConfigResponse =
                    media1Service.get()
                    .execute(new org.onvif.ver10.media.wsdl.GetVideoEncoderConfigurations(),
                    org.onvif.ver10.media.wsdl.GetVideoEncoderConfigurationsResponse.class);

            List<VideoEncoderConfiguration> configList = getVideoEncConfigResponse.getConfigurations();
            setMedia1DynamicGopSettings(configList, settings, set);
        }

        // The request is sent even when no matching settings were supplied, in which case it has
        // no overall part and no GOP entries.
        meldavikSmartCompressionService.get().execute(set, SetSmartCompressionResponse.class);
    }

    /**
     * The overall part is attached only when a level setting is present; otherwise the request
     * leaves it unset.
     */
    private static void setSmartCompressionOverall(SetSmartCompression set, Settings settings, int maxLevel) {

        // Overall Settings (Level) for Smart Compression
        OverallCompression newOverall = new OverallCompression();

        settings.getSetting(SettingType.SMART_COMPRESSION_LEVEL).ifPresent(setting -> {
           // "Off" is the name of the OFF constant. The setting's value must be present here,
           // since get() is called on it.
           if (setting.getValue().get().equals("Off")) {
               newOverall.setEnabled(false);
           } else {
                newOverall.setEnabled(true);
                // For example, "Medium" becomes 33 on the 0-100 scale and 2 on the 0-3 scale.
                Integer setTo = getSmartCompressionLevelInt(setting, maxLevel);
                newOverall.setLevel(setTo);
           }
           set.setOverall(newOverall);
        });
    }

    /**
     * Parses the level name with the enum and returns null for an unknown name or an unsupported
     * scale, which then becomes the request's level.
     */
    private static Integer getSmartCompressionLevelInt(DeviceSetting setting, int maxLevel) {
        String value = (String) setting.getValue().orElse(null);
        Optional<SmartCompressionLevelEnum> levelEnum = SmartCompressionLevelEnum.fromString(value);

        if (maxLevel == 100 && levelEnum.isPresent()) {
            // Writing uses the lower end of a range, so a device read at level 50 ("Medium") is
            // written back as 33.
            return levelEnum.get().getRange().lowerEndpoint();
        } else if (maxLevel == 3 && levelEnum.isPresent()) {
            // On the 0-3 scale the number written is the constant's ordinal, e.g. HIGH gives 3.
            return levelEnum.get().getValue();
        }

        return null;
    }

    /**
     * Mirrors the read-side walk over the first two encoders. Only the maximum is derived here, as
     * the fallback GOP length.
     */
    private static void setMedia2DynamicGopSettings(List<VideoEncoder2Configuration> configList,
            Settings settings, SetSmartCompression set) {
        int index = 0;

        for (VideoEncoder2Configuration config : configList) {
            if (index == 0) {
                String primaryVideoEncoderToken = config.getToken();
                // As on the read path, the frame rate is truncated before the multiplication by
                // ten.
                int max = (int) config.getRateControl().getFrameRateLimit() * 10;

                setSmartCompressionDynamicGop(set, settings, max, SettingType.DYNAMIC_GOP_ENABLED_PRIMARY,
                        SettingType.MAX_GOP_LENGTH_PRIMARY, primaryVideoEncoderToken);

            } else if (index == 1) {
                String secondaryVideoEncoderToken = config.getToken();
                int max = (int) config.getRateControl().getFrameRateLimit() * 10;

                setSmartCompressionDynamicGop(set, settings, max, SettingType.DYNAMIC_GOP_ENABLED_SECONDARY,
                        SettingType.MAX_GOP_LENGTH_SECONDARY, secondaryVideoEncoderToken);
            } else {
                break;
            }
            index++;
        }
    }

    /**
     * Media1 counterpart, where the frame rate limit is already an int.
     */
    private static void setMedia1DynamicGopSettings(List<VideoEncoderConfiguration> configList,
            Settings settings, SetSmartCompression set) {
        int index = 0;

        for (VideoEncoderConfiguration config : configList) {
            if (index == 0) {
                String primaryVideoEncoderToken = config.getToken();
                int max = config.getRateControl().getFrameRateLimit() * 10;

                setSmartCompressionDynamicGop(set, settings, max, SettingType.DYNAMIC_GOP_ENABLED_PRIMARY,
                        SettingType.MAX_GOP_LENGTH_PRIMARY, primaryVideoEncoderToken);

            } else if (index == 1) {
                String secondaryVideoEncoderToken = config.getToken();
                int max = config.getRateControl().getFrameRateLimit() * 10;

                setSmartCompressionDynamicGop(set, settings, max, SettingType.DYNAMIC_GOP_ENABLED_SECONDARY,
                        SettingType.MAX_GOP_LENGTH_SECONDARY, secondaryVideoEncoderToken);
            } else {
                break;
            }
            index++;
        }
    }

    /**
     * Builds one GOP entry tied to the given encoder token and appends it to the request's GOP
     * list. Which parts get filled depends on which of the two settings the caller supplied.
     */
    private static void setSmartCompressionDynamicGop(SetSmartCompression set, Settings settings, int maxGop,
            SettingType dynamicGopEnabled, SettingType maxGopLength, String videoEncoderToken) {

        // New entries are appended to this list, taken from the request.
        List<DynamicGOP> setGops = set.getDynamicGOP();

        // object that will be added to List of Dynamic GOP's
        // this is the setTo for Smart Compression
        DynamicGOP newGop = new DynamicGOP();

        // Enabled starts as true and is overwritten only when the enabled setting is present.
        newGop.setEnabled(true);

        // links this Dynamic GOP entry to the video encoder configuration token
        ApplicationReference applicationRef = new ApplicationReference();
        applicationRef.setToken(videoEncoderToken);
        // QName.valueOf reads a namespace only from the "{uri}local" form, so this whole string
        // becomes the local part.
        applicationRef.setType(QName.valueOf("tt:VideoEncoderConfiguration"));

        newGop.setApplication(applicationRef);

        // determine state of Dynamic GOP, if true/false
        settings.getSetting(dynamicGopEnabled).ifPresent(primaryEnabled -> {
            // A missing value counts as disabled.
            boolean enabled = (Boolean) primaryEnabled.getValue().orElse(false);

            // When enabled, MaxGOP starts at the derived maximum, e.g. 250 at 25 fps, and a length
            // setting below can still replace it.
            if (enabled) {
                newGop.setMaxGOP(maxGop);
            }
            newGop.setEnabled(enabled);
            setGops.add(newGop);
        });

        // When only the length setting is present, the entry keeps the default enabled value of
        // true.
        settings.getSetting(maxGopLength).ifPresent(setting -> {
            // A missing length value falls back to the derived maximum, e.g. 250 for a frame rate
            // limit of 25.
            newGop.setMaxGOP((Integer) setting.getValue().orElse(maxGop));
            setGops.add(newGop);
        });
    }
}
