package com.meldavik.camera.driver.api;

/**
 * Accessory commands a camera may offer beside PTZ (the auxiliary commands of ONVIF). Each vendor
 * has its own command string for them, given in the driver configuration.
 */
public enum AuxiliaryCommand {
    WIPER_ON,
    WIPER_OFF,
    WASHER_ON,
    WASHER_OFF,
    WASHING_PROCEDURE_ON,
    WASHING_PROCEDURE_OFF,
    IR_LAMP_ON,
    IR_LAMP_OFF,
    IR_LAMP_AUTO
}
