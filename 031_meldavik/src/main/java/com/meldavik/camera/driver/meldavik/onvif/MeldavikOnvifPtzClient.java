package com.meldavik.camera.driver.meldavik.onvif;

import com.meldavik.camera.driver.onvif.GenericOnvifPtzClient;
import com.meldavik.camera.onvif.soap.OnvifCapabilities;

import org.onvif.ver10.schema.PTZConfiguration;

/**
 * PTZ of a Meldavik camera driven over ONVIF: the camera's PTZ service for the profile, as for any ONVIF camera.
 */
public class MeldavikOnvifPtzClient extends GenericOnvifPtzClient {

    public MeldavikOnvifPtzClient(OnvifCapabilities capabilities, String profileToken, PTZConfiguration ptzConfiguration) {
        super(capabilities, profileToken, ptzConfiguration);
    }
}
