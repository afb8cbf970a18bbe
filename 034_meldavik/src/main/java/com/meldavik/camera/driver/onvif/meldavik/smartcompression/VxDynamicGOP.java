package com.meldavik.camera.driver.onvif.meldavik.smartcompression;

import com.meldavik.camera.driver.api.DeviceSetting;
import com.meldavik.camera.driver.api.Settings;
import com.meldavik.camera.onvif.soap.OnvifCapabilities;
import com.meldavik.schemas.onvif.smartcompression._1.ApplicationReference;
import com.meldavik.schemas.onvif.smartcompression._2.DynamicGOP;

import javax.xml.namespace.QName;

import org.onvif.ver10.schema.IntRange;

/**
 * This class extends {@link DynamicGOP} and implements nuances not covered
 * in that spec.
 */
public class VxDynamicGOP extends DynamicGOP
{
    /** QName to be used for application.type when building for SP5 */
    private static final QName VIDEO_ENCODER_CONFIGURATION = new QName("http://www.onvif.org/ver10/schema",
        "VideoEncoderConfiguration", "tt");

    /** Range for GOP values */
    private final IntRange limits;

    /** indicates if this instance represents the params associated with the primary stream */
    private final boolean isPrimary;

    /**
     * Create instance from SP5
     *
     * @param gop      object containing config params
     * @param isPrimary whether or not this instance represents the primary stream
     * @param caps     SP5 capabilites object
     */
    public VxDynamicGOP(final com.meldavik.schemas.onvif.smartcompression._1.DynamicGOP gop,
        final boolean isPrimary, final OnvifCapabilities caps)
    {
        // The token is taken from the application reference, so the GOP range below is looked up
        // for that encoder configuration.
        token = gop.getApplication().getToken();
        limits = GopHelper.getGOPRange(caps, token);
        enabled = gop.isEnabled();
        // minGOP is left unset here, so it stays null for instances built from SP5 data.
        maxGOP = gop.getMaxGOP();
        // minGOP has no SP5 representation
        this.isPrimary = isPrimary;
    }

    /**
     * Create instance from an SP5 capable device
     *
     * @param gop      object containing config params
     * @param isPrimary whether or not this instance represents the primary stream
     * @param caps     SP5 capabilites object
     */
    public VxDynamicGOP(final DynamicGOP gop, final boolean isPrimary, final OnvifCapabilities caps)
    {
        token = gop.getToken();
        limits = GopHelper.getGOPRange(caps, token);
        enabled = gop.isEnabled();
        minGOP = gop.getMinGOP();
        maxGOP = gop.getMaxGOP();
        this.isPrimary = isPrimary;
    }

    /**
     * Construct instance from Settings. Fields not present in settings
     * will be extracted from orig.
     *
     * @param settings  settings for this instance
     * @param isPrimary whether or not this instance represents the primary stream
     * @param vecToken  token of the VideoEncoderConfiguration for this instance
     * @param orig      SmartCompression instance to look to for settings not present in settings
     */
    public VxDynamicGOP(final Settings settings, final boolean isPrimary,
        final String vecToken, final VxSmartCompression orig)
    {
        // The token selects which entry of orig supplies the limits and fallback values; without a
        // match there is nothing to fall back on.
        assert vecToken != null;

        final VxDynamicGOP origDynGOP = orig.getDynamicGOP().stream()
            .filter(g -> vecToken.equals(g.token))
            .findFirst().orElse(null);
        // With assertions disabled a missing match leaves origDynGOP null and the next lines fail
        // with a NullPointerException.
        assert origDynGOP != null;

        // Limits are copied from the matching entry rather than looked up again, since no
        // capabilities object is available here.
        token = vecToken;
        limits = origDynGOP.limits;
        // A setting whose value is not a Boolean is ignored and the current enabled state is kept.
        enabled = settings.getSetting(isPrimary ? DeviceSetting.SettingType.DYNAMIC_GOP_ENABLED_PRIMARY
            : DeviceSetting.SettingType.DYNAMIC_GOP_ENABLED_SECONDARY)
            .flatMap(s -> s.getValue())
            .filter(v -> v instanceof Boolean).map(v -> (Boolean) v)
            .orElse(origDynGOP.enabled);

        // When disabled, maxGOP is never assigned and stays at its inherited default, so asV1
        // sends that value.
        if (enabled)
        {
            // minGOP has no SP5 representation
            maxGOP = settings.getSetting(isPrimary ? DeviceSetting.SettingType.MAX_GOP_LENGTH_PRIMARY
                : DeviceSetting.SettingType.MAX_GOP_LENGTH_SECONDARY)
                .flatMap(s -> s.getValue())
                .filter(v -> v instanceof Integer).map(v -> (Integer)v)
                .orElse(origDynGOP.maxGOP == null ? limits.getMax() : origDynGOP.maxGOP);
        }
        this.isPrimary = isPrimary;
    }

    public com.meldavik.schemas.onvif.smartcompression._1.DynamicGOP asV1()
    {
        // SP5 has no minGOP representation
        final ApplicationReference ref = new ApplicationReference();
        // The application reference always names a VideoEncoderConfiguration, the only kind this
        // class links a GOP to.
        ref.setType(VIDEO_ENCODER_CONFIGURATION);
        ref.setToken(token);
        final com.meldavik.schemas.onvif.smartcompression._1.DynamicGOP retval
            = new com.meldavik.schemas.onvif.smartcompression._1.DynamicGOP();
        retval.setApplication(ref);
        retval.setEnabled(enabled);
        retval.setMaxGOP(maxGOP);
        return retval;
    }

    /**
     * The instance already is a DynamicGOP, so no conversion is needed for the newer format.
     */
    public DynamicGOP asV2()
    {
        return this;
    }

    /**
     * @return range for GOP values
     */
    public IntRange getLimits()
    {
        return limits;
    }

    /**
     * @return indicates if this instance represents the params associated with the primary stream
     */
    public boolean isPrimary()
    {
        return isPrimary;
    }

    public static QName getVecQName()
    {
        return VIDEO_ENCODER_CONFIGURATION;
    }
}
