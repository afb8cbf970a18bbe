/*
 * Abstract base for device drivers. It holds a DriverContext shared with its camera devices and
 * runs its lifecycle through final template methods. init calls initialize, refresh calls
 * doFullRefresh or doLiteRefresh, and close shuts down cameras, stops audio data sources and then
 * calls the subclass shutdown. Device information, online state and diagnostics live in the
 * context. Failures are converted into DriverException through toProperException. An unauthorized
 * failure during refresh clears isAuthenticated and is not rethrown, while other failures mark the
 * device offline. Transport preference changes fan out to camera devices and RTSP audio data
 * sources. User, NTP, time, firmware, reboot, backup and restore operations throw
 * UnsupportedOperationException unless overridden.
 */
package com.meldavik.camera.driver.core;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DataSource;
import com.meldavik.camera.driver.api.DateTimeSource;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.DriverEnvironment;
import com.meldavik.camera.driver.api.FileAttachment;
import com.meldavik.camera.driver.api.MetadataDevice;
import com.meldavik.camera.driver.api.NtpInformation;
import com.meldavik.camera.driver.api.SystemDateTime;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.camera.driver.api.User;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.api.exception.UnAuthorizedException;
import com.meldavik.camera.driver.rtsp.RtspAudioDataSource;
import com.meldavik.camera.driver.util.OnlineCheckUtil;
import com.meldavik.camera.driver.util.http.ResponseUtil;
import com.meldavik.vms.util.debug.DiagnosticContext;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.network.Host;

import java.io.File;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseDeviceDriver implements DeviceDriver {

    private static final Logger LOG = LoggerFactory.getLogger(BaseDeviceDriver.class);

    /**
     * Default timeout for the probe in updateOnlineStatus, returned by
     * getOnlineCheckTimeoutMillis.
     */
    private static final int DEFAULT_ONLINE_CHECK_TIMEOUT_MS = 5000;

    /**
     * Cleared when init or refresh meets an UnAuthorizedException; set back to true only by a
     * successful full refresh.
     */
    protected boolean isAuthenticated = true;

    /* ********** INSTANCE ********** */

    private DriverContext context;

    /**
     * Volatile and also accessed from synchronized methods. It starts equal to the cameras' own
     * default, so the first change away from unicast is propagated.
     */
    private volatile TransportPreference transportPreference = TransportPreference.UNICAST;

    public BaseDeviceDriver(DriverContext context) {
        this.context = context;
        // Tags diagnostics with the concrete driver class name. The context is not null-checked
        // first, so a null context fails here.
        getDiagnosticContext().put("driver", this.getClass().getSimpleName());
    }

    public abstract UUID getDriverId();

    public abstract int getDriverVersion();

    @Override
    public final DeviceInformation getDeviceInformation() {
        return context.getDeviceInfo();
    }

    /**
     * Package-private, so only code in this package can replace the device information.
     */
    void setDeviceInformation(DeviceInformation deviceInfo) {
        context.setDeviceInfo(deviceInfo);
    }

    public ImmutableList<MetadataDevice> getMetadataDevices() {
        return ImmutableList.of();
    }

    /**
     * Generates the name of an audio device.
     * @param info device information
     * @param number The number/index of the audio device.
     * @param totalAudioDevices The total number of audio devices to create
     * @return A name of the form name 'device name - Audio nn'.  Can be used for audio input devices or audio sources.
     */
    public static String buildAudioDeviceName(DeviceInformation info, int number, int totalAudioDevices) {
        // For example, "Gate" as device 2 of 3 gives "Gate - Audio 02". With a single audio device
        // the number is dropped: "Gate - Audio".
        return (totalAudioDevices > 1 ? String.format("%s - Audio %02d", info.getDeviceName(), number) : String.format("%s - Audio", info.getDeviceName()));
    }

    public final String getMacAddress() {
        return context.getDeviceInfo().getMacAddress();
    }

    public final boolean isOnline() {
        return context.isDeviceOnline();
    }

    @Override
    public final void refresh(RefreshMode refreshMode) throws DriverException {
        try {
            // A successful full refresh replaces the device information, marks the device online,
            // restores authentication and clears any stored error. A successful lite refresh
            // changes none of these.
            if (refreshMode == RefreshMode.FULL) {
                this.context.setDeviceInfo(doFullRefresh());
                this.context.updateOnlineState(true);
                isAuthenticated = true;
                getDiagnosticContext().remove("error");
            } else {
                doLiteRefresh();
            }
        } catch (Exception e) {
            // Failures from lite refresh are translated the same way as full refresh failures.
            DriverException properException = toProperException(e, e.getMessage());
            // Non-authorization failures mark the device offline, record the exception and
            // rethrow. An unauthorized failure is swallowed instead: online state is unchanged and
            // the diagnostic state becomes "unauthenticated".
            if (!(properException instanceof UnAuthorizedException)) {
                this.context.updateOnlineState(false);
                getDiagnosticContext().put("error", e);
                LOG.warn("{} - setting device {} state to offline", e.getMessage(), getContext().getHost());
                throw properException;
            } else {
                isAuthenticated = false;
                getDiagnosticContext().put("state", "unauthenticated");
            }
        }
    }

    @Override
    public void updateOnlineStatus() {
        // Online state comes from a separate network probe, bounded by the overridable timeout,
        // and not from a refresh.
        boolean updatedIsOnline = OnlineCheckUtil.isOnline(this, context.getHost(), getOnlineCheckTimeoutMillis());
        context.updateOnlineState(updatedIsOnline);
    }

    public boolean isAuthenticated() {
        return isAuthenticated;
    }

    @Override
    public synchronized void setTransportPreference(TransportPreference transportPreference) {
        // Setting the current value again does nothing, so devices are not touched on repeated
        // calls.
        if (this.transportPreference != transportPreference) {
            this.transportPreference = transportPreference;

            getCameraDevices().forEach(c -> {

                // Only BaseCameraDevice instances receive the change; each then forwards it to its
                // RTSP video sources.
                if (c instanceof BaseCameraDevice) {
                    ((BaseCameraDevice)c).setTransportPreference(transportPreference);
                }
            });

            getAudioInputDevices().forEach(a -> {
                // Audio devices have no forwarding method of their own, so the driver updates
                // their RTSP data sources directly.
                a.getDataSources().forEach(ds -> {
                    if (ds instanceof RtspAudioDataSource) {
                        ((RtspAudioDataSource)ds).setTransportPreference(transportPreference);
                    }
                });
            });
        }
    }

    public synchronized TransportPreference getTransportPreference() {
        return transportPreference;
    }

    public final void setDriverEnvironment(DriverEnvironment env) {
        context.setDriverEnvironment(env);
    }

    @Override
    public final void init() throws DriverException {
        try {
            // Online state is recorded only after initialize returns and its device information is
            // stored.
            context.setDeviceInfo(initialize());
            context.updateOnlineState(true);
        } catch (Exception e) {
            // Unlike refresh, init rethrows every failure, including unauthorized ones, and leaves
            // online state unchanged. The message names the host.
            DriverException properException = toProperException(e, String.format("Unable to initialize device driver for %s", context.getHost()));
            if (properException instanceof UnAuthorizedException) {
                isAuthenticated = false;
            }
            throw properException;
        }
    }

    @Override
    public final void close() {
        // Runs in a fixed order: camera shutdown, audio data source stop, then the subclass
        // shutdown. Each step runs inside the Suppressor chain, which ends in suppress given
        // LOG::warn. This lets close declare no exception even though shutdown may throw.
        Suppressor.start()
                .doSuppressedForEach(getCameraDevices(), device -> {

                        CameraDevice cameraDevice = (CameraDevice)device;
                        if (cameraDevice instanceof BaseCameraDevice) {
                            ((BaseCameraDevice) cameraDevice).shutdown();
                        }
                    })
                .doSuppressedForEach(getAudioInputDevices().stream().flatMap(a -> a.getDataSources().stream()), dataSource -> ((DataSource) dataSource).stop())
                .doSuppressed(this::shutdown)
                .suppress(LOG::warn);
    }

    /* ********** IMPLEMENTATION ********** */

    // Implementation should not expose!
    protected final DriverContext getContext() {
        return context;
    }

    /**
     * Drivers need to override this method to perform initialization.  This method is called by init().
     * @return The retrieved device information
     * @throws Exception If there is a problem initializing the driver.
     */
    protected abstract DeviceInformation initialize() throws Exception;

    /**
     * Drivers can override this method to refresh the device information (inventory) for the device.
     * @return The device information.
     * @throws Exception If there is a problem to report.
     */
    protected abstract DeviceInformation doFullRefresh() throws Exception;

    /**
     * Default no-op, so a lite refresh does nothing unless overridden.
     */
    protected void doLiteRefresh() throws Exception {
    }

    /**
     * If the implementation supports any resources that may be opened, override this method to release any resources held.
     */
    protected abstract void shutdown() throws Exception;

    protected DriverException toProperException(Exception ex, String message) {
        // Subclasses can override this to change how failures from init and refresh are mapped.
        return ResponseUtil.toProperException(message, ex);
    }

    @Override
    public void updateUsers(List<User> user) {
        // This and the following operations are optional features; each throws until a subclass
        // overrides it.
        throw new UnsupportedOperationException("Driver does not support this operatation ");
    }

    @Override
    public void createUsers(List<User> user) {
        throw new UnsupportedOperationException("Driver does not support this operatation ");
    }

    @Override
    public void deleteUsers(List<String> userName) {
        throw new UnsupportedOperationException("Driver does not support this operatation ");
    }

    @Override
    public List<User> getUsers() {
        throw new UnsupportedOperationException("Driver does not support this operatation ");
    }

    @Override
    public Optional<NtpInformation> getNTPSettings() {
        throw new UnsupportedOperationException("Driver does not support this operatation ");
    }

    @Override
    public void setNTPSettings(NtpInformation information) {
        throw new UnsupportedOperationException("Driver does not support this operatation ");
    }

    @Override
    public SystemDateTime getSystemDateTime() {
        throw new UnsupportedOperationException("Driver does not support this operatation ");
    }

    @Override
    public void setSystemDateTime(DateTimeSource timeSource, boolean enableDst, Optional<LocalDateTime> currentUtcTime, Optional<String> timeZoneName) {
        throw new UnsupportedOperationException("Driver does not support this operatation ");
    }

    public boolean upgradeSystemFirmware(File firmwareFile) {
        throw new UnsupportedOperationException("Driver does not support this operatation ");
    }

    @Override
    public void reboot() {
        throw new UnsupportedOperationException("Driver does not support this operatation ");
    }

    @Override
    public FileAttachment getDeviceBackup(int backupSettingConnectTimeOutMs, int backupSettingReadTimeOutMs) {
        throw new UnsupportedOperationException("Driver does not support this operatation ");
    }

    public boolean restore(byte[] backup) {
        throw new UnsupportedOperationException("Driver does not support this operatation ");
    }

    protected int getOnlineCheckTimeoutMillis() {
        // Subclasses override this to give slower devices a longer probe.
        return DEFAULT_ONLINE_CHECK_TIMEOUT_MS;
    }

    public final Host getHost() {
        return context.getHost();
    }

    public Optional<Integer> getPort() {
        return context.getPort();
    }

    public Optional<Credentials> getCredentials() {
        return getContext().getCredentials();
    }

    public DiagnosticContext getDiagnosticContext() {
        return getContext().getDiagnosticContext();
    }

    public Optional<String> getOpaqueInitializationData() {
        // Set by BaseDeviceDriverFactory when discovery-based initialization data carries opaque
        // driver data.
        return getContext().getDeviceData().getOpaque();
    }

}
