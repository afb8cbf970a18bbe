package com.meldavik.camera.driver.api;

/**
 * Focus and iris of a camera, moved at a velocity or set to a position within the limits given.
 */
public interface FocusIrisController {

    void setFocusVelocity(int velocity);

    int getFocusVelocity();

    void setFocusPosition(int position);

    int getFocusPosition();

    void setIrisVelocity(int velocity);

    int getIrisVelocity();

    void setIrisPosition(int position);

    int getIrisPosition();

    LimitPair getFocusVelocityLimits();

    LimitPair getFocusPositionLimits();

    LimitPair getIrisVelocityLimits();

    LimitPair getIrisPositionLimits();
}
