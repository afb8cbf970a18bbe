// Stand-in: the Meldavik PositioningControl, LensControl and ScriptControl SOAP services (and the UDP velocity
// command) that this client speaks are not in the tree: no schema classes, no caller showing a request. Every PTZ,
// focus and iris operation therefore answers UnsupportedOperationException, as PTZController does by default.
// README.md names it.
package com.meldavik.camera.driver.meldavik.ptz;

import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.FocusIrisController;
import com.meldavik.camera.driver.api.LimitPair;
import com.meldavik.camera.driver.api.PTZController;
import com.meldavik.camera.driver.meldavik.MeldavikDriverConfig;
import com.meldavik.camera.driver.meldavik.MeldavikModelQuirks;
import com.meldavik.camera.driver.meldavik.util.MeldavikCapabilities;
import com.meldavik.vms.util.network.Host;

import java.io.Closeable;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * PTZ, focus and iris of a Meldavik camera through its PositioningControl and LensControl services.
 */
public class PtzClient implements PTZController, FocusIrisController, Closeable {
    private static final String NOT_AVAILABLE = "Meldavik PositioningControl/LensControl protocol is not available";

    private final Host host;
    private volatile boolean forceTcpSetVelocity;
    private volatile boolean meldavikApiOpenAuth;

    public PtzClient(MeldavikDriverConfig meldavikDriverConfig, Host host, MeldavikCapabilities capabilities,
                     Set<Capabilities> driverCapabilities, MeldavikModelQuirks quirks, AtomicBoolean linearPtz) {
        this.host = host;
    }

    /**
     * Velocity commands go over the SOAP (TCP) service instead of UDP.
     */
    public void setForceTcpSetVelocity() {
        this.forceTcpSetVelocity = true;
    }

    public void updateMeldavikApiOpenAuth(boolean meldavikApiOpenAuth) {
        this.meldavikApiOpenAuth = meldavikApiOpenAuth;
    }

    @Override
    public void setFocusVelocity(int velocity) {
        throw new UnsupportedOperationException(NOT_AVAILABLE);
    }

    @Override
    public int getFocusVelocity() {
        throw new UnsupportedOperationException(NOT_AVAILABLE);
    }

    @Override
    public void setFocusPosition(int position) {
        throw new UnsupportedOperationException(NOT_AVAILABLE);
    }

    @Override
    public int getFocusPosition() {
        throw new UnsupportedOperationException(NOT_AVAILABLE);
    }

    @Override
    public void setIrisVelocity(int velocity) {
        throw new UnsupportedOperationException(NOT_AVAILABLE);
    }

    @Override
    public int getIrisVelocity() {
        throw new UnsupportedOperationException(NOT_AVAILABLE);
    }

    @Override
    public void setIrisPosition(int position) {
        throw new UnsupportedOperationException(NOT_AVAILABLE);
    }

    @Override
    public int getIrisPosition() {
        throw new UnsupportedOperationException(NOT_AVAILABLE);
    }

    @Override
    public LimitPair getFocusVelocityLimits() {
        throw new UnsupportedOperationException(NOT_AVAILABLE);
    }

    @Override
    public LimitPair getFocusPositionLimits() {
        throw new UnsupportedOperationException(NOT_AVAILABLE);
    }

    @Override
    public LimitPair getIrisVelocityLimits() {
        throw new UnsupportedOperationException(NOT_AVAILABLE);
    }

    @Override
    public LimitPair getIrisPositionLimits() {
        throw new UnsupportedOperationException(NOT_AVAILABLE);
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return "PtzClient[" + host + "]";
    }

    @Override
    public void triggerPreset(String presetId) {
        throw new UnsupportedOperationException(NOT_AVAILABLE);
    }

    @Override
    public void triggerPattern(String patternId) {
        throw new UnsupportedOperationException(NOT_AVAILABLE);
    }
}
