package com.meldavik.camera.driver.api;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.api.exception.NoSuchRelayException;
import com.meldavik.vms.util.debug.DiagnosticContext;
import com.meldavik.vms.util.network.Host;

import java.io.File;
import java.net.URI;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * One device (camera, encoder ...) as a driver sees it: what it is, the cameras, audio inputs,
 * metadata streams, alarm inputs and relays it has, its events and its settings. A
 * DeviceDriverFactory creates it; init() must succeed before it is used, close() ends it.
 * Operations a driver doesn't support throw UnsupportedOperationException.
 */
public interface DeviceDriver {

    /**
     * How much refresh() asks of the device: FULL reads everything it reports again, LITE only
     * checks that it is still reachable.
     */
    enum RefreshMode {
        FULL,
        LITE
    }

    /**
     * Id of the driver (DriverDescription.getDriverId) that created this one.
     */
    UUID getDriverId();

    int getDriverVersion();

    /**
     * What the device reported at init or at the last full refresh.
     */
    DeviceInformation getDeviceInformation();

    Host getHost();

    Optional<Integer> getPort();

    /**
     * The credentials the driver logs in with.
     */
    default Optional<Credentials> getCredentials() {
        return Optional.empty();
    }

    /**
     * Credentials the device comes with from its maker, to try when none were given or the given
     * ones are refused.
     */
    default Optional<Credentials> getDefaultCredentials() {
        return Optional.empty();
    }

    /**
     * Contacts the device and reads what it reports. Throws UnAuthorizedException when the
     * credentials are refused, another DriverException when the device can't be driven.
     */
    void init() throws DriverException;

    /**
     * Stops every stream and subscription; the driver is not used afterwards.
     */
    void close();

    void refresh(RefreshMode refreshMode) throws DriverException;

    boolean isOnline();

    void updateOnlineStatus() throws DriverException;

    /**
     * False when the device refused the credentials.
     */
    boolean isAuthenticated();

    ImmutableList<? extends CameraDevice> getCameraDevices();

    ImmutableList<AudioInputDevice> getAudioInputDevices();

    ImmutableList<MetadataDevice> getMetadataDevices();

    ImmutableList<AlarmInput> getAlarmInputs();

    ImmutableList<RelayOutput> getRelayOutputs();

    void setRelayOutputState(String relayId, IOState state) throws NoSuchRelayException;

    /**
     * How the driver's streams are received from now on.
     */
    void setTransportPreference(TransportPreference transportPreference);

    /**
     * Events are sent to the receiver until unsubscribeFromEvents.
     */
    void subscribeForEvents(EventReceiver receiver);

    void unsubscribeFromEvents();

    /**
     * The receiver events are sent to, if subscribed.
     */
    default Optional<EventReceiver> getEventReceiver() {
        return Optional.empty();
    }

    /**
     * Storage on the device itself (an SD card) that recordings can be played back from.
     */
    default Optional<EdgeStorage> getEdgeStorage() {
        return Optional.empty();
    }

    /**
     * Device-wide capabilities (reboot, firmware update, backup ...).
     */
    default Set<Capabilities> getDeviceCapabilities() {
        return ImmutableSet.of();
    }

    default ImmutableSet<AuxiliaryCommand> getAuxiliaryCommands() {
        return ImmutableSet.of();
    }

    default void triggerAuxiliaryCommand(AuxiliaryCommand command) {
        throw new UnsupportedOperationException("Driver does not support this operatation ");
    }

    /**
     * Names of the features that can be licensed on the device.
     */
    default ImmutableSet<String> getLicensableFeatures() {
        return ImmutableSet.of();
    }

    default ImmutableSet<LicenseFeature> getLicensedFeatures() {
        return ImmutableSet.of();
    }

    default boolean installFeatures(Set<LicenseFeature> features) {
        throw new UnsupportedOperationException("Driver does not support this operatation ");
    }

    default boolean removeAllFeatures() {
        throw new UnsupportedOperationException("Driver does not support this operatation ");
    }

    /**
     * Address of the device's own web pages.
     */
    default Optional<String> getWebappUrl() {
        return Optional.empty();
    }

    /**
     * Stream URIs given by hand (a generic device); only drivers of such devices accept them.
     */
    default boolean addVirtualEndpoint(URI uri) {
        throw new UnsupportedOperationException("Driver does not support this operatation ");
    }

    default boolean removeVirtualEndpoint(URI uri) {
        throw new UnsupportedOperationException("Driver does not support this operatation ");
    }

    default ImmutableSet<URI> getUriEndpoints() {
        return ImmutableSet.of();
    }

    /**
     * Whether the device can hand out and take back a backup of its settings (getDeviceBackup,
     * restore).
     */
    default boolean isBackupSupported() {
        return getDeviceCapabilities().contains(Capabilities.BACKUP);
    }

    /**
     * Where the device's UPnP description (DDF) is read from, for devices that have one.
     */
    default Optional<URI> getDdfURI() {
        return Optional.empty();
    }

    /**
     * True when the device's own API answers without credentials.
     */
    default boolean isMeldavikApiOpenAuth() {
        return false;
    }

    /**
     * Data the driver keeps about the device between runs, given back at the next creation.
     */
    default Optional<String> getOpaqueInitializationData() {
        return Optional.empty();
    }

    /**
     * State the driver publishes for diagnostics.
     */
    default DiagnosticContext getDiagnosticContext() {
        return new DiagnosticContext("device.driver", getHost().toString());
    }

    void updateUsers(List<User> users);

    void createUsers(List<User> users);

    void deleteUsers(List<String> userNames);

    List<User> getUsers();

    Optional<NtpInformation> getNTPSettings();

    void setNTPSettings(NtpInformation information);

    SystemDateTime getSystemDateTime();

    void setSystemDateTime(DateTimeSource timeSource, boolean enableDst, Optional<LocalDateTime> currentUtcTime,
            Optional<String> timeZoneName);

    boolean upgradeSystemFirmware(File firmwareFile);

    void reboot();

    FileAttachment getDeviceBackup(int backupSettingConnectTimeOutMs, int backupSettingReadTimeOutMs);

    boolean restore(byte[] backup);
}
