package com.meldavik.camera.driver.onvif.meldavik.smartcompression;

import com.meldavik.camera.driver.api.DeviceSetting;
import com.meldavik.camera.driver.api.Settings;
import com.meldavik.schemas.onvif.smartcompression._1.OverallCompression;
import com.meldavik.schemas.onvif.smartcompression._2.SmartCompressionLevel;
import com.meldavik.schemas.onvif.smartcompression._2.VideoSourceCompression;

/**
 * This class extends {@link VideoSourceCompression} and implements nuances not covered
 * in that spec.
 */
public class VxVideoSourceCompression extends VideoSourceCompression
{
    /** Level value UI uses for low compression. */
    private static final int LOW_LEVEL = 1;

    /** Level value UI uses for medium compression. */
    private int mediumLevel = 0;

    /**Level value UI uses for high compression and which devices expect sent. */
    private int highLevel = 0;

    /** Starting level for medium compression. */
    private int minMediumLevel = 0;

    /** Starting level for high compression. */
    private int minHighLevel = 0;

    /**
     * Create instance from SP5
     *
     * @param overall OverallCompression value from SP5 structure
     * @param maxLevel level value UI expects to send when setting high compression.
     */
    public VxVideoSourceCompression(final OverallCompression overall, final int maxLevel)
    {
        // A disabled OverallCompression maps to OFF, and its numeric level is not read at all.
        if (!overall.isEnabled())
        {
            level = SmartCompressionLevel.OFF;
        }
        else
        {
            if (overall.getLevel() == null)
            {
                throw new RuntimeException("smart compression OverallCompression is missing level");
            }

            // Thresholds must be set before the comparisons below; an unsupported maxLevel throws
            // here.
            setLevels(maxLevel);

            final int level = overall.getLevel();
            // With maxLevel 100, levels 0 to 32 are LOW, 33 to 65 MEDIUM and 66 or more HIGH; with
            // maxLevel 3, 1 is LOW, 2 MEDIUM and 3 HIGH.
            if (level < minMediumLevel)
            {
                this.level = SmartCompressionLevel.LOW;
            }
            else if (level < minHighLevel)
            {
                this.level = SmartCompressionLevel.MEDIUM;
            }
            else
            {
                this.level = SmartCompressionLevel.HIGH;
            }
        }
    }

    /**
     * Create instance from an SP5 capable device
     *
     * @param vsc instance of VideoSourceCompression in ONVIF format
     */
    public VxVideoSourceCompression(final VideoSourceCompression vsc)
    {
        level = vsc.getLevel();
        token = vsc.getToken();
    }

    /**
     * Construct instance from Settings. Fields not present in settings
     * will be extracted from orig.
     *
     * @param settings    settings for this instance
     * @param maxLevel    Level value UI expects to be associated with high compression.  Could be null
     *                    if compression not configured.
     * @param orig        SmartCompression instance to look to for settings not present in settings
     */
    public VxVideoSourceCompression(final Settings settings, final Integer maxLevel, final VxSmartCompression orig)
    {
        // Only the first entry of orig is used, so orig must hold at least one.
        assert !orig.getVideoSourceCompression().isEmpty();

        final VxVideoSourceCompression origCompression = orig.getVideoSourceCompression().get(0);
        // When maxLevel is null the numeric levels stay 0, and asV1 would send 0 for MEDIUM or
        // HIGH.
        if (maxLevel != null)
        {
            setLevels(maxLevel);
        }
        // A non-String setting keeps the current level; fromValue handles the conversion of String
        // values.
        level = settings.getSetting(DeviceSetting.SettingType.SMART_COMPRESSION_LEVEL)
            .flatMap(s -> s.getValue())
            .filter(v -> v instanceof String).map(v -> SmartCompressionLevel.fromValue((String)v))
            .orElse(origCompression.level);

        // The token always comes from orig, since settings carry none.
        token = origCompression.token;
    }

    public OverallCompression asV1()
    {
        final OverallCompression overall = new OverallCompression();
        // Level is only sent when enabled, so OFF produces an OverallCompression with no level.
        overall.setEnabled(level != SmartCompressionLevel.OFF);
        if (overall.isEnabled())
        {
            switch (level)
            {
                case HIGH:
                    overall.setLevel(highLevel);
                    break;
                case MEDIUM:
                    overall.setLevel(mediumLevel);
                    break;
                case LOW:
                // Any level other than HIGH, MEDIUM or OFF is sent as the low value.
                default:
                    overall.setLevel(LOW_LEVEL);
                    break;
            }
        }
        return overall;
    }

    public VideoSourceCompression asV2()
    {
        return this;
    }

    /**
     * Sets the level values and the thresholds between levels for the given maximum level.
     *
     * @param maxLevel Level value UI expects to be associated with high compression.
     */
    private void setLevels(final int maxLevel)
    {
        // Only the scales 100 and 3 are recognized.
        switch (maxLevel)
        {
            case 100:
                // On the 100 scale MEDIUM is sent as 50, which falls in its own band of 33 to 65,
                // so reading it back gives MEDIUM again.
                mediumLevel = 50;
                minMediumLevel = 33;
                minHighLevel = 66;
                break;
            case 3:
                // On the 3 scale each level has a single value: 1 LOW, 2 MEDIUM, 3 HIGH.
                mediumLevel = 2;
                minMediumLevel = 2;
                minHighLevel = 3;
                break;
            default:
                throw new RuntimeException(String.format("Invalid smart compression maxLevel %d", maxLevel));
        }
        // HIGH is always sent as the maximum itself, 100 or 3.
        highLevel = maxLevel;
    }
}
