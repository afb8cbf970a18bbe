package com.meldavik.camera.driver.onvif;

import com.meldavik.camera.onvif.soap.OnvifCapabilities;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.onvif.ver10.schema.PTZConfiguration;
import org.onvif.ver20.ptz.wsdl.GetCompatibleConfigurations;
import org.onvif.ver20.ptz.wsdl.GetCompatibleConfigurationsResponse;
import org.onvif.ver20.ptz.wsdl.GetConfigurations;
import org.onvif.ver20.ptz.wsdl.GetConfigurationsResponse;

/**
 * Reads PTZ configurations from the device's PTZ service, to attach one to a profile.
 */
public final class PtzConfigurationHelper {

    private PtzConfigurationHelper() {
    }

    /**
     * The configurations the device accepts for the profile. Failures are thrown, so the caller
     * can fall back to the full list on devices without GetCompatibleConfigurations.
     */
    public static List<PTZConfiguration> getCompatiblePTZConfigurations(OnvifCapabilities capabilities,
                                                                         String profileToken) {
        GetCompatibleConfigurations request = new GetCompatibleConfigurations();
        request.setProfileToken(profileToken);
        return Optional.ofNullable(capabilities.getPTZService()
                        .invoker(request, GetCompatibleConfigurationsResponse.class)
                        .invoke())
                .map(GetCompatibleConfigurationsResponse::getPtzConfiguration)
                .orElse(Collections.emptyList());
    }

    public static List<PTZConfiguration> getPTZConfigurations(OnvifCapabilities capabilities) {
        return Optional.ofNullable(capabilities.getPTZService()
                        .invoker(new GetConfigurations(), GetConfigurationsResponse.class)
                        .invoke())
                .map(GetConfigurationsResponse::getPtzConfiguration)
                .orElse(Collections.emptyList());
    }
}
